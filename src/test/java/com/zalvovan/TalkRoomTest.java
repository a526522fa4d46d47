/*
 * Drives the Talk room actions through Talk.execute and checks both sides of each exchange. This
 * session's results and notifications arrive through the Talk listener into a map keyed by action
 * or listener id. Other players are OtherDevice connections that send requests and read replies
 * and notifications by numeric message id, decoded with the nano message classes. Each test
 * connects afresh, makes its room tags unique with System.nanoTime and closes its devices
 * afterwards. TalkConfiguration and TalkAppSupport results go into the same map under ids offset
 * by 100 and 200.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.talk.TalkMessageHelper;
import com.zalvovan.talk.nano.ChatNtf;
import com.zalvovan.talk.nano.ChatReq;
import com.zalvovan.talk.nano.CreateRoomNtf;
import com.zalvovan.talk.nano.CreateRoomReq;
import com.zalvovan.talk.nano.InviteNtf;
import com.zalvovan.talk.nano.InviteReq;
import com.zalvovan.talk.nano.JoinRoomNtf;
import com.zalvovan.talk.nano.JoinRoomReq;
import com.zalvovan.talk.nano.LeaveRoomNtf;
import com.zalvovan.talk.nano.LeaveRoomReq;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.ModifyRoomInfoNtf;
import com.zalvovan.talk.nano.ModifyRoomInfoReq;
import com.zalvovan.talk.nano.RespondInvitationNtf;
import com.zalvovan.talk.nano.RespondInvitationReq;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.OtherDevice;
import standin.StandIns;
import standin.TalkRoomHandlers;

/** Talk rooms and messages (T6-T18) against the chat-server stand-in, with other players as OtherDevices. */
@RunWith(RobolectricTestRunner.class)
public class TalkRoomTest {

    /**
     * Keyed by Talk action id for results and by TalkListener id for notifications; other
     * listeners add 100 or 200 to their ids to keep them apart.
     */
    private final Map<Integer, Map<String, Object>> events = new ConcurrentHashMap<>();
    /**
     * Every device made by device(), closed after each test.
     */
    private final List<OtherDevice> devices = new ArrayList<>();
    private String me;

    @Before
    public void connect() throws Exception {
        Talk.setTalkListener((id, args) -> events.put(id, args));
        TestSession.connect();
        // This session's player ID, compared with the pids that devices see.
        me = SessionImpl.getInstance().getPlayerID();
    }

    @After
    public void closeDevices() throws Exception {
        for (OtherDevice device : devices) device.close();
    }

    private OtherDevice device() throws Exception {
        // The nanoTime suffix gives each device a distinct name; TestSession.signedIn hands the
        // device back once it is signed in.
        OtherDevice device = TestSession.signedIn(new OtherDevice("device" + System.nanoTime(), Configuration.getGameCode()));
        devices.add(device);
        return device;
    }

    /** The event of this id, waited for and taken. */
    private Map<String, Object> await(int id) {
        // Removing the event means a later await for the same id waits for a new one; on timeout
        // the message lists what did arrive.
        assertTrue("no event " + id + " in " + events, StandIns.waitFor(() -> events.containsKey(id)));
        return events.remove(id);
    }

    private Map<String, Object> execute(int action, Object... keysAndValues) {
        return execute(action, TestSession.args(keysAndValues));
    }

    private Map<String, Object> execute(int action, Map<String, Object> params) {
        // Clears a stale result first so await cannot return it; the action must be accepted with
        // a positive return.
        events.remove(action);
        assertTrue(Talk.execute(action, params) > 0);
        return await(action);
    }

    private static Map<String, Object> succeeded(Map<String, Object> event) {
        assertTrue(event.toString(), ((Result) event.get("result")).isSuccess());
        return event;
    }

    private static int failure(Map<String, Object> event) {
        // Returns the detail code, not getCode; the tests compare it with server values such as
        // 10209 for joining twice.
        return ((Result) event.get("result")).getDetailCode();
    }

