package com.zalvovan.example;

import static org.junit.Assert.assertTrue;

import com.zalvovan.ChannelTalk;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

        // join a channel and send a channel message
        game.print("TalkSession.execute(CONNECT) = " + TalkSession.execute(TalkSession.Action.CONNECT, new HashMap<>()));
        step(game, "TalkSession event 5 {reason=0, state=3}");
        ChannelTalk.ChannelTalkRoomID plaza = new ChannelTalk.ChannelTalkRoomID();
        plaza.setRoomTag("plaza");
        Map<String, Object> args = new HashMap<>();
        args.put("channelTalkRoomID", plaza);
        game.print("ChannelTalk.execute(JOIN) = " + ChannelTalk.execute(ChannelTalk.Action.JOIN, args));
        step(game, "ChannelTalk event 1");
        Talk.TalkMessage message = new Talk.TalkMessage();
        message.setPayload("Hello, plaza!");
        args.put("channelTalkRoomID", game.channel);
        args.put("talkMessage", message);
        game.print("ChannelTalk.execute(SEND_MESSAGE) = " + ChannelTalk.execute(ChannelTalk.Action.SEND_MESSAGE, args));
        step(game, "ChannelTalk event 5");
    }

    /** Waits until the game printed a line that starts so. */
    static void step(GameActivity game, String expected) {
        assertTrue("no \"" + expected + "\" in " + game.lines,
                StandIns.waitFor(() -> game.lines.stream().anyMatch(line -> line.startsWith(expected))));
    }
}
