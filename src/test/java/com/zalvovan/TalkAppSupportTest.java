/*
 * Drives TalkAppSupport actions against StandIns.chat and its TalkAppHandlers state, with a second
 * OtherDevice where a test needs another user or session. Events are kept by integer id in one
 * map. The execute helper runs an action, requires a positive return and then awaits the event
 * with the same number as the action. await also fails when an event's args hold an unsuccessful
 * result, and it removes the entry so the same id can be awaited again.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.NotificationNtf;
import com.zalvovan.talk.nano.RegisterDeviceReq;
import com.zalvovan.talk.nano.RegisterDeviceRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.SignOutReq;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.OtherDevice;
import standin.StandIns;
import standin.TalkAppHandlers;

@RunWith(RobolectricTestRunner.class)
public class TalkAppSupportTest {

    /**
     * Last args per event id; a repeat of an id before await overwrites the earlier args.
     */
    private final Map<Integer, Map<String, Object>> events = new ConcurrentHashMap<>();

    @Before
    public void start() throws Exception {
        TestSession.connect();
        TalkAppSupport.setTalkAppSupportListener((id, args) -> events.put(id, args));
    }

    /**
     * Returns the event's args; for example, the REQUEST_ONLINE_USERS answer holds talkUserList or
     * failedTalkUserList.
     */
    private Map<String, Object> execute(int action, Object... keysAndValues) {
        assertTrue(TalkAppSupport.execute(action, TestSession.args(keysAndValues)) > 0);
        return await(action);
    }

    private Map<String, Object> await(int event) {
        assertTrue("no " + event + " in " + events, StandIns.waitFor(() -> events.containsKey(event)));
        // Events without a result key pass as they are; those with one must carry success.
        assertTrue(events.get(event).toString(), !events.get(event).containsKey("result") || ((Result) events.get(event).get("result")).isSuccess());
        return events.remove(event);
    }

    /** T30: the device registered with its language; a forced re-register from another session sends 2 and drops this one to state 2, reason 100. */
    @Test
    public void registerDevice() throws Exception {
        // putAll merges every TalkSession event into one map, so each key holds its latest value.
        Map<String, Object> state = new ConcurrentHashMap<>();
        TalkSession.setTalkSessionListener((id, args) -> state.putAll(args));
        // Without its arguments, REGISTER_DEVICE returns -1, and no event is awaited.
        assertEquals(-1, TalkAppSupport.execute(TalkAppSupport.Action.REGISTER_DEVICE, new HashMap<>()));
        execute(TalkAppSupport.Action.REGISTER_DEVICE, "gamePlayerID", "gamer-30", "language", "ko");
        // The language is stored under the game code and the gamePlayerID joined by "/".
        assertEquals("ko", StandIns.chat.state(TalkAppHandlers.Devices.class).languages.get(Configuration.getGameCode() + "/gamer-30"));

        OtherDevice other = TestSession.signedIn(new OtherDevice("register-test-other", Configuration.getGameCode()));
        RegisterDeviceReq register = new RegisterDeviceReq();
        register.gameCode = Configuration.getGameCode();
        register.gpid = "gamer-30";
        register.forced = true;
        // A forced register of the same gpid from another session gives this client
        // RECEIVED_REGISTER_DEVICE, then drops its talk session to state 2 with reason 100.
        other.send(10000, register);
        assertEquals(0, RegisterDeviceRes.parseFrom(other.receive(10001).payload).error);
        await(TalkAppSupport.TalkAppSupportListener.RECEIVED_REGISTER_DEVICE);
        assertTrue(StandIns.waitFor(() -> state.toString().equals("{reason=100, state=2}")));
        assertEquals(2, TalkSession.execute(TalkSession.Action.GET_TALK_SESSION_STATE, new HashMap<>()));
        other.close();
    }

    /** T31, T32: online users asked for (one offline), one coming online into a shared room, and the joined rooms. */
    @Test
    public void onlineUsersAndSimpleRooms() throws Exception {
        // Not signed in yet, so the first online-users request reports this user as failed.
        OtherDevice other = new OtherDevice("online-test-other", Configuration.getGameCode());
        RoomID hall = new RoomID();
        hall.roomTag = "hall";
        hall.gameCode = Configuration.getGameCode();
        // Both players are put in the hall room, type 2, before the other signs in, so the online
        // event can list the shared room.
        TalkAppHandlers.joined(StandIns.chat, StandIns.chat.users.get(SessionImpl.getInstance().getPlayerID()), hall, 2);
        TalkAppHandlers.joined(StandIns.chat, StandIns.chat.users.get(other.playerID), hall, 2);
        Talk.TalkUser otherUser = new Talk.TalkUser();
        otherUser.setPlayerID(other.playerID);
        List<Talk.TalkUser> users = Collections.singletonList(otherUser);

        Map<String, Object> offline = execute(TalkAppSupport.Action.REQUEST_ONLINE_USERS, "talkUserList", users);
        assertEquals(1, ((List<?>) offline.get("failedTalkUserList")).size());
        TestSession.signedIn(other);
        // Signing in brings RECEIVED_USER_ONLINE naming the user and, first among its rooms, hall.
        Map<String, Object> online = await(TalkAppSupport.TalkAppSupportListener.RECEIVED_USER_ONLINE);
        assertEquals(other.playerID, ((Talk.TalkUser) online.get("talkUser")).getPlayerID());
        assertEquals("hall", ((Talk.TalkRoomID) ((List<?>) online.get("talkRoomIDList")).get(0)).getRoomTag());
        List<?> onlineUsers = (List<?>) execute(TalkAppSupport.Action.REQUEST_ONLINE_USERS, "talkUserList", users).get("talkUserList");
        assertEquals(other.playerID, ((Talk.TalkUser) onlineUsers.get(0)).getPlayerID());
        other.send(1011, new SignOutReq());
        // Signing out comes under the same event id, with online set to false.
        Map<String, Object> wentOffline = await(TalkAppSupport.TalkAppSupportListener.RECEIVED_USER_ONLINE);
        assertEquals(false, wentOffline.get("online"));
        assertEquals(other.playerID, ((Talk.TalkUser) wentOffline.get("talkUser")).getPlayerID());

        // Asking for room type 2 returns hall as the first simple room.
        List<?> rooms = (List<?>) execute(TalkAppSupport.Action.REQUEST_SIMPLE_TALK_ROOMS, "roomType", 2).get("simpleTalkRoomList");
        assertEquals("hall", ((TalkAppSupport.SimpleTalkRoom) rooms.get(0)).getTalkRoomID().getRoomTag());
        other.close();
    }

    /**
     * Joins the payloads in list order, each followed by ";", such as "new season;maintenance;".
     */
    private static String payloads(Map<String, Object> response) {
        StringBuilder payloads = new StringBuilder();
        for (Object message : (List<?>) response.get("talkMessageList")) payloads.append(((Talk.TalkMessage) message).getPayload()).append(";");
        return payloads.toString();
    }

    /** T33-T35: the notice summary, the notices from the server and from the local store, and reading them. */
    @Test
    public void notices() throws Exception {
        TalkAppHandlers.Notices notices = StandIns.chat.state(TalkAppHandlers.Notices.class);
        // Two notices of type 5 are posted, and both the summary and the list show the newest
        // first.
        notices.post(Configuration.getGameCode(), 5, "maintenance");
        notices.post(Configuration.getGameCode(), 5, "new season");

        Map<String, Object> summary = execute(TalkAppSupport.Action.REQUEST_NOTICE_ROOM_INFO, "noticeType", 5);
        assertEquals(2, summary.get("unreadMessageCount"));
        assertEquals("new season", ((Talk.TalkMessage) summary.get("lastNoticeMessage")).getPayload());
        assertEquals("new season;maintenance;", payloads(execute(TalkAppSupport.Action.REQUEST_NOTICE_MESSAGES, "noticeType", 5)));

        // a notice pushed to this session alone is in the local store only
        NotificationNtf pushed = new NotificationNtf();
        pushed.notificationType = 5;
        pushed.message = new Message();
        pushed.message.user = new com.zalvovan.talk.nano.UserInfo();
        pushed.message.index = 3;
        pushed.message.payload = "kept locally";
        // The push goes straight to this client's session as StandIns.chat holds it under the sid.
        StandIns.chat.sessions.get(TCPSessionManager.getInstance().getSessionInfoFromServer().sid).push(8002, pushed);
        // Retried until the push has been stored. Each try runs execute, which awaits its own
        // answer. Asking from index 3 for 3 messages gives the pushed notice first, then the two
        // from the server.
        assertTrue(StandIns.waitFor(() -> payloads(execute(TalkAppSupport.Action.REQUEST_NOTICE_MESSAGES,
                "noticeType", 5, "index", 3L, "count", 3)).equals("kept locally;new season;maintenance;")));

        // A lastReadMessageIndex of 0 is refused with -4 and sends no event. Index 2 returns 1,
        // and its event echoes 2, after which the summary reports 0 unread.
        assertEquals(-4, TalkAppSupport.execute(TalkAppSupport.Action.READ_NOTICE_MESSAGE, TestSession.args("noticeType", 5, "lastReadMessageIndex", 0L)));
        assertEquals(1, TalkAppSupport.execute(TalkAppSupport.Action.READ_NOTICE_MESSAGE, TestSession.args("noticeType", 5, "lastReadMessageIndex", 2L)));
        assertEquals(2L, await(TalkAppSupport.Action.READ_NOTICE_MESSAGE).get("lastReadMessageIndex"));
        assertEquals(0, execute(TalkAppSupport.Action.REQUEST_NOTICE_ROOM_INFO, "noticeType", 5).get("unreadMessageCount"));
    }

    /** T34: a page of notices asked for by index before any is stored comes whole from the server. */
    @Test
    public void noticePageBeforeAnyIsStored() throws Exception {
        TalkAppHandlers.Notices notices = StandIns.chat.state(TalkAppHandlers.Notices.class);
        // Posts n1 to n12 under CHARACTER_IDS, with none stored locally. A page from index 2 of
        // count 2 returns "n2;n1;", all of it from the server.
        for (int i = 1; i <= 12; i++) notices.post(Configuration.getGameCode(), Talk.NoticeType.CHARACTER_IDS, "n" + i);
        assertEquals("n2;n1;", payloads(execute(TalkAppSupport.Action.REQUEST_NOTICE_MESSAGES,
                "noticeType", Talk.NoticeType.CHARACTER_IDS, "index", 2L, "count", 2)));
    }

    /** T36: chat push is on until set off, and stays as set. */
    @Test
    public void chattingPushOnOff() throws Exception {
        // The setting is on by default, the set call echoes the new value, and a later get returns
        // false.
        assertEquals(true, execute(TalkAppSupport.Action.GET_CHATTING_PUSH_ON_OFF).get("receiveChattingPush"));
        assertEquals(false, execute(TalkAppSupport.Action.SET_CHATTING_PUSH_ON_OFF, "receiveChattingPush", false).get("receiveChattingPush"));
        assertEquals(false, execute(TalkAppSupport.Action.GET_CHATTING_PUSH_ON_OFF).get("receiveChattingPush"));
    }
}
