/*
 * Helpers shared by the tests. start brings up the StandIns servers, builds an Activity under
 * Robolectric and creates the SDK session on it, then waits until Session.create reports success.
 * connect also connects TalkSession and waits for state 3. The other helpers sign an OtherDevice
 * in, build argument maps from key/value pairs, and wrap a payload in an SDK or a protocol
 * message.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.SignInReq;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.OtherDevice;
import standin.StandIns;

/**
 * Starts the stand-ins, and the SDK's session the way a game does, for a test.
 */
public class TestSession {

    /**
     * @return the game Activity, once Session.create has answered success
     */
    public static Activity start() throws Exception {
        StandIns.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Session.create reports through a callback, so its result is captured here and polled
        // until set.
        AtomicReference<Result> created = new AtomicReference<>();
        Session.create(activity, created::set);
        assertTrue(StandIns.waitFor(() -> created.get() != null));
        assertTrue(created.get().toString(), created.get().isSuccess());
        return activity;
    }

    /**
     * @return the game Activity, once the session has started and signed in to talk (state 3)
     */
    public static Activity connect() throws Exception {
        Activity activity = start();
        assertEquals(1, TalkSession.execute(TalkSession.Action.CONNECT, new HashMap<>()));
        // A return of 1 from CONNECT does not mean connected yet; the state query is polled until
        // it returns 3.
        assertTrue(StandIns.waitFor(() -> TalkSession.execute(TalkSession.Action.GET_TALK_SESSION_STATE, new HashMap<>()) == 3));
        return activity;
    }

    static OtherDevice signedIn(OtherDevice device) throws Exception {
        device.send(1000, new SignInReq());
        // Sends a SignInReq as message 1000 and fails unless a 1001 reply is received.
        assertTrue(device.receive(1001) != null);
        return device;
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments alternate key and value; for example, args("a", 1, "b", 2) gives {a=1, b=2}.
        // An odd count reads past the end of the array and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return args;
    }

    static Talk.TalkMessage message(String payload) {
        Talk.TalkMessage message = new Talk.TalkMessage();
        message.setPayload(payload);
        return message;
    }

    static Message nanoMessage(String payload) {
        Message message = new Message();
        message.payload = payload;
        return message;
    }
}
