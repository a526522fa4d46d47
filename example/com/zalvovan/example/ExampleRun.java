/*
 * Drives GameActivity through the SDK under Robolectric, starting with a session, then talk, a
 * channel, a crash report and the review. StandIns.start() and CrashCollectorStandIn.start() are
 * called before the activity is built, and building it is what calls Session.create. Each SDK
 * call's return value is printed, and step then blocks until the listener line that the call
 * should cause appears in game.lines. Each later step uses state left by an earlier one: the talk
 * room ID from CREATE, and the channel ID set by the JOINED listener.
 */
package com.zalvovan.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zalvovan.ChannelTalk;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.CrashCollectorStandIn;
import standin.ReviewServerStandIn;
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
        CrashCollectorStandIn crashCollector = CrashCollectorStandIn.start();
        // setup() takes the Activity through create, start and resume, so onCreate has set the
        // listeners and called Session.create before this returns.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The prefix includes the printed argument map, so it must match exactly what the listener
        // prints, including the order of the map's entries.
        step(game, "TalkSession event 5 {reason=0, state=2}");
        game.print("TalkSession.execute(GET_TALK_SESSION_STATE) = "
                + TalkSession.execute(TalkSession.Action.GET_TALK_SESSION_STATE, new HashMap<>()));

        // connect talk, create a room and send a message to it
        game.print("TalkSession.execute(CONNECT) = " + TalkSession.execute(TalkSession.Action.CONNECT, new HashMap<>()));
        // The trailing space keeps this prefix from matching event ids such as 10 or 12, which
        // also begin with 1.
        step(game, "TalkSession event 1 ");
        Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
        talkRoomID.setRoomTag("example-hall");
        Talk.TalkRoom talkRoom = new Talk.TalkRoom();
        talkRoom.setTalkRoomID(talkRoomID);
        talkRoom.setRoomName("Example hall");
        // Talk.execute reads its arguments from the map by key, here the single key "talkRoom".
        game.print("Talk.execute(CREATE) = " + Talk.execute(Talk.Action.CREATE, Collections.singletonMap("talkRoom", talkRoom)));
        step(game, "Talk event 1 ");
        Map<String, Object> send = new HashMap<>();
        // This is the same TalkRoomID object the room was created with, so the message is
        // addressed to that room.
        send.put("talkRoomID", talkRoomID);
        Talk.TalkMessage talkMessage = new Talk.TalkMessage();
        talkMessage.setPayload("Hello, hall!");
        send.put("talkMessage", talkMessage);
        game.print("Talk.execute(SEND_MESSAGE) = " + Talk.execute(Talk.Action.SEND_MESSAGE, send));
        step(game, "Talk event 7 ");

        // join a channel and send a channel message
        ChannelTalk.ChannelTalkRoomID plaza = new ChannelTalk.ChannelTalkRoomID();
        plaza.setRoomTag("plaza");
        Map<String, Object> args = new HashMap<>();
        args.put("channelTalkRoomID", plaza);
        game.print("ChannelTalk.execute(JOIN) = " + ChannelTalk.execute(ChannelTalk.Action.JOIN, args));
        step(game, "ChannelTalk event 1");
        Talk.TalkMessage message = new Talk.TalkMessage();
        message.setPayload("Hello, plaza!");
        // game.channel is set by the listener before it prints the JOINED line, so once step has
        // seen that line it holds the room ID from the event. The same args map is reused, and
        // this put replaces the plaza ID under that key.
        args.put("channelTalkRoomID", game.channel);
        args.put("talkMessage", message);
        game.print("ChannelTalk.execute(SEND_MESSAGE) = " + ChannelTalk.execute(ChannelTalk.Action.SEND_MESSAGE, args));
        step(game, "ChannelTalk event 5");

        CrashReporter.logHandledException(new IllegalStateException("example handled exception"));
        // Blocks until a post to /crash/report containing this message arrives, and returns it
        // with its headers and body.
        CrashCollectorStandIn.Post report = crashCollector.await("/crash/report", "example handled exception");
        crashCollector.stop();
        // split(":\n")[0] keeps only the text before the first colon and newline; for example
        // "a:\nb" gives "a".
        game.print("crash collector got a report of type " + report.headers.get("Crash-Type") + ": "
                + new JSONObject(report.body).getString("exceptionName").split(":\n")[0]);

        // Show the review; the market app is the device's, so the package manager is told of one.
        ReviewServerStandIn review = ReviewServerStandIn.start();
        // Robolectric's package manager resolves nothing unless told to, so a ResolveInfo is added
        // for the market view intent that uses review.googlePackage.
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "Market";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + review.googlePackage)), market);
        game.showReview();
        // Passes once GameReview calls onOpened on the listener given in showReview.
        step(game, "GameReview onOpened");
    }

    /** Waits until the game printed a line that starts so. */
    static void step(GameActivity game, String expected) {
        // On timeout the assertion message lists every line printed so far. The stream runs over a
        // snapshot of the CopyOnWriteArrayList, so listener threads can keep adding lines while it
        // is checked.
        assertTrue("no \"" + expected + "\" in " + game.lines,
                StandIns.waitFor(() -> game.lines.stream().anyMatch(line -> line.startsWith(expected))));
    }
}
