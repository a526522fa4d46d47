/*
 * Connects an app's chat features to a TCP session service. The public execute* methods check map
 * parameters and the talk sign-in state, take a sequence from getSequence, record a pending entry
 * in requestInfoMap and send through talkSender. Incoming packets pass through onReceived to one
 * worker thread, where parseBasePacket routes them by message type. Response handlers claim the
 * pending entry by sequence, and notification handlers act only in state 3. Sign-in finishes in
 * two steps, with block history fetched before the result is reported. Message and notice reads
 * try a local store first and fall back to the server, and spam policies are kept as JSON through
 * talkDataHelper.
 */
package com.zalvovan.talk;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.TalkContent;
import com.zalvovan.TalkSession;
import com.zalvovan.WorldTalk;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.core.nano.SessionProperty;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.BlockHistory;
import com.zalvovan.talk.nano.BlockUserNtf;
import com.zalvovan.talk.nano.BlockUserRes;
import com.zalvovan.talk.nano.ChannelChatNtf;
import com.zalvovan.talk.nano.ChannelChatRes;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.ChatNtf;
import com.zalvovan.talk.nano.ChatPushOnOffRes;
import com.zalvovan.talk.nano.ChatRes;
import com.zalvovan.talk.nano.CreateRoomNtf;
import com.zalvovan.talk.nano.CreateRoomRes;
import com.zalvovan.talk.nano.GetBlockHistoryRes;
import com.zalvovan.talk.nano.GetChatPushOnOffRes;
import com.zalvovan.talk.nano.GetJoinedChannelsRes;
import com.zalvovan.talk.nano.GetJoinedRoomIdsRes;
import com.zalvovan.talk.nano.GetMessagesRes;
import com.zalvovan.talk.nano.GetNotificationsRes;
import com.zalvovan.talk.nano.GetRoomInfoRes;
import com.zalvovan.talk.nano.GetSimpleJoinedRoomsRes;
import com.zalvovan.talk.nano.GetUsersRes;
import com.zalvovan.talk.nano.InviteNtf;
import com.zalvovan.talk.nano.InviteRes;
import com.zalvovan.talk.nano.JoinChannelNtf;
import com.zalvovan.talk.nano.JoinChannelRes;
import com.zalvovan.talk.nano.JoinRoomNtf;
import com.zalvovan.talk.nano.JoinRoomRes;
import com.zalvovan.talk.nano.LeaveChannelNtf;
import com.zalvovan.talk.nano.LeaveChannelRes;
import com.zalvovan.talk.nano.LeaveRoomNtf;
import com.zalvovan.talk.nano.LeaveRoomRes;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.ModifyJoinInfoRes;
import com.zalvovan.talk.nano.ModifyRoomInfoNtf;
import com.zalvovan.talk.nano.ModifyRoomInfoRes;
import com.zalvovan.talk.nano.ModifyUserNtf;
import com.zalvovan.talk.nano.ModifyUserRes;
import com.zalvovan.talk.nano.NotificationInfo;
import com.zalvovan.talk.nano.NotificationNtf;
import com.zalvovan.talk.nano.NotificationSummaryRes;
import com.zalvovan.talk.nano.ReadNotificationRes;
import com.zalvovan.talk.nano.RegisterDeviceNtf;
import com.zalvovan.talk.nano.RegisterDeviceRes;
import com.zalvovan.talk.nano.RespondInvitationNtf;
import com.zalvovan.talk.nano.RespondInvitationRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.SignInNtf;
import com.zalvovan.talk.nano.SignInRes;
import com.zalvovan.talk.nano.SignOutNtf;
import com.zalvovan.talk.nano.SignOutRes;
import com.zalvovan.talk.nano.SimpleRoomInfo;
import com.zalvovan.talk.nano.UnblockUserNtf;
import com.zalvovan.talk.nano.UnblockUserRes;
import com.zalvovan.talk.nano.UserInfo;
import com.zalvovan.talk.nano.UserOnlineNtf;
import com.zalvovan.talk.nano.WorldChatNtf;
import com.zalvovan.talk.nano.WorldChatRes;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * TCP session plugin for the "talk" service. It decodes server responses and notifications and
 * forwards them to TalkResponse as numbered callbacks with parameter maps.
 */public class TalkManager extends TCPSession implements ITCPSession {

    /**
     * Canonical class name, used as the log tag by every log call in the manager; UploadFileTask
     * declares its own shorter tag from its simple name.
     */
    private String TAG = TalkManager.class.getCanonicalName();
    /**
     * Written to the log once, by the constructor. REQUIRED_TALK_VERSION holds the same text and
     * is the value that isNewVersion stores and compares.
     */
    private final static String VERSION = "2.2.1.4400.1";

    /**
     * 1 from construction, 2 after sign-in completion, a talk sign-out, ban error 1101 or a forced
     * device re-register, 3 after the talk sign-in, and 4 after disconnect.
     */
    private volatile int talkSessionState = 1;
    /**
     * Limit on String.length() of outgoing world, channel and room payloads. A payload of 4000
     * chars is sent; one of 4001 chars is refused locally (world -3, channel and room -5) before
     * any spam policy is consulted and before a sequence is taken.
     */
    private final static int MAX_PAYLOAD_LENGTH = 4000;

    /**
     * Counter behind getSequence. It is not final because getSequence swaps in a fresh counter
     * once the stored value passes Integer.MAX_VALUE, which restarts numbering at 1.
     */
    private AtomicLong atomicLong;

    /**
     * Builds and writes request packets. Each send passes the sequence that the matching response
     * handler later looks up in requestInfoMap or, during sign-in, in signInResMap.
     */
    private final TalkSender talkSender = new TalkSender();
    /**
     * Only route to the app listeners: the method chosen picks the listener group and the int
     * argument picks the callback, e.g. responseTalk(7, ...) answers a room message send and
     * responseTalkSession(5, ...) reports a state change.
     */
    private final TalkResponse talkResponse = new TalkResponse();
    /**
     * Initialised on each connect attempt that gets past the local checks, and used to rewrite
     * plain-text payloads before world, channel and room sends.
     */
    private final TalkProhibitedWords talkProhibitedWords = new TalkProhibitedWords();

    /**
     * Schedules timeouts for the actions listed in isTimeOutAction. Created in onCreatedSession;
     * initTimeOutTimer cancels it and makes a new one, which discards every timeout still
     * scheduled at that moment.
     */
    private Timer requestTimeOutTimer;

    /**
     * Policy number to policy. Filled from stored JSON in onSignedSession, changed by
     * configuration commands 1 and 2 on the worker thread, written back by saveSpamPolices and
     * consulted before each world, channel and room send.
     */
    private SparseArray<TalkConfiguration.SpamPolicy> spamPolicySparseArray = new SparseArray<>();
    /**
     * Keys of the form playerID_characterID, built by makeTalkUserString, for users currently
     * blocked. getBlockHistoryRes rebuilds it at sign-in, block and unblock replies and
     * notifications add or remove keys, and makeTalkMessageRealTime flags messages whose sender
     * key is present.
     */
    private Set<String> blockUserSet = new HashSet<>();

    /**
     * Fallback policy number for world talk; 0 means no policy. World talk has no per-room
     * override, so this is the only number sendWorldTalkMessage checks.
     */
    private int worldTalkSpamPolicyNumber = 0;
    /**
     * Fallback policy number for room talk, used by sendTalkMessage only when neither the room tag
     * nor the passed room type has an entry; 0 means no policy.
     */
    private int talkSpamPolicyNumber = 0;
    /**
     * Fallback policy number for channel talk when the channel's room tag has no entry in
     * channelTalkRoomTagSpamPolicyMap; 0 means no policy.
     */
    private int channelTalkSpamPolicyNumber = 0;
    /**
     * Channel room tag to policy number; an entry replaces channelTalkSpamPolicyNumber for that
     * tag. Values kept here are positive, because setRoomTagMapOfChannelTalk removes a tag given 0
     * and rejects negatives.
     */
    private Map<String, Integer> channelTalkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    /**
     * Room tag to policy number for room talk; sendTalkMessage checks it first, before the room
     * type map and the default number.
     */
    private Map<String, Integer> talkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    /**
     * Room type to policy number; used by sendTalkMessage only when the caller passes roomType and
     * the tag has no entry. On disk the type is written as a string key and parsed back when
     * loaded.
     */
    private Map<Integer, Integer> talkRoomTypeSpamPolicyMap = new ConcurrentHashMap<>();
    /**
     * Parameters of reads that failed in the local store and were re-sent to the server, keyed by
     * sequence. The matching getMessagesRes or getNotificationsRes removes the entry and reads the
     * local store again with its index, count and order; onDisconnected clears the map.
     */
    private Map<Long, Map<String, Object>> requestTalkMessages = new HashMap<>();
    /**
     * Sign-in outcome maps parked by sequence until they are reported: getBlockHistoryRes reports
     * a parked success, and signOutRes reports a parked failure after getBlockHistoryRes sends a
     * sign-out under the same sequence.
     */
    private Map<Long, Object> signInResMap = new HashMap<>();
    /**
     * Pending requests by sequence. Each response handler removes its entry and drops the reply if
     * none is there, so whichever of server reply, timeout task or local-store callback removes
     * the entry first is the one that answers the caller.
     */
    private Map<Long, TalkProtoRequestInfo> requestInfoMap = new ConcurrentHashMap<>();


    /**
     * Service code returned by getServiceCode; onReceived requires the same text, compared
     * ignoring case, on every incoming packet.
     */
    static final String KIT_NAME = "talk";
    /**
     * Game code used for room IDs that arrive without one and for outgoing users without one. init
     * empties it, getCoreInfo sets it from Configuration, and connect replaces it when the caller
     * passes gameGameCode.
     */
    private String gameCode;
    /**
     * Core player ID set by getCoreInfo; used as cpid in registerDevice and, with characterID, as
     * the owner key for locally stored notices.
     */
    private String playerID;
    /**
     * Character ID taken from the core session info in onSessionSignInCompleted and cleared on
     * disconnect; part of the key under which notices are stored and read.
     */
    private String characterID;
    /**
     * Device key read from the core session info; sent with device registration, and left
     * unchanged when the session info has no value for it.
     */
    private String deviceKey;
    /**
     * Single worker thread: packet handling and the spam-policy commands run here one task at a
     * time, in submission order, so they do not overlap one another.
     */
    private ExecutorService executorService;

    /**
     * Local message store for room history, notices and search; created in onCreatedSession, with
     * its results coming back through the listener set in setTalkMessageListener.
     */
    private TalkMessageHelper talkMessageHelper;
    /**
     * Local key-value, block-history and block-check store; created in onCreatedSession and used
     * for spam settings, the block table and blocked flags on listed messages.
     */
    private TalkDataHelper talkDataHelper;

    /**
     * Private; the single instance is built by TalkManagerHolder on the first getInstance call.
     * The worker thread exists from here on, but the helpers and the timeout timer are created
     * only in onCreatedSession.
     */
    private TalkManager() {
        super();

        atomicLong = new AtomicLong();
        Log.i(TAG, "[Plug-in Version] Talk : " + VERSION);

        executorService = Executors.newSingleThreadExecutor();
    }


    /**
     * Current talk state, 1 to 4 as described on the field; returned as the result code of session
     * command 8.
     */
    private int getTalkSessionState() {
        return talkSessionState;
    }


    /**
     * Returns KIT_NAME, the same text onReceived requires on incoming packets.
     */
    @Override
    public String getServiceCode() {
        return KIT_NAME;
    }

    /**
     * Called when the core session finishes sign-in. It refreshes game code and player ID every
     * time, then, unless talk is already in state 2, reads the character ID and device key and
     * reports state 2 with reason 0 on session callback 5.
     */
    @Override
    public void onSessionSignInCompleted() {
        com.zalvovan.Log.v(TAG, "onSessionSignInCompleted");
        // init empties gameCode and playerID, and getCoreInfo immediately fills them again from
        // Configuration and the core session.
        init();

        // 유저 정보 조회
        getCoreInfo();

        // Already in state 2: return before touching characterID or deviceKey and without sending
        // another state callback.
        if (2 == talkSessionState) {
            return;
        }

        // Set before the callback is sent, so getTalkSessionState already returns 2 while the
        // listener runs.
        talkSessionState = 2;

        Map<String, Object> result = new HashMap<>();
        result.put("state", talkSessionState);
        result.put("reason", 0);

        // Character ID and device key come from the core session info, not from the talk server; a
        // null info leaves both as they were.
        SessionInfo sessionInfo = TCPSessionManager.getInstance().getSessionInfoFromServer();

        if (null != sessionInfo) {
            characterID = sessionInfo.cid;
            try {
                // deviceKey is read reflectively because older core kits lack the field
                Class<? extends SessionInfo> sessionInfoClass = sessionInfo.getClass();
                // getDeclaredField throws NoSuchFieldException when the class has no such field,
                // which is logged as a warning; access or cast errors are printed, and in all
                // three cases deviceKey keeps its old value.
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

        // Sent after characterID and deviceKey are read, so both are current when the listener
        // handles the state change.
        talkResponse.responseTalkSession(5, result);
    }


    /**
     * Moves to state 4 once: clears characterID, replaces the timeout timer so every scheduled
     * timeout is dropped, and reports state 4 with reason 0. Further calls while already in state
     * 4 only clear requestTalkMessages.
     */
    @Override
    public void onDisconnected() {
        com.zalvovan.Log.v(TAG, "onDisconnected");

        if (4 != talkSessionState) {

            talkSessionState = 4;

            Map<String, Object> result = new HashMap<>();
            result.put("state", talkSessionState);
            result.put("reason", 0);

            // characterID stays null until the next onSessionSignInCompleted that moves talk to
            // state 2; requests built in between send a null character ID.
            characterID = null;

            initTimeOutTimer();

            talkResponse.responseTalkSession(5, result);
        }

        // Runs on every call, so parked server-fallback reads never survive a disconnect; entries
        // in requestInfoMap are kept.
        requestTalkMessages.clear();
    }


    /**
     * Returns the next request sequence, starting at 1. Example: once the counter has handed out
     * 2147483648, the next call sees a value above Integer.MAX_VALUE, makes a new counter and
     * returns 1.
     */
    private long getSequence() {

        if (atomicLong.get() > Integer.MAX_VALUE) {
            atomicLong = new AtomicLong();
        }

        return atomicLong.incrementAndGet();
    }


    /**
     * Maps a server error code to its symbolic name, used as the message of failure Results. Codes
     * not listed give UNKNOWN, as does 100000. Only code 1101 also changes state.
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
                // Packet-rate ban: moves talk to state 2 once, drops pending timeouts and reports
                // state 2 with reason 1, so rejectAPI refuses later calls until a new connect. Any
                // handler that formats error 1101 triggers this, whatever request it answers.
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
     * Returns the core session ID, or an empty string when session info or its sid is missing. The
     * chat and world notification handlers compare it with the sender's sessions to skip echoes of
     * this session's own messages, and drop the message when it is empty.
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


    /**
     * First step of talk sign-in. On success the result map is parked in signInResMap and block
     * history is requested under the same sequence, with the connect entry left pending;
     * getBlockHistoryRes reports it later. On error the entry is removed and session callback 1
     * gets 65538 with the code and its name.
     */
    private void signInRes(byte[] data, long sequence) throws InvalidProtocolBufferNanoException {
        SignInRes signInRes = SignInRes.parseFrom(data);

        int error = signInRes.error;
        com.zalvovan.Log.v(TAG, "signInRes : " + error);

        switch (error) {
            case 0:

                // Other sessions of the same user. Example: sessions with sid A (this session) and
                // B give the list [B].
                List<String> sessionIDList = new ArrayList<>();
                UserInfo userInfo = signInRes.userInfo;
                if (null != userInfo) {
                    SessionInfo[] sessionInfoArray = userInfo.session;

                    if (null != sessionInfoArray && sessionInfoArray.length > 0) {
                        String mySessionID = getMySessionID();
                        for (SessionInfo sessionInfo : sessionInfoArray) {
                            String sessionID = sessionInfo.sid;

                            if (!sessionID.equals(mySessionID)) {
                                sessionIDList.add(sessionInfo.sid);
                            }
                        }
                    }
                }

                // Rooms the user has joined; entries with an empty tag are left out, and
                // makeTalkRoomID fills a missing game code from gameCode.
                RoomID[] roomIDArray = signInRes.roomIds;
                List<Talk.TalkRoomID> talkRoomIDList = new ArrayList<>();
                if (null != roomIDArray && roomIDArray.length > 0) {
                    for (RoomID roomID : roomIDArray) {
                        String roomTag = roomID.roomTag;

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

                // Not reported yet: the sign-in caller hears nothing until block history arrives,
                // so blockUserSet is rebuilt before sign-in completes.
                signInResMap.put(sequence, paramMap);

                // Reuses the sign-in sequence without adding a requestInfoMap entry, which is how
                // getBlockHistoryRes later finds both the parked map and the still-pending connect
                // request.
                getBlockHistory(sequence);

                break;

            default:
                // A failure whose entry is already gone is dropped without a callback.
                TalkProtoRequestInfo protoRequestInfo = requestInfoMap.remove(sequence);
                if (null == protoRequestInfo) {
                    break;
                }

                // 65538 is the category used by every server-error Result here; the server code
                // and its name from getErrorMessage follow it.
                com.zalvovan.Result result_fail = new com.zalvovan.Result(65538, error, getErrorMessage(error));

                Map<String, Object> params = new HashMap<>();
                params.put("result", result_fail);
                params.put("requestParams", protoRequestInfo.getParams());

                talkResponse.responseTalkSession(1, params);
                break;
        }
    }

    /**
     * Another session of this user signed in; session callback 2 gets its session ID. Dropped
     * outside state 3 and when the session info or its sid is missing.
     */
    private void signInNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }

        SignInNtf signInNtf = SignInNtf.parseFrom(data);

        SessionInfo sessionInfo = signInNtf.others;
        if (null == sessionInfo) {
            com.zalvovan.Log.w(TAG, "'sessionInfo' is null");
            return;
        }

        String sessionID = sessionInfo.sid;
        if (TextUtils.isEmpty(sessionID)) {
            com.zalvovan.Log.w(TAG, "'sessionInfo.sid is null");
            return;
        }

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("sessionID", sessionID);

        talkResponse.responseTalkSession(2, paramMap);
    }


    /**
     * Answer to modifyUser (session command 6), on session callback 6: success with the rebuilt
     * TalkUser, success without user info as result -1 with the request params, and server errors
     * as 65538 with code and name.
     */
    private void modifyUserRes(byte[] data, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo protoRequestInfo = requestInfoMap.remove(sequence);
        if (null == protoRequestInfo) {
            return;
        }

        ModifyUserRes modifyUserRes = ModifyUserRes.parseFrom(data);

        int error = modifyUserRes.error;
        switch (error) {

            case 0:
                UserInfo userInfo = modifyUserRes.userInfo;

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

    /**
     * A user's profile changed; session callback 7 gets the rebuilt TalkUser. Dropped outside
     * state 3, when user info is missing, or when it has no session array, since makeTalkUser
     * returns null then.
     */
    private void modifyUserNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }

        ModifyUserNtf modifyUserNtf = ModifyUserNtf.parseFrom(data);

        UserInfo userInfo = modifyUserNtf.userInfo;

        if (null == userInfo) {
            com.zalvovan.Log.w(TAG, "'userInfo' is null");
            return;
        }

        Talk.TalkUser talkUser = makeTalkUser(userInfo);

        if (null == talkUser) {
            com.zalvovan.Log.w(TAG, "'talkUser' is null");
            return;
        }

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("talkUser", talkUser);

        talkResponse.responseTalkSession(7, paramMap);
    }

    /**
     * Answer to modifyTalkRoomDetails (talk action 13) on talk callback 13, with the updated room,
     * result -1 when the reply has no room, or the server error with the request params.
     */
    private void modifyRoomInfoRes(byte[] data, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo protoRequestInfo = requestInfoMap.remove(sequence);
        if (null == protoRequestInfo) {
            return;
        }

        ModifyRoomInfoRes modifyRoomInfoRes = ModifyRoomInfoRes.parseFrom(data);

        int error = modifyRoomInfoRes.error;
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

    /**
     * Room details changed; talk callback 14 gets the room and, when the reply names the user who
     * changed it and a TalkUser can be built, that user as talkUser.
     */
    private void modifyRoomInfoNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }

        ModifyRoomInfoNtf modifyRoomInfoNtf = ModifyRoomInfoNtf.parseFrom(data);

        RoomInfo roomInfo = modifyRoomInfoNtf.roomInfo;

        if (null == roomInfo) {
            com.zalvovan.Log.w(TAG, "'roomInfo' is null");
            return;
        }

        Talk.TalkRoom talkRoom = makeTalkRoom(roomInfo);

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

    /**
     * Answer to joinChannel (channel action 1) on channel callback 1, carrying the joined
     * channel's world, name and number as a ChannelTalkRoomID.
     */
    private void joinChannelRes(byte[] data, long sequence) throws InvalidProtocolBufferNanoException {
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

/**
 * Channel join notification; channel callback 2 gets the channel ID. Dropped outside state 3 or
 * when the reply has no channel ID.
 */
private void joinChannelNtf(byte[] payload) throws InvalidProtocolBufferNanoException
{
    if (rejectAPI()) {
        return;
    }

    JoinChannelNtf parse = JoinChannelNtf.parseFrom(payload);

    ChannelID channelID = parse.channelId;

    if (channelID == null) {
        Log.w(TAG, "'channelID' is null");
        return;
    }

    ChannelTalk.ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);

    Map<String, Object> params = new HashMap<>();
    params.put("channelTalkRoomID", channelTalkRoomID);

    talkResponse.responseChannelTalk(2, params);
}

/**
 * Channel leave notification; channel callback 4 gets the channel ID, with the same drops as
 * joinChannelNtf.
 */
private void leaveChannelNtf(byte[] payload) throws InvalidProtocolBufferNanoException
{
    if (rejectAPI()) {
        return;
    }

    LeaveChannelNtf parse = LeaveChannelNtf.parseFrom(payload);

    ChannelID channelID = parse.channelId;

    if (channelID == null) {
        Log.w(TAG, "'channelID' is null");
        return;
    }

    ChannelTalk.ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);

    Map<String, Object> params = new HashMap<>();
    params.put("channelTalkRoomID", channelTalkRoomID);

    talkResponse.responseChannelTalk(4, params);
}

/**
 * Copies the five room option flags; a null proto option gives null, so rooms without options
 * carry a null TalkRoomOption.
 */
@Nullable
private Talk.TalkRoom.TalkRoomOption makeTalkRoomOption(RoomInfo.Option roomInfoOption)
{
    if (roomInfoOption == null) {
        return null;
    }

    Talk.TalkRoom.TalkRoomOption talkRoomOption = new Talk.TalkRoom.TalkRoomOption();
    talkRoomOption.setCanJoin(roomInfoOption.canJoin);
    talkRoomOption.setSaveMessage(roomInfoOption.saveMessages);
    talkRoomOption.setSaveJoinInfo(roomInfoOption.saveJoinInfo);
    talkRoomOption.setUseNotification(roomInfoOption.useNotification);
    talkRoomOption.setUsePush(roomInfoOption.usePush);

    return talkRoomOption;
}

/**
 * Builds a TalkRoomID from a proto ID. An empty proto game code is first overwritten with the
 * current gameCode, so the proto itself changes too. Example: tag r1 with game code '' while
 * gameCode is g gives (r1, g); a null proto gives null.
 */
private Talk.TalkRoomID makeTalkRoomID(RoomID roomID)
{
    if (roomID == null) {
        return null;
    }

    Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
    talkRoomID.setRoomTag(roomID.roomTag);
    if (TextUtils.isEmpty(roomID.gameCode)) {
        roomID.gameCode = gameCode;
    }
    talkRoomID.setGameCode(roomID.gameCode);

    return talkRoomID;
}

/**
 * Pairs failure reasons with room IDs by position. Any null or empty array, or arrays of different
 * lengths, give an empty list. Example: reasons [10208, 10210] with IDs [A, null] give one entry,
 * A with reason 10208.
 */
private List<Talk.FailedTalkRoomID> makeFailedTalkRoomIDList(int[] roomReason, RoomID[] failedRoomIDs)
{
    List<Talk.FailedTalkRoomID> failedTalkRoomIDList = new ArrayList<>();
    if (roomReason == null || failedRoomIDs == null || roomReason.length <= 0 ||
            failedRoomIDs.length <= 0 || roomReason.length != failedRoomIDs.length) {
        return failedTalkRoomIDList;
    }

    for (int i = 0; i < roomReason.length; i++) {
        RoomID roomID = failedRoomIDs[i];
        if (roomID == null) {
            continue;
        }

        Talk.TalkRoomID failedRoomID = makeTalkRoomID(roomID);
        int reason = roomReason[i];

        Talk.FailedTalkRoomID failedTalkRoomID = new Talk.FailedTalkRoomID();
        failedTalkRoomID.setTalkRoomID(failedRoomID);
        failedTalkRoomID.setReason(reason);

        failedTalkRoomIDList.add(failedTalkRoomID);
    }

    return failedTalkRoomIDList;
}

/**
 * Converts a proto room. Members that cannot be built (no session array) are left out, and the
 * last message goes through makeTalkMessage, so its blocked flag comes from the local block table
 * rather than blockUserSet.
 */
private Talk.TalkRoom makeTalkRoom(@NonNull RoomInfo roomProto) {
    Talk.TalkRoom talkRoom = new Talk.TalkRoom();

    RoomID roomProtoRoomID = roomProto.roomId;
    Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomProtoRoomID);
    talkRoom.setTalkRoomID(talkRoomID);

    Talk.TalkRoom.TalkRoomOption talkRoomOption = makeTalkRoomOption(roomProto.option);
    talkRoom.setTalkRoomOption(talkRoomOption);

    // 참여중인 유저들에 대한 정보를 가져온다.
    UserInfo[] userInfoArray = roomProto.members;
    List<Talk.TalkUser> memberList = new ArrayList<>();
    if (userInfoArray != null && userInfoArray.length > 0) {
        for (UserInfo userInfo : userInfoArray) {
            Talk.TalkUser talkUser = makeTalkUser(userInfo);
            if (talkUser != null) {
                memberList.add(talkUser);
            }
        }
    }

    // 채팅방의 마지막 메시지를 만든다.
    Message message = roomProto.lastMessage;
    Talk.TalkMessage lastTalkMessage = null;
    if (message != null) {
        lastTalkMessage = makeTalkMessage(message);
    }

    // Scalar fields are copied as they are; a missing proto room ID gives a null TalkRoomID.
    talkRoom.setMaxUserCount(roomProto.maxUserCount);
    talkRoom.setRoomType(roomProto.roomType);
    talkRoom.setRoomName(roomProto.roomName);
    talkRoom.setJoinedMemberList(memberList);
    talkRoom.setWorldID(roomProto.worldId);
    talkRoom.setTransmitType(roomProto.transmitType);
    talkRoom.setExtraData(roomProto.extraData);
    talkRoom.setLastTalkMessage(lastTalkMessage);
    talkRoom.setCreateTimestamp(roomProto.creationTimestamp);

    // setMyInfo is called only when the proto carries this user's join info; newMessageCount
    // becomes the unread count and recvPush the receive-push flag.
    RoomInfo.MyInfo myInfo = roomProto.myInfo;
    if (myInfo != null) {
        Talk.TalkRoom.MyInfo talkMyInfo = new Talk.TalkRoom.MyInfo();
        talkMyInfo.setReceivePush(myInfo.recvPush);
        talkMyInfo.setLastReadMessageIndex(myInfo.lastReadMessageIndex);
        talkMyInfo.setUnreadMessageCount(myInfo.newMessageCount);
        talkMyInfo.setJoinMessageIndex(myInfo.joinMessageIndex);
        talkMyInfo.setJoinTimestamp(myInfo.joinTimestamp);

        talkRoom.setMyInfo(talkMyInfo);
    }

    return talkRoom;
}

/**
 * Converts a joined-room summary, carrying only the room ID, the latest update time and the join
 * time.
 */
private TalkAppSupport.SimpleTalkRoom makeSimpleTalkRoom(@NonNull SimpleRoomInfo simpleRoomInfo) {
    TalkAppSupport.SimpleTalkRoom simpleTalkRoom = new TalkAppSupport.SimpleTalkRoom();

    RoomID roomID = simpleRoomInfo.roomId;
    Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);
    simpleTalkRoom.setTalkRoomID(talkRoomID);

    simpleTalkRoom.setLatestUpdateTime(simpleRoomInfo.updateTime);
    simpleTalkRoom.setJoinTimestamp(simpleRoomInfo.joinTime);

    return simpleTalkRoom;
}

/**
 * Answer to requestJoinedTalkRooms (talk action 10) on talk callback 10; null entries and entries
 * with empty tags are skipped. Both outcomes carry the sequence as int, matching the value the
 * request returned to the caller.
 */
private void getJoinedRoomIdsRes(byte[] payload, long seq) throws InvalidProtocolBufferNanoException
{
    TalkProtoRequestInfo requestInfo = requestInfoMap.remove(seq);
    if (requestInfo == null) {
        return;
    }

    GetJoinedRoomIdsRes parse = GetJoinedRoomIdsRes.parseFrom(payload);
    int error = parse.error;
    Log.v(TAG, "getJoinedRoomIdsRes errorCode : " + error);

    Result result;
    Map<String, Object> params;
    switch (error)
    {
    case 0:
        RoomID[] roomIDs = parse.roomIds;
        List<Talk.TalkRoomID> talkRoomIDList = new ArrayList<>();
        if (roomIDs != null && roomIDs.length > 0) {
            for (RoomID roomID : roomIDs) {
                if (roomID == null) {
                    continue;
                }

                String roomTag = roomID.roomTag;
                if (TextUtils.isEmpty(roomTag)) {
                    continue;
                }

                Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);
                talkRoomIDList.add(talkRoomID);
            }
        }

        result = new Result(0, "Success");

        params = new HashMap<>();
        params.put("result", result);
        params.put("talkRoomIDList", talkRoomIDList);
        params.put("sequence", (int)seq);

        talkResponse.responseTalk(10, params);
        break;
    default:
        String errorMsg = getErrorMessage(error);

        result = new Result(65538, error, errorMsg);

        params = new HashMap<>();
        params.put("result", result);
        params.put("sequence", (int)seq);
        params.put("requestParams", requestInfo.getParams());

        talkResponse.responseTalk(10, params);
    }
}

/**
 * Answer to sendTalkMessage (talk action 7) on talk callback 7. Success needs both the echoed
 * message and the room ID; either missing gives result -1 with the request params and sequence.
 */
