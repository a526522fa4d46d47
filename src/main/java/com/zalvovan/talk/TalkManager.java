package com.zalvovan.talk;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Talk;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.JoinChannelRes;
import com.zalvovan.talk.nano.ModifyRoomInfoNtf;
import com.zalvovan.talk.nano.ModifyRoomInfoRes;
import com.zalvovan.talk.nano.ModifyUserNtf;
import com.zalvovan.talk.nano.ModifyUserRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.SignInNtf;
import com.zalvovan.talk.nano.SignInRes;
import com.zalvovan.talk.nano.UserInfo;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TCP session plugin for the "talk" service. It decodes server responses and notifications and
 * forwards them to TalkResponse as numbered callbacks with parameter maps.
 */
public class TalkManager extends TCPSession implements ITCPSession {

    private String TAG = TalkManager.class.getCanonicalName();
    private final static String VERSION = "2.2.1.4400.1";

    /**
     * The shown code uses three states: 1 from construction, 2 after sign-in completion or ban
     * error 1101, and 4 after disconnect.
     */
    private volatile int talkSessionState = 1;
    private final static int MAX_PAYLOAD_LENGTH = 4000;

    private AtomicLong atomicLong;

    private final TalkSender talkSender = new TalkSender();
    private final TalkResponse talkResponse = new TalkResponse();
    private final TalkProhibitedWords talkProhibitedWords = new TalkProhibitedWords();

    private Timer requestTimeOutTimer;

    private SparseArray<TalkConfiguration.SpamPolicy> spamPolicySparseArray = new SparseArray<>();
    private Set<String> blockUserSet = new HashSet<>();

    private int worldTalkSpamPolicyNumber = 0;
    private int talkSpamPolicyNumber = 0;
    private int channelTalkSpamPolicyNumber = 0;
    private Map<String, Integer> channelTalkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    private Map<String, Integer> talkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    private Map<Integer, Integer> talkRoomTypeSpamPolicyMap = new ConcurrentHashMap<>();
    private Map<Long, Map<String, Object>> requestTalkMessages = new HashMap<>();
    /**
     * Filled by signInRes with the success parameters, keyed by the request sequence.
     */
    private Map<Long, Object> signInResMap = new HashMap<>();
    /**
     * Pending requests are keyed by sequence. Each response handler removes its entry, so each
     * request gets at most one callback.
     */
    private Map<Long, TalkProtoRequestInfo> requestInfoMap = new ConcurrentHashMap<>();


    static final String KIT_NAME = "talk";
    private String gameCode;
    private String playerID;
    private String characterID;
    private String deviceKey;
    private ExecutorService executorService;

    private TalkMessageHelper talkMessageHelper;
    private TalkDataHelper talkDataHelper;

    /**
     * The counter starts at 0, so the first sequence handed out is 1.
     */
    private TalkManager() {
        super();

        atomicLong = new AtomicLong();
        Log.i(TAG, "[Plug-in Version] Talk : " + VERSION);

        executorService = Executors.newSingleThreadExecutor();
    }


    private int getTalkSessionState() {
        return talkSessionState;
    }


    @Override
    public String getServiceCode() {
        return KIT_NAME;
    }

