package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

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
        assertTrue(StandIns.waitFor(() -> TalkSession.execute(TalkSession.Action.GET_TALK_SESSION_STATE, new HashMap<>()) == 3));
        return activity;
    }
}
