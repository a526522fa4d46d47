package com.zalvovan.core;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the kits' platform logs to the log server (POST &lt;server&gt;/log, one JSON object a log).
 */
public class LogImpl {

    private static final String TAG = LogImpl.class.getSimpleName();
    private static final LogImpl instance = new LogImpl();

    public static LogImpl getInstance() {
        return instance;
    }

    /**
     * Reports that a kit version runs in the game for the first time (code 1 of the kit's log type).
     */
    public void sendNewVersion(int type, String kit, String version, String gameCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("Kit", kit);
        map.put("Version", version);
        map.put("GameCode", gameCode);
        sendPlatformLog(type, 1, map);
    }

    public void sendPlatformLog(int type, int code, Map<String, Object> params) {
        final JSONObject log = new JSONObject();
        try {
            log.put("type", type);
            log.put("code", code);
            log.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
            log.put("playerID", SessionImpl.getInstance().getPlayerID());
            log.put("params", new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HttpAsyncTask(ConfigurationImpl.getInstance().getServerUrl() + "/log", "POST", null, log.toString(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {
                Log.v(TAG, "sendPlatformLog " + log + " : " + result);
            }
        }).execute();
    }
}