    @Override
    public void onSessionSignInCompleted() {
        com.zalvovan.Log.v(TAG, "onSessionSignInCompleted");
        init();

        // 유저 정보 조회
        getCoreInfo();

        // init() and getCoreInfo() run on every sign-in completion. Only the state change and the
        // notification are skipped when the state is already 2.
        if (2 == talkSessionState) {
            return;
        }

        talkSessionState = 2;

        // Reason 0 marks a normal sign-in. Ban error 1101 sends reason 1 instead.
        Map<String, Object> result = new HashMap<>();
        result.put("state", talkSessionState);
        result.put("reason", 0);

        SessionInfo sessionInfo = TCPSessionManager.getInstance().getSessionInfoFromServer();

        // Without session info, characterID and deviceKey keep their previous values.
        if (null != sessionInfo) {
            characterID = sessionInfo.cid;
            try {
                // deviceKey is read reflectively because older core kits lack the field
                Class<? extends SessionInfo> sessionInfoClass = sessionInfo.getClass();
                // getDeclaredField only sees fields declared on the runtime class itself. If the
                // field is missing or its value is null, deviceKey keeps whatever value it had
                // before.
                Field field = sessionInfoClass.getDeclaredField("deviceKey");

                if (null != field.get(sessionInfo)) {
                    deviceKey = (String) field.get(sessionInfo);
                }
            } catch (NoSuchFieldException e) {
                com.zalvovan.Log.w(TAG, "NoSuchFieldException because coreKit 4.4.0");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

        }

        // The state-5 notification goes out after characterID and deviceKey have been updated from
        // the session info.
        talkResponse.responseTalkSession(5, result);
    }


    @Override
    public void onDisconnected() {
        com.zalvovan.Log.v(TAG, "onDisconnected");

        // The state-4 notification and the timer reset happen once per disconnect. Repeated calls
        // while already in state 4 only clear requestTalkMessages.
        if (4 != talkSessionState) {

            talkSessionState = 4;

            Map<String, Object> result = new HashMap<>();
            result.put("state", talkSessionState);
            result.put("reason", 0);

            // The character ID is cleared on disconnect and set again from session info on the
            // next sign-in completion.
            characterID = null;

            initTimeOutTimer();

            talkResponse.responseTalkSession(5, result);
        }

        // This runs on every call, including repeated disconnects.
        requestTalkMessages.clear();
    }


    /**
     * Returns the next request sequence, starting at 1. The reset happens only after the counter
     * has passed Integer.MAX_VALUE. For example, a counter at 2147483647 still returns 2147483648,
     * and the call after that resets and returns 1. So values run from 1 to 2^31, and a value can
     * exceed the int range.
     */
    private long getSequence() {

        if (atomicLong.get() > Integer.MAX_VALUE) {
            atomicLong = new AtomicLong();
        }

        return atomicLong.incrementAndGet();
    }


    /**
     * Maps a server error code to its name. Code 1101 also has a side effect: it moves the session
     * to state 2, resets the timeout timer and sends a state-5 notification with reason 1. Any
     * caller that only wants the name still triggers this. Unlisted codes and 100000 both give
     * "UNKNOWN".
     */
    private String getErrorMessage(int errorCode) {
        String msg;
        switch (errorCode) {

            case 1000:
                msg = "SERVICE_NOT_AVAILABLE";
                break;
            case 1100:
                msg = "LIMIT_PACKET_RATE";
                break;
            case 1101:
                // The side effect runs only on a change into state 2, so repeated 1101 errors send
                // a single notification.
                if (2 != talkSessionState) {
                    talkSessionState = 2;

                    Map<String, Object> result = new HashMap<>();
                    result.put("state", talkSessionState);
                    result.put("reason", 1);

                    initTimeOutTimer();

                    talkResponse.responseTalkSession(5, result);
                }
                msg = "BANNED_BY_PACKET_RATE";
                break;
            case 9999:
                msg = "INTERNAL_SERVER_ERROR";
                break;
            case 10099:
                msg = "MISSING_PARAM";
                break;
            case 10000:
                msg = "MISSING_SESSION_INFO";
                break;
            case 10001:
                msg = "MISSING_USER_INFO";
                break;
            case 10002:
                msg = "MISSING_GAMECODE";
                break;
            case 10003:
                msg = "MISSING_ROOM_ID";
                break;
            case 10004:
                msg = "MISSING_MESSAGE";
                break;
            case 10005:
                msg = "MISSING_INVITEE";
                break;
            case 10006:
                msg = "MISSING_ACCEPT";
                break;
            case 10007:
                msg = "MISSING_USER_ID";
                break;
            case 10008:
                msg = "MISSING_ROOM_INFO";
                break;
            case 10009:
                msg = "MISSING_ROOMTAG";
                break;
            case 10010:
                msg = "MISSING_PID";
                break;
            case 10011:
                msg = "MISSING_CID";
                break;
            case 10012:
                msg = "MISSING_DEVICEKEY";
                break;
            case 10013:
                msg = "MISSING_OS_TYPE";
                break;
            case 10014:
                msg = "MISSING_LANG";
                break;
            case 10015:
                msg = "MISSING_GPID";
                break;
            case 10016:
                msg = "MISSING_CPID";
                break;
            case 10100:
                msg = "INVALID_PARAM";
                break;
            case 10101:
                msg = "INVALID_GAMECODE";
                break;
            case 10102:
                msg = "INVALID_ROOMTAG";
                break;
            case 10103:
                msg = "INVALID_ROOM_INFO";
                break;
            case 10104:
                msg = "INVALID_CHANNEL_NAME";
                break;
            case 10105:
                msg = "INVALID_CHANNEL_NO";
                break;
            case 10106:
                msg = "INVALID_SESSION_INFO";
                break;
            case 10107:
                msg = "INVALID_USER_ID";
                break;
            case 10108:
                msg = "INVALID_PID";
                break;
            case 10109:
                msg = "INVALID_ROOM_TYPE";
                break;
            case 10110:
                msg = "INVALID_MAX_USER_COUNT";
                break;
            case 10111:
                msg = "INVALID_WORLD_ID";
                break;
            case 10112:
                msg = "INVALID_TRANSMIT_TYPE";
                break;
            case 10113:
                msg = "INVALID_GPID";
                break;
            case 10114:
                msg = "INVALID_DEVICEKEY";
                break;
            case 10115:
                msg = "INVALID_CID";
                break;
            case 10116:
                msg = "INVALID_CPID";
                break;
            case 10117:
                msg = "INVALID_OS_TYPE";
                break;
            case 10200:
                msg = "UNAUTHORIZED_GAMECODE";
                break;
            case 10201:
                msg = "UNAUTHORIZED_USER";
                break;
            case 10202:
                msg = "UNAUTHORIZED_ACCESS";
                break;
            case 10207:
                msg = "USER_NOT_FOUND";
                break;
            case 10208:
                msg = "ROOM_NOT_FOUND";
                break;
            case 10209:
                msg = "ALREADY_JOINED";
                break;
            case 10210:
                msg = "NOT_JOINED";
                break;
            case 10211:
                msg = "LIMIT_MAX_USERS";
                break;
            case 10212:
                msg = "PERMISSION_DENIED";
                break;
            case 10213:
                msg = "ROOM_ALREADY_EXISTS";
                break;
            case 10214:
                msg = "LIMIT_QOS";
                break;
            case 10215:
                msg = "NOT_SUPPORTED_ROOM";
                break;
            case 10216:
                msg = "MESSAGE_NOT_FOUND";
                break;
            case 10217:
                msg = "CHANNEL_NOT_FOUND";
                break;
            case 10218:
                msg = "NOT_MAPPED_GAME_CODE";
                break;
            case 10219:
                msg = "GPID_NOT_FOUND";
                break;
            case 10220:
                msg = "LIMIT_MAX_ROOMS";
                break;
            case 10300:
                msg = "MESSAGE_TOO_LONG";
                break;
            case 10301:
                msg = "INVALID_MESSAGE";
                break;
            case 10302:
                msg = "INVALID_SESSION";
                break;
            case 10303:
                msg = "INVITER_NOT_FOUND";
                break;
            case 10304:
                msg = "ROOM_TAG_HASHING_ERROR";
                break;
            case 10305:
                msg = "EXTRA_DATA_TOO_LONG";
                break;
            case 10306:
                msg = "MAX_USER_COUNT_TOO_SMALL";
                break;
            case 10307:
                msg = "WORLD_ID_TOO_LONG";
                break;
            case 10308:
                msg = "ROOM_ID_TOO_MANY";
                break;
            case 10400:
                msg = "SESSION_SERVER_NOT_FOUND";
                break;
            case 10500:
                msg = "ALREADY_BLOCKED";
                break;
            case 10501:
                msg = "NOT_FOUND_BLOCK_HISTORY";
                break;
            case 19999:
                msg = "UNSUPPORTED_FUNCTION";
                break;
            case 90000:
                msg = "DB_FAIL";
                break;
            case 90001:
                msg = "HBASE_FAIL";
                break;
            case 90002:
                msg = "REDIS_FAIL";
                break;
            case 100000:
                msg = "UNKNOWN";
                break;
            case 19998:
                msg = "UNSUPPORTED_TYPE";
                break;
            case 10700:
                msg = "NO_MESSAGE";
                break;
            case 11000:
                msg = "SEND_FAIL";
                break;
            case 10600:
                msg = "NEED_REGISTER_DEVICE";
                break;
            case 10601:
                msg = "ALREADY_REGISTERED_DEVICE";
                break;
            case 10602:
                msg = "NOT_REGISTERED_DEVICE";
                break;
            case 10603:
                msg = "NOT_FOUND_GAME_CODE_META_DATA";
                break;
            case 10604:
                msg = "GAME_CODE_DONT_USE_PUSH";
                break;
            case 10605:
                msg = "INVALID_GAME_CODE_APP_TYPE";
                break;
            default:
                msg = "UNKNOWN";
                break;
        }

        return msg;
    }


    /**
     * Never returns null. It returns "" when the session info or its sid is missing.
     */
    private String getMySessionID() {

        SessionInfo sessionInfo = TCPSessionManager.getInstance().getSessionInfoFromServer();

        String mySessionID = "";
        if (null == sessionInfo) {
            com.zalvovan.Log.w(TAG, "getSessionInfoFromServer is null");

        } else {
            if (null == sessionInfo.sid) {
                com.zalvovan.Log.w(TAG, "sessionInfo.sid  is null");

            } else {
                mySessionID = sessionInfo.sid;
            }
        }

        return mySessionID;
    }


    private void signInRes(byte[] data, long sequence) throws InvalidProtocolBufferNanoException {
        SignInRes signInRes = SignInRes.parseFrom(data);

        int error = signInRes.error;
        com.zalvovan.Log.v(TAG, "signInRes : " + error);

        switch (error) {
            case 0:

                List<String> sessionIDList = new ArrayList<>();
                UserInfo userInfo = signInRes.userInfo;
                if (null != userInfo) {
                    SessionInfo[] sessionInfoArray = userInfo.session;

                    if (null != sessionInfoArray && sessionInfoArray.length > 0) {
                        String mySessionID = getMySessionID();
                        for (SessionInfo sessionInfo : sessionInfoArray) {
                            String sessionID = sessionInfo.sid;

                            // This excludes this client's own session, so the list holds only
                            // other sessions. When getMySessionID returns "", nothing is excluded
                            // unless a server sid is also empty.
                            if (!sessionID.equals(mySessionID)) {
                                sessionIDList.add(sessionInfo.sid);
                            }
                        }
                    }
                }

                RoomID[] roomIDArray = signInRes.roomIds;
                List<Talk.TalkRoomID> talkRoomIDList = new ArrayList<>();
                if (null != roomIDArray && roomIDArray.length > 0) {
                    for (RoomID roomID : roomIDArray) {
                        String roomTag = roomID.roomTag;

                        // Rooms with an empty or null tag are left out of the list.
                        if (!TextUtils.isEmpty(roomTag)) {
                            Talk.TalkRoomID talkRoomID  = makeTalkRoomID(roomID);
                            talkRoomIDList.add(talkRoomID);
                        }
                    }
                }

                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");

                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("result", result);
                paramMap.put("sessionIDList", sessionIDList);
                paramMap.put("talkRoomIDList", talkRoomIDList);

                // On success nothing is delivered yet. The result, the other session IDs and the
                // room IDs are kept under this sequence, and the flow goes on to getBlockHistory
                // with the same sequence. Unlike the failure branch, the requestInfoMap entry is
                // not removed here.
                signInResMap.put(sequence, paramMap);

                getBlockHistory(sequence);

                break;

            default:
                // A failed sign-in consumes the pending request. If no entry exists for this
                // sequence, no failure callback is sent.
                TalkProtoRequestInfo protoRequestInfo = requestInfoMap.remove(sequence);
                if (null == protoRequestInfo) {
                    break;
                }

                // Server-side failures use 65538 together with the server code and its name, as in
                // the other response handlers. Missing payload fields use -1 instead.
                com.zalvovan.Result result_fail = new com.zalvovan.Result(65538, error, getErrorMessage(error));

                Map<String, Object> params = new HashMap<>();
                params.put("result", result_fail);
                params.put("requestParams", protoRequestInfo.getParams());

                talkResponse.responseTalkSession(1, params);
                break;
        }
    }

    private void signInNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        // Notifications are dropped without a callback whenever rejectAPI() is true.
        boolean rejectAPI = rejectAPI();

        if (rejectAPI) {
            return;
        }

        SignInNtf signInNtf = SignInNtf.parseFrom(data);

        SessionInfo sessionInfo = signInNtf.others;
        if (null == sessionInfo) {
            com.zalvovan.Log.w(TAG, "'sessionInfo' is null");
            return;
        }

        // An empty sid drops the notification, just as a null one does.
        String sessionID = sessionInfo.sid;
        if (TextUtils.isEmpty(sessionID)) {
            com.zalvovan.Log.w(TAG, "'sessionInfo.sid is null");
            return;
        }

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("sessionID", sessionID);

        talkResponse.responseTalkSession(2, paramMap);
    }


