package com.zalvovan.talk;

import com.zalvovan.core.LogImpl;

/**
 * The talk kit's platform logs.
 */
public class TalkLog {

    static final int LOG_TYPE = 201;

    /**
     * Reports that this kit version runs in the game for the first time.
     */
    public static void sendNewVersion(String kit, String version, String gameCode) {
        LogImpl.getInstance().sendNewVersion(LOG_TYPE, kit, version, gameCode);
    }
}
