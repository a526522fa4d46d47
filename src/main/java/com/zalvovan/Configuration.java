/*
 * Static pass-throughs to the ConfigurationImpl singleton. Its values come from the settings file
 * only after Session.create has called load. Before that, each getter returns the matching
 * zalvovan.<key> system property or an empty string, and the timeout returns 10.
 */
package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * The game's settings, read from the settings file shipped with the SDK (res/raw/zalvovan_settings).
 */
public class Configuration {

    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getMarket() {
        return ConfigurationImpl.getInstance().getMarket();
    }

    public static String getSDKVersion() {
        // A constant, so it does not need the settings to be loaded.
        return ConfigurationImpl.SDK_VERSION;
    }

    public static String getLocalizedLevel() {
        return ConfigurationImpl.getInstance().getLocalizedLevel();
    }

    public static int getHttpTimeOutSec() {
        // Returns 10 when the setting is missing or is not an integer.
        return ConfigurationImpl.getInstance().getHttpTimeOutSec();
    }
}
