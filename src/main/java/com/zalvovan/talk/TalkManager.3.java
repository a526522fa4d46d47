package com.zalvovan.talk;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Talk;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.core.nano.SessionProperty;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.ChannelChatNtf;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.ChatNtf;
import com.zalvovan.talk.nano.CreateRoomRes;
import com.zalvovan.talk.nano.JoinRoomRes;
import com.zalvovan.talk.nano.LeaveChannelRes;
import com.zalvovan.talk.nano.LeaveRoomNtf;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.ModifyJoinInfoRes;
import com.zalvovan.talk.nano.RespondInvitationRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.SignOutNtf;
import com.zalvovan.talk.nano.SignOutRes;
import com.zalvovan.talk.nano.UserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decodes talk-server protobuf payloads and hands each result to talkResponse as a map under an
 * integer code. Responses are matched to their requests by sequence number, while notifications
 * carry no sequence number.
 */
public class TalkManager extends TCPSession implements ITCPSession {
    private final TalkResponse talkResponse = new TalkResponse();
    /**
     * Starts at 1, and signOutRes moves it to 2. It is volatile so that a state written on one
     * thread is seen by reads on another.
     */
    private volatile int talkSessionState = 1;
    private TalkMessageHelper talkMessageHelper;
    /**
     * Keyed by sequence number. An entry here means the sign-out with that number belongs to a
     * sign-in flow, and the stored value must be a Map<String, Object>, since signOutRes casts it
     * to one.
     */
    private Map<Long, Object> signInResMap = new HashMap<>();
    /**
     * Pending requests keyed by sequence number. Each response handler removes its entry exactly
     * once, so a repeated or unknown sequence number gets no callback.
     */
    private Map<Long, TalkProtoRequestInfo> requestInfoMap = new ConcurrentHashMap<>();
    private String TAG = TalkManager.class.getCanonicalName();
    
    /**
     * Delivers a room chat message under talk code 8 unless rejectAPI() vetoes it, a required
     * field is missing, or the message was sent by this session.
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

        // Without our own session ID we cannot tell our own messages from others, so the whole
        // notification is dropped rather than risk echoing our own message.
        mySessionID = getMySessionID();
        if (TextUtils.isEmpty(mySessionID)) {
            com.zalvovan.Log.w(TAG, "'mySessionID' is null or empty");
            return;
        }

        List<String> sessionIDList = talkUser.getSessionIDList();
        // A user can hold several session IDs, and a match on any of them marks the message as
        // ours.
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
            // Reached only for a nonzero index. A message with index 0 is still delivered below
            // but is never stored.
            List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
            talkMessageList.add(talkMessage);
            talkMessageHelper.insertMessage(talkRoomID, talkMessageList);
        }

        talkResponse.responseTalk(8, response);
    }

    /**
     * A null array yields an empty list, never null. Entries with an unrecognized value type are
     * logged and left out, so the result can be shorter than the input.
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
                    // Value type 0 maps to a String property, 1 to int, 2 to long and 3 to
                    // boolean.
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
     * Delivers a channel chat message under channel-talk code 6. The filters are the same as in
     * chatNtf, except that the channel name must also be non-empty.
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

        // The message is checked before the channel ID, so a notification missing both logs only
        // the message warning.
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

            // toChannelSet and the converted targetFilter are passed through unchanged for the
            // listener to interpret.
            toChannelSet = responseChannelChatNtf.toChannelSet;
            channelTalkRoomID = makeChannelTalkRoomID(channelID);
        }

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

        // Our own messages are dropped before the response is built. Unlike chatNtf, nothing here
        // is written to the database.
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
     * Reports the outcome under channel-talk code 3. Failures carry the original requestParams,
     * and success carries the channel ID instead.
     */
    private void leaveChannelRes(byte bytes[], long sequenceNumber) throws InvalidProtocolBufferNanoException {
        // The entry is removed before parsing, so if parseFrom throws, the request is consumed and
        // no callback is made for it.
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
                // Error code 0 with no channel ID is reported as a failure with result code -1,
                // not as success.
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
                // The server's error code is kept alongside the fixed 65538 code, so listeners can
                // tell server errors apart from the local -1 case.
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
     * Pairs failedReason[i] with failedUser[i]. The pairing happens only when both arrays are
     * non-null, non-empty and of equal length, and otherwise the list is empty. Null users are
     * skipped, so reasons [a, b] with users [u0, null] give one entry (u0, a).
     */
    private List<Talk.FailedTalkUser> makeFailedRequestTalkUserList(int failedReason[], UserInfo failedUser[]) {
        List<Talk.FailedTalkUser> failedRequestTalkUserList = new ArrayList<>();

        if (failedReason != null && failedUser != null) {
            if (failedReason.length > 0 && failedUser.length > 0) {
                // A length mismatch drops every entry rather than pairing reasons with the wrong
                // users.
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
     * Reports a join under talk code 3. Success carries the room and any users that could not be
     * added.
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
     * Reports an invitation answer under talk code 18.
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

                // The success response is filled from the request's own params. The request must
                // therefore have stored "talkRoomID" and "talkUser", or these values will be null.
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
     * Delivers a room departure under talk code 6. Unlike chat notifications, it is not filtered
     * by our own session, so our own departures are reported as well.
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

        // The actor is optional. When it is absent, the "talkUser" key is left out entirely
        // instead of being mapped to null.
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
     * Handles two cases. A sign-out that is part of a sign-in flow completes that flow, and a
     * plain sign-out reports under session code 3.
     */
    private void signOutRes(byte [] bytes, long sequenceNumber) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequenceNumber);
        if (requestInfo == null) {
            return;
        }

        SignOutRes signOutRes = SignOutRes.parseFrom(bytes);
        int errorCode = signOutRes.error;
        com.zalvovan.Log.v(TAG, "signOutRes : " + errorCode);

        // For sign-in flows, the stored sign-in response is delivered under code 1 whatever the
        // sign-out error code was. Both branches below behave the same.
        if (signInResMap.containsKey(sequenceNumber)) {
            switch (errorCode) {
                case 0: {
                    // The map saved at sign-in is reused and given the requestParams, then its
                    // entry is removed so that the same sequence number cannot complete the flow
                    // twice.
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
                // The timeout timer is reset only on a successful plain sign-out. Failures leave
                // it untouched.
                initTimeOutTimer();

                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");

                Map<String, Object> response = new HashMap<>();
                response.put("result", result);
                talkResponse.responseTalkSession(3, response);

                // The result is sent before the state change, and the change to state 2 is
                // announced under code 5 only if the state actually changed. A repeated sign-out
                // therefore sends no second notification.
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
     * Another session has signed out, and its ID is reported under session code 4. A notification
     * without a session ID is dropped.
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
     * Reports room creation under talk code 1, with the same shape as joinRoomRes: room plus
     * failed users on success, and requestParams on failure.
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
     * Reports a join-info change under talk code 15. Success carries the updated room, with no
     * failed-user list.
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
}
