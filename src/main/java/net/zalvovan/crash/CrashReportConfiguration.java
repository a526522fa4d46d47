package net.zalvovan.crash;

import android.content.Context;

import net.zalvovan.crash.impl.CrashReportCore;
import net.zalvovan.crash.impl.LegacyCrashPrefs;

/**
 * DeprecationLanguage: This class is deprecated.<br/>
 * Please use CrashReportConfig.<br/>
 * You can get the config using the CrashReporter.getConfig() method.<br/>
 * You can set ndkSupport and unityVersion by using CrashReporter.initialize(Context context, String gameCode, CrashReportConfig config).<br/>
 */
@Deprecated
public final class CrashReportConfiguration {

    /**
     * Holds the shared instance returned by getInstance and by CrashReporter.getConfiguration.
     */
    private static class InstanceHolder {
        private static CrashReportConfiguration instance = null;
    }

    public static CrashReportConfiguration getInstance() {
        // Created on the first call.
        if (InstanceHolder.instance == null) {
            InstanceHolder.instance = new CrashReportConfiguration();
        }
        return InstanceHolder.instance;
    }

    /**
     * The class has no fields, and every method forwards to the CrashReportCore or
     * LegacyCrashPrefs singletons. Instances made here or with a context therefore behave the same
     * as getInstance().
     */
    @Deprecated
    public CrashReportConfiguration() {
    }

    /**
     * Constructor
     * 
     * @param context   Application context
     * @description
     * <b>DeprecationLanguage:</b><br/>
     * This function is deprecated.<br/>
     * Please use {@link CrashReporter#getConfig()}, {@link CrashReporter#initialize(Context, String, CrashReportConfig)}
     */
    @Deprecated
    public CrashReportConfiguration(Context context) {
        // Loads the legacy preferences with this context; the instance itself stores nothing.
        createConfiguration(context);
    }

    /**
     * Initialize the configuration.
     * 
     * @param context   Application context
     * @return nothing
     * @description
     * <b>DeprecationLanguage:</b><br/>
     * This function is deprecated.<br/>
     * Please use {@link CrashReporter#getConfig()}, {@link CrashReporter#initialize(Context, String, CrashReportConfig)}
     */
    @Deprecated
    public void createConfiguration(Context context) {
        // CrashReporter.getConfiguration calls this on every access, so it can run many times in
        // one process.
        LegacyCrashPrefs.getInstance().initialize(context);
    }

    /**
     * Get user key.
     *
     * @return   User key
     * @description
     * <b>DeprecationLanguage:</b><br/>
     * This function is deprecated.<br/>
     * Please use CrashReporter.setUserKey() to set UserKey.
     */
    @Deprecated
    public String getUserKey() {
        // The key that setUserKey gave the core; without one, the key stored by an earlier run,
        // read from LegacyCrashPrefs, the store that createConfiguration initializes with a context.
        String userKey = CrashReportCore.getInstance().getUserKey();
        return userKey.isEmpty() ? LegacyCrashPrefs.getInstance().getUserName() : userKey;
    }

    /**
     * Set user key.
     *
     * @param userKey   user key
     * @return nothing
     * @description
     * <b>DeprecationLanguage:</b><br/>
     * This function is deprecated.<br/>
     * Please use CrashReporter.setUserKey() to set UserKey.
     */
    @Deprecated
    public void setUserKey(String userKey) {
        CrashReportCore.getInstance().setUserKey(userKey);
    }

    /**
     * Check if native source is sent.
     * 
     * @return true if native source supported
     * @description
     * <b>DeprecationLanguage:</b><br/>
     * This function is deprecated.<br/>
     * Please use CrashReporter.getConfig().getNdkSupport()
     */
    @Deprecated
    public boolean isNDKSupport() {
        // Reads the same core flag that setNDKSupport writes.
        return CrashReportCore.getInstance().isNdkSupport();
    }

    /**
     * Set flag to send native source.
     * 
     * @param isNDKSupport : Set to true to send native source
     * @return nothing
     * @description
     * <b>DeprecationLanguage:</b><br/>
     * This function is deprecated.<br/>
     * Please use CrashReporter.initialize(Context context, String gameCode, CrashReportConfig config)
     */
    @Deprecated
    public void setNDKSupport(boolean isNDKSupport) {
        CrashReportCore.getInstance().setNdkSupport(isNDKSupport);
    }

    /**
     * Set Unity version
     * 
     * @param unityVersion Unity version
     * @return nothing
     * @description
     * <b>DeprecationLanguage:</b><br/>
     * This function is deprecated.<br/>
     * Please use CrashReporter.initialize(Context context, String gameCode, CrashReportConfig config)
     */
    @Deprecated
    public void setUnityVersion(String unityVersion) {
        // Writes straight to the core; this object keeps no copy.
        CrashReportCore.getInstance().setUnityVersion(unityVersion);
    }

    /**
     * Get Unity scripting backend
     * 
     * @return Unity scripting backend
     * @description
     * <b>DeprecationLanguage:</b><br/>
     * This function is deprecated.<br/>
     * Please use CrashReporter.getConfig().getUnityScriptingBackend()
     */
    @Deprecated
    public String getUnityScriptingBackend() {
        return CrashReportCore.getInstance().getUnityScriptingBackend();
    }

    /**
     * Set Unity scripting backend
     *
     * @param scriptingBackend   Unity scripting backend
     *
     * @return nothing
     * @description
     * <b>DeprecationLanguage:</b><br/>
     * This function is deprecated.<br/>
     * Please use CrashReporter.initialize(Context context, String gameCode, CrashReportConfig config)
     */
    @Deprecated
    public void setUnityScriptingBackend(String scriptingBackend) {
        // Writes straight to the core; getUnityScriptingBackend reads it back from the same place.
        CrashReportCore.getInstance().setUnityScriptingBackend(scriptingBackend);
    }

}
