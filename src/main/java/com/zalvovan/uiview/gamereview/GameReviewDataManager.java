package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The review kit's state kept in SharedPreferences: per pin id and server version the review
 * status (0 not asked, 1 put off, 2 do not show, 3 rewarded) and the count of show attempts; and
 * the kit version last reported.
 */
public class GameReviewDataManager {

    private static final String PREFERENCES_NAME = "Zalvovan.GameReview";
    private static final String KEY_VERSION = "version";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String key(String name, String pinId, long version) {
        return name + "_" + pinId + "_" + version;
    }

    public static int loadReviewStatus(Context context, String pinId, long version) {
        return getPreferences(context).getInt(key("status", pinId, version), 0);
    }

    public static void saveReviewStatus(Context context, String pinId, long version, int status) {
        getPreferences(context).edit().putInt(key("status", pinId, version), status).commit();
    }

    public static int loadReviewCount(Context context, String pinId, long version) {
        return getPreferences(context).getInt(key("count", pinId, version), 0);
    }

    public static void saveReviewCount(Context context, String pinId, long version, int count) {
        getPreferences(context).edit().putInt(key("count", pinId, version), count).commit();
    }

    /**
     * @return the stored version, "" when none was stored
     */
    public static String getVersion(Context context) {
        return getPreferences(context).getString(KEY_VERSION, "");
    }

    public static void setVersion(Context context, String version) {
        getPreferences(context).edit().putString(KEY_VERSION, version).commit();
    }
}
