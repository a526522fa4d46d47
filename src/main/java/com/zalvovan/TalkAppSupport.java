/*
 * Static facade for app-level talk support: device registration, simple room lists, notice rooms
 * and messages, chat push settings, and online users. Like the other facades, it logs each call
 * and hands the listener or the action id and map to the TalkManager singleton, returning that
 * result unchanged. SimpleTalkRoom is the JSON-backed record for one room entry. It nests a
 * Talk.TalkRoomID alongside two long timestamps under the keys TalkRoomID, LatestUpdateTime and
 * JoinTimestamp.
 */
package com.zalvovan;

import com.zalvovan.talk.TalkData;
import com.zalvovan.talk.TalkManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkAppSupport {

    private static final String TAG = TalkAppSupport.class.getCanonicalName();

    /**
     * REGISTER_DEVICE shares code 1 with the listener's REGISTERD_DEVICE. Codes 4 through 10 each
     * match the listener event of the same number, for example REQUEST_ONLINE_USERS 10 and
     * RESPONSE_ONLINE_USERS 10.
     */
    public interface Action {
        int REGISTER_DEVICE = 1;
        int REQUEST_SIMPLE_TALK_ROOMS = 4;
        int REQUEST_NOTICE_ROOM_INFO = 5;
        int REQUEST_NOTICE_MESSAGES = 6;
        int READ_NOTICE_MESSAGE = 7;
        int GET_CHATTING_PUSH_ON_OFF = 8;
        int SET_CHATTING_PUSH_ON_OFF = 9;
        int REQUEST_ONLINE_USERS = 10;
    }

    /**
     * Ids 2 and 3, RECEIVED_REGISTER_DEVICE and RECEIVED_USER_ONLINE, have no action code with the
     * same number.
     */
    public interface TalkAppSupportListener {
        int REGISTERD_DEVICE = 1;
        int RECEIVED_REGISTER_DEVICE = 2;
        int RECEIVED_USER_ONLINE = 3;
        int RESPONSE_SIMPLE_TALK_ROOMS = 4;
        int RESPONSE_NOTICE_ROOM_INFO = 5;
        int RESPONSE_NOTICE_MESSAGES = 6;
        int READ_NOTICE_MESSAGE = 7;
        int GET_CHATTING_PUSH_ON_OFF = 8;
        int SET_CHATTING_PUSH_ON_OFF = 9;
        int RESPONSE_ONLINE_USERS = 10;

        void onReceived(int id, Map<String, Object> args);
    }

    public static class SimpleTalkRoom implements TalkData {

        /**
         * Stays null when the JSON carries no TalkRoomID object, so callers of getTalkRoomID must
         * handle null.
         */
        private Talk.TalkRoomID talkRoomID = null;
        private long latestUpdateTime = 0;
        private long joinTimestamp = 0;

        public SimpleTalkRoom() {

        }

        /**
         * A null object leaves every field at its default. Missing timestamps read as 0 through
         * optLong, and a TalkRoomID value that is not a JSON object is skipped, not parsed.
         */
        public SimpleTalkRoom(JSONObject obj) {
            if (obj == null)
                return;

            JSONObject talkRoomIDObj = obj.optJSONObject("TalkRoomID");
            if (talkRoomIDObj != null)
                talkRoomID = new Talk.TalkRoomID(talkRoomIDObj);

            latestUpdateTime = obj.optLong("LatestUpdateTime");
            joinTimestamp = obj.optLong("JoinTimestamp");
        }

        public Talk.TalkRoomID getTalkRoomID() {
            return talkRoomID;
        }

        public void setTalkRoomID(Talk.TalkRoomID talkRoomID) {
            this.talkRoomID = talkRoomID;
        }

        public long getLatestUpdateTime() {
            return latestUpdateTime;
        }

        public void setLatestUpdateTime(long latestUpdateTime) {
            this.latestUpdateTime = latestUpdateTime;
        }

        public long getJoinTimestamp() {
            return joinTimestamp;
        }

        public void setJoinTimestamp(long joinTimestamp) {
            this.joinTimestamp = joinTimestamp;
        }

        /**
         * Omits TalkRoomID when it is null instead of writing a null entry, so parsing the output
         * gives back a null room id again. A JSONException is only printed, and the partial object
         * is returned.
         */
        @Override
        public JSONObject toJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                if (talkRoomID != null)
                    obj.put("TalkRoomID", talkRoomID.toJSONObject());
                obj.put("LatestUpdateTime", latestUpdateTime);
                obj.put("JoinTimestamp", joinTimestamp);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }

        @Override
        public String toString() {
            return "SimpleTalkRoom{" +
                    "talkRoomID=" + talkRoomID +
                    ", latestUpdateTime=" + latestUpdateTime +
                    ", joinTimestamp=" + joinTimestamp +
                    '}';
        }
    }

    public static boolean setTalkAppSupportListener(TalkAppSupportListener listener) {
        String methodName = "boolean TalkAppSupport.setTalkAppSupportListener()";
        Log.APICalled(methodName, "Parameters\nlistener : " + listener);
        boolean isSuccess = TalkManager.getInstance().setTalkAppSupportListener(listener);
        Log.d(TAG, "result : " + isSuccess);
        Log.APIReturn(methodName, "result : " + isSuccess);
        return isSuccess;
    }

    public static boolean removeTalkAppSupportListener() {
        String methodName = "boolean TalkAppSupport.removeTalkAppSupportListener()";
        Log.APICalled(methodName, null);
        boolean isSuccess = TalkManager.getInstance().removeTalkAppSupportListener();
        Log.d(TAG, "result : " + isSuccess);
        Log.APIReturn(methodName, "result : " + isSuccess);
        return isSuccess;
    }

    /**
     * Logs the action and map, delegates to TalkManager.executeTalkAppSupport, and returns its int
     * result as is.
     */
    public static int execute(int id, Map<String, Object> args) {
        String log = "Parameters\naction : " + id + ", map : " + args;
        Log.APICalled("int TalkAppSupport.execute", log);
        Log.d(TAG, log);

        int result = TalkManager.getInstance().executeTalkAppSupport(id, args);

        log = "result : " + result;
        Log.d(TAG, log);
        Log.APIReturn("int TalkAppSupport.execute", log);
        return result;
    }
}