    private static String tag(String name) {
        // The nanoTime suffix keeps tags from different tests and runs apart on the server.
        return name + System.nanoTime();
    }

    private static Talk.TalkRoomID talkRoomID(String tag) {
        Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
        talkRoomID.setRoomTag(tag);
        return talkRoomID;
    }

    private static Talk.TalkRoom room(String tag) {
        Talk.TalkRoom talkRoom = new Talk.TalkRoom();
        talkRoom.setTalkRoomID(talkRoomID(tag));
        return talkRoom;
    }

    private static Talk.TalkUser talkUser(String playerID) {
        Talk.TalkUser talkUser = new Talk.TalkUser();
        talkUser.setPlayerID(playerID);
        return talkUser;
    }

    private static RoomID roomId(String tag) {
        RoomID roomId = new RoomID();
        roomId.roomTag = tag;
        // The session's game code, so devices and the session address the same room.
        roomId.gameCode = Configuration.getGameCode();
        return roomId;
    }

    private static UserInfo user(String pid) {
        UserInfo userInfo = new UserInfo();
        // One session entry holding the pid, the shape read back elsewhere as user.session[0].pid.
        userInfo.session = new SessionInfo[]{new SessionInfo()};
        userInfo.session[0].pid = pid;
        return userInfo;
    }

    /** The device creates a room with these players besides itself. */
    private static void create(OtherDevice device, String tag, String... pids) throws Exception {
        CreateRoomReq req = new CreateRoomReq();
        req.roomInfo = new RoomInfo();
        req.roomInfo.roomId = roomId(tag);
        req.roomInfo.roomName = tag;
        // The creating device is not among pids, yet later checks count it as a member; request
        // 2000 must be answered by 2001.
        req.user = Arrays.stream(pids).map(TalkRoomTest::user).toArray(UserInfo[]::new);
        device.send(2000, req);
        assertNotNull(device.receive(2001));
    }

    private static void chat(OtherDevice device, String tag, String payload) throws Exception {
        ChatReq req = new ChatReq();
        req.roomId = roomId(tag);
        req.message = TestSession.nanoMessage(payload);
        // Sends 4000 and requires the 4001 reply, so the message is on the server before the next
        // step.
        device.send(4000, req);
        assertNotNull(device.receive(4001));
    }

    private static List<Long> indexes(Map<String, Object> event) {
        List<Long> indexes = new ArrayList<>();
        // Asserts success and lists indexes in the order returned, so the tests check order as
        // well as content.
        for (Talk.TalkMessage message : (List<Talk.TalkMessage>) succeeded(event).get("talkMessageList")) indexes.add(message.getIndex());
        return indexes;
    }

    /** T6: a room made with a generated tag, the creator and the player asked; the others get 2. */
    @Test
    public void create() throws Exception {
        OtherDevice other = device();
        // No room tag is set, so the tag checked as non-empty below is one made on creation.
        Talk.TalkRoom talkRoom = new Talk.TalkRoom();
        talkRoom.setRoomName("hall");
        Talk.TalkRoom created = (Talk.TalkRoom) succeeded(execute(Talk.Action.CREATE, "talkRoom", talkRoom,
                "talkUserList", Collections.singletonList(talkUser(other.playerID)))).get("talkRoom");
        assertFalse(created.getTalkRoomID().getRoomTag().isEmpty());
        // Two members: this player and the one asked.
        assertEquals(2, created.getJoinedMemberList().size());
        assertTrue(created.getCreateTimestamp() > 0);
        // The asked device is told with message 2002, which names this player as actor.
        CreateRoomNtf ntf = CreateRoomNtf.parseFrom(other.receive(2002).payload);
        assertEquals("hall", ntf.roomInfo.roomName);
        assertEquals(me, ntf.actor.session[0].pid);

        // Now the device creates a room with this player in it, which reaches the session as
        // RECEIVED_CREATED, again with two members.
        create(other, tag("party"), me);
        Map<String, Object> received = await(Talk.TalkListener.RECEIVED_CREATED);
        assertEquals(other.playerID, ((Talk.TalkUser) received.get("talkUser")).getPlayerID());
        assertEquals(2, ((Talk.TalkRoom) received.get("talkRoom")).getJoinedMemberList().size());
    }

