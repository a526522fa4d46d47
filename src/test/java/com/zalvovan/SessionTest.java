/*
 * Checks how starting a Session, the TCP session and the talk session's state relate, by listening
 * to TalkSession events and reading states back through execute and TCPSessionManager. Each test
 * starts its own session, with TestSession.start or with Session.create directly. states collects
 * only CHANGED_STATE args, and tests match them by their printed form, such as "state=2".
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.talk.nano.SignInReq;
import com.zalvovan.talk.nano.SignOutReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.OtherDevice;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Copy-on-write, so the listener can add entries while waitFor calls toString on the list.
     */
    private final List<Map<String, Object>> states = new CopyOnWriteArrayList<>();

    /**
     * Call this before the session starts, so the first state changes are already recorded.
     */
    private void listenToStates() {
        TalkSession.setTalkSessionListener((id, args) -> {
            if (id == TalkSession.TalkSessionListener.CHANGED_STATE) states.add(args);
        });
    }

    /** K1, T5: the start signs in, connects, and the talk session reaches state 2. */
    @Test
    public void createReachesTalkSessionState2() throws Exception {
        listenToStates();
        TestSession.start();
        assertTrue(StandIns.waitFor(() -> states.toString().contains("state=2")));
        assertEquals(2, TalkSession.execute(TalkSession.Action.GET_TALK_SESSION_STATE, new HashMap<>()));
        // A talk session state of 2 comes with a TCP session state of 3, and the player ID equals
        // the pid the server sent.
        assertEquals(3, TCPSessionManager.getInstance().getSessionState());
        assertEquals(TCPSessionManager.getInstance().getSessionInfoFromServer().pid, SessionImpl.getInstance().getPlayerID());
        // Start-up also writes a log entry with "Kit":"Talk", which arrives in StandIns.log.
        assertTrue(StandIns.waitFor(() -> StandIns.log.logs.toString().contains("\"Kit\":\"Talk\"")));
    }

    /** T5: another session of the same user signing in and out to talk gives events 2 and 4. */
    @Test
    public void anotherSessionOfTheSameUser() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // Records every event as its id followed by its args.
        TalkSession.setTalkSessionListener((id, args) -> events.add(id + " " + args));
        Activity activity = TestSession.start();
        assertEquals(1, TalkSession.execute(TalkSession.Action.CONNECT, new HashMap<>()));
        assertTrue(StandIns.waitFor(() -> events.toString().contains("state=3")));

        // The same device ID yields the same playerID, so this is a second session of this player.
        OtherDevice other = new OtherDevice(SessionImpl.getDeviceID(activity), Configuration.getGameCode());
        assertEquals(SessionImpl.getInstance().getPlayerID(), other.playerID);
        other.send(1000, new SignInReq());
        assertNotNull(other.receive(1001));
        // This client hears of the other session's sign-in as event 2 and of its sign-out as event
        // 4, each carrying that session's sid.
        assertTrue(StandIns.waitFor(() -> events.contains("2 {sessionID=" + other.sessionInfo.sid + "}")));
        other.send(1011, new SignOutReq());
        assertNotNull(other.receive(1012));
        assertTrue(StandIns.waitFor(() -> events.contains("4 {sessionID=" + other.sessionInfo.sid + "}")));
        other.close();
    }

    /** A connection dropped by the server reaches the talk kit: state 4. */
    @Test
    public void droppedConnectionDisconnectsTheKits() throws Exception {
        listenToStates();
        TestSession.start();
        // Drops the states from start-up, so that only states after the drop can match.
        states.clear();
        String sid = TCPSessionManager.getInstance().getSessionInfoFromServer().sid;
        // Closes the session that StandIns.chat holds under this client's sid. The talk session
        // goes to state 4 and the TCP session to 0.
        StandIns.chat.sessions.get(sid).close();
        assertTrue(StandIns.waitFor(() -> states.toString().contains("state=4")));
        assertEquals(4, TalkSession.execute(TalkSession.Action.GET_TALK_SESSION_STATE, new HashMap<>()));
        assertEquals(0, TCPSessionManager.getInstance().getSessionState());
    }

    /** A sign-in server that can't be reached fails the start with 65539. */
    @Test
    public void unreachableSignInFailsTheStart() throws Exception {
        StandIns.start();
        // Saved and restored in finally, so later tests in the same JVM see the port they had
        // before.
        String port = System.getProperty("zalvovan.serverPort");
        System.setProperty("zalvovan.serverPort", "1");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AtomicReference<Result> created = new AtomicReference<>();
            Session.create(activity, created::set);
            assertTrue(StandIns.waitFor(() -> created.get() != null));
            // The failure reaches the Session.create callback as a Result with code 65539.
            assertEquals(65539, created.get().getCode());
        } finally {
            System.setProperty("zalvovan.serverPort", port);
        }
    }
}
