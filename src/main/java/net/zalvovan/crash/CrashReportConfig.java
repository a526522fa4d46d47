/*
 * Holds crash reporting options as a plain mutable value with getters, setters and a clone that
 * copies it: native crash support, the Unity version and scripting backend, logcat reporting and
 * the Unreal version.
 */
package net.zalvovan.crash;

public class CrashReportConfig implements Cloneable {
    private boolean ndkSupport;
    private String unityVersion;
    private String unityScriptingBackend;
    private boolean logcatLogReporting;
    private String unrealVersion;

    /**
     * Defaults are native support on, logcat reporting off, empty engine versions and a mono
     * scripting backend.
     */
    public CrashReportConfig() {
        this.ndkSupport = true;
        this.unityVersion = "";
        this.unityScriptingBackend = "mono";
        this.logcatLogReporting = false;
        this.unrealVersion = "";
    }

    /**
     * Stores the arguments exactly as given, with no null or empty check.
     */
    public CrashReportConfig(boolean ndkSupport, String unityVersion,
                             String unityScriptingBackend, boolean logcatLogReporting, String unrealVersion) {
        this.ndkSupport = ndkSupport;
        this.unityVersion = unityVersion;
        this.unityScriptingBackend = unityScriptingBackend;
        this.logcatLogReporting = logcatLogReporting;
        this.unrealVersion = unrealVersion;
    }

    public void setNdkSupport(boolean ndkSupport) {
        this.ndkSupport = ndkSupport;
    }

    public boolean getNdkSupport() {
        return ndkSupport;
    }

    public String getUnityVersion() {
        return unityVersion;
    }

    public void setUnityVersion(String unityVersion) {
        this.unityVersion = unityVersion;
    }

    public String getUnityScriptingBackend() {
        return unityScriptingBackend;
    }

    public void setUnityScriptingBackend(String unityScriptingBackend) {
        this.unityScriptingBackend = unityScriptingBackend;
    }


    public boolean getLogcatLogReporting() {
        return logcatLogReporting;
    }

    public void setLogcatLogReporting(boolean logcatLogReporting) {
        this.logcatLogReporting = logcatLogReporting;
    }


    public String getUnrealVersion() {
        return unrealVersion;
    }

    /**
     * Setting an Unreal version also sets the Unity scripting backend to an empty string, so call
     * order matters: a backend set before this call is lost, while one set after it is kept.
     */
    public void setUnrealVersion(String unrealVersion) {
        this.unrealVersion = unrealVersion;
        this.unityScriptingBackend = "";
    }

    @Override
    public CrashReportConfig clone() {
        CrashReportConfig newData = null;
        try {
            newData = (CrashReportConfig)super.clone();
        } catch (CloneNotSupportedException e) {
            newData = new CrashReportConfig();
        }
        return newData;
    }
}