    /** T7: joining a room; the members get 4, and the joined member's message. */
    @Test
    public void join() throws Exception {
        OtherDevice other = device();
        String tag = tag("guild");
        // Only the creating device is in the room, so joining makes two.
        create(other, tag);
        Talk.TalkRoom joined = (Talk.TalkRoom) succeeded(execute(Talk.Action.JOIN, "talkRoomID", talkRoomID(tag))).get("talkRoom");
        assertEquals(2, joined.getJoinedMemberList().size());
        // The device is told with 2012, whose message is of type JOIN and names this player.
        JoinRoomNtf ntf = JoinRoomNtf.parseFrom(other.receive(2012).payload);
        assertEquals(me, ntf.message.user.session[0].pid);
        assertEquals(Message.JOIN, ntf.message.messageType);

        OtherDevice third = device();
        JoinRoomReq req = new JoinRoomReq();
        req.roomId = roomId(tag);
        // The third device's reply is not read; the test waits on the session's RECEIVED_JOINED,
        // which counts three members.
        third.send(2010, req);
        Map<String, Object> received = await(Talk.TalkListener.RECEIVED_JOINED);
        assertEquals(third.playerID, ((Talk.TalkMessage) received.get("talkMessage")).getUser().getPlayerID());
        assertEquals(3, ((Talk.TalkRoom) received.get("talkRoom")).getJoinedMemberList().size());
    }

    /** T8: the creator kicks one member (5; the kicked gets the reason), another leaves by itself (6). */
    @Test
    public void leave() throws Exception {
        OtherDevice other = device();
        OtherDevice third = device();
        String tag = tag("raid");
        succeeded(execute(Talk.Action.CREATE, "talkRoom", room(tag),
                "talkUserList", Arrays.asList(talkUser(other.playerID), talkUser(third.playerID))));
        // LEAVE with a user list removes that user: the third device is told with 2022 and reason
        // KICKED.
        succeeded(execute(Talk.Action.LEAVE, "talkRoomID", talkRoomID(tag), "talkUserList", Collections.singletonList(talkUser(third.playerID))));
        LeaveRoomNtf kicked = LeaveRoomNtf.parseFrom(third.receive(2022).payload);
        assertEquals(LeaveRoomNtf.KICKED, kicked.reason);
        assertEquals(third.playerID, kicked.message.user.session[0].pid);

        LeaveRoomReq req = new LeaveRoomReq();
        req.roomId = roomId(tag);
        // The other device leaves at its own request; the session gets RECEIVED_LEAVED with reason
        // BY_REQUEST and a LEAVE message naming it.
        other.send(2020, req);
        Map<String, Object> left = await(Talk.TalkListener.RECEIVED_LEAVED);
        assertEquals(LeaveRoomNtf.BY_REQUEST, left.get("reason"));
        assertEquals(other.playerID, ((Talk.TalkMessage) left.get("talkMessage")).getUser().getPlayerID());
        assertEquals(Talk.TalkMessage.MessageType.LEAVE, ((Talk.TalkMessage) left.get("talkMessage")).getMessageType());
        // Without a user list, LEAVE takes this player out of the room.
        succeeded(execute(Talk.Action.LEAVE, "talkRoomID", talkRoomID(tag)));
    }

