/*
 * Builds the talk service's nano protobuf requests from the SDK's Talk and ChannelTalk types and
 * sends each one over TCPSession. Every request method wraps its work in a Runnable handed to
 * TalkUtils.run, so the request object is built and serialized only when that task runs. Inside
 * the task, the method fills in only the fields whose inputs are present, using makeRoomID and
 * makeMessage for room ids and messages. It then calls send, which serializes the request through
 * convert and wraps it in a BasePacket with a fixed per-request message type and the caller's
 * sequence. The one piece of shared state is gameGameCode, which makeRoomID reads at build time as
 * the fallback game code.
 */
package com.zalvovan.talk;

import android.text.TextUtils;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Configuration;
import com.zalvovan.Talk;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionProperty;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.BlockUserReq;
import com.zalvovan.talk.nano.ChannelChatReq;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.ChatPushOnOffReq;
import com.zalvovan.talk.nano.ChatReq;
import com.zalvovan.talk.nano.CreateRoomReq;
import com.zalvovan.talk.nano.GetBlockHistoryReq;
import com.zalvovan.talk.nano.GetChatPushOnOffReq;
import com.zalvovan.talk.nano.GetJoinedChannelsReq;
import com.zalvovan.talk.nano.GetJoinedRoomIdsReq;
import com.zalvovan.talk.nano.GetMessagesReq;
import com.zalvovan.talk.nano.GetNotificationsReq;
import com.zalvovan.talk.nano.GetRoomInfoReq;
import com.zalvovan.talk.nano.GetSimpleJoinedRoomsReq;
import com.zalvovan.talk.nano.GetUsersReq;
import com.zalvovan.talk.nano.InviteReq;
import com.zalvovan.talk.nano.JoinChannelReq;
import com.zalvovan.talk.nano.JoinRoomReq;
import com.zalvovan.talk.nano.LeaveChannelReq;
import com.zalvovan.talk.nano.LeaveRoomReq;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.ModifyJoinInfoReq;
import com.zalvovan.talk.nano.ModifyRoomInfoReq;
import com.zalvovan.talk.nano.ModifyUserReq;
import com.zalvovan.talk.nano.NotificationSummaryReq;
import com.zalvovan.talk.nano.ReadNotificationReq;
import com.zalvovan.talk.nano.RegisterDeviceReq;
import com.zalvovan.talk.nano.RespondInvitationReq;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.SignInReq;
import com.zalvovan.talk.nano.SignOutReq;
import com.zalvovan.talk.nano.UnblockUserReq;
import com.zalvovan.talk.nano.UserInfo;
import com.zalvovan.talk.nano.WorldChatReq;

import java.io.IOException;
import java.util.List;

class TalkSender {

    /**
     * Fallback game code for every RoomID built here; it is taken from Configuration when the
     * sender is constructed and is used whenever a room id carries no game code of its own.
     */
    private String gameGameCode = Configuration.getGameCode();

    /**
     * Replaces the fallback game code. makeRoomID reads the field inside each task, so a task that
     * runs after this call picks up the new value even if its request method was called earlier.
     */
    void setGameGameCode (String gameCode)
    {
        gameGameCode = gameCode;
    }

