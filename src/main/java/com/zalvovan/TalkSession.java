/*
 * Static facade for the talk session: connecting, disconnecting, modifying the user, and querying
 * session state. Each method logs the call and delegates to the TalkManager singleton, returning
 * its result unchanged. Session events come back to the registered TalkSessionListener as an int
 * id plus an argument map. The nested constant interfaces define the codes for actions, states and
 * state-change reasons.
 */
package com.zalvovan;

import android.support.annotation.NonNull;

import com.zalvovan.talk.TalkManager;

import java.util.Map;

public class TalkSession {

    private static final String TAG = TalkSession.class.getName();

    /**
     * CONNECT 1, DISCONNECT 3 and MODIFY_USER 6 share their numbers with the listener events
     * CONNECTED, DISCONNECTED and MODIFIED_USER.
     */
    public interface Action {
        int CONNECT = 1;
        int DISCONNECT = 3;
        int MODIFY_USER = 6;
        int GET_TALK_SESSION_STATE = 8;
    }

    /**
     * State codes start at 1 for NONE, so 0 is not a valid state here.
     */
    public interface TalkSessionState {
        int NONE = 1;
        int SESSION_CONNECTED = 2;
        int TALK_CONNECTED = 3;
        int SESSION_DISCONNECTED = 4;
    }

    /**
     * Reason codes are not contiguous: 0 and 1, then a jump to 100.
     */
    public interface ChangedStateReason {
        int NORMAL = 0;
        int BANNED_BY_PACKET_RATE = 1;
        int RECEIVED_REGISTER_DEVICE = 100;
    }

    /**
     * Ids 2, 4 and 7 are the FROM_ANOTHER_SESSION and BY_ANOTHER_SESSION variants. Like
     * CHANGED_STATE 5, they have no action code with the same number.
     */
    public interface TalkSessionListener {
        int CONNECTED = 1;
        int CONNECTED_FROM_ANOTHER_SESSION = 2;
        int DISCONNECTED = 3;
        int DISCONNECTED_FROM_ANOTHER_SESSION = 4;
        int CHANGED_STATE = 5;
        int MODIFIED_USER = 6;
        int MODIFIED_USER_BY_ANOTHER_SESSION = 7;

        void onReceived(int state, Map<String, Object> args);
    }

    /**
     * Returns TalkManager's success flag, logging the listener both as an API call and at debug
     * level first.
     */
    public static boolean setTalkSessionListener(@NonNull TalkSessionListener listener) {
        Log.APICalled("void TalkSession.setTalkSessionListener()", "Parameters\nlistener : " + listener);
        Log.d(TAG, "Parameters\nlistener : " + listener);

        boolean isSuccess = TalkManager.getInstance().setTalkSessionListener(listener);
        Log.d(TAG, "result : " + isSuccess);
        Log.APIReturn("void TalkSession.setTalkSessionListener()", "result : " + isSuccess);
        return isSuccess;
    }

    public static boolean removeTalkSessionListener() {
        Log.APICalled("void TalkSession.removeTalkSessionListener()", null);

        boolean isSuccess = TalkManager.getInstance().removeTalkSessionListener();
        Log.d(TAG, "result : " + isSuccess);
        Log.APIReturn("void TalkSession.removeTalkSessionListener()", "result : " + isSuccess);
        return isSuccess;
    }

    /**
     * Logs the action and map, delegates to TalkManager.executeTalkSession, and returns its int
     * result without interpreting it.
     */
    public static int execute(int action, @NonNull Map<String, Object> args) {
        String message =  "Parameters\naction : " + action + ", map : " + args;
        Log.APICalled("int TalkSession.execute", message);

        int result = TalkManager.getInstance().executeTalkSession(action, args);

        message = "result : " + result;
        Log.d(TAG, message);
        Log.APIReturn("int TalkSession.execute", message);

        return result;
    }
}