    /** T9: a sent message is masked, indexed and stored; the members get it (8), without the original. */
    @Test
    public void sendMessageMasksProhibitedWords() throws Exception {
        OtherDevice other = device();
        String tag = tag("chat");
        succeeded(execute(Talk.Action.CREATE, "talkRoom", room(tag), "talkUserList", Collections.singletonList(talkUser(other.playerID))));
        Talk.TalkMessage sent = (Talk.TalkMessage) succeeded(execute(Talk.Action.SEND_MESSAGE, "talkRoomID", talkRoomID(tag),
                "talkMessage", TestSession.message("you flerk"))).get("talkMessage");
        // Five letters masked give five asterisks; the sender's copy keeps the unmasked text as
        // originPayload.
        assertEquals("you *****", sent.getPayload());
        assertEquals("you flerk", sent.getOriginPayload());
        assertEquals(1, sent.getIndex());
        assertTrue(sent.getTimestamp() > 0);
        Message received = ChatNtf.parseFrom(other.receive(4002).payload).message;
        assertEquals("you *****", received.payload);
        // The other member's copy has an empty originPayload.
        assertEquals("", received.originPayload);
        assertEquals(me, received.user.session[0].pid);

        chat(other, tag, "hello");
        Talk.TalkMessage message = (Talk.TalkMessage) await(Talk.TalkListener.RECEIVED_TALK_MESSAGE).get("talkMessage");
        assertEquals("hello", message.getPayload());
        // Indexes count per room: the first message got 1, this one 2.
        assertEquals(2, message.getIndex());
        // No forwardOrder, so the read goes back from index 2 and returns [2, 1], though count
        // allows five.
        assertEquals(Arrays.asList(2L, 1L), indexes(execute(Talk.Action.REQUEST_TALK_MESSAGES, "talkRoomID", talkRoomID(tag),
                "index", 2L, "count", 5)));
    }

    /** T9: a spam policy on the room's tag refuses a fast third message. */
    @Test
    public void spamPolicyBlocksAFastSender() throws Exception {
        String tag = tag("spam");
        succeeded(execute(Talk.Action.CREATE, "talkRoom", room(tag)));
        // Replaces the configuration listener so its results land in the shared map at 100 + id.
        TalkConfiguration.setTalkConfigurationListener((id, args) -> events.put(100 + id, args));
        // Policy 41 with sec 60 and count 2, then applied to this room's tag.
        TalkConfiguration.execute(TalkConfiguration.Action.SET_SPAM_POLICIES,
                TestSession.args("spamPolicyList", Collections.singletonList(new TalkConfiguration.SpamPolicy(41, 60, 2))));
        await(100 + TalkConfiguration.Action.SET_SPAM_POLICIES);
        TalkConfiguration.execute(TalkConfiguration.Action.APPLY_SPAM_POLICY_TO_ROOM, TestSession.args("roomTagMapOfTalk", Collections.singletonMap(tag, 41)));
        await(100 + TalkConfiguration.Action.APPLY_SPAM_POLICY_TO_ROOM);
        try {
            Map<String, Object> send = TestSession.args("talkRoomID", talkRoomID(tag), "talkMessage", TestSession.message("hi"));
            // Results are not awaited: the first two sends are accepted and the third returns -7
            // at once.
            assertTrue(Talk.execute(Talk.Action.SEND_MESSAGE, send) > 0);
            assertTrue(Talk.execute(Talk.Action.SEND_MESSAGE, send) > 0);
            assertEquals(-7, Talk.execute(Talk.Action.SEND_MESSAGE, send));
        } finally {
            // Releases the tag even when an assertion fails, so the policy does not stay applied
            // to it.
            TalkConfiguration.execute(TalkConfiguration.Action.RELEASE_SPAM_POLICY_TO_ROOM, TestSession.args("talkRoomTagList", Collections.singletonList(tag)));
        }
    }

