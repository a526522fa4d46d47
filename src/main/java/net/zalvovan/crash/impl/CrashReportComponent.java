/*
 * Holds the app, device and user context that crash reports need, and gives typed access to it.
 * The constructor stores its arguments and derives a session id from the game code, a synced time
 * and a hashed device id. initialize() opens the shared preferences files into static fields that
 * all instances share, reads and then resets the last-session crash flag, records the carrier
 * codes and creates the dump directories; the component is enabled only if every directory exists.
 * Endpoint getters join the "domain" entry in extraParams with a path entry and cache the result
 * statically. Per-user flags in crashPrefs are keyed by getUserId(). The static param methods use
 * a separate preferences file that is opened lazily.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.zalvovan.crash.CrashReportConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 크래시 리포트를 위해 Application의 정보들을 저장한다.
 */
class CrashReportComponent extends BaseComponent {

    /**
     * These handles are static, so each file is opened once per process and shared by every
     * instance. Because initialize opens crashPrefs only while it is null, the cleanup and
     * crash-flag block runs only for the first instance that initializes.
     */
    private static SharedPreferences authPrefs = null;
    private static SharedPreferences crashPrefs = null;
    private static SharedPreferences gmcPrefs = null;

    /**
     * Set by initialize and read by the static getNetworkType, which returns "unknown" until some
     * instance has initialized.
     */
    private static ConnectivityManager connectivityManager = null;

    /**
     * Fallback codes used by getCarrierCode until initialize finds a network operator. They are
     * static, so the values from the last instance to initialize are the ones shared.
     */
    private static String mobileCountryCode = "000";
    private static String mobileNetworkCode = "00";

    /**
     * Cached endpoints and hosts, where empty means not yet resolved. They are static, so the
     * first non-empty value resolved by any instance is kept for the whole process, even if a
     * later instance has different extraParams.
     */
    private static String latencyUrl = "";
    private static String appLoadUrl = "";
    private static String reportUrl = "";
    private static String minimalReportUrl = "";
    private static String agreementUrl = "";
    private static String sendInfoUrl = "";
    private static String agreementHost = "";
    private static String reportHost = "";

    /**
     * Computed in the constructor; getSessionId recomputes it only if it is empty.
     */
    private String sessionId;

    private String userName = "";
    private String deviceIdHash = "";
    /**
     * Captured from crashPrefs in initialize before the stored flag is reset. It stays false for
     * any instance whose initialize finds crashPrefs already open.
     */
    private boolean didCrashOnLastSession = false;
    private String gameCode = "";

    private Map<String, String> extraParams = new HashMap<>();

    private CrashReportConfig config = new CrashReportConfig();

    /**
     * These paths are resolved under context.getFilesDir(). createDirectories makes them in list
     * order with mkdir, not mkdirs, so "/nmscrash" has to come first to exist as the parent of the
     * others.
     */
    private final static List<String> dumpPaths = new ArrayList<>();

    static {
        dumpPaths.add("/nmscrash");
        dumpPaths.add("/nmscrash/dump_current");
        dumpPaths.add("/nmscrash/dump_last");
        dumpPaths.add("/nmscrash/dump_cached");
        dumpPaths.add("/nmscrash/bc_current");
        dumpPaths.add("/nmscrash/bc_last");
        dumpPaths.add("/nmscrash/load");
        dumpPaths.add("/nmscrash/network");
        dumpPaths.add("/nmscrash/ndk_crashes");
        dumpPaths.add("/nmscrash/lib");
        dumpPaths.add("/nmscrash/console_current");
        dumpPaths.add("/nmscrash/console_last");
    }

    /**
     * Every argument is required, and a null one throws before any field is assigned. The session
     * id is computed last because computeSessionHash reads gameCode, and getDeviceIdHash reads
     * context.
     */
    public CrashReportComponent(Context context, String gameCode, HashMap<String, String> extraParams, CrashReportConfig config, String userName) throws Exception {
        if (context == null || gameCode == null || extraParams == null || config == null || userName == null) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.gameCode = gameCode;
        this.extraParams = extraParams;
        this.config = config;
        this.userName = userName;

        this.sessionId = computeSessionHash();
    }

