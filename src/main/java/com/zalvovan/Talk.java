/*
 * Public entry points and JSON-backed value types for in-game talk rooms. The three static methods
 * each log the call, pass a listener or an action code with a parameter map to the TalkManager
 * singleton, then log and return its result. Outcomes come back through TalkListener.onReceived as
 * an event id plus a map, and every Action value shares its number with the listener event named
 * for its outcome (CREATE and CREATED are both 1). Each nested value class starts from its
 * no-argument state, then its JSON constructor overwrites fields with opt lookups, so a missing
 * key gives an empty string, zero or false instead of an exception. Every toJSONObject writes the
 * same keys its JSON constructor reads, and it nests child objects such as TalkUser inside
 * TalkMessage and TalkRoom.
 */
package com.zalvovan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalvovan.talk.TalkData;
import com.zalvovan.talk.TalkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talk interface.
 * <br><br> Following class contains Talk interface.
 */
public class Talk {

    /**
     * The fully qualified class name, used as the debug log tag for every API call's return value
     * and for the parameters passed to execute.
     */
    private static final String TAG = Talk.class.getName();

    /**
     * Get language code of the default locale (Chinese is split into zh-Hant / zh-Hans).
     *
     * @return Language code
     */
    public static String getISO2LanguageCode() {
        // Reads the JVM default locale on each call, so the result follows any later
        // Locale.setDefault; TalkMessage's no-argument constructor uses this result as its default
        // lang.
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();

        // Locale.CHINESE has the language zh, so this branch takes every Chinese locale whatever
        // its country, and the case-insensitive compare also accepts upper-case codes.
        if (Locale.CHINESE.getLanguage().equalsIgnoreCase(language)) {
            String country = locale.getCountry();

            // Only TW, the country of Locale.TRADITIONAL_CHINESE, gives the Traditional tag: zh_TW
            // yields zh-Hant, while zh_CN, zh_HK or plain zh with no country all fall through to
            // zh-Hans.
            if (Locale.TRADITIONAL_CHINESE.getCountry().equalsIgnoreCase(country)) {
                language = "zh-Hant";
            } else {
                language = "zh-Hans";
            }
        } else if (language.equals("in")) {
            // legacy code for Indonesian
            language = "id";
        }

        // Any other language passes through as a bare code with no country, e.g. a default locale
        // of ko_KR returns ko and en_US returns en; only the Chinese branch produces a script
        // suffix.
        return language;
    }

    /**
     * Set talk listener.
     *
     * @param listener Talk listener
     * @return Result
     */
    public static boolean setTalkListener(TalkListener listener) {
        // The same signature string goes to both APICalled and APIReturn, so the two log entries
        // for one call can be matched up.
        String methodName = "boolean Talk.setTalkListener()";
        // The listener is logged through string concatenation; a null listener prints as the text
        // null and is still handed to the manager unchanged.
        String params = "Parameters\nlistener : " + listener;
        Log.APICalled(methodName, params);

        // The success flag comes straight from the TalkManager singleton; this wrapper adds only
        // logging and does no checks of its own on the listener.
        boolean result = TalkManager.getInstance().setTalkListener(listener);

        String returnValue = "result : " + result;
        Log.d(TAG, returnValue);
        Log.APIReturn(methodName, returnValue);

        return result;
    }

    /**
     * Remove talk listener.
     *
     * @return Result
     */
    public static boolean removeTalkListener() {
        // Passes null as the parameter text because removal takes no argument.
        String methodName = "boolean Talk.removeTalkListener()";
        Log.APICalled(methodName, null);

        // Asks TalkManager to drop its current listener; the boolean it returns is logged and
        // returned without change.
        boolean result = TalkManager.getInstance().removeTalkListener();

        String returnValue = "result : " + result;
        Log.d(TAG, returnValue);
        Log.APIReturn(methodName, returnValue);

        return result;
    }

    /**
     * Execute talk action.
     *
     * @param action Action (Talk.Action)
     * @param map Parameters of the action
     * @return Result
     */
    public static int execute(int action, Map<String, Object> map) {
        // The parameter text is built once and sent both to APICalled and to the debug log; the
        // map is printed through its toString, so large maps give long log lines.
        String params = "Parameters\naction : " + action + ", map : " + map;
        Log.APICalled("int Talk.execute", params);
        Log.d(TAG, params);

        // Neither the action code nor the map is checked here; TalkManager decides how each code
        // is handled and what int comes back, and that value is logged and returned as is.
        int result = TalkManager.getInstance().executeTalk(action, map);

        String returnValue = "result : " + result;
        Log.d(TAG, returnValue);
        Log.APIReturn("int Talk.execute", returnValue);

        return result;
    }

    /**
     * Request codes for execute. Each value equals the TalkListener constant named for its
     * outcome, e.g. JOIN and JOINED are both 3, REQUEST_TALK_ROOMS and RESPONSE_TALK_ROOMS are
     * both 11. The values are unique but not consecutive, and none uses 2, 4, 6, 8, 9, 14, 17 or
     * 19.
     */
    public interface Action {

        /**
         * Create talk room.
         */
        int CREATE = 1;

        /**
         * Join talk room.
         */
        int JOIN = 3;

        /**
         * Leave from talk room.
         */
        int LEAVE = 5;

        /**
         * Send message.
         */
        int SEND_MESSAGE = 7;

        /**
         * Invite users.
         */
        int INVITE = 16;

        /**
         * Respond to the invitation.
         */
        int INVITE_RESPOND = 18;

        /**
         * Request list of ID for talk room joined by me.
         */
        int REQUEST_JOINED_TALK_ROOM_IDS = 10;

        /**
         * Request list of talk room.
         */
        int REQUEST_TALK_ROOMS = 11;

        /**
         * Request list of talk messages.
         */
        int REQUEST_TALK_MESSAGES = 12;

        /**
         * Modify talk room.
         */
        int MODIFY_TALK_ROOM = 13;

        /**
         * Modify talk room about my info.
         */
        int MODIFY_TALK_ROOM_MY_INFO = 15;

        /**
         * Search messages.
         */
        int SEARCH_MESSAGES = 20;
    }

    /**
     * Callback for talk events plus the ids passed as eventID. The ids 1 to 20 each appear once;
     * those sharing a value with an Action constant are named as that action's outcome, while 2,
     * 4, 6, 8, 9, 14, 17 and 19 are named as things received, such as RECEIVED_JOINED for a join
     * made on another device. onReceived gets the id and a map of results.
     */
    public interface TalkListener {

        /**
         * Created talk room.
         */
        int CREATED = 1;

        /**
         * Joined talk room.
         */
        int JOINED = 3;

        /**
         * Left from talk room.
         */
        int LEAVED = 5;

        /**
         * Sent talk message.
         */
        int SENT = 7;

        /**
         * Received talk message.
         */
        int RECEIVED_TALK_MESSAGE = 8;

        /**
         * Received notice message.
         */
        int RECEIVED_NOTICE_MESSAGE = 9;

        /**
         * Create talk room from another device.
         */
        int RECEIVED_CREATED = 2;

        /**
         * Receive list of ID for talk room joined by me.
         */
        int RESPONSE_JOINED_TALK_ROOM_IDS = 10;