    /**
     * Sends a join-channel request. A null channel id sends the request with no channelId set;
     * otherwise a ChannelID is filled from the world id, room tag and channel number.
     */
    void joinChannelReq(final ChannelTalk.ChannelTalkRoomID channelTalkRoomID, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                JoinChannelReq joinChannelReq = new JoinChannelReq();

                // Each value is copied only when it is non-empty or nonzero, so an unset value
                // stays at the proto default instead of being written.
                if(channelTalkRoomID != null) {
                    ChannelID channelID = new ChannelID();
                    String worldId = channelTalkRoomID.getWorldID();
                    if (!TextUtils.isEmpty(worldId)) {
                        channelID.worldId = worldId;
                    }

                    String channelName = channelTalkRoomID.getRoomTag();
                    if (!TextUtils.isEmpty(channelName)) {
                        channelID.channelName = channelName;
                    }

                    int channelNo = channelTalkRoomID.getChannelNumber();
                    // Zero counts as unset. For example, channel number 3 is copied, while 0
                    // leaves channelNo at its default.
                    if (channelNo != 0) {
                        channelID.channelNo = channelNo;
                    }
                    joinChannelReq.channelId = channelID;
                }
                // The number passed here is the packet's msgType, and send puts it on the
                // BasePacket. It, not the payload class, is what tells the talk requests apart.
                send(joinChannelReq, 5000, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Sends a user-modification request. A UserInfo is always attached, so a null extraData still
     * sends an empty UserInfo rather than none.
     */
    void modifyUserReq(final String extraData, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ModifyUserReq modifyUserReq = new ModifyUserReq();

                UserInfo userInfo = new UserInfo();
                if (extraData != null) {
                    userInfo.extraData = extraData;
                }
                modifyUserReq.userInfo = userInfo;
                send(modifyUserReq, 1020, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Sends a change to the caller's join info for one room. The boxed Boolean and Long let the
     * caller pass null for a field it does not want set. Example: receivePush false and
     * lastReadMessageIndex null gives recvPush = [false], and lastReadMessageIndex is left
     * untouched.
     */
    void modifyJoinInfoReq(final Talk.TalkRoomID talkRoomID, final Boolean receivePush, final Long lastReadMessageIndex, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ModifyJoinInfoReq modifyJoinInfoReq = new ModifyJoinInfoReq();
                modifyJoinInfoReq.roomId = makeRoomID(talkRoomID);
                if (receivePush != null) {
                    // The value goes into a one-element array rather than a scalar field. Each
                    // element of a nano repeated field is written, so even false or 0 reaches the
                    // wire once set.
                    modifyJoinInfoReq.recvPush = new boolean[1];
                    modifyJoinInfoReq.recvPush[0] = receivePush;
                }

                if (lastReadMessageIndex != null) {
                    modifyJoinInfoReq.lastReadMessageIndex = new long[1];
                    modifyJoinInfoReq.lastReadMessageIndex[0] = lastReadMessageIndex;
                }

                send(modifyJoinInfoReq, 3030, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Sends a room-info change using the same one-element array pattern. Each of maxUserCount,
     * roomName and extraData is set only when non-null, so an empty string is still sent, but null
     * is not.
     */
    void modifyRoomInfoReq(final Talk.TalkRoomID talkRoomID, final String roomName, final String extraData, final Integer maxUserCount, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ModifyRoomInfoReq modifyRoomInfoReq = new ModifyRoomInfoReq();
                modifyRoomInfoReq.roomId = makeRoomID(talkRoomID);

                if (maxUserCount != null) {
                    modifyRoomInfoReq.maxUserCount = new int[1];
                    modifyRoomInfoReq.maxUserCount[0] = maxUserCount;
                }
                if (roomName != null) {
                    modifyRoomInfoReq.roomName = new String[1];
                    modifyRoomInfoReq.roomName[0] = roomName;
                }
                if (extraData != null) {
                    modifyRoomInfoReq.extraData = new String[1];
                    modifyRoomInfoReq.extraData[0] = extraData;
                }
                send(modifyRoomInfoReq, 3020, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Sends a leave-channel request. Unlike joinChannelReq, only the world id is checked for
     * emptiness. The room tag and channel number are copied as they are, including 0.
     */
    void leaveChannelReq(final ChannelTalk.ChannelTalkRoomID channelTalkRoomID, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LeaveChannelReq leaveChannelReq = new LeaveChannelReq();
                if(channelTalkRoomID != null) {
                    ChannelID channelId = new ChannelID();
                    String worldId = channelTalkRoomID.getWorldID();
                    if(!TextUtils.isEmpty(worldId)) {
                        channelId.worldId = channelTalkRoomID.getWorldID();
                    }
                    channelId.channelName = channelTalkRoomID.getRoomTag();
                    channelId.channelNo = channelTalkRoomID.getChannelNumber();
                    leaveChannelReq.channelId = channelId;
                }
                send(leaveChannelReq, 5010, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Sends a leave-room request. The user list is read inside the task, so its contents at run
     * time are what gets sent.
     */
    void leaveRoomReq(final Talk.TalkRoomID talkRoomID, final List<UserInfo> userInfoList, final String pushHeader, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LeaveRoomReq leaveRoomReq = new LeaveRoomReq();
                leaveRoomReq.roomId = makeRoomID(talkRoomID);

                // A null or empty list leaves the user field at its default; otherwise the entries
                // are copied into an array of the same size, in list order.
                if (userInfoList != null && userInfoList.size() > 0) {
                    UserInfo[] userInfosArr = new UserInfo[userInfoList.size()];
                    leaveRoomReq.user = userInfoList.toArray(userInfosArr);
                }
                // An empty or null push header is left unset.
                if (!TextUtils.isEmpty(pushHeader)) {
                    leaveRoomReq.pushHeader = pushHeader;
                }
                send(leaveRoomReq, 2020, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Requests info for several rooms at once. Each TalkRoomID becomes a RoomID through makeRoomID
     * in list order, so the list's game-code fallback applies to every entry.
     */
    void getRoomInfoReq(final List<Talk.TalkRoomID> talkRoomIDList, final Boolean needMyInfo, final Boolean needLastMessage, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GetRoomInfoReq getRoomInfoReq = new GetRoomInfoReq();
                // The list is dereferenced here with no null check, so callers must pass a
                // non-null list. An empty list yields an empty roomId array.
                RoomID[] roomIds = new RoomID[talkRoomIDList.size()];
                for (int i = 0; i < talkRoomIDList.size(); i++) {
                    roomIds[i] = makeRoomID(talkRoomIDList.get(i));
                }
                getRoomInfoReq.roomId = roomIds;

                // Both flags are boxed, so null leaves the proto default in place.
                if(needLastMessage != null) {
                    getRoomInfoReq.needLastMessage = needLastMessage;
                }
                if(needMyInfo != null) {
                    getRoomInfoReq.needMyInfo = needMyInfo;
                }
                send(getRoomInfoReq, 3010, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Serializes a message into a byte array sized exactly by getSerializedSize. For example, a
     * request whose serialized size is 12 gets a 12-byte buffer that writeTo fills completely.
     */
    private byte[] convert(MessageNano messageNano) {
        byte[] buffer = new byte[messageNano.getSerializedSize()];
        CodedOutputByteBufferNano output = CodedOutputByteBufferNano.newInstance(buffer);
        try {
            messageNano.writeTo(output);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  buffer;
    }

    /**
     * Wraps a built request in the common BasePacket envelope and hands it to TCPSession. It is
     * reached only from inside the tasks, so serialization and sending happen on whatever thread
     * TalkUtils.run uses.
     */
    private void send(MessageNano request, int msgType, long sequence) {
        BasePacket packet = new BasePacket();
        packet.msgType = msgType;
        // Every packet from this class carries the same service code; msgType is what varies.
        packet.serviceCode = "talk";
        packet.payload = convert(request);
        // The caller's sequence is copied unchanged onto the packet.
        packet.sequence = sequence;
        TCPSession.send(packet);
    }

    /**
     * Requests the ids of joined rooms of one type. roomType is always set, while byPid is set
     * only when byPlayerID is non-null.
     */
    void getJoinedRoomIdsReq(final int roomType, final Boolean byPlayerID, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GetJoinedRoomIdsReq getJoinedRoomIdsReq = new GetJoinedRoomIdsReq();
                getJoinedRoomIdsReq.roomType = roomType;
                if(byPlayerID != null) {
                    getJoinedRoomIdsReq.byPid = byPlayerID;
                }
                send(getJoinedRoomIdsReq, 3000, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Creates a room from a TalkRoom and an optional list of initial users. The talkRoom is
     * dereferenced with no check, so it must be non-null; its room id goes through makeRoomID like
     * the other room requests.
     */
    void createRoomReq (final List<UserInfo> userInfoList, final Talk.TalkRoom talkRoom, final boolean failUnlessAllSuccess, final String pushHeader, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                RoomInfo roomInfo = new RoomInfo();
                roomInfo.roomId = makeRoomID(talkRoom.getTalkRoomID());

                int maxUserCount = talkRoom.getMaxUserCount();
                // Negative values are skipped, while 0 counts as a real value. For example, -1
                // leaves maxUserCount at its default, and 0 is copied.
                if(maxUserCount >= 0) {
                    roomInfo.maxUserCount = maxUserCount;
                }

                int roomType = talkRoom.getRoomType();
                if(roomType >= 0) {
                    roomInfo.roomType = roomType;
                }

                String roomName = talkRoom.getRoomName();
                // Room name, world id and extra data are each copied only when non-empty.
                if (!TextUtils.isEmpty(roomName)) {
                    roomInfo.roomName = roomName;
                }

                String worldId = talkRoom.getWorldID();
                if(!TextUtils.isEmpty(worldId)) {
                    roomInfo.worldId = worldId;
                }

                String extraData = talkRoom.getExtraData();
                if(!TextUtils.isEmpty(extraData)) {
                    roomInfo.extraData = extraData;
                }

                int transmitType = talkRoom.getTransmitType();
                // For an int, greater than -1 is the same test as at least 0, so this matches the
                // checks on maxUserCount and roomType.
                if(transmitType > -1) {
                    roomInfo.transmitType = transmitType;
                }

                Talk.TalkRoom.TalkRoomOption talkRoomOption = talkRoom.getTalkRoomOption();
                // When the option object is present, all five flags are copied as they are,
                // including false ones; a null option leaves roomInfo.option unset.
                if (talkRoomOption != null) {
                    RoomInfo.Option option = new RoomInfo.Option();
                    option.saveJoinInfo = talkRoomOption.isSaveJoinInfo();
                    option.saveMessages = talkRoomOption.isSaveMessage();
                    option.useNotification = talkRoomOption.isUseNotification();
                    option.canJoin = talkRoomOption.isCanJoin();
                    option.usePush = talkRoomOption.isUsePush();
                    roomInfo.option = option;
                }

                CreateRoomReq createRoomReq = new CreateRoomReq();
                createRoomReq.roomInfo = roomInfo;
                if (userInfoList != null && userInfoList.size() > 0) {
                    UserInfo[] userInfosArr = new UserInfo[userInfoList.size()];
                    createRoomReq.user = userInfoList.toArray(userInfosArr);
                }
                // This is a primitive boolean, so it is always written, with no unset case.
                createRoomReq.failUnlessAllSuccess = failUnlessAllSuccess;
                if (!TextUtils.isEmpty(pushHeader)) {
                    createRoomReq.pushHeader = pushHeader;
                }
                send(createRoomReq, 2000, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Joins an existing room, optionally adding the listed users. The list, flag and push header
     * follow the same rules as createRoomReq, but only a RoomID is sent, not a full RoomInfo.
     */
    void joinRoomReq(final List<UserInfo> userInfoList, final Talk.TalkRoomID talkRoomID, final boolean failUnlessAllSuccess, final String pushHeader, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                JoinRoomReq joinRoomReq = new JoinRoomReq();
                joinRoomReq.roomId = makeRoomID(talkRoomID);
                if (userInfoList != null && userInfoList.size() > 0) {
                    UserInfo[] userInfosArr = new UserInfo[userInfoList.size()];
                    joinRoomReq.user = userInfoList.toArray(userInfosArr);
                }
                joinRoomReq.failUnlessAllSuccess = failUnlessAllSuccess;
                if (!TextUtils.isEmpty(pushHeader)) {
                    joinRoomReq.pushHeader = pushHeader;
                }
                send(joinRoomReq, 2010, sequence);
            }
        };
        TalkUtils.run(runnable);

    }

    /**
     * Converts a TalkRoomID into a proto RoomID. The game code always gets a value: it is the
     * room's own game code when non-empty, otherwise the current gameGameCode. Example: tag
     * "lobby" with an empty game code gives roomTag "lobby" and the fallback code. A null
     * talkRoomID gives only the fallback code and no tag.
     */
    private RoomID makeRoomID(Talk.TalkRoomID talkRoomID) {
        RoomID roomID = new RoomID();
        String gameCode = gameGameCode;
        if(talkRoomID != null) {
            String roomTag = talkRoomID.getRoomTag();
            if (!TextUtils.isEmpty(roomTag)) {
                roomID.roomTag = roomTag;
            }

            String roomGameCode = talkRoomID.getGameCode();
            if(!TextUtils.isEmpty(roomGameCode)) {
                gameCode = roomGameCode;
            }
        }
        roomID.gameCode = gameCode;
        return roomID;
    }

    /**
     * Answers an invitation. The inviter UserInfo is passed through as given, the message is
     * attached only when non-null, and a null room id still yields a RoomID holding the fallback
     * game code.
     */
    void respondInvitationReq (final UserInfo userInfo, final boolean accept, final Talk.TalkMessage talkMessage, final Talk.TalkRoomID talkRoomID, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                RespondInvitationReq respondInvitationReq = new RespondInvitationReq();
                respondInvitationReq.inviter = userInfo;
                respondInvitationReq.accept = accept;
                if (talkMessage != null) {
                    respondInvitationReq.message = makeMessage(talkMessage);
                }
                respondInvitationReq.roomId = makeRoomID(talkRoomID);
                send(respondInvitationReq, 7010, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Sends an invitation for the listed users to a room. The optional message is converted by
     * makeMessage, and a null or empty invitee list leaves invitee at its default.
     */
    void inviteReq(final Talk.TalkRoomID talkRoomID, final List<UserInfo> userInfoList, final Talk.TalkMessage talkMessage, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                InviteReq inviteReq = new InviteReq();
                inviteReq.roomId = makeRoomID(talkRoomID);
                if (talkMessage != null) {
                    inviteReq.message = makeMessage(talkMessage);
                }
                if (userInfoList != null && userInfoList.size() > 0) {
                    UserInfo[] userInfosArr = new UserInfo[userInfoList.size()];
                    inviteReq.invitee = userInfoList.toArray(userInfosArr);
                }
                send(inviteReq, 7000, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Fetches a page of room messages. index and count are copied only when positive, so 0 or a
     * negative value leaves the server-side default in place. Example: index 0 and count 20 sends
     * count only. The two Boolean flags are set only when non-null.
     */
    void getMessagesReq(final Talk.TalkRoomID talkRoomID, final long index, final int count, final Boolean forwardOrder, final Boolean originMessage, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GetMessagesReq getMessagesReq = new GetMessagesReq();
                getMessagesReq.roomId = makeRoomID(talkRoomID);
                if (index > 0) {
                    getMessagesReq.firstIndex = index;
                }
                if (count > 0) {
                    getMessagesReq.count = count;
                }
                if (forwardOrder != null) {
                    getMessagesReq.forwardOrder = forwardOrder;
                }
                if (originMessage != null) {
                    getMessagesReq.originMessage = originMessage;
                }
                send(getMessagesReq, 4010, sequence);
            }
        };
        TalkUtils.run(runnable);

    }

    /**
     * Signs in with the given UserInfo, which is attached unchanged.
     */
    void signInReq(final UserInfo userInfo, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SignInReq signInReq = new SignInReq();
                signInReq.userInfo = userInfo;
                send(signInReq, 1000, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Sign-out sends an empty request body; only the msgType and sequence set by send identify it.
     */
    void signOutReq (final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SignOutReq signOutReq = new SignOutReq();
                send(signOutReq, 1011, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Broadcasts a world chat message. talkMessage must be non-null because makeMessage reads it
     * directly. A null sessionProperties array leaves targetFilter at its default.
     */
    void worldChatReq(final Talk.TalkMessage talkMessage, final SessionProperty[] sessionProperties, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message message = makeMessage(talkMessage);
                WorldChatReq worldChatReq = new WorldChatReq();
                worldChatReq.message = message;
                if (sessionProperties != null) {
                    worldChatReq.targetFilter = sessionProperties;
                }
                send(worldChatReq, 8010, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Sends a chat message to a channel. The channel id is built as in leaveChannelReq, with only
     * the world id checked and the name and number copied as-is. toChannelSet and the target
     * filter are set only when non-null.
     */
    void channelChatReq(final ChannelTalk.ChannelTalkRoomID channelTalkRoomID, final Talk.TalkMessage talkMessage, final Boolean toChannelSet, final SessionProperty[] sessionProperties, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message message = makeMessage(talkMessage);

                ChannelChatReq channelChatReq = new ChannelChatReq();
                if(channelTalkRoomID != null) {
                    ChannelID channelId = new ChannelID();
                    String worldId = channelTalkRoomID.getWorldID();
                    if (!TextUtils.isEmpty(worldId)) {
                        channelId.worldId = channelTalkRoomID.getWorldID();
                    }
                    channelId.channelName = channelTalkRoomID.getRoomTag();
                    channelId.channelNo = channelTalkRoomID.getChannelNumber();
                    channelChatReq.channelId = channelId;
                }
                channelChatReq.message = message;
                if (toChannelSet != null) {
                    channelChatReq.toChannelSet = toChannelSet;
                }
                if (sessionProperties != null) {
                    channelChatReq.targetFilter = sessionProperties;
                }
                send(channelChatReq, 5020, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Copies a TalkMessage into a proto Message, skipping zero longs and empty strings so they
     * stay at the proto defaults. Example: a message with timestamp 0 and lang "en" sets lang but
     * not timestamp. messageType and contentType are always copied, even when 0.
     */
    private Message makeMessage(Talk.TalkMessage talkMessage) {
        Message message = new Message();
        long index = talkMessage.getIndex();
        if(index != 0) {
            message.index = index;
        }

        String payload = talkMessage.getPayload();
        if(!TextUtils.isEmpty(payload)) {
            message.payload = payload;
        }

        String extraData = talkMessage.getExtraData();
        if(!TextUtils.isEmpty(extraData)) {
            message.extraData = extraData;
        }

        message.messageType = talkMessage.getMessageType();
        message.contentType = talkMessage.getContentType();

        String lang = talkMessage.getLang();
        if(!TextUtils.isEmpty(lang)) {
            message.lang = lang;
        }

        long timestamp = talkMessage.getTimestamp();
        if(timestamp != 0) {
            message.timestamp = timestamp;
        }

        String originPayload = talkMessage.getOriginPayload();
        if(!TextUtils.isEmpty(originPayload)) {
            message.originPayload = originPayload;
        }

        return message;
    }

    /**
     * Sends a chat message to a room. Both the room id and message go through the shared helpers,
     * so a null talkMessage is not allowed here.
     */
    void chatReq(final Talk.TalkRoomID talkRoomID, final Talk.TalkMessage talkMessage, final String pushHeader, final int ttl, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ChatReq chatReq = new ChatReq();
                chatReq.roomId = makeRoomID(talkRoomID);
                chatReq.message = makeMessage(talkMessage);
                // As in the room requests above, an empty or null push header is skipped.
                if (!TextUtils.isEmpty(pushHeader)) {
                    chatReq.pushHeader = pushHeader;
                }
                // Only 0 is treated as unset, so a negative ttl is still copied. For example, -1
                // is sent, and 0 is not.
                if (ttl != 0) {
                    chatReq.ttl = ttl;
                }
                send(chatReq, 4000, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Lists joined channels for the given game code. The code is copied as given: there is no
     * emptiness check and no fallback to gameGameCode.
     */
    void getJoinedChannelsReq(final String gameCode, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GetJoinedChannelsReq getJoinedChannelsReq = new GetJoinedChannelsReq();
                getJoinedChannelsReq.gameCode = gameCode;

                send(getJoinedChannelsReq, 5030, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Blocks the given user; the UserInfo is attached unchanged.
     */
    void blockUserReq(final UserInfo userInfo, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                BlockUserReq blockUserReq = new BlockUserReq();
                blockUserReq.user = userInfo;
                send(blockUserReq, 9000, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Unblocks the given user, built the same way as blockUserReq but with its own msgType.
     */
    void unblockUserReq(final UserInfo userInfo, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                UnblockUserReq unblockUserReq = new UnblockUserReq();
                unblockUserReq.user = userInfo;
                send(unblockUserReq, 9003, sequence);
            }
        };
        TalkUtils.run(runnable);

    }

    /**
     * Requests the block history; the request carries no fields of its own.
     */
    void getBlockHistoryReq(final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GetBlockHistoryReq getBlockHistoryReq = new GetBlockHistoryReq();
                send(getBlockHistoryReq, 9006, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Registers a device for push. Each string is copied only when non-empty, while osType and
     * forced are primitives and always written.
     */
    void registerDeviceReq(final String gameCode, final String cid, final String cpid, final String gpid, final String deviceKey, final String lang, final int osType, final boolean forced, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                RegisterDeviceReq registerDeviceReq = new RegisterDeviceReq();

                if(!TextUtils.isEmpty(gameCode)) {
                    registerDeviceReq.gameCode = gameCode;
                }

                if(!TextUtils.isEmpty(cid)) {
                    registerDeviceReq.cid = cid;
                }

                if(!TextUtils.isEmpty(cpid)) {
                    registerDeviceReq.cpid = cpid;
                }

                if(!TextUtils.isEmpty(gpid)) {
                    registerDeviceReq.gpid = gpid;
                }

                if(!TextUtils.isEmpty(deviceKey)) {
                    registerDeviceReq.deviceKey = deviceKey;
                }

                if(!TextUtils.isEmpty(lang)) {
                    registerDeviceReq.lang = lang;
                }

                registerDeviceReq.osType = osType;
                registerDeviceReq.forced = forced;
                send(registerDeviceReq, 10000, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Unlike getJoinedRoomIdsReq, byPlayerID is a primitive here, so byPid is always set,
     * including false.
     */
    void getSimpleJoinedRoomsReq(final int roomType, final boolean byPlayerID, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GetSimpleJoinedRoomsReq getSimpleJoinedRoomsReq = new GetSimpleJoinedRoomsReq();
                getSimpleJoinedRoomsReq.roomType = roomType;
                getSimpleJoinedRoomsReq.byPid = byPlayerID;
                send(getSimpleJoinedRoomsReq, 3004, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Requests a notification summary for one notice type, which is always set.
     */
    void notificationSummaryReq(final int noticeType, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                NotificationSummaryReq notificationSummaryReq = new NotificationSummaryReq();
                notificationSummaryReq.type = noticeType;

                send(notificationSummaryReq, 4030, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Pages through notifications. firstIndex and count follow the same positive-only rule as
     * getMessagesReq, and forwardOrder is set only when non-null.
     */
    void getNotificationsReq(final int noticeType, final long index, final int count, final Boolean forwardOrder, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GetNotificationsReq getNotificationsReq = new GetNotificationsReq();
                getNotificationsReq.type = noticeType;
                if (index > 0) {
                    getNotificationsReq.firstIndex = index;
                }
                if (count > 0) {
                    getNotificationsReq.count = count;
                }
                if (forwardOrder != null) {
                    getNotificationsReq.forwardOrder = forwardOrder;
                }
                send(getNotificationsReq, 4040, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Marks notifications read up to an index. The index is copied unconditionally, so 0 is sent
     * as given.
     */
    void readNotificationReq(final int noticeType, final long lastReadMessageIndex, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ReadNotificationReq readNotificationReq = new ReadNotificationReq();
                readNotificationReq.type = noticeType;
                readNotificationReq.messageIndex = lastReadMessageIndex;

                send(readNotificationReq, 4050, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Queries the chat-push setting with an empty request body.
     */
    void getChatPushOnOffReq(final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GetChatPushOnOffReq getChatPushOnOffReq = new GetChatPushOnOffReq();
                send(getChatPushOnOffReq, 12000, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Sets the chat-push setting. The primitive flag is always written, so both true and false are
     * sent.
     */
    void chatPushOnOffReq(final boolean receiveChattingPush, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ChatPushOnOffReq chatPushOnOffReq = new ChatPushOnOffReq();
                chatPushOnOffReq.onOff = receiveChattingPush;
                send(chatPushOnOffReq, 11000, sequence);
            }
        };
        TalkUtils.run(runnable);
    }

    /**
     * Looks up the listed users. A null or empty list sends the request with the users field at
     * its default.
     */
    void getUsersReq(final List<UserInfo> userInfoList, final long sequence) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GetUsersReq getUsersReq = new GetUsersReq();
                if (userInfoList != null && userInfoList.size() > 0) {
                    UserInfo[] userInfoArray = new UserInfo[userInfoList.size()];
                    getUsersReq.users = userInfoList.toArray(userInfoArray);
                }
                send(getUsersReq, 1030, sequence);
            }
        };
        TalkUtils.run(runnable);
    }
}
