package com.zalvovan.talk;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.ChannelChatRes;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.ChatRes;
import com.zalvovan.talk.nano.GetJoinedRoomIdsRes;
import com.zalvovan.talk.nano.JoinChannelNtf;
import com.zalvovan.talk.nano.LeaveChannelNtf;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.NotificationNtf;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.SimpleRoomInfo;
import com.zalvovan.talk.nano.UserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns talk server payloads into Talk and ChannelTalk objects and hands them to talkResponse.
 * Replies are matched to their requests by sequence through requestInfoMap.
 */
public class TalkManager extends TCPSession implements ITCPSession
{
private String TAG = TalkManager.class.getCanonicalName();

private final TalkResponse talkResponse = new TalkResponse();

private String gameCode;
private String playerID;
private String characterID;
private Set<String> blockUserSet = new HashSet<>();
private Map<Long, TalkProtoRequestInfo> requestInfoMap = new ConcurrentHashMap<>();

private TalkMessageHelper talkMessageHelper;
private TalkDataHelper talkDataHelper;

private void joinChannelNtf(byte[] payload) throws InvalidProtocolBufferNanoException
{
    // While rejectAPI() is true the notification is ignored before its payload is parsed.
    if (rejectAPI()) {
        return;
    }

    JoinChannelNtf parse = JoinChannelNtf.parseFrom(payload);

    ChannelID channelID = parse.channelId;

    // A join notice without a channel id is only logged, and no callback is sent.
    if (channelID == null) {
        Log.w(TAG, "'channelID' is null");
        return;
    }

    ChannelTalk.ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);

    Map<String, Object> params = new HashMap<>();
    params.put("channelTalkRoomID", channelTalkRoomID);

    talkResponse.responseChannelTalk(2, params);
}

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

@Nullable
private Talk.TalkRoom.TalkRoomOption makeTalkRoomOption(RoomInfo.Option roomInfoOption)
{
    // Returns null when the room has no option block, and makeTalkRoom stores that null as is.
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

private Talk.TalkRoomID makeTalkRoomID(RoomID roomID)
{
    if (roomID == null) {
        return null;
    }

    Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
    talkRoomID.setRoomTag(roomID.roomTag);
    if (TextUtils.isEmpty(roomID.gameCode)) {
        // This writes the fallback into the caller's RoomID, so the proto object itself keeps this
        // manager's gameCode after the call. A null and an empty gameCode are treated alike.
        roomID.gameCode = gameCode;
    }
    talkRoomID.setGameCode(roomID.gameCode);

    return talkRoomID;
}

private List<Talk.FailedTalkRoomID> makeFailedTalkRoomIDList(int[] roomReason, RoomID[] failedRoomIDs)
{
    List<Talk.FailedTalkRoomID> failedTalkRoomIDList = new ArrayList<>();
    // Reasons and room ids pair up by index, so both arrays must be non-null, non-empty and the
    // same length. Otherwise the list is empty.
    if (roomReason == null || failedRoomIDs == null || roomReason.length <= 0 ||
            failedRoomIDs.length <= 0 || roomReason.length != failedRoomIDs.length) {
        return failedTalkRoomIDList;
    }

    for (int tmp = 0; tmp < roomReason.length; tmp++) {
        RoomID tmpFailedRoomID = failedRoomIDs[tmp];
        // Null room ids are skipped, so the result can be shorter than the input.
        if (tmpFailedRoomID == null) {
            continue;
        }

        Talk.TalkRoomID failedRoomID = makeTalkRoomID(tmpFailedRoomID);
        int reason = roomReason[tmp];

        Talk.FailedTalkRoomID failedTalkRoomID = new Talk.FailedTalkRoomID();
        failedTalkRoomID.setTalkRoomID(failedRoomID);
        failedTalkRoomID.setReason(reason);

        failedTalkRoomIDList.add(failedTalkRoomID);
    }

    return failedTalkRoomIDList;
}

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
    // A null members array gives an empty list, and members that cannot be converted are left out.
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
    // The last message stays null when the room has none.
    Talk.TalkMessage lastTalkMessage = null;
    if (message != null) {
        lastTalkMessage = makeTalkMessage(message);
    }

    talkRoom.setMaxUserCount(roomProto.maxUserCount);
    talkRoom.setRoomType(roomProto.roomType);
    talkRoom.setRoomName(roomProto.roomName);
    talkRoom.setJoinedMemberList(memberList);
    talkRoom.setWorldID(roomProto.worldId);
    talkRoom.setTransmitType(roomProto.transmitType);
    talkRoom.setExtraData(roomProto.extraData);
    talkRoom.setLastTalkMessage(lastTalkMessage);
    talkRoom.setCreateTimestamp(roomProto.creationTimestamp);

    RoomInfo.MyInfo myInfo = roomProto.myInfo;
    // MyInfo is set only when the server sent it.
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

private TalkAppSupport.SimpleTalkRoom makeSimpleTalkRoom(@NonNull SimpleRoomInfo simpleRoomInfo) {
    TalkAppSupport.SimpleTalkRoom simpleTalkRoom = new TalkAppSupport.SimpleTalkRoom();

    RoomID roomID = simpleRoomInfo.roomId;
    Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);
    simpleTalkRoom.setTalkRoomID(talkRoomID);

    // updateTime becomes the latest update time and joinTime becomes the join timestamp.
    simpleTalkRoom.setLatestUpdateTime(simpleRoomInfo.updateTime);
    simpleTalkRoom.setJoinTimestamp(simpleRoomInfo.joinTime);

    return simpleTalkRoom;
}