        /**
         * Receive list of talk room.
         */
        int RESPONSE_TALK_ROOMS = 11;

        /**
         * Receive list of talk messages
         */
        int RESPONSE_TALK_MESSAGES = 12;

        /**
         * Joined talk room from another device.
         */
        int RECEIVED_JOINED = 4;

        /**
         * Left from talk room from another device.
         */
        int RECEIVED_LEAVED = 6;

        /**
         * Modified talk room.
         */
        int MODIFIED_TALK_ROOM = 13;

        /**
         * Received message about talk room modification.
         */
        int RECEIVED_MODIFIED_TALK_ROOM = 14;

        /**
         * Modified talk room about info of mine.
         */
        int MODIFIED_TALK_ROOM_MY_INFO = 15;

        /**
         * Invited someone from another device.
         */
        int INVITED = 16;

        /**
         * Receive invite message.
         */
        int RECEIVED_INVITE = 17;

        /**
         * Responded to the invitation.
         */
        int INVITE_RESPONDED = 18;

        /**
         * Receive message about invite response.
         */
        int RECEIVED_INVITE_RESPOND = 19;

        /**
         * Searched messages.
         */
        int SEARCHED_MESSAGES = 20;

        /**
         * Called when object has something to be reported to games.
         *
         * @param eventID . Catrgory key
         * @param result .  Object to be reported
         */
        void onReceived(final int eventID, final Map<String, Object> result);

    }

    /**
     * Room categories held in TalkRoom.roomType. ALL is 0, so it is both the value a new TalkRoom
     * starts with and the value parsed when RoomType is missing, since optInt falls back to 0.
     */
    public interface RoomType {

        /**
         * All room type.
         */
        int ALL = 0;

        /**
         * Guild room type.
         */
        int GUILD = 1;

        /**
         * Party room type
         */
        int PARTY = 2;

        /**
         * Private room type.
         */
        int PRIVATE = 3;
    }

    /**
     * Values for TalkRoom.transmitType. CHARACTER_ID is 0, which makes it both the TalkRoom
     * default and the value read when TransmitType is absent from the JSON.
     */
    public interface TransmitType {

        /**
         * As vs. character ID.
         */
        int CHARACTER_ID = 0;

        /**
         * As vs. player ID.
         */
        int PLAYER_ID = 1;
    }

    /**
     * Notice scopes numbered 0 to 6, ranging from a notice for the whole game through world, room
     * and channel groupings down to notices sent to listed player or character IDs.
     */
    public interface NoticeType {

        /**
         * Notice about the game.
         */
        int GAME = 0;

        /**
         * Notice about the world.
         */
        int WORLD = 1;

        /**
         * Notice about the talk Room.
         */
        int ROOM = 2;

        /**
         * Notice about the characters in the same set.
         */
        int CHANNEL_SET = 3;

        /**
         * Notice about the characters in the same channel.
         */
        int CHANNEL = 4;

        /**
         * Notice by player IDs.
         */
        int PLAYER_IDS = 5;

        /**
         * Notice by character IDs.
         */
        int CHARACTER_IDS = 6;
    }

    /**
     * Names a talk room by room tag and game code. Both strings start empty, so toJSONObject
     * always emits both keys, even for an ID that was never filled in.
     */
    public static class TalkRoomID implements TalkData {

        /**
         * 톡방태그.
         */
        private String roomTag;

        /**
         * 게임코드.
         */
        private String gameCode;

        /**
         * Constructor.
         */
        public TalkRoomID() {
            roomTag = "";
            gameCode = "";
        }

        /**
         * Constructor.
         *
         * @param json Json object
         */
        public TalkRoomID(JSONObject json) {
            // Runs the no-argument constructor first, so a null json, or one lacking either key,
            // leaves empty strings rather than null.
            this();

            if (json != null) {
                // optString returns an empty string when the key is absent, and converts a value
                // of another JSON type, such as a number, to its text.
                roomTag = json.optString("RoomTag");
                gameCode = json.optString("GameCode");
            }
        }

        /**
         * Get room tag.
         *
         * @return Room tag.
         */
        public String getRoomTag() {
            return roomTag;
        }

        /**
         * Set room tag.
         *
         * @param roomTag Room tag
         */
        public void setRoomTag(String roomTag) {
            this.roomTag = roomTag;
        }

        /**
         * Get game code.
         *
         * @return Game code
         */
        public String getGameCode() {
            return gameCode;
        }

        /**
         * Set game code.
         *
         * @param gameCode Game code.
         */
        public void setGameCode(String gameCode) {
            this.gameCode = gameCode;
        }

        /**
         * Builds a new JSONObject on each call with RoomTag and GameCode, the keys the JSON
         * constructor reads, so serializing and parsing again restores both fields.
         */
        @Override
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();