    private void modifyUserRes(byte[] data, long sequence) throws InvalidProtocolBufferNanoException {
        // The pending entry is removed before the payload is parsed, so if parseFrom throws, the
        // request is already gone and no callback for this sequence is ever delivered. A sequence
        // with no entry is ignored without a callback.
        TalkProtoRequestInfo protoRequestInfo = requestInfoMap.remove(sequence);
        if (null == protoRequestInfo) {
            return;
        }

        ModifyUserRes modifyUserRes = ModifyUserRes.parseFrom(data);

        int error = modifyUserRes.error;
        switch (error) {

            case 0:
                UserInfo userInfo = modifyUserRes.userInfo;

                // A success code with no userInfo is still reported as a failure (-1) through the
                // same callback type 6, including the request parameters.
                if (null == userInfo) {
                    String message = "'modifyUserRes.userInfo' is null";
                    com.zalvovan.Log.w(TAG, message);

                    com.zalvovan.Result result = new com.zalvovan.Result(-1, message);

                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("result", result);
                    paramMap.put("requestParams", protoRequestInfo.getParams());

                    talkResponse.responseTalkSession(6, paramMap);
                    return;
                }

                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");

                Talk.TalkUser talkUser = makeTalkUser(userInfo);

                // The success map carries no requestParams, while both failure maps do.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("result", result);
                paramMap.put("talkUser", talkUser);

                talkResponse.responseTalkSession(6, paramMap);
                break;

            default:
                com.zalvovan.Result failResult = new com.zalvovan.Result(65538, error, getErrorMessage(error));

                Map<String, Object> params = new HashMap<>();
                params.put("result", failResult);
                params.put("requestParams", protoRequestInfo.getParams());

                talkResponse.responseTalkSession(6, params);
                break;
        }
    }