private void chatRes(byte[] payload, long seq) throws InvalidProtocolBufferNanoException
{
    TalkProtoRequestInfo requestInfo = requestInfoMap.remove(seq);
    if (requestInfo == null) {
        return;
    }

    ChatRes parse = ChatRes.parseFrom(payload);
    int error = parse.error;
    Log.v(TAG, "chatRes : " + error);

    Result result = null;
    Talk.TalkRoomID talkRoomID;
    Talk.TalkMessage talkingMessage;
    Map<String, Object> params;
    switch (error)
    {
    case 0:
        String errorMsg;
        Message returnedMessage = parse.message;
        if (returnedMessage == null) {
            errorMsg = "'chatRes.message' is null";
            Log.w(TAG, errorMsg);

            result = new Result(-1, errorMsg);

            params = new HashMap<>();
            params.put("result", result);
            params.put("sequence", (int)seq);
            params.put("requestParams", requestInfo.getParams());
            talkResponse.responseTalk(7, params);
            return;
        }

        RoomID roomID = parse.roomId;
        if (roomID == null) {
            errorMsg = "'chatRes.roomId' is null";
            Log.w(TAG, errorMsg);

            result = new Result(-1, errorMsg);

            params = new HashMap<>();
            params.put("result", result);
            params.put("sequence", (int)seq);
            params.put("requestParams", requestInfo.getParams());
            talkResponse.responseTalk(7, params);
            return;
        }

        talkRoomID = makeTalkRoomID(roomID);
        // Real-time conversion: the blocked flag comes from blockUserSet, not from the local
        // history table.
        talkingMessage = makeTalkMessageRealTime(returnedMessage);
        result = new Result(0, "Success");

        params = new HashMap<>();
        params.put("result", result);
        params.put("talkRoomID", talkRoomID);
        params.put("talkMessage", talkingMessage);
        params.put("sequence", (int)seq);

        // 인덱스가 있는 메시지만 저장한다.
        long talkingMessageIndex = talkingMessage.getIndex();
        if (talkingMessageIndex != 0) {
            List<Talk.TalkMessage> talkMessageArrayList = new ArrayList<>();
            talkMessageArrayList.add(talkingMessage);
            talkMessageHelper.insertMessage(talkRoomID, talkMessageArrayList);
        }

        // The numbered message is stored before the listener is told, under the room ID the server
        // returned rather than the one the caller sent.
        talkResponse.responseTalk(7, params);
        break;
    default:
        errorMsg = getErrorMessage(error);

        result = new Result(65538, error, errorMsg);

        params = new HashMap<>();
        params.put("result", result);
        params.put("sequence", (int)seq);
        params.put("requestParams", requestInfo.getParams());
        talkResponse.responseTalk(7, params);
    }
}

/**
 * Answer to sendChannelTalkMessage (channel action 5) on channel callback 5; success also echoes
 * toChannelSet from the reply. Channel messages are not written to the local store.
 */
private void channelChatRes(byte[] payload, long seq) throws InvalidProtocolBufferNanoException
{
    TalkProtoRequestInfo requestInfo = requestInfoMap.remove(seq);
    if (requestInfo == null) {
        return;
    }

    ChannelChatRes parse = ChannelChatRes.parseFrom(payload);
    int error = parse.error;
    Log.v(TAG, "channelChatRes : " + error);

    Result result = null;
    ChannelTalk.ChannelTalkRoomID channelTalkRoomID;
    Talk.TalkMessage talkingMessage;
    boolean isJoinedChannelMsg;
    Map<String, Object> params;
    switch (error)
    {
    case 0:
        String errorMsg;
        Message returnedMessage = parse.message;
        if (returnedMessage == null) {
            errorMsg = "'channelChatRes.message' is null";
            Log.w(TAG, errorMsg);

            result = new Result(-1, errorMsg);

            params = new HashMap<>();
            params.put("result", result);
            params.put("sequence", (int)seq);
            params.put("requestParams", requestInfo.getParams());

            talkResponse.responseChannelTalk(5, params);
            return;
        }

        ChannelID channelID = parse.channelId;
        if (channelID == null) {
            errorMsg = "'channelChatRes.channelId' is null";
            Log.w(TAG, errorMsg);

            result = new Result(-1, errorMsg);

            params = new HashMap<>();
            params.put("result", result);
            params.put("sequence", (int)seq);
            params.put("requestParams", requestInfo.getParams());

            talkResponse.responseChannelTalk(5, params);
            return;
        }

        channelTalkRoomID = makeChannelTalkRoomID(channelID);
        talkingMessage = makeTalkMessageRealTime(returnedMessage);
        isJoinedChannelMsg = parse.toChannelSet;
        result = new Result(0, "Success");

        params = new HashMap<>();
        params.put("result", result);
        params.put("channelTalkRoomID", channelTalkRoomID);
        params.put("toChannelSet", isJoinedChannelMsg);
        params.put("sequence", (int)seq);
        params.put("talkMessage", talkingMessage);

        talkResponse.responseChannelTalk(5, params);
        break;
    default:
        errorMsg = getErrorMessage(error);

        result = new Result(65538, error, errorMsg);

        params = new HashMap<>();
        params.put("result", result);
        params.put("sequence", (int)seq);
        params.put("requestParams", requestInfo.getParams());

        talkResponse.responseChannelTalk(5, params);
    }
}

/**
 * Maps a channel ID to a ChannelTalkRoomID, with the channel name becoming the room tag. The
 * argument must not be null; each caller checks before calling.
 */
@NonNull
private ChannelTalk.ChannelTalkRoomID makeChannelTalkRoomID(@NonNull ChannelID channelID) {
    ChannelTalk.ChannelTalkRoomID channelTalkRoomID = new ChannelTalk.ChannelTalkRoomID();
    channelTalkRoomID.setWorldID(channelID.worldId);
    channelTalkRoomID.setRoomTag(channelID.channelName);
    channelTalkRoomID.setChannelNumber(channelID.channelNo);
    return channelTalkRoomID;
}

/**
 * Converts a listed or stored message: history pages, notice lists, a room's last message and a
 * notice summary. The blocked flag comes from talkDataHelper.isBlockMessage.
 */
private Talk.TalkMessage makeTalkMessage(@NonNull Message messageProto) {
    Talk.TalkMessage talkMessage = new Talk.TalkMessage();
    Talk.TalkUser sender = makeTalkUser(messageProto);

    talkMessage.setTalkUser(sender);
    talkMessage.setMessageType(messageProto.messageType);
    talkMessage.setContentType(messageProto.contentType);
    talkMessage.setExtraData(messageProto.extraData);
    talkMessage.setLang(messageProto.lang);
    talkMessage.setPayload(messageProto.payload);
    talkMessage.setOriginPayload(messageProto.originPayload);
    talkMessage.setTimestamp(messageProto.timestamp);
    talkMessage.setIndex(messageProto.index);
    talkMessage.setBlocked(talkDataHelper.isBlockMessage(talkMessage));

    return talkMessage;
}

/**
 * Converts a live message. It is flagged blocked when the sender's playerID_characterID key is in
 * blockUserSet; otherwise the flag is not touched here.
 */
private Talk.TalkMessage makeTalkMessageRealTime(@NonNull Message messageProto) {
    Talk.TalkMessage talkMessage = new Talk.TalkMessage();
    Talk.TalkUser sender = makeTalkUser(messageProto);

    talkMessage.setTalkUser(sender);
    talkMessage.setMessageType(messageProto.messageType);
    talkMessage.setContentType(messageProto.contentType);
    talkMessage.setExtraData(messageProto.extraData);
    talkMessage.setLang(messageProto.lang);
    talkMessage.setPayload(messageProto.payload);
    talkMessage.setOriginPayload(messageProto.originPayload);
    talkMessage.setTimestamp(messageProto.timestamp);
    talkMessage.setIndex(messageProto.index);
    // Example: sender playerID p1 and characterID c1 form p1_c1; a null characterID forms p1_null,
    // the same text makeTalkUserString gives for that user.
    if (talkMessage.getUser() != null && blockUserSet.contains(talkMessage.getUser().getPlayerID() + "_" + talkMessage.getUser().getCharacterID())) {
        talkMessage.setBlocked(true);
    }
    return talkMessage;
}

/**
 * Key for blockUserSet: player ID, underscore, character ID, with null parts written as null by
 * StringBuilder; a null user gives ''.
 */
private String makeTalkUserString(Talk.TalkUser talkUser) {
    if (talkUser == null) {
        return "";
    }
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(talkUser.getPlayerID())
            .append("_")
            .append(talkUser.getCharacterID());
    return stringBuilder.toString();
}

/**
 * Builds a TalkUser from proto user info, or null when the info or its session array is null.
 * Player ID, character ID and game code are each taken from the first session where that field is
 * non-null; non-empty userInfo.gpid and gameCode replace the player ID and game code.
 */
@Nullable
private Talk.TalkUser makeTalkUser(UserInfo userInfo)
{
    Talk.TalkUser talkUser = null;
    if (userInfo == null) {
        return talkUser;
    }

    SessionInfo[] sessionInfoArray = userInfo.session;
    if (sessionInfoArray == null) {
        return talkUser;
    }

    talkUser = new Talk.TalkUser();

    String firstGC = null;
    String firstPlayerID = null;
    String firstCharacterID = null;
    List<String> sessionIDList = new ArrayList<>();
    List<Talk.TalkSessionInfo> talkSessionInfoList = new ArrayList<>();
    // Example: sessions (g1, p1, null, s1) and (g2, p2, c2, '') with empty gpid give player ID p1,
    // character ID c2, game code g1, session IDs [s1] and two TalkSessionInfo entries.
    for (SessionInfo sessionInfo : sessionInfoArray) {
        if (firstGC == null) {
            firstGC = sessionInfo.gameCode;
        }
        if (firstPlayerID == null) {
            firstPlayerID = sessionInfo.pid;
        }
        if (firstCharacterID == null) {
            firstCharacterID = sessionInfo.cid;
        }
        // Empty session IDs are kept out of the ID list but still get a TalkSessionInfo entry
        // below.
        if (TextUtils.isEmpty(sessionInfo.sid) == false) {
            sessionIDList.add(sessionInfo.sid);
        }
        Talk.TalkSessionInfo talkSessionInfo = new Talk.TalkSessionInfo();
        talkSessionInfo.setGameCode(sessionInfo.gameCode);
        talkSessionInfo.setPlayerID(sessionInfo.pid);
        talkSessionInfo.setCharacterID(sessionInfo.cid);
        talkSessionInfo.setSessionID(sessionInfo.sid);
        talkSessionInfo.setWorldID(sessionInfo.wid);
        talkSessionInfoList.add(talkSessionInfo);
    }

    // A non-empty gpid wins over the first session's player ID; makeUserInfo in turn sends the
    // player ID back as gpid.
    String pid = firstPlayerID;
    if (TextUtils.isEmpty(userInfo.gpid) == false) {
        pid = userInfo.gpid;
    }

    String gc = firstGC;
    if (TextUtils.isEmpty(userInfo.gameCode) == false) {
        gc = userInfo.gameCode;
    }

    talkUser.setPlayerID(pid);
    talkUser.setCharacterID(firstCharacterID);
    talkUser.setGameCode(gc);
    talkUser.setSessionIDList(sessionIDList);
    talkUser.setExtraData(userInfo.extraData);
    talkUser.setType(userInfo.type);
    talkUser.setSessionInfoList(talkSessionInfoList);

    return talkUser;
}

/**
 * Sender of a message, taken from its user field; a null message or user gives null.
 */
@Nullable
private Talk.TalkUser makeTalkUser(Message messageProto) {
    if (messageProto == null) {
        return null;
    }

    return makeTalkUser(messageProto.user);
}

/**
 * Notice pushed to this user; talk callback 9 gets the message, the notice type and whichever of
 * channel ID or room ID is present. Dropped outside state 3 or when there is no message.
 */