    /** T10, T11: the rooms joined, then their details with the last message and my info; an unknown room fails. */
    @Test
    public void joinedRoomIdsAndRooms() throws Exception {
        String tag = tag("list");
        succeeded(execute(Talk.Action.CREATE, "talkRoom", room(tag)));
        // One message, so the room has a last message to report.
        succeeded(execute(Talk.Action.SEND_MESSAGE, "talkRoomID", talkRoomID(tag), "talkMessage", TestSession.message("last")));
        List<Talk.TalkRoomID> ids = (List<Talk.TalkRoomID>) succeeded(execute(Talk.Action.REQUEST_JOINED_TALK_ROOM_IDS)).get("talkRoomIDList");
        assertTrue(ids.stream().anyMatch(id -> id.getRoomTag().equals(tag)));

        // One room that exists and one tag never created; the first comes back in talkRoomList,
        // the second in failedTalkRoomIDList with reason 10208.
        Map<String, Object> rooms = succeeded(execute(Talk.Action.REQUEST_TALK_ROOMS, "talkRoomIDList",
                Arrays.asList(talkRoomID(tag), talkRoomID("missing")), "needMyInfo", true, "needLastMessage", true));
        Talk.TalkRoom room = ((List<Talk.TalkRoom>) rooms.get("talkRoomList")).get(0);
        assertEquals("last", room.getLastTalkMessage().getPayload());
        assertEquals(1, room.getMyInfo().getJoinMessageIndex());
        Talk.FailedTalkRoomID failed = ((List<Talk.FailedTalkRoomID>) rooms.get("failedTalkRoomIDList")).get(0);
        assertEquals("missing", failed.getTalkRoomID().getRoomTag());
        assertEquals(10208, failed.getReason());
    }

    /**
     * T12: a range read before anything is cached comes from the server; a range that the cache
     * holds in part is completed from the server; the latest from the server; after leaving, the
     * cache alone answers.
     */
    @Test
    public void talkMessagesFromServerAndCache() throws Exception {
        OtherDevice other = device();
        String tag = tag("history");
        create(other, tag);
        // Twelve chats before this player joins take indexes 1 to 12.
        for (int i = 1; i <= 12; i++) chat(other, tag, "m" + i);
        succeeded(execute(Talk.Action.JOIN, "talkRoomID", talkRoomID(tag)));
        // Indexes 1 and 2 in forward order; nothing is cached yet, so they come from the server,
        // the first being m1.
        Map<String, Object> first = execute(Talk.Action.REQUEST_TALK_MESSAGES, "talkRoomID", talkRoomID(tag),
                "index", 1L, "count", 2, "forwardOrder", true);
        assertEquals(Arrays.asList(1L, 2L), indexes(first));
        assertEquals("m1", ((List<Talk.TalkMessage>) first.get("talkMessageList")).get(0).getPayload());
        // The notification for "last" is awaited so it has reached the session before the next
        // reads.
        chat(other, tag, "last");
        await(Talk.TalkListener.RECEIVED_TALK_MESSAGE);
        // Range 2 to 4 forward: 2 has been read already, and 3 and 4 must come from the server.
        assertEquals(Arrays.asList(2L, 3L, 4L), indexes(execute(Talk.Action.REQUEST_TALK_MESSAGES, "talkRoomID", talkRoomID(tag),
                "index", 2L, "count", 3, "forwardOrder", true)));
        // No index gives the newest first: "last" is 14, so 13 lies between the twelve chats and
        // it, where the join took place.
        assertEquals(Arrays.asList(14L, 13L), indexes(execute(Talk.Action.REQUEST_TALK_MESSAGES, "talkRoomID", talkRoomID(tag), "count", 2)));
        // A count of 20 returns all 14 there are.
        assertEquals(14, indexes(execute(Talk.Action.REQUEST_TALK_MESSAGES, "talkRoomID", talkRoomID(tag), "count", 20)).size());

        succeeded(execute(Talk.Action.LEAVE, "talkRoomID", talkRoomID(tag)));
        // After leaving, a read without an index fails with detail code 10210.
        assertEquals(10210, failure(execute(Talk.Action.REQUEST_TALK_MESSAGES, "talkRoomID", talkRoomID(tag))));
        // Index 14 with count 15 reaches below index 1, yet it returns the 14 messages, newest
        // first.
        List<Long> cached = indexes(execute(Talk.Action.REQUEST_TALK_MESSAGES, "talkRoomID", talkRoomID(tag), "index", 14L, "count", 15));
        assertEquals(14, cached.size());
        assertEquals(14L, (long) cached.get(0));
    }