    private void modifyUserNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        boolean rejectAPI = rejectAPI();

        if (rejectAPI) {
            return;
        }

        ModifyUserNtf modifyUserNtf = ModifyUserNtf.parseFrom(data);

        UserInfo userInfo = modifyUserNtf.userInfo;

        if (null == userInfo) {
            com.zalvovan.Log.w(TAG, "'userInfo' is null");
            return;
        }

        Talk.TalkUser talkUser = makeTalkUser(userInfo);

        // The notification is dropped if makeTalkUser cannot build a user.
        if (null == talkUser) {
            com.zalvovan.Log.w(TAG, "'talkUser' is null");
            return;
        }

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("talkUser", talkUser);

        talkResponse.responseTalkSession(7, paramMap);
    }

    private void modifyRoomInfoRes(byte[] data, long sequence) throws InvalidProtocolBufferNanoException {
        // The entry is removed before parsing here too, so a parse failure leaves the request
        // without any callback.
        TalkProtoRequestInfo protoRequestInfo = requestInfoMap.remove(sequence);
        if (null == protoRequestInfo) {
            return;
        }

        ModifyRoomInfoRes modifyRoomInfoRes = ModifyRoomInfoRes.parseFrom(data);

        int error = modifyRoomInfoRes.error;
        // The raw error code is logged before dispatch, for both success and failure.
        com.zalvovan.Log.v(TAG, "modifyRoomInfoRes : " + error);
        switch (error) {

            case 0:
                RoomInfo roomInfo = modifyRoomInfoRes.roomInfo;

                if (null == roomInfo) {
                    String message = "'roomInfo' is null";
                    com.zalvovan.Log.w(TAG, message);

                    com.zalvovan.Result result = new com.zalvovan.Result(-1, message);

                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("result", result);
                    paramMap.put("requestParams", protoRequestInfo.getParams());

                    // Room info responses use callback type 13 and room info notifications use 14,
                    // both through responseTalk.
                    talkResponse.responseTalk(13, paramMap);
                    return;
                }

                Talk.TalkRoom talkRoom = makeTalkRoom(roomInfo);
                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");

                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("result", result);
                paramMap.put("talkRoom", talkRoom);

                talkResponse.responseTalk(13, paramMap);
                break;

            default:
                com.zalvovan.Result failResult = new com.zalvovan.Result(65538, error, getErrorMessage(error));

                Map<String, Object> params = new HashMap<>();
                params.put("result", failResult);
                params.put("requestParams", protoRequestInfo.getParams());

                talkResponse.responseTalk(13, params);
                break;
        }
    }

    private void modifyRoomInfoNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        boolean rejectAPI = rejectAPI();

        if (rejectAPI) {
            return;
        }

        ModifyRoomInfoNtf modifyRoomInfoNtf = ModifyRoomInfoNtf.parseFrom(data);

        RoomInfo roomInfo = modifyRoomInfoNtf.roomInfo;

        if (null == roomInfo) {
            com.zalvovan.Log.w(TAG, "'roomInfo' is null");
            return;
        }

        Talk.TalkRoom talkRoom = makeTalkRoom(roomInfo);

        // The actor is optional. When it is absent, the "talkUser" key is left out of the map
        // rather than set to null.
        UserInfo modifiedBy = modifyRoomInfoNtf.actor;

        Talk.TalkUser talkUser = null;
        if (null != modifiedBy) {
            talkUser = makeTalkUser(modifiedBy);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("talkRoom", talkRoom);
        if (null != talkUser) {
            params.put("talkUser", talkUser);
        }

        talkResponse.responseTalk(14, params);
    }

    private void joinChannelRes(byte[] data, long sequence) throws InvalidProtocolBufferNanoException {
        // The entry is removed before parsing, so a parse failure leaves the join request without
        // any callback.
        TalkProtoRequestInfo protoRequestInfo = requestInfoMap.remove(sequence);
        if (null == protoRequestInfo) {
            return;
        }

        JoinChannelRes joinChannelRes = JoinChannelRes.parseFrom(data);

        int error = joinChannelRes.error;
        com.zalvovan.Log.v(TAG, "joinChannelRes : " + error);
        switch (error) {

            case 0:

                ChannelID channelID = joinChannelRes.channelId;

                // A success code without a channelId is reported as a failure (-1) through
                // callback type 1.
                if (null == channelID) {
                    String message = "'joinChannelRes.channelId' is null";
                    com.zalvovan.Log.w(TAG, message);

                    com.zalvovan.Result result = new com.zalvovan.Result(-1, message);

                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("result", result);
                    paramMap.put("requestParams", protoRequestInfo.getParams());

                    talkResponse.responseChannelTalk(1, paramMap);
                    return;
                }

                ChannelTalk.ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);
                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");

                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("result", result);
                paramMap.put("channelTalkRoomID", channelTalkRoomID);

                talkResponse.responseChannelTalk(1, paramMap);
                break;

            default:
                com.zalvovan.Result failResult = new com.zalvovan.Result(65538, error, getErrorMessage(error));

                Map<String, Object> params = new HashMap<>();
                params.put("result", failResult);
                params.put("requestParams", protoRequestInfo.getParams());

                talkResponse.responseChannelTalk(1, params);
                break;
        }
    }

}