private void getJoinedRoomIdsRes(byte[] payload, long seq) throws InvalidProtocolBufferNanoException
{
    // Removing the pending request means each sequence is handled at most once. A reply with no
    // pending entry, whether unknown or already answered, is dropped with no callback.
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
                // Entries without a room tag are dropped, so the list can be shorter than roomIds.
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
        // The sequence is narrowed to int for the callback, which keeps only its low 32 bits.
        params.put("sequence", (int)seq);

        talkResponse.responseTalk(10, params);
        break;
    default:
        String errorMsg = getErrorMessage(error);

        // 65538 carries the server error code and its message. The request params are echoed back
        // only on failures.
        result = new Result(65538, error, errorMsg);

        params = new HashMap<>();
        params.put("result", result);
        params.put("sequence", (int)seq);
        params.put("requestParams", requestInfo.getParams());

        talkResponse.responseTalk(10, params);
    }
}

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
        // Error 0 without a message or room id is still reported as a failure with code -1, under
        // the same event code 7.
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
        talkingMessage = makeTalkMessageRealTime(returnedMessage);
        result = new Result(0, "Success");

        params = new HashMap<>();
        params.put("result", result);
        params.put("talkRoomID", talkRoomID);
        params.put("talkMessage", talkingMessage);
        params.put("sequence", (int)seq);

        // 인덱스가 있는 메시지만 저장한다.
        long talkingMessageIndex = talkingMessage.getIndex();
        // A message with index 0 is not stored. Storing happens before the callback is sent.
        if (talkingMessageIndex != 0) {
            List<Talk.TalkMessage> talkMessageArrayList = new ArrayList<>();
            talkMessageArrayList.add(talkingMessage);
            talkMessageHelper.insertMessage(talkRoomID, talkMessageArrayList);
        }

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
        // toChannelSet is passed through as sent. Channel chat replies are not stored here, unlike
        // room chat replies.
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

@NonNull
private ChannelTalk.ChannelTalkRoomID makeChannelTalkRoomID(@NonNull ChannelID channelID) {
    ChannelTalk.ChannelTalkRoomID channelTalkRoomID = new ChannelTalk.ChannelTalkRoomID();
    channelTalkRoomID.setWorldID(channelID.worldId);
    // The channel name becomes the room tag.
    channelTalkRoomID.setRoomTag(channelID.channelName);
    channelTalkRoomID.setChannelNumber(channelID.channelNo);
    return channelTalkRoomID;
}