            // The try exists because JSONObject.put declares JSONException; on failure the stack
            // trace is printed and the partly filled object is still returned rather than null.
            try {
                jsonObject.put("RoomTag", roomTag);
                jsonObject.put("GameCode", gameCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        public String toString() {
            // Debug text only; both values are quoted, and the enclosing room classes embed this
            // text when they concatenate a TalkRoomID into their own toString.
            return "TalkRoomID{" +
                    "roomTag='" + roomTag + '\'' +
                    ", gameCode='" + gameCode + '\'' +
                    '}';
        }
    }

    /**
     * One session of a player, made of game, player, character, session and world IDs, all strings
     * that start empty. TalkUser holds a list of these next to its plain list of session ID
     * strings.
     */
    public static class TalkSessionInfo implements TalkData {

        /**
         * 게임코드.
         */
        private String gameCode;

        /**
         * 플레이어 ID.
         */
        private String playerID;

        /**
         * 캐릭터 ID.
         */
        private String characterID;

        /**
         * 세션 ID.
         */
        private String sessionID;

        /**
         * 월드 ID.
         */
        private String worldID;

        /**
         * Constructor.
         */
        public TalkSessionInfo() {
            gameCode = "";
            playerID = "";
            characterID = "";
            sessionID = "";
            worldID = "";
        }

        /**
         * Constructor.
         *
         * @param json Json object
         */
        public TalkSessionInfo(JSONObject json) {
            // Defaults run first, so a null json or any missing key leaves that field as an empty
            // string.
            this();

            if (json != null) {
                // The five keys read here match the five written by toJSONObject one for one, so a
                // serialized session info parses back with every field intact.
                gameCode = json.optString("GameCode");
                playerID = json.optString("PlayerID");
                characterID = json.optString("CharacterID");
                sessionID = json.optString("SessionID");
                worldID = json.optString("WorldID");
            }
        }

        /**
         * 게임코드를 얻는다.
         *
         * @return 게임코드
         */
        public String getGameCode() {
            return gameCode;
        }

        /**
         * 게임코드를 설정한다.
         *
         * @param gameCode 게임코드
         */
        public void setGameCode(String gameCode) {
            this.gameCode = gameCode;
        }

        /**
         * 플레이어 ID를 얻는다.
         *
         * @return 플레이어 ID
         */
        public String getPlayerID() {
            return playerID;
        }

        /**
         * 플레이어 ID를 설정한다.
         *
         * @param playerID 플레이어 ID
         */
        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        /**
         * 캐릭터 ID를 얻는다.
         *
         * @return 캐릭터 ID
         */
        public String getCharacterID() {
            return characterID;
        }

        /**
         * 캐릭터 ID를 설정한다.
         *
         * @param characterID 캐릭터 ID
         */
        public void setCharacterID(String characterID) {
            this.characterID = characterID;
        }

        /**
         * 세션 ID를 얻는다.
         *
         * @return 세션 ID
         */
        public String getSessionID() {
            return sessionID;
        }

        /**
         * 세션 ID를 설정한다.
         *
         * @param sessionID 세션 ID
         */
        public void setSessionID(String sessionID) {
            this.sessionID = sessionID;
        }

        /**
         * 월드 ID를 얻는다.
         *
         * @return 월드 ID
         */
        public String getWorldID() {
            return worldID;
        }

        /**
         * 월드 ID를 설정한다.
         *
         * @param worldID 월드 ID
         */
        public void setWorldID(String worldID) {
            this.worldID = worldID;
        }

        /**
         * Always writes all five keys, using empty strings for unset fields, which the JSON
         * constructor reads back as empty strings again.
         */
        @Override
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("GameCode", gameCode);
                jsonObject.put("PlayerID", playerID);
                jsonObject.put("CharacterID", characterID);
                jsonObject.put("SessionID", sessionID);
                jsonObject.put("WorldID", worldID);
            } catch (JSONException e) {
                // Reached only if put throws; the object built so far is returned.
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        public String toString() {
            return "TalkSessionInfo{" +
                    "gameCode='" + gameCode + '\'' +
                    ", playerID='" + playerID + '\'' +
                    ", characterID='" + characterID + '\'' +
                    ", sessionID='" + sessionID + '\'' +
                    ", worldID='" + worldID + '\'' +
                    '}';
        }
    }

    /**
     * Pairs a room ID with an integer reason. Without parsing or setters, talkRoomID is null and
     * reason is 0.
     */
    public static class FailedTalkRoomID implements TalkData {

        /**
         * 톡방ID.
         */
        private TalkRoomID talkRoomID;

        /**
         * 오류의 원인.
         */
        private int reason;

        /**
         * 생성자.
         */
        public FailedTalkRoomID() {

        }

        /**
         * Constructor.
         *
         * @param json Json object
         */
        public FailedTalkRoomID(JSONObject json) {
            // super() here is Object's constructor rather than this(); since the no-argument
            // constructor is empty, the starting state is the same: talkRoomID null and reason 0.
            super();

            if (json != null) {

                // A TalkRoomID is created only when the key holds a JSON object; a missing key or
                // a value of another type leaves talkRoomID null, so callers of getTalkRoomID must
                // allow for null.
                JSONObject temp = json.optJSONObject("TalkRoomID");

                if (temp != null) {
                    talkRoomID = new TalkRoomID(temp);
                }

                // optInt yields 0 when Reason is missing or not a number, so a parsed 0 cannot be
                // told apart from an absent reason.
                reason = json.optInt("Reason");
            }
        }

        /**
         * 톡방ID를 얻는다.
         *
         * @return 톡방ID
         */
        public TalkRoomID getTalkRoomID() {
            return talkRoomID;
        }

        /**
         * 톡방ID를 설정한다.
         *
         * @param talkRoomID 톡방ID
         */
        public void setTalkRoomID(TalkRoomID talkRoomID) {
            this.talkRoomID = talkRoomID;
        }

        /**
         * 오류의 원인을 얻는다.
         *
         * @return 오류의 원인
         */
        public int getReason() {
            return reason;
        }

        /**
         * 오류의 원인을 설정한다.
         *
         * @param reason 오류의 원인
         */
        public void setReason(int reason) {
            this.reason = reason;
        }

        /**
         * Writes TalkRoomID only when set and Reason always, so a null ID parses back as null and
         * an unset reason as 0.
         */
        @Override
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                if (talkRoomID != null) {
                    // The nested ID is serialized through its own toJSONObject, giving an object
                    // with RoomTag and GameCode.
                    jsonObject.put("TalkRoomID", talkRoomID.toJSONObject());
                }

                jsonObject.put("Reason", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        public String toString() {
            return "failedTalkRoomID{" +
                    "talkRoomID=" + talkRoomID +
                    ", reason=" + reason +
                    '}';
        }
    }

    /**
     * Pairs a TalkUser with an integer reason, following the same layout and null rules as
     * FailedTalkRoomID.
     */
    public static class FailedTalkUser implements TalkData {

        /**
         * 톡유저.
         */
        private TalkUser talkUser;

        /**
         * 오류의 원인.
         */
        private int reason;

        /**
         * 생성자.
         */
        public FailedTalkUser() {

        }

        /**
         * Constructor.
         *
         * @param json Json object
         */
        public FailedTalkUser(JSONObject json) {
            // Object's constructor; talkUser starts null and reason 0 because the no-argument
            // constructor sets nothing.
            super();

            if (json != null) {

                // The user is parsed only when TalkUser holds a JSON object, otherwise talkUser
                // stays null.
                JSONObject temp = json.optJSONObject("TalkUser");

                if (temp != null) {
                    talkUser = new TalkUser(temp);
                }

                // Missing or non-numeric Reason becomes 0.
                reason = json.optInt("Reason");
            }
        }

        /**
         * 톡유저를 얻는다.
         *
         * @return 톡유저
         */
        public TalkUser getTalkUser() {
            return talkUser;
        }

        /**
         * 톡유저를 설정한다.
         *
         * @param talkUser 톡유저
         */
        public void setTalkUser(TalkUser talkUser) {
            this.talkUser = talkUser;
        }

        /**
         * 오류의 원인을 얻는다.
         *
         * @return 오류의 원인
         */
        public int getReason() {
            return reason;
        }

        /**
         * 오류의 원인을 설정한다.
         *
         * @param reason 오류의 원인
         */
        public void setReason(int reason) {
            this.reason = reason;
        }

        @Override
        public String toString() {
            // The nested user prints through TalkUser.toString, or as null when unset.
            return "FailedTalkUser{" +
                    "talkUser=" + talkUser +
                    ", reason=" + reason +
                    '}';
        }

        /**
         * Writes TalkUser only when set and Reason always, mirroring what the JSON constructor
         * reads.
         */
        @Override
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                if (talkUser != null) {
                    jsonObject.put("TalkUser", talkUser.toJSONObject());
                }

                jsonObject.put("Reason", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * One room participant, identified by player and character ID, with a list of session IDs, a
     * list of session infos, a NORMAL or ADMIN type, extra data and a game code. Both lists start
     * as empty ArrayLists, so the getters return non-null lists unless a setter stored null.
     */
    public static class TalkUser implements TalkData {

        /**
         * 유저 유형 (톡방관리자에 대한 타입).
         */
        public interface UserType {
            /**
             * 보통 사용자.
             */
            int NORMAL = 0;
            /**
             * 톡방 관리자.
             */
            int ADMIN = 1;
        }

        /**
         * 플레이어ID.
         */
        private String playerID;

        /**
         * 캐릭터ID.
         */
        private String characterID;

        /**
         * 세션ID 목록.
         */
        private List<String> sessionIDList;

        /**
         * 유저 유형.
         */
        private int type;

        /**
         * 게임확장데이터.
         */
        private String extraData;

        /**
         * 게임코드.
         */
        private String gameCode;

        /**
         * 세션정보 목록.
         */
        private List<TalkSessionInfo> sessionInfoList;

        /**
         * 생성자.
         */
        public TalkUser() {
            // Strings start empty and lists start as new mutable ArrayLists, so a default user can
            // be serialized without null checks on these fields.
            playerID = "";
            characterID = "";
            sessionIDList = new ArrayList<>();
            // NORMAL is 0, the same value optInt gives for a missing Type.
            type = UserType.NORMAL;
            extraData = "";
            gameCode = "";
            sessionInfoList = new ArrayList<>();
        }

        /**
         * Constructor.
         *
         * @param json Json object
         */
        public TalkUser(JSONObject json) {
            // Defaults are applied before parsing so anything absent from json keeps its
            // no-argument value.
            this();

            if (json != null) {
                playerID = json.optString("PlayerID");
                characterID = json.optString("CharacterID");

                // Session IDs are copied into a fresh list, skipping empty strings: an array of
                // s1, an empty string and s2 yields the list s1, s2.
                JSONArray tempArray = json.optJSONArray("SessionIDList");

                List<String> sessionIDs = new ArrayList<>();

                if (tempArray != null) {
                    for (int i = 0; i < tempArray.length(); i++) {
                        String sessionID = tempArray.optString(i);

                        if (!TextUtils.isEmpty(sessionID)) {
                            sessionIDs.add(sessionID);
                        }
                    }
                }

                // Assigned even when SessionIDList is missing, in which case it is a new empty
                // list, equivalent to the default.
                sessionIDList = sessionIDs;

                // A missing Type gives 0, which is UserType.NORMAL, so a user without one is
                // treated as a normal member.
                type = json.optInt("Type");
                extraData = json.optString("ExtraData");
                gameCode = json.optString("GameCode");

                // The same local array is reused for SessionInfoList; each element that is a JSON
                // object becomes a TalkSessionInfo, and any other element is dropped.
                tempArray = json.optJSONArray("SessionInfoList");

                List<TalkSessionInfo> sessInfoList = new ArrayList<>();

                if (tempArray != null) {
                    for (int i = 0; i < tempArray.length(); i++) {
                        JSONObject temp = tempArray.optJSONObject(i);
                        if (temp != null) {
                            sessInfoList.add(new TalkSessionInfo(temp));
                        }
                    }

                    // Replaced only when the array exists; otherwise the empty list set by this()
                    // stays.
                    sessionInfoList = sessInfoList;
                }
            }
        }

        /**
         * 플레이어ID를 얻는다.
         *
         * @return 플레이어ID
         */
        public String getPlayerID() {
            return playerID;
        }

        /**
         * 플레이어ID를 설정한다.
         *
         * @param playerID 플레이어ID
         */
        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        /**
         * 캐릭터ID를 얻는다.
         *
         * @return 캐릭터ID
         */
        public String getCharacterID() {
            return characterID;
        }

        /**
         * 캐릭터ID를 설정한다.
         *
         * @param characterID 캐릭터ID
         */
        public void setCharacterID(String characterID) {
            this.characterID = characterID;
        }

        /**
         * 세션ID목록을 얻는다.
         *
         * @return 세션ID목록
         */
        public List<String> getSessionIDList() {
            // Returns the stored list itself, not a copy, so changes made through it alter this
            // user.
            return sessionIDList;
        }

        /**
         * 세션ID목록을 설정한다.
         *
         * @param sessionIDList 세션ID목록
         */
        public void setSessionIDList(List<String> sessionIDList) {
            this.sessionIDList = sessionIDList;
        }

        /**
         * 유저 유형을 얻는다 (톡방관리자에 대한 타입).
         *
         * @return 유저 유형
         */
        public int getType() {
            return type;
        }

        /**
         * Set type of user( TalkUser.UserType.NORMAL or TalkUser.UserType.ADMIN ).
         *
         * @param type User type information.
         */
        public void setType(int type) {
            this.type = type;
        }

        /**
         * 게임확장데이터를 얻는다.
         *
         * @return 게임확장데이터
         */
        public String getExtraData() {
            return extraData;
        }

        /**
         * 게임확장데이터를 설정한다.
         *
         * @param extraData 게임확장데이터
         */
        public void setExtraData(String extraData) {
            this.extraData = extraData;
        }

        /**
         * 게임코드를 얻는다.
         *
         * @return 게임코드
         */
        public String getGameCode() {
            return gameCode;
        }

        /**
         * 게임코드를 설정한다.
         *
         * @param gameCode 게임코드
         */
        public void setGameCode(String gameCode) {
            this.gameCode = gameCode;
        }

        /**
         * 세션정보목록을 얻는다.
         *
         * @return 세션정보목록
         */
        public List<TalkSessionInfo> getSessionInfoList() {
            return sessionInfoList;
        }

        /**
         * 세션정보목록을 설정한다.
         *
         * @param sessionInfoList 세션정보목록
         */
        public void setSessionInfoList(List<TalkSessionInfo> sessionInfoList) {
            this.sessionInfoList = sessionInfoList;
        }

        @Override
        public String toString() {
            return "TalkUser{" +
                    "playerID='" + playerID + '\'' +
                    ", characterID='" + characterID + '\'' +
                    ", sessionIDList=" + sessionIDList +
                    ", type=" + type +
                    ", extraData='" + extraData + '\'' +
                    ", gameCode='" + gameCode + '\'' +
                    ", sessionInfoList=" + sessionInfoList +
                    '}';
        }

        /**
         * Two users are equal when player ID followed by character ID forms the same string;
         * session lists, type, extra data and game code are ignored.
         */
        @Override
        public boolean equals(Object object) {
            boolean ret = false;

            if (object != null && object instanceof TalkUser) {
                TalkUser talkUser = (TalkUser) object;

                // String concatenation turns a null ID into the text null, so comparing users with
                // null IDs does not throw.
                ret = (playerID + characterID).equals((talkUser.getPlayerID() + talkUser.getCharacterID()));
            }

            return ret;
        }

        /**
         * Builds both arrays from scratch on each call, so the output reflects the lists as they
         * are at this moment.
         */
        @Override
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("PlayerID", playerID);

                jsonObject.put("CharacterID", characterID);

                JSONArray jArray = new JSONArray();

                // SessionIDList is always written, as an empty array when the list is null or
                // empty, so a reader always finds the key.
                if (sessionIDList != null && sessionIDList.size() > 0) {
                    for (String sessionID :
                            sessionIDList) {
                        jArray.put(sessionID);
                    }
                }

                jsonObject.put("SessionIDList", jArray);

                jsonObject.put("Type", type);

                jsonObject.put("ExtraData", extraData);

                jsonObject.put("GameCode", gameCode);

                // A new JSONArray is needed because the first one is already stored under
                // SessionIDList; reusing it would merge the two lists.
                jArray = new JSONArray();

                if (sessionInfoList != null && sessionInfoList.size() > 0) {
                    for (TalkSessionInfo sessionInfo :
                            sessionInfoList) {
                        // Each session info is nested as its own object using TalkSessionInfo's
                        // keys.
                        jArray.put(sessionInfo.toJSONObject());
                    }
                }

                jsonObject.put("SessionInfoList", jArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * One message: its sender, index, payload and pre-translation original, extra data, message
     * and content types, language, timestamp and a blocked flag. MessageType and ContentType hold
     * the integer codes; a missing type in JSON reads as 0, which is CHATTING and TEXT.
     */
    public static class TalkMessage implements TalkData {

        /**
         * 톡메세지구분 형식.
         */
        public interface MessageType {
            /**
             * Chatting message type.
             */
            int CHATTING = 0;

            /**
             * Join message type.
             */
            int JOIN = 1;

            /**
             * Leave message type.
             */
            int LEAVE = 2;

            /**
             * Invite message type.
             */
            int INVITATION = 3;

            /**
             * Notice message type.
             */
            int NOTICE = 4;
        }

        /**
         * 내용형식.
         */
        public interface ContentType {

            /**
             * TEXT.
             */
            int TEXT = 0;

            /**
             * PHOTO.
             */
            int PHOTO = 1;

            /**
             * VIDEO.
             */
            int VIDEO = 2;

            /**
             * AUDIO.
             */
            int AUDIO = 3;

            /**
             * FILE.
             */
            int FILE = 4;

            /**
             * DEEP_LINK.
             */
            int DEEP_LINK = 5;

            /**
             * EMOJI.
             */
            int EMOJI = 6;

            /**
             * WEB_LINK.
             */
            int WEB_LINK = 7;

            /**
             * STICKER.
             */
            int STICKER = 8;

            /**
             * JSON.
             */
            int JSON = 99;
        }

        /**
         * 톡메세지보낸사람.
         */
        private TalkUser talkUser;

        /**
         * 색인.
         */
        private long index;

        /**
         * 내용.
         */
        private String payload;

        /**
         * 게임확장파라메터.
         */
        private String extraData;

        /**
         * 톡메세지 형식.
         */
        private int messageType;

        /**
         * 내용형식.
         */
        private int contentType;

        /**
         * 언어.
         */
        private String lang;

        /**
         * 유포된 시간.
         */
        private long timestamp;

        /**
         * 번역전 메시지 원본.
         */
        private String originPayload;

        /**
         * 차단상태.
         */
        private boolean isBlocked;

        /**
         * 생성자.
         */
        public TalkMessage() {
            // Object's constructor; every field is then given an explicit default below.
            super();

            // No sender until one is set or parsed, which is why getUser is marked Nullable.
            talkUser = null;
            index = 0;
            payload = "";
            extraData = "";
            messageType = MessageType.CHATTING;
            contentType = ContentType.TEXT;
            // Messages built in code take the device language, e.g. zh-Hant on a zh_TW device; the
            // JSON constructor overwrites this value.
            lang = Talk.getISO2LanguageCode();
            timestamp = 0;
            originPayload = "";
            isBlocked = false;
        }

        /**
         * Constructor.
         *
         * @param json Json object
         */
        public TalkMessage(JSONObject json) {
            // Defaults first, then each field is overwritten from json, including ones that are
            // missing there.
            this();

            if (json != null) {
                // optLong gives 0 for a missing Index or Timestamp, the same as the defaults.
                index = json.optLong("Index");
                payload = json.optString("Payload");
                originPayload = json.optString("OriginPayload");
                extraData = json.optString("ExtraData");
                // Missing MessageType or ContentType becomes 0, which is CHATTING and TEXT,
                // matching the defaults.
                messageType = json.optInt("MessageType");
                contentType = json.optInt("ContentType");
                // Lang is replaced even when absent from json, becoming an empty string rather
                // than keeping the locale default set by this().
                lang = json.optString("Lang");
                timestamp = json.optLong("Timestamp");

                // The sender is parsed only when TalkUser holds a JSON object, so it can stay null
                // after parsing.
                JSONObject temp = json.optJSONObject("TalkUser");

                if (temp != null) {
                    talkUser = new TalkUser(temp);
                }

                // optBoolean gives false for a missing IsBlocked.
                isBlocked = json.optBoolean("IsBlocked");
            }
        }


        /**
         * 톡메세지보낸사람을 얻는다.
         *
         * @return 톡메세지보낸사람
         */
        @Nullable
        public TalkUser getUser() {
            // Null for a message made with the no-argument constructor, or parsed from JSON
            // without a TalkUser object.
            return talkUser;
        }

        /**
         * 톡메세지보낸사람을 설정한다.
         *
         * @param talkUser 톡메세지보낸사람
         */
        public void setTalkUser(TalkUser talkUser) {
            this.talkUser = talkUser;
        }

        /**
         * 색인을 얻는다.
         *
         * @return 색인
         */
        public long getIndex() {
            return index;
        }

        /**
         * 색인을 설정한다.
         *
         * @param index 색인
         */
        public void setIndex(long index) {
            this.index = index;
        }

        /**
         * 내용을 얻는다.
         *
         * @return 내용
         */
        @NonNull
        public String getPayload() {
            // Both constructors leave payload as a string, empty when absent, and setPayload's
            // parameter carries the same NonNull annotation.
            return payload;
        }

        /**
         * 내용을 설정한다.
         *
         * @param payload 내용
         */
        public void setPayload(@NonNull String payload) {
            this.payload = payload;
        }

        /**
         * 게임확장파라메터를 얻는다.
         *
         * @return 게임확장파라메터
         */
        @NonNull
        public String getExtraData() {
            return extraData;
        }

        /**
         * 게임확장파라메터를 설정한다.
         *
         * @param extraData 게임확장파라메터
         */
        public void setExtraData(@NonNull String extraData) {
            this.extraData = extraData;
        }

        /**
         * 톡메세지형식을 얻는다.
         *
         * @return 톡메세지형식
         */
        public int getMessageType() {
            return messageType;
        }

        /**
         * 톡메세지 형식을 설정한다.
         *
         * @param messageType 톡메세지 형식
         */
        public void setMessageType(int messageType) {
            this.messageType = messageType;
        }

        /**
         * 내용형식을 얻는다.
         *
         * @return 내용형식
         */
        public int getContentType() {
            return contentType;
        }

        /**
         * 내용형식을 설정한다.
         *
         * @param contentType 내용형식
         */
        public void setContentType(int contentType) {
            this.contentType = contentType;
        }

        /**
         * 언어를 얻는다.
         *
         * @return 언어
         */
        @NonNull
        public String getLang() {
            // Either the device tag from getISO2LanguageCode or the parsed Lang, which is empty
            // when the JSON had none.
            return lang;
        }

        /**
         * 언어를 설정한다.
         *
         * @param lang 언어
         */
        public void setLang(@NonNull String lang) {
            this.lang = lang;
        }

        /**
         * 유포된 시간을 얻는다.
         *
         * @return 유포된 시간
         */
        public long getTimestamp() {
            return timestamp;
        }

        /**
         * 유포된 시간을 설정한다.
         *
         * @param timestamp 유포된 시간
         */
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        /**
         * 번역전 메시지 원본을 얻는다.
         *
         * @return 번역전 메시지 원본
         */
        @NonNull
        public String getOriginPayload() {
            return originPayload;
        }

        /**
         * 번역전 메시지 원본을 설정한다.
         *
         * @param originPayload 번역전 메시지 원본
         */
        public void setOriginPayload(@NonNull String originPayload) {
            this.originPayload = originPayload;
        }

        /**
         * 차단상태여부를 얻는다.
         *
         * @return 차단상태여부
         */
        public boolean isBlocked() {
            return isBlocked;
        }

        /**
         * 차단상태여부를 설정한다.
         *
         * @param blocked 차단상태여부
         */
        public void setBlocked(boolean blocked) {
            isBlocked = blocked;
        }

        @Override
        public String toString() {
            return "TalkMessage{" +
                    "messageType=" + messageType +
                    ", contentType=" + contentType +
                    ", payload='" + payload + '\'' +
                    ", originPayload='" + originPayload + '\'' +
                    ", extraData='" + extraData + '\'' +
                    ", lang='" + lang + '\'' +
                    ", index=" + index +
                    ", timestamp=" + timestamp +
                    ", talkUser=" + talkUser +
                    ", isBlocked=" + isBlocked +
                    '}';
        }

        /**
         * Index, MessageType, ContentType, Timestamp and IsBlocked are always written; the four
         * string fields are written only when non-empty.
         */
        @Override
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("Index", index);
                jsonObject.put("MessageType", messageType);
                jsonObject.put("ContentType", contentType);

                // An empty payload produces no Payload key; parsing that JSON again still gives an
                // empty string through optString, so the round trip is unchanged.
                if (!TextUtils.isEmpty(payload)) {
                    jsonObject.put("Payload", payload);
                }

                if (!TextUtils.isEmpty(originPayload)) {
                    jsonObject.put("OriginPayload", originPayload);
                }

                if (!TextUtils.isEmpty(extraData)) {
                    jsonObject.put("ExtraData", extraData);
                }

                // A message built in code carries the device language here; one parsed from JSON
                // without Lang has an empty lang and so writes no Lang key.
                if (!TextUtils.isEmpty(lang)) {
                    jsonObject.put("Lang", lang);
                }

                jsonObject.put("Timestamp", timestamp);

                // The sender is nested with all of TalkUser's keys, including both of its session
                // arrays.
                if (talkUser != null) {
                    jsonObject.put("TalkUser", talkUser.toJSONObject());
                }

                jsonObject.put("IsBlocked", isBlocked);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * Full state of a room: ID, type, name, members, capacity, world, transmit type, extra data,
     * last message, option flags, the caller's own membership info and creation time. The JSON
     * constructor and toJSONObject come before the field declarations, but field initialization
     * order is unaffected because the constructor still calls this() first.
     */
    public static class TalkRoom implements TalkData {

        /**
         * Constructor.
         *
         * @param json Json object
         */
        public TalkRoom(JSONObject json) {
            // this() sets the ID, last message, option and MyInfo to null, strings to empty, the
            // member list to a new empty list and numbers to zero.
            this();

            if (json != null) {
                // Nested objects are parsed only when present as JSON objects, so talkRoomID,
                // lastTalkMessage, talkRoomOption and myInfo may each remain null after parsing.
                JSONObject temp = json.optJSONObject("TalkRoomID");

                if (temp != null) {
                    talkRoomID = new TalkRoomID(temp);
                }

                // A missing RoomType gives 0, RoomType.ALL.
                roomType = json.optInt("RoomType");
                roomName = json.optString("RoomName");

                // Each object element becomes a TalkUser and other elements are skipped; a missing
                // array leaves the empty list from this().
                JSONArray tempArray = json.optJSONArray("JoinedMemberList");
                if (tempArray != null) {
                    List<TalkUser> talkUsers = new ArrayList<>();

                    for (int i = 0; i < tempArray.length(); i++) {
                        JSONObject tempUser = tempArray.optJSONObject(i);
                        if (tempUser != null) {
                            talkUsers.add(new TalkUser(tempUser));
                        }
                    }

                    joinedMemberList = talkUsers;
                }

                // MaxUserCount falls back to 0 and TransmitType to 0, which is
                // TransmitType.CHARACTER_ID.
                maxUserCount = json.optInt("MaxUserCount");
                worldID = json.optString("WorldID");
                transmitType = json.optInt("TransmitType");
                extraData = json.optString("ExtraData");

                // The last message goes through TalkMessage's JSON constructor, so its lang is
                // empty when that object has no Lang.
                temp = json.optJSONObject("LastTalkMessage");

                if (temp != null) {
                    lastTalkMessage = new TalkMessage(temp);
                }

                // Room options are stored under the key Option, which toJSONObject also uses.
                temp = json.optJSONObject("Option");
                if (temp != null) {
                    // TalkRoomOption's JSON constructor turns a missing CanJoin into false, even
                    // though a default-built option has canJoin true.
                    talkRoomOption = new TalkRoomOption(temp);
                }

                // The caller's own membership data is read from MyInfo when it is a JSON object.
                temp = json.optJSONObject("MyInfo");
                if (temp != null) {
                    myInfo = new TalkRoom.MyInfo(temp);
                }

                // Missing CreateTimestamp gives 0.
                createTimestamp = json.optLong("CreateTimestamp");
            }
        }

        /**
         * Builds a new object each call with the same keys the JSON constructor reads, writing
         * nested values through their own toJSONObject.
         */
        @Override
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("RoomType", roomType);
                jsonObject.put("RoomName", roomName);

                // JoinedMemberList is left out when the list is null, and null entries are
                // skipped, so a list of a, null and b serializes as two users.
                if (joinedMemberList != null) {
                    JSONArray jArray = new JSONArray();
                    for (TalkUser user :
                            joinedMemberList) {
                        if (user != null) {
                            jArray.put(user.toJSONObject());
                        }
                    }

                    jsonObject.put("JoinedMemberList", jArray);
                }

                // These four fields are always written, taking their defaults when unset.
                jsonObject.put("MaxUserCount", maxUserCount);
                jsonObject.put("WorldID", worldID);
                jsonObject.put("TransmitType", transmitType);
                jsonObject.put("ExtraData", extraData);

                if (lastTalkMessage != null) {
                    jsonObject.put("LastTalkMessage", lastTalkMessage.toJSONObject());
                }

                // TalkRoomID, LastTalkMessage, Option and MyInfo are written only when set, so an
                // unset one parses back as null.
                if (talkRoomID != null) {
                    jsonObject.put("TalkRoomID", talkRoomID.toJSONObject());
                }

                if (talkRoomOption != null) {
                    jsonObject.put("Option", talkRoomOption.toJSONObject());
                }

                if (myInfo != null) {
                    jsonObject.put("MyInfo", myInfo.toJSONObject());
                }

                // Always written; 0 when the creation time was never set.
                jsonObject.put("CreateTimestamp", createTimestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        /**
         * 톡방아이디.
         */
        private TalkRoomID talkRoomID;

        /**
         * 톡방형식.
         */
        private int roomType;

        /**
         * 톡방이름.
         */
        private String roomName;

        /**
         * 참가자보기.
         */
        private List<TalkUser> joinedMemberList;

        /**
         * 최대사용자수.
         */
        private int maxUserCount;

        /**
         * 월드아이디.
         */
        private String worldID;

        /**
         * 전송형식.
         */
        private int transmitType;

        /**
         * 게임확장정보.
         */
        private String extraData;

        /**
         * 마지막 메세지보기.
         */
        private TalkMessage lastTalkMessage;

        /**
         * 톡방옵션.
         */
        private TalkRoomOption talkRoomOption;

        /**
         * 나에대한 정보.
         */
        private MyInfo myInfo;

        /**
         * 생성시간.
         */
        private long createTimestamp;

        /**
         * Constructor.
         */
        public TalkRoom() {
            // Objects that describe nested data start null, and callers of their getters must
            // check for null.
            talkRoomID = null;
            roomType = RoomType.ALL;
            roomName = "";
            // A fresh mutable list, so members can be added through getJoinedMemberList on a new
            // room.
            joinedMemberList = new ArrayList<>();
            maxUserCount = 0;
            worldID = "";
            transmitType = TransmitType.CHARACTER_ID;
            extraData = "";
            lastTalkMessage = null;
            talkRoomOption = null;
            myInfo = null;
            createTimestamp = 0;
        }

        /**
         * 톡방아이디를 얻는다.
         *
         * @return 톡방아이디
         */
        public TalkRoomID getTalkRoomID() {
            return talkRoomID;
        }

        /**
         * 톡방아이디를 설정한다.
         *
         * @param talkRoomID 톡방아이디
         */
        public void setTalkRoomID(TalkRoomID talkRoomID) {
            this.talkRoomID = talkRoomID;
        }

        /**
         * 톡방형식을 얻는다.
         *
         * @return 톡방형식
         */
        public int getRoomType() {
            return roomType;
        }

        /**
         * 톡방형식을 설정한다.
         *
         * @param roomType 톡방형식
         */
        public void setRoomType(int roomType) {
            this.roomType = roomType;
        }

        /**
         * 톡방이름을 얻는다.
         *
         * @return 톡방이름
         */
        public String getRoomName() {
            return roomName;
        }

        /**
         * 톡방이름을 설정한다.
         *
         * @param roomName 톡방이름
         */
        public void setRoomName(String roomName) {
            this.roomName = roomName;
        }

        /**
         * 참가자보기를 얻는다.
         *
         * @return 참가자보기
         */
        public List<TalkUser> getJoinedMemberList() {
            // Returns the stored list without copying; edits through it change this room's
            // serialized members.
            return joinedMemberList;
        }

        /**
         * 참가자보기를 설정한다.
         *
         * @param joinedMemberList 참가자보기
         */
        public void setJoinedMemberList(List<TalkUser> joinedMemberList) {
            this.joinedMemberList = joinedMemberList;
        }

        /**
         * 최대사용자수를 얻는다.
         *
         * @return 최대사용자수
         */
        public int getMaxUserCount() {
            return maxUserCount;
        }

        /**
         * 최대사용자수를 설정한다.
         *
         * @param maxUserCount 최대사용자수
         */
        public void setMaxUserCount(int maxUserCount) {
            this.maxUserCount = maxUserCount;
        }

        /**
         * 월드아이디를 얻는다.
         *
         * @return 월드아이디
         */
        public String getWorldID() {
            return worldID;
        }

        /**
         * 월드아이디를 설정한다.
         *
         * @param worldID 월드아이디
         */
        public void setWorldID(String worldID) {
            this.worldID = worldID;
        }

        /**
         * 전송형식를 얻는다.
         *
         * @return 전송형식
         */
        public int getTransmitType() {
            return transmitType;
        }

        /**
         * 전송형식를 설정한다.
         *
         * @param transmitType 전송형식
         */
        public void setTransmitType(int transmitType) {
            this.transmitType = transmitType;
        }

        /**
         * 게임확장정보를 얻는다.
         *
         * @return 게임확장정보
         */
        public String getExtraData() {
            return extraData;
        }

        /**
         * 게임확장정보를 설정한다.
         *
         * @param extraData 게임확장정보
         */
        public void setExtraData(String extraData) {
            this.extraData = extraData;
        }

        /**
         * 마지막 메세지보기를 얻는다.
         *
         * @return 마지막 메세지보기
         */
        public TalkMessage getLastTalkMessage() {
            return lastTalkMessage;
        }

        /**
         * 마지막 메세지보기를 설정한다.
         *
         * @param lastTalkMessage 마지막 메세지보기
         */
        public void setLastTalkMessage(TalkMessage lastTalkMessage) {
            this.lastTalkMessage = lastTalkMessage;
        }

        /**
         * 톡방옵션을 얻는다.
         *
         * @return 톡방옵션
         */
        public TalkRoomOption getTalkRoomOption() {
            return talkRoomOption;
        }

        /**
         * 톡방옵션을 설정한다.
         *
         * @param talkRoomOption 톡방옵션
         */
        public void setTalkRoomOption(TalkRoomOption talkRoomOption) {
            this.talkRoomOption = talkRoomOption;
        }

        /**
         * 나에대한 정보를 얻는다.
         *
         * @return 나에대한 정보
         */
        public MyInfo getMyInfo() {
            return myInfo;
        }

        /**
         * 나에대한 정보를 설정한다.
         *
         * @param myInfo 나에대한 정보
         */
        public void setMyInfo(MyInfo myInfo) {
            this.myInfo = myInfo;
        }

        /**
         * 생성시간을 얻는다.
         *
         * @return 생성시간
         */
        public long getCreateTimestamp() {
            return createTimestamp;
        }

        /**
         * 생성시간을 설정한다.
         *
         * @param createTimestamp 생성시간
         */
        public void setCreateTimestamp(long createTimestamp) {
            this.createTimestamp = createTimestamp;
        }

        @Override
        public String toString() {
            return "TalkRoom{" +
                    "talkRoomID=" + talkRoomID +
                    ", roomType=" + roomType +
                    ", roomName='" + roomName + '\'' +
                    ", joinedMemberList=" + joinedMemberList +
                    ", maxUserCount=" + maxUserCount +
                    ", worldID='" + worldID + '\'' +
                    ", transmitType=" + transmitType +
                    ", extraData='" + extraData + '\'' +
                    ", lastTalkMessage=" + lastTalkMessage +
                    ", talkRoomOption=" + talkRoomOption +
                    ", myInfo=" + myInfo +
                    ", createTimestamp=" + createTimestamp +
                    '}';
        }

        /**
         * The caller's own state in a room: last read message index, push flag, unread count, the
         * index of the join message and the join time.
         */
        public static class MyInfo implements TalkData {

            /**
             * 마지막메세지색인.
             */
            private long lastReadMessageIndex;

            /**
             * 푸시수신여부.
             */
            private boolean receivePush;

            /**
             * 안읽은 메세지개수.
             */
            private long unreadMessageCount;

            /**
             * Join-message index.
             */
            private long joinMessageIndex;

            /**
             * Joined time.
             */
            private long joinTimestamp;

            /**
             * Empty Constructor.
             */
            public MyInfo() {
            }

            /**
             * Constructor.
             *
             * @param json Json object
             */
            public MyInfo(JSONObject json) {
                // Object's constructor; with the empty no-argument constructor all five fields
                // start at 0 or false.
                super();

                // The same five keys that toJSONObject writes are read back.
                if (json != null) {
                    lastReadMessageIndex = json.optLong("LastReadMessageIndex");
                    receivePush = json.optBoolean("ReceivePush");
                    unreadMessageCount = json.optLong("UnreadMessageCount");
                    joinMessageIndex = json.optLong("JoinMessageIndex");
                    joinTimestamp = json.optLong("JoinTimestamp");
                }
            }

            /**
             * 마지막메세지색인을 얻는다.
             *
             * @return 마지막메세지색인
             */
            public long getLastReadMessageIndex() {
                return lastReadMessageIndex;
            }

            /**
             * 마지막메세지색인을 설정한다.
             *
             * @param lastReadMessageIndex 마지막메세지색인
             */
            public void setLastReadMessageIndex(long lastReadMessageIndex) {
                this.lastReadMessageIndex = lastReadMessageIndex;
            }

            /**
             * 푸시수신여부를 얻는다.
             *
             * @return 푸시수신여부
             */
            public boolean isReceivePush() {
                return receivePush;
            }

            /**
             * 푸시수신여부를 설정한다.
             *
             * @param receivePush 푸시수신여부
             */
            public void setReceivePush(boolean receivePush) {
                this.receivePush = receivePush;
            }

            /**
             * 안읽은 메세지개수를 얻는다.
             *
             * @return 안읽은 메세지개수
             */
            public long getUnreadMessageCount() {
                return unreadMessageCount;
            }

            /**
             * 안읽은 메세지개수를 설정한다.
             *
             * @param unreadMessageCount 안읽은 메세지개수
             */
            public void setUnreadMessageCount(long unreadMessageCount) {
                this.unreadMessageCount = unreadMessageCount;
            }

            public long getJoinMessageIndex() {
                return joinMessageIndex;
            }

            public void setJoinMessageIndex(long joinMessageIndex) {
                this.joinMessageIndex = joinMessageIndex;
            }

            public long getJoinTimestamp() {
                return joinTimestamp;
            }

            public void setJoinTimestamp(long joinTimestamp) {
                this.joinTimestamp = joinTimestamp;
            }

            @Override
            public String toString() {
                return "MyInfo{" +
                        "lastReadMessageIndex=" + lastReadMessageIndex +
                        ", receivePush=" + receivePush +
                        ", unreadMessageCount=" + unreadMessageCount +
                        ", joinMessageIndex=" + joinMessageIndex +
                        ", joinTimestamp=" + joinTimestamp +
                        '}';
            }

            /**
             * Always writes all five keys, so serializing and parsing again restores every field.
             */
            @Override
            public JSONObject toJSONObject() {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("LastReadMessageIndex", lastReadMessageIndex);

                    jsonObject.put("ReceivePush", receivePush);

                    jsonObject.put("UnreadMessageCount", unreadMessageCount);

                    jsonObject.put("JoinMessageIndex", joinMessageIndex);

                    jsonObject.put("JoinTimestamp", joinTimestamp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return jsonObject;
            }
        }

        /**
         * Room-level flags for saving join info and messages, notifications, joining and push.
         * Only canJoin starts true when built with the no-argument constructor.
         */
        public static class TalkRoomOption implements TalkData {

            /**
             * 가입정보에 대한 기록.
             */
            private boolean saveJoinInfo;

            /**
             * 톡메세지에 대한 기록.
             */
            private boolean saveMessage;

            /**
             * 알림조정 사용여부.
             */
            private boolean useNotification;

            /**
             * 톡방참가 여부.
             */
            private boolean canJoin;

            /**
             * 푸시사용여부.
             */
            private boolean usePush;

            /**
             * Constructor.
             *
             * @param json Json object
             */
            public TalkRoomOption(JSONObject json) {
                // this() first sets canJoin to true, but optBoolean then overwrites it with false
                // when CanJoin is absent, so parsing an empty object gives all five flags false.
                this();

                if (json != null) {
                    saveJoinInfo = json.optBoolean("SaveJoinInfo");
                    saveMessage = json.optBoolean("SaveMessage");
                    useNotification = json.optBoolean("UseNotification");
                    canJoin = json.optBoolean("CanJoin");
                    usePush = json.optBoolean("UsePush");
                }
            }

            /**
             * 생성자.
             */
            public TalkRoomOption() {
                // Defaults for an option built in code: joining allowed, everything else off.
                saveJoinInfo = false;
                saveMessage = false;
                useNotification = false;
                canJoin = true;
                usePush = false;
            }

            /**
             * 가입정보에 대한 기록여부를 얻는다.
             *
             * @return 가입정보에 대한 기록여부
             */
            public boolean isSaveJoinInfo() {
                return saveJoinInfo;
            }

            /**
             * 가입정보에 대한 기록여부를 설정한다.
             *
             * @param saveJoinInfo 가입정보에 대한 기록여부
             */
            public void setSaveJoinInfo(boolean saveJoinInfo) {
                this.saveJoinInfo = saveJoinInfo;
            }

            /**
             * 톡메세지에 대한 기록여부를 얻는다.
             *
             * @return 톡메세지에 대한 기록여부
             */
            public boolean isSaveMessage() {
                return saveMessage;
            }

            /**
             * 톡메세지에 대한 기록여부를 설정한다.
             *
             * @param saveMessage 톡메세지에 대한 기록여부
             */
            public void setSaveMessage(boolean saveMessage) {
                this.saveMessage = saveMessage;
            }

            /**
             * 알림조정 사용여부를 얻는다.
             *
             * @return 알림조정 사용여부
             */
            public boolean isUseNotification() {
                return useNotification;
            }

            /**
             * 알림조정 사용여부를 설정한다.
             *
             * @param useNotification 알림조정 사용여부
             */
            public void setUseNotification(boolean useNotification) {
                this.useNotification = useNotification;
            }

            /**
             * 톡방참가 여부를 얻는다.
             *
             * @return 톡방참가 여부
             */
            public boolean isCanJoin() {
                // True by default for options built in code, but false for options parsed from
                // JSON that lack CanJoin.
                return canJoin;
            }

            /**
             * 톡방참가여부를 설정한다.
             *
             * @param canJoin 톡방참가여부
             */
            public void setCanJoin(boolean canJoin) {
                this.canJoin = canJoin;
            }

            /**
             * 푸시사용여부를 얻는다.
             *
             * @return 푸시사용여부
             */
            public boolean isUsePush() {
                return usePush;
            }

            /**
             * 푸시사용여부를 설정한다.
             *
             * @param usePush 푸시사용여부
             */
            public void setUsePush(boolean usePush) {
                this.usePush = usePush;
            }

            @Override
            public String toString() {
                return "TalkRoomOption{" +
                        "saveJoinInfo=" + saveJoinInfo +
                        ", saveMessage=" + saveMessage +
                        ", useNotification=" + useNotification +
                        ", canJoin=" + canJoin +
                        ", usePush=" + usePush +
                        '}';
            }

            /**
             * Writes all five flags every time, so a default option serializes with CanJoin true
             * and parses back the same.
             */
            @Override
            public JSONObject toJSONObject() {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("SaveJoinInfo", saveJoinInfo);

                    jsonObject.put("SaveMessage", saveMessage);

                    jsonObject.put("UseNotification", useNotification);

                    jsonObject.put("CanJoin", canJoin);

                    jsonObject.put("UsePush", usePush);
                } catch (JSONException e) {
                    // Reached only if put throws; the object is returned with whatever flags were
                    // written before the failure.
                    e.printStackTrace();
                }

                return jsonObject;
            }

        }
    }


}
