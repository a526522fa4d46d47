package com.zalvovan.talk;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.Configuration;
import com.zalvovan.Talk;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.BlockHistory;
import com.zalvovan.talk.nano.GetBlockHistoryRes;
import com.zalvovan.talk.nano.GetUsersRes;
import com.zalvovan.talk.nano.RegisterDeviceNtf;
import com.zalvovan.talk.nano.RegisterDeviceRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.UnblockUserNtf;
import com.zalvovan.talk.nano.UserInfo;
import com.zalvovan.talk.nano.UserOnlineNtf;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talk TCP session. It validates app requests, records each under a sequence, and turns matching
 * responses and notifications into listener callbacks.
 */
public class TalkManager extends TCPSession implements ITCPSession  {

    private String TAG = TalkManager.class.getCanonicalName();

    private final TalkSender talkSender = new TalkSender();
    private final TalkResponse talkResponse = new TalkResponse();
    /**
     * Volatile so that a state written on one thread is seen on others. Notifications go out only
     * when this value changes.
     */
    private volatile int talkSessionState = 1;
    private Set<String> blockUserSet = new HashSet<String>();
    /**
     * Holds the sign-in result per sequence until the block history response delivers it or
     * replaces it with a failure.
     */
    private Map<Long, Object> signInResMap = new HashMap<Long, Object>();
    /**
     * Pending requests keyed by sequence. Each response handler removes its entry, and an entry
     * that is missing means the response is ignored.
     */
    private Map<Long, TalkProtoRequestInfo> requestInfoMap = new ConcurrentHashMap<Long, TalkProtoRequestInfo>();

    private String characterID;
    private String deviceKey;
    private String playerID;
    private TalkDataHelper talkDataHelper;
    private TalkMessageHelper talkMessageHelper;


    /**
     * 토크 유저 차단 해제 알림을 처리합니다.
     * @param data not parsed byte array
     * @throws InvalidProtocolBufferNanoException when not parsable
     */
    private void unblockUserNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        // Ignored while rejectAPI holds, before parsing.
        if (rejectAPI()) { return; }
        UnblockUserNtf unblockUserNtf = UnblockUserNtf.parseFrom(data);

        com.zalvovan.Log.v(TAG, "unblockUserNtf");