    /** T13, T14: a room renamed and resized (13; members get it), and changed by a member (14). */
    @Test
    public void modifyTalkRoom() throws Exception {
        OtherDevice other = device();
        String tag = tag("modify");
        succeeded(execute(Talk.Action.CREATE, "talkRoom", room(tag), "talkUserList", Collections.singletonList(talkUser(other.playerID))));
        // Rename and a maximum of five users; the other member is told with 3022.
        Talk.TalkRoom modified = (Talk.TalkRoom) succeeded(execute(Talk.Action.MODIFY_TALK_ROOM, "talkRoomID", talkRoomID(tag),
                "roomName", "renamed", "maxUserCount", 5)).get("talkRoom");
        assertEquals("renamed", modified.getRoomName());
        assertEquals(5, modified.getMaxUserCount());
        assertEquals("renamed", ModifyRoomInfoNtf.parseFrom(other.receive(3022).payload).roomInfo.roomName);

        ModifyRoomInfoReq req = new ModifyRoomInfoReq();
        req.roomId = roomId(tag);
        // An array whose single string becomes the room's extraData.
        req.extraData = new String[]{"{\"level\":3}"};
        other.send(3020, req);
        Map<String, Object> received = await(Talk.TalkListener.RECEIVED_MODIFIED_TALK_ROOM);
        assertEquals("{\"level\":3}", ((Talk.TalkRoom) received.get("talkRoom")).getExtraData());
        // The name set earlier is kept, as this change carries only extraData.
        assertEquals("renamed", ((Talk.TalkRoom) received.get("talkRoom")).getRoomName());
        assertEquals(other.playerID, ((Talk.TalkUser) received.get("talkUser")).getPlayerID());
    }

    /** T14: my push setting and last read index in the room. */
    @Test
    public void modifyTalkRoomMyInfo() throws Exception {
        String tag = tag("mine");
        succeeded(execute(Talk.Action.CREATE, "talkRoom", room(tag)));
        succeeded(execute(Talk.Action.SEND_MESSAGE, "talkRoomID", talkRoomID(tag), "talkMessage", TestSession.message("one")));
        succeeded(execute(Talk.Action.SEND_MESSAGE, "talkRoomID", talkRoomID(tag), "talkMessage", TestSession.message("two")));
        Talk.TalkRoom.MyInfo myInfo = ((Talk.TalkRoom) succeeded(execute(Talk.Action.MODIFY_TALK_ROOM_MY_INFO, "talkRoomID", talkRoomID(tag),
                "receivePush", false, "lastReadMessageIndex", 1L)).get("talkRoom")).getMyInfo();
        assertFalse(myInfo.isReceivePush());
        assertEquals(1, myInfo.getLastReadMessageIndex());
        assertEquals(1, myInfo.getUnreadMessageCount());
        // The unread count survives a round trip through toJSONObject.
        assertEquals(1, new Talk.TalkRoom.MyInfo(myInfo.toJSONObject()).getUnreadMessageCount());
    }

    /** T15: an invitation reaches the invitee (7002); one to me gives 17. */
    @Test
    public void invite() throws Exception {
        OtherDevice other = device();
        String tag = tag("invite");
        succeeded(execute(Talk.Action.CREATE, "talkRoom", room(tag)));
        // Invites the device and the unknown player "nobody"; the result's talkUserList begins
        // with "nobody".
        Map<String, Object> invited = succeeded(execute(Talk.Action.INVITE, "talkRoomID", talkRoomID(tag),
                "talkUserList", Arrays.asList(talkUser(other.playerID), talkUser("nobody")), "talkMessage", TestSession.message("come")));
        assertEquals("nobody", ((List<Talk.TalkUser>) invited.get("talkUserList")).get(0).getPlayerID());
        // The device gets 7002 with the invitation text and room tag.
        InviteNtf ntf = InviteNtf.parseFrom(other.receive(7002).payload);
        assertEquals("come", ntf.message.payload);
        assertEquals(tag, ntf.roomId.roomTag);

        inviteMe(other, tag("theirs"));
        Map<String, Object> received = await(Talk.TalkListener.RECEIVED_INVITE);
        assertEquals(other.playerID, ((Talk.TalkMessage) received.get("talkMessage")).getUser().getPlayerID());
    }