private Talk.TalkMessage makeTalkMessage(@NonNull Message lastMessageProto) {
    Talk.TalkMessage talkMessage = new Talk.TalkMessage();
    Talk.TalkUser sender = makeTalkUser(lastMessageProto);

    talkMessage.setTalkUser(sender);
    talkMessage.setMessageType(lastMessageProto.messageType);
    talkMessage.setContentType(lastMessageProto.contentType);
    talkMessage.setExtraData(lastMessageProto.extraData);
    talkMessage.setLang(lastMessageProto.lang);
    talkMessage.setPayload(lastMessageProto.payload);
    talkMessage.setOriginPayload(lastMessageProto.originPayload);
    talkMessage.setTimestamp(lastMessageProto.timestamp);
    talkMessage.setIndex(lastMessageProto.index);
    // Here the blocked flag comes from talkDataHelper, while makeTalkMessageRealTime checks
    // blockUserSet instead.
    talkMessage.setBlocked(talkDataHelper.isBlockMessage(talkMessage));

    return talkMessage;
}

private Talk.TalkMessage makeTalkMessageRealTime(@NonNull Message lastMessageProto) {
    Talk.TalkMessage talkMessage = new Talk.TalkMessage();
    Talk.TalkUser sender = makeTalkUser(lastMessageProto);

    talkMessage.setTalkUser(sender);
    talkMessage.setMessageType(lastMessageProto.messageType);
    talkMessage.setContentType(lastMessageProto.contentType);
    talkMessage.setExtraData(lastMessageProto.extraData);
    talkMessage.setLang(lastMessageProto.lang);
    talkMessage.setPayload(lastMessageProto.payload);
    talkMessage.setOriginPayload(lastMessageProto.originPayload);
    talkMessage.setTimestamp(lastMessageProto.timestamp);
    talkMessage.setIndex(lastMessageProto.index);
    // The block key is playerID + "_" + characterID, the same form as makeTalkUserString. For
    // example, "p1" and "c9" give "p1_c9", and a null id is joined as "null". This only ever sets
    // blocked to true.
    if (talkMessage.getUser() != null && blockUserSet.contains(talkMessage.getUser().getPlayerID() + "_" + talkMessage.getUser().getCharacterID())) {
        talkMessage.setBlocked(true);
    }
    return talkMessage;
}

/**
 * Returns "" for a null user. Otherwise it builds the playerID_characterID form that the block set
 * uses.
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

@Nullable
private Talk.TalkUser makeTalkUser(UserInfo userInfo)
{
    Talk.TalkUser talkUser = null;
    if (userInfo == null) {
        return talkUser;
    }

    SessionInfo[] sessionInfoArray = userInfo.session;
    // A missing session array gives no user. An empty one gives a user whose ids are null and
    // whose lists are empty.
    if (sessionInfoArray == null) {
        return talkUser;
    }

    talkUser = new Talk.TalkUser();

    String firstGC = null;
    String firstPlayerID = null;
    String firstCharacterID = null;
    List<String> sessionIDList = new ArrayList<>();
    List<Talk.TalkSessionInfo> talkSessionInfoList = new ArrayList<>();
    // Each of gameCode, pid and cid comes from the first session where it is non-null. They are
    // chosen separately, so the three can come from different sessions. Every session goes into
    // the info list, even one without a sid.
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

    // A non-empty gpid wins over the session pid, and a non-empty userInfo.gameCode below wins
    // over the session game code.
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

@Nullable
private Talk.TalkUser makeTalkUser(Message messageProto) {
    if (messageProto == null) {
        return null;
    }

    return makeTalkUser(messageProto.user);
}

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

    // Both ids are optional. A key is put only when its id is present, so listeners may get either
    // id, both or neither.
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
        // Notices are stored under this manager's current playerID and characterID, not under the
        // sender's ids.
        talkMessageHelper.insertNoticeMessage(playerID, characterID, noticeType, talkMessageArrayList);
    }

    // This goes through responseTalk even when only a channel id is present.
    talkResponse.responseTalk(9, params);
}
}