    public void initialize() throws Exception {
        // A second call fails here, outside the try below, so the enabled component stays enabled.
        if (isEnabled()) {
            throw new Exception("Already enabled component.");
        }

        // Any exception in the setup is caught, for example a null TelephonyManager or an operator
        // string shorter than three characters. The component is then disabled and the error is
        // rethrown as a plain Exception that carries only the original message.
        try {
            if (authPrefs == null) {
                authPrefs = context.getApplicationContext().getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE);
            }

            if (crashPrefs == null) {
                crashPrefs = context.getApplicationContext().getSharedPreferences("ZalvovanS.CrashReport", Context.MODE_PRIVATE);

                // remove unused preference
                SharedPreferences.Editor editor = crashPrefs.edit();
                editor.remove("CrashReport.LastCrashPopup");
                editor.remove("CrashReport.Logging");
                editor.remove("CrashReport.Immediately");
                editor.remove("CrashReport.NDKSupport");
                editor.remove("CrashReport.UnityVersion");
                editor.remove("CrashReport.UnityScriptingBackend");

                if (!TextUtils.isEmpty(userName)) {
                    editor.putString("CrashReport.UserName", userName);
                }

                editor.putString("CrashReport.OsVersion", Build.VERSION.RELEASE);
                editor.putString("CrashReport.CrashReportSDKVersion", CrashReportCore.VERSION);

                // The old flag is read before false is written through the same editor, and the
                // commit saves the removals and the reset together. The next process therefore
                // sees false unless setDidCrashOnLastSession(true) runs in the meantime.
                didCrashOnLastSession = crashPrefs.getBoolean("CrashReport.DidCrashOnLastSession", false);
                editor.putBoolean("CrashReport.DidCrashOnLastSession", false);
                editor.commit();
            }

            PackageManager packageManager = context.getPackageManager();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean hasTelephony = packageManager.hasSystemFeature("android.hardware.telephony");
            // The operator string is the MCC followed by the MNC; for example "45005" splits into
            // country "450" and network "05".
            String operator = telephonyManager.getNetworkOperator();
            if (!TextUtils.isEmpty(operator) && hasTelephony) {
                mobileCountryCode = operator.substring(0, 3);
                mobileNetworkCode = operator.substring(3);
            }

            // A false result leaves the component disabled without throwing, and the success log
            // below still runs.
            boolean isCreatedDirs = createDirectories();
            enabled.set(isCreatedDirs);

            Logger.i(CrashReportComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            disable();
            throw new Exception("Exception occurred during CoreComponent initializing. Exception Message : " + e.getMessage());
        }
    }

    public void disable() {
        enabled.set(false);
    }