    private void inviteMe(OtherDevice other, String tag) throws Exception {
        create(other, tag);
        InviteReq req = new InviteReq();
        req.roomId = roomId(tag);
        // Invites this player with 7000, which must be answered by 7001.
        req.invitee = new UserInfo[]{user(me)};
        other.send(7000, req);
        assertNotNull(other.receive(7001));
    }

    /** T16: answering an invitation (18; the inviter gets 7012), once only; an answer to mine gives 19. */
    @Test
    public void respondToInvitation() throws Exception {
        OtherDevice other = device();
        String tag = tag("respond");
        inviteMe(other, tag);
        // Consumes the invitation notification before answering it.
        await(Talk.TalkListener.RECEIVED_INVITE);
        Map<String, Object> respond = TestSession.args("talkUser", talkUser(other.playerID), "accept", true, "talkRoomID", talkRoomID(tag));
        // Accepting tells the inviter with 7012; sending the same answer again fails with 10303.
        succeeded(execute(Talk.Action.INVITE_RESPOND, respond));
        assertTrue(RespondInvitationNtf.parseFrom(other.receive(7012).payload).accept);
        assertEquals(10303, failure(execute(Talk.Action.INVITE_RESPOND, respond)));

        // The join succeeds, so accepting did not already make this player a member; joining is
        // needed before inviting the device back.
        succeeded(execute(Talk.Action.JOIN, "talkRoomID", talkRoomID(tag)));
        succeeded(execute(Talk.Action.INVITE, "talkRoomID", talkRoomID(tag), "talkUserList", Collections.singletonList(talkUser(other.playerID))));
        RespondInvitationReq req = new RespondInvitationReq();
        req.inviter = user(me);
        req.roomId = roomId(tag);
        // accept is left unset on the request, so the session reports false.
        other.send(7010, req);
        Map<String, Object> received = await(Talk.TalkListener.RECEIVED_INVITE_RESPOND);
        assertEquals(false, received.get("accept"));
        assertEquals(tag, ((Talk.TalkRoomID) received.get("talkRoomID")).getRoomTag());
    }

    /** T17: a search of the stored messages, by words and by substring. */
    @Test
    public void searchMessages() throws Exception {
        String tag = tag("search");
        succeeded(execute(Talk.Action.CREATE, "talkRoom", room(tag)));
        // Stored as indexes 1, 2 and 3 in this order.
        for (String payload : Arrays.asList("red apple", "green pear", "apple pie")) {
            succeeded(execute(Talk.Action.SEND_MESSAGE, "talkRoomID", talkRoomID(tag), "talkMessage", TestSession.message(payload)));
        }
        // "apple" from index 10 back finds 3 and 1, newest first.
        assertEquals(Arrays.asList(3L, 1L), indexes(execute(Talk.Action.SEARCH_MESSAGES, "talkRoomID", talkRoomID(tag),
                "keyword", "apple", "index", 10L)));
        // With likeSearch the substring "een" matches inside "green", index 2.
        assertEquals(Collections.singletonList(2L), indexes(execute(Talk.Action.SEARCH_MESSAGES, "talkRoomID", talkRoomID(tag),
                "keyword", "een", "index", 10L, "likeSearch", true)));
    }

    /** T18: a notice that the server pushes gives 9 and is stored as a notice message. */
    @Test
    public void noticePush() throws Exception {
        String tag = tag("notice");
        succeeded(execute(Talk.Action.CREATE, "talkRoom", room(tag)));
        // The pushed notice's index is kept for the stored-notice read below.
        long index = TalkRoomHandlers.pushNotice(StandIns.chat, Talk.NoticeType.ROOM, roomId(tag), "maintenance at noon").message.index;
        Map<String, Object> notice = await(Talk.TalkListener.RECEIVED_NOTICE_MESSAGE);
        assertEquals(Talk.NoticeType.ROOM, notice.get("noticeType"));
        assertEquals(tag, ((Talk.TalkRoomID) notice.get("talkRoomID")).getRoomTag());
        assertEquals("maintenance at noon", ((Talk.TalkMessage) notice.get("talkMessage")).getPayload());

        // TalkAppSupport results land in the shared map at 200 + id.
        TalkAppSupport.setTalkAppSupportListener((id, args) -> events.put(200 + id, args));
        assertTrue(TalkAppSupport.execute(TalkAppSupport.Action.REQUEST_NOTICE_MESSAGES,
                TestSession.args("noticeType", Talk.NoticeType.ROOM, "index", index, "count", 1)) > 0);
        List<Talk.TalkMessage> stored = (List<Talk.TalkMessage>) succeeded(await(200 + TalkAppSupport.Action.REQUEST_NOTICE_MESSAGES)).get("talkMessageList");
        assertEquals("maintenance at noon", stored.get(0).getPayload());
    }

