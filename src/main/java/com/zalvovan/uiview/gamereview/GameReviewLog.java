package com.zalvovan.uiview.gamereview;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;
import com.zalvovan.uiview.GameReview;

import java.util.HashMap;
import java.util.Map;

/**
 * The review kit's platform logs.
 */
public class GameReviewLog {

    static final int LOG_TYPE = 202;
    static final int LOG_SHOW_REVIEW_VIEW = 2;
    static final int LOG_REWARD_FAIL = 3;

    /**
     * Reports that this kit version runs in the game for the first time.
     */
    public static void sendNewVersion(String kit, String version, String gameCode) {
        LogImpl.getInstance().sendNewVersion(LOG_TYPE, kit, version, gameCode);
    }

    /**
     * Reports that the ask dialog was shown.
     */
    public static void showReviewView() {
        send(LOG_SHOW_REVIEW_VIEW);
    }

    /**
     * Reports that the return from the market did not lead to the reward.
     */
    public static void rewardFail() {
        send(LOG_REWARD_FAIL);
    }

    private static void send(int code) {
        Map<String, Object> map = new HashMap<>();
        map.put("Version", GameReview.VERSION);
        map.put("GameCode", Configuration.getGameCode());
        LogImpl.getInstance().sendPlatformLog(LOG_TYPE, code, map);
    }
}
