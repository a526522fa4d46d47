package com.zalvovan.talk;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.CreateRoomNtf;
import com.zalvovan.talk.nano.GetJoinedChannelsRes;
import com.zalvovan.talk.nano.GetMessagesRes;
import com.zalvovan.talk.nano.GetRoomInfoRes;
import com.zalvovan.talk.nano.InviteNtf;
import com.zalvovan.talk.nano.InviteRes;
import com.zalvovan.talk.nano.JoinRoomNtf;
import com.zalvovan.talk.nano.LeaveRoomRes;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.RespondInvitationNtf;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.UserInfo;
import com.zalvovan.talk.nano.WorldChatNtf;
import com.zalvovan.talk.nano.WorldChatRes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles decoded talk packets. Replies ("Res") are matched to a pending request by sequence.
 * Server-pushed notifications ("Ntf") are first gated by rejectAPI() and then forwarded to
 * talkResponse as parameter maps.
 */
public class TalkManager extends TCPSession implements ITCPSession {

    private String TAG = TalkManager.class.getCanonicalName();
    private TalkMessageHelper talkMessageHelper;
    private final TalkResponse talkResponse = new TalkResponse();

    /**
     * Read parameters saved per sequence for a getMessages request. When an entry exists, the
     * reply is answered through talkMessageHelper.readMessage instead of returning the received
     * list directly.
     */
    private Map<Long, Map<String, Object>> requestTalkMessages = new HashMap<>();
    /**
     * Pending requests by sequence. Each reply handler removes its own entry, so a reply whose
     * sequence is unknown or was already answered is dropped without a callback.
     */
    private Map<Long, TalkProtoRequestInfo> requestInfoMap = new ConcurrentHashMap<>();

    /**
     * Drops the notification when the message or sender is missing, when our own session ID is
     * empty, or when the sender's session list contains our session ID.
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
        // Our own world chat echoed back is ignored here.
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
     * The pending entry is removed before parsing, so each sequence is answered at most once.
     */
    private void worldChatRes(byte[] responseData, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo = requestInfoMap.remove(sequence);
        if (requestInfo == null)
            return;

        WorldChatRes worldChatRes = WorldChatRes.parseFrom(responseData);
        int errorCode = worldChatRes.error;
        Log.v(TAG, "worldChatRes : " + errorCode);

        Map<String, Object> params = new HashMap<String, Object>();

        // On error, or when a success reply has no message, the original request parameters go
        // back under "requestParams" so the caller can tell which send failed.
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
                // The server's error code is carried as the second Result value, next to a fixed
                // first value.
                params.put("result", new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode)));
                params.put("requestParams", requestInfo.getParams());
                break;
        }
        // Narrowing cast: a sequence above Integer.MAX_VALUE wraps. For example, 2147483648L
        // becomes -2147483648.
        params.put("sequence", (int)sequence);
        talkResponse.responseWorldTalk(1, params);
    }

    /**
     * A missing or empty channel array still succeeds, with an empty list. Null entries are
     * skipped.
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
     * roomInfo is required. The actor is optional, and "talkUser" is left out when it is absent or
     * cannot be converted.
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
     * Both roomInfo and message are required. Without either one, nothing is delivered or stored.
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

        // Only a message with a nonzero index is written to local storage. An index of 0 is still
        // delivered to the listener but is not stored.
        if (talkMessage.getIndex() != 0) {
            List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
            talkMessageList.add(talkMessage);
            talkMessageHelper.insertMessage(talkRoom.getTalkRoomID(), talkMessageList);
        }

        talkResponse.responseTalk(4, params);
    }

    /**
     * The message is optional, but a missing room ID drops the whole notification, even if a
     * message was present.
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
     * Both the room ID and the message are required, or nothing is delivered.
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
     * The unsent-user list is built before the error code is checked, so it is delivered on both
     * success and failure. Users that makeTalkUser cannot convert are left out.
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
                // On success, the room ID comes from the original request parameters, not from the
                // reply.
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
     * Unlike the other reply handlers, this one parses first and takes the pending entry out only
     * on the branches that answer directly.
     */
    private void getMessagesRes(byte[] responseData, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo requestInfo;
        GetMessagesRes getMessagesRes = GetMessagesRes.parseFrom(responseData);
        int errorCode = getMessagesRes.error;
        Log.v(TAG, "getMessagesRes : " + errorCode);

        Map<String, Object> requestTalkMessage = null;
        // The saved read parameters are taken out before the error code is checked, so an error
        // reply also discards them.
        if (requestTalkMessages.containsKey(sequence)) {
            requestTalkMessage = requestTalkMessages.remove(sequence);
        }

        switch (errorCode) {
            case 0:
                RoomID roomID = getMessagesRes.roomId;
                // A success reply without a room ID is reported as a -1 failure, carrying the
                // request parameters.
                if (roomID == null) {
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

                // The received messages are stored before either answer path runs, so the
                // readMessage path can read them back from storage.
                talkMessageHelper.insertMessage(talkRoomID, talkMessageList);
                // A saved read request is answered by reading the stored messages again
                if (requestTalkMessage != null) {
                    // Defaults used when a key is absent, holds null, or has an unexpected type:
                    // index 0, count 0, forwardOrder false, originMessage null.
                    long index = 0L;
                    int count = 0;
                    Boolean forwardOrder = false;
                    Boolean originMessage = null;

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

                    // On this path the requestInfoMap entry for this sequence is not removed here.
                    // The sequence is passed on to readMessage instead.
                    talkMessageHelper.readMessage(talkRoomID, index, count, forwardOrder, originMessage, false, sequence);
                } else {
                    // Without saved read parameters, the received list is returned as is, in
                    // server order.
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

            // Failure is reported with type code 12, the same code as success, with
            // "requestParams" in place of the room ID and list.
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
     * Null room entries are skipped. A success reply can carry both rooms and failed room IDs at
     * once.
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
                // Failed room IDs are built from the reply's failedReason and failedRoomId.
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
     * No branch here sets a "sequence" key in the parameters.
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
                // The failed-user list is built before the room ID check, but it is only delivered
                // when the room ID is present.
                List<Talk.FailedTalkUser> failedTalkUserList = makeFailedRequestTalkUserList(leaveRoomRes.failedReason, leaveRoomRes.failedUser);

                RoomID roomID = leaveRoomRes.roomId;
                // A success reply without a room ID is reported as a -1 failure, carrying the
                // request parameters.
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

}
