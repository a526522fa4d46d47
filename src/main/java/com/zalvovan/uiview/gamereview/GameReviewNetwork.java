/*
 * Makes two calls to the review server. The review information goes as a JSON POST through
 * HttpAsyncTask, whose listener receives the reply. The background image is downloaded in an
 * AsyncTask with HttpURLConnection and handed to a GetBitmapListener on the main thread.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The review server's calls: the review information, and the background image.
 */
public class GameReviewNetwork {

    private static final String TAG = GameReviewNetwork.class.getName();

    public interface GetBitmapListener {
        /**
         * Called on the main thread; errorCode 0 with the image, else -1 and null.
         */
        void onGet(int errorCode, Bitmap bitmap);
    }

    /**
     * POSTs the player's pid, game token, the kit version and the game code to the review info URL.
     */
    public static void requestGoodReview(String url, String pid, String gameToken, String kitVersion, HttpAsyncTask.HttpAsyncTaskListener listener) {
        // The body goes out as JSON text with the keys pid, gameToken, kitVersion and gameCode; a
        // null value removes its key instead of sending a null.
        JSONObject body = new JSONObject();
        try {
            body.put("pid", pid);
            body.put("gameToken", gameToken);
            body.put("kitVersion", kitVersion);
            body.put("gameCode", Configuration.getGameCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HttpAsyncTask(url, "POST", null, body.toString(), listener).execute();
    }

    public static void getBitmap(Context context, final String url, final GetBitmapListener listener) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Configuration gives seconds and both timeouts take milliseconds, so 10
                    // seconds becomes 10000 for connecting and again for each read.
                    connection.setConnectTimeout(Configuration.getHttpTimeOutSec() * 1000);
                    connection.setReadTimeout(Configuration.getHttpTimeOutSec() * 1000);
                    InputStream inputStream = connection.getInputStream();
                    // decodeStream returns null for data that is not an image, which reaches the
                    // listener as -1, the same as a network failure.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    return bitmap;
                } catch (IOException e) {
                    Log.w(TAG, url + " : " + e);
                    return null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // onPostExecute runs on the main thread after doInBackground, so listeners may
                // touch views directly.
                listener.onGet(bitmap == null ? -1 : 0, bitmap);
            }
        }.execute();
    }
}
