/*
 * Static facade for uploading media to talk. It logs each call and forwards the listener or the
 * numbered action and argument map to the TalkManager singleton. UPLOAD_MEDIA_FILE and
 * UPLOADED_MEDIA_FILE share the number 1, and the upload result arrives through the listener.
 * FileType lists numeric codes for PNG, JPEG and MP4 media.
 */
package com.zalvovan;

import com.zalvovan.talk.TalkManager;

import java.util.Map;

public class TalkContent {

    private static final String TAG = TalkContent.class.getName();

    public interface TalkContentListener {
        int UPLOADED_MEDIA_FILE = 1;

        void onReceived(int id, Map<String, Object> args);
    }

    public interface Action {
        int UPLOAD_MEDIA_FILE = 1;
    }

    public interface FileType {
        int IMAGE_PNG = 1;
        int IMAGE_JPEG = 2;
        int VIDEO_MP4 = 3;
    }

    public static boolean setTalkContentListener(TalkContentListener listener) {
        String methodName = "boolean TalkContent.setTalkContentListener()";
        Log.APICalled(methodName, "Parameters\nlistener : " + listener);

        boolean isSuccess = TalkManager.getInstance().setTalkContentListener(listener);
        Log.d(TAG, "result : " + isSuccess);
        Log.APIReturn(methodName, "result : " + isSuccess);
        return isSuccess;
    }

    public static boolean removeTalkContentListener() {
        String methodName = "boolean TalkContent.removeTalkContentListener()";
        Log.APICalled(methodName, null);
        boolean isSuccess = TalkManager.getInstance().removeTalkContentListener();
        Log.d(TAG, "result : " + isSuccess);
        Log.APIReturn(methodName, "result : " + isSuccess);
        return isSuccess;
    }

    /**
     * The parameters are logged only through Log.APICalled. Just the result is written with Log.d
     * before it is returned unchanged.
     */
    public static int execute(int id, Map<String, Object> args) {
        String message = "Parameters\naction : " + id + ", map : " + args;
        Log.APICalled("int TalkContent.execute", message);

        int result = TalkManager.getInstance().executeTalkContent(id, args);

        message = "result : " + result;
        Log.d(TAG, message);
        Log.APIReturn("int TalkContent.execute", message);
        return result;
    }
}