    /**
     * A null or empty value counts as missing, so an explicit "" in extraParams falls back to
     * defaultValue.
     */
    String getParam(String key, String defaultValue) {
        if (extraParams != null) {
            String value = extraParams.get(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return defaultValue;
    }

    String getApiVersion() {
        return getParam("API", "-1");
    }

    /**
     * The four URL getters share this pattern. The domain and path are joined with no separator,
     * so domain "D" and path "/p" give "D/p". If either is missing, "" is returned and nothing is
     * cached, so a later call tries again.
     */
    String getAppLoadUrl() {
        if (!TextUtils.isEmpty(appLoadUrl)) {
            return appLoadUrl;
        }

        String appLoadUrlPath = getParam("appload_url", "");
        String domain = getParam("domain", "");

        if (TextUtils.isEmpty(appLoadUrlPath) || TextUtils.isEmpty(domain)) {
            return "";
        }

        appLoadUrl = domain + appLoadUrlPath;
        return appLoadUrl;
    }

    String getReportUrl() {
        if (!TextUtils.isEmpty(reportUrl)) {
            return reportUrl;
        }

        String reportUrlPath = getParam("report_url", "");
        String domain = getParam("domain", "");

        if (TextUtils.isEmpty(reportUrlPath) || TextUtils.isEmpty(domain)) {
            return "";
        }

        reportUrl = domain + reportUrlPath;
        return reportUrl;
    }

    String getMinimalReportUrl() {
        if (!TextUtils.isEmpty(minimalReportUrl)) {
            return minimalReportUrl;
        }

        String minimalReportUrlPath = getParam("minimal_report_url", "");
        String domain = getParam("domain", "");

        if (TextUtils.isEmpty(minimalReportUrlPath) || TextUtils.isEmpty(domain)) {
            return "";
        }

        minimalReportUrl = domain + minimalReportUrlPath;
        return minimalReportUrl;
    }

    String getLatencyUrl() {
        if (!TextUtils.isEmpty(latencyUrl)) {
            return latencyUrl;
        }

        String latencyUrlPath = getParam("latency_url", "");
        String domain = getParam("domain", "");

        if (TextUtils.isEmpty(latencyUrlPath) || TextUtils.isEmpty(domain)) {
            return "";
        }

        latencyUrl = domain + latencyUrlPath;
        return latencyUrl;
    }

    /**
     * The popup is on by default; only the exact value "0" turns it off. isMinimalInfoSendEnabled
     * and isMoreInfoAgreementEnabled follow the same rule.
     */
    boolean isAgreementPopupEnabled() {
        String checkAgreementPopup = getParam("agreement_popup", "");
        if (TextUtils.isEmpty(checkAgreementPopup) || !checkAgreementPopup.equals("0")) {
            return true;
        }

        return false;
    }

    /**
     * This is the reverse of the opt-out flags: the API is off unless the value is exactly "1".
     */
    boolean isAgreementApiEnabled() {
        String checkAgreementApi = getParam("agreement_api", "");
        if (!TextUtils.isEmpty(checkAgreementApi) && checkAgreementApi.equals("1")) {
            return true;
        }

        return false;
    }

    boolean isMinimalInfoSendEnabled() {
        String checkMinimalInfoSend = getParam("minimal_info_send_use", "");
        if (TextUtils.isEmpty(checkMinimalInfoSend) || !checkMinimalInfoSend.equals("0")) {
            return true;
        }

        return false;
    }

    boolean isMoreInfoAgreementEnabled() {
        String checkAgreement = getParam("agreement_more_info", "");
        if (TextUtils.isEmpty(checkAgreement) || !checkAgreement.equals("0")) {
            return true;
        }

        return false;
    }

    /**
     * The local variable hides the static cache. Only a value found in extraParams is cached; the
     * built-in default is returned uncached, so each call reads extraParams again. getAgreementUrl
     * works the same way.
     */
    String getSendInfoUrl() {
        if (!TextUtils.isEmpty(sendInfoUrl)) {
            return sendInfoUrl;
        }

        String sendInfoUrl = getParam("send_info_url", "");
        if (TextUtils.isEmpty(sendInfoUrl)) {
            sendInfoUrl = "https://help.crashsdk.example/terms/crash_report";
        } else {
            CrashReportComponent.sendInfoUrl = sendInfoUrl;
        }

        return sendInfoUrl;
    }

    String getAgreementUrl() {
        if (!TextUtils.isEmpty(agreementUrl)) {
            return agreementUrl;
        }

        String agreementUrl = getParam("agreement_url", "");
        if (TextUtils.isEmpty(agreementUrl)) {
            agreementUrl = "https://agreement-rest.crashsdk.example";
        } else {
            CrashReportComponent.agreementUrl = agreementUrl;
        }

        return agreementUrl;
    }

    /**
     * The host is parsed from getAgreementUrl. A malformed URL leaves the cache empty and returns
     * "", so the next call parses again.
     */
    String getAgreementHost() {
        if (!TextUtils.isEmpty(agreementHost)) {
            return agreementHost;
        }

        String agreementUrl = getAgreementUrl();
        try {
            URL url = new URL(agreementUrl);
            agreementHost = url.getHost();
        } catch (MalformedURLException ignored) {
        }

        return agreementHost;
    }

    /**
     * An empty report URL makes new URL throw MalformedURLException, so this returns "" until the
     * domain and report_url params are both set.
     */
    String getReportHost() {
        if (!TextUtils.isEmpty(reportHost)) {
            return reportHost;
        }

        String reportUrl = getReportUrl();
        try {
            URL url = new URL(reportUrl);
            reportHost = url.getHost();
        } catch (MalformedURLException ignored) {
        }

        return reportHost;
    }

    /**
     * Returns 100 when the param is missing or is not an integer. The value is not clamped, so
     * negative or very large numbers pass through unchanged.
     */
    int getBreadcrumbLimit() {
        int limit = 100;
        String valueStr = getParam("breadcrumb_limit", "");

        if (!TextUtils.isEmpty(valueStr)) {
            try {
                limit = Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                limit = 100;
            }
        }

        return limit;
    }

    /**
     * A missing key parses "0" and gives 0, while non-numeric text gives 100. The result is then
     * clamped to 0..1000, so "5000" becomes 1000 and "-3" becomes 0. The initial 1000 is always
     * overwritten by the parse.
     */
    int getLogcatLineLimit() {
        int limit = 1000;
        String valueStr = getParam("logcat_line", "0");

        try {
            limit = Integer.parseInt(valueStr);
        } catch (NumberFormatException e) {
            limit = 100;
        }

        if (limit > 1000) {
            limit = 1000;
        } else if (limit < 0) {
            limit = 0;
        }

        return limit;
    }

    /**
     * Updates the in-memory name, which getUserId prefers. The preferences write is skipped while
     * crashPrefs is not yet open.
     */
    void setUserName(String userName) {
        this.userName = userName;
        if (null != crashPrefs) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putString("CrashReport.UserName", userName);
            editor.commit();
        }
    }

    /**
     * The flag is stored under "AlwaysAgreement." plus getUserId(), so changing the user name or
     * player id changes which flag is read and written. The same applies to SendButtonFlag.
     */
    void setAlwaysAgreement(boolean flag) {
        String keyPrefix = "AlwaysAgreement.";
        String userId = getUserId();

        if (null != crashPrefs) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putBoolean(keyPrefix + userId, flag);
            editor.commit();
        }
    }

