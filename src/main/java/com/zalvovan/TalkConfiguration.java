/*
 * Static facade for talk configuration: spam policies, applying them to rooms, and blocking users.
 * It logs each call and forwards listeners and numbered actions to the TalkManager singleton.
 * SpamPolicy pairs a JSON-backed rule (policy number, seconds, count) with a local fixed-window
 * counter in add that decides whether another message is allowed. BlockHistory is the JSON record
 * of one blocked Talk.TalkUser, with block and unblock timestamps.
 */
package com.zalvovan;

import com.zalvovan.talk.TalkData;
import com.zalvovan.talk.TalkManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkConfiguration {

    private static final  String TAG = TalkConfiguration.class.getCanonicalName();

    /**
     * Several actions share their number with the listener event that reports them: BLOCK_USER 7
     * with BLOCKED_USER 7, UNBLOCK_USER 9 with UNBLOCKED_USER 9, and GET_SPAM_POLICY_TO_ROOM 6
     * with GET_ROOMS_WITH_APPLIED_SPAM_POLICY 6.
     */
    public interface Action {
        int SET_SPAM_POLICIES = 1;
        int REMOVE_SPAM_POLICIES = 2;
        int GET_SPAM_POLICIES = 3;
        int APPLY_SPAM_POLICY_TO_ROOM = 4;
        int RELEASE_SPAM_POLICY_TO_ROOM = 5;
        int GET_SPAM_POLICY_TO_ROOM = 6;
        int BLOCK_USER = 7;
        int UNBLOCK_USER = 9;
        int GET_BLOCK_HISTORIES = 11;
        int GET_BLOCK_USERS = 12;
    }

    /**
     * Ids 8 and 10 are the RECEIVED_ block and unblock variants and have no action code of the
     * same number.
     */
    public interface TalkConfigurationListener {
        int SET_SPAM_POLICIES = 1;
        int REMOVED_SPAM_POLICIES = 2;
        int GET_SPAM_POLICIES = 3;
        int APPLIED_SPAM_POLICY_TO_ROOM = 4;
        int GET_ROOMS_WITH_APPLIED_SPAM_POLICY = 6;
        int RECEIVED_BLOCK_USER = 8;
        int BLOCKED_USER = 7;
        int UNBLOCKED_USER = 9;
        int RECEIVED_UNBLOCK_USER = 10;
        int GET_BLOCK_HISTORIES = 11;
        int GET_BLOCK_USERS = 12;

        void onReceived(int id, Map<String, Object> args);
    }

    public static class SpamPolicy implements TalkData {

        /**
         * The defaults 1, 10 and 3 survive only when the JSON constructor gets null. For a
         * non-null object, any missing key reads as 0.
         */
        private int policyNumber = 1;
        private int sec = 10;
        private int count = 3;
        /**
         * Runtime counters used only by add. savedTime is the nanoTime when the current window
         * opened, with 0 meaning no window yet, and savedCount counts calls accepted in that
         * window. Neither is read from JSON nor written to it.
         */
        private long savedTime = 0;
        private int savedCount = 0;

        public SpamPolicy(int policyNumber, int sec, int count) {
            this.policyNumber = policyNumber;
            this.sec = sec;
            this.count = count;
        }

        public SpamPolicy(JSONObject obj) {
            if (obj == null)
                return;

            policyNumber = obj.optInt("PolicyNumber");
            sec = obj.optInt("Sec");
            count = obj.optInt("Count");
        }

        public int getPolicyNumber() {
            return policyNumber;
        }

        public int getSec() {
            return sec;
        }

        public int getCount() {
            return count;
        }

        /**
         * Allows at most count calls per window of sec whole seconds, and the window is measured
         * from its first accepted call. With sec 10 and count 3, calls at 0 s, 2 s and 5 s return
         * true, a call at 7 s returns false, and a call at 10 s opens a new window and returns
         * true. If sec is 0, every call opens a new window and returns true.
         */
        public boolean add() {
            boolean isValidate = true;

            long timeNS = System.nanoTime();

            if (savedTime == 0) {
                savedTime = timeNS;
                savedCount++;

            } else {
                // Integer division drops the fraction, so 9.9 s counts as 9 and still falls inside
                // a 10-second window.
                long interval = (timeNS - savedTime) / 1000000000;
                if (interval < sec) {
                    // A rejected call neither increments the count nor moves the window start, so
                    // rejections continue until sec seconds have passed since the window opened.
                    if (savedCount >= count) {
                        isValidate = false;

                    } else {
                        savedCount++;
                    }

                } else {
                    // The new window starts with this call already counted as 1.
                    savedTime = timeNS;
                    savedCount = 1;
                }
            }

            return isValidate;
        }

        @Override
        public String toString() {
            return "SpamPolicy{" +
                    "policyNumber=" + policyNumber +
                    ", sec=" + sec +
                    ", count=" + count +
                    '}';
        }

        @Override
        public JSONObject toJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("PolicyNumber", policyNumber);
                obj.put("Sec", sec);
                obj.put("Count", count);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }
    }

    public static class BlockHistory implements TalkData {

        /**
         * Stays null when the JSON has no TalkUser object, and toJSONObject then leaves that key
         * out.
         */
        private Talk.TalkUser talkUser = null;
        private long blockTimestamp = 0;
        private long unblockTimestamp = 0;

        public BlockHistory() {

        }

        public BlockHistory(Talk.TalkUser talkUser, long blockTimestamp, long unblockTimestmap) {
            this.talkUser = talkUser;
            this.blockTimestamp = blockTimestamp;
            this.unblockTimestamp = unblockTimestmap;
        }

        /**
         * A null object keeps the defaults of a null user and zero timestamps. Missing timestamps
         * also read as 0 through optLong.
         */
        public BlockHistory(JSONObject obj) {
            if (obj == null)
                return;

            JSONObject talkUserObj = obj.optJSONObject("TalkUser");
            if (talkUserObj != null)
                talkUser = new Talk.TalkUser(talkUserObj);

            blockTimestamp = obj.optLong("BlockTimestamp");
            unblockTimestamp = obj.optLong("UnblockTimestamp");
        }

        public Talk.TalkUser getTalkUser() {
            return talkUser;
        }

        public void setTalkUser(Talk.TalkUser talkUser) {
            this.talkUser = talkUser;
        }

        public long getBlockTimestamp() {
            return blockTimestamp;
        }

        public void setBlockTimestamp(long blockTimestamp) {
            this.blockTimestamp = blockTimestamp;
        }

        public long getUnblockTimestamp() {
            return unblockTimestamp;
        }

        public void setUnblockTimestamp(long unblockTimestmap) {
            this.unblockTimestamp = unblockTimestmap;
        }

        @Override
        public String toString() {
            return "BlockHistory{" +
                    "talkUser=" + talkUser +
                    ", blockTimestamp=" + blockTimestamp +
                    ", unblockTimestamp=" + unblockTimestamp +
                    '}';
        }

        /**
         * Writes the keys the JSON constructor reads, so the record survives a round trip. A
         * JSONException is only printed, and what was built so far is returned.
         */
        @Override
        public JSONObject toJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                if (talkUser != null)
                    obj.put("TalkUser", talkUser.toJSONObject());
                obj.put("BlockTimestamp", blockTimestamp);
                obj.put("UnblockTimestamp", unblockTimestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
    }

    public static boolean setTalkConfigurationListener(TalkConfigurationListener listener) {
        String methodName = "boolean TalkConfiguration.setTalkConfigurationListener()";
        Log.APICalled(methodName, "Parameters\nlistener : " + listener);
        boolean isSuccess = TalkManager.getInstance().setTalkConfigurationListener(listener);
        Log.d(TAG, "result : " + isSuccess);
        Log.APIReturn(methodName, "result : " + isSuccess);
        return isSuccess;
    }

    public static boolean removeTalkConfigurationListener() {
        String methodName = "boolean TalkConfiguration.removeTalkConfigurationListener()";
        Log.APICalled(methodName, null);
        boolean isSuccess = TalkManager.getInstance().removeTalkConfigurationListener();
        Log.d(TAG, "result : " + isSuccess);
        Log.APIReturn(methodName, "result : " + isSuccess);
        return isSuccess;
    }

    /**
     * Logs the action and map, passes them to TalkManager.executeTalkConfiguration, and returns
     * its result unchanged.
     */
    public static int execute(int id, Map<String, Object> args) {
        String message = "Parameters\naction : " + id + ", map : " + args;
        Log.APICalled("int TalkConfiguration.execute", message);
        Log.d(TAG, message);

        int result = TalkManager.getInstance().executeTalkConfiguration(id, args);

        message = "result : " + result;
        Log.d(TAG, message);
        Log.APIReturn("int TalkConfiguration.execute", message);
        return result;
    }
}
