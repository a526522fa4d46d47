package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * The settings file shipped with the SDK, res/raw/zalvovan_settings (JSON). A system property
 * "zalvovan.&lt;key&gt;" overrides the value of the same key, so that a test or the example can
 * point serverPort at the stand-in's port.
 */
public class ConfigurationImpl {

    public static final String SDK_VERSION = "4.4.1";

    private static final String TAG = ConfigurationImpl.class.getSimpleName();
    private static final ConfigurationImpl instance = new ConfigurationImpl();

    private JSONObject settings = new JSONObject();

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    public void load(Context context) {
        try {
            InputStream inputStream = context.getResources().openRawResource(Utils.getResourceId(context, "raw", "zalvovan_settings"));
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();
            settings = new JSONObject(new String(bytes, "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "settings not read: " + e);
        }
    }

    private String get(String key) {
        return System.getProperty("zalvovan." + key, settings.optString(key, ""));
    }

    public String getGameCode() {
        return get("gameCode");
    }

    public String getMarket() {
        return get("market");
    }

    public String getLanguage() {
        return get("language");
    }

    public boolean getUseLog() {
        return Boolean.parseBoolean(get("useLog"));
    }

    public String getLocalizedLevel() {
        return get("localizedLevel");
    }

    public int getHttpTimeOutSec() {
        try {
            return Integer.parseInt(get("httpTimeOutSec"));
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    /**
     * @return the address of the sign-in and log server, e.g. http://127.0.0.1:18600
     */
    public String getServerUrl() {
        return "http://" + get("serverHost") + ":" + get("serverPort");
    }
}
