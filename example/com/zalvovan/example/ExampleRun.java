package com.zalvovan.example;

import static org.junit.Assert.assertTrue;

import com.zalvovan.Talk;
import com.zalvovan.TalkSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.StandIns;

/**
 * Runs the example under Robolectric against the stand-ins and prints what came back:
 * mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StandIns.start();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        step(game, "TalkSession event 5 {reason=0, state=2}");
        game.print("TalkSession.execute(GET_TALK_SESSION_STATE) = "
                + TalkSession.execute(TalkSession.Action.GET_TALK_SESSION_STATE, new HashMap<>()));
        talkStep(game);
    }

    /** Connects talk, creates a room and sends a message to it. */
    static void talkStep(GameActivity game) {
        game.print("TalkSession.execute(CONNECT) = " + TalkSession.execute(TalkSession.Action.CONNECT, new HashMap<>()));
        step(game, "TalkSession event 1 ");
        Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
        talkRoomID.setRoomTag("example-hall");
        Talk.TalkRoom talkRoom = new Talk.TalkRoom();
        talkRoom.setTalkRoomID(talkRoomID);
        talkRoom.setRoomName("Example hall");
        game.print("Talk.execute(CREATE) = " + Talk.execute(Talk.Action.CREATE, Collections.singletonMap("talkRoom", talkRoom)));
        step(game, "Talk event 1 ");
        Map<String, Object> send = new HashMap<>();
        send.put("talkRoomID", talkRoomID);
        Talk.TalkMessage talkMessage = new Talk.TalkMessage();
        talkMessage.setPayload("Hello, hall!");
        send.put("talkMessage", talkMessage);
        game.print("Talk.execute(SEND_MESSAGE) = " + Talk.execute(Talk.Action.SEND_MESSAGE, send));
        step(game, "Talk event 7 ");
    }

    /** Waits until the game printed a line that starts so. */
    static void step(GameActivity game, String expected) {
        assertTrue("no \"" + expected + "\" in " + game.lines,
                StandIns.waitFor(() -> game.lines.stream().anyMatch(line -> line.startsWith(expected))));
    }
}
