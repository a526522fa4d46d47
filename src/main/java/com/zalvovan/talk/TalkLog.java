package com.zalvovan.talk;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The talk kit's platform logs.
 */
public class TalkLog {

    static final int LOG_TYPE = 201;
    static final int LOG_NEW_VERSION = 1;

    /**
     * Reports that this kit version runs in the game for the first time.
     */
    public static void sendNewVersion(String kit, String version, String gameCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("Kit", kit);
        map.put("Version", version);
        map.put("GameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(LOG_TYPE, LOG_NEW_VERSION, map);
    }
}
