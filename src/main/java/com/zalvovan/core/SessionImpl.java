/*
 * Signs in this device's guest player over HTTP and keeps what the answer returns. The answer sets
 * the player ID, game token, country code and URL table, and replaces the ChannelManager and
 * NetworkExtensionCache contents. Session.create uses the URL table to find the TCP server, and
 * TCPSessionManager's handshake sends the player ID and token. getDeviceID supplies the same ID to
 * both sign-in and the handshake.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.Result;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The signed-in player: the sign-in server's answer (player ID, game token, country code and the
 * URL table of the services the kits use).
 */
public class SessionImpl {

    private static final SessionImpl instance = new SessionImpl();

    private String playerID;
    private String gameToken;
    private String countryCode;
    /**
     * Replaced as a whole on each successful sign-in, never merged.
     */
    private Map<String, String> urls = new HashMap<>();

    public static SessionImpl getInstance() {
        return instance;
    }

    public String getPlayerID() {
        return playerID;
    }

    public String getGameToken() {
        return gameToken;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @return the URL table's value under this key, or null when absent
     */
    public String getUrl(String key) {
        return urls.get(key);
    }

    /**
     * The ID that this installation signs in with, made once and kept in the preferences.
     */
    public static String getDeviceID(Context context) {
        // Stored in the private preferences file "Zalvovan.Core" under the key "deviceID".
        SharedPreferences preferences = context.getSharedPreferences("Zalvovan.Core", Context.MODE_PRIVATE);
        String deviceID = preferences.getString("deviceID", null);
        if (deviceID == null) {
            // A random UUID is made on first use. apply() writes it in the background, but the new
            // value is returned at once, and later calls read the same value back.
            deviceID = UUID.randomUUID().toString();
            preferences.edit().putString("deviceID", deviceID).apply();
        }
        return deviceID;
    }

    /**
     * Signs in as this device's guest player at the configured server; the listener gets the
     * result on the main thread.
     */
    public void signIn(Context context, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        JSONObject body = new JSONObject();
        try {
            body.put("gameCode", configuration.getGameCode());
            body.put("market", configuration.getMarket());
            body.put("deviceID", getDeviceID(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON body is built from the settings and the device ID; a JSONException while
        // building it leaves out the remaining fields.
        new HttpAsyncTask(configuration.getServerUrl() + "/signin", "POST", null, body.toString(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {
                // Only a transport success is parsed further; any other result, and the raw json,
                // reach the listener unchanged.
                if (result.isSuccess()) {
                    result = read(json);
                }
                listener.onReceive(result, json);
            }
        }).execute();
    }

    private Result read(String json) {
        try {
            JSONObject answer = new JSONObject(json);
            // A missing errorCode counts as -1 and therefore as a failure. For example
            // {"errorCode":7,"errorMessage":"m"} gives code 65538, detail 7 and message m.
            int errorCode = answer.optInt("errorCode", -1);
            if (errorCode != 0) {
                return new Result(65538, errorCode, answer.optString("errorMessage"));
            }
            // getString throws when playerID or gameToken is missing, which becomes a failure
            // result in the catch below.
            playerID = answer.getString("playerID");
            gameToken = answer.getString("gameToken");
            countryCode = answer.optString("countryCode");
            urls = toMap(answer.optJSONObject("urls"));
            // An absent channels or networkExtension object gives an empty map, which clears the
            // earlier contents.
            ChannelManager.getInstance().setChannels(toMap(answer.optJSONObject("channels")));
            NetworkExtensionCache.getInstance().setAll(toMap(answer.optJSONObject("networkExtension")));
            return new Result(0, "Success");
        } catch (JSONException e) {
            return new Result(65538, e.getMessage());
        }
    }

    /**
     * optString turns non-string values into text, so {"a":5} gives "a" mapped to "5"; a null
     * object gives an empty map.
     */
    private static Map<String, String> toMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        }
        return map;
    }
}
