/*
 * A lazily created singleton that reads the same preferences file as CrashReportComponent.
 * initialize opens the file on its first call with a non-null context and removes three keys.
 * getUserName then returns the stored user name, or "" before initialize has run.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the same "ZalvovanS.CrashReport" file that CrashReportComponent uses.
 */
@Deprecated
public class LegacyCrashPrefs {
    private SharedPreferences prefs;

    private static class Holder {
        private static LegacyCrashPrefs instance = null;
    }

    /**
     * The instance is created on the first call and reused after that.
     */
    public static LegacyCrashPrefs getInstance() {
        if (null == Holder.instance) {
            Holder.instance = new LegacyCrashPrefs();
        }

        return Holder.instance;
    }

    @Deprecated
    public void initialize(Context ctx) {
        // Later calls and a null context do nothing, so the first context passed wins. The file is
        // opened from ctx directly rather than from its application context.
        if (null != ctx && null == prefs) {
            prefs = ctx.getSharedPreferences("ZalvovanS.CrashReport", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("CrashReport.LastCrashPopup");
            editor.remove("CrashReport.Logging");
            editor.remove("CrashReport.Immediately");
            editor.commit();
        }
    }

    @Deprecated
    public String getUserName() {
        String userName = "";
        if (null != prefs) {
            // The key matches the one written by CrashReportComponent's initialize and
            // setUserName, so names saved there are visible here.
            userName = prefs.getString("CrashReport.UserName", "");
        }

        return userName;
    }
}