private void notificationNtf(byte[] payload) throws InvalidProtocolBufferNanoException
{
    if (rejectAPI()) {
        return;
    }

    NotificationNtf parse = NotificationNtf.parseFrom(payload);

    Message message = parse.message;
    if (message == null) {
        Log.w(TAG, "'message' is null");
        return;
    }

    int noticeType = parse.notificationType;
    Talk.TalkMessage talkMessage = makeTalkMessageRealTime(message);

    ChannelID channelID = parse.channelId;
    ChannelTalk.ChannelTalkRoomID channelTalkRoomID = null;
    if (channelID != null) {
        channelTalkRoomID = makeChannelTalkRoomID(channelID);
    }

    RoomID roomID = parse.roomId;
    Talk.TalkRoomID talkRoomID = null;
    if (roomID != null) {
        talkRoomID = makeTalkRoomID(roomID);
    }

    Map<String, Object> params = new HashMap<>();
    params.put("talkMessage", talkMessage);
    params.put("noticeType", noticeType);
    if (channelTalkRoomID != null) {
        params.put("channelTalkRoomID", channelTalkRoomID);
    }
    if (talkRoomID != null) {
        params.put("talkRoomID", talkRoomID);
    }

    // 인덱스가 있는 메시지만 저장한다.
    long talkingMessageIndex = talkMessage.getIndex();
    if (talkingMessageIndex != 0L) {
        List<Talk.TalkMessage> talkMessageArrayList = new ArrayList<>();
        talkMessageArrayList.add(talkMessage);
        // Numbered notices are stored under playerID, characterID and notice type, the same keys
        // requestNoticeMessages reads with.
        talkMessageHelper.insertNoticeMessage(playerID, characterID, noticeType, talkMessageArrayList);
    }

    talkResponse.responseTalk(9, params);
}
    
    /**
     * Room message from another session, on talk callback 8. Dropped outside state 3, without room
     * ID, message or sender, when this session's ID is unknown, or when the sender's sessions
     * include this one.
     */
    private void chatNtf(byte [] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }

        ChatNtf responseChatNtf = ChatNtf.parseFrom(bytes);
        com.zalvovan.Log.v(TAG, "chatNtf : " + responseChatNtf);

        Talk.TalkRoomID talkRoomID;
        Talk.TalkMessage talkMessage;
        Talk.TalkUser talkUser;
        String mySessionID;

        RoomID roomID = responseChatNtf.roomId;
        if (roomID == null) {
            com.zalvovan.Log.w(TAG, "'roomID' is null");
            return;
        }

        {
            Message message = responseChatNtf.message;
            if (message == null) {
                com.zalvovan.Log.w(TAG, "'message' is null");
                return;
            }

            talkRoomID = makeTalkRoomID(roomID);
            talkMessage = makeTalkMessageRealTime(message);
            talkUser = talkMessage.getUser();
            if (talkUser == null) {
                com.zalvovan.Log.w(TAG, "'talkUser' is null");
                return;
            }
        }

        mySessionID = getMySessionID();
        if (TextUtils.isEmpty(mySessionID)) {
            com.zalvovan.Log.w(TAG, "'mySessionID' is null or empty");
            return;
        }

        // Own messages are answered through chatRes, which also stores them, so a notification
        // carrying this session's ID is neither delivered nor stored again.
        List<String> sessionIDList = talkUser.getSessionIDList();
        if (sessionIDList.contains(mySessionID)) {
            com.zalvovan.Log.v(TAG, "ignore message. cause of mine");
            return;
        }

        Map<String, Object> response = new HashMap<>();
        response.put("talkRoomID", talkRoomID);
        response.put("talkMessage", talkMessage);

        /*
            saveMessage to database
         */
        if (talkMessage.getIndex() != 0) {
            List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
            talkMessageList.add(talkMessage);
            talkMessageHelper.insertMessage(talkRoomID, talkMessageList);
        }

        talkResponse.responseTalk(8, response);
    }

    /**
     * Converts proto target filters to properties. propertyType 0 gives a key-only property;
     * otherwise valueType 0 string, 1 int, 2 long and 3 boolean, with other value types logged and
     * skipped. Null input gives an empty list; getPropertyArray builds the reverse.
     */
    private List<com.zalvovan.TCPSession.Property> makeSessionPropertyList(SessionProperty[] sessionProperties) {
        List<com.zalvovan.TCPSession.Property> propertyList = new ArrayList<>();

        if (sessionProperties != null) {
            for (SessionProperty sessionProperty : sessionProperties) {
                com.zalvovan.TCPSession.Property property = null;
                int propertyType = sessionProperty.propertyType;
                // property type 0 carries only a key
                if (propertyType == 0) {
                    property = new com.zalvovan.TCPSession.KeyOnlyProperty(sessionProperty.key);
                    propertyList.add(property);
                }
                else {
                    int valueType = sessionProperty.valueType;
                    if (valueType == 0) {
                        property = new com.zalvovan.TCPSession.StringProperty(sessionProperty.key, sessionProperty.stringValue);
                        propertyList.add(property);
                    }
                    else if (valueType == 3) {
                        property = new com.zalvovan.TCPSession.BooleanProperty(sessionProperty.key, sessionProperty.boolenValue);
                        propertyList.add(property);
                    }
                    else if (valueType == 1) {
                        property = new com.zalvovan.TCPSession.IntProperty(sessionProperty.key, sessionProperty.intValue);
                        propertyList.add(property);
                    }
                    else if (valueType == 2) {
                        property = new com.zalvovan.TCPSession.LongProperty(sessionProperty.key, sessionProperty.longValue);
                        propertyList.add(property);
                    }
                    else {
                        com.zalvovan.Log.w(TAG, "Unknown type : " + valueType);
                    }
                }
            }
        }

        return propertyList;
    }

    /**
     * Channel message from another session, on channel callback 6 with the channel, toChannelSet,
     * the target filter as properties and the message. Besides the chatNtf drops, it is dropped
     * when the channel name is empty.
     */
    private void channelChatNtf(byte [] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }

        ChannelChatNtf responseChannelChatNtf = ChannelChatNtf.parseFrom(bytes);
        com.zalvovan.Log.v(TAG, "channelChatNtf : " + responseChannelChatNtf);

        Talk.TalkMessage talkMessage;
        Talk.TalkUser talkUser;
        String mySessionID;

        Message message = responseChannelChatNtf.message;
        if (message == null) {
            com.zalvovan.Log.w(TAG, "message is null");
            return;
        }

        ChannelTalk.ChannelTalkRoomID channelTalkRoomID;
        boolean toChannelSet;
        {
            ChannelID channelID = responseChannelChatNtf.channelId;
            if (channelID == null) {
                com.zalvovan.Log.w(TAG, "channelID is null");
                return;
            }

            String channelName = channelID.channelName;
            if (TextUtils.isEmpty(channelName)) {
                com.zalvovan.Log.w(TAG, "'roomTag' is null or empty");
                return;
            }

            toChannelSet = responseChannelChatNtf.toChannelSet;
            channelTalkRoomID = makeChannelTalkRoomID(channelID);
        }

        // Converted only after the channel checks, so a message for a nameless channel is
        // discarded without building it.
        talkMessage = makeTalkMessageRealTime(message);

        {
            talkUser = talkMessage.getUser();
            if (talkUser == null) {
                com.zalvovan.Log.w(TAG, "'talkMessage.user' is null");
                return;
            }
        }

        mySessionID = getMySessionID();
        if (TextUtils.isEmpty(mySessionID)) {
            com.zalvovan.Log.w(TAG, "'mySessionID' is null or empty");
            return;
        }

        List<String> sessionIDList = talkUser.getSessionIDList();
        if (sessionIDList.contains(mySessionID)) {
            com.zalvovan.Log.v(TAG, "ignore message. cause of mine");
            return;
        }

        Map<String, Object> response = new HashMap<>();

        response.put("channelTalkRoomID", channelTalkRoomID);
        response.put("toChannelSet", toChannelSet);
        response.put("propertyList", makeSessionPropertyList(responseChannelChatNtf.targetFilter));
        response.put("talkMessage", talkMessage);

        talkResponse.responseChannelTalk(6, response);
    }

    /**
     * Answer to leaveChannel (channel action 3) on channel callback 3; success carries the channel
     * ID but not the request params.
     */
    private void leaveChannelRes(byte bytes[], long sequenceNumber) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequenceNumber);
        if (requestInfo == null) {
            return;
        }

        LeaveChannelRes leaveChannelRes = LeaveChannelRes.parseFrom(bytes);
        int errorCode = leaveChannelRes.error;
        com.zalvovan.Log.v(TAG, "leaveChannelRes : " + errorCode);

        switch (errorCode) {
            case 0: {
                ChannelID channelID = leaveChannelRes.channelId;
                if (channelID == null) {
                    com.zalvovan.Result result = new com.zalvovan.Result(-1, "'leaveChannelRes.channelId' is null");

                    final Map<String, Object> response = new HashMap<>();
                    response.put("result", result);
                    response.put("requestParams", requestInfo.getParams());
                    talkResponse.responseChannelTalk(3, response);
                    return;
                }

                ChannelTalk.ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);

                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);
                response.put("channelTalkRoomID", channelTalkRoomID);

                talkResponse.responseChannelTalk(3, response);
                break;
            }

            default: {
                com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);
                response.put("requestParams", requestInfo.getParams());
                talkResponse.responseChannelTalk(3, response);
                break;
            }
        }
    }

    /**
     * Pairs failure reasons with users by position, under the same rules as
     * makeFailedTalkRoomIDList. A user without sessions still gives an entry, with a null
     * TalkUser.
     */
    private List<Talk.FailedTalkUser> makeFailedRequestTalkUserList(int failedReason[], UserInfo failedUser[]) {
        List<Talk.FailedTalkUser> failedRequestTalkUserList = new ArrayList<>();

        if (failedReason != null && failedUser != null) {
            if (failedReason.length > 0 && failedUser.length > 0) {
                if (failedReason.length == failedUser.length) {
                    for (int i = 0; i < failedReason.length; ++i) {
                        UserInfo userInfo = failedUser[i];
                        if (userInfo == null) {
                            continue;
                        }

                        Talk.TalkUser talkUser = makeTalkUser(userInfo);
                        int reason = failedReason[i];

                        Talk.FailedTalkUser failedTalkUser = new Talk.FailedTalkUser();
                        failedTalkUser.setTalkUser(talkUser);
                        failedTalkUser.setReason(reason);

                        failedRequestTalkUserList.add(failedTalkUser);
                    }
                }
            }
        }

        return failedRequestTalkUserList;
    }

    /**
     * Answer to join (talk action 3) on talk callback 3: the joined room and the users the server
     * could not add, with their reasons.
     */
    private void joinRoomRes(byte [] bytes, long sequenceNumber) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequenceNumber);
        if (requestInfo == null) {
            return;
        }

        JoinRoomRes joinRoomRes = JoinRoomRes.parseFrom(bytes);
        int errorCode = joinRoomRes.error;
        com.zalvovan.Log.v(TAG, "errorCode : " + errorCode);

        switch (errorCode) {
            case 0: {
                RoomInfo roomInfo = joinRoomRes.roomInfo;
                if (roomInfo == null) {
                    com.zalvovan.Result result = new com.zalvovan.Result(-1, "'joinRoomRes.roomInfo' is null");

                    final Map<String, Object> response = new HashMap<>();
                    response.put("result", result);
                    response.put("requestParams", requestInfo.getParams());
                    talkResponse.responseTalk(3, response);
                    return;
                }

                Talk.TalkRoom talkRoom = makeTalkRoom(roomInfo);

                List<Talk.FailedTalkUser> failedTalkUserList = makeFailedRequestTalkUserList(joinRoomRes.failedReason, joinRoomRes.failedUser);

                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);
                response.put("talkRoom", talkRoom);
                response.put("failedTalkUserList", failedTalkUserList);

                talkResponse.responseTalk(3, response);
                break;
            }

            default: {
                com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);
                response.put("requestParams", requestInfo.getParams());
                talkResponse.responseTalk(3, response);
                break;
            }
        }
    }

    /**
     * Answer to respond (talk action 18) on talk callback 18. Only the error code is read from the
     * reply, so success echoes talkRoomID and talkUser from the saved request params, null when
     * the caller left them out.
     */
    private void respondInvitationRes(byte [] bytes, long sequenceNumber) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequenceNumber);
        if (requestInfo == null) {
            return;
        }

        RespondInvitationRes respondInviteRes = RespondInvitationRes.parseFrom(bytes);
        int errorCode = respondInviteRes.error;
        com.zalvovan.Log.v(TAG, "errorCode : " + errorCode);

        switch (errorCode) {
            case 0: {
                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);

                Map<String, Object> requestParams = requestInfo.getParams();
                response.put("talkRoomID", requestParams.get("talkRoomID"));
                response.put("talkUser", requestParams.get("talkUser"));

                talkResponse.responseTalk(18, response);
                break;
            }

            default: {
                com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);
                response.put("requestParams", requestInfo.getParams());
                talkResponse.responseTalk(18, response);
                break;
            }
        }
    }

    /**
     * Someone left a room; talk callback 6 gets the room ID, the leave message, the reason code
     * and, when present, the acting user. Room ID and message are required, and a numbered message
     * is stored.
     */
    private void leaveRoomNtf(byte [] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }

        Talk.TalkRoomID talkRoomID;
        Talk.TalkMessage talkMessage;
        int reason;
        Talk.TalkUser talkActor;

        LeaveRoomNtf leaveRoomNtf = LeaveRoomNtf.parseFrom(bytes);

        RoomID roomID = leaveRoomNtf.roomId;
        if (roomID == null) {
            com.zalvovan.Log.w(TAG, "'leaveRoomNtf.roomId' is null");
            return;
        }

        Message message = leaveRoomNtf.message;
        if (message == null) {
            com.zalvovan.Log.w(TAG, "'leaveRoomNtf.message' is null");
            return;
        }

        talkRoomID = makeTalkRoomID(roomID);

        talkMessage = makeTalkMessageRealTime(message);

        reason = leaveRoomNtf.reason;

        UserInfo actor = leaveRoomNtf.actor;
        talkActor = (actor != null) ? makeTalkUser(actor) : null;

        Map<String, Object> response = new HashMap<>();
        response.put("talkRoomID", talkRoomID);
        response.put("talkMessage", talkMessage);
        response.put("reason", reason);

        if (talkActor != null) {
            response.put("talkUser", talkActor);
        }

        /*
            saveMessage to database
         */
        if (talkMessage.getIndex() != 0) {
            List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
            talkMessageList.add(talkMessage);
            talkMessageHelper.insertMessage(talkRoomID, talkMessageList);
        }

        talkResponse.responseTalk(6, response);
    }

    /**
     * Sign-out replies serve two roles. If signInResMap holds the sequence, this sign-out ended a
     * failed sign-in and the parked failure map goes to session callback 1, whatever this reply's
     * code. Otherwise it answers disconnect on session callback 3.
     */
    private void signOutRes(byte [] bytes, long sequenceNumber) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequenceNumber);
        if (requestInfo == null) {
            return;
        }

        SignOutRes signOutRes = SignOutRes.parseFrom(bytes);
        int errorCode = signOutRes.error;
        com.zalvovan.Log.v(TAG, "signOutRes : " + errorCode);

        if (signInResMap.containsKey(sequenceNumber)) {
            // Both cases do the same: the parked map already holds the failure, and the request
            // params are added so the caller gets its connect parameters back.
            switch (errorCode) {
                case 0: {
                    Map<String, Object> response = (Map<String, Object>) signInResMap.get(sequenceNumber);
                    response.put("requestParams", requestInfo.getParams());
                    signInResMap.remove(sequenceNumber);
                    talkResponse.responseTalkSession(1, response);
                    break;
                }

                default: {
                    Map<String, Object> response = (Map<String, Object>) signInResMap.get(sequenceNumber);
                    response.put("requestParams", requestInfo.getParams());
                    signInResMap.remove(sequenceNumber);
                    talkResponse.responseTalkSession(1, response);
                    break;
                }
            }
            return;
        }

        switch (errorCode) {
            case 0: {
                // A successful sign-out drops all scheduled timeouts before any callback runs.
                initTimeOutTimer();

                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);
                talkResponse.responseTalkSession(3, response);

                // State moves to 2 once, after callback 3, with reason 0; a later repeat in state
                // 2 sends no state callback.
                if (2 != talkSessionState) {
                    talkSessionState = 2;

                    Map<String, Object> stateChanged = new HashMap<>();
                    stateChanged.put("state", talkSessionState);
                    stateChanged.put("reason", 0);
                    talkResponse.responseTalkSession(5, stateChanged);
                }

                break;
            }

            default: {
                com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);
                response.put("requestParams", requestInfo.getParams());
                talkResponse.responseTalkSession(3, response);
                break;
            }
        }
    }

    /**
     * Another session of this user signed out; session callback 4 gets its session ID.
     */
    private void signOutNtf(byte [] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }

        SignOutNtf signOutNtf = SignOutNtf.parseFrom(bytes);
        SessionInfo sessionInfo = signOutNtf.others;
        if (sessionInfo == null) {
            com.zalvovan.Log.w(TAG, "'sessionInfo' is null");
            return;
        }

        String sessionID = sessionInfo.sid;
        if (TextUtils.isEmpty(sessionID)) {
            com.zalvovan.Log.w(TAG, "'sessionInfo.sid is null");
            return;
        }

        Map<String, Object> response = new HashMap<>();
        response.put("sessionID", sessionID);
        talkResponse.responseTalkSession(4, response);
    }

    /**
     * Answer to create (talk action 1) on talk callback 1, with the new room and the invitees the
     * server could not add.
     */
    private void createRoomRes(byte [] bytes, long sequenceNumber) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequenceNumber);
        if (requestInfo == null) {
            return;
        }

        Talk.TalkRoom talkRoom;

        CreateRoomRes createRoomRes = CreateRoomRes.parseFrom(bytes);
        int errorCode = createRoomRes.error;
        com.zalvovan.Log.v(TAG, "createRoomRes : " + errorCode);

        switch (errorCode) {
            case 0: {
                RoomInfo roomInfo = createRoomRes.roomInfo;
                if (roomInfo == null) {
                    com.zalvovan.Result result = new com.zalvovan.Result(-1, "'createRoomRes.roomInfo' is null");

                    final Map<String, Object> response = new HashMap<>();
                    response.put("result", result);
                    response.put("requestParams", requestInfo.getParams());
                    talkResponse.responseTalk(1, response);
                    return;
                }

                talkRoom = makeTalkRoom(roomInfo);
                List<Talk.FailedTalkUser> failedTalkUserList = makeFailedRequestTalkUserList(createRoomRes.failedReason, createRoomRes.failedUser);

                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);
                response.put("talkRoom", talkRoom);
                response.put("failedTalkUserList", failedTalkUserList);

                talkResponse.responseTalk(1, response);
                break;
            }

            default: {
                com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);
                response.put("requestParams", requestInfo.getParams());
                talkResponse.responseTalk(1, response);
                break;
            }
        }
    }

    /**
     * Answer to modifyMyInfo (talk action 15) on talk callback 15 with the room as the server
     * returns it after the change.
     */
    private void modifyJoinInfoRes(byte [] bytes, long sequenceNumber) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequenceNumber);
        if (requestInfo == null) {
            return;
        }

        Talk.TalkRoom talkRoom;

        ModifyJoinInfoRes modifyJoinInfoRes = ModifyJoinInfoRes.parseFrom(bytes);
        int errorCode = modifyJoinInfoRes.error;
        com.zalvovan.Log.v(TAG, "modifyJoinInfoRes : " + errorCode);

        switch (errorCode) {
            case 0: {
                RoomInfo roomInfo = modifyJoinInfoRes.roomInfo;
                if (roomInfo == null) {
                    com.zalvovan.Result result = new com.zalvovan.Result(-1, "'modifyJoinInfoRes.roomInfo' is null");

                    Map<String, Object> response = new HashMap<>();
                    response.put("result", result);
                    response.put("requestParams", requestInfo.getParams());
                    talkResponse.responseTalk(15, response);
                    return;
                }

                talkRoom = makeTalkRoom(roomInfo);

                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);
                response.put("talkRoom", talkRoom);

                talkResponse.responseTalk(15, response);
                break;
            }

            default: {
                com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);
                response.put("requestParams", requestInfo.getParams());
                talkResponse.responseTalk(15, response);
                break;
            }
        }
    }

    /**
     * World message from another session, on world callback 2 with the target filter as
     * properties. Unlike room messages, world messages are not stored.
     */
    private void worldChatNtf(byte[] responseData) throws InvalidProtocolBufferNanoException {
        if (rejectAPI())
            return;

        WorldChatNtf worldChatNtf = WorldChatNtf.parseFrom(responseData);
        Message message = worldChatNtf.message;
        if (message == null) {
            Log.w(TAG, "'message' is null");
            return;
        }

        Talk.TalkMessage talkMessage = makeTalkMessageRealTime(message);

        // The sender is built again from the proto message; it is the same user
        // makeTalkMessageRealTime attached to talkMessage.
        Talk.TalkUser talkUser = makeTalkUser(message);
        if (talkUser == null) {
            Log.w(TAG, "'talkProfile' is null");
            return;
        }

        String mySessionID = getMySessionID();
        if (TextUtils.isEmpty(mySessionID)) {
            Log.w(TAG, "'mySessionID' is null or empty");
            return;
        }

        List<String> sessionIDList = talkUser.getSessionIDList();
        if (sessionIDList.contains(mySessionID)) {
            Log.v(TAG, "ignore message. cause of mine");
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("propertyList", makeSessionPropertyList(worldChatNtf.targetFilter));
        params.put("talkMessage", talkMessage);
        talkResponse.responseWorldTalk(2, params);
    }

    /**
     * Answer to sendWorldTalkMessage on world callback 1. Every outcome carries the sequence; only
     * failures carry the request params.
     */
    private void worldChatRes(byte[] responseData, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
        if (requestInfo == null)
            return;

        WorldChatRes worldChatRes = WorldChatRes.parseFrom(responseData);
        int errorCode = worldChatRes.error;
        Log.v(TAG, "worldChatRes : " + errorCode);

        Map<String, Object> params = new HashMap<String, Object>();

        switch (errorCode) {
            case 0:
                Message message = worldChatRes.message;
                if (message == null) {
                    String errorMessage = "'worldChatRes.message' is null";
                    Log.w(TAG, errorMessage);
                    params.put("result", new com.zalvovan.Result(-1, errorMessage));
                    params.put("requestParams", requestInfo.getParams());
                } else {
                    Talk.TalkMessage talkMessage = makeTalkMessageRealTime(message);
                    params.put("result", new com.zalvovan.Result(0, "Success"));
                    params.put("talkMessage", talkMessage);
                }
                break;

            default:
                params.put("result", new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode)));
                params.put("requestParams", requestInfo.getParams());
                break;
        }
        params.put("sequence", (int)sequence);
        talkResponse.responseWorldTalk(1, params);
    }

    /**
     * Answer to requestJoinedChannelTalkRooms (channel action 7) on channel callback 7; null
     * channel entries are skipped.
     */
    private void getJoinedChannelsRes(byte[] responseData, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
        if (requestInfo == null)
            return;

        GetJoinedChannelsRes res = GetJoinedChannelsRes.parseFrom(responseData);
        int errorCode = res.error;
        Log.v(TAG, "getJoinedChannelsRes : " + errorCode);

        Map<String, Object> params = new HashMap<String, Object>();
        switch (errorCode) {
            case 0: {
                ChannelID[] channels = res.channels;
                List<ChannelTalk.ChannelTalkRoomID> channelTalkRoomIDList = new ArrayList<>();
                if (channels != null && channels.length > 0) {
                    for (ChannelID channelID : channels) {
                        if (channelID == null)
                            continue;
                        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);
                        channelTalkRoomIDList.add(channelTalkRoomID);
                    }
                }
                params.put("result", new com.zalvovan.Result(0, "Success"));
                params.put("channelTalkRoomIDList", channelTalkRoomIDList);
                params.put("sequence", (int)sequence);
                talkResponse.responseChannelTalk(7, params);
                break;
            }
            default:
                params.put("result", new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode)));
                params.put("sequence", (int)sequence);
                params.put("requestParams", requestInfo.getParams());
                talkResponse.responseChannelTalk(7, params);
                break;
        }
    }

    /**
     * Room creation notification; talk callback 2 gets the room and, when present, the creating
     * user.
     */
    private void createRoomNtf(byte[] responseData) throws InvalidProtocolBufferNanoException {
        if (rejectAPI())
            return;

        CreateRoomNtf createRoomNtf = CreateRoomNtf.parseFrom(responseData);
        RoomInfo roomInfo = createRoomNtf.roomInfo;
        if (roomInfo == null) {
            Log.w(TAG, "'roomInfo' is null");
            return;
        }

        Talk.TalkRoom talkRoom = makeTalkRoom(roomInfo);

        UserInfo actor = createRoomNtf.actor;
        Talk.TalkUser talkUser = null;
        if (actor != null)
            talkUser = makeTalkUser(actor);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("talkRoom", talkRoom);
        if (talkUser != null)
            params.put("talkUser", talkUser);

        talkResponse.responseTalk(2, params);
    }

    /**
     * Room join notification on talk callback 4 with the room, the join message and the acting
     * user. Room info and message are both required, and a numbered message is stored under the
     * room's own ID.
     */
    private void joinRoomNtf(byte[] responseData) throws InvalidProtocolBufferNanoException {
        if (rejectAPI())
            return;

        JoinRoomNtf joinRoomNtf = JoinRoomNtf.parseFrom(responseData);
        RoomInfo roomInfo = joinRoomNtf.roomInfo;
        if (roomInfo == null) {
            Log.w(TAG, "'roomInfo' is null");
            return;
        }
        Message message = joinRoomNtf.message;
        if (message == null) {
            Log.w(TAG, "'message' is null");
            return;
        }

        Talk.TalkRoom talkRoom = makeTalkRoom(roomInfo);
        Talk.TalkMessage talkMessage = makeTalkMessageRealTime(message);
        Talk.TalkUser talkUser = null;
        UserInfo actor = joinRoomNtf.actor;
        if (actor != null)
            talkUser = makeTalkUser(actor);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("talkRoom", talkRoom);
        params.put("talkMessage", talkMessage);
        if (talkUser != null)
            params.put("talkUser", talkUser);

        if (talkMessage.getIndex() != 0) {
            List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
            talkMessageList.add(talkMessage);
            talkMessageHelper.insertMessage(talkRoom.getTalkRoomID(), talkMessageList);
        }

        talkResponse.responseTalk(4, params);
    }

    /**
     * Invitation answered, on talk callback 19 with accept, the room ID and the optional message.
     * The room ID is required; the message is not.
     */
    private void respondInvitationNtf(byte[] responseData) throws InvalidProtocolBufferNanoException {
        if (rejectAPI())
            return;

        RespondInvitationNtf respondInvitationNtf = RespondInvitationNtf.parseFrom(responseData);
        boolean accept = respondInvitationNtf.accept;
        Message message = respondInvitationNtf.message;
        Talk.TalkMessage talkMessage = null;
        if (message != null)
            talkMessage = makeTalkMessageRealTime(message);
        RoomID roomID = respondInvitationNtf.roomId;
        if (roomID == null) {
            Log.w(TAG, "'roomID' is null");
            return;
        }

        Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("accept", accept);
        if (talkMessage != null)
            params.put("talkMessage", talkMessage);
        params.put("talkRoomID", talkRoomID);

        talkResponse.responseTalk(19, params);
    }

    /**
     * Invitation received, on talk callback 17 with the room ID and the invitation message, both
     * required.
     */
    private void inviteNtf(byte[] responseData) throws InvalidProtocolBufferNanoException {
        if (rejectAPI())
            return;

        InviteNtf inviteNtf = InviteNtf.parseFrom(responseData);
        RoomID roomID = inviteNtf.roomId;
        if (roomID == null) {
            Log.w(TAG, "'roomID' is null");
            return;
        }

        Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);

        Message message = inviteNtf.message;
        if (message == null) {
            Log.w(TAG, "'inviteNtf.message' is null");
            return;
        }

        Talk.TalkMessage talkMessage = makeTalkMessageRealTime(message);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("talkRoomID", talkRoomID);
        params.put("talkMessage", talkMessage);

        talkResponse.responseTalk(17, params);
    }

    /**
     * Answer to invite (talk action 16) on talk callback 16. Users the invitation did not reach
     * are listed in both outcomes; success adds the caller's talkRoomID from the request params.
     */
    private void inviteRes(byte[] responseData, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
        if (requestInfo == null)
            return;

        InviteRes inviteRes = InviteRes.parseFrom(responseData);
        int errorCode = inviteRes.error;
        Log.v(TAG, "inviteRes : " + errorCode);

        UserInfo[] unsent = inviteRes.unsent;
        List<Talk.TalkUser> talkUserList = new ArrayList<>();
        if (unsent != null && unsent.length > 0) {
            for (UserInfo userInfo : unsent) {
                Talk.TalkUser talkUser = makeTalkUser(userInfo);
                if (talkUser != null)
                    talkUserList.add(talkUser);
            }
        }

        Map<String, Object> params = new HashMap<String, Object>();
        switch (errorCode) {
            case 0:
                params.put("result", new com.zalvovan.Result(0, "Success"));
                params.put("talkUserList", talkUserList);
                params.put("talkRoomID", requestInfo.getParams().get("talkRoomID"));
                break;

            default:
                params.put("result", new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode)));
                params.put("talkUserList", talkUserList);
                params.put("requestParams", requestInfo.getParams());
                break;
        }
        talkResponse.responseTalk(16, params);
    }

    /**
     * Server reply for room history, reached either by a direct request (index 0 or less) or by
     * the server fallback after a failed local read, whose params were parked in
     * requestTalkMessages. On success every returned message is stored; a direct request is
     * answered here on talk callback 12, while a fallback re-reads the local store and
     * onReadMessage answers.
     */
    private void getMessagesRes(byte[] responseData, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo;
        GetMessagesRes getMessagesRes = GetMessagesRes.parseFrom(responseData);
        int errorCode = getMessagesRes.error;
        Log.v(TAG, "getMessagesRes : " + errorCode);

        // Taken out before the error check, so a failed fallback is reported once and not retried.
        Map<String, Object> requestTalkMessage = null;
        if (requestTalkMessages.containsKey(sequence)) {
            requestTalkMessage = requestTalkMessages.remove(sequence);
        }

        switch (errorCode) {
            case 0:
                RoomID roomID = getMessagesRes.roomId;
                if (roomID == null) {
                    // Only branches that answer now remove the pending entry; the fallback branch
                    // leaves it for onReadMessage to claim.
                    requestInfo = requestInfoMap.remove(sequence);
                    if (requestInfo == null)
                        return;

                    String errorMessage = "'getMessagesRes.roomId' is null";
                    Log.w(TAG, errorMessage);

                    Map<String, Object> params = new HashMap<>();
                    params.put("result", new com.zalvovan.Result(-1, errorMessage));
                    params.put("sequence", (int)sequence);
                    params.put("requestParams", requestInfo.getParams());
                    talkResponse.responseTalk(12, params);
                    return;
                }
                Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);

                List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
                Message[] messages = getMessagesRes.messages;
                if (messages != null && messages.length > 0) {
                    for (Message message : messages) {
                        Talk.TalkMessage talkMessage = makeTalkMessage(message);
                        talkMessageList.add(talkMessage);
                    }
                }

                // Stored even when empty or when answering a fallback, so the re-read below can
                // find these messages.
                talkMessageHelper.insertMessage(talkRoomID, talkMessageList);
                // A saved read request is answered by reading the stored messages again
                if (requestTalkMessage != null) {
                    // Defaults used when a key is absent, holds null, or has an unexpected type:
                    // index 0, count 0, forwardOrder false, originMessage false.
                    long index = 0L;
                    int count = 0;
                    Boolean forwardOrder = false;
                    Boolean originMessage = false;

                    if (requestTalkMessage != null) {
                        if (requestTalkMessage.containsKey("index")) {
                            try {
                                Object indexObject = requestTalkMessage.get("index");
                                if (indexObject != null)
                                    index = (long)indexObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "index is not long");
                            }
                        }
                        if (requestTalkMessage.containsKey("count")) {
                            try {
                                Object countObject = requestTalkMessage.get("count");
                                if (countObject != null)
                                    count = (int)countObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "index is not int");
                            }
                        }
                        if (requestTalkMessage.containsKey("forwardOrder")) {
                            try {
                                Object forwardOrderObject = requestTalkMessage.get("forwardOrder");
                                if (forwardOrderObject != null)
                                    forwardOrder = (boolean)forwardOrderObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "forwardOrder is not boolean");
                            }
                        }
                        if (requestTalkMessage.containsKey("originMessage")) {
                            try {
                                Object originMessageObject = requestTalkMessage.get("originMessage");
                                if (originMessageObject != null)
                                    originMessage = (boolean)originMessageObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "originMessage is not boolean");
                            }
                        }
                    }

                    // The flag passed as false here is passed as true when requestTalkMessages
                    // starts a local read; the result again arrives in onReadMessage under the
                    // same sequence.
                    talkMessageHelper.readMessage(talkRoomID, index, count, forwardOrder, originMessage, false, sequence);
                } else {
                    requestInfo = requestInfoMap.remove(sequence);
                    if (requestInfo == null)
                        return;

                    Map<String, Object> params = new HashMap<>();
                    params.put("result", new com.zalvovan.Result(0, "Success"));
                    params.put("talkRoomID", talkRoomID);
                    params.put("talkMessageList", talkMessageList);
                    params.put("sequence", (int)sequence);
                    talkResponse.responseTalk(12, params);
                }
                break;

            default:
                requestInfo = requestInfoMap.remove(sequence);
                if (requestInfo == null)
                    return;

                Map<String, Object> params = new HashMap<>();
                params.put("result", new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode)));
                params.put("sequence", (int)sequence);
                params.put("requestParams", requestInfo.getParams());
                talkResponse.responseTalk(12, params);
                break;
        }
    }

    /**
     * Answer to requestTalkRoomDetails (talk action 11) on talk callback 11, with the rooms found
     * and the room IDs that failed, each with its reason.
     */
    private void getRoomInfoRes(byte[] responseData, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
        if (requestInfo == null)
            return;

        GetRoomInfoRes getRoomInfoRes = GetRoomInfoRes.parseFrom(responseData);
        int errorCode = getRoomInfoRes.error;
        Log.v(TAG, "getRoomInfoRes : " + errorCode);

        Map<String, Object> params = new HashMap<String, Object>();
        switch (errorCode) {
            case 0:
                List<Talk.TalkRoom> talkRoomList = new ArrayList<>();
                RoomInfo[] roomInfo = getRoomInfoRes.roomInfo;
                if (roomInfo != null) {
                    for (RoomInfo info : roomInfo) {
                        if (info == null)
                            continue;

                        Talk.TalkRoom talkRoom = makeTalkRoom(info);
                        talkRoomList.add(talkRoom);
                    }
                }
                List<Talk.FailedTalkRoomID> failedTalkRoomIDList = makeFailedTalkRoomIDList(getRoomInfoRes.failedReason, getRoomInfoRes.failedRoomId);

                params.put("result", new com.zalvovan.Result(0, "Success"));
                params.put("sequence", (int)sequence);
                params.put("talkRoomList", talkRoomList);
                params.put("failedTalkRoomIDList", failedTalkRoomIDList);
                talkResponse.responseTalk(11, params);
                break;

            default:
                params.put("result", new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode)));
                params.put("sequence", (int)sequence);
                params.put("requestParams", requestInfo.getParams());
                talkResponse.responseTalk(11, params);
                break;
        }
    }

    /**
     * Answer to leave (talk action 5) on talk callback 5, with the room ID and the users that
     * could not be removed.
     */
    private void leaveRoomRes(byte[] responseData, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
        if (requestInfo == null)
            return;

        LeaveRoomRes leaveRoomRes = LeaveRoomRes.parseFrom(responseData);
        int errorCode = leaveRoomRes.error;
        Log.v(TAG, "leaveRoomRes : " + errorCode);

        Map<String, Object> params = new HashMap<String, Object>();
        switch (errorCode) {
            case 0:
                List<Talk.FailedTalkUser> failedTalkUserList = makeFailedRequestTalkUserList(leaveRoomRes.failedReason, leaveRoomRes.failedUser);

                RoomID roomID = leaveRoomRes.roomId;
                if (roomID == null) {
                    String errorMessage = "'leaveRoomRes.roomId' is null";
                    Log.w(TAG, errorMessage);

                    params.put("result", new com.zalvovan.Result(-1, errorMessage));
                    params.put("requestParams", requestInfo.getParams());
                    talkResponse.responseTalk(5, params);
                    return;
                }
                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
                Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);

                params.put("result", result);
                params.put("talkRoomID", talkRoomID);
                params.put("failedTalkUserList", failedTalkUserList);
                talkResponse.responseTalk(5, params);
                break;

            default:
                params.put("result", new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode)));
                params.put("requestParams", requestInfo.getParams());
                talkResponse.responseTalk(5, params);
                break;
        }
    }

    /**
     * Routes a decoded packet by message type. Types mostly pair a response with a notification
     * one number higher (2001/2002, 5021/5022), with exceptions such as 1012/1013 and the lone
     * 8002. Unknown types are only logged; parse exceptions go back to onReceived.
     */
    private void parseBasePacket(BasePacket basePacket) throws InvalidProtocolBufferNanoException {
        int messageType = basePacket.msgType;
        com.zalvovan.Log.v(TAG, "messageType : " + messageType);

        switch (messageType) {
            // SYSTEM
            case 1001:
                signInRes(basePacket.payload, basePacket.sequence);
                break;
            case 1002:
                signInNtf(basePacket.payload);
                break;

            case 1012:
                signOutRes(basePacket.payload, basePacket.sequence);
                break;
            case 1013:
                signOutNtf(basePacket.payload);
                break;

            case 1021:
                modifyUserRes(basePacket.payload, basePacket.sequence);
                break;
            case 1022:
                modifyUserNtf(basePacket.payload);
                break;

            case 1031:
                getUsersRes(basePacket.payload, basePacket.sequence);
                break;
            case 1032:
                userOnlineNtf(basePacket.payload);
                break;

            case 2001:
                createRoomRes(basePacket.payload, basePacket.sequence);
                break;
            case 2002:
                createRoomNtf(basePacket.payload);
                break;

            case 2011:
                joinRoomRes(basePacket.payload, basePacket.sequence);
                break;
            case 2012:
                joinRoomNtf(basePacket.payload);
                break;

            case 2021:
                leaveRoomRes(basePacket.payload, basePacket.sequence);
                break;
            case 2022:
                leaveRoomNtf(basePacket.payload);
                break;

            case 3001:
                getJoinedRoomIdsRes(basePacket.payload, basePacket.sequence);
                break;
            case 3005:
                getSimpleJoinedRoomsRes(basePacket.payload, basePacket.sequence);
                break;
            case 3011:
                getRoomInfoRes(basePacket.payload, basePacket.sequence);
                break;
            case 3021:
                modifyRoomInfoRes(basePacket.payload, basePacket.sequence);
                break;
            case 3022:
                modifyRoomInfoNtf(basePacket.payload);
                break;
            case 3031:
                modifyJoinInfoRes(basePacket.payload, basePacket.sequence);
                break;

            case 4001:
                chatRes(basePacket.payload, basePacket.sequence);
                break;
            case 4002:
                chatNtf(basePacket.payload);
                break;
            // 최근메세지목록 가져오기
            case 4011:
                getMessagesRes(basePacket.payload, basePacket.sequence);
                break;

            case 4031:
                notificationSummaryRes(basePacket.payload, basePacket.sequence);
                break;
            case 4041:
                getNotificationsRes(basePacket.payload, basePacket.sequence);
                break;
            case 4051:
                readNotificationRes(basePacket.payload, basePacket.sequence);
                break;
            case 8002:
                notificationNtf(basePacket.payload);
                break;

            // Channel Talk
            // 채널조인
            case 5001:
                joinChannelRes(basePacket.payload, basePacket.sequence);
                break;
            case 5002:
                joinChannelNtf(basePacket.payload);
                break;

            // 채널탈퇴
            case 5011:
                leaveChannelRes(basePacket.payload, basePacket.sequence);
                break;
            case 5012:
                leaveChannelNtf(basePacket.payload);
                break;

            // 채널채팅
            case 5021:
                channelChatRes(basePacket.payload, basePacket.sequence);
                break;
            case 5022:
                channelChatNtf(basePacket.payload);
                break;

            case 5031:
                getJoinedChannelsRes(basePacket.payload, basePacket.sequence);
                break;

            // 초대
            case 7001:
                inviteRes(basePacket.payload, basePacket.sequence);
                break;
            case 7002:
                inviteNtf(basePacket.payload);
                break;

            // 초대에 대한 응답
            case 7011:
                respondInvitationRes(basePacket.payload, basePacket.sequence);
                break;

            // 초대에 응답한 것에 대한 통보
            case 7012:
                respondInvitationNtf(basePacket.payload);
                break;

            // World Talk
            // 월드채팅
            case 8011:
                worldChatRes(basePacket.payload, basePacket.sequence);
                break;

            // 월드채팅 통보
            case 8012:
                worldChatNtf(basePacket.payload);
                break;

            // 블럭
            // 차단
            case 9001:
                blockUserRes(basePacket.payload, basePacket.sequence);
                break;

            // 차단 통보
            case 9002:
                blockUserNtf(basePacket.payload);
                break;

            // 차단 해제
            case 9004:
                unblockUserRes(basePacket.payload, basePacket.sequence);
                break;

            // 차단 해제 통보
            case 9005:
                unblockUserNtf(basePacket.payload);
                break;

            // 블럭히스토리
            case 9007:
                getBlockHistoryRes(basePacket.payload, basePacket.sequence);
                break;

            // 기기등록
            case 10001:
                registerDeviceRes(basePacket.payload, basePacket.sequence);
                break;
            // 기기등록 통보
            case 10002:
                registerDeviceNtf(basePacket.payload);
                break;

            case 11001:
                chatPushOnOffRes(basePacket.payload, basePacket.sequence);
                break;

            case 12001:
                getChatPushOnOffRes(basePacket.payload, basePacket.sequence);
                break;

            default:
                com.zalvovan.Log.e(TAG, "//TODO : impl case");

                break;
        }
    }

    /**
     * Entry point for packets from the core session. Only service code talk, ignoring case, is
     * handled; parsing is queued on the single worker, so handlers run one at a time in arrival
     * order, and a parse failure is printed and the packet dropped.
     */
    @Override
    public void onReceived(final BasePacket basePacket) {
        String serviceCode = basePacket.serviceCode;

        if (TextUtils.isEmpty(serviceCode)) {
            com.zalvovan.Log.e(TAG, "serviceCode is null or empty");
        } else {
            if (!serviceCode.equalsIgnoreCase("talk")) {
                com.zalvovan.Log.e(TAG, "serviceCode is not talk");
            } else {

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            parseBasePacket(basePacket);
                        } catch (InvalidProtocolBufferNanoException e) {
                            e.printStackTrace();
                        }

                    }
                };

                executorService.execute(runnable);
            }
        }
    }

    /**
     * Empties gameCode and playerID; called from onSessionSignInCompleted, onInitializedSession
     * and onUpdatedSession for updates 3 and 4.
     */
    private void init() {
        initCoreInfo();
    }

    /**
     * Session command 3: returns 2 without sending when talk is not in state 3, otherwise sends a
     * sign-out under a new sequence and returns 1. signOutRes answers on session callback 3, and a
     * failure echoes the empty map as request params.
     */
    private int disconnect(int tag) {
        int ret = 0;
		if (rejectAPI()) return 2;
		long sequence = getSequence();
		insertRequestInfoMap(TalkClassType.TalkSession, tag, sequence, new HashMap<String, Object>());
		talkSender.signOutReq(sequence);
        ret = 1;
        return ret;
    }

    /**
     * Reads spamPolicyList from the command map. The generic cast checks only that the value is a
     * List; a non-List value is caught and gives null, as does a missing key or a null value.
     */
    private List<TalkConfiguration.SpamPolicy> getSpamPolicyList(Map<String, Object> params) {
        List<TalkConfiguration.SpamPolicy> spamPolicyList = null;

        if (params != null && params.containsKey("spamPolicyList")) {
            try {
                Object objSpamPolicyList = params.get("spamPolicyList");
                if (objSpamPolicyList != null) {
                    spamPolicyList = (List<TalkConfiguration.SpamPolicy>) objSpamPolicyList;
                }
            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "spamPolicyList is not List<TalkConfiguration.SpamPolicy>");
            }
        }

        return spamPolicyList;
    }

    /**
     * Loads stored policies: the spamPolicies value is a JSON array of policy objects, each put
     * into spamPolicySparseArray under its own number. Entries with other numbers stay; malformed
     * JSON is printed and loads no further entries.
     */
    private void getSpamPolicesFromDataHelper() {
        // DataHelper 통해 저장해둔 스팸정책 체크
        if (talkDataHelper == null) {
            com.zalvovan.Log.e(TAG, "talkDataHelper is null");
        } else {
            talkDataHelper.get("spamPolicies", new TalkDataHelper.TalkDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> params) {
                    Object objValue = params.get("value");
                    String value = null;

                    if (objValue != null) {
                        value = (String) objValue;
                    }

                    if (value != null) {
                        try {
                            JSONArray array = new JSONArray(value);
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject jsonObject = array.optJSONObject(i);
                                if (jsonObject != null) {
                                    TalkConfiguration.SpamPolicy spamPolicy = new TalkConfiguration.SpamPolicy(jsonObject);
                                    spamPolicySparseArray.put(spamPolicy.getPolicyNumber(), spamPolicy);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }
    }

    /**
     * Loads the assignment object written by saveApplySpamPolicyToRoom. Example value:
     * {"worldTalkSpamPolicyNumber":2, ..., "talkRoomTagSpamPolicyMap":[{"lobby":3}],
     * "talkRoomTypeSpamPolicyMap":[{"1":4}]} sets the world default to 2, tag lobby to 3 and type
     * 1 to 4.
     */
    private void getApplySpamPolicyToRoomFromDataHelper() {
        if (talkDataHelper == null) {
            com.zalvovan.Log.e(TAG, "talkDataHelper is null");
        } else {
            talkDataHelper.get("spamPolicyToRoom", new TalkDataHelper.TalkDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> params) {
                    Object objValue = params.get("value");
                    String value = null;

                    if (objValue != null) {
                        value = (String) objValue;
                    }

                    if (value != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(value);

                            // optInt gives 0 for a missing key, and 0 means no default policy.
                            worldTalkSpamPolicyNumber = jsonObject.optInt("worldTalkSpamPolicyNumber");
                            talkSpamPolicyNumber = jsonObject.optInt("talkSpamPolicyNumber");
                            channelTalkSpamPolicyNumber = jsonObject.optInt("channelTalkSpamPolicyNumber");

                            // getJSONArray throws when its key is missing, so the three numbers
                            // above are applied but this array and the ones after it are skipped.
                            JSONArray channelTalkRoomTagSpamPolicyMapJSONArray = jsonObject.getJSONArray("channelTalkRoomTagSpamPolicyMap");
                            for (int i = 0; i < channelTalkRoomTagSpamPolicyMapJSONArray.length(); ++i) {
                                JSONObject obj = channelTalkRoomTagSpamPolicyMapJSONArray.getJSONObject(i);
                                Iterator iterator = obj.keys();

                                while (iterator.hasNext()) {
                                    String typeString = (String) iterator.next();
                                    int policyNumber = obj.getInt(typeString);
                                    channelTalkRoomTagSpamPolicyMap.put(typeString, policyNumber);
                                }
                            }

                            JSONArray talkRoomTagSpamPolicyMapJSONArray = jsonObject.getJSONArray("talkRoomTagSpamPolicyMap");
                            for (int i = 0; i < talkRoomTagSpamPolicyMapJSONArray.length(); ++i) {
                                JSONObject obj = talkRoomTagSpamPolicyMapJSONArray.getJSONObject(i);
                                Iterator iterator = obj.keys();

                                while (iterator.hasNext()) {
                                    String typeString = (String) iterator.next();
                                    int policyNumber = obj.getInt(typeString);
                                    talkRoomTagSpamPolicyMap.put(typeString, policyNumber);
                                }
                            }

                            JSONArray talkRoomTypeSpamPolicyMapJSONArray = jsonObject.getJSONArray("talkRoomTypeSpamPolicyMap");
                            for (int i = 0; i < talkRoomTypeSpamPolicyMapJSONArray.length(); ++i) {
                                JSONObject obj = talkRoomTypeSpamPolicyMapJSONArray.getJSONObject(i);
                                Iterator iterator = obj.keys();

                                while (iterator.hasNext()) {
                                    String typeString = (String) iterator.next();
                                    int policyNumber = obj.getInt(typeString);

                                    try {
                                        // Types are stored as string keys; a key that does not
                                        // parse as an integer is logged and skipped while the rest
                                        // continue.
                                        talkRoomTypeSpamPolicyMap.put(Integer.valueOf(typeString), policyNumber);
                                    } catch (NumberFormatException e) {
                                        com.zalvovan.Log.w(TAG, "typeString is not Integer");
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Writes the three defaults and three maps as one JSON object under key spamPolicyToRoom, each
     * map entry as its own single-key object. Example: types {1=4} become [{"1":4}]. A read first
     * decides between insert and update.
     */
    private void saveApplySpamPolicyToRoom() {
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("worldTalkSpamPolicyNumber", worldTalkSpamPolicyNumber);
            jsonObject.put("talkSpamPolicyNumber", talkSpamPolicyNumber);
            jsonObject.put("channelTalkSpamPolicyNumber", channelTalkSpamPolicyNumber);

            JSONArray channelTalkRoomTagSpamPolicyMapJSONArray = new JSONArray();
            for (Map.Entry<String, Integer> entry : channelTalkRoomTagSpamPolicyMap.entrySet()) {
                JSONObject obj = new JSONObject();
                obj.put(entry.getKey(), entry.getValue());
                channelTalkRoomTagSpamPolicyMapJSONArray.put(obj);
            }

            jsonObject.put("channelTalkRoomTagSpamPolicyMap", channelTalkRoomTagSpamPolicyMapJSONArray);


            JSONArray talkRoomTagSpamPolicyMapJSONArray = new JSONArray();
            for (Map.Entry<String, Integer> entry : talkRoomTagSpamPolicyMap.entrySet()) {
                JSONObject obj = new JSONObject();
                obj.put(entry.getKey(), entry.getValue());
                talkRoomTagSpamPolicyMapJSONArray.put(obj);
            }

            jsonObject.put("talkRoomTagSpamPolicyMap", talkRoomTagSpamPolicyMapJSONArray);


            JSONArray talkRoomTypeSpamPolicyMapJSONArray = new JSONArray();
            for (Map.Entry<Integer, Integer> entry : talkRoomTypeSpamPolicyMap.entrySet()) {
                JSONObject obj = new JSONObject();
                obj.put(String.valueOf(entry.getKey()), entry.getValue());
                talkRoomTypeSpamPolicyMapJSONArray.put(obj);
            }

            jsonObject.put("talkRoomTypeSpamPolicyMap", talkRoomTypeSpamPolicyMapJSONArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Insert when nothing is stored yet, update otherwise; both results are ignored.
        talkDataHelper.get("spamPolicyToRoom", new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> params) {
                Object objValue = params.get("value");
                String value = null;

                if (objValue != null) {
                    value = (String) objValue;
                }

                if (value == null) {
                    // Insert
                    talkDataHelper.insert("spamPolicyToRoom", jsonObject.toString(), new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> params) {

                        }
                    });

                } else {
                    // Update
                    talkDataHelper.update("spamPolicyToRoom", jsonObject.toString(), new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> params) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Writes all policies as a JSON array, in ascending policy number order, under key
     * spamPolicies, inserting or updating as saveApplySpamPolicyToRoom does.
     */
    private void saveSpamPolices() {
        final JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < spamPolicySparseArray.size(); ++i) {
            int key = spamPolicySparseArray.keyAt(i);
            TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(key);
            jsonArray.put(spamPolicy.toJSONObject());
        }

        talkDataHelper.get("spamPolicies", new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> params) {
                Object objValue = params.get("value");
                String value = null;
                if (objValue != null) {
                    value = (String) objValue;
                }

                if (value == null) {
                    // Insert
                    talkDataHelper.insert("spamPolicies", jsonArray.toString(), new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> params) {

                        }
                    });

                } else {
                    // Update
                    talkDataHelper.update("spamPolicies", jsonArray.toString(), new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> params) {

                        }
                    });
                }
            }
        });

    }

    /**
     * Configuration command 1. Returns -1 when spamPolicyList is missing, otherwise 1 at once
     * while the worker validates and stores. A policy is rejected when null or when its number,
     * sec or count is below 1; a valid one replaces any stored policy with the same number.
     */
    private int setSpamPolices(final Map<String, Object> params, final int tag) {
        int ret = 0;
        final List<TalkConfiguration.SpamPolicy> spamPolicyList = getSpamPolicyList(params);

        if (spamPolicyList == null) {
            ret = -1;
        } else {
            ret = 1;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    List<TalkConfiguration.SpamPolicy> failedSpamPolicyList = new ArrayList<>();

                    // Example: policies (1, 10 s, 5) and (0, 10 s, 5) store the first and return
                    // the second in spamPolicyList on configuration callback 1.
                    for (TalkConfiguration.SpamPolicy spamPolicy : spamPolicyList) {
                        if (spamPolicy == null) {
                            failedSpamPolicyList.add(spamPolicy);
                            continue;
                        }

                        if (spamPolicy.getPolicyNumber() < 1
                                || spamPolicy.getSec() < 1
                                || spamPolicy.getCount() < 1) {
                            failedSpamPolicyList.add(spamPolicy);
                            continue;
                        }

                        spamPolicySparseArray.append(spamPolicy.getPolicyNumber(), spamPolicy);
                    }

                    // Saved after every run, even when nothing was accepted.
                    saveSpamPolices();

                    Map<String, Object> response = new HashMap<>();
                    response.put("spamPolicyList", failedSpamPolicyList);
                    talkResponse.responseTalkConfiguration(1, response);
                }
            };

            executorService.execute(runnable);
        }

        return ret;
    }

    /**
     * Reads policyNumberList, under the same cast rules as getSpamPolicyList.
     */
    private List<Integer> getPolicyNumberList(Map<String, Object> params) {
        List<Integer> policyNumberList = null;
        if (params != null && params.containsKey("policyNumberList")) {
            try {
                Object objPolicyNumberList = params.get("policyNumberList");
                if (objPolicyNumberList != null) {
                    policyNumberList = (List<Integer>) objPolicyNumberList;
                }
            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "policyNumberList is not List<Integer>");
            }
        }

        return policyNumberList;
    }

    /**
     * Configuration command 2. Returns -1 without a list, otherwise 1, and removes on the worker.
     * Null entries and numbers below 1 come back as failures on configuration callback 2; removing
     * a number that has no policy is not reported.
     */
    private int removeSpamPolices(final Map<String, Object> params, final int tag) {
        int ret = 0;
        final List<Integer> policyNumberList = getPolicyNumberList(params);

        if (policyNumberList == null) {
            ret = -1;
        } else {
            ret = 1;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    List<Integer> failedPolicyNumberList = new ArrayList<>();
                    for (Integer i : policyNumberList) {
                        if (i == null) {
                            failedPolicyNumberList.add(i);
                            continue;
                        }

                        if (i < 1) {
                            failedPolicyNumberList.add(i);
                            continue;
                        }
                        spamPolicySparseArray.remove(i);
                    }

                    saveSpamPolices();

                    Map<String, Object> response = new HashMap<>();
                    response.put("policyNumberList", failedPolicyNumberList);
                    talkResponse.responseTalkConfiguration(2, response);
                }
            };

            executorService.execute(runnable);
        }

        return ret;
    }

    /**
     * Configuration command 3: the worker lists all policies in number order on configuration
     * callback 3; returns 1.
     */
    private int getSpamPolices() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                List<TalkConfiguration.SpamPolicy> spamPolicyList = new ArrayList<>();
                for (int i = 0; i < spamPolicySparseArray.size(); ++i) {
                    int key = spamPolicySparseArray.keyAt(i);
                    TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(key);

                    spamPolicyList.add(spamPolicy);
                }
                
                // response
                Map<String, Object> response = new HashMap<>();
                response.put("spamPolicyList", spamPolicyList);
                talkResponse.responseTalkConfiguration(3, response);
            }
        };

        executorService.execute(runnable);
        return 1;
    }

    /**
     * Applies channel tag assignments: empty tag, null or negative number fail; 0 removes the tag;
     * a positive number is stored even if no such policy exists. Example: {a=0, b=5, ''=3, c=-1}
     * removes a, sets b and returns {''=3, c=-1}.
     */
    private Map<String, Integer> setRoomTagMapOfChannelTalk(Map<String, Integer> roomTagMapOfChannelTalk) {
        Map<String, Integer> failedRoomTagMapOfChannelTalk = new HashMap<>();

        if (roomTagMapOfChannelTalk != null) {
            for (Map.Entry<String, Integer> entry : roomTagMapOfChannelTalk.entrySet()) {
                String roomTag = entry.getKey();
                Integer policyNumber = entry.getValue();

                if (TextUtils.isEmpty(roomTag)) {
                    failedRoomTagMapOfChannelTalk.put(roomTag, policyNumber);
                    continue;
                }

                if (policyNumber == null) {
                    failedRoomTagMapOfChannelTalk.put(roomTag, policyNumber);
                    continue;
                }

                if (policyNumber < 0) {
                    failedRoomTagMapOfChannelTalk.put(roomTag, policyNumber);
                    continue;
                }

                if (policyNumber == 0) {
                    channelTalkRoomTagSpamPolicyMap.remove(roomTag);
                    continue;
                }

                channelTalkRoomTagSpamPolicyMap.put(roomTag, policyNumber);
            }
        }

        return failedRoomTagMapOfChannelTalk;
    }

    /**
     * Same rules as setRoomTagMapOfChannelTalk, applied to talkRoomTagSpamPolicyMap.
     */
    private Map<String, Integer> setRoomTagMapOfTalk(Map<String, Integer> roomTagMapOfTalk) {
        Map<String, Integer> failedRoomTagMapOfTalk = new HashMap<>();

        if (roomTagMapOfTalk != null) {
            for (Map.Entry<String, Integer> entry : roomTagMapOfTalk.entrySet()) {
                String roomTag = entry.getKey();
                Integer policyNumber = entry.getValue();

                if (TextUtils.isEmpty(roomTag)) {
                    failedRoomTagMapOfTalk.put(roomTag, policyNumber);
                    continue;
                }

                if (policyNumber == null) {
                    failedRoomTagMapOfTalk.put(roomTag, policyNumber);
                    continue;
                }

                if (policyNumber < 0) {
                    failedRoomTagMapOfTalk.put(roomTag, policyNumber);
                    continue;
                }

                if (policyNumber == 0) {
                    talkRoomTagSpamPolicyMap.remove(roomTag);
                    continue;
                }

                talkRoomTagSpamPolicyMap.put(roomTag, policyNumber);
            }
        }

        return failedRoomTagMapOfTalk;
    }

    /**
     * Same rules for room types, where a null or negative type fails as well as a null or negative
     * number. Example: {1=4, 2=0, -1=3} sets type 1, removes type 2 and returns {-1=3}.
     */
    private Map<Integer, Integer> setRoomTypeMapOfTalk(Map<Integer, Integer> roomTypeMapOfTalk) {
        Map<Integer, Integer> failedRoomTypeMapOfTalk = new HashMap<Integer, Integer>();

        if (roomTypeMapOfTalk != null) {
            for (Map.Entry<Integer, Integer> entry : roomTypeMapOfTalk.entrySet()) {
                Integer roomType = entry.getKey();
                Integer policyNumber = entry.getValue();
                if (roomType == null) {
                    failedRoomTypeMapOfTalk.put(roomType, policyNumber);
                    continue;
                } else if (roomType < 0) {
                    failedRoomTypeMapOfTalk.put(roomType, policyNumber);
                    continue;
                }

                if (policyNumber == null) {
                    failedRoomTypeMapOfTalk.put(roomType, policyNumber);
                    continue;
                } else if (policyNumber < 0) {
                    failedRoomTypeMapOfTalk.put(roomType, policyNumber);
                    continue;
                } else if (policyNumber == 0) {
                    // 0이면 해당 내용은 삭제해야 한다.
                    talkRoomTypeSpamPolicyMap.remove(roomType);
                } else {
                    talkRoomTypeSpamPolicyMap.put(roomType, policyNumber);
                }
            }
        }

        return failedRoomTypeMapOfTalk;
    }

    /**
     * Configuration command 5. Returns -1 when none of the four lists is present, otherwise 1 and,
     * on the worker, resets the named defaults to 0 (names talk, channelTalk, worldTalk), removes
     * the listed tags and types, and saves. No listener callback follows.
     */
    private int releaseSpamPolicyToRoom(Map<String, Object> params) {
        int errorCode = 1;
        List<String> talkTypeList = null;
        List<String> channelTalkRoomTagList = null;
        List<String> talkRoomTagList = null;
        List<Integer> talkRoomTypeList = null;

        if (params != null) {
            if (params.containsKey("talkTypeList")) {
                try {
                    Object talkType = params.get("talkTypeList");
                    if (talkType != null) {
                        talkTypeList = (List<String>) talkType;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "talkTypeList is not List<String>");
                }
            }
            if (params.containsKey("channelTalkRoomTagList")) {
                try {
                    Object channelTalkRoomTag = params.get("channelTalkRoomTagList");
                    if (channelTalkRoomTag != null) {
                        channelTalkRoomTagList = (List<String>) channelTalkRoomTag;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "channelTalkRoomTagList is not List<String>");
                }
            }
            if (params.containsKey("talkRoomTagList")) {
                try {
                    Object talkRoomTag = params.get("talkRoomTagList");
                    if (talkRoomTag != null) {
                        talkRoomTagList = (List<String>) talkRoomTag;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "talkRoomTagList is not List<String>");
                }
            }
            if (params.containsKey("talkRoomTypeList")) {
                try {
                    Object talkRoomType = params.get("talkRoomTypeList");
                    if (talkRoomType != null) {
                        talkRoomTypeList = (List<Integer>) talkRoomType;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "talkRoomTypeList is not List<Integer>");
                }
            }
        }

        if (talkTypeList == null && channelTalkRoomTagList == null && talkRoomTagList == null && talkRoomTypeList == null) {
            errorCode = -1;
        } else {
            final List<String> finalTalkTypeList = talkTypeList;
            final List<String> finalChannelTalkRoomTagList = channelTalkRoomTagList;
            final List<String> finalTalkRoomTagList = talkRoomTagList;
            final List<Integer> finalTalkRoomTypeList = talkRoomTypeList;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (finalTalkTypeList != null && finalTalkTypeList.size() > 0) {
                        if (finalTalkTypeList.contains("talk")) {
                            talkSpamPolicyNumber = 0;
                        }
                        if (finalTalkTypeList.contains("channelTalk")) {
                            channelTalkSpamPolicyNumber = 0;
                        }
                        if (finalTalkTypeList.contains("worldTalk")) {
                            worldTalkSpamPolicyNumber = 0;
                        }
                    }
                    if (finalChannelTalkRoomTagList != null) {
                        for (String channelTalkRoomTag : finalChannelTalkRoomTagList) {
                            if (!TextUtils.isEmpty(channelTalkRoomTag)) {
                                if (channelTalkRoomTagSpamPolicyMap.containsKey(channelTalkRoomTag)) {
                                    channelTalkRoomTagSpamPolicyMap.remove(channelTalkRoomTag);
                                }
                            }
                        }
                    }
                    if (finalTalkRoomTagList != null) {
                        for (String talkRoomTag : finalTalkRoomTagList) {
                            if (!TextUtils.isEmpty(talkRoomTag)) {
                                if (talkRoomTagSpamPolicyMap.containsKey(talkRoomTag)) {
                                    talkRoomTagSpamPolicyMap.remove(talkRoomTag);
                                }
                            }
                        }
                    }
                    if (finalTalkRoomTypeList != null) {
                        for (Integer talkRoomType : finalTalkRoomTypeList) {
                            if (talkRoomType != null) {
                                if (talkRoomTypeSpamPolicyMap.containsKey(talkRoomType)) {
                                    talkRoomTypeSpamPolicyMap.remove(talkRoomType);
                                }
                            }
                        }
                    }

                    saveApplySpamPolicyToRoom();
                }
            };
            executorService.execute(runnable);
        }

        return errorCode;
    }

    /**
     * Configuration command 6: the worker reports the three defaults and copies of the three maps
     * on configuration callback 6, so the listener never holds the live maps. Returns 1.
     */
    private int getRoomsWithAppliedSpamPolicy() {
        int errorCode = 1;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, Object> responseTalkParams = new HashMap<String, Object>();
                responseTalkParams.put("worldTalk", worldTalkSpamPolicyNumber);
                responseTalkParams.put("channelTalk", channelTalkSpamPolicyNumber);
                responseTalkParams.put("talk", talkSpamPolicyNumber);

                Map<String, Integer> newRoomTagMapOfChannelTalk = new HashMap<String, Integer>();
                for (Map.Entry<String, Integer> entry : channelTalkRoomTagSpamPolicyMap.entrySet()) {
                    newRoomTagMapOfChannelTalk.put(entry.getKey(), entry.getValue());
                }
                responseTalkParams.put("roomTagMapOfChannelTalk", newRoomTagMapOfChannelTalk);

                Map<String, Integer> newRoomTagMapOfTalk = new HashMap<String, Integer>();
                for (Map.Entry<String, Integer> entry : talkRoomTagSpamPolicyMap.entrySet()) {
                    newRoomTagMapOfTalk.put(entry.getKey(), entry.getValue());
                }
                responseTalkParams.put("roomTagMapOfTalk", newRoomTagMapOfTalk);

                Map<Integer, Integer> newRoomTypeMapOfTalk = new HashMap<Integer, Integer>();
                for (Map.Entry<Integer, Integer> entry : talkRoomTypeSpamPolicyMap.entrySet()) {
                    newRoomTypeMapOfTalk.put(entry.getKey(), entry.getValue());
                }
                responseTalkParams.put("roomTypeMapOfTalk", newRoomTypeMapOfTalk);

                TalkManager.this.talkResponse.responseTalkConfiguration(6, responseTalkParams);
            }
        };
        executorService.execute(runnable);

        return errorCode;
    }

    /**
     * Configuration command 4. Returns -1 when no key is usable, otherwise 1, and applies on the
     * worker. A default is set only when positive, so 0 cannot clear a default here (command 5
     * does); map entries follow the set* rules, and failures go out on configuration callback 4.
     */
    private int applySpamPolicyToRoom(Map<String, Object> params) {
        int errorCode = 1;

        Integer worldTalkSpamPolicy = null;
        Integer talkSpamPolicy = null;
        Integer channelTalkSpamPolicy = null;
        Map<String, Integer> roomTagMapOfChannelTalk = null;
        Map<String, Integer> roomTagMapOfTalk = null;
        Map<Integer, Integer> roomTypeMapOfTalk = null;

        if (params != null) {
            if (params.containsKey("worldTalk")) {
                try {
                    Object worldTalk = params.get("worldTalk");
                    if (worldTalk != null) {
                        // A value that is not an Integer is caught and treated as absent.
                        worldTalkSpamPolicy = ((Integer) worldTalk).intValue();
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "worldTalk is not int");
                }
            }
            if (params.containsKey("talk")) {
                try {
                    Object talk = params.get("talk");
                    if (talk != null) {
                        talkSpamPolicy = ((Integer) talk).intValue();
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "talk is not int");
                }
            }
            if (params.containsKey("channelTalk")) {
                try {
                    Object channelTalk = params.get("channelTalk");
                    if (channelTalk != null) {
                        channelTalkSpamPolicy = ((Integer) channelTalk).intValue();
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "channelTalk is not int");
                }
            }
            if (params.containsKey("roomTagMapOfChannelTalk")) {
                try {
                    Object roomTag = params.get("roomTagMapOfChannelTalk");
                    if (roomTag != null) {
                        roomTagMapOfChannelTalk = (Map<String, Integer>) roomTag;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "roomTagMapOfChannelTalk is not Map<String, Integer>)");
                }
            }
            if (params.containsKey("roomTagMapOfTalk")) {
                try {
                    Object roomTag = params.get("roomTagMapOfTalk");
                    if (roomTag != null) {
                        roomTagMapOfTalk = (Map<String, Integer>) roomTag;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "roomTagMapOfTalk is not Map<String, Integer>)");
                }
            }
            if (params.containsKey("roomTypeMapOfTalk")) {
                try {
                    Object roomType = params.get("roomTypeMapOfTalk");
                    if (roomType != null) {
                        roomTypeMapOfTalk = (Map<Integer, Integer>) roomType;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "roomTypeMapOfTalk is not Map<Integer, Integer>)");
                }
            }
        }

        if (worldTalkSpamPolicy == null && talkSpamPolicy == null && channelTalkSpamPolicy == null
                && roomTagMapOfChannelTalk == null && roomTagMapOfTalk == null && roomTypeMapOfTalk == null){
            errorCode = -1;
            return errorCode;
        }

        final Integer finalWorldTalkSpamPolicy = worldTalkSpamPolicy;
        final Integer finalTalkSpamPolicy = talkSpamPolicy;
        final Integer finalChannelTalkSpamPolicy = channelTalkSpamPolicy;
        final Map<String, Integer> finalRoomTagMapOfChannelTalk = roomTagMapOfChannelTalk;
        final Map<String, Integer> finalRoomTagMapOfTalk = roomTagMapOfTalk;
        final Map<Integer, Integer> finalRoomTypeMapOfTalk = roomTypeMapOfTalk;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // set spam policy
                if (finalWorldTalkSpamPolicy != null && finalWorldTalkSpamPolicy > 0) {
                    worldTalkSpamPolicyNumber = finalWorldTalkSpamPolicy;
                }
                if (finalTalkSpamPolicy != null && finalTalkSpamPolicy > 0) {
                    talkSpamPolicyNumber = finalTalkSpamPolicy;
                }
                if (finalChannelTalkSpamPolicy != null && finalChannelTalkSpamPolicy > 0) {
                    channelTalkSpamPolicyNumber = finalChannelTalkSpamPolicy;
                }

                Map<String, Integer> failedRoomTagMapOfChannelTalk = TalkManager.this.setRoomTagMapOfChannelTalk(finalRoomTagMapOfChannelTalk);
                Map<String, Integer> failedRoomTagMapOfTalk = TalkManager.this.setRoomTagMapOfTalk(finalRoomTagMapOfTalk);
                Map<Integer, Integer> failedRoomTypeMapOfTalk = TalkManager.this.setRoomTypeMapOfTalk(finalRoomTypeMapOfTalk);

                Map<String, Object> paramConfig = new HashMap<String, Object>();

                // Example: worldTalk 3 with talk 0 sets the world default to 3 and reports
                // {talk=0}; when everything is valid the map is empty.
                if (finalWorldTalkSpamPolicy != null && finalWorldTalkSpamPolicy <= 0) {
                    paramConfig.put("worldTalk", finalWorldTalkSpamPolicy);
                }
                if (finalChannelTalkSpamPolicy != null && finalChannelTalkSpamPolicy <= 0) {
                    paramConfig.put("channelTalk", finalChannelTalkSpamPolicy);
                }
                if (finalTalkSpamPolicy != null && finalTalkSpamPolicy <= 0) {
                    paramConfig.put("talk", finalTalkSpamPolicy);
                }
                if (finalRoomTagMapOfChannelTalk != null && failedRoomTagMapOfChannelTalk.size() > 0) {
                    paramConfig.put("roomTagMapOfChannelTalk", failedRoomTagMapOfChannelTalk);
                }
                if (finalRoomTagMapOfTalk != null && failedRoomTagMapOfTalk.size() > 0) {
                    paramConfig.put("roomTagMapOfTalk", failedRoomTagMapOfTalk);
                }
                if (finalRoomTypeMapOfTalk != null && failedRoomTypeMapOfTalk.size() > 0) {
                    paramConfig.put("roomTypeMapOfTalk", failedRoomTypeMapOfTalk);
                }

                // Saved before the callback, whether or not anything failed.
                saveApplySpamPolicyToRoom();

                talkResponse.responseTalkConfiguration(4, paramConfig);
            }
        };
        executorService.execute(runnable);

        return errorCode;
    }

    /**
     * Configuration command 7: -1 without talkUser, -2 with an empty player ID, -3 outside state
     * 3; otherwise sends a block request for the user as built by makeUserInfo and returns 1.
     * blockUserRes answers on configuration callback 7.
     */
    private int blockUser(Map<String, Object> params, int requestActionNumber) {
        int errorCode = 1;
        long requestSequence;
        
        Talk.TalkUser talkUser = getTalkUser(params);
        if (talkUser == null) {
            com.zalvovan.Log.w(TAG, "talkUser is null");
            errorCode = -1;
            return errorCode;
        } else if (TextUtils.isEmpty(talkUser.getPlayerID())) {
            com.zalvovan.Log.w(TAG, "talkUser.playerID is null or empty");
            errorCode = -2;
            return errorCode;
        } else if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            errorCode = -3;
            return errorCode;
        }

        UserInfo userInfo = makeUserInfo(talkUser);

        // set request sequence
        requestSequence = getSequence();

        // insert protocol info to protocol map
        insertRequestInfoMap(TalkClassType.TalkConfiguration, requestActionNumber, requestSequence, params);

        talkSender.blockUserReq(userInfo, requestSequence);

        return errorCode;
    }

    /**
     * Configuration command 9, with the same checks and codes as blockUser; unblockUserRes answers
     * on configuration callback 9.
     */
    private int unblockUser(Map<String, Object> params, int requestActionNumber) {
        int errorCode = 1;
        long requestSequence = 0;

        Talk.TalkUser talkUser = getTalkUser(params);
        if (talkUser == null) {
            com.zalvovan.Log.w(TAG, "talkUser is null");
            errorCode = -1;
            return errorCode;
        } else if (TextUtils.isEmpty(talkUser.getPlayerID())) {
            com.zalvovan.Log.w(TAG, "talkUser.playerID is null or empty");
            errorCode = -2;
            return errorCode;
        } else if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            errorCode = -3;
            return errorCode;
        }

        UserInfo userInfo = makeUserInfo(talkUser);

        // set request sequence
        requestSequence = getSequence();

        // insert protocol info to request info map
        insertRequestInfoMap(TalkClassType.TalkConfiguration, requestActionNumber, requestSequence, params);

        talkSender.unblockUserReq(userInfo, requestSequence);

        return errorCode;
    }

    /**
     * Sends a block-history request under an existing sequence without adding a requestInfoMap
     * entry; signInRes uses it to keep the sign-in sequence. Returns 1.
     */
    private int getBlockHistory(long sequence) {
        int errorCode = 1;

        talkSender.getBlockHistoryReq(sequence);

        return errorCode;
    }

    /**
     * Configuration command 11, answered from the local block table on configuration callback 11.
     * -1 outside state 3; -2 when talkUser is given with an empty player ID. A missing talkUser is
     * passed on as null.
     */
    private int getBlockHistories(Map<String, Object> params) {
        int errorCode = 1;

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            errorCode = -1;
            return errorCode;
        }

        Talk.TalkUser talkUser = getTalkUser(params);
        if (talkUser != null) {
            if (TextUtils.isEmpty(talkUser.getPlayerID())) {
                com.zalvovan.Log.w(TAG, "talkUser.playerID is null or empty");
                errorCode = -2;
                return errorCode;
            }
        }

        // get blocking history list
        talkDataHelper.getBlockUserHistory(talkUser, new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> result) {
                TalkManager.this.talkResponse.responseTalkConfiguration(11, result);
            }
        });
        return errorCode;
    }

    /**
     * Configuration command 12: the local list of blocked users on configuration callback 12; -1
     * outside state 3. The params are not read.
     */
    private int getBlockUsers(final Map<String, Object> params) {
        int errorCode = 1;

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            errorCode = -1;
            return errorCode;
        }

        // get blocking user list
        talkDataHelper.getBlockUsers(new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> result) {
                TalkManager.this.talkResponse.responseTalkConfiguration(12, result);
            }
        });
        return errorCode;
    }

    /**
     * Answer to blockUser on configuration callback 7. Success adds the user's key to blockUserSet
     * before the callback and stores the history entry locally after it; success without history
     * is reported as 65538.
     */
    private void blockUserRes(byte[] payload, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo protocolInfo = requestInfoMap.remove(sequence);
        if (protocolInfo == null) {
            return;
        }

        BlockUserRes resProto = BlockUserRes.parseFrom(payload);

        int error = resProto.error;
        Result result = null;
        com.zalvovan.Log.v(TAG, "blockUserRes : " + error);

        switch (error) {
            case 0:
            {
                BlockHistory blockHistory = resProto.history;
                if (blockHistory == null) {
                    result = new Result(65538, "BlockHistory is null");
                    Map<String, Object> responseCallback = new HashMap<String, Object>();
                    responseCallback.put("result", result);
                    responseCallback.put("requestParams", protocolInfo.getParams());
                    talkResponse.responseTalkConfiguration(7, responseCallback);
                } else {
                    Talk.TalkUser talkUser = makeTalkUser(blockHistory.blockedUser);
                    TalkConfiguration.BlockHistory newBlockHistory = new TalkConfiguration.BlockHistory(talkUser, blockHistory.blockTimestamp, blockHistory.unblockTimestamp);

                    result = new Result(0, "Success");
                    Map<String, Object> responseCallback = new HashMap<String, Object>();
                    responseCallback.put("result", result);
                    responseCallback.put("blockHistory", newBlockHistory);

                    blockUserSet.add(makeTalkUserString(talkUser));

                    talkResponse.responseTalkConfiguration(7, responseCallback);

                    List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<TalkConfiguration.BlockHistory>();
                    blockHistoryList.add(newBlockHistory);
                    talkDataHelper.insertBlockHistory(blockHistoryList, new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                        }
                    });
                }
                break;
            }
            default: {
                result = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> responseCallback = new HashMap<String, Object>();
                responseCallback.put("result", result);
                responseCallback.put("requestParams", protocolInfo.getParams());
                talkResponse.responseTalkConfiguration(7, responseCallback);
            }
        }
    }

    /**
     * Block notification: adds the blocked user's key to blockUserSet, reports configuration
     * callback 8 and stores the history entry locally. Dropped outside state 3; nothing happens
     * when the reply has no history.
     */
    private void blockUserNtf(byte[] payload) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }

        BlockUserNtf blockUserNtfProto = BlockUserNtf.parseFrom(payload);

        com.zalvovan.Log.v(TAG, "blockUserNtf");

        BlockHistory blockHistory = blockUserNtfProto.history;
        if (blockHistory != null) {
            Talk.TalkUser talkUser = makeTalkUser(blockHistory.blockedUser);
            TalkConfiguration.BlockHistory newBlockHistory = new TalkConfiguration.BlockHistory(talkUser, blockHistory.blockTimestamp, blockHistory.unblockTimestamp);
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("blockHistory", newBlockHistory);

            blockUserSet.add(makeTalkUserString(talkUser));

            talkResponse.responseTalkConfiguration(8, result);

            List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<TalkConfiguration.BlockHistory>();
            blockHistoryList.add(newBlockHistory);
            talkDataHelper.insertBlockHistory(blockHistoryList, new TalkDataHelper.TalkDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> result) {
                }
            });
        }
    }

    /**
     * Answer to unblockUser on configuration callback 9. Success removes the user's key from
     * blockUserSet and updates the stored history entry rather than inserting a new one.
     */
    private void unblockUserRes(byte[] payload, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo protocolInfo = requestInfoMap.remove(sequence);
        if (protocolInfo == null) {
            return;
        }

        UnblockUserRes resProto = UnblockUserRes.parseFrom(payload);

        int error = resProto.error;
        Result result = null;
        com.zalvovan.Log.v(TAG, "unblockUserRes : " + error);

        switch (error) {
            case 0:
            {
                BlockHistory blockHistory = resProto.history;
                if (blockHistory == null) {
                    result = new Result(65538, "BlockHistory is null");
                    Map<String, Object> responseCallback = new HashMap<String, Object>();
                    responseCallback.put("result", result);
                    responseCallback.put("requestParams", protocolInfo.getParams());
                    talkResponse.responseTalkConfiguration(9, responseCallback);
                } else {
                    Talk.TalkUser talkUser = makeTalkUser(blockHistory.blockedUser);
                    TalkConfiguration.BlockHistory newBlockHistory = new TalkConfiguration.BlockHistory(talkUser, blockHistory.blockTimestamp, blockHistory.unblockTimestamp);

                    result = new Result(0, "Success");
                    Map<String, Object> responseCallback = new HashMap<String, Object>();
                    responseCallback.put("result", result);
                    responseCallback.put("blockHistory", newBlockHistory);

                    blockUserSet.remove(makeTalkUserString(talkUser));

                    talkResponse.responseTalkConfiguration(9, responseCallback);

                    // update stored block history
                    talkDataHelper.updateBlockHistory(newBlockHistory, new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                        }
                    });
                }
                break;
            }
            default: {
                result = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> responseCallback = new HashMap<String, Object>();
                responseCallback.put("result", result);
                responseCallback.put("requestParams", protocolInfo.getParams());
                talkResponse.responseTalkConfiguration(9, responseCallback);
            }
        }
    }


    /**
     * 토크 유저 차단 해제 알림을 처리합니다.
     * @param data not parsed byte array
     * @throws InvalidProtocolBufferNanoException when not parsable
     */
    private void unblockUserNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        // Ignored outside state 3 and when the reply has no history; otherwise the key leaves
        // blockUserSet before configuration callback 10 and the stored entry is updated after it.
        if (rejectAPI()) { return; }
        UnblockUserNtf unblockUserNtf = UnblockUserNtf.parseFrom(data);

        com.zalvovan.Log.v(TAG, "unblockUserNtf");

        BlockHistory blockHistory = unblockUserNtf.history;
        if (blockHistory != null) {
            Talk.TalkUser blockedUser = makeTalkUser(blockHistory.blockedUser);
            TalkConfiguration.BlockHistory unblockedData = new TalkConfiguration.BlockHistory(blockedUser
                    , blockHistory.blockTimestamp
                    , blockHistory.unblockTimestamp);

            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("blockHistory", unblockedData);

            // Removal matches the exact playerID_characterID key, for example p1_c1.
            blockUserSet.remove(makeTalkUserString(blockedUser));

            talkResponse.responseTalkConfiguration(10, resultMap);

            talkDataHelper.updateBlockHistory(unblockedData, new TalkDataHelper.TalkDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> result) {}
            });
        }
    }


    /**
     * 차단 이력 응답을 처리하고 로그인 결과를 전달합니다.
     * @param data not parsed byte array
     * @throws InvalidProtocolBufferNanoException
     */
    private void getBlockHistoryRes(byte[] data, long sequence) throws InvalidProtocolBufferNanoException {
        // Second step of sign-in, under the sign-in sequence. Success rebuilds blockUserSet and
        // the local block table, then reports the parked sign-in map; without a parked map, or on
        // a server error, a failure map is parked and a sign-out is sent so signOutRes reports it.
        GetBlockHistoryRes getBlockHistoryRes = GetBlockHistoryRes.parseFrom(data);
        int error = getBlockHistoryRes.error;

        com.zalvovan.Log.v(TAG, "getBlockHistoryRes : " + error);

        switch (error) {
            case 0: {
                List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<TalkConfiguration.BlockHistory>();
                BlockHistory[] blockHistories = getBlockHistoryRes.history;
                // The set is rebuilt from this response, as the table below is, so a null or empty
                // history leaves no user blocked.
                blockUserSet.clear();
                // Example: entries for p1_c1 with unblock time 0 and p2_c2 with a nonzero unblock
                // time give a table of two rows and blockUserSet {p1_c1}.
                if (blockHistories != null && blockHistories.length > 0) {
                    for (BlockHistory history: blockHistories) {
                        Talk.TalkUser blockedUser = makeTalkUser(history.blockedUser);
                        TalkConfiguration.BlockHistory blockHistory = new TalkConfiguration.BlockHistory(blockedUser
                                , history.blockTimestamp
                                , history.unblockTimestamp);

                        blockHistoryList.add(blockHistory);

                        // 현재 block된 유저는 unblockTimestamp가 0이다.
                        if (history.unblockTimestamp == 0) {
                            blockUserSet.add(makeTalkUserString(blockedUser));
                        }
                    }
                }

                // The table is dropped and recreated, then filled with this reply's histories, so
                // local history follows the server after each sign-in.
                talkDataHelper.dropBlockTable();
                talkDataHelper.createBlockTable();
                talkDataHelper.insertBlockHistory(blockHistoryList, new TalkDataHelper.TalkDataHelperListener() {
                    @Override
                    public void onResult(Map<String, Object> result) {}
                });

                if (!signInResMap.containsKey(sequence)) {
                    com.zalvovan.Result result = new com.zalvovan.Result(65538, "signInResMap is not exist");
                    Map<String, Object> failedMap = new HashMap<String, Object>();
                    failedMap.put("result", result);

                    // Clearing drops every other parked sign-in map, leaving only this failure for
                    // signOutRes to report.
                    signInResMap.clear();
                    signInResMap.put(sequence, failedMap);
                    talkSender.signOutReq(sequence);
                } else {

                    // The connect entry must still be pending; if it is gone, nothing is reported.
                    TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
                    if (null != requestInfo) {
                        Map<String, Object> successMap = (Map<String, Object>) signInResMap.get(sequence);
                        // All other pending requests are discarded before talk reaches state 3.
                        requestInfoMap.clear();
                        // State 3 is reported before the sign-in result, so rejectAPI already
                        // passes when the listener handles callback 1.
                        if (talkSessionState != 3) {
                            talkSessionState = 3;

                            Map<String, Object> stateMap = new HashMap<String, Object>();
                            stateMap.put("state", talkSessionState);
                            stateMap.put("reason", 0);

                            talkResponse.responseTalkSession(5, stateMap);
                        }
                        talkResponse.responseTalkSession(1, successMap);
                    }
                }
                break;
            }
            default: {

                com.zalvovan.Result result = new com.zalvovan.Result(65538
                        , error, getErrorMessage(error));
                Map<String, Object> failedMap = new HashMap<String, Object>();
                failedMap.put("result", result);

                signInResMap.clear();
                signInResMap.put(sequence, failedMap);
                // The sign-out reuses the sign-in sequence, and signOutRes finds the still-pending
                // connect entry under it.
                talkSender.signOutReq(sequence);
            }
        }
    }

    /**
     * 유저 온라인 상태 조회 응답을 처리합니다.
     * @param data not parsed byte array
     * @throws InvalidProtocolBufferNanoException
     */
    private void getUsersRes(byte[] data, long sequence) throws InvalidProtocolBufferNanoException {
        // Answer to requestOnlineUsers (app support 10) on app support callback 10: the users
        // found, the failed users with reasons, and the sequence.
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
        if (null == requestInfo) { return; }

        GetUsersRes getUsersRes = GetUsersRes.parseFrom(data);
        int error = getUsersRes.error;

        com.zalvovan.Log.v(TAG, "getUsersRes : " + error);

        switch (error) {
            case 0: {
                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
                Map<String, Object> successMap = new HashMap<String, Object>();

                UserInfo[] users = getUsersRes.users;

                List<Talk.TalkUser> talkUserList = new ArrayList<Talk.TalkUser>();
                if (users != null && users.length > 0) {
                    for (UserInfo userInfo: users) {
                        Talk.TalkUser talkUser = makeTalkUser(userInfo);
                        if (null != talkUser) {
                            talkUserList.add(talkUser);
                        }
                    }
                }

                int[] failedReason = getUsersRes.failedReasons;
                UserInfo[] failedUsers = getUsersRes.failedUsers;
                List<Talk.FailedTalkUser> failedTalkUserList = makeFailedRequestTalkUserList(failedReason, failedUsers);

                successMap.put("result", result);
                successMap.put("sequence", (int) sequence);
                successMap.put("talkUserList", talkUserList);
                successMap.put("failedTalkUserList", failedTalkUserList);

                talkResponse.responseTalkAppSupport(10, successMap);
                break;
            }
            default: {
                com.zalvovan.Result result = new com.zalvovan.Result(65538, error, getErrorMessage(error));

                Map<String, Object> failedMap = new HashMap<String, Object>();
                failedMap.put("result", result);
                failedMap.put("sequence", (int) sequence);
                failedMap.put("requestParams", requestInfo.getParams());

                talkResponse.responseTalkAppSupport(10, failedMap);
            }
        }

    }

    /**
     * Talk App Support
     * @param type 요청 종류
     * @param args 요청 파라미터
     * @return 요청 결과 값, 알 수 없는 type이면 -999
     */
    public int executeTalkAppSupport(int type, Map<String, Object> args) {
        int ret;

        // Types match the app support callback numbers used by the replies, e.g. 4 is answered by
        // getSimpleJoinedRoomsRes on callback 4. Types 2 and 3 give -999 here; callbacks 2 and 3
        // come only from registerDeviceNtf and userOnlineNtf.
        switch (type) {
            case 1: {
                ret = registerDevice(args, type);
                break;
            }
            case 4: {
                ret = requestSimpleTalkRooms(args, type);
                break;
            }
            case 5: {
                ret = requestNoticeRoomInfo(args, type);
                break;
            }
            case 6: {
                ret = requestNoticeMessages(args, type);
                break;
            }
            case 7: {
                ret = readNoticeMessage(args, type);
                break;
            }
            case 8: {
                ret = getChattingPushOnOff(args, type);
                break;
            }
            case 9: {
                ret = setChattingPushOnOff(args, type);
                break;
            }
            case 10: {
                ret = requestOnlineUsers(args, type);
                break;
            }
            default: {
                ret = -999;
            }
        }

        return ret;
    }

    /**
     * 디바이스 등록을 요청한다.
     * @param type 요청 종류
     * @param args 요청 파라미터
     * @return 요청 결과 값
     */
    private int registerDevice(Map<String, Object> args, int type) {
        // A missing or empty language falls back to the ISO-2 code from Talk.
        String language = "";
        // cpid is the core player ID from getCoreInfo; gamePlayerID comes from the caller and is
        // required.
        String cpid = playerID;
        String gamePlayerID = null;
        boolean forced = false;

        if (null != args) {
            if (args.containsKey("gamePlayerID")) {
                try {
                    Object obj = args.get("gamePlayerID");
                    gamePlayerID = obj != null ? (String) obj : null;
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "gamePlayerID is not String");
                }
            }
            if (args.containsKey("language")) {
                try {
                    Object obj = args.get("language");
                    // A language that is not a String is caught and leaves the empty default,
                    // which then falls back below.
                    language = obj != null ? (String) obj : "";
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "language is not String");
                }
            }

            if (args.containsKey("forced")) {
                try {
                    Object obj = args.get("forced");
                    forced = obj != null ? (boolean) obj : false;
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "forced is not boolean");
                }
            }
        }

        // gamePlayerID: null gives -1, empty gives -2. No sign-in check is made, so registration
        // can be sent outside state 3.
        if (null == gamePlayerID) {
            com.zalvovan.Log.w(TAG, "gamePlayerID is null");
            return -1;
        }
        if (TextUtils.isEmpty(gamePlayerID)) {
            com.zalvovan.Log.w(TAG, "gamePlayerID is empty");
            return -2;
        }

        // OS type is fixed at 0 for every registration sent here.
        int osType = 0;
        if (TextUtils.isEmpty(language)) {
            language = Talk.getISO2LanguageCode();
        }

        // Device registration is not in isTimeOutAction, so its entry waits for registerDeviceRes
        // without a timeout.
        long sequence = getSequence();
        insertRequestInfoMap(TalkClassType.TalkAppSupport, type, sequence, args);
        // The game code comes from Configuration rather than the gameCode field, and characterID
        // is null after a disconnect until the next core sign-in.
        talkSender.registerDeviceReq(Configuration.getGameCode(), characterID, cpid, gamePlayerID, deviceKey, language, osType, forced, sequence);

        return 1;
    }

    /**
     * App support 4: -1 for a negative roomType, -2 outside state 3, otherwise the sequence;
     * getSimpleJoinedRoomsRes answers, and the request is time-limited.
     */
    private int requestSimpleTalkRooms(Map<String, Object> args, int type) {
        int roomType = 0;
        boolean byPlayerID = false;

        if (null != args) {
            if (args.containsKey("roomType")) {
                try {
                    Object obj = args.get("roomType");
                    roomType = obj != null ? (int) obj : 0;
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "roomType is not int");
                }
            }

            if (args.containsKey("byPlayerID")) {
                try {
                    Object obj = args.get("byPlayerID");
                    byPlayerID = obj != null ? (boolean) obj : false;
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "byPlayerID is not boolean");
                }
            }
        }

        if (roomType < 0) {
            com.zalvovan.Log.w(TAG, "roomType is must be > -1");
            return -1;
        }
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -2;
        }

        long sequence = getSequence();
        insertRequestInfoMap(TalkClassType.TalkAppSupport, type, sequence, args);
        talkSender.getSimpleJoinedRoomsReq(roomType, byPlayerID, sequence);

        return (int) sequence;
    }

    /**
     * App support 5: noticeType is required; -1 when missing or not an int, -2 when negative, -3
     * outside state 3, otherwise the sequence, answered by notificationSummaryRes.
     */
    private int requestNoticeRoomInfo(Map<String, Object> args, int type) {
        Object objNoticeType = null;
        if (null != args && args.containsKey("noticeType")) {
            try {
                Object obj = args.get("noticeType");
                objNoticeType = obj != null ? (int) obj : null;
            } catch (ClassCastException cce) {
                com.zalvovan.Log.w(TAG, "noticeType is not int");
            }
        }

        if (null == objNoticeType) {
            com.zalvovan.Log.w(TAG, "noticeType is null");
            return -1;
        }

        int noticeType = (int) objNoticeType;

        if (noticeType < 0) {
            com.zalvovan.Log.w(TAG, "noticeType must be > -1");
            return -2;
        }
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }

        long sequence = getSequence();
        insertRequestInfoMap(TalkClassType.TalkAppSupport, type, sequence, args);
        talkSender.notificationSummaryReq(noticeType, sequence);

        return (int) sequence;
    }

    /**
     * App support 6. With index 0 or less the server is asked directly with the raw index and
     * count; a positive index reads the local store first and onReadNoticeMessage answers. Codes
     * as in requestNoticeRoomInfo; returns the sequence.
     */
    private int requestNoticeMessages(Map<String, Object> args, int type) {
        Object objNoticeType = null;
        long index = 0;
        int count = 0;
        boolean forwardOrder = false;

        if (null != args) {
            if (args.containsKey("noticeType")) {
                try {
                    Object obj = args.get("noticeType");
                    objNoticeType = obj != null ? (int) obj : null;
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "noticeType is not int");
                }
            }

            if (args.containsKey("index")) {
                try {
                    Object objIndex = args.get("index");
                    index = objIndex != null ? (long) objIndex : 0;
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "index is not long");
                }
            }

            if (args.containsKey("count")) {
                try {
                    Object objCount = args.get("count");
                    count = objCount != null ? (int) objCount : 0;
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "index is not int");
                }
            }

            if (args.containsKey("forwardOrder")) {
                try {
                    Object objForwardOrder = args.get("forwardOrder");
                    forwardOrder = objForwardOrder != null ? (boolean) objForwardOrder : false;
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "forwardOrder is not boolean");
                }
            }
        }

        if (null == objNoticeType) {
            com.zalvovan.Log.w(TAG, "noticeType is null");
            return -1;
        }

        int noticeType = (int) objNoticeType;

        if (noticeType < 0) {
            com.zalvovan.Log.w(TAG, "noticeType must be > -1");
            return -2;
        }
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }

        long sequence = getSequence();
        insertRequestInfoMap(TalkClassType.TalkAppSupport, type, sequence, args);

        // Example: index 120 with count 0 reads 10 notices starting at 120; count 80 is cut to 50.
        if (index <= 0) {
            talkSender.getNotificationsReq(noticeType, index, count, forwardOrder, sequence);
        } else {

            long startIndex = index;
            startIndex = startIndex > 0 ? startIndex : 1; // min is 1

            int readCount = count;
            readCount = readCount > 0 ? readCount : 10; // 10 is default
            readCount = readCount > 50 ? 50 : readCount; // 50 is max

            talkMessageHelper.readNoticeMessage(
                    playerID, characterID, noticeType, startIndex, readCount, forwardOrder
                    , true, sequence);
        }

        return (int) sequence;
    }

    /**
     * App support 7: noticeType and lastReadMessageIndex are required. -1 no type, -2 negative
     * type, -3 no index, -4 index below 1, -5 outside state 3; returns 1, not the sequence.
     */
    private int readNoticeMessage(Map<String, Object> args, int type) {
        Object objNoticeType = null;
        Long lastReadMessageIndex = null;

        if (null != args) {
            if (args.containsKey("noticeType")) {
                try {
                    Object obj = args.get("noticeType");
                    objNoticeType = obj != null ? (int) obj : null;
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "noticeType is not int");
                }
            }

            if (args.containsKey("lastReadMessageIndex")) {
                try {
                    Object objLastReadMessageIndex = args.get("lastReadMessageIndex");
                    // A value that is not a Long, such as an Integer, is caught and treated as
                    // missing, which gives -3.
                    lastReadMessageIndex = objLastReadMessageIndex != null ? (long) objLastReadMessageIndex : null;
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "lastReadMessageIndex is not long");
                }
            }
        }

        if (null == objNoticeType) {
            com.zalvovan.Log.w(TAG, "noticeType is null");
            return -1;
        }

        int noticeType = (int) objNoticeType;

        if (noticeType < 0) {
            com.zalvovan.Log.w(TAG, "noticeType must be > -1");
            return -2;
        }
        if (null == lastReadMessageIndex) {
            com.zalvovan.Log.w(TAG, "lastReadMessageIndex is null");
            return -3;
        }
        if (lastReadMessageIndex < 1) {
            com.zalvovan.Log.w(TAG, "lastReadMessageIndex must be > 0");
            return -4;
        }
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -5;
        }

        long sequence = getSequence();
        insertRequestInfoMap(TalkClassType.TalkAppSupport, type, sequence, args);
        talkSender.readNotificationReq(noticeType, lastReadMessageIndex, sequence);

        return 1;
    }

    /**
     * App support 8: -1 outside state 3; the args are not read and an empty map is saved as the
     * request params.
     */
    private int getChattingPushOnOff(Map<String, Object> args, int type) {
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -1;
        }

        long sequence = getSequence();
        insertRequestInfoMap(TalkClassType.TalkAppSupport, type, sequence, new HashMap<>());
        talkSender.getChatPushOnOffReq(sequence);

        return 1;
    }

    /**
     * App support 9: receiveChattingPush is required (-1 when missing or not a boolean), -2
     * outside state 3, otherwise 1.
     */
    private int setChattingPushOnOff(Map<String, Object> args, int type) {
        Boolean receiveChattingPush = null;
        if (null != args && args.containsKey("receiveChattingPush")) {
            try {
                Object objReceiveChattingPush = args.get("receiveChattingPush");
                receiveChattingPush = objReceiveChattingPush != null ? (boolean) objReceiveChattingPush : null;
            } catch (ClassCastException cce) {
                com.zalvovan.Log.w(TAG, "receiveChattingPush is not boolean");
            }
        }

        if (null == receiveChattingPush) {
            com.zalvovan.Log.w(TAG, "receiveChattingPush is null");
            return -1;
        }

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -2;
        }

        long sequence = getSequence();
        insertRequestInfoMap(TalkClassType.TalkAppSupport, type, sequence, args);
        talkSender.chatPushOnOffReq(receiveChattingPush, sequence);

        return 1;
    }

    /**
     * App support 10: talkUserList is required (-1), -2 outside state 3. An empty list is sent as
     * an empty request. Returns the sequence.
     */
    private int requestOnlineUsers(Map<String, Object> args, int type) {
        List<Talk.TalkUser> talkUserList = getTalkUserList(args);
        if (null == talkUserList) {
            com.zalvovan.Log.w(TAG, "talkUserList is null");
            return -1;
        }

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -2;
        }

        List<UserInfo> userInfoList = new ArrayList<>();

        if (null != talkUserList && talkUserList.size() > 0) {
            for (Talk.TalkUser talkUser: talkUserList) {
                UserInfo userInfo = makeUserInfo(talkUser);
                userInfoList.add(userInfo);
            }
        }

        long sequence = getSequence();
        insertRequestInfoMap(TalkClassType.TalkAppSupport, type, sequence, args);
        talkSender.getUsersReq(userInfoList, sequence);

        return (int) sequence;
    }

    /**
     * 디바이스 등록 응답을 처리합니다.
     * @param data not parsed byte array
     * @throws InvalidProtocolBufferNanoException
     */
    private void registerDeviceRes(byte[] data, long sequence) throws InvalidProtocolBufferNanoException {
        // Answer to registerDevice on app support callback 1; success carries only the result.
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
        if (null == requestInfo) { return; }

        RegisterDeviceRes registerDeviceRes = RegisterDeviceRes.parseFrom(data);
        int error = registerDeviceRes.error;

        com.zalvovan.Log.v(TAG, "registerDeviceRes : " + error);

        Map<String, Object> resultMap;
        com.zalvovan.Result result;

        switch (error) {
            case 0: {
                result = new com.zalvovan.Result(0, "Success");
                resultMap = new HashMap<String, Object>();

                resultMap.put("result", result);
                talkResponse.responseTalkAppSupport(1, resultMap);
                break;
            }
            default: {
                result = new com.zalvovan.Result(65538, error, getErrorMessage(error));

                resultMap = new HashMap<String, Object>();
                resultMap.put("result", result);
                resultMap.put("requestParams", requestInfo.getParams());

                talkResponse.responseTalkAppSupport(1, resultMap);
            }
        }
    }

    /**
     * 디바이스 재등록 알림을 전달하고 세션 상태를 갱신합니다.
     * @param data not parsed byte array
     * @throws InvalidProtocolBufferNanoException
     */
    private void registerDeviceNtf(byte[] data) throws InvalidProtocolBufferNanoException {

        // Handled in any state: app support callback 2 is sent first, then, unless talk is already
        // in state 2, timeouts are dropped and state 2 is reported with reason 100.
        com.zalvovan.Log.v(TAG, "registerDeviceNtf");

        RegisterDeviceNtf registerDeviceNtf = RegisterDeviceNtf.parseFrom(data);

        Map<String, Object> resultMap = new HashMap<String, Object>();
        talkResponse.responseTalkAppSupport(2, resultMap);
        if (2 != talkSessionState) {
            talkSessionState = 2;

            Map<String, Object> stateMap = new HashMap<String, Object>();
            stateMap.put("state", talkSessionState);
            stateMap.put("reason", 100);

            initTimeOutTimer();

            talkResponse.responseTalkSession(5, stateMap);
        }

    }

    /**
     * 유저의 온라인 상태 변경 알림을 처리합니다.
     * @param data not parsed byte array
     * @throws InvalidProtocolBufferNanoException
     */
    private void userOnlineNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        // Ignored outside state 3. App support callback 3 gets the online flag, the session ID and
        // its game code, the user, and the rooms listed with non-empty tags.
        if (rejectAPI()) { return; }
        UserOnlineNtf userOnlineNtf = UserOnlineNtf.parseFrom(data);
        boolean online = userOnlineNtf.online;

        SessionInfo sessionInfo = userOnlineNtf.session;
        String sessionID = null;

        if (sessionInfo == null) {
            com.zalvovan.Log.w(TAG, "'sessionInfo' is null");
            return;
        } else {
            sessionID = sessionInfo.sid;
            if (TextUtils.isEmpty(sessionID)) {
                com.zalvovan.Log.w(TAG, "'sessionInfo.sid is null");
                return;
            }
        }

        UserInfo userInfo = userOnlineNtf.user;
        if (userInfo == null) {
            com.zalvovan.Log.w(TAG, "'userInfo' is null");
            return;
        }

        Talk.TalkUser talkUser = makeTalkUser(userInfo);
        if (talkUser == null) {
            com.zalvovan.Log.w(TAG, "'talkUser' is null");
            return;
        }

        RoomID[] roomIDArray = userOnlineNtf.roomId;
        List<Talk.TalkRoomID> talkRoomIDList = new ArrayList<>();

        if (null != roomIDArray && roomIDArray.length > 0) {
            for (RoomID roomID: roomIDArray) {
                if (null != roomID) {
                    String roomTag = roomID.roomTag;
                    if (TextUtils.isEmpty(roomTag)) {
                        continue;
                    }
                    Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);
                    talkRoomIDList.add(talkRoomID);
                }
            }
        }

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("online", online);
        resultMap.put("sessionID", sessionID);
        resultMap.put("gameCode", sessionInfo.gameCode);
        resultMap.put("talkUser", talkUser);
        resultMap.put("talkRoomIDList", talkRoomIDList);

        talkResponse.responseTalkAppSupport(3, resultMap);
    }

    /** < 대화방 조회 응답 */
    private void getSimpleJoinedRoomsRes(byte[] body, long sequence) throws InvalidProtocolBufferNanoException {
        // Answer to requestSimpleTalkRooms on app support callback 4, with the sequence in both
        // outcomes and null room entries skipped.
        final TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
        if(request == null) {
            return;
        }
        final GetSimpleJoinedRoomsRes res = GetSimpleJoinedRoomsRes.parseFrom(body);
        final int error = res.error;
        Log.v(TAG, "getSimpleJoinedRoomsRes : " + error);
        switch (error) {
            case 0:
                List<TalkAppSupport.SimpleTalkRoom> simpleTalkRoomList = new ArrayList<>();
                SimpleRoomInfo[] simpleRoomInfos = res.rooms;
                if(simpleRoomInfos != null) {
                    for(SimpleRoomInfo simpleRoomInfo : simpleRoomInfos) {
                        if(simpleRoomInfo == null) {
                            continue;
                        }

                        final TalkAppSupport.SimpleTalkRoom simpleTalkRoom = makeSimpleTalkRoom(simpleRoomInfo);
                        simpleTalkRoomList.add(simpleTalkRoom);
                    }
                }

                Result result = new Result(0, "Success");
                Map<String, Object> data = new HashMap<>();
                data.put("result", result);
                data.put("sequence", (int) sequence);
                data.put("simpleTalkRoomList", simpleTalkRoomList);
                talkResponse.responseTalkAppSupport(4, data);
                break;
            default:
                Result errorResult = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("result", errorResult);
                errorData.put("sequence", (int) sequence);
                errorData.put("requestParams", request.getParams());
                talkResponse.responseTalkAppSupport(4, errorData);
                break;
        }
    }

    /** < 마지막 공지 메시지 조회 응답 */
    private void notificationSummaryRes(byte[] body, long sequence) throws InvalidProtocolBufferNanoException {
        // Answer to requestNoticeRoomInfo on app support callback 5: notice type, last notice,
        // unread count and extra data.
        final TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
        if(request == null) {
            return;
        }
        final NotificationSummaryRes res = NotificationSummaryRes.parseFrom(body);
        final int error = res.error;
        Log.v(TAG, "notificationSummaryRes : " + error);

        switch (error) {
            case 0:
                NotificationInfo notificationInfo = res.notificationInfo;
                Result result = new Result(0, "Success");
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("result", result);
                resultMap.put("sequence", (int) sequence);
                resultMap.put("noticeType", notificationInfo.type);

                final Talk.TalkMessage lastTalkMessage;
                final Message lastMessage = notificationInfo.lastMessage;
                if(lastMessage != null) {
                    lastTalkMessage = makeTalkMessage(lastMessage);

                } else {
                    // Without a last notice an empty TalkMessage is sent, so lastNoticeMessage is
                    // never null.
                    lastTalkMessage = new Talk.TalkMessage();
                }
                resultMap.put("lastNoticeMessage", lastTalkMessage);
                resultMap.put("unreadMessageCount", notificationInfo.newMessageCount);
                resultMap.put("extraData", notificationInfo.extraData);

                talkResponse.responseTalkAppSupport(5, resultMap);
                break;
            default:
                Result errorResult = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> errorResultMap = new HashMap<>();
                errorResultMap.put("result", errorResult);
                errorResultMap.put("sequence", (int) sequence);
                errorResultMap.put("requestParams", request.getParams());
                talkResponse.responseTalkAppSupport(5, errorResultMap);
                break;
        }
    }

    /** < 공지 메시지 목록 조회 응답 */
    private void getNotificationsRes(byte[] body, long sequence) throws InvalidProtocolBufferNanoException {
        // Notice counterpart of getMessagesRes: stores every returned notice under playerID,
        // characterID and type, then answers a direct request on app support callback 6 or
        // re-reads the local store for a fallback.
        final GetNotificationsRes res = GetNotificationsRes.parseFrom(body);
        final int error = res.error;
        Log.v(TAG, "getNotificationsRes : " + error);

        // Removed before the error check, as in getMessagesRes, so a failed fallback is not
        // retried.
        Map<String, Object> requestTalkMessage = null;
        if (requestTalkMessages.containsKey(sequence)) {
            requestTalkMessage = requestTalkMessages.remove(sequence);
        }

        switch (error) {
            case 0:
                int noticeType = res.type;
                List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
                Message[] messages = res.messages;
                if(messages != null && messages.length > 0) {
                    for(Message message : messages) {
                        final Talk.TalkMessage talkMessage = makeTalkMessage(message);
                        talkMessageList.add(talkMessage);
                    }

                }
                talkMessageHelper.insertNoticeMessage(playerID, characterID, noticeType, talkMessageList);

                if(requestTalkMessage == null) {
                    TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
                    if (request == null) {
                        return;
                    }
                    Result result = new Result(0, "Success");
                    Map<String, Object> data = new HashMap<>();
                    data.put("result", result);
                    data.put("noticeType", noticeType);
                    data.put("talkMessageList", talkMessageList);
                    data.put("sequence", (int) sequence);
                    talkResponse.responseTalkAppSupport(6, data);
                } else {
                    long index = 0;
                    int count = 0;
                    boolean forwardOrder = false;

                    if(requestTalkMessage != null) {
                        if (requestTalkMessage.containsKey("index")) {
                            try {
                                Object indexObject = requestTalkMessage.get("index");
                                if(indexObject != null) {
                                    index = (long) requestTalkMessage.get("index");
                                }

                            } catch (ClassCastException e) {
                                Log.w(TAG, "index is not long");
                            }
                        }

                        if (requestTalkMessage.containsKey("count")) {
                            try {
                                Object countObject = requestTalkMessage.get("count");
                                if(countObject != null) {
                                    count = (int) requestTalkMessage.get("count");
                                }

                            } catch (ClassCastException e) {
                                Log.w(TAG, "index is not int");
                            }
                        }

                        if (requestTalkMessage.containsKey("forwardOrder")) {
                            try {
                                Object forwardOrderObject = requestTalkMessage.get("forwardOrder");
                                if(forwardOrderObject != null) {
                                    forwardOrder = (boolean) requestTalkMessage.get("forwardOrder");
                                }

                            } catch (ClassCastException e) {
                                Log.w(TAG, "forwardOrder is not boolean");
                            }
                        }
                    }

                    // The re-read result arrives in onReadNoticeMessage, which removes the pending
                    // entry and answers.
                    talkMessageHelper.readNoticeMessage(playerID, characterID, noticeType, index, count, forwardOrder, false, sequence);
                }
                break;
                
            default:
                TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
                if (request == null) {
                    return;
                }

                Result errorResult = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("result", errorResult);
                errorData.put("sequence", (int) sequence);
                errorData.put("requestParams", request.getParams());
                talkResponse.responseTalkAppSupport(6, errorData);
                break;
        }
    }

    /** < 마지막으로 읽은 메시지 메시지 변경 응답 */
    private void readNotificationRes(byte[] body, long sequence) throws InvalidProtocolBufferNanoException {
        // Answer to readNoticeMessage on app support callback 7 with the message index the server
        // recorded.
        TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
        if (request == null) {
            return;
        }

        final ReadNotificationRes res = ReadNotificationRes.parseFrom(body);
        final int error = res.error;
        Log.v(TAG, "readNotificationRes : " + error);
        switch (error) {
            case 0:
                Result result = new Result(0, "Success");
                Map<String, Object> data = new HashMap<>();
                data.put("result", result);
                data.put("lastReadMessageIndex", res.messageIndex);
                talkResponse.responseTalkAppSupport(7, data);
                break;
            default:
                Result errorResult = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("result", errorResult);
                errorData.put("requestParams", request.getParams());
                talkResponse.responseTalkAppSupport(7, errorData);
                break;
        }
    }

    /** < PUSH 수신 상태 조회 응답 */
    private void getChatPushOnOffRes(byte[] body, long sequence) throws InvalidProtocolBufferNanoException {
        // Answer to getChattingPushOnOff on app support callback 8 with the stored push setting.
        final TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
        if(request == null) {
            return;
        }
        final GetChatPushOnOffRes res = GetChatPushOnOffRes.parseFrom(body);
        final int error = res.error;
        Log.v(TAG, "getChatPushOnOffRes : " + error);
        switch (error) {
            case 0:
                Result result = new Result(0, "Success");
                Map<String, Object> data = new HashMap<>();
                data.put("result", result);
                data.put("receiveChattingPush", res.onOff);
                talkResponse.responseTalkAppSupport(8, data);
                break;
            default:
                Result errorResult = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("result", errorResult);
                errorData.put("requestParams", request.getParams());
                talkResponse.responseTalkAppSupport(8, errorData);
                break;
        }
    }

    /**
     * Answer to setChattingPushOnOff on app support callback 9 with the value the server now
     * holds.
     */
    private void chatPushOnOffRes(byte[] body, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
        if (request == null) {
            return;
        }

        final ChatPushOnOffRes res = ChatPushOnOffRes.parseFrom(body);
        final int error = res.error;
        Log.v(TAG, "chatPushOnOffRes : " + error);
        switch (error) {
            case 0:
                Result result = new Result(0, "Success");
                Map<String, Object> data = new HashMap<>();
                data.put("result", result);
                data.put("receiveChattingPush", res.onOff);
                talkResponse.responseTalkAppSupport(9, data);
                break;
            default:
                Result errorResult = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("result", errorResult);
                errorData.put("requestParams", request.getParams());
                talkResponse.responseTalkAppSupport(9, errorData);
                break;
        }
    }

    /**
     * Content action 1. Needs one of fileBinary, fileUri or filePath, a fileName without . or /,
     * fileType 1 to 3, a room ID with a tag and a game token; fails with -1 to -6 in that order,
     * and -7 when too large. Otherwise starts the upload and returns its sequence.
     */
    private int uploadMediaFile(Map<String, Object> data, int action) {
        int errCode = 0;
        byte[] fileBinary = null;
        Uri fileUri = null;
        String filePath = null;
        int fileType = -1;
        Talk.TalkRoomID talkRoomId = null;
        String fileName = "";
        String extraData = "";

        if (data != null) {
            if ( data.containsKey("fileBinary") ) {
                try {
                    Object fileBinaryObject = data.get("fileBinary");
                    if(fileBinaryObject != null) {
                        fileBinary = (byte[]) data.get("fileBinary");
                    }

                } catch (ClassCastException e) {
                    Log.w(TAG, "fileBinary is not byte[]");
                }
            }

            if ( data.containsKey("fileUri") ) {
                try {
                    Object fileUriObject = data.get("fileUri");
                    if(fileUriObject != null) {
                        fileUri = (Uri) data.get("fileUri");
                    }

                } catch (ClassCastException e) {
                    Log.w(TAG, "fileUri is not Uri");
                }
            }

            if ( data.containsKey("filePath") ) {
                try {
                    Object filePathObject = data.get("filePath");
                    if(filePathObject != null) {
                        filePath = (String) data.get("filePath");
                    }

                } catch (ClassCastException e) {
                    Log.w(TAG, "filePath is not String");
                }
            }

            if ( data.containsKey("fileType") ) {
                try {
                    Object fileTypeObject = data.get("fileType");
                    if(fileTypeObject != null) {
                        fileType = (Integer) data.get("fileType");
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "fileType is not int");
                }
            }

            if (data.containsKey("talkRoomID")) {
                try {
                    Object talkRoomIdObject = data.get("talkRoomID");
                    if(talkRoomIdObject != null) {
                        talkRoomId = (Talk.TalkRoomID) data.get("talkRoomID");
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "talkRoomID is not String");
                }
            }

            if (data.containsKey("fileName")) {
                try {
                    Object fileNameObject = data.get("fileName");
                    if(fileNameObject != null) {
                        fileName = (String) data.get("fileName");
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "fileName is not String");
                }
            }

            if (data.containsKey("extraData")) {
                try {
                    Object extraDataObject = data.get("extraData");
                    if(extraDataObject != null) {
                        extraData = (String) data.get("extraData");
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "extraData is not String");
                }
            }
        }

        // An empty byte array counts as absent.
        if ((fileBinary == null || fileBinary.length <= 0) && fileUri == null && filePath == null) {
            Log.w(TAG, "fileUri is null, filePath is null and fileBinary is null or length is 0");
            return -1;
        }
        // UploadFileTask adds the extension from fileType, so the caller's name may not carry one;
        // an empty name is allowed and becomes a timestamp there.
        if (fileName.contains(".") || fileName.contains("/")) {
            Log.w(TAG, "fileName is not available value");
            return -2;
        }

        // 1 is png, 2 jpeg and 3 mp4, as UploadFileTask maps them.
        if (fileType < 1 || fileType > 3) {
            Log.w(TAG, "fileType is null or not available value");
            return -3;
        }

        if (talkRoomId == null) {
            Log.w(TAG, "talkRoomId is null");
            return -4;
        }

        final String roomTag = talkRoomId.getRoomTag();
        if (TextUtils.isEmpty(roomTag)) {
            Log.w(TAG, "roomTag is null or empty");
            return -5;
        }

        final String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.w(TAG, "'GameToken' not found");
            return -6;
        }

        // Default 50 MB. Example: talkFileUploadMaxSize 20 gives 20971520 bytes; 3000 overflows
        // int to a negative value and falls back to 50 MB below.
        int maxSizeForByte = 50 * 1024 *1024;
        String maxSizeForMegaString = SessionImpl.getInstance().getUrl("talkFileUploadMaxSize");
        if ( !TextUtils.isEmpty(maxSizeForMegaString) && TextUtils.isDigitsOnly(maxSizeForMegaString) ) {
            try {
                maxSizeForByte = Integer.valueOf(maxSizeForMegaString) * 1024 * 1024;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if ( maxSizeForByte <= 0 ) {
            maxSizeForByte = 50 * 1024 *1024;
        }

        // A path becomes a file URI so both take the same size check and upload code.
        if (fileUri == null && filePath != null) fileUri = Uri.fromFile(new File(filePath));
        // Sizes start above the limit, so an absent source never passes the check on its own.
        int fileUriByte = maxSizeForByte + 1;
        int fileBinaryByte = maxSizeForByte + 1;
        if ( fileUri != null ) {
            // For content URIs the size comes from the provider's OpenableColumns.SIZE row; a
            // provider without that row or column counts as 0, as an unknown (null) size does. Any
            // other scheme is read as a local path, and File.length() returns 0 for a file that
            // does not exist. That 0 passes the size check.
            if ( fileUri.getScheme() != null && fileUri.getScheme().equalsIgnoreCase("content") ) {
                ContentResolver resolver = ActivityManager.getInstance().getActivity().getContentResolver();
                Cursor returnCursor = resolver.query(fileUri, null, null, null, null);
                if ( returnCursor != null ) {
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    fileUriByte = sizeIndex >= 0 && returnCursor.moveToFirst() ? returnCursor.getInt(sizeIndex) : 0;
                    returnCursor.close();
                }

            } else {
                File file = new File(fileUri.getPath());
                fileUriByte = (int) file.length();//단위 : byte
            }
        }

        if ( fileBinary != null ) {
            fileBinaryByte = fileBinary.length;
        }
        Log.d(TAG, "fileUriSize: " + fileUriByte + ", fileBinarySize: " + fileBinaryByte);
        // Rejected only when both sizes exceed the limit. Example: a 60 MB binary and no URI leave
        // the URI size over the limit, so the binary's 60 MB decides and gives -7.
        if ( fileUriByte > maxSizeForByte && fileBinaryByte > maxSizeForByte ) {
            Log.w(TAG, "The file size exceeds " + maxSizeForByte + " byte.");
            return -7;
        }

        // data is non-null here, since a null map fails the first check; the byte array is left
        // out of the saved params.
        Map<String, Object> requestParams = new HashMap<>();
        Set<String> paramsSet = data.keySet();
        for(String key: paramsSet) {
            if(!key.equals("fileBinary")) {
                requestParams.put(key, data.get(key));
            }
        }

        final long sequence = getSequence();
        // Content requests are not time-limited; the upload listener removes the entry when the
        // task ends.
        insertRequestInfoMap(TalkClassType.TalkContent, action, sequence, requestParams);

        errCode = uploadFile(fileBinary, fileUri, filePath, fileType, roomTag, fileName, extraData, sequence);

        return errCode;
    }

    /**
     * Only action 1 exists; every other action gives -999.
     */
    public int executeTalkContent(int action, Map<String, Object> data) {
        int errorCode = -999;

        switch (action) {
            case 1:
                errorCode = uploadMediaFile(data, action);
                break;
        }

        return errorCode;
    }

    /**
     * Posts the file to fileServerUrl/file/talk/<game code>/<room tag>, using a fixed default
     * server when none is configured. The listener claims the pending entry and reports content
     * callback 1 with the download URL, type, size, first thumbnail and extraData, or a failure.
     */
    private int uploadFile(byte[] data, Uri uri, String filePath, int type, String roomTag, String fileName, String extraData, long sequence) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String fileServerUrl = sessionImpl.getUrl("fileServerUrl");

        if (TextUtils.isEmpty(fileServerUrl)) {
            fileServerUrl = "http://upload-server.example";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(fileServerUrl);
        builder.append("/file/");
        builder.append("talk/");
        builder.append(Configuration.getGameCode());
        builder.append("/");
        builder.append(roomTag);

        String fileUploadurl = builder.toString();


        UploadFileTask task = new UploadFileTask(ActivityManager.getInstance().getApplicationContext(),
                fileUploadurl, type, fileName, data, uri, extraData, sequence, new UploadFileTask.UploadListener() {
            @Override
            public void onReceive(com.zalvovan.Result result, String json, long latency) {
                // No pending entry means the result is dropped without a callback.
                TalkProtoRequestInfo talkProtoRequestInfo = requestInfoMap.remove(sequence);

                if (talkProtoRequestInfo != null) {
                    com.zalvovan.Log.d(TAG, "UploadFileTask onReceive" + result + ", " + json);

                    Map<String, Object> fileUploadURLCallback = new HashMap<>();

                    // Transport failures and cancellations pass their Result through unchanged.
                    if (!result.isSuccess()) {
                        fileUploadURLCallback.put("result", result);
                        fileUploadURLCallback.put("sequence", (int) sequence);
                        fileUploadURLCallback.put("requestParams", talkProtoRequestInfo.getParams());
                        talkResponse.responseTalkContent(1, fileUploadURLCallback);
                        return;
                    }

                    try {
                        JSONObject objects = new JSONObject(json);
                        // Expected body: errorCode, then resultData.files with fileDownloadUrl,
                        // type, fileSize and optional thumbnails; a nonzero errorCode is reported
                        // as 65538 with the body's message.
                        int errorCode = objects.getInt("errorCode");

                        // no error
                        if (errorCode == 0) {
                            JSONObject jsonObj = objects.getJSONObject("resultData");

                            JSONArray files = jsonObj.getJSONArray("files");

                            // An empty file list is reported as 196613.
                            if (files.length() == 0) {
                                com.zalvovan.Result failResult = new com.zalvovan.Result(196613, "files length is 0");

                                fileUploadURLCallback.put("result", failResult);
                                fileUploadURLCallback.put("sequence", (int) sequence);
                                fileUploadURLCallback.put("requestParams", talkProtoRequestInfo.getParams());
                                talkResponse.responseTalkContent(1, fileUploadURLCallback);
                                return;
                            }

                            Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
                            talkRoomID.setRoomTag(roomTag);
                            // The room ID reported back uses the gameCode field, while the URL
                            // used Configuration.getGameCode().
                            talkRoomID.setGameCode(gameCode);

                            fileUploadURLCallback.put("result", result);
                            fileUploadURLCallback.put("sequence", (int) sequence);
                            fileUploadURLCallback.put("talkRoomID", talkRoomID);

                            // only the first uploaded file is reported
                            if (files.length() > 0) {
                                JSONObject file = files.getJSONObject(0);

                                fileUploadURLCallback.put("downloadUrl", file.getString("fileDownloadUrl"));
                                fileUploadURLCallback.put("type", file.getString("type"));
                                fileUploadURLCallback.put("fileSize", file.getInt("fileSize"));

                                // When resultData carries this boolean key, a platform log of type
                                // 7 records the game code, latency in ms, size, type and the flag
                                // as 1 or 0.
                                if (jsonObj.has("akamai")) {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("GameCode", Configuration.getGameCode());
                                    map.put("Latency", latency);
                                    map.put("FileSize", file.getInt("fileSize"));
                                    map.put("FileType", file.getString("type"));

                                    boolean fromAkamai = jsonObj.getBoolean("akamai");
                                    if (fromAkamai) {
                                        map.put("FromAkamai", 1);
                                    } else {
                                        map.put("FromAkamai", 0);
                                    }

                                    LogImpl.getInstance().sendPlatformLog(TalkLog.LOG_TYPE, 7, map);
                                }

                                if (file.has("thumbnails")) {
                                    JSONArray thumbnails = file.getJSONArray("thumbnails");
                                    // only the first thumbnail is reported
                                    if (thumbnails.length() > 0) {
                                        JSONObject thumbnail = thumbnails.getJSONObject(0);
                                        if (thumbnail.has("thumbnailDownloadUrl")) {
                                            fileUploadURLCallback.put("thumbnailUrl", thumbnail.getString("thumbnailDownloadUrl"));
                                        }
                                    }
                                }
                            }

                            fileUploadURLCallback.put("extraData", extraData);
                        } else {
                            String message = objects.getString("message");

                            com.zalvovan.Result failResult = new com.zalvovan.Result(65538, errorCode, message);

                            fileUploadURLCallback.put("result", failResult);
                            fileUploadURLCallback.put("sequence", (int) sequence);
                            fileUploadURLCallback.put("requestParams", talkProtoRequestInfo.getParams());
                        }

                        talkResponse.responseTalkContent(1, fileUploadURLCallback);
                    } catch (JSONException e) {
                        // A missing key or wrong value type in the body lands here and is reported
                        // as 196613 with the JSON message.
                        com.zalvovan.Result failResult = new com.zalvovan.Result(196613, e.getMessage());

                        fileUploadURLCallback.put("result", failResult);
                        fileUploadURLCallback.put("sequence", (int) sequence);
                        fileUploadURLCallback.put("requestParams", talkProtoRequestInfo.getParams());
                        talkResponse.responseTalkContent(1, fileUploadURLCallback);

                        e.printStackTrace();
                    }
                }
            }
        });
        task.execute();

        return (int) sequence;
    }

    /**
     * Command numbers match the configuration callback numbers; 8 and 10 give -999, since those
     * callbacks come only from block and unblock notifications.
     */
    public int executeTalkConfiguration(int commandID, Map<String, Object> parameters) {
        int retCode;
        switch (commandID) {
            case 1:
                retCode = setSpamPolices(parameters, commandID);
                break;
            case 2:
                retCode = removeSpamPolices(parameters, commandID);
                break;
            case 3:
                retCode = getSpamPolices();
                break;
            case 4:
                retCode = applySpamPolicyToRoom(parameters);
                break;
            case 5:
                retCode = releaseSpamPolicyToRoom(parameters);
                break;
            case 6:
                retCode = getRoomsWithAppliedSpamPolicy();
                break;
            case 7:
                retCode = blockUser(parameters, commandID);
                break;
            case 9:
                retCode = unblockUser(parameters, commandID);
                break;
            case 11:
                retCode = getBlockHistories(parameters);
                break;
            case 12:
                retCode = getBlockUsers(parameters);
                break;

            default:
                retCode = -999;
                break;
        }
        return retCode;
    }

    /**
     * Returns extraData from the map, or null when missing, null or not a String.
     */
    private String getExtraData(Map<String, Object> parameters) {
        String extraData = null;
        if (parameters != null) {
            if (parameters.containsKey("extraData")) {
                try {
                    Object obj = parameters.get("extraData");
                    if (obj != null) {
                        extraData = (String) obj;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "extraData is not String");
                }
            }
        }

        return extraData;
    }

    /**
     * Session commands: 1 connect, 3 disconnect, 6 modify user, 8 current talk state; any other
     * gives -999.
     */
    public int executeTalkSession(int commandID, Map<String, Object> parameters) {
        int retCode;
        switch (commandID) {
            case 1:
                retCode = connect(parameters, 1);
                break;

            case 3:
                retCode = disconnect(3);
                break;

            case 6:
                retCode = modifyUser(parameters, 6);
                break;

            case 8:
                retCode = getTalkSessionState();
                break;

            default:
                retCode = -999;
                break;
        }
        return retCode;
    }


    /**
     * Session command 1, starting talk sign-in: -1 without a game token, -2 when the core session
     * is not in its state 3, -3 when extraData exceeds 1000 chars, 2 when talk is already signed
     * in, otherwise 1 after sending.
     */
    private int connect(Map<String, Object> parameters, int commandID) {
        String extraData = getExtraData(parameters);
        String gamePlayerID = "";
        String gameGameCode = "";

        if (parameters != null) {
            if (parameters.containsKey("gamePlayerID")) {
                try {
                    Object obj = parameters.get("gamePlayerID");
                    if (obj != null) gamePlayerID = (String) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "gamePlayerID is not String");
                }
            }

            if (parameters.containsKey("gameGameCode")) {
                try {
                    Object obj = parameters.get("gameGameCode");
                    if (obj != null) gameGameCode = (String) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "gameGameCode is not String");
                }
            }
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        String token = sessionImpl.getGameToken();

        if (TextUtils.isEmpty(token)) {

            com.zalvovan.Log.w(TAG, "'GameToken' not found");
            return -1;

        } else {

            // The core TCP session state is checked here; the talk state is checked separately
            // below.
            int currentSessionState = getSessionState();

            if (3 != currentSessionState) {
                com.zalvovan.Log.w(TAG, "TCPSession is not signIn completed : sessionState : " + currentSessionState);
                return -2;
            }

            // Example: 1000 chars pass, 1001 give -3.
            if ((extraData != null) && (extraData.length() > 1000)) {
                com.zalvovan.Log.w(TAG, "extraData must be < 1000");
                return -3;
            }

            if (talkSessionState == 3) {
                com.zalvovan.Log.v(TAG, "Already connected");
                return 2;
            }

            talkProhibitedWords.init();

            UserInfo userInfo = new UserInfo();

            if (!TextUtils.isEmpty(extraData)) {
                userInfo.extraData = extraData;
            }

            // A gameGameCode replaces gameCode for the rest of the session; without one the sender
            // gets the current gameCode.
            if (!TextUtils.isEmpty(gameGameCode)) {
                userInfo.gameCode = gameGameCode;
                gameCode = gameGameCode;
            }

            talkSender.setGameGameCode(gameCode);

            if (!TextUtils.isEmpty(gamePlayerID)) {
                userInfo.gpid = gamePlayerID;
            }

            // This entry stays pending through the block-history step; getBlockHistoryRes or
            // signOutRes removes it.
            long sequence = getSequence();
            insertRequestInfoMap(TalkClassType.TalkSession, commandID, sequence, parameters);

            talkSender.signInReq(userInfo, sequence);
            return 1;
        }
    }

    /**
     * Session command 6: extraData is required (-1), at most 1000 chars (-2), and talk must be in
     * state 3 (-3); returns 1 and modifyUserRes answers.
     */
    private int modifyUser(Map<String, Object> parameters, int commandID) {
        String extraData = getExtraData(parameters);

        if (extraData == null) {
            com.zalvovan.Log.w(TAG, "'extraData' is null");
            return -1;
        }

        if (extraData.length() > 1000) {
            com.zalvovan.Log.w(TAG, "extraData must be < 1000");
            return -2;
        }

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }

        long sequence = getSequence();
        insertRequestInfoMap(TalkClassType.TalkSession, commandID, sequence, parameters);

        talkSender.modifyUserReq(extraData, sequence);
        return 1;
    }

    /**
     * Talk action 13: -1 no room ID, -2 empty tag, -3 none of roomName, extraData or maxUserCount,
     * -4 outside state 3; absent values are sent as null. Returns 1.
     */
    private int modifyTalkRoomDetails(Map<String, Object> parameters, int commandID) {
        Talk.TalkRoomID talkRoomID = getTalkRoomID(parameters);

        String roomName = null;
        String extraData = null;
        Integer maxUserCount = null;

        if (parameters != null) {
            if (parameters.containsKey("roomName")) {
                try {
                    Object obj = parameters.get("roomName");
                    if (obj != null) roomName = (String) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "roomName is not String");
                }
            }

            if (parameters.containsKey("extraData")) {
                try {
                    Object obj = parameters.get("extraData");
                    if (obj != null) extraData = (String) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "extraData is not String");
                }
            }

            if (parameters.containsKey("maxUserCount")) {
                try {
                    Object obj = parameters.get("maxUserCount");
                    if (obj != null) maxUserCount = (Integer) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "maxUserCount is not int");
                }
            }
        }

        if (talkRoomID == null) {
            com.zalvovan.Log.w(TAG, "'talkRoomID' is null");
            return -1;
        }

        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            com.zalvovan.Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -2;
        }

        if (roomName == null && extraData == null && maxUserCount == null) {
            com.zalvovan.Log.w(TAG, "One of 'roomName' or 'roomName' or 'maxUserCount' is required");
            return -3;
        }

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -4;
        }

        long sequence = getSequence();
        insertRequestInfoMap(TalkClassType.Talk, commandID, sequence, parameters);

        this.talkSender.modifyRoomInfoReq(talkRoomID, roomName, extraData, maxUserCount, sequence);
        return 1;
    }

    /**
     * Talk action 15: -1 no room ID, -2 empty tag, -3 neither receivePush nor
     * lastReadMessageIndex, -4 index below 1, -5 outside state 3. The index must be a Long; an
     * Integer is caught and treated as absent.
     */
    private int modifyMyInfo(Map<String, Object> parameters, int commandID) {
        Talk.TalkRoomID talkRoomID = getTalkRoomID(parameters);
        Boolean receivePush = null;
        Long lastReadMessageIndex = null;

        if (parameters != null) {
            if (parameters.containsKey("receivePush")) {
                try {
                    Object obj = parameters.get("receivePush");
                    if (obj != null) receivePush = (Boolean) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "receivePush is not boolean");
                }
            }

            if (parameters.containsKey("lastReadMessageIndex")) {
                try {
                    Object obj = parameters.get("lastReadMessageIndex");
                    if (obj != null) lastReadMessageIndex = (Long) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "lastReadMessageIndex is not long");
                }
            }
        }

        if (talkRoomID == null) {
            com.zalvovan.Log.w(TAG, "'talkRoomID' is null");
            return -1;
        }

        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            com.zalvovan.Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -2;
        }

        if (receivePush == null && lastReadMessageIndex == null) {
            com.zalvovan.Log.w(TAG, "One of 'receivePush' or 'lastReadMessageIndex' is required");
            return -3;
        }

        if (lastReadMessageIndex != null) {
            if (lastReadMessageIndex < 1) {
                com.zalvovan.Log.w(TAG, "'lastReadMessageIndex' must be > 0");
                return -4;
            }
        }

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -5;
        }

        long sequence = getSequence();
        insertRequestInfoMap(TalkClassType.Talk, commandID, sequence, parameters);
        this.talkSender.modifyJoinInfoReq(talkRoomID, receivePush, lastReadMessageIndex, sequence);
        return 1;
    }

    /**
     * Empties gameCode and playerID until getCoreInfo runs again.
     */
    private void initCoreInfo() {
        gameCode = "";
        playerID = "";
    }


    /**
     * Fills gameCode from Configuration and playerID from the core session; a null session
     * instance is logged and leaves both as they were.
     */
    private void getCoreInfo() {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        if (sessionImpl == null) {
            com.zalvovan.Log.e(TAG, "'sessionImpl' is null");
        } else {

            gameCode = Configuration.getGameCode();
            com.zalvovan.Log.v(TAG, "gameCode " + gameCode);

            playerID = sessionImpl.getPlayerID();
            com.zalvovan.Log.v(TAG, "playerID " + playerID);

        }
    }


    /**
     * Builds a proto user with one session for outgoing requests; null in gives null out. Example:
     * TalkUser(p1, c1, game code '', type 0) takes the game code from the field, sets pid and gpid
     * to p1 and cid to c1, and leaves type unset.
     */
    private UserInfo makeUserInfo(Talk.TalkUser talkUser) {
        UserInfo userInfo = new UserInfo();
        SessionInfo sessionInfo = new SessionInfo();

        if (talkUser != null) {

            String gameCode = this.gameCode;

            if (!TextUtils.isEmpty(talkUser.getGameCode())) {
                gameCode = talkUser.getGameCode();
            }

            sessionInfo.gameCode = gameCode;
            if (talkUser.getPlayerID() != null) {
                sessionInfo.pid = talkUser.getPlayerID();
            }
            if (talkUser.getCharacterID() != null) {
                sessionInfo.cid = talkUser.getCharacterID();
            }

            String extraData = talkUser.getExtraData();
            int type = talkUser.getType();

            if (!TextUtils.isEmpty(extraData))
                userInfo.extraData = extraData;

            if (type != 0) {
                userInfo.type = type;
            }

            userInfo.session = new SessionInfo[1];
            userInfo.session[0] = sessionInfo;

            userInfo.gameCode = gameCode;
            if (talkUser.getPlayerID() != null) {
                userInfo.gpid = talkUser.getPlayerID();
            }

            com.zalvovan.Log.v(TAG, "userInfo " + userInfo);

        } else {
            userInfo = null;
        }

        return userInfo;
    }

    /**
     * World command 1 sends a message; any other gives -999.
     */
    public int executeWorldTalk(int commandID, Map<String, Object> parameters) {
        int retCode;
        switch (commandID) {
            case 1:
                retCode = sendWorldTalkMessage(parameters, commandID);
                break;

            default:
                retCode = -999;
                break;
        }

        return retCode;
    }

    /**
     * Converts caller properties to proto filters, skipping nulls and empty keys; only
     * propertyType 1 copies a value (valueType 1 int, 2 long, 3 boolean, else string). Returns
     * null when the list is missing or has no valid entry.
     */
    private SessionProperty[] getPropertyArray(Map<String, Object> parameters) {
        List<com.zalvovan.TCPSession.Property> propertyList = null;
        if (parameters != null) {
            if (parameters.containsKey("propertyList")) {
                try {
                    Object obj = parameters.get("propertyList");
                    if (obj != null) propertyList = (List<com.zalvovan.TCPSession.Property>) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "propertyList is not List<TCPSession.Property>");
                }
            }
        }

        SessionProperty[] sessionPropertyArray = null;

        if (propertyList != null) {
            SessionProperty sessionProperty;
            List<SessionProperty> sessionPropertyList = new ArrayList<>();

            for (com.zalvovan.TCPSession.Property property : propertyList) {

                if (property == null) continue;

                String key = property.key;

                if (TextUtils.isEmpty(key)) continue;

                sessionProperty = new SessionProperty();
                sessionProperty.key = key;

                int propertyType = property.propertyType;
                int valueType = property.valueType;

                sessionProperty.propertyType = propertyType;
                sessionProperty.valueType = valueType;

                if (propertyType == 1) {
                    switch (valueType) {
                        case 1:
                            sessionProperty.intValue = property.intValue;
                            break;
                        case 2:
                            sessionProperty.longValue = property.longValue;
                            break;
                        case 3:
                            sessionProperty.boolenValue = property.booleanValue;
                            break;
                        default:
                            sessionProperty.stringValue = property.stringValue;
                            break;
                    }
                }

                sessionPropertyList.add(sessionProperty);
            }

            if (sessionPropertyList.size() < 1) {
                com.zalvovan.Log.w(TAG, "valid propertyList not found");

            } else {
                sessionPropertyArray = new SessionProperty[sessionPropertyList.size()];
                sessionPropertyArray = sessionPropertyList.toArray(sessionPropertyArray);

            }
        }

        return sessionPropertyArray;
    }


    /**
     * World action 1: -1 no message, -2 empty payload, -3 over MAX_PAYLOAD_LENGTH, -4 outside
     * state 3, -5 when the world policy refuses. Otherwise filters words, sends and returns the
     * sequence.
     */
    private int sendWorldTalkMessage(Map<String, Object> parameters, int commandID) {

        int retCode;

        Talk.TalkMessage talkMessage = getTalkMessage(parameters);

        if (talkMessage == null) {

            com.zalvovan.Log.w(TAG, "'talkMessage' is null.");
            retCode = -1;

        } else {

            String payload = talkMessage.getPayload();

            if (TextUtils.isEmpty(payload)) {
                com.zalvovan.Log.w(TAG, "'payload' is null or empty");
                retCode = -2;

            } else if (MAX_PAYLOAD_LENGTH < payload.length()) {
                com.zalvovan.Log.w(TAG, "MESSAGE_TOO_LONG");
                retCode = -3;

            } else if (rejectAPI()) {

                com.zalvovan.Log.w(TAG, "Not authenticated");
                retCode = -4;

            } else {
                // A policy number with no stored policy skips the check, and the message is sent
                // without a limit check.
                if (worldTalkSpamPolicyNumber != 0) {
                    if (spamPolicySparseArray.indexOfKey(worldTalkSpamPolicyNumber) > -1) {

                        TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(worldTalkSpamPolicyNumber);
                        if (spamPolicy != null) {
                            // A false result from add() refuses the message with -5 before any
                            // sequence is taken.
                            boolean retVal = spamPolicy.add();
                            if (retVal == false) {
                                com.zalvovan.Log.w(TAG, "SpamPolicy");
                                return -5;
                            }

                        } else {
                            com.zalvovan.Log.w(TAG, "SpamPolicy not found");
                        }
                    }
                }

                SessionProperty[] sessionPropertyArray = getPropertyArray(parameters);

                long sequence = getSequence();

                // Only plain text (message and content type 0) is filtered. The payload is
                // replaced only when the change is more than letter case, since the comparison
                // ignores case; the original then goes into originPayload.
                if ((talkMessage.getMessageType() == 0) &&
                        (talkMessage.getContentType() == 0) &&
                        !TextUtils.isEmpty(payload)) {
                    String replacePayload = talkProhibitedWords.convert(payload, talkMessage.getLang());
                    if (!payload.equalsIgnoreCase(replacePayload)) {
                        talkMessage.setOriginPayload(payload);
                        talkMessage.setPayload(replacePayload);
                    }
                }

                insertRequestInfoMap(TalkClassType.WorldTalk, commandID, sequence, parameters);
                this.talkSender.worldChatReq(talkMessage, sessionPropertyArray, sequence);

                return (int) sequence;
            }
        }
        return retCode;
    }

    /**
     * Returns channelTalkRoomID from the map, or null when missing, null or of another type.
     */
    private ChannelTalk.ChannelTalkRoomID getChannelTalkRoomID(Map<String, Object> parameters) {
        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = null;
        if (parameters != null) {
            if (parameters.containsKey("channelTalkRoomID")) {
                try {
                    Object obj = parameters.get("channelTalkRoomID");
                    if (obj != null) channelTalkRoomID = (ChannelTalk.ChannelTalkRoomID) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, " channelTalkRoomID is not ChannelTalk.ChannelTalkRoomID");
                }
            }
        }

        return channelTalkRoomID;
    }

    /**
     * Returns talkMessage from the map, or null when missing, null or of another type.
     */
    private Talk.TalkMessage getTalkMessage(Map<String, Object> parameters) {
        Talk.TalkMessage talkMessage = null;
        if (parameters != null) {
            if (parameters.containsKey("talkMessage")) {
                try {
                    Object obj = parameters.get("talkMessage");
                    if (obj != null) talkMessage = (Talk.TalkMessage) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, " talkMessage is not Talk.TalkMessage");
                }
            }
        }

        return talkMessage;
    }

    /**
     * Returns toChannelSet, or null when missing or not a Boolean; null is passed to the sender as
     * it is.
     */
    private Boolean getToChannelSet(Map<String, Object> parameters) {
        Boolean toChannelSet = null;
        if (parameters != null) {
            if (parameters.containsKey("toChannelSet")) {
                try {
                    Object obj = parameters.get("toChannelSet");
                    if (obj != null) toChannelSet = (Boolean) obj;

                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, " toChannelSet is not boolean");
                }
            }
        }

        return toChannelSet;
    }

    // Dispatches a Talk action number to its handler; unknown actions return -999.
    public int executeTalk(int actionNumber, Map<String, Object> params) {
        // Action numbers match the talk callback numbers used by the replies; the numbers missing
        // here (2, 4, 6, 8, 9, 14, 17, 19) are used only by notifications.
        int errorCode = -999;
        switch (actionNumber) {
            case 1:
                errorCode = create(params, actionNumber);
                break;
            case 3:
                errorCode = join(params, actionNumber);
                break;
            case 5:
                errorCode = leave(params, actionNumber);
                break;
            case 7:
                errorCode = sendTalkMessage(params, actionNumber);
                break;
            case 10:
                errorCode = requestJoinedTalkRooms(params, actionNumber);
                break;
            case 11:
                errorCode = requestTalkRoomDetails(params, actionNumber);
                break;
            case 12:
                errorCode = requestTalkMessages(params, actionNumber);
                break;
            case 13:
                errorCode = modifyTalkRoomDetails(params, actionNumber);
                break;
            case 15:
                errorCode = modifyMyInfo(params, actionNumber);
                break;
            case 16:
                errorCode = invite(params, actionNumber);
                break;
            case 18:
                errorCode = respond(params, actionNumber);
                break;
            case 20:
                errorCode = searchMessage(params, actionNumber);
                break;
        }
        return errorCode;
    }

    /**
     * Channel action 5: -1 no channel ID, -2 empty tag, -3 no message, -4 empty payload, -5 too
     * long, -6 outside state 3, -7 or -8 when a policy refuses. Otherwise filters, sends and
     * returns the sequence.
     */
    private int sendChannelTalkMessage(Map<String, Object> params, int actionNumber) {
        int sequence;

        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = getChannelTalkRoomID(params);
        Talk.TalkMessage talkMessage = getTalkMessage(params);
        Boolean toChannelSet = getToChannelSet(params);

        if (channelTalkRoomID == null) {
            Log.w(TAG, "'channelTalkRoomID' is null.");
            sequence = -1;
        } else if (TextUtils.isEmpty(channelTalkRoomID.getRoomTag())) {
            Log.w(TAG, "'channelTalkRoomID.roomTag' is null or empty");
            sequence = -2;
        } else if (talkMessage == null) {
            Log.w(TAG, "'talkMessage' is null.");
            sequence = -3;
        } else {
            String payload = talkMessage.getPayload();
            if (TextUtils.isEmpty(payload)) {
                Log.w(TAG, "'payload' is null or empty");
                sequence = -4;
            } else if (!TextUtils.isEmpty(payload) && MAX_PAYLOAD_LENGTH < payload.length()) {
                Log.w(TAG, "MESSAGE_TOO_LONG");
                sequence = -5;
            } else if (rejectAPI()) {
                Log.w(TAG, "Not authenticated");
                sequence = -6;
            } else {
                // A tag entry takes precedence over the channel default; if its policy does not
                // exist the message goes out without a limit check and without falling back to the
                // default.
                if (channelTalkRoomTagSpamPolicyMap.containsKey(channelTalkRoomID.getRoomTag())) {
                    int spamPolicyNumber = channelTalkRoomTagSpamPolicyMap.get(channelTalkRoomID.getRoomTag());
                    if (spamPolicySparseArray.indexOfKey(spamPolicyNumber) > -1) {
                        TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(spamPolicyNumber);
                        if (!spamPolicy.add()) {
                            Log.w(TAG, "SpamPolicy");
                            return -7;
                        }
                    } else {
                        Log.w(TAG, "SpamPolicy not found");
                    }
                } else {
                    if (channelTalkSpamPolicyNumber != 0 && spamPolicySparseArray.indexOfKey(channelTalkSpamPolicyNumber) > -1) {
                        TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(channelTalkSpamPolicyNumber);
                        if (spamPolicy != null) {
                            boolean canSend = spamPolicy.add();
                            if (!canSend) {
                                Log.w(TAG, "SpamPolicy");
                                return -8;
                            }
                        } else {
                            Log.w(TAG, "SpamPolicy not found");
                        }
                    }
                }

                SessionProperty[] sessionProperties = getPropertyArray(params);
                long seq = getSequence();

                if (talkMessage.getMessageType() == 0
                        && talkMessage.getContentType() == 0
                        && !TextUtils.isEmpty(payload)) {
                    String convertedPayload = talkProhibitedWords.convert(payload, talkMessage.getLang());
                    if (!payload.equalsIgnoreCase(convertedPayload)) {
                        talkMessage.setOriginPayload(payload);
                        talkMessage.setPayload(convertedPayload);
                    }
                }

                insertRequestInfoMap(TalkClassType.ChannelTalk, actionNumber, seq, params);
                talkSender.channelChatReq(channelTalkRoomID, talkMessage, toChannelSet, sessionProperties, seq);

                sequence = (int) seq;
            }
        }

        return sequence;
    }

    /**
     * Talk action 7, with the same codes as channel sends up to -6, then -7, -8 or -9 for a tag,
     * type or default policy refusal. Returns the sequence; chatRes answers.
     */
    private int sendTalkMessage(Map<String, Object> params, int actionNumber) {
        int sequence;

        Talk.TalkRoomID talkRoomID = getTalkRoomID(params);
        Talk.TalkMessage talkMessage = getTalkMessage(params);
        // optional
        boolean isProhibitedWordsFilter = true;
        String pushHeader = "";
        int ttl = 0;
        Integer roomType = null;
        if (params != null) {
            if (params.containsKey("roomType") == true) {
                try {
                    Object obj = params.get("roomType");
                    if (obj != null) {
                        roomType = (int) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "roomType is not int");
                }
            }
            if (params.containsKey("isProhibitedWordsFilter") == true) {
                try {
                    Object obj = params.get("isProhibitedWordsFilter");
                    if (obj != null) {
                        isProhibitedWordsFilter = (boolean) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "isProhibitedWordsFilter is not boolean");
                }
            }

            if (params.containsKey("pushHeader") == true) {
                try {
                    Object obj = params.get("pushHeader");
                    if (obj != null) {
                        pushHeader = (String) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "pushHeader is not String");
                }
            }
            if (params.containsKey("ttl") == true) {
                try {
                    Object obj = params.get("ttl");
                    if (obj != null) {
                        ttl = (int) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "ttl is not int");
                }
            }
        }

        if (talkRoomID == null) {
            Log.w(TAG, "talkRoomID' is null");
            sequence = -1;
        } else if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            Log.w(TAG, "talkRoomID.roomTag' is null or empty");
            sequence = -2;
        } else if (talkMessage == null) {
            Log.w(TAG, "'talkMessage' is null.");
            sequence = -3;
        } else {
            String payload = talkMessage.getPayload();
            if (TextUtils.isEmpty(payload)) {
                Log.w(TAG, "'payload' is null or empty");
                sequence = -4;
            } else if (!TextUtils.isEmpty(payload) && MAX_PAYLOAD_LENGTH < payload.length()) {
                Log.w(TAG, "MESSAGE_TOO_LONG");
                sequence = -5;
            } else if (rejectAPI()) {
                Log.w(TAG, "Not authenticated");
                sequence = -6;
            } else {
                // Example: tag lobby mapped to 3, type 1 to 4, default 5: a message to lobby uses
                // 3 even with roomType 1, another tag with roomType 1 uses 4, anything else uses
                // 5.
                if (talkRoomTagSpamPolicyMap.containsKey(talkRoomID.getRoomTag())) {
                    int spamPolicyNumber = talkRoomTagSpamPolicyMap.get(talkRoomID.getRoomTag());
                    if (spamPolicySparseArray.indexOfKey(spamPolicyNumber) > -1) {
                        TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(spamPolicyNumber);
                        if (!spamPolicy.add()) {
                            Log.w(TAG, "SpamPolicy(RoomTag): " + spamPolicy);
                            return -7;
                        }
                    } else {
                        Log.w(TAG, "SpamPolicy not found");
                    }
                } else if (roomType != null && talkRoomTypeSpamPolicyMap.containsKey(roomType)) {
                    int spamPolicyNumber = (int) talkRoomTypeSpamPolicyMap.get(roomType);
                    if (spamPolicySparseArray.indexOfKey(spamPolicyNumber) > -1) {
                        TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(spamPolicyNumber);
                        if (!spamPolicy.add()) {
                            Log.w(TAG, "SpamPolicy(RoomType): " + spamPolicy);
                            return -8;
                        }
                    } else {
                        Log.w(TAG, "SpamPolicy not found");
                    }
                } else {
                    if (talkSpamPolicyNumber != 0 && spamPolicySparseArray.indexOfKey(talkSpamPolicyNumber) > -1) {
                        TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(talkSpamPolicyNumber);
                        if (spamPolicy != null) {
                            boolean canSend = spamPolicy.add();
                            if (!canSend) {
                                Log.w(TAG, "SpamPolicy(Talk): " + spamPolicy);
                                return -9;
                            }
                        } else {
                            Log.w(TAG, "SpamPolicy not found");
                        }
                    }
                }

                long seq = getSequence();

                // With isProhibitedWordsFilter false the payload is sent unchanged.
                if (isProhibitedWordsFilter
                        && talkMessage.getMessageType() == 0
                        && talkMessage.getContentType() == 0
                        && !TextUtils.isEmpty(payload)) {
                    String convertedPayload = talkProhibitedWords.convert(payload, talkMessage.getLang());
                    if (!payload.equalsIgnoreCase(convertedPayload)) {
                        talkMessage.setOriginPayload(payload);
                        talkMessage.setPayload(convertedPayload);
                    }
                }

                insertRequestInfoMap(TalkClassType.Talk, actionNumber, seq, params);
                // pushHeader defaults to '' and ttl to 0 when not given.
                talkSender.chatReq(talkRoomID, talkMessage, pushHeader, ttl, seq);

                sequence = (int) seq;
            }
        }

        return sequence;
    }

    /**
     * Talk action 12: -1 no room ID, -2 empty tag, -3 outside state 3, otherwise the sequence.
     * Index 0 or less asks the server; a positive index reads the local store with count set to 10
     * when not positive and cut to 50.
     */
    private int requestTalkMessages(Map<String, Object> params, int actionNumber) {
        int sequence;

        Talk.TalkRoomID talkRoomID = getTalkRoomID(params);
        // optional
        long index = 0L;
        int count = 0;
        boolean forwardOrder = false;
        boolean originMessage = false;

        if (params != null) {
            if (params.containsKey("index")) {
                try {
                    Object obj = params.get("index");
                    if (obj != null) {
                        index = (long) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "index is not long");
                }
            }

            if (params.containsKey("count")) {
                try {
                    Object obj = params.get("count");
                    if (obj != null) {
                        count = (int) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "index is not int");
                }
            }

            if (params.containsKey("forwardOrder")) {
                try {
                    Object obj = params.get("forwardOrder");
                    if (obj != null) {
                        forwardOrder = (boolean) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "forwardOrder is not boolean");
                }
            }

            if (params.containsKey("originMessage")) {
                try {
                    Object obj = params.get("originMessage");
                    if (obj != null) {
                        originMessage = (boolean) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "originMessage is not boolean");
                }
            }
        }

        if (talkRoomID == null) {
            Log.w(TAG, "talkRoomID' is null");
            sequence = -1;
        } else if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            Log.w(TAG, "'talkRoomID.roomTag' is null or empty.");
            sequence = -2;
        } else if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            sequence = -3;
        } else {
            long seq = getSequence();

            insertRequestInfoMap(TalkClassType.Talk, actionNumber, seq, params);

            if (index <= 0) {
                // no start index: ask the server directly
                talkSender.getMessagesReq(talkRoomID, index, count, forwardOrder, originMessage, seq);
            } else {
                // index is at least 1
                if (index <= 0) {
                    index = 1;
                }
                if (count <= 0) {
                    count = 10;
                }
                // read at most 50 messages at once
                if (50 < count) {
                    count = 50;
                }
                // The flag is passed as true here; the result comes back through onReadMessage
                // under this sequence.
                talkMessageHelper.readMessage(talkRoomID, index, count, forwardOrder, originMessage, true, seq);
            }

            sequence = (int) seq;
        }

        return sequence;
    }

    /**
     * Talk action 10: -1 for a negative roomType, -2 outside state 3 (not logged), otherwise the
     * sequence; the request is time-limited.
     */
    private int requestJoinedTalkRooms(Map<String, Object> params, int actionNumber) {
        // optional(default)
        int roomType = 0;
        boolean byPlayerID = false;

        if (params != null) {
            if (params.containsKey("roomType")) {
                try {
                    Object obj = params.get("roomType");
                    if (obj != null) {
                        roomType = (int) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "index is not int");
                }
            }
            if (params.containsKey("byPlayerID")) {
                try {
                    Object obj = params.get("byPlayerID");
                    if (obj != null) {
                        byPlayerID = (boolean) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "byPlayerID is not boolean");
                }
            }
        }

        int sequence;
        if (roomType < 0) {
            Log.w(TAG, "roomType is must be > -1");
            sequence = -1;
        } else if (rejectAPI()) {
            sequence = -2;
        } else {
            long seq = getSequence();
            insertRequestInfoMap(TalkClassType.Talk, actionNumber, seq, params);

            talkSender.getJoinedRoomIdsReq(roomType, byPlayerID, seq);

            sequence = (int) seq;
        }

        return sequence;
    }

    /**
     * Talk action 11: -1 missing or empty list, -2 no entry with a tag, -3 outside state 3. Null
     * and tagless IDs are dropped; needMyInfo and needLastMessage go as null when absent. Returns
     * the sequence.
     */
    private int requestTalkRoomDetails(Map<String, Object> params, int actionNumber) {
        List<Talk.TalkRoomID> talkRoomIDList = getTalkRoomIDList(params);
        // optional
        Boolean needMyInfo = null;
        Boolean needLastMessage = null;
        if (params != null) {
            if (params.containsKey("needMyInfo")) {
                try {
                    Object obj = params.get("needMyInfo");
                    if (obj != null) {
                        needMyInfo = (boolean) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "needMyInfo is not boolean");
                }
            }
            if (params.containsKey("needLastMessage")) {
                try {
                    Object obj = params.get("needLastMessage");
                    if (obj != null) {
                        needLastMessage = (boolean) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "needLastMessage is not boolean");
                }
            }
        }

        int sequence;
        if (talkRoomIDList == null || talkRoomIDList.size() == 0) {
            Log.w(TAG, "'talkRoomIDList' is null or empty.");
            sequence = -1;
        } else {
            List<Talk.TalkRoomID> validTalkRoomIDList = new ArrayList<>();
            for (Talk.TalkRoomID info : talkRoomIDList) {
                if (info == null) {
                    Log.w(TAG, "talkRoom is null");
                    continue;
                }
                if (TextUtils.isEmpty(info.getRoomTag())) {
                    Log.w(TAG, "'roomTag' is null or empty");
                    continue;
                }
                validTalkRoomIDList.add(info);
            }

            if (validTalkRoomIDList.size() <= 0) {
                Log.w(TAG, "'validTalkRoomIDList' is null or empty.");
                sequence = -2;
            } else if (rejectAPI()) {
                Log.w(TAG, "Not authenticated");
                sequence = -3;
            } else {
                long seq = getSequence();
                insertRequestInfoMap(TalkClassType.Talk, actionNumber, seq, params);

                talkSender.getRoomInfoReq(validTalkRoomIDList, needMyInfo, needLastMessage, seq);

                sequence = (int) seq;
            }
        }
        return sequence;
    }

    /**
     * Talk action 1: -1 without talkRoom, -2 outside state 3, otherwise 1. Invitees are optional;
     * failUnlessAllSuccess defaults to false and pushHeader to ''.
     */
    private int create(Map<String, Object> params, int actionNumber) {
        Talk.TalkRoom talkRoom = getTalkRoom(params);
        List<Talk.TalkUser> talkUserList = getTalkUserList(params);
        // option
        boolean failUnlessAllSuccess = false;
        String pushHeader = "";

        if (params != null) {
            if (params.containsKey("failUnlessAllSuccess")) {
                try {
                    Object obj = params.get("failUnlessAllSuccess");
                    if (obj != null) {
                        failUnlessAllSuccess = ((boolean) obj);
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "failUnlessAllSuccess is not boolean");
                }
            }

            if (params.containsKey("pushHeader")) {
                try {
                    Object obj = params.get("pushHeader");
                    if (obj != null) {
                        pushHeader = (String) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "pushHeader is not String");
                }
            }
        }

        int sequence;
        if (talkRoom == null) {
            Log.w(TAG, "'talkRoomDetails' is null");
            sequence = -1;
        } else if (rejectAPI()) {
            sequence = -2;
        } else {
            long seq = getSequence();
            List<UserInfo> userInfoList = new ArrayList<>();
            if (talkUserList != null && talkUserList.size() > 0) {
                for (Talk.TalkUser info : talkUserList) {
                    UserInfo userInfo = makeUserInfo(info);
                    userInfoList.add(userInfo);
                }
            }
            insertRequestInfoMap(TalkClassType.Talk, actionNumber, seq, params);

            talkSender.createRoomReq(userInfoList, talkRoom, failUnlessAllSuccess, pushHeader, seq);

            sequence = 1;
        }

        return sequence;
    }

    /**
     * Talk action 3: -1 no room ID, -2 empty tag, -3 outside state 3, otherwise 1; users to add
     * are optional, as in create.
     */
    private int join(Map<String, Object> params, int actionNumber) {
        Talk.TalkRoomID talkRoomID = getTalkRoomID(params);
        List<Talk.TalkUser> talkUserList = getTalkUserList(params);
        // option
        boolean failUnlessAllSuccess = false;
        String pushHeader = "";

        if (params != null) {
            if (params.containsKey("failUnlessAllSuccess")) {
                try {
                    Object obj = params.get("failUnlessAllSuccess");
                    if (obj != null) {
                        failUnlessAllSuccess = ((boolean) obj);
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "failUnlessAllSuccess is not boolean");
                }
            }

            if (params.containsKey("pushHeader")) {
                try {
                    Object obj = params.get("pushHeader");
                    if (obj != null) {
                        pushHeader = (String) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "pushHeader is not String");
                }
            }
        }

        int sequence;
        if (talkRoomID == null) {
            Log.w(TAG, "talkRoomID' is null");
            sequence = -1;
        } else if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            Log.w(TAG, "talkRoomID.roomTag' is null or empty");
            sequence = -2;
        } else if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            sequence = -3;
        } else {
            List<UserInfo> userInfoList = new ArrayList<>();
            if (talkUserList != null && talkUserList.size() > 0) {
                for (Talk.TalkUser info : talkUserList) {
                    UserInfo userInfo = makeUserInfo(info);
                    userInfoList.add(userInfo);
                }
            }
            long seq = getSequence();
            insertRequestInfoMap(TalkClassType.Talk, actionNumber, seq, params);

            talkSender.joinRoomReq(userInfoList, talkRoomID, failUnlessAllSuccess, pushHeader, seq);

            sequence = 1;
        }

        return sequence;
    }

    /**
     * Returns talkRoomIDList or null; the generic cast checks only that the value is a List.
     */
    private List<Talk.TalkRoomID> getTalkRoomIDList(Map<String, Object> params) {
        List<Talk.TalkRoomID> talkRoomIDList = null;

        if (params != null && params.containsKey("talkRoomIDList")) {
            try {
                Object obj = params.get("talkRoomIDList");
                if (obj != null) {
                    talkRoomIDList = (List<Talk.TalkRoomID>) obj;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "talkRoomIDList is not List<Talk.TalkRoomID>");
            }
        }

        return talkRoomIDList;
    }

    /**
     * Returns talkRoomID from the map, or null when missing, null or of another type.
     */
    private Talk.TalkRoomID getTalkRoomID(Map<String, Object> params) {
        Talk.TalkRoomID talkRoomID = null;

        if (params != null && params.containsKey("talkRoomID")) {
            try {
                Object obj = params.get("talkRoomID");
                if (obj != null) {
                    talkRoomID = (Talk.TalkRoomID) obj;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "talkRoomID is not Talk.TalkRoomID");
            }
        }

        return talkRoomID;
    }

    /**
     * Returns talkUserList or null; element types are not checked by the cast.
     */
    private List<Talk.TalkUser> getTalkUserList(Map<String, Object> params) {
        List<Talk.TalkUser> talkUserList = null;

        if (params != null && params.containsKey("talkUserList")) {
            try {
                Object obj = params.get("talkUserList");
                if (obj != null) {
                    talkUserList = (List<Talk.TalkUser>) obj;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "talkUserList is not List<Talk.TalkUser>");
            }
        }

        return talkUserList;
    }

    /**
     * Returns talkRoom from the map, or null when missing, null or of another type.
     */
    private Talk.TalkRoom getTalkRoom(Map<String, Object> params) {
        Talk.TalkRoom talkRoom = null;

        if (params != null && params.containsKey("talkRoom")) {
            try {
                Object obj = params.get("talkRoom");
                if (obj != null) {
                    talkRoom = (Talk.TalkRoom) obj;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "talkRoom is not Talk.TalkRoom");
            }
        }

        return talkRoom;
    }

    /**
     * Talk action 5: -1 no room ID, -2 empty tag, -3 outside state 3, otherwise 1; users to remove
     * are optional and pushHeader defaults to ''.
     */
    private int leave(Map<String, Object> params, int actionNumber) {
        Talk.TalkRoomID talkRoomID = getTalkRoomID(params);
        List<Talk.TalkUser> talkUserList = getTalkUserList(params);
        String pushHeader = "";
        if (params != null && params.containsKey("pushHeader")) {
            try {
                Object pushHeaderObject = params.get("pushHeader");
                if (pushHeaderObject != null)
                    pushHeader = (String)pushHeaderObject;
            } catch (ClassCastException e) {
                Log.w(TAG, "pushHeader is not String");
            }
        }

        if (talkRoomID == null) {
            Log.w(TAG, "talkRoomID' is null");
            return -1;
        }

        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -2;
        }

        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -3;
        }

        List<UserInfo> userInfoList = new ArrayList<UserInfo>();
        if (talkUserList != null && talkUserList.size() > 0) {
            for (Talk.TalkUser talkUser : talkUserList) {
                UserInfo userInfo = makeUserInfo(talkUser);
                userInfoList.add(userInfo);
            }
        }

        long seq = getSequence();
        insertRequestInfoMap(TalkClassType.Talk, actionNumber, seq, params);
        talkSender.leaveRoomReq(talkRoomID, userInfoList, pushHeader, seq);

        return 1;
    }

    /**
     * Connects local-store results back to the request flow. Each read or search callback claims
     * the pending entry by sequence first and returns when it is gone, so a timeout or earlier
     * answer wins.
     */
    private void setTalkMessageListener() {
        talkMessageHelper.setTalkMessageListener(new TalkMessageHelper.TalkMessageListener() {

            @Override
            public void onInsertMessage(long sequence) {
                Log.d(TAG, "onInsertMessage: " + sequence);
            }

            @Override
            public void onReadMessage(final Map<String, Object> params) {
                // The helper's map is reused as the response, so its own keys also reach the
                // listener.
                final Result result = (Result)params.get("result");
                final long sequence = (long)params.get("sequence");

                Log.d(TAG, "onReadMessage: " + result);

                TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
                if (requestInfo == null)
                    return;

                if (result.isSuccess()) {
                    params.put("result", result);
                    params.put("sequence", (int) sequence);

                    final List<Talk.TalkMessage> talkMessageList = (List<Talk.TalkMessage>)params.get("talkMessageList");
                    // Blocked flags are recomputed from the local block table before callback 12;
                    // if that check fails the unchecked list is sent.
                    talkDataHelper.isBlockMessageList(talkMessageList, new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> resultMap) {
                            Result result = (Result)resultMap.get("result");
                            if (result.isSuccess()) {
                                final List<Talk.TalkMessage> resultMessageList = (List<Talk.TalkMessage>)resultMap.get("talkMessageList");
                                params.put("talkMessageList", resultMessageList);
                                talkResponse.responseTalk(12, params);

                            } else {
                                params.put("talkMessageList", talkMessageList);
                                talkResponse.responseTalk(12, params);
                            }
                        }
                    });

                } else {
                    // On failure, request the messages through talkSender instead
                    Talk.TalkRoomID talkRoomID = getTalkRoomID(params);
                    long index = 0;
                    int count = 0;
                    long changeIndex = 0;
                    int changeCount = 0;
                    Boolean forwardOrder = false;
                    Boolean originMessage = false;

                    if (params != null) {
                        if (params.containsKey("index")) {
                            try {
                                Object indexObject = params.get("index");
                                if (indexObject != null)
                                    index = (long) indexObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "index is not long");
                            }
                        }
                        if (params.containsKey("count")) {
                            try {
                                Object countObject = params.get("count");
                                if (countObject != null)
                                    count = (int) countObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "count is not int");
                            }
                        }
                        if (params.containsKey("changeIndex")) {
                            try {
                                Object changeIndexObject = params.get("changeIndex");
                                if (changeIndexObject != null)
                                    changeIndex = (long) changeIndexObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "changeIndex is not long");
                            }
                        }
                        if (params.containsKey("changeCount")) {
                            try {
                                Object changeCountObject = params.get("changeCount");
                                if (changeCountObject != null)
                                    changeCount = (int) changeCountObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "changeCount is not int");
                            }
                        }
                        if (params.containsKey("forwardOrder")) {
                            try {
                                Object forwardOrderObject = params.get("forwardOrder");
                                if (forwardOrderObject != null)
                                    forwardOrder = (boolean) forwardOrderObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "forwardOrder is not boolean");
                            }
                        }
                        if (params.containsKey("originMessage")) {
                            try {
                                Object originMessageObject = params.get("originMessage");
                                if (originMessageObject != null) {
                                    originMessage = (Boolean) originMessageObject;
                                }
                            } catch (ClassCastException e) {
                                Log.w(TAG, "originMessage is not boolean");
                            }
                        }
                    }

                    // When the original index or count is 0 or less it replaces the helper's
                    // adjusted value.
                    if (index <= 0) {
                        changeIndex = index;
                    }
                    if (count <= 0) {
                        changeCount = count;
                    }

                    // Parked so getMessagesRes re-reads the local store once the server's messages
                    // are stored.
                    requestTalkMessages.put(sequence, params);
                    Log.d(TAG, "changeIndex: " + changeIndex + ", changeCount: " + changeCount);
                    // Re-registered as talk action 12 under the same sequence, which schedules a
                    // new timeout and keeps the caller's original params.
                    insertRequestInfoMap(TalkClassType.Talk, 12, sequence, requestInfo.getParams());
                    talkSender.getMessagesReq(
                            talkRoomID,
                            changeIndex,
                            changeCount,
                            forwardOrder,
                            originMessage,
                            sequence
                    );
                }
            }

            // Search results on talk callback 20; blocked flags are applied when both the search
            // and the block check succeed, and the failure paths add the request params.
            @Override
            public void onSearchMessage(final Map<String, Object> params, final List<Talk.TalkMessage> talkMessageList, long sequence) {
                final TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
                if (requestInfo == null)
                    return;

                Result result = (Result)params.get("result");
                if (result.isSuccess()) {
                    talkDataHelper.isBlockMessageList(talkMessageList, new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> resultMap) {
                            Result result = (Result)resultMap.get("result");
                            if (result.isSuccess()) {
                                final List<Talk.TalkMessage> resultMessageList = (List<Talk.TalkMessage>)resultMap.get("talkMessageList");
                                params.put("talkMessageList", resultMessageList);
                                talkResponse.responseTalk(20, params);
                            } else {
                                params.put("talkMessageList", talkMessageList);
                                params.put("requestParams", requestInfo.getParams());
                                talkResponse.responseTalk(20, params);
                            }
                        }
                    });
                } else {
                    params.put("talkMessageList", talkMessageList);
                    params.put("requestParams", requestInfo.getParams());
                    talkResponse.responseTalk(20, params);
                }
            }

            @Override
            public void onInsertNoticeMessage(long sequence) {
                Log.d(TAG, "onInsertNoticeMessage: " + sequence);
            }

            // Local notice read: success goes straight to app support callback 6 without a block
            // check; failure falls back to the server as onReadMessage does, keyed by notice type.
            @Override
            public void onReadNoticeMessage(final Map<String, Object> params) {
                final Result result = (Result)params.get("result");
                final long sequence = (long)params.get("sequence");

                Log.d(TAG, "onReadNoticeMessage: " + result);

                TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
                if (requestInfo == null)
                    return;

                if (result.isSuccess()) {
                    params.put("result", result);
                    params.put("sequence", (int) sequence);
                    talkResponse.responseTalkAppSupport(6, params);
                } else {
                    int noticeType = 0;
                    long index = 0;
                    int count = 0;
                    long changeIndex = 0;
                    int changeCount = 0;
                    Boolean forwardOrder = false;
                    Boolean originMessage = false;

                    if (params != null) {
                        if (params.containsKey("noticeType")) {
                            try {
                                Object noticeTypeObject = params.get("noticeType");
                                if (noticeTypeObject != null)
                                    noticeType = (int) noticeTypeObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "noticeType is not int");
                            }
                        }
                        if (params.containsKey("index")) {
                            try {
                                Object indexObject = params.get("index");
                                if (indexObject != null)
                                    index = (long) indexObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "index is not long");
                            }
                        }
                        if (params.containsKey("count")) {
                            try {
                                Object countObject = params.get("count");
                                if (countObject != null)
                                    count = (int) countObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "count is not int");
                            }
                        }
                        if (params.containsKey("changeIndex")) {
                            try {
                                Object changeIndexObject = params.get("changeIndex");
                                if (changeIndexObject != null)
                                    changeIndex = (long) changeIndexObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "changeIndex is not long");
                            }
                        }
                        if (params.containsKey("changeCount")) {
                            try {
                                Object changeCountObject = params.get("changeCount");
                                if (changeCountObject != null)
                                    changeCount = (int) changeCountObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "changeCount is not int");
                            }
                        }
                        if (params.containsKey("forwardOrder")) {
                            try {
                                Object forwardOrderObject = params.get("forwardOrder");
                                if (forwardOrderObject != null)
                                    forwardOrder = (boolean) forwardOrderObject;
                            } catch (ClassCastException e) {
                                Log.w(TAG, "forwardOrder is not boolean");
                            }
                        }
                    }

                    if (index <= 0) {
                        changeIndex = index;
                    }
                    if (count <= 0) {
                        changeCount = count;
                    }

                    requestTalkMessages.put(sequence, params);
                    Log.d(TAG, "changeIndex: " + changeIndex + ", changeCount: " + changeCount);
                    // Re-registered as app support action 6 so getNotificationsRes finds the entry
                    // and a new timeout applies.
                    insertRequestInfoMap(TalkClassType.TalkAppSupport, 6, sequence, requestInfo.getParams());
                    talkSender.getNotificationsReq(
                            noticeType,
                            changeIndex,
                            changeCount,
                            forwardOrder,
                            sequence
                    );
                }
            }
        });
    }

    /**
     * True in every state but 3; most requests and notifications check it before doing anything.
     */
    private boolean rejectAPI() {
        if (talkSessionState != 3) {
            return true;
        }
        return false;
    }

    /**
     * Unknown actions return -1 here rather than -999. Numbers 2, 4 and 6 are used only by
     * notification callbacks.
     */
    public int executeChannelTalk(int actionType, Map<String, Object> params) {
        int result = -1;

        switch (actionType) {
            case 1:
                result = joinChannel(params, actionType);
                break;
            case 3:
                result = leaveChannel(params, actionType);
                break;
            case 5:
                result = sendChannelTalkMessage(params, actionType);
                break;
            case 7:
                result = requestJoinedChannelTalkRooms(actionType);
                break;
        }

        return result;
    }

    /**
     * Channel action 1: -1 outside state 3, otherwise 1; the channel ID is passed on as read from
     * the params.
     */
    private int joinChannel(Map<String, Object> params, int action) {
        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = getChannelTalkRoomID(params);

        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -1;
        }

        long seq = getSequence();
        insertRequestInfoMap(TalkClassType.ChannelTalk, action, seq, params);
        talkSender.joinChannelReq(channelTalkRoomID, seq);

        return 1;
    }

    /**
     * Channel action 7 for the current gameCode; returns the sequence, and the request is
     * time-limited.
     */
    private int requestJoinedChannelTalkRooms(int action) {
        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -1;
        }

        long seq = getSequence();
        insertRequestInfoMap(TalkClassType.ChannelTalk, action, seq, new HashMap<String, Object>());
        talkSender.getJoinedChannelsReq(gameCode, seq);

        return (int)seq;
    }

    /**
     * Channel action 3: -1 no channel ID, -2 empty tag, -3 outside state 3, otherwise 1.
     */
    private int leaveChannel(Map<String, Object> params, int action) {
        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = getChannelTalkRoomID(params);

        if (channelTalkRoomID == null) {
            Log.w(TAG, "'channelTalkRoomID' is null.");
            return -1;
        }

        if (TextUtils.isEmpty(channelTalkRoomID.getRoomTag())) {
            Log.w(TAG, "'channelTalkRoomID.roomTag' is null.");
            return -2;
        }

        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -3;
        }

        long seq = getSequence();
        insertRequestInfoMap(TalkClassType.ChannelTalk, action, seq, params);
        talkSender.leaveChannelReq(channelTalkRoomID, seq);

        return 1;
    }

    /**
     * Returns talkUser from the map, or null when missing, null or of another type.
     */
    private Talk.TalkUser getTalkUser(Map<String, Object> params) {
        Talk.TalkUser talkUser = null;
        if (params != null && params.containsKey("talkUser")) {
            try {
                Object talkUserObj = params.get("talkUser");
                if (talkUserObj != null)
                    talkUser = (Talk.TalkUser) talkUserObj;
            } catch (ClassCastException e) {
                Log.w(TAG, "talkUser is not Talk.TalkUser");
            }
        }
        return talkUser;
    }

    /**
     * Returns accept, or null when missing, null or not a Boolean.
     */
    private Boolean getAccept(Map<String, Object> params) {
        Boolean accept = null;
        if (params != null && params.containsKey("accept")) {
            try {
                Object acceptObj = params.get("accept");
                if (acceptObj != null)
                    accept = Boolean.valueOf((boolean)acceptObj);
            } catch (ClassCastException e) {
                Log.w(TAG, "accept is not boolean");
            }
        }
        return accept;
    }

    /**
     * Talk action 16: -1 no room ID, -2 empty tag, -3 no users, -4 outside state 3; null users are
     * skipped and the message is optional.
     */
    private int invite(Map<String, Object> params, int action) {
        Talk.TalkRoomID talkRoomID = getTalkRoomID(params);
        List<Talk.TalkUser> talkUserList = getTalkUserList(params);
        Talk.TalkMessage talkMessage = getTalkMessage(params);

        if (talkRoomID == null) {
            Log.w(TAG, "'talkRoomID' is null");
            return -1;
        }

        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -2;
        }

        if (talkUserList == null || talkUserList.size() < 1) {
            Log.w(TAG, "'talkUserList' is null or empty.");
            return -3;
        }

        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -4;
        }

        long seq = getSequence();

        List<UserInfo> userInfoList = new ArrayList<UserInfo>();
        for (Talk.TalkUser talkUser : talkUserList) {
            if (talkUser != null) {
                UserInfo userInfo = makeUserInfo(talkUser);
                userInfoList.add(userInfo);
            }
        }

        insertRequestInfoMap(TalkClassType.Talk, action, seq, params);
        talkSender.inviteReq(talkRoomID, userInfoList, talkMessage, seq);

        return 1;
    }

    /**
     * Talk action 18: -1 for a missing user or empty player ID, -2 no accept, -3 outside state 3,
     * then -4 and -5 for the room ID. The params are saved because respondInvitationRes echoes
     * talkRoomID and talkUser from them.
     */
    private int respond(Map<String, Object> params, int action) {
        Talk.TalkUser talkUser = getTalkUser(params);
        Boolean accept = getAccept(params);
        Talk.TalkMessage talkMessage = getTalkMessage(params);
        Talk.TalkRoomID talkRoomID = getTalkRoomID(params);

        if (talkUser == null) {
            Log.w(TAG, "'talkUser' is null.");
            return -1;
        }

        if (TextUtils.isEmpty(talkUser.getPlayerID())) {
            Log.w(TAG, "talkUser.playerID is null or empty");
            return -1;
        }

        if (accept == null) {
            Log.w(TAG, "'accept' is null.");
            return -2;
        }

        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -3;
        }

        if (talkRoomID == null) {
            Log.w(TAG, "'talkRoomID' is null");
            return -4;
        }

        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -5;
        }

        long seq = getSequence();
        UserInfo userInfo = makeUserInfo(talkUser);
        insertRequestInfoMap(TalkClassType.Talk, action, seq, params);
        talkSender.respondInvitationReq(userInfo, accept, talkMessage, talkRoomID, seq);

        return 1;
    }

    /**
     * Talk action 20, answered from the local store through onSearchMessage. keyword is required,
     * index must be given and positive, count defaults to 20 and must be 1 to 50. Example: index
     * 500 with no count searches 20; count 60 gives -5.
     */
    private int searchMessage(Map<String, Object> params, int action) {
        Talk.TalkRoomID talkRoomID = getTalkRoomID(params);
        String keyword = null;
        long index = -1;
        Integer count = null;
        boolean likeSearch = false;
        boolean forwardOrder = false;

        if (params != null) {
            if (params.containsKey("keyword")) {
                try {
                    Object keywordObject = params.get("keyword");
                    if (keywordObject != null)
                        keyword = (String) keywordObject;
                } catch (ClassCastException e) {
                    Log.w(TAG, "keyword is not String");
                }
            }
            if (params.containsKey("index")) {
                try {
                    Object indexObject = params.get("index");
                    if (indexObject != null)
                        index = (long) indexObject;
                } catch (ClassCastException e) {
                    Log.w(TAG, "index is not long");
                }
            }
            if (params.containsKey("count")) {
                try {
                    Object countObject = params.get("count");
                    if (countObject != null)
                        count = (Integer) countObject;
                } catch (ClassCastException e) {
                    Log.w(TAG, "count is not int");
                }
            }
            if (params.containsKey("likeSearch")) {
                try {
                    Object likeSearchObject = params.get("likeSearch");
                    if (likeSearchObject != null)
                        likeSearch = (Boolean) likeSearchObject;
                } catch (ClassCastException e) {
                    Log.w(TAG, "likeSearch is not boolean");
                }
            }
            if (params.containsKey("forwardOrder")) {
                try {
                    Object forwardOrderObject = params.get("forwardOrder");
                    if (forwardOrderObject != null)
                        forwardOrder = (Boolean) forwardOrderObject;
                } catch (ClassCastException e) {
                    Log.w(TAG, "forwardOrder is not boolean");
                }
            }
        }

        if (talkRoomID == null) {
            Log.w(TAG, "'talkRoomID' is null");
            return -1;
        }

        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -2;
        }

        if (TextUtils.isEmpty(keyword)) {
            Log.w(TAG, "keyword is null or empty");
            return -3;
        }

        if (index <= 0) {
            Log.w(TAG, "index is invalid value");
            return -4;
        }

        if (count == null)
            count = 20;
        if (count <= 0 || count > 50) {
            Log.w(TAG, "count is invalid value");
            return -5;
        }

        long seq = getSequence();
        insertRequestInfoMap(TalkClassType.Talk, action, seq, params);
        talkMessageHelper.searchMessage(talkRoomID, keyword, index, count, likeSearch, forwardOrder, seq);

        return 1;
    }

    /**
     * Listener group tags stored with each pending request; the timeout task uses them to pick
     * which listener receives the timeout.
     */
    private interface TalkClassType {
        int TalkSession = 0;
        int WorldTalk = 1;
        int ChannelTalk = 2;
        int Talk = 3;
        int TalkConfiguration = 4;
        int TalkContent = 5;
        int TalkAppSupport = 6;
    }

    /**
     * Pending request record: group, action number, creation time from System.nanoTime, and the
     * caller's params, which failures echo back as requestParams.
     */
    private class TalkProtoRequestInfo {
        long sequence = 0;
        int classType = 0;
        int actionNumber = 0;
        long timestamp = 0;
        Map<String, Object> params = new HashMap<>();

        TalkProtoRequestInfo() { }

        TalkProtoRequestInfo(long sequence, int classType, int actionNumber, long timestamp, Map<String, Object> params) {
            this.sequence = sequence;
            this.classType = classType;
            this.actionNumber = actionNumber;
            this.timestamp = timestamp;
            this.params = params;
        }

        public long getSequence() { return sequence; }
        public void setSequence(long sequence) { this.sequence = sequence; }

        public int getClassType() { return classType; }
        public void setClassType(int classType) { this.classType = classType; }

        public int getActionNumber() { return actionNumber; }
        public void setActionNumber(int actionNumber) { this.actionNumber = actionNumber; }

        public long getTimestamp() { return timestamp; }
        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

        public Map<String, Object> getParams() { return params; }
        public void setParams(Map<String, Object> params) { this.params = params; }

        @Override
        public String toString() {
            return "TalkProtoRequestInfo{" +
                    "sequence=" + sequence +
                    ", classType=" + classType +
                    ", actionNumber=" + actionNumber +
                    ", timestamp=" + timestamp +
                    ", params=" + params +
                    '}';
        }
    }

    /**
     * Records a pending request, replacing any entry with the same sequence. For time-limited
     * actions a task fires after Configuration.getHttpTimeOutSec() seconds and, if the entry is
     * still pending, answers with 65540 on the group's callback for that action. Example: 10
     * seconds schedules at 10000 ms.
     */
    private void insertRequestInfoMap(int classType, int actionNumber, long sequence, Map<String, Object> params) {
        TalkProtoRequestInfo talkProtoRequestInfo = new TalkProtoRequestInfo((int)sequence, classType, actionNumber, System.nanoTime(), params);
        requestInfoMap.put(sequence, talkProtoRequestInfo);

        if(isTimeOutAction(classType, actionNumber)) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "insertRequestInfoMap TimerTask: " + sequence);
                    TalkProtoRequestInfo talkProtoRequestInfo = requestInfoMap.remove(sequence);
                    if(talkProtoRequestInfo != null) {
                        Result result = new Result(65540, "Talk Request TimeOut");
                        Map<String, Object> params = new HashMap<>();
                        params.put("result", result);
                        params.put("requestParams", talkProtoRequestInfo.getParams());
                        params.put("sequence", (int)sequence);

                        // Only channel, talk and app support groups are answered; every
                        // time-limited action belongs to one of them.
                        if (talkProtoRequestInfo.getClassType() == TalkClassType.ChannelTalk) {
                            talkResponse.responseChannelTalk(talkProtoRequestInfo.getActionNumber(), params);
                        } else if (talkProtoRequestInfo.getClassType() == TalkClassType.Talk) {
                            talkResponse.responseTalk(talkProtoRequestInfo.getActionNumber(), params);
                        } else if (talkProtoRequestInfo.getClassType() == TalkClassType.TalkAppSupport) {
                            talkResponse.responseTalkAppSupport(talkProtoRequestInfo.getActionNumber(), params);
                        }
                    }
                }
            };
            requestTimeOutTimer.schedule(timerTask, Configuration.getHttpTimeOutSec() * 1000);
        }
    }

    /**
     * Time-limited reads: joined channels, joined rooms, room details, room messages, simple room
     * list, notice summary, notice messages and online users.
     */
    private boolean isTimeOutAction(int classType, int actionNumber) {
        return (classType == TalkClassType.ChannelTalk && actionNumber == 7)
                || (classType == TalkClassType.Talk && actionNumber == 10)
                || (classType == TalkClassType.Talk && actionNumber == 11)
                || (classType == TalkClassType.Talk && actionNumber == 12)
                || (classType == TalkClassType.TalkAppSupport && actionNumber == 4)
                || (classType == TalkClassType.TalkAppSupport && actionNumber == 5)
                || (classType == TalkClassType.TalkAppSupport && actionNumber == 6)
                || (classType == TalkClassType.TalkAppSupport && actionNumber == 10);
    }

    /**
     * A cancelled Timer accepts no new tasks, so a new one replaces it.
     */
    private void initTimeOutTimer() {
        requestTimeOutTimer.cancel();
        requestTimeOutTimer.purge();
        requestTimeOutTimer = new Timer();
    }

    /**
     * Listener registration passes straight through to talkResponse.
     */
    public boolean setWorldTalkListener(WorldTalk.WorldTalkListener listener) { return talkResponse.setWorldTalkListener(listener); }
    public boolean removeWorldTalkListener() { return talkResponse.removeWorldTalkListener(); }

    public boolean setTalkListener(Talk.TalkListener listener) { return talkResponse.setTalkListener(listener); }
    public boolean removeTalkListener() { return talkResponse.removeTalkListener(); }

    public boolean setTalkSessionListener(TalkSession.TalkSessionListener listener) { return talkResponse.setTalkSessionListener(listener); }
    public boolean removeTalkSessionListener() { return talkResponse.removeTalkSessionListener(); }

    public boolean setChannelTalkListener(ChannelTalk.ChannelTalkListener listener) { return talkResponse.setChannelTalkListener(listener); }
    public boolean removeChannelTalkListener() { return talkResponse.removeChannelTalkListener(); }

    public boolean setTalkConfigurationListener(TalkConfiguration.TalkConfigurationListener listener) { return talkResponse.setTalkConfigurationListener(listener); }
    public boolean removeTalkConfigurationListener() { return talkResponse.removeTalkConfigurationListener(); }

    public boolean setTalkContentListener(TalkContent.TalkContentListener listener) { return talkResponse.setTalkContentListener(listener); }
    public boolean removeTalkContentListener() { return talkResponse.removeTalkContentListener(); }

    public boolean setTalkAppSupportListener(TalkAppSupport.TalkAppSupportListener listener) { return talkResponse.setTalkAppSupportListener(listener); }
    public boolean removeTalkAppSupportListener() { return talkResponse.removeTalkAppSupportListener(); }

    /**
     * Lifecycle hooks of the plug-in interface; none does anything here.
     */
    @Override
    public void onResume() { }

    @Override
    public void onPause() { }

    @Override
    public void onStop() { }

    @Override
    public void onDestroy() { }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) { }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) { }

    /**
     * Stored through TalkDataManager and compared on each onCreatedSession to report a change
     * once.
     */
    private static final String REQUIRED_TALK_VERSION = "2.2.1.4400.1";

    /**
     * True when the stored version differs from REQUIRED_TALK_VERSION, and then the new value is
     * stored, so the next call returns false.
     */
    private boolean isNewVersion(Context context){
        boolean isNewVersion = false;
        String version = TalkDataManager.getVersion(context);
        if(!version.equals(REQUIRED_TALK_VERSION)){
            TalkDataManager.setVersion(context,REQUIRED_TALK_VERSION);
            isNewVersion = true;
        }
        return isNewVersion;
    }

    /**
     * Creates both helpers before setTalkMessageListener, which registers on talkMessageHelper,
     * and creates the timeout timer before any request can be recorded.
     */
    @Override
    public void onCreatedSession() {
        Log.v(TAG, "onCreatedSession");
        Context context = ActivityManager.getInstance().getApplicationContext();
        this.talkDataHelper = new TalkDataHelper(context);
        this.talkMessageHelper = new TalkMessageHelper(context);
        setTalkMessageListener();

        this.requestTimeOutTimer = new Timer();

        //send talk Version
        if(isNewVersion(context)) {
            TalkLog.sendNewVersion("Talk", REQUIRED_TALK_VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * Empties gameCode and playerID at session initialisation.
     */
    @Override
    public void onInitializedSession() {
        Log.v(TAG, "onInitializedSession");
        init();
    }

    /**
     * Loads spam settings from local storage and deletes stored messages older than the retention
     * period.
     */
    @Override
    public void onSignedSession() {
        Log.v(TAG, "onSignedSession");

        getSpamPolicesFromDataHelper();
        getApplySpamPolicyToRoomFromDataHelper();

        String saveDay = SessionImpl.getInstance().getUrl("talkMsgStoragePeriod");
        // Retention days come from the session value talkMsgStoragePeriod, default 28. Example: 14
        // gives 14; 0 or non-digits keep 28.
        int talkMessageSaveDay = 28;
        if(!TextUtils.isEmpty(saveDay) && TextUtils.isDigitsOnly(saveDay)) {
            try {
                if (Integer.valueOf(saveDay) > 0) {
                    talkMessageSaveDay = Integer.valueOf(saveDay);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        talkMessageHelper.deleteOldMessages(talkMessageSaveDay);
    }

    /**
     * Session updates 3 and 4 empty gameCode and playerID; other values only log.
     */
    @Override
    public void onUpdatedSession(int what) {
        Log.v(TAG, "onUpdatedSession" + what);
        if(3 == what || 4 == what) {
            init();
        }
    }

    /**
     * Holder-class idiom: the JVM builds the instance once, on first access to this class, and
     * class initialisation makes that safe across threads.
     */
    private static class TalkManagerHolder {
        static final TalkManager instance = new TalkManager();
    }

    public static TalkManager getInstance() {
        return TalkManagerHolder.instance;
    }

    /**
     * Uploads one file as a multipart POST on a background thread and hands the result, body and
     * latency to the listener on completion or cancellation.
     */
    private static class UploadFileTask extends AsyncTask<Void, Integer, UploadFileTask.UploadResult> {
        /**
         * Receives the Result, the response body and the request-to-response time in ms.
         */
        public interface UploadListener {
            void onReceive(Result result, String reponse, long requestToResponseTime);
        }

        private final String TAG = UploadFileTask.class.getSimpleName();

        // Variable for http connection
        String url;
        Context context;
        /**
         * Multipart boundary; each part opens with two dashes and this value, and the body closes
         * with it between dashes.
         */
        private String boundary = "---Boundary" + "geZyfYwdYGqLKZ" + "--";

        // Value for get UploadFileTask
        String fileName;
        int fileType;
        byte[] fileBinary;
        Uri fileUri;
        String extraData;
        long sequence;

        UploadListener listener;

        public UploadFileTask(Context context, String url, int fileType, String fileName, byte[] fileBinary, Uri fileUri, String extraData, long sequence, UploadListener listener) {
            this.context = context;
            this.url = url;
            this.fileName = fileName;
            this.fileType = fileType;
            this.fileBinary = fileBinary;
            this.fileUri = fileUri;
            this.extraData = extraData;
            this.sequence = sequence;
            this.listener = listener;
        }

        /**
         * Writes the parts in order (subId, thumbnailInfo, thumbnailType, type, file) and then
         * reads the reply. Returns a failure result instead of throwing.
         */
        @Override
        protected UploadResult doInBackground(Void... params) {
            UploadResult uploadResult = null;
            try {
                URL connectUrl = new URL(this.url);

                HttpURLConnection httpUrlConnection = (HttpURLConnection)connectUrl.openConnection();
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setChunkedStreamingMode(1024);
                httpUrlConnection.setRequestMethod("POST");

                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("Charset", "utf-8");
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                // Player ID and game token go as headers, read at upload time.
                httpUrlConnection.setRequestProperty("PID", SessionImpl.getInstance().getPlayerID());
                httpUrlConnection.setRequestProperty("AuthToken", SessionImpl.getInstance().getGameToken());
                Log.d(TAG, "upload auth: " + SessionImpl.getInstance().getPlayerID() );

                // An empty name becomes a local timestamp of the form yyyyMMdd_HHmmss; the
                // extension is then added from fileType.
                String displayName = fileName;
                if(TextUtils.isEmpty(displayName)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    displayName = sdf.format(new Date());
                }
                
                String fileMimeType = null;
                if (fileType == 1) {
                    fileMimeType = "image/png";
                    displayName += ".png";
                }
                else if (fileType == 2) {
                    fileMimeType = "image/jpeg";
                    displayName += ".jpeg";
                }
                else if (fileType == 3) {
                    fileMimeType = "video/mp4";
                    displayName += ".mp4";
                }
                else {
                    return new UploadResult(new Result(65538, "fileType is not available"), null, -1);
                }
                // Latency counts from here, so it covers writing the body as well as the server's
                // answer.
                long startTime = System.nanoTime();

                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(httpUrlConnection.getOutputStream()));

                // subsId 추가
                long subsId = System.currentTimeMillis();
                // subId carries the current time in milliseconds.
                dos.writeBytes(getParamString("subId", String.valueOf(subsId))); // subId 파라미터라인을 추가한다
                Log.d(TAG, "subId: " + String.valueOf(subsId));
                
                try {
                    JSONArray thumbnailInfo_jsonArray = new JSONArray();
                    JSONObject thumbnailInfo = new JSONObject();
                    // The UTF-8 bytes of the name are re-read as ISO-8859-1, one char per byte,
                    // before being put into the JSON text.
                    thumbnailInfo.put("fileName", new String(displayName.getBytes("UTF-8"),"ISO-8859-1"));
                    thumbnailInfo.put("thumbnailName", "thumbnailName");
                    thumbnailInfo.put("typeName", "default");
                    thumbnailInfo_jsonArray.put(thumbnailInfo);
                    dos.writeBytes(getParamString("thumbnailInfo", thumbnailInfo_jsonArray.toString()));

                    JSONArray thumbnailType_jsonArray = new JSONArray();
                    JSONObject thumbnailType = new JSONObject();
                    // One thumbnail setting, named default, 480 wide.
                    thumbnailType.put("width", 480);
                    thumbnailType.put("typeName", "default");
                    thumbnailType_jsonArray.put(thumbnailType);
                    dos.writeBytes(getParamString("thumbnailType", thumbnailType_jsonArray.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new UploadResult(new Result(196613, e.getMessage()), null, -1L);
                }

                // Then a type part holding the MIME type, and the file part header, which ends
                // inside filename="; the name is written as UTF-8 and the quote is closed before
                // the blank line that starts the content.
                dos.writeBytes(getTypeString(fileMimeType));
                dos.writeBytes(getFileString(displayName, fileMimeType));
                dos.write(displayName.getBytes("UTF-8"));
                dos.writeBytes("\"" + "\r\n");
                dos.writeBytes("\r\n");

                ///__________ 파일 업로드 하는 데이터 ______________
                if (fileUri != null) {
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    FileInputStream fileInputStream;
                    if (fileUri.getScheme() != null && fileUri.getScheme().equalsIgnoreCase("content")) {
                        parcelFileDescriptor = this.context.getContentResolver().openFileDescriptor(fileUri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        fileInputStream = new FileInputStream(fileDescriptor);
                    }
                    else {
                        File file = new File(fileUri.getPath());
                        fileInputStream = new FileInputStream(file);
                    }

                    // Reads up to 1024 bytes per pass until the end of the stream, writes what each
                    // read returned, and checks for cancellation between chunks. A cancel closes
                    // both streams and returns without the closing boundary.
                    int maxBufferSize = 1024;
                    byte[] buffer = new byte[maxBufferSize];
                    try {
                        int bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);

                        while (bytesRead > 0) {
                            if (isCancelled()) {
                                fileInputStream.close();
                                dos.close();
                                return new UploadResult(new Result(131073, "user canceled."), null, -1L);
                            }
                            dos.write(buffer, 0, bytesRead);
                            bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);
                        }
                    } finally {
                        fileInputStream.close();
                        // Only set for content URIs, and closed after the stream built on its
                        // descriptor, also when a read or write fails.
                        if(parcelFileDescriptor != null) {
                            parcelFileDescriptor.close();
                        }
                    }
                }
                else if (fileBinary != null) {
                    // Byte content is used only when no URI is set.
                    dos.write(fileBinary, 0, fileBinary.length);
                }
                else {
                    return new UploadResult(new Result(65538, "fileUri and fileBinary is null"), null, -1L);
                }

                // Closing boundary after the content.
                dos.writeBytes("\r\n");
                dos.writeBytes("--");
                dos.writeBytes(boundary);
                dos.writeBytes("--");
                dos.writeBytes("\r\n");

                dos.flush();
                dos.close();

                Log.d(TAG, "uploadTime request: " + System.nanoTime());

                int responseCode = httpUrlConnection.getResponseCode();
                Log.d(TAG, "uploadTime response: " + System.nanoTime());
                // Example: 2500000000 ns elapsed gives 2500 ms.
                long requestToResponseTime = (System.nanoTime() - startTime) / 1000000;
                // Any status of 200 or above yields result 0 with the body. For statuses other
                // than 200 the body comes from the error stream, so the listener has to inspect
                // it; without an error body the input stream is read, and for an error status
                // that throws and reports 65539. Statuses below 200 report 65538.
                if (responseCode >= 200) {
                    BufferedReader br = null;
                    if (responseCode == 200) {
                        br = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                    }
                    else {
                        InputStream errorStream = httpUrlConnection.getErrorStream();
                        br = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : httpUrlConnection.getInputStream()));
                    }

                    StringBuilder strBuilder = new StringBuilder();
                    while (true) {
                        String responseBodyLine = br.readLine();
                        if (responseBodyLine == null) {
                            break;
                        }
                        // Cancelling while reading the reply closes the reader and the connection
                        // and reports 131073.
                        if (isCancelled()) {
                            br.close();
                            httpUrlConnection.disconnect();
                            return new UploadResult(new Result(131073, "user canceled."), null, -1L);
                        }
                        strBuilder.append(responseBodyLine);
                    }
                    br.close();

                    uploadResult = new UploadResult(new Result(0, "Success"), strBuilder.toString(), requestToResponseTime);
                }
                else {
                    uploadResult = new UploadResult(new Result(65538, "responseCode: " + responseCode + ", responseMessage; " + httpUrlConnection.getResponseMessage()), null, -1L);
                }

                httpUrlConnection.disconnect();
            }
            catch (MalformedURLException e) {
                uploadResult = new UploadResult(new Result(65539, "MalformedURLException"), null, -1L);
                e.printStackTrace();
            }
            catch (IOException e) {
                uploadResult = new UploadResult(new Result(65539, "IOException"), null, -1L);
                e.printStackTrace();
            }
            catch (IllegalStateException e) {
                uploadResult = new UploadResult(new Result(65538, "IllegalStateException"), null, -1L);
                e.printStackTrace();
            }
            catch (OutOfMemoryError e) {
                e.printStackTrace();
                uploadResult = new UploadResult(new Result(65538, "OutOfMemoryError"), null, -1L);
            }

            return uploadResult;
        }

        /**
         * Runs on the main thread after doInBackground returns; after a cancel the onCancelled
         * methods run instead.
         */
        @Override
        protected void onPostExecute(UploadResult uploadResult) {
            if (this.listener != null) {
                if (uploadResult != null) {
                    Log.d(TAG, uploadResult.toString());
                    this.listener.onReceive(uploadResult.result, uploadResult.response, uploadResult.latency);
                }
            }
        }

        /**
         * Called instead of onPostExecute after a cancel; forwarding to the no-arg form sends the
         * single cancel result.
         */
        @Override
        protected void onCancelled(UploadResult uploadResult) {
            Log.d(TAG, "onCancelled");
            onCancelled();
        }

        /**
         * Reports 131073 with no body and latency -1.
         */
        @Override
        protected void onCancelled() {
            Log.d(TAG, "onCancelled");
            if (this.listener != null) {
                this.listener.onReceive(new Result(131073, "user canceled."), null, -1L);
            }
        }

        /**
         * Form part named type whose body is the MIME type.
         */
        private String getTypeString(String fileMimeType) {
            StringBuilder builder = new StringBuilder();
            builder.append("--").append(boundary);
            builder.append("\r\n");

            builder.append("Content-Disposition: form-data; name=\"").append("type").append("\"");
            builder.append("\r\n\r\n");
            builder.append(fileMimeType).append("\r\n");

            return builder.toString();
        }

        /**
         * JSON form part. Example: name subId and value 123 give the boundary line,
         * Content-Disposition with name subId, Content-Type application/json, a blank line, then
         * 123 and CRLF.
         */
        private String getParamString(String name, String value) {
            final StringBuilder builder = new StringBuilder();
            builder.append("--").append(boundary).append("\r\n");
            builder.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
            builder.append("Content-Type: application/json\r\n\r\n");
            builder.append(value).append("\r\n");
            return builder.toString();
        }

        /**
         * Opens the file part: boundary line, Content-Type line, then Content-Disposition up to
         * the open quote of filename; the caller writes the rest.
         */
        private String getFileString(String fileName, String fileMimeType) {
            StringBuilder builder = new StringBuilder();
            builder.append("--").append(boundary).append("\r\n");
            builder.append("Content-Type:" + fileMimeType + "\r\n");
            builder.append("Content-Disposition: form-data; name=\"file\"; filename=\"");

            return builder.toString();
        }

        /**
         * Result, response body (null on failure) and latency in ms (-1 when none) passed to the
         * listener.
         */
        public class UploadResult {
            Result result;
            String response;
            long latency;

            public UploadResult(Result result, String response, long latency) {
                this.result = result;
                this.response = response;
                this.latency = latency;
            }
        }
    }
}
