/*
 * Drives TalkSession through connect, disconnect and user modification on a started SDK session.
 * Each call's return value, the listener event it fires and that event's result are checked. Both
 * listeners write into one map keyed by event ID, with Talk's IDs offset by 100, and execute
 * clears an event's entry, runs the action and waits for that entry to reappear. The modifyUser
 * test pairs the SDK with an OtherDevice signed in under the same device ID and game code, so user
 * changes are checked in both directions between the two sessions.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.talk.nano.ModifyUserNtf;
import com.zalvovan.talk.nano.ModifyUserReq;
import com.zalvovan.talk.nano.SignInReq;
import com.zalvovan.talk.nano.UserInfo;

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

/** TalkSession CONNECT, DISCONNECT and MODIFY_USER (T2-T4) against the chat-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TalkSessionTest {

    /**
     * Holds the latest arguments for each event ID from both listeners. The listener callbacks
     * write to it while the waitFor predicates read it, hence a concurrent map.
     */
    private final Map<Integer, Map<String, Object>> events = new ConcurrentHashMap<>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = TestSession.start();
        // A new event replaces the arguments stored under the same ID, so only the latest of each
        // kind is kept.
        TalkSession.setTalkSessionListener((id, args) -> events.put(id, args));
        // Talk events are stored under 100 plus their ID; for example, CREATED is read back below
        // as 100 + Talk.TalkListener.CREATED.
        Talk.setTalkListener((id, args) -> events.put(100 + id, args));
    }

    /**
     * Runs a TalkSession action and returns the arguments of the expected event. It fails unless
     * execute returns 1, the event arrives within waitFor's wait, and the event's "result" is a
     * success. The event is removed before the call so an earlier one with the same ID cannot
     * satisfy the wait, and removed again on return so the next call starts clear.
     */
    private Map<String, Object> execute(int action, Map<String, Object> params, int event) {
        events.remove(event);
        assertEquals(1, TalkSession.execute(action, params));
        assertTrue("no event " + event, StandIns.waitFor(() -> events.containsKey(event)));
        assertTrue(events.toString(), ((Result) events.get(event).get("result")).isSuccess());
        return events.remove(event);
    }

    /** T2, T3: connect gives 1 and state 3, disconnect 3 and state 2; connecting again lists the rooms joined. */
    @Test
    public void connectAndDisconnect() {
        // Connecting also fires CHANGED_STATE, whose state must read 3 right after.
        execute(TalkSession.Action.CONNECT, new HashMap<>(), TalkSession.TalkSessionListener.CONNECTED);
        assertEquals(3, events.get(TalkSession.TalkSessionListener.CHANGED_STATE).get("state"));
        Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
        // nanoTime gives a fresh room tag on each run, so the later anyMatch can only find the
        // room this test created.
        talkRoomID.setRoomTag("lobby" + System.nanoTime());
        Talk.TalkRoom talkRoom = new Talk.TalkRoom();
        talkRoom.setTalkRoomID(talkRoomID);
        // Talk.execute must return 1 here; the CREATED event is then awaited under its offset key.
        assertEquals(1, Talk.execute(Talk.Action.CREATE, Collections.singletonMap("talkRoom", talkRoom)));
        assertTrue(StandIns.waitFor(() -> events.containsKey(100 + Talk.TalkListener.CREATED)));

        execute(TalkSession.Action.DISCONNECT, new HashMap<>(), TalkSession.TalkSessionListener.DISCONNECTED);
        assertEquals(2, events.get(TalkSession.TalkSessionListener.CHANGED_STATE).get("state"));
        // JOIN while disconnected must return -3 at once, with no event awaited.
        assertEquals(-3, Talk.execute(Talk.Action.JOIN, Collections.singletonMap("talkRoomID", talkRoomID)));

        // On a reconnect, the CONNECTED event carries the user's rooms under "talkRoomIDList"; the
        // room created before disconnecting must be among them.
        List<Talk.TalkRoomID> joined = (List<Talk.TalkRoomID>) execute(TalkSession.Action.CONNECT, new HashMap<>(),
                TalkSession.TalkSessionListener.CONNECTED).get("talkRoomIDList");
        assertTrue(joined.stream().anyMatch(id -> id.getRoomTag().equals(talkRoomID.getRoomTag())));
    }

    /** T4: the extra data stored (6); the user's other session gets it (1022), and its change gives 7. */
    @Test
    public void modifyUser() throws Exception {
        execute(TalkSession.Action.CONNECT, new HashMap<>(), TalkSession.TalkSessionListener.CONNECTED);
        // Opens a second connection with this SDK's device ID and game code and signs it in:
        // message 1000 carries a SignInReq and 1001 is awaited in reply.
        OtherDevice other = new OtherDevice(SessionImpl.getDeviceID(activity), Configuration.getGameCode());
        other.send(1000, new SignInReq());
        other.receive(1001);

        // MODIFY_USER stores the given JSON string as the user's extra data, and the MODIFIED_USER
        // event returns the updated user under "talkUser".
        Talk.TalkUser modified = (Talk.TalkUser) execute(TalkSession.Action.MODIFY_USER,
                Collections.singletonMap("extraData", "{\"level\":7}"), TalkSession.TalkSessionListener.MODIFIED_USER).get("talkUser");
        assertEquals("{\"level\":7}", modified.getExtraData());
        assertEquals(SessionImpl.getInstance().getPlayerID(), modified.getPlayerID());
        // The other session receives a 1022 message whose ModifyUserNtf holds the same extra data.
        assertEquals("{\"level\":7}", ModifyUserNtf.parseFrom(other.receive(1022).payload).userInfo.extraData);

        ModifyUserReq req = new ModifyUserReq();
        req.userInfo = new UserInfo();
        req.userInfo.extraData = "{\"level\":8}";
        // A change sent from the other session as 1020 arrives here as
        // MODIFIED_USER_BY_ANOTHER_SESSION with no execute call, so the event is polled for
        // directly.
        other.send(1020, req);
        assertTrue(StandIns.waitFor(() -> events.containsKey(TalkSession.TalkSessionListener.MODIFIED_USER_BY_ANOTHER_SESSION)));
        Talk.TalkUser byOther = (Talk.TalkUser) events.get(TalkSession.TalkSessionListener.MODIFIED_USER_BY_ANOTHER_SESSION).get("talkUser");
        assertEquals("{\"level\":8}", byOther.getExtraData());
        other.close();
    }
}
