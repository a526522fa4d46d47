/*
 * Static facade for channel talk. Each method logs the call, forwards it to the TalkManager
 * singleton, then logs and returns TalkManager's result unchanged. Callers register a
 * ChannelTalkListener, issue numbered actions through execute, and receive events on onReceived as
 * an id plus an argument map. ChannelTalkRoomID is the value that names a channel room; it is read
 * from and written to JSON under the keys WorldID, RoomTag and ChannelNumber.
 */
package com.zalvovan;

import android.support.annotation.NonNull;

import com.zalvovan.talk.TalkData;
import com.zalvovan.talk.TalkManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelTalk {

    private static final String TAG = ChannelTalk.class.getName();

    /**
     * Action codes for execute. Each one shares its number with the listener event of the same
     * operation: JOIN and JOINED are 1, LEAVE and LEAVED are 3, SEND_MESSAGE and SENT are 5, and
     * the room request and its response are 7.
     */
    public interface Action {
        int JOIN = 1;
        int LEAVE = 3;
        int SEND_MESSAGE = 5;
        int REQUEST_JOINED_CHANNEL_TALK_ROOMS = 7;
    }

    /**
     * Event ids 2, 4 and 6 are the RECEIVED_ variants and have no action code of the same number.
     */
    public interface ChannelTalkListener {
        int JOINED = 1;
        int RECEIVED_JOINED = 2;
        int LEAVED = 3;
        int RECEIVED_LEAVED = 4;
        int SENT = 5;
        int RECEIVED_CHANNEL_TALK_MESSAGE = 6;
        int RESPONSE_JOINED_CHANNEL_TALK_ROOMS = 7;

        void onReceived(int id, Map<String, Object> args);
    }

    /**
     * The success flag comes straight from TalkManager. This layer only adds logging before and
     * after the call.
     */
    public static boolean setChannelTalkListener(ChannelTalkListener listener) {
        String methodName = "boolean ChannelTalk.setChannelTalkListener()";
        Log.APICalled(methodName, "Parameters\nlistener : " + listener);

        boolean isSuccess = TalkManager.getInstance().setChannelTalkListener(listener);
        Log.d(TAG, "result : " + isSuccess);
        Log.APIReturn(methodName, "result : " + isSuccess);
        return isSuccess;
    }

    public static boolean removeChannelTalkListener() {
        String methodName = "boolean ChannelTalk.removeChannelTalkListener()";
        Log.APICalled(methodName, null);

        boolean isSuccess = TalkManager.getInstance().removeChannelTalkListener();
        Log.d(TAG, "result : " + isSuccess);
        Log.APIReturn(methodName, "result : " + isSuccess);
        return isSuccess;
    }

    /**
     * Both the id and the map are passed through untouched, and the int result is returned as
     * TalkManager gives it.
     */
    public static int execute(int id, Map<String, Object> args) {
        String log = "Parameters\naction : " + id + ", map : " + args;
        Log.APICalled("int ChannelTalk.execute", log);
        Log.d(TAG, log);

        int result = TalkManager.getInstance().executeChannelTalk(id, args);

        log = "result : " + result;
        Log.d(TAG, log);
        Log.APIReturn("int ChannelTalk.execute", log);
        return result;
    }

    public static class ChannelTalkRoomID implements TalkData {

        private String worldID = "";
        private String roomTag = "";
        private int channelNumber = 0;

        public ChannelTalkRoomID() {

        }

        /**
         * A null object leaves the defaults: empty strings and channel 0. Absent keys also come
         * back as "" and 0 through optString and optInt, so the NonNull getters still return
         * non-null for fields the JSON leaves out.
         */
        public ChannelTalkRoomID(JSONObject obj) {
            if (obj == null) {
                return;
            }

            worldID = obj.optString("WorldID");
            roomTag = obj.optString("RoomTag");
            channelNumber = obj.optInt("ChannelNumber");
        }

        @NonNull
        public String getWorldID() {
            return worldID;
        }

        public void setWorldID(@NonNull String worldID) {
            this.worldID = worldID;
        }

        @NonNull
        public String getRoomTag() {
            return roomTag;
        }

        public void setRoomTag(@NonNull String roomTag) {
            this.roomTag = roomTag;
        }

        public int getChannelNumber() {
            return channelNumber;
        }

        public void setChannelNumber(int channelNumber) {
            this.channelNumber = channelNumber;
        }

        @Override
        public String toString() {
            return "ChannelTalkRoomID{" +
                    "worldID='" + worldID + '\'' +
                    ", roomTag='" + roomTag + '\'' +
                    ", channelNumber=" + channelNumber +
                    '}';
        }

        /**
         * Writes the same three keys that the JSON constructor reads, so an instance built from
         * its own output matches the original. A JSONException is only printed, and the object
         * built so far is still returned.
         */
        @Override
        public JSONObject toJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("WorldID", worldID);
                obj.put("RoomTag", roomTag);
                obj.put("ChannelNumber", channelNumber);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }
    }

}