    void setSendButtonFlag(boolean flag) {
        String keyPrefix = "SendButtonFlag.";
        String userId = getUserId();

        if (null != crashPrefs) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putBoolean(keyPrefix + userId, flag);
            editor.commit();
        }
    }

    boolean isSendButtonFlag() {
        String keyPrefix = "SendButtonFlag.";
        String userId = getUserId();

        if (null != crashPrefs) {
            return crashPrefs.getBoolean(keyPrefix + userId, false);
        }

        return false;
    }

    void setDidCrashOnLastSession(boolean didCrashOnLastSession) {
        if (null != crashPrefs) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putBoolean("CrashReport.DidCrashOnLastSession", didCrashOnLastSession);
            editor.commit();
        }
    }

    void saveString(String name, String value) {
        if (null != crashPrefs) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putString(name, value);
            editor.commit();
        }
    }

    String loadString(String name) {
        String result = "";

        if (null != crashPrefs) {
            result = crashPrefs.getString(name, "");
        }

        return result;
    }

    void removePref(String key) {
        if (null != crashPrefs) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    void setPreviousNetworkInfo(String json) {
        if (null != crashPrefs) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putString("CrashReport.PreviousNetworkInfo", json);
            editor.commit();
        }
    }

    String getPreviousNetworkInfo() {
        String result = "";

        if (null != crashPrefs) {
            result = crashPrefs.getString("CrashReport.PreviousNetworkInfo", "");
        }

        return result;
    }

    void addIgnoredCrash(String crashToken) {
        if (null != crashPrefs) {
            // copy the stored set, the instance returned by SharedPreferences must not be modified
            Set<String> crashSet = new HashSet<>(crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>()));
            crashSet.add(crashToken);

            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putStringSet("CrashReport.IgnoreCrashSet", crashSet);
            editor.commit();
        }
    }

    /**
     * Only contains() is called, so the returned set is read in place without a copy.
     */
    boolean isIgnoredCrash(String crashToken) {
        boolean result = false;

        if (null != crashPrefs) {
            Set<String> crashSet = crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>());
            result = crashSet.contains(crashToken);
        }

        return result;
    }

    void removeIgnoredCrash(String crashToken) {
        if (null != crashPrefs) {
            // copy the stored set, the instance returned by SharedPreferences must not be modified
            Set<String> crashSet = new HashSet<>(crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>()));
            crashSet.remove(crashToken);

            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putStringSet("CrashReport.IgnoreCrashSet", crashSet);
            editor.commit();
        }
    }

    /**
     * Fallback order: the in-memory userName, then the saved "CrashReport.UserName" (which is
     * copied into userName), then the player id in the auth preferences (not cached, so a later
     * change is picked up), then the device id hash.
     */
    String getUserId() {
        String id = "";
        if (!TextUtils.isEmpty(userName)) {
            id = userName;
        } else {
            if (null != crashPrefs) {
                id = crashPrefs.getString("CrashReport.UserName", "");
                if (!TextUtils.isEmpty(id)) {
                    userName = id;
                    return userName;
                }
            }
            if (null != authPrefs) {
                id = authPrefs.getString("ZalvovanS.PlayerID", "");
                if (!TextUtils.isEmpty(id)) {
                    return id;
                }
            }
            id = getDeviceIdHash();
        }

        return id;
    }

    boolean isAlwaysAgreement() {
        boolean isAlwaysAgreement = false;

        String keyPrefix = "AlwaysAgreement.";
        String userId = getUserId();

        if (null != crashPrefs) {
            isAlwaysAgreement = crashPrefs.getBoolean(keyPrefix + userId, false);
        }

        return isAlwaysAgreement;
    }

    String getGameCode() {
        return TextUtils.isEmpty(gameCode) ? "unknown" : gameCode;
    }

    /**
     * The distinct fallback strings show whether the package info or only its versionName was
     * missing.
     */
    String getAppVersion() {
        String appVersion = "null";

        PackageInfo info = CrashReportUtils.SystemInfo.getPackageInfo(context);

        if (info != null) {
            appVersion = info.versionName != null ? info.versionName : "versionNameIsNull";
        } else {
            appVersion = "packageInfoIsNull";
        }

        return appVersion;
    }

    String getPackageName() {
        return null == context ? "Unknown" : context.getApplicationContext().getPackageName();
    }

    boolean isNdkSupported() {
        return config.getNdkSupport();
    }

    String getUnityVersion() {
        return config.getUnityVersion();
    }

    String getUnrealVersion() {
        return config.getUnrealVersion();
    }

    String getIsoCity() {
        String cityCode = "";

        try {
            String value = extraParams.get("isoCity");
            if (!TextUtils.isEmpty(value)) {
                cityCode = value;
            }
        } catch (Exception ignored) {
        }

        return cityCode;
    }

    String getClientIp() {
        String clientIp = "";

        String value = extraParams.get("clientIp");
        if (!TextUtils.isEmpty(value)) {
            clientIp = value;
        }

        return clientIp;
    }

    private String getGeoLocation() {
        String geoLocation = "";

        String value = extraParams.get("geoLocation");
        if (!TextUtils.isEmpty(value)) {
            geoLocation = value;
        }

        return geoLocation;
    }

    /**
     * A geoLocation param takes priority; otherwise the default Locale's country is used, and that
     * can be empty.
     */
    String getCountryCode() {
        String cc = getGeoLocation();
        if (TextUtils.isEmpty(cc)) {
            cc = Locale.getDefault().getCountry();
        }

        return cc;
    }

    boolean didCrashOnLastSession() {
        return didCrashOnLastSession;
    }

    CrashReportConfig getConfig() {
        return config;
    }

    /**
     * The data is read from key + "real" as a JSON array of {"key","value"} objects. Entries with
     * an empty key are skipped, and a later duplicate key overwrites an earlier one. Any parse
     * error drops the partly built map and returns an empty one.
     */
    static HashMap<String, String> loadParamMap(Context ctx, String key) {
        if (null == gmcPrefs) {
            initGmcPrefs(ctx);
        }

        String data = gmcPrefs.getString(key + "real", "");
        HashMap<String, String> returnMap = new HashMap<>();

        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String k = object.optString("key", "");
                    if (k.length() == 0) {
                        continue;
                    }
                    String v = object.optString("value", "");
                    returnMap.put(k, v);
                }
            } catch (JSONException e) {
                Logger.d("Error to parse. Error message : " + e.getMessage());
                returnMap = new HashMap<>();
            }
        }

        return returnMap;
    }

    /**
     * Stores the raw string without validation; whether it parses is decided later by
     * loadParamMap.
     */
    static void saveParam(Context ctx, String key, String data) {
        if (null == gmcPrefs) {
            initGmcPrefs(ctx);
        }

        SharedPreferences.Editor editor = gmcPrefs.edit();
        editor.putString(key + "real", data);
        editor.commit();
    }

    /**
     * Returns a checksum of the stored string rather than the string itself. A missing key hashes
     * "" plus the suffix, which gives a 64-character lowercase hex string, or "" if the digest
     * fails.
     */
    static String loadVerifiedValue(Context ctx, String key) {
        if (null == gmcPrefs) {
            initGmcPrefs(ctx);
        }

        String data = gmcPrefs.getString(key + "real", "");
        return sha256Hex(data);
    }

    /**
     * Returns "disconnected" when there is no active network. Mobile subtypes are grouped into 2g,
     * 3g and lte; wifi gives "wifi"; any other connection type or subtype gives "unknown".
     */
    static String getNetworkType() {
        if (null == connectivityManager) {
            return "unknown";
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return "disconnected";
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (null == activeNetwork) {
            return "unknown";
        }

        String networkType;
        int networkConnectionType = activeNetwork.getType();
        switch (networkConnectionType) {
            case ConnectivityManager.TYPE_MOBILE:
                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        networkType = "2g";
                        break;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        networkType = "3g";
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "lte";
                        break;

                    default:
                        networkType = "unknown";
                        break;
                }
                break;

            case ConnectivityManager.TYPE_WIFI:
                networkType = "wifi";
                break;

            default:
                networkType = "unknown";
                break;
        }

        return networkType;
    }

    /**
     * The result always contains "/", for example "450/05", or "000/00" from the defaults.
     */
    String getCarrierCode() {
        String carrierCode = mobileCountryCode + "/" + mobileNetworkCode;
        if (TextUtils.isEmpty(carrierCode)) {
            carrierCode = "000/00";
        }

        return carrierCode;
    }

    /**
     * getConfig hands out the held instance, whereas this returns config.clone().
     */
    public CrashReportConfig getConfigCopy() {
        return config.clone();
    }

    /**
     * Stops at the first mkdir that fails; directories created before that point are kept.
     */
    private boolean createDirectories() {
        for (String path : dumpPaths) {
            File directory = new File(context.getFilesDir(), path);
            if (!directory.exists()) {
                if (!directory.mkdir()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Maps each constant to the algorithm name that MessageDigest.getInstance expects.
     */
    private enum HashAlgorithm {
        MD5, SHA256;

        String getAlgorithmName() {
            String algorithm = "";
            switch (this) {
                case MD5:
                    algorithm = "MD5";
                    break;

                case SHA256:
                    algorithm = "SHA-256";
                    break;
            }

            return algorithm;
        }
    }

    /**
     * The hash is cached only once it has been computed. An empty ANDROID_ID returns "anonymous"
     * without caching, so a later call tries again. The input is ANDROID_ID + "_CrashReport",
     * hashed with MD5 into 32 uppercase hex characters; if hexDigest fails, its "anonymous" result
     * is cached.
     */
    String getDeviceIdHash() {
        if (!TextUtils.isEmpty(this.deviceIdHash)) {
            return deviceIdHash;
        }

        String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (TextUtils.isEmpty(androidId)) {
            return "anonymous";
        } else {
            String source = androidId + "_CrashReport";
            deviceIdHash = hexDigest(HashAlgorithm.MD5, source);
        }

        return deviceIdHash;
    }

    /**
     * Hashes gameCode + "android" + the time from getSyncedTime(false) + the device hash with
     * SHA-256, giving 64 uppercase hex characters. It runs from the constructor, so it relies only
     * on context, not on initialize.
     */
    private String computeSessionHash() {
        String gameCode = this.gameCode;
        long syncedTime = CrashReportUtils.SystemInfo.getSyncedTime(false);
        String deviceIdHash = getDeviceIdHash();
        String source = gameCode + "android" + syncedTime + deviceIdHash;

        return hexDigest(HashAlgorithm.SHA256, source);
    }

    String getSessionId() {
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = computeSessionHash();
        }

        return sessionId;
    }

    /**
     * Empty input returns "" without hashing, and a missing algorithm or charset returns
     * "anonymous".
     */
    private String hexDigest(HashAlgorithm algorithm, String input) {
        String digest = "";

        if (TextUtils.isEmpty(input)) {
            return digest;
        }

        try {
            // Create Hash
            MessageDigest digester = MessageDigest.getInstance(algorithm.getAlgorithmName());
            digester.update(input.getBytes("UTF-8"));
            byte[] messageDigest = digester.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0..255; for example -1 becomes
                // "ff", and 10 becomes "a", which the check below pads to "0a".
                String h = Integer.toString(digestByte & 0xFF, 16);
                if (1 == h.length()) {
                    hexString.append('0');
                }

                hexString.append(h);
            }

            // Locale.ENGLISH keeps the upper-casing independent of the device locale.
            digest = hexString.toString().toUpperCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Logger.d("Error to get MD5Digest. Error message : " + e.getMessage());
            digest = "anonymous";
        }

        return digest;
    }

    /**
     * Unlike authPrefs and crashPrefs, this file is opened with the given ctx rather than its
     * application context. The key removal runs once per process, when the file is first opened.
     */
    private static void initGmcPrefs(Context ctx) {
        if (null == gmcPrefs) {
            gmcPrefs = ctx.getSharedPreferences("ZalvovanS.CrashReport.GMC2", Context.MODE_PRIVATE);

            // remove unused preference
            SharedPreferences.Editor editor = gmcPrefs.edit();
            editor.remove("ZalvovanS.CountryCode");
            editor.remove("ZalvovanS.CityCode");
            editor.remove("ZalvovanS.PublicIP");
            editor.commit();
        }
    }

    /**
     * A fixed suffix is appended before hashing. A digest or encoding failure returns "".
     */
    private static String sha256Hex(String s) {
        String inVal = s + "CheckSumGenerate";
        String result = "";

        try {
            MessageDigest sh = MessageDigest.getInstance("SHA-256");
            byte[] bytes = sh.digest(inVal.getBytes("UTF-8"));

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < bytes.length; ++i) {
                // Adding 0x100 keeps the leading zero, e.g. byte 0x0A becomes "10a", then
                // substring(1) gives "0a". The output is lowercase, unlike hexDigest.
                hexString.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException ignored) {
        } catch (UnsupportedEncodingException ignored) {
        }

        return result;
    }
}
