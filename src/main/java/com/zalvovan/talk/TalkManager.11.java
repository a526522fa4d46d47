package com.zalvovan.talk;
import android.text.TextUtils;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.UserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TalkManager extends TCPSession implements ITCPSession {
    private final TalkSender talkSender = new TalkSender();
    private final TalkResponse talkResponse = new TalkResponse();
    private String TAG = TalkManager.class.getCanonicalName();

    private TalkDataHelper talkDataHelper;
    private TalkMessageHelper talkMessageHelper;

    private String gameCode;

    /**
     * Only state 3 lets requests through (see rejectAPI). Volatile makes an update from one thread
     * visible to callers on other threads.
     */
    private volatile int talkSessionState = 1;

    /**
     * Params of failed local reads, keyed by the sequence reused for the server request.
     */
    private Map<Long, Map<String, Object>> requestTalkMessages = new HashMap<Long, Map<String, Object>>();

    /**
     * Pending requests are keyed by sequence. An entry is added before each send and removed by
     * the matching callback. A reply whose sequence has no entry is dropped.
     */
    private Map<Long, TalkProtoRequestInfo> requestInfoMap = new ConcurrentHashMap<Long, TalkProtoRequestInfo>();

    /**
     * Returns -1 for no room, -2 for an empty roomTag, -3 when not authenticated, and 1 once the
     * request is sent.
     */
    private int leave(Map<String, Object> params, int actionNumber) {
        Talk.TalkRoomID talkRoomID = getTalkRoomID(params);
        List<Talk.TalkUser> talkUserList = getTalkUserList(params);
        // The push header is never null; a missing, null or non-String value sends an empty
        // string.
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
        // A null or empty user list still sends the leave request, with an empty user list.
        if (talkUserList != null && talkUserList.size() > 0) {
            for (Talk.TalkUser talkUser : talkUserList) {
                UserInfo userInfo = makeUserInfo(talkUser);
                userInfoList.add(userInfo);
            }
        }

        // The request info is stored before the request is sent, so a reply that arrives quickly
        // still finds its entry by sequence.
        long seq = getSequence();
        insertRequestInfoMap(3, actionNumber, seq, params);
        talkSender.leaveRoomReq(talkRoomID, userInfoList, pushHeader, seq);

        return 1;
    }

    /**
     * Every callback looks up its pending request by sequence and answers only if an entry is
     * still registered.
     */
    private void setTalkMessageListener() {
        talkMessageHelper.setTalkMessageListener(new TalkMessageHelper.TalkMessageListener() {

            @Override
            public void onInsertMessage(long sequence) {
                Log.d(TAG, "onInsertMessage: " + sequence);
            }

            @Override
            public void onReadMessage(final Map<String, Object> params) {
                final Result result = (Result)params.get("result");
                // Unboxing requires a Long under "sequence"; an Integer throws ClassCastException
                // and a missing key throws NullPointerException.
                final long sequence = (long)params.get("sequence");

                Log.d(TAG, "onReadMessage: " + result);

                // Removing the entry consumes it, so a second callback with the same sequence, or
                // one with no registered request, returns without responding.
                TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
                if (requestInfo == null)
                    return;

                if (result.isSuccess()) {
                    params.put("result", result);
                    // The sequence is narrowed back to int here, so a value above
                    // Integer.MAX_VALUE wraps; for example, 4294967301L becomes 5.
                    params.put("sequence", (int) sequence);

                    final List<Talk.TalkMessage> talkMessageList = (List<Talk.TalkMessage>)params.get("talkMessageList");
                    // Blocked messages are filtered before responding. If filtering fails, the
                    // unfiltered list is returned instead.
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

                    // A non-positive index overrides any supplied changeIndex; for example, index
                    // 0 with changeIndex 30 sends 0.
                    if (index <= 0) {
                        changeIndex = index;
                    }
                    // Likewise, a non-positive count replaces changeCount, so count -1 sends -1
                    // whatever changeCount was.
                    if (count <= 0) {
                        changeCount = count;
                    }

                    // The params of the failed read are kept under the same sequence.
                    requestTalkMessages.put(sequence, params);
                    Log.d(TAG, "changeIndex: " + changeIndex + ", changeCount: " + changeCount);
                    // The same sequence is registered again, not a new one, so the server reply to
                    // the fallback request resolves to the caller's original request and params.
                    insertRequestInfoMap(3, 12, sequence, requestInfo.getParams());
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

            @Override
            public void onSearchMessage(final Map<String, Object> params, final List<Talk.TalkMessage> talkMessageList, long sequence) {
                // The entry is removed first, so a duplicate search callback for this sequence is
                // ignored.
                final TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
                if (requestInfo == null)
                    return;

                Result result = (Result)params.get("result");
                // On success the caller gets only the filtered list. Both failure paths also
                // attach the original request params as "requestParams".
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
                    // Successful notice reads are answered directly, with no block filtering.
                    talkResponse.responseTalkAppSupport(6, params);
                } else {
                    // For a failed notice read, missing or wrongly typed values keep these
                    // defaults.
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

                    // Same override as for message reads: a non-positive index or count replaces
                    // changeIndex or changeCount.
                    if (index <= 0) {
                        changeIndex = index;
                    }
                    if (count <= 0) {
                        changeCount = count;
                    }

                    requestTalkMessages.put(sequence, params);
                    Log.d(TAG, "changeIndex: " + changeIndex + ", changeCount: " + changeCount);
                    // The entry is registered again under the same sequence with type 6 and action
                    // 6 before the server request is sent.
                    insertRequestInfoMap(6, 6, sequence, requestInfo.getParams());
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
     * Any state other than 3 is treated as not authenticated.
     */
    private boolean rejectAPI() {
        if (talkSessionState != 3) {
            return true;
        }
        return false;
    }

    /**
     * Unknown action types return -1, the same code joinChannel returns when not authenticated.
     * Action 7 returns the request sequence rather than 1.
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
     * The room ID is passed on as given. The only rejection here is the authentication check,
     * which returns -1.
     */
    private int joinChannel(Map<String, Object> params, int action) {
        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = getChannelTalkRoomID(params);

        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -1;
        }

        long seq = getSequence();
        insertRequestInfoMap(2, action, seq, params);
        talkSender.joinChannelReq(channelTalkRoomID, seq);

        return 1;
    }

    private int requestJoinedChannelTalkRooms(int action) {
        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -1;
        }

        long seq = getSequence();
        // An empty map is stored, not null, so this request's entry always has params.
        insertRequestInfoMap(2, action, seq, new HashMap<String, Object>());
        talkSender.getJoinedChannelsReq(gameCode, seq);

        // The sequence is returned as an int so the caller can match the later response, with the
        // same narrowing as any long-to-int cast.
        return (int)seq;
    }

    private int leaveChannel(Map<String, Object> params, int action) {
        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = getChannelTalkRoomID(params);

        if (channelTalkRoomID == null) {
            Log.w(TAG, "'channelTalkRoomID' is null.");
            return -1;
        }

        // An empty roomTag returns -2, as a null roomTag does.
        if (TextUtils.isEmpty(channelTalkRoomID.getRoomTag())) {
            Log.w(TAG, "'channelTalkRoomID.roomTag' is null.");
            return -2;
        }

        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -3;
        }

        long seq = getSequence();
        insertRequestInfoMap(2, action, seq, params);
        talkSender.leaveChannelReq(channelTalkRoomID, seq);

        return 1;
    }

    /**
     * Returns null when "talkUser" is absent, null or of another type.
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
     * Returns null when "accept" is absent, null or not a boolean, so callers can tell a missing
     * value apart from false.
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
     * Returns -1 for no room, -2 for an empty roomTag, -3 for no users and -4 when not
     * authenticated. All are checked before a sequence is taken.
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
            // Null entries in the user list are skipped, so the sent list can be shorter than the
            // input.
            if (talkUser != null) {
                UserInfo userInfo = makeUserInfo(talkUser);
                userInfoList.add(userInfo);
            }
        }

        insertRequestInfoMap(3, action, seq, params);
        talkSender.inviteReq(talkRoomID, userInfoList, talkMessage, seq);

        return 1;
    }

    /**
     * The authentication check (-3) comes before the room checks (-4, -5), so an unauthenticated
     * call with no room returns -3. Both talkUser checks return -1.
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
        insertRequestInfoMap(3, action, seq, params);
        talkSender.respondInvitationReq(userInfo, accept, talkMessage, talkRoomID, seq);

        return 1;
    }

    /**
     * Checks run in this order: room ID -1, roomTag -2, keyword -3, index -4, count -5. Wrongly
     * typed values are logged and keep their defaults.
     */
    private int searchMessage(Map<String, Object> params, int action) {
        Talk.TalkRoomID talkRoomID = getTalkRoomID(params);
        String keyword = null;
        // The index defaults to -1, so a missing or wrongly typed index fails the index check with
        // -4.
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

        // A missing count defaults to 20. Any supplied count must be within 1..50, or the call
        // returns -5.
        if (count == null)
            count = 20;
        if (count <= 0 || count > 50) {
            Log.w(TAG, "count is invalid value");
            return -5;
        }

        long seq = getSequence();
        insertRequestInfoMap(3, action, seq, params);
        // The search runs through talkMessageHelper rather than talkSender. Its result comes back
        // through onSearchMessage under this sequence.
        talkMessageHelper.searchMessage(talkRoomID, keyword, index, count, likeSearch, forwardOrder, seq);

        return 1;
    }
}
