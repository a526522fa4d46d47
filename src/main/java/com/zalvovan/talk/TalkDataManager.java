package com.zalvovan.talk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The talk kit's small settings kept in SharedPreferences: the kit version last reported and the
 * name of the downloaded prohibited-words file.
 */
public class TalkDataManager {

    private static final String PREFERENCES_NAME = "Zalvovan.Talk";
    private static final String KEY_VERSION = "version";
    private static final String KEY_PROHIBITED_FILE_NAME = "prohibitedFileName";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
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

    /**
     * @return the stored file name, null when none was stored
     */
    public static String getProhibitedFileName(Context context) {
        return getPreferences(context).getString(KEY_PROHIBITED_FILE_NAME, null);
    }

    public static void setProhibitedFileName(Context context, String fileName) {
        getPreferences(context).edit().putString(KEY_PROHIBITED_FILE_NAME, fileName).commit();
    }
}