    /**
     * T9, T18: the store reports an insert whose last entry is null; notices kept without a
     * selection player are stored once and read back, also by a backward page reaching below 1.
     */
    @Test
    public void messageStore() throws Exception {
        // Callbacks may come from other threads, so a copy-on-write list collects them in arrival
        // order.
        List<Object> got = new CopyOnWriteArrayList<>();
        // A helper of its own on the application context, apart from the session.
        TalkMessageHelper helper = new TalkMessageHelper(RuntimeEnvironment.getApplication());
        helper.setTalkMessageListener(new TalkMessageHelper.TalkMessageListener() {
            @Override public void onInsertMessage(long lastIndex) { got.add("message " + lastIndex); }
            @Override public void onInsertNoticeMessage(long lastIndex) { got.add("notice " + lastIndex); }
            @Override public void onReadMessage(Map<String, Object> result) { }
            @Override public void onReadNoticeMessage(Map<String, Object> result) { got.add(result); }
            @Override public void onSearchMessage(Map<String, Object> result, List<Talk.TalkMessage> messageList, long sequence) { }
        });
        Talk.TalkMessage message = TestSession.message("kept");
        message.setTalkUser(talkUser(me));
        // Index 1 is the value each insert reports.
        message.setIndex(1);
        // The list ends with null; the insert still reports index 1.
        helper.insertMessage(talkRoomID(tag("store")), Arrays.asList(message, null));
        helper.insertNoticeMessage(null, null, Talk.NoticeType.GAME, Arrays.asList(message, null));
        // The same notice a second time; it reports 1 again, and the read below finds one copy.
        helper.insertNoticeMessage(null, null, Talk.NoticeType.GAME, Collections.singletonList(message));
        helper.readNoticeMessage(null, null, Talk.NoticeType.GAME, 1, 2, false, true, 1);
        assertTrue(StandIns.waitFor(() -> got.size() == 4));
        // The three insert reports come in call order, before the read result.
        assertEquals(Arrays.asList("message 1", "notice 1", "notice 1"), got.subList(0, 3));
        List<Talk.TalkMessage> notices = (List<Talk.TalkMessage>) succeeded((Map<String, Object>) got.get(3)).get("talkMessageList");
        assertEquals(1, notices.size());
        assertEquals("kept", notices.get(0).getPayload());
    }

    /** Failures that the server checks: joining twice, sending to a room not joined. */
    @Test
    public void failures() throws Exception {
        String tag = tag("twice");
        succeeded(execute(Talk.Action.CREATE, "talkRoom", room(tag)));
        // The creator is already a member, so joining again fails with 10209.
        assertEquals(10209, failure(execute(Talk.Action.JOIN, "talkRoomID", talkRoomID(tag))));
        OtherDevice other = device();
        String theirs = tag("theirs");
        create(other, theirs);
        // The room holds only the device; sending to it fails with 10210, the same code as reading
        // after leaving.
        assertEquals(10210, failure(execute(Talk.Action.SEND_MESSAGE, "talkRoomID", talkRoomID(theirs), "talkMessage", TestSession.message("hi"))));
        // An empty tag is refused at once with -2, before any listener result.
        assertEquals(-2, Talk.execute(Talk.Action.JOIN, TestSession.args("talkRoomID", talkRoomID(""))));
    }
}
