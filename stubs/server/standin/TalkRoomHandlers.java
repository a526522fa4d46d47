package standin;

import com.google.protobuf.nano.MessageNano;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.talk.nano.ChatNtf;
import com.zalvovan.talk.nano.ChatReq;
import com.zalvovan.talk.nano.ChatRes;
import com.zalvovan.talk.nano.CreateRoomNtf;
import com.zalvovan.talk.nano.CreateRoomReq;
import com.zalvovan.talk.nano.CreateRoomRes;
import com.zalvovan.talk.nano.GetJoinedRoomIdsReq;
import com.zalvovan.talk.nano.GetJoinedRoomIdsRes;
import com.zalvovan.talk.nano.GetMessagesReq;
import com.zalvovan.talk.nano.GetMessagesRes;
import com.zalvovan.talk.nano.GetRoomInfoReq;
import com.zalvovan.talk.nano.GetRoomInfoRes;
import com.zalvovan.talk.nano.InviteNtf;
import com.zalvovan.talk.nano.InviteReq;
import com.zalvovan.talk.nano.InviteRes;
import com.zalvovan.talk.nano.JoinRoomNtf;
import com.zalvovan.talk.nano.JoinRoomReq;
import com.zalvovan.talk.nano.JoinRoomRes;
import com.zalvovan.talk.nano.LeaveRoomNtf;
import com.zalvovan.talk.nano.LeaveRoomReq;
import com.zalvovan.talk.nano.LeaveRoomRes;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.ModifyJoinInfoReq;
import com.zalvovan.talk.nano.ModifyJoinInfoRes;
import com.zalvovan.talk.nano.ModifyRoomInfoNtf;
import com.zalvovan.talk.nano.ModifyRoomInfoReq;
import com.zalvovan.talk.nano.ModifyRoomInfoRes;
import com.zalvovan.talk.nano.ModifyUserNtf;
import com.zalvovan.talk.nano.ModifyUserReq;
import com.zalvovan.talk.nano.ModifyUserRes;
import com.zalvovan.talk.nano.NotificationNtf;
import com.zalvovan.talk.nano.RespondInvitationNtf;
import com.zalvovan.talk.nano.RespondInvitationReq;
import com.zalvovan.talk.nano.RespondInvitationRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat-server stand-in's talk rooms, messages and invitations: ModifyUser 1020, CreateRoom
 * 2000, JoinRoom 2010, LeaveRoom 2020, GetJoinedRoomIds 3000, GetRoomInfo 3010, ModifyRoomInfo
 * 3020, ModifyJoinInfo 3030, Chat 4000, GetMessages 4010, Invite 7000, RespondInvitation 7010, and
 * the notices (NotificationNtf 8002) that {@link #pushNotice} sends as the server's operators do.
 * Rooms keep their members and their messages (indexed from 1, with a timestamp) in memory. A
 * reply is the request + 1; a notification, the request + 2, goes to the other talk sessions
 * concerned. Members are players (the stand-in's players have one character each).
 */
public class TalkRoomHandlers {

    static final int MISSING_MESSAGE = 10004, MISSING_ROOM_INFO = 10008, USER_NOT_FOUND = 10207,
            ROOM_NOT_FOUND = 10208, ALREADY_JOINED = 10209, NOT_JOINED = 10210, LIMIT_MAX_USERS = 10211,
            PERMISSION_DENIED = 10212, ROOM_ALREADY_EXISTS = 10213, INVITER_NOT_FOUND = 10303,
            MAX_USER_COUNT_TOO_SMALL = 10306;
    static final int NORMAL = 0, ADMIN = 1;

    static class Member {
        final ChatServerStandIn.User user;
        final int type;
        final long joinMessageIndex;
        final long joinTimestamp = System.currentTimeMillis();
        long lastReadMessageIndex;
        boolean recvPush = true;

        Member(ChatServerStandIn.User user, int type, long lastIndex) {
            this.user = user;
            this.type = type;
            joinMessageIndex = lastIndex + 1;
            lastReadMessageIndex = lastIndex;
        }
    }

    static class Room {
        /** The room's own values, without members. */
        final RoomInfo info;
        final Map<String, Member> members = new LinkedHashMap<>();
        /** The message of index i at i - 1. */
        final List<Message> messages = new ArrayList<>();

        Room(RoomInfo info) {
            this.info = info;
        }
    }

    /** All rooms by gameCode/roomTag and pending invitations. Handlers lock it. */
    public static class Rooms {
        final Map<String, Room> rooms = new HashMap<>();
        /** "inviteePid roomKey" -> inviter pid. */
        final Map<String, String> invitations = new HashMap<>();
        long tags;
    }

    interface RoomHandler {
        void handle(ChatServerStandIn.Request request, Rooms rooms) throws IOException;
    }

    static void on(ChatServerStandIn server, int msgType, RoomHandler handler) {
        Rooms rooms = server.state(Rooms.class);
        server.register(msgType, request -> {
            synchronized (rooms) {
                handler.handle(request, rooms);
            }
        });
    }

    public static void register(ChatServerStandIn server) {
        on(server, 1020, (request, rooms) -> {
            UserInfo given = ModifyUserReq.parseFrom(request.packet.payload).userInfo;
            ChatServerStandIn.User user = request.session.user;
            UserInfo profile = copy(new UserInfo(), user.profile);
            profile.extraData = given == null ? "" : given.extraData;
            user.profile = profile;
            ModifyUserRes res = new ModifyUserRes();
            res.userInfo = user.userInfo();
            request.reply(1021, res);
            ModifyUserNtf ntf = new ModifyUserNtf();
            ntf.userInfo = res.userInfo;
            notify(List.of(user), 1022, ntf, request.session);
        });
        on(server, 2000, (request, rooms) -> {
            CreateRoomReq req = CreateRoomReq.parseFrom(request.packet.payload);
            CreateRoomRes res = new CreateRoomRes();
            RoomInfo info = req.roomInfo;
            Room room = null;
            if (info == null) {
                res.error = MISSING_ROOM_INFO;
            } else {
                info.roomId = roomId(info.roomId, request);
                if (info.roomId.roomTag.isEmpty()) info.roomId.roomTag = "room" + ++rooms.tags;
                if (rooms.rooms.containsKey(key(info.roomId))) {
                    res.error = ROOM_ALREADY_EXISTS;
                } else {
                    List<ChatServerStandIn.User> users = new ArrayList<>();
                    List<UserInfo> failed = new ArrayList<>();
                    for (UserInfo userInfo : req.user) {
                        ChatServerStandIn.User user = find(request.server(), userInfo);
                        if (user == null) failed.add(userInfo);
                        else if (user != request.session.user) users.add(user);
                    }
                    fail(failed, USER_NOT_FOUND, f -> res.failedUser = f, r -> res.failedReason = r);
                    if (req.failUnlessAllSuccess && !failed.isEmpty()) {
                        res.error = USER_NOT_FOUND;
                    } else {
                        info.creationTimestamp = System.currentTimeMillis();
                        room = new Room(info);
                        rooms.rooms.put(key(info.roomId), room);
                        join(server, room, request.session.user, ADMIN);
                        for (ChatServerStandIn.User user : users) join(server, room, user, NORMAL);
                        res.roomInfo = roomInfo(room, null, false, false);
                    }
                }
            }
            request.reply(2001, res);
            if (room != null) {
                CreateRoomNtf ntf = new CreateRoomNtf();
                ntf.roomInfo = res.roomInfo;
                ntf.actor = sender(request.session);
                notify(users(room), 2002, ntf, request.session);
            }
        });
        on(server, 2010, (request, rooms) -> {
            JoinRoomReq req = JoinRoomReq.parseFrom(request.packet.payload);
            JoinRoomRes res = new JoinRoomRes();
            Room room = rooms.rooms.get(key(roomId(req.roomId, request)));
            List<ChatServerStandIn.User> joining = new ArrayList<>();
            if (room == null) {
                res.error = ROOM_NOT_FOUND;
            } else {
                List<UserInfo> failed = new ArrayList<>();
                List<Integer> reasons = new ArrayList<>();
                UserInfo[] given = req.user.length == 0 ? new UserInfo[]{sender(request.session)} : req.user;
                for (UserInfo userInfo : given) {
                    ChatServerStandIn.User user = find(request.server(), userInfo);
                    int reason = user == null ? USER_NOT_FOUND
                            : room.members.containsKey(user.pid) || joining.contains(user) ? ALREADY_JOINED
                            : room.info.maxUserCount > 0 && room.members.size() + joining.size() >= room.info.maxUserCount ? LIMIT_MAX_USERS : 0;
                    if (reason == 0) {
                        joining.add(user);
                    } else {
                        failed.add(userInfo);
                        reasons.add(reason);
                    }
                }
                res.failedUser = failed.toArray(new UserInfo[0]);
                res.failedReason = reasons.stream().mapToInt(Integer::intValue).toArray();
                if (joining.isEmpty() || req.failUnlessAllSuccess && !failed.isEmpty()) {
                    res.error = reasons.get(0);
                    joining.clear();
                }
            }
            List<Message> messages = new ArrayList<>();
            for (ChatServerStandIn.User user : joining) {
                join(server, room, user, NORMAL);
                Message message = new Message();
                message.messageType = Message.JOIN;
                messages.add(store(room, message, userInfo(user, NORMAL)));
            }
            if (!joining.isEmpty()) res.roomInfo = roomInfo(room, null, false, false);
            request.reply(2011, res);
            for (Message message : messages) {
                JoinRoomNtf ntf = new JoinRoomNtf();
                ntf.roomInfo = res.roomInfo;
                ntf.message = message;
                ntf.actor = sender(request.session);
                notify(users(room), 2012, ntf, request.session);
            }
        });
        on(server, 2020, (request, rooms) -> {
            LeaveRoomReq req = LeaveRoomReq.parseFrom(request.packet.payload);
            LeaveRoomRes res = new LeaveRoomRes();
            res.roomId = roomId(req.roomId, request);
            Room room = rooms.rooms.get(key(res.roomId));
            Member me = room == null ? null : room.members.get(request.session.user.pid);
            List<Member> leaving = new ArrayList<>();
            if (room == null) {
                res.error = ROOM_NOT_FOUND;
            } else if (me == null) {
                res.error = NOT_JOINED;
            } else if (req.user.length == 0) {
                leaving.add(me);
            } else if (me.type != ADMIN) {
                res.error = PERMISSION_DENIED;
            } else {
                List<UserInfo> failed = new ArrayList<>();
                for (UserInfo userInfo : req.user) {
                    ChatServerStandIn.User user = find(request.server(), userInfo);
                    Member member = user == null ? null : room.members.get(user.pid);
                    if (member == null) failed.add(userInfo);
                    else leaving.add(member);
                }
                fail(failed, NOT_JOINED, f -> res.failedUser = f, r -> res.failedReason = r);
                if (leaving.isEmpty()) res.error = NOT_JOINED;
            }
            List<LeaveRoomNtf> ntfs = new ArrayList<>();
            for (Member member : leaving) {
                room.members.remove(member.user.pid);
                member.user.roomIds.removeIf(id -> key(id).equals(key(res.roomId)));
                Message message = new Message();
                message.messageType = Message.LEAVE;
                LeaveRoomNtf ntf = new LeaveRoomNtf();
                ntf.roomId = res.roomId;
                ntf.message = store(room, message, userInfo(member.user, member.type));
                ntf.actor = sender(request.session);
                ntf.reason = req.user.length == 0 ? LeaveRoomNtf.BY_REQUEST : LeaveRoomNtf.KICKED;
                ntfs.add(ntf);
            }
            request.reply(2021, res);
            for (int i = 0; i < ntfs.size(); i++) {
                List<ChatServerStandIn.User> users = users(room);
                users.add(leaving.get(i).user);
                notify(users, 2022, ntfs.get(i), request.session);
            }
        });
        on(server, 3000, (request, rooms) -> {
            int roomType = GetJoinedRoomIdsReq.parseFrom(request.packet.payload).roomType;
            GetJoinedRoomIdsRes res = new GetJoinedRoomIdsRes();
            res.roomIds = rooms.rooms.values().stream()
                    .filter(room -> room.members.containsKey(request.session.user.pid))
                    .filter(room -> roomType == 0 || room.info.roomType == roomType)
                    .map(room -> room.info.roomId).toArray(RoomID[]::new);
            request.reply(3001, res);
        });
        on(server, 3010, (request, rooms) -> {
            GetRoomInfoReq req = GetRoomInfoReq.parseFrom(request.packet.payload);
            List<RoomInfo> found = new ArrayList<>();
            List<RoomID> failed = new ArrayList<>();
            for (RoomID roomId : req.roomId) {
                Room room = rooms.rooms.get(key(roomId(roomId, request)));
                if (room == null) failed.add(roomId);
                else found.add(roomInfo(room, room.members.get(request.session.user.pid), req.needLastMessage, req.needMyInfo));
            }
            GetRoomInfoRes res = new GetRoomInfoRes();
            res.roomInfo = found.toArray(new RoomInfo[0]);
            res.failedRoomId = failed.toArray(new RoomID[0]);
            res.failedReason = failed.stream().mapToInt(id -> ROOM_NOT_FOUND).toArray();
            request.reply(3011, res);
        });
        on(server, 3020, (request, rooms) -> {
            ModifyRoomInfoReq req = ModifyRoomInfoReq.parseFrom(request.packet.payload);
            ModifyRoomInfoRes res = new ModifyRoomInfoRes();
            Room room = rooms.rooms.get(key(roomId(req.roomId, request)));
            res.error = room == null ? ROOM_NOT_FOUND : !room.members.containsKey(request.session.user.pid) ? NOT_JOINED
                    : req.maxUserCount.length > 0 && req.maxUserCount[0] > 0 && req.maxUserCount[0] < room.members.size()
                    ? MAX_USER_COUNT_TOO_SMALL : 0;
            if (res.error == 0) {
                if (req.roomName.length > 0) room.info.roomName = req.roomName[0];
                if (req.extraData.length > 0) room.info.extraData = req.extraData[0];
                if (req.maxUserCount.length > 0) room.info.maxUserCount = req.maxUserCount[0];
                res.roomInfo = roomInfo(room, null, false, false);
            }
            request.reply(3021, res);
            if (res.error == 0) {
                ModifyRoomInfoNtf ntf = new ModifyRoomInfoNtf();
                ntf.roomInfo = res.roomInfo;
                ntf.actor = sender(request.session);
                notify(users(room), 3022, ntf, request.session);
            }
        });
        on(server, 3030, (request, rooms) -> {
            ModifyJoinInfoReq req = ModifyJoinInfoReq.parseFrom(request.packet.payload);
            ModifyJoinInfoRes res = new ModifyJoinInfoRes();
            Room room = rooms.rooms.get(key(roomId(req.roomId, request)));
            Member me = room == null ? null : room.members.get(request.session.user.pid);
            res.error = room == null ? ROOM_NOT_FOUND : me == null ? NOT_JOINED : 0;
            if (me != null) {
                if (req.recvPush.length > 0) me.recvPush = req.recvPush[0];
                if (req.lastReadMessageIndex.length > 0) me.lastReadMessageIndex = req.lastReadMessageIndex[0];
                res.roomInfo = roomInfo(room, me, false, true);
            }
            request.reply(3031, res);
        });
        on(server, 4000, (request, rooms) -> {
            ChatReq req = ChatReq.parseFrom(request.packet.payload);
            ChatRes res = new ChatRes();
            res.roomId = roomId(req.roomId, request);
            Room room = rooms.rooms.get(key(res.roomId));
            res.error = room == null ? ROOM_NOT_FOUND : !room.members.containsKey(request.session.user.pid) ? NOT_JOINED
                    : req.message == null ? MISSING_MESSAGE : 0;
            if (res.error == 0) res.message = store(room, req.message, sender(request.session));
            request.reply(4001, res);
            if (res.error == 0) {
                ChatNtf ntf = new ChatNtf();
                ntf.roomId = res.roomId;
                ntf.message = withoutOrigin(res.message);
                notify(users(room), 4002, ntf, null);
            }
        });
        on(server, 4010, (request, rooms) -> {
            GetMessagesReq req = GetMessagesReq.parseFrom(request.packet.payload);
            GetMessagesRes res = new GetMessagesRes();
            res.roomId = roomId(req.roomId, request);
            Room room = rooms.rooms.get(key(res.roomId));
            res.error = room == null ? ROOM_NOT_FOUND : !room.members.containsKey(request.session.user.pid) ? NOT_JOINED : 0;
            if (res.error == 0) {
                long count = req.count > 0 ? req.count : 10;
                long last = req.firstIndex <= 0 ? room.messages.size() : req.forwardOrder ? req.firstIndex + count - 1 : req.firstIndex;
                long first = Math.max(1, req.firstIndex > 0 && req.forwardOrder ? req.firstIndex : last - count + 1);
                last = Math.min(last, room.messages.size());
                List<Message> messages = new ArrayList<>();
                for (long i = first; i <= last; i++) {
                    Message message = room.messages.get((int) i - 1);
                    messages.add(req.originMessage ? message : withoutOrigin(message));
                }
                if (!req.forwardOrder) java.util.Collections.reverse(messages);
                res.messages = messages.toArray(new Message[0]);
            }
            request.reply(4011, res);
        });
        on(server, 7000, (request, rooms) -> {
            InviteReq req = InviteReq.parseFrom(request.packet.payload);
            InviteRes res = new InviteRes();
            RoomID roomId = roomId(req.roomId, request);
            Room room = rooms.rooms.get(key(roomId));
            res.error = room == null ? ROOM_NOT_FOUND : !room.members.containsKey(request.session.user.pid) ? NOT_JOINED : 0;
            List<UserInfo> unsent = new ArrayList<>();
            InviteNtf ntf = new InviteNtf();
            ntf.roomId = roomId;
            ntf.message = req.message != null ? req.message : new Message();
            if (req.message == null) ntf.message.messageType = Message.INVITATION;
            ntf.message.user = sender(request.session);
            ntf.message.timestamp = System.currentTimeMillis();
            for (UserInfo userInfo : res.error == 0 ? req.invitee : new UserInfo[0]) {
                ChatServerStandIn.User user = find(request.server(), userInfo);
                if (user == null || user.talkSessions().isEmpty()) {
                    unsent.add(userInfo);
                } else {
                    rooms.invitations.put(user.pid + " " + key(roomId), request.session.user.pid);
                    notify(List.of(user), 7002, ntf, null);
                }
            }
            res.unsent = unsent.toArray(new UserInfo[0]);
            request.reply(7001, res);
        });
        on(server, 7010, (request, rooms) -> {
            RespondInvitationReq req = RespondInvitationReq.parseFrom(request.packet.payload);
            RespondInvitationRes res = new RespondInvitationRes();
            RoomID roomId = roomId(req.roomId, request);
            String invitation = request.session.user.pid + " " + key(roomId);
            ChatServerStandIn.User inviter = req.inviter == null ? null : find(request.server(), req.inviter);
            if (inviter == null || !inviter.pid.equals(rooms.invitations.get(invitation))) {
                res.error = INVITER_NOT_FOUND;
            } else {
                rooms.invitations.remove(invitation);
            }
            request.reply(7011, res);
            if (res.error == 0) {
                RespondInvitationNtf ntf = new RespondInvitationNtf();
                ntf.accept = req.accept;
                ntf.roomId = roomId;
                if (req.message != null) {
                    ntf.message = req.message;
                    ntf.message.user = sender(request.session);
                    ntf.message.timestamp = System.currentTimeMillis();
                }
                notify(List.of(inviter), 7012, ntf, null);
            }
        });
    }

    /**
     * Sends a notice as the server's operators do: to the members of the room when one is given,
     * else to every talk session. Each notice type counts its own index from 1.
     */
    public static NotificationNtf pushNotice(ChatServerStandIn server, int type, RoomID roomId, String payload) {
        Rooms rooms = server.state(Rooms.class);
        synchronized (rooms) {
            NotificationNtf ntf = new NotificationNtf();
            ntf.notificationType = type;
            ntf.roomId = roomId;
            ntf.message = server.state(TalkAppHandlers.Notices.class).post(roomId == null ? "" : roomId.gameCode, type, payload);
            Room room = roomId == null ? null : rooms.rooms.get(key(roomId));
            List<ChatServerStandIn.User> users = room != null ? users(room) : new ArrayList<>(server.users.values());
            notify(users, 8002, ntf, null);
            return ntf;
        }
    }

    static String key(RoomID roomId) {
        return roomId.gameCode + "/" + roomId.roomTag;
    }

    /** The room ID asked for, with the session's game code when it names none. */
    static RoomID roomId(RoomID roomId, ChatServerStandIn.Request request) {
        RoomID id = roomId == null ? new RoomID() : roomId;
        if (id.gameCode.isEmpty()) id.gameCode = request.session.info.gameCode;
        return id;
    }

    /** The player that a client's UserInfo names: by the pid of its session, else by gpid. */
    static ChatServerStandIn.User find(ChatServerStandIn server, UserInfo userInfo) {
        String pid = userInfo.session.length > 0 && !userInfo.session[0].pid.isEmpty() ? userInfo.session[0].pid : userInfo.gpid;
        ChatServerStandIn.User user = server.users.get(pid);
        for (ChatServerStandIn.User other : server.users.values()) {
            if (user == null && !pid.isEmpty() && pid.equals(other.profile.gpid)) user = other;
        }
        return user;
    }

    static void join(ChatServerStandIn server, Room room, ChatServerStandIn.User user, int type) {
        room.members.put(user.pid, new Member(user, type, room.messages.size()));
        TalkAppHandlers.joined(server, user, room.info.roomId, room.info.roomType);
    }

    static Message store(Room room, Message message, UserInfo user) {
        message.index = room.messages.size() + 1;
        message.timestamp = System.currentTimeMillis();
        message.user = user;
        room.messages.add(message);
        return message;
    }

    static <T extends MessageNano> T copy(T empty, T message) throws IOException {
        return MessageNano.mergeFrom(empty, MessageNano.toByteArray(message));
    }

    static Message withoutOrigin(Message message) throws IOException {
        Message copy = copy(new Message(), message);
        copy.originPayload = "";
        return copy;
    }

    static void fail(List<UserInfo> failed, int reason, java.util.function.Consumer<UserInfo[]> users,
                     java.util.function.Consumer<int[]> reasons) {
        users.accept(failed.toArray(new UserInfo[0]));
        reasons.accept(failed.stream().mapToInt(u -> reason).toArray());
    }

    /** The sender as messages carry it: the profile with the one session that sent. */
    static UserInfo sender(ChatServerStandIn.Session session) {
        UserInfo userInfo = session.user.userInfo();
        userInfo.session = new SessionInfo[]{session.info};
        return userInfo;
    }

    /** A member as rooms list it: the profile with its talk sessions, or its pid alone when none. */
    static UserInfo userInfo(ChatServerStandIn.User user, int type) {
        UserInfo userInfo = user.userInfo();
        if (userInfo.session.length == 0) {
            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.pid = user.pid;
            userInfo.session = new SessionInfo[]{sessionInfo};
        }
        userInfo.type = type;
        return userInfo;
    }

    static RoomInfo roomInfo(Room room, Member me, boolean lastMessage, boolean myInfo) throws IOException {
        RoomInfo info = copy(new RoomInfo(), room.info);
        info.members = room.members.values().stream().map(m -> userInfo(m.user, m.type)).toArray(UserInfo[]::new);
        if (lastMessage && !room.messages.isEmpty()) info.lastMessage = withoutOrigin(room.messages.get(room.messages.size() - 1));
        if (myInfo && me != null) {
            info.myInfo = new RoomInfo.MyInfo();
            info.myInfo.recvPush = me.recvPush;
            info.myInfo.lastReadMessageIndex = me.lastReadMessageIndex;
            info.myInfo.newMessageCount = room.messages.size() - Math.max(me.lastReadMessageIndex, me.joinMessageIndex - 1);
            info.myInfo.joinMessageIndex = me.joinMessageIndex;
            info.myInfo.joinTimestamp = me.joinTimestamp;
        }
        return info;
    }

    static List<ChatServerStandIn.User> users(Room room) {
        List<ChatServerStandIn.User> users = new ArrayList<>();
        room.members.values().forEach(member -> users.add(member.user));
        return users;
    }

    /** Pushes to every talk session of these users but one. */
    static void notify(List<ChatServerStandIn.User> users, int msgType, MessageNano message, ChatServerStandIn.Session except) {
        for (ChatServerStandIn.User user : users) {
            for (ChatServerStandIn.Session session : user.talkSessions()) {
                if (session != except) session.push(msgType, message);
            }
        }
    }
}
