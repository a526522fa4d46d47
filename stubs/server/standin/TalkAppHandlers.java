package standin;

import com.google.protobuf.nano.MessageNano;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.core.nano.SessionProperty;
import com.zalvovan.talk.nano.BlockHistory;
import com.zalvovan.talk.nano.BlockUserNtf;
import com.zalvovan.talk.nano.BlockUserReq;
import com.zalvovan.talk.nano.BlockUserRes;
import com.zalvovan.talk.nano.ChannelChatNtf;
import com.zalvovan.talk.nano.ChannelChatReq;
import com.zalvovan.talk.nano.ChannelChatRes;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.ChatPushOnOffReq;
import com.zalvovan.talk.nano.ChatPushOnOffRes;
import com.zalvovan.talk.nano.GetChatPushOnOffRes;
import com.zalvovan.talk.nano.GetJoinedChannelsRes;
import com.zalvovan.talk.nano.GetNotificationsReq;
import com.zalvovan.talk.nano.GetNotificationsRes;
import com.zalvovan.talk.nano.GetSimpleJoinedRoomsReq;
import com.zalvovan.talk.nano.GetSimpleJoinedRoomsRes;
import com.zalvovan.talk.nano.GetUsersReq;
import com.zalvovan.talk.nano.GetUsersRes;
import com.zalvovan.talk.nano.JoinChannelNtf;
import com.zalvovan.talk.nano.JoinChannelReq;
import com.zalvovan.talk.nano.JoinChannelRes;
import com.zalvovan.talk.nano.LeaveChannelNtf;
import com.zalvovan.talk.nano.LeaveChannelReq;
import com.zalvovan.talk.nano.LeaveChannelRes;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.NotificationInfo;
import com.zalvovan.talk.nano.NotificationSummaryReq;
import com.zalvovan.talk.nano.NotificationSummaryRes;
import com.zalvovan.talk.nano.ReadNotificationReq;
import com.zalvovan.talk.nano.ReadNotificationRes;
import com.zalvovan.talk.nano.RegisterDeviceNtf;
import com.zalvovan.talk.nano.RegisterDeviceReq;
import com.zalvovan.talk.nano.RegisterDeviceRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.SimpleRoomInfo;
import com.zalvovan.talk.nano.UnblockUserNtf;
import com.zalvovan.talk.nano.UnblockUserReq;
import com.zalvovan.talk.nano.UnblockUserRes;
import com.zalvovan.talk.nano.UserInfo;
import com.zalvovan.talk.nano.UserOnlineNtf;
import com.zalvovan.talk.nano.WorldChatNtf;
import com.zalvovan.talk.nano.WorldChatReq;
import com.zalvovan.talk.nano.WorldChatRes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat-server stand-in's channel talk, world talk, blocks, device registration, online users,
 * simple joined rooms, notices and chat push settings, all kept in memory. A reply is the request
 * + 1, a notification the request + 2; a session not signed in to talk gets UNAUTHORIZED_ACCESS.
 */
public class TalkAppHandlers {

    static final int INVALID_CHANNEL_NAME = 10104, USER_NOT_FOUND = 10207, ALREADY_JOINED = 10209, NOT_JOINED = 10210,
            MESSAGE_NOT_FOUND = 10216, ALREADY_BLOCKED = 10500, NOT_FOUND_BLOCK_HISTORY = 10501, ALREADY_REGISTERED_DEVICE = 10601;
    /** Members a channel takes; a join without a channel number goes to the first with room. */
    static final int CHANNEL_CAPACITY = 100;

    static class Channel {
        /** "gameCode/worldId/channelName": the channel set that the channel belongs to */
        final String set;
        final ChannelID id = new ChannelID();
        final Set<ChatServerStandIn.Session> members = ConcurrentHashMap.newKeySet();

        Channel(String set, ChannelID id) {
            this.set = set;
            this.id.worldId = id.worldId;
            this.id.channelName = id.channelName;
            this.id.channelNo = id.channelNo;
        }
    }

    /** Channels by channel set and number; the properties that target filters match. */
    public static class Channels {
        final Map<String, Channel> channels = new ConcurrentHashMap<>();
        /** The properties of each session (by sid) that target filters match, as the game's server sets them. */
        public final Map<String, List<SessionProperty>> properties = new ConcurrentHashMap<>();
    }