        // A notification without history changes neither the set nor the table.
        BlockHistory blockHistory = unblockUserNtf.history;
        if (blockHistory != null) {
            Talk.TalkUser blockedUser = makeTalkUser(blockHistory.blockedUser);
            TalkConfiguration.BlockHistory unblockedData = new TalkConfiguration.BlockHistory(blockedUser
                    , blockHistory.blockTimestamp
                    , blockHistory.unblockTimestamp);

            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("blockHistory", unblockedData);

            String makeTalkUserString = makeTalkUserString(blockedUser);
            // The key must be built by makeTalkUserString, exactly as when blocked users are
            // added, or the removal misses. The set is updated before listeners are told, so a
            // listener checking block state sees the user as unblocked.
            blockUserSet.remove(makeTalkUserString);

            talkResponse.responseTalkConfiguration(10, resultMap);

            // The result of the stored update is not used.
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
        GetBlockHistoryRes getBlockHistoryRes = GetBlockHistoryRes.parseFrom(data);
        int error = getBlockHistoryRes.error;

        com.zalvovan.Log.v(TAG, "getBlockHistoryRes : " + error);

        switch (error) {
            case 0: {
                List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<TalkConfiguration.BlockHistory>();
                BlockHistory[] blockHistories = getBlockHistoryRes.history;
                if (blockHistories != null && blockHistories.length > 0) {
                    // The set is rebuilt only when the response carries entries. With a null or
                    // empty history, the in-memory set keeps its previous entries, while the table
                    // below is still emptied.
                    blockUserSet.clear();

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

                // The table is dropped and recreated before inserting, so the stored history holds
                // only this response. The insert result is not used.
                talkDataHelper.dropBlockTable();
                talkDataHelper.createBlockTable();
                talkDataHelper.insertBlockHistory(blockHistoryList, new TalkDataHelper.TalkDataHelperListener() {
                    @Override
                    public void onResult(Map<String, Object> result) {}
                });

                // Sign-in finishes here, not at the sign-in response. The stored sign-in result
                // for this sequence must already exist. If it doesn't, a failure replaces every
                // stored result and sign-out is requested under the same sequence.
                if (!signInResMap.containsKey(sequence)) {
                    com.zalvovan.Result result = new com.zalvovan.Result(65538, "signInResMap is not exist");
                    Map<String, Object> failedMap = new HashMap<String, Object>();
                    failedMap.put("result", result);

                    signInResMap.clear();
                    signInResMap.put(sequence, failedMap);
                    talkSender.signOutReq(sequence);
                } else {

                    // The sign-in result is delivered only if this sequence is still pending.
                    // Clearing the map afterwards drops every other pending request, so their late
                    // responses are ignored.
                    TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
                    if (null != requestInfo) {
                        Map<String, Object> successMap = (Map<String, Object>) signInResMap.get(sequence);
                        requestInfoMap.clear();
                        // The state notification is sent only when the state actually changes, and
                        // it is sent before the sign-in result, so listeners see state 3 first.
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
            // Any non-zero error fails sign-in the same way as a missing sign-in result: only the
            // failure is kept, and sign-out is requested.
            default: {

                com.zalvovan.Result result = new com.zalvovan.Result(65538
                        , error, getErrorMessage(error));
                Map<String, Object> failedMap = new HashMap<String, Object>();
                failedMap.put("result", result);

                signInResMap.clear();
                signInResMap.put(sequence, failedMap);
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
        // Removing the entry means each sequence is answered at most once. Unknown, duplicate or
        // already-handled sequences are dropped before parsing.
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
        if (null == requestInfo) { return; }

        GetUsersRes getUsersRes = GetUsersRes.parseFrom(data);
        int error = getUsersRes.error;

        com.zalvovan.Log.v(TAG, "getUsersRes : " + error);

        switch (error) {
            case 0: {
                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
                Map<String, Object> successMap = new HashMap<String, Object>();

                UserInfo[] talkUsers = getUsersRes.users;

                List<Talk.TalkUser> talkUserList = new ArrayList<Talk.TalkUser>();
                if (talkUsers != null && talkUsers.length > 0) {
                    for (UserInfo talkUser: talkUsers) {
                        Talk.TalkUser user = makeTalkUser(talkUser);
                        // Users that makeTalkUser turns into null are left out of the list.
                        if (null != user) {
                            talkUserList.add(user);
                        }
                    }
                }

                int[] failedReason = getUsersRes.failedReasons;
                UserInfo[] failedUsers = getUsersRes.failedUsers;
                List<Talk.FailedTalkUser> failedTalkUserList = makeFailedRequestTalkUserList(failedReason, failedUsers);

                successMap.put("result", result);
                // The sequence is narrowed to int to match the value requestOnlineUsers returned
                // to the caller, so the caller can pair request and response.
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
                // Failures echo the stored request parameters so the caller can tell which request
                // failed.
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
        // Types 2 and 3 have no request; they only label notifications. Handlers return negative
        // codes for rejected arguments or authentication, and otherwise either 1 or the sequence.
        int ret;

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
        // The language stays empty here, so it always falls back to the ISO-2 code from Talk.
        String language = "";
        String marketCode = playerID;
        String gamePlayerID = null;
        boolean strayAdult = false;

        if (null != args) {
            if (args.containsKey("gamePlayerID")) {
                try {
                    Object obj = args.get("gamePlayerID");
                    // A non-String value is caught, leaves gamePlayerID null and ends with -1. An
                    // empty string gives -2 instead.
                    gamePlayerID = obj != null ? (String) obj : null;
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "gamePlayerID is not String");
                }
            }
            if (args.containsKey("language")) {
                try {
                    Object obj = args.get("language");
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "language is not String");
                }
            }

            if (args.containsKey("forced")) {
                try {
                    Object obj = args.get("forced");
                    // The unboxing cast accepts only a Boolean. Anything else logs a warning and
                    // leaves the flag false.
                    strayAdult = obj != null ? (boolean) obj : false;
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "forced is not boolean");
                }
            }
        }

        if (null == gamePlayerID) {
            com.zalvovan.Log.w(TAG, "gamePlayerID is null");
            return -1;
        }
        if (TextUtils.isEmpty(gamePlayerID)) {
            com.zalvovan.Log.w(TAG, "gamePlayerID is empty");
            return -2;
        }

        int osType = 0;
        if (TextUtils.isEmpty(language)) {
            String iso2LanguageCode = Talk.getISO2LanguageCode();
            language = iso2LanguageCode;
        }

        long sequence = getSequence();
        insertRequestInfoMap(6, type, sequence, args);
        talkSender.registerDeviceReq(Configuration.getGameCode(), characterID, marketCode, gamePlayerID, deviceKey, language, osType, strayAdult, sequence);

        return 1;
    }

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

        // Arguments are checked before authentication, so a negative roomType returns -1 even when
        // not signed in.
        if (roomType < 0) {
            com.zalvovan.Log.w(TAG, "roomType is must be > -1");
            return -1;
        }
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -2;
        }

        long sequence = getSequence();
        insertRequestInfoMap(6, type, sequence, args);
        talkSender.getSimpleJoinedRoomsReq(roomType, byPlayerID, sequence);

        return (int) sequence;
    }

    private int requestNoticeRoomInfo(Map<String, Object> args, int type) {
        Object objNoticeType = null;
        if (null != args && args.containsKey("noticeType")) {
            try {
                Object obj = args.get("noticeType");
                // The result stays null when the key is missing, the value is null or the value
                // isn't an Integer. All three cases return -1.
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
        insertRequestInfoMap(6, type, sequence, args);
        talkSender.notificationSummaryReq(noticeType, sequence);

        return (int) sequence;
    }

    private int requestNoticeMessages(Map<String, Object> args, int type) {
        Object objNoticeType = null;
        long index = 0;
        int count = 0;
        boolean latest = false;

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
                    // Only a Long is accepted. An Integer leaves the index at 0, which sends the
                    // request to the server instead of reading locally.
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
                    Object objLatest = args.get("forwardOrder");
                    latest = objLatest != null ? (boolean) objLatest : false;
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
        // The request is recorded before the branch, so both paths share the same pending entry
        // and sequence.
        insertRequestInfoMap(6, type, sequence, args);

        // An index of zero or less asks the server and passes count unchanged. A positive index
        // reads through talkMessageHelper with a clamped count: 0 becomes 10, 80 becomes 50, and
        // 25 stays 25.
        if (index <= 0) {
            talkSender.getNotificationsReq(noticeType, index, count, latest, sequence);
        } else {

            long startIndex = index;
            startIndex = startIndex > 0 ? startIndex : 1; // min is 1

            int readCount = count;
            readCount = readCount > 0 ? readCount : 10; // 10 is default
            readCount = readCount > 50 ? 50 : readCount; // 50 is max

            talkMessageHelper.readNoticeMessage(
                    playerID, characterID, noticeType, startIndex, readCount, latest
                    , true, sequence);
        }

        return (int) sequence;
    }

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
                    Object getLastReadMessageIndex = args.get("lastReadMessageIndex");
                    // Only a Long passes the cast. An Integer such as 5 throws ClassCastException,
                    // which leaves the index null and returns -3.
                    lastReadMessageIndex = getLastReadMessageIndex != null ? (long) getLastReadMessageIndex : null;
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
        insertRequestInfoMap(6, type, sequence, args);
        talkSender.readNotificationReq(noticeType, lastReadMessageIndex, sequence);

        return 1;
    }

    private int getChattingPushOnOff(Map<String, Object> args, int type) {
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -1;
        }

        long sequence = getSequence();
        // The caller's args are not stored; an empty map is recorded for this request.
        insertRequestInfoMap(6, type, sequence, new HashMap<>());
        talkSender.getChatPushOnOffReq(sequence);

        return 1;
    }

    private int setChattingPushOnOff(Map<String, Object> args, int type) {
        Boolean receiveChattingPush = null;
        if (null != args && args.containsKey("receiveChattingPush")) {
            try {
                Object objReceiveChattingPush = args.get("receiveChattingPush");
                // A non-Boolean value leaves this null and returns -1, the same as a missing key.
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
        insertRequestInfoMap(6, type, sequence, args);
        talkSender.chatPushOnOffReq(receiveChattingPush, sequence);

        return 1;
    }

    private int requestOnlineUsers(Map<String, Object> args, int type) {
        // A null list is rejected. An empty list still sends a request with no users.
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
        insertRequestInfoMap(6, type, sequence, args);
        talkSender.getUsersReq(userInfoList, sequence);

        return (int) sequence;
    }

    /**
     * 디바이스 등록 응답을 처리합니다.
     * @param data not parsed byte array
     * @throws InvalidProtocolBufferNanoException
     */
    private void registerDeviceRes(byte[] data, long sequence) throws InvalidProtocolBufferNanoException {
        // A response whose sequence isn't pending is ignored, and nothing reaches the listener.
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

        com.zalvovan.Log.v(TAG, "registerDeviceNtf");

        // The payload is parsed only so that malformed data throws before any callback. None of
        // its fields are read.
        RegisterDeviceNtf registerDeviceNtf = RegisterDeviceNtf.parseFrom(data);

        Map<String, Object> resultMap = new HashMap<String, Object>();
        // Type 2 is delivered on every notification. The state change, timer reset and state
        // notification happen only when the state isn't already 2.
        talkResponse.responseTalkAppSupport(2, resultMap);
        if (2 != talkSessionState) {
            talkSessionState = 2;

            Map<String, Object> stateMap = new HashMap<String, Object>();
            stateMap.put("state", talkSessionState);
            stateMap.put("reason", 100);

            // The timer is reset before listeners hear about state 2.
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
        // Notifications are dropped before parsing while rejectAPI holds.
        if (rejectAPI()) { return; }
        UserOnlineNtf userOnlineNtf = UserOnlineNtf.parseFrom(data);
        boolean online = userOnlineNtf.online;

        SessionInfo sessionInfo = userOnlineNtf.session;
        String sessionID = null;

        // A missing session, an empty sid, a missing user or an unconvertible user each drop the
        // whole notification after a warning.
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

        // Null entries and entries with an empty roomTag are skipped. An empty list is still
        // delivered.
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

}