    /** The session that registered each game player's device, and the device's language, by "gameCode/gpid". */
    public static class Devices {
        final Map<String, ChatServerStandIn.Session> sessions = new ConcurrentHashMap<>();
        public final Map<String, String> languages = new ConcurrentHashMap<>();
    }

    /** Chat push on/off by pid (on unless set), and each user's room types and join times. */
    public static class Settings {
        final Map<String, Boolean> chatPush = new ConcurrentHashMap<>();
        final Map<String, long[]> rooms = new ConcurrentHashMap<>();
    }

    /** The notices of each type, index 1 first, and the last index each user read. */
    public static class Notices {
        final Map<Integer, List<Message>> byType = new ConcurrentHashMap<>();
        final Map<String, Long> read = new ConcurrentHashMap<>();

        List<Message> of(int type) {
            return byType.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>());
        }

        /**
         * Stores a notice from the game's operator under the next index of its type.
         */
        public synchronized Message post(String gameCode, int type, String payload) {
            Message message = new Message();
            message.messageType = Message.NOTIFICATION;
            SessionInfo operator = new SessionInfo();
            operator.pid = "operator";
            message.user = new UserInfo();
            message.user.session = new SessionInfo[]{operator};
            message.user.gameCode = gameCode;
            message.user.gpid = "operator";
            message.payload = payload;
            message.timestamp = System.currentTimeMillis();
            message.index = of(type).size() + 1;
            of(type).add(message);
            return message;
        }
    }

    /**
     * Records that the user joined the room, with its type and time, for GetSimpleJoinedRooms.
     */
    public static void joined(ChatServerStandIn server, ChatServerStandIn.User user, RoomID roomId, int roomType) {
        user.roomIds.add(roomId);
        server.state(Settings.class).rooms.put(user.pid + "/" + roomId.gameCode + "/" + roomId.roomTag,
                new long[]{roomType, System.currentTimeMillis()});
    }

    /**
     * Tells the talk sessions of the users sharing a room with this session's user that it came
     * online or went offline (UserOnlineNtf 1032), with the rooms they share.
     */
    public static void online(ChatServerStandIn server, ChatServerStandIn.Session session, boolean online) {
        for (ChatServerStandIn.User other : server.users.values()) {
            if (other == session.user) continue;
            List<RoomID> shared = new ArrayList<>();
            for (RoomID roomId : session.user.roomIds) {
                for (RoomID otherRoomId : other.roomIds) {
                    if (MessageNano.messageNanoEquals(roomId, otherRoomId)) shared.add(roomId);
                }
            }
            if (shared.isEmpty()) continue;
            UserOnlineNtf ntf = new UserOnlineNtf();
            ntf.online = online;
            ntf.session = session.info;
            ntf.user = session.user.userInfo();
            // The session that signed out is no longer among the user's talk sessions.
            if (!online) ntf.user.session = new SessionInfo[]{session.info};
            ntf.roomId = shared.toArray(new RoomID[0]);
            for (ChatServerStandIn.Session talkSession : other.talkSessions()) talkSession.push(1032, ntf);
        }
    }

    public static void register(ChatServerStandIn server) {
        Channels channels = server.state(Channels.class);
        on(server, 5000, JoinChannelRes.class, request -> {
            ChannelID id = JoinChannelReq.parseFrom(request.packet.payload).channelId;
            JoinChannelRes res = new JoinChannelRes();
            if (id == null || id.channelName.isEmpty()) {
                res.error = INVALID_CHANNEL_NAME;
                request.reply(5001, res);
                return;
            }
            Channel channel;
            synchronized (channels) {
                if (id.channelNo == 0) {
                    do id.channelNo++;
                    while (channels.channels.containsKey(key(request.session, id))
                            && members(server, channels.channels.get(key(request.session, id))).size() >= CHANNEL_CAPACITY);
                }
                channel = channels.channels.computeIfAbsent(key(request.session, id), key -> new Channel(set(request.session, id), id));
                if (!channel.members.add(request.session)) res.error = ALREADY_JOINED;
            }
            res.channelId = channel.id;
            request.reply(5001, res);
            if (res.error == 0) {
                JoinChannelNtf ntf = new JoinChannelNtf();
                ntf.channelId = channel.id;
                for (ChatServerStandIn.Session member : members(server, channel)) {
                    if (member != request.session) member.push(5002, ntf);
                }
            }
        });
        on(server, 5010, LeaveChannelRes.class, request -> {
            ChannelID id = LeaveChannelReq.parseFrom(request.packet.payload).channelId;
            LeaveChannelRes res = new LeaveChannelRes();
            Channel channel = id == null ? null : channels.channels.get(key(request.session, id));
            if (channel == null || !channel.members.remove(request.session)) {
                res.error = NOT_JOINED;
                request.reply(5011, res);
                return;
            }
            res.channelId = channel.id;
            request.reply(5011, res);
            LeaveChannelNtf ntf = new LeaveChannelNtf();
            ntf.channelId = channel.id;
            for (ChatServerStandIn.Session member : members(server, channel)) member.push(5012, ntf);
        });
        on(server, 5020, ChannelChatRes.class, request -> {
            ChannelChatReq req = ChannelChatReq.parseFrom(request.packet.payload);
            ChannelChatRes res = new ChannelChatRes();
            Channel channel = req.channelId == null ? null : channels.channels.get(key(request.session, req.channelId));
            if (channel == null || !members(server, channel).contains(request.session)) {
                res.error = NOT_JOINED;
                request.reply(5021, res);
                return;
            }
            res.channelId = channel.id;
            res.message = stamp(request.session, req.message);
            res.toChannelSet = req.toChannelSet;
            request.reply(5021, res);
            ChannelChatNtf ntf = new ChannelChatNtf();
            ntf.channelId = channel.id;
            ntf.message = res.message;
            ntf.toChannelSet = req.toChannelSet;
            ntf.targetFilter = req.targetFilter;
            // to the channel set: every channel of the same world and name
            for (Channel target : channels.channels.values()) {
                if (target != channel && !(req.toChannelSet && target.set.equals(channel.set))) continue;
                for (ChatServerStandIn.Session member : members(server, target)) {
                    if (matches(channels, member, req.targetFilter)) member.push(5022, ntf);
                }
            }
        });
        on(server, 5030, GetJoinedChannelsRes.class, request -> {
            List<ChannelID> joined = new ArrayList<>();
            for (Channel channel : channels.channels.values()) {
                if (members(server, channel).contains(request.session)) joined.add(channel.id);
            }
            GetJoinedChannelsRes res = new GetJoinedChannelsRes();
            res.channels = joined.toArray(new ChannelID[0]);
            request.reply(5031, res);
        });
        on(server, 8010, WorldChatRes.class, request -> {
            WorldChatReq req = WorldChatReq.parseFrom(request.packet.payload);
            WorldChatRes res = new WorldChatRes();
            res.message = stamp(request.session, req.message);
            request.reply(8011, res);
            WorldChatNtf ntf = new WorldChatNtf();
            ntf.message = res.message;
            ntf.targetFilter = req.targetFilter;
            for (ChatServerStandIn.Session session : server.sessions.values()) {
                if (session.talkSignedIn && session.info.gameCode.equals(request.session.info.gameCode)
                        && matches(channels, session, req.targetFilter)) session.push(8012, ntf);
            }
        });

        on(server, 9000, BlockUserRes.class, request -> {
            UserInfo blocked = BlockUserReq.parseFrom(request.packet.payload).user;
            BlockUserRes res = new BlockUserRes();
            List<BlockHistory> history = request.session.user.blockHistory;
            synchronized (history) {
                if (blocked == null) {
                    res.error = USER_NOT_FOUND;
                } else if (currentBlock(history, blocked) != null) {
                    res.error = ALREADY_BLOCKED;
                } else {
                    res.history = new BlockHistory();
                    res.history.blockedUser = blocked;
                    res.history.blockTimestamp = System.currentTimeMillis();
                    history.add(res.history);
                }
            }
            request.reply(9001, res);
            if (res.history != null) {
                BlockUserNtf ntf = new BlockUserNtf();
                ntf.history = res.history;
                TalkRoomHandlers.notify(List.of(request.session.user), 9002, ntf, request.session);
            }
        });
        on(server, 9003, UnblockUserRes.class, request -> {
            UserInfo blocked = UnblockUserReq.parseFrom(request.packet.payload).user;
            UnblockUserRes res = new UnblockUserRes();
            List<BlockHistory> history = request.session.user.blockHistory;
            synchronized (history) {
                res.history = blocked == null ? null : currentBlock(history, blocked);
                if (res.history == null) {
                    res.error = NOT_FOUND_BLOCK_HISTORY;
                } else {
                    res.history.unblockTimestamp = System.currentTimeMillis();
                }
            }
            request.reply(9004, res);
            if (res.history != null) {
                UnblockUserNtf ntf = new UnblockUserNtf();
                ntf.history = res.history;
                TalkRoomHandlers.notify(List.of(request.session.user), 9005, ntf, request.session);
            }
        });

        on(server, 10000, RegisterDeviceRes.class, request -> {
            RegisterDeviceReq req = RegisterDeviceReq.parseFrom(request.packet.payload);
            Map<String, ChatServerStandIn.Session> devices = server.state(Devices.class).sessions;
            RegisterDeviceRes res = new RegisterDeviceRes();
            ChatServerStandIn.Session old;
            synchronized (devices) {
                old = devices.get(req.gameCode + "/" + req.gpid);
                boolean otherSession = old != null && old != request.session && server.sessions.containsKey(old.info.sid);
                if (otherSession && !req.forced) {
                    res.error = ALREADY_REGISTERED_DEVICE;
                } else {
                    devices.put(req.gameCode + "/" + req.gpid, request.session);
                    server.state(Devices.class).languages.put(req.gameCode + "/" + req.gpid, req.lang);
                }
                if (!otherSession || !req.forced) old = null;
            }
            request.reply(10001, res);
            // a forced re-register signs the old session out of talk
            if (old != null) {
                old.talkSignedIn = false;
                old.push(10002, new RegisterDeviceNtf());
            }
        });
        on(server, 1030, GetUsersRes.class, request -> {
            List<UserInfo> online = new ArrayList<>();
            List<UserInfo> failed = new ArrayList<>();
            for (UserInfo wanted : GetUsersReq.parseFrom(request.packet.payload).users) {
                ChatServerStandIn.User user = TalkRoomHandlers.find(server, wanted);
                if (user != null && !user.talkSessions().isEmpty()) online.add(user.userInfo());
                else failed.add(wanted);
            }
            GetUsersRes res = new GetUsersRes();
            res.users = online.toArray(new UserInfo[0]);
            res.failedUsers = failed.toArray(new UserInfo[0]);
            res.failedReasons = new int[failed.size()];
            java.util.Arrays.fill(res.failedReasons, USER_NOT_FOUND);
            request.reply(1031, res);
        });
        on(server, 3004, GetSimpleJoinedRoomsRes.class, request -> {
            int roomType = GetSimpleJoinedRoomsReq.parseFrom(request.packet.payload).roomType;
            ChatServerStandIn.User user = request.session.user;
            List<SimpleRoomInfo> rooms = new ArrayList<>();
            for (RoomID roomId : user.roomIds) {
                long[] typeAndTime = server.state(Settings.class).rooms.getOrDefault(
                        user.pid + "/" + roomId.gameCode + "/" + roomId.roomTag, new long[2]);
                if (roomType != 0 && typeAndTime[0] != roomType) continue;
                SimpleRoomInfo room = new SimpleRoomInfo();
                room.roomId = roomId;
                room.joinTime = typeAndTime[1];
                room.updateTime = typeAndTime[1];
                rooms.add(room);
            }
            GetSimpleJoinedRoomsRes res = new GetSimpleJoinedRoomsRes();
            res.rooms = rooms.toArray(new SimpleRoomInfo[0]);
            request.reply(3005, res);
        });

        Notices notices = server.state(Notices.class);
        on(server, 4030, NotificationSummaryRes.class, request -> {
            int type = NotificationSummaryReq.parseFrom(request.packet.payload).type;
            List<Message> list = notices.of(type);
            long read = notices.read.getOrDefault(request.session.user.pid + "/" + type, 0L);
            NotificationSummaryRes res = new NotificationSummaryRes();
            res.notificationInfo = new NotificationInfo();
            res.notificationInfo.type = type;
            res.notificationInfo.newMessageCount = (int) Math.max(0, list.size() - read);
            res.notificationInfo.lastMessage = list.isEmpty() ? null : list.get(list.size() - 1);
            request.reply(4031, res);
        });
        on(server, 4040, GetNotificationsRes.class, request -> {
            GetNotificationsReq req = GetNotificationsReq.parseFrom(request.packet.payload);
            List<Message> list = notices.of(req.type);
            int count = req.count > 0 ? req.count : 10;
            long from = req.forwardOrder ? Math.max(1, req.firstIndex) : 0;
            long to = req.forwardOrder ? from + count - 1 : req.firstIndex > 0 ? req.firstIndex : list.size();
            if (!req.forwardOrder) from = Math.max(1, to - count + 1);
            List<Message> messages = new ArrayList<>();
            for (long index = from; index <= Math.min(to, list.size()); index++) {
                messages.add(req.forwardOrder ? messages.size() : 0, list.get((int) index - 1));
            }
            GetNotificationsRes res = new GetNotificationsRes();
            res.type = req.type;
            res.messages = messages.toArray(new Message[0]);
            request.reply(4041, res);
        });
        on(server, 4050, ReadNotificationRes.class, request -> {
            ReadNotificationReq req = ReadNotificationReq.parseFrom(request.packet.payload);
            ReadNotificationRes res = new ReadNotificationRes();
            if (req.messageIndex > notices.of(req.type).size()) {
                res.error = MESSAGE_NOT_FOUND;
            } else {
                notices.read.put(request.session.user.pid + "/" + req.type, req.messageIndex);
                res.messageIndex = req.messageIndex;
            }
            request.reply(4051, res);
        });

        Map<String, Boolean> chatPush = server.state(Settings.class).chatPush;
        on(server, 11000, ChatPushOnOffRes.class, request -> {
            ChatPushOnOffRes res = new ChatPushOnOffRes();
            res.onOff = ChatPushOnOffReq.parseFrom(request.packet.payload).onOff;
            chatPush.put(request.session.user.pid, res.onOff);
            request.reply(11001, res);
        });
        on(server, 12000, GetChatPushOnOffRes.class, request -> {
            GetChatPushOnOffRes res = new GetChatPushOnOffRes();
            res.onOff = chatPush.getOrDefault(request.session.user.pid, true);
            request.reply(12001, res);
        });
    }

    /**
     * Registers the handler for sessions signed in to talk; others get UNAUTHORIZED_ACCESS.
     */
    private static void on(ChatServerStandIn server, int msgType, Class<? extends MessageNano> resType, ChatServerStandIn.Handler handler) {
        server.register(msgType, request -> {
            if (request.session.talkSignedIn) {
                handler.handle(request);
                return;
            }
            try {
                MessageNano res = resType.getDeclaredConstructor().newInstance();
                resType.getField("error").setInt(res, TalkSignInHandlers.UNAUTHORIZED_ACCESS);
                request.reply(msgType + 1, res);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static String set(ChatServerStandIn.Session session, ChannelID id) {
        return session.info.gameCode + "/" + id.worldId + "/" + id.channelName;
    }

    private static String key(ChatServerStandIn.Session session, ChannelID id) {
        return set(session, id) + "/" + id.channelNo;
    }

    /**
     * @return the channel's members still connected and signed in to talk
     */
    private static Set<ChatServerStandIn.Session> members(ChatServerStandIn server, Channel channel) {
        channel.members.removeIf(member -> !member.talkSignedIn || !server.sessions.containsKey(member.info.sid));
        return channel.members;
    }

    /**
     * @return whether the session has every property of the filter: the key alone for a key-only
     * property, else the same type and value
     */
    private static boolean matches(Channels channels, ChatServerStandIn.Session session, SessionProperty[] filter) {
        List<SessionProperty> properties = channels.properties.getOrDefault(session.info.sid, new ArrayList<>());
        for (SessionProperty wanted : filter) {
            boolean found = false;
            for (SessionProperty property : properties) {
                found |= property.key.equals(wanted.key) && (wanted.propertyType == 0 || MessageNano.messageNanoEquals(property, wanted));
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * The message as sent, from the sending session's user at this time.
     */
    private static Message stamp(ChatServerStandIn.Session session, Message message) {
        message = message == null ? new Message() : message;
        message.user = TalkRoomHandlers.sender(session);
        message.timestamp = System.currentTimeMillis();
        return message;
    }

    /**
     * The key the client keeps a blocked user under: gpid (else the first session's pid), "_",
     * the first session's cid.
     */
    static String userKey(UserInfo user) {
        return pid(user) + "_" + (user.session.length > 0 ? user.session[0].cid : null);
    }

    private static String pid(UserInfo user) {
        return !user.gpid.isEmpty() || user.session.length == 0 ? user.gpid : user.session[0].pid;
    }

    private static BlockHistory currentBlock(List<BlockHistory> history, UserInfo blocked) {
        for (BlockHistory block : history) {
            if (block.unblockTimestamp == 0 && userKey(block.blockedUser).equals(userKey(blocked))) return block;
        }
        return null;
    }
}
