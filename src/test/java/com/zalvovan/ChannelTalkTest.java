/*
 * Runs the channel, world and block-user flows of the talk kits against StandIns.chat, driving
 * this client through the kits' execute calls and a second signed-in OtherDevice through raw
 * requests. Every listener writes its event's args into one shared map under a "kind id" key.
 * await polls that map and removes the entry it returns, so a test can wait for the same event
 * twice in a row. start registers the three listeners after TestSession.connect and before the
 * other device signs in, and close releases that device after each test.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.talk.nano.BlockUserReq;
import com.zalvovan.talk.nano.ChannelChatNtf;
import com.zalvovan.talk.nano.ChannelChatReq;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.JoinChannelReq;
import com.zalvovan.talk.nano.LeaveChannelReq;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.SignInReq;
import com.zalvovan.talk.nano.UnblockUserReq;
import com.zalvovan.talk.nano.UserInfo;
import com.zalvovan.talk.nano.WorldChatNtf;
import com.zalvovan.talk.nano.WorldChatReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.OtherDevice;
import standin.StandIns;

/**
 * Robolectric supplies the Android classes, such as the Activity that TestSession.connect returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTalkTest {

    /** The last args of each event, by "channel 1", "world 2", "configuration 7" ... */
    private final Map<String, Map<String, Object>> events = new ConcurrentHashMap<>();
    /**
     * Kept for its device ID, which blockAndUnblock reuses to open a second session of this same
     * player.
     */
    private Activity activity;
    /**
     * A second device with its own device ID and the same game code; world messages from it carry
     * its playerID.
     */
    private OtherDevice other;

    @Before
    public void start() throws Exception {
        activity = TestSession.connect();
        ChannelTalk.setChannelTalkListener((id, args) -> events.put("channel " + id, args));
        WorldTalk.setWorldTalkListener((id, args) -> events.put("world " + id, args));
        TalkConfiguration.setTalkConfigurationListener((id, args) -> events.put("configuration " + id, args));
        other = TestSession.signedIn(new OtherDevice("channel-test-other", Configuration.getGameCode()));
    }

    @After
    public void close() throws Exception {
        // Closes the device that start signed in, so each test gets a fresh one.
        other.close();
    }

    /**
     * On timeout, the assertion message prints every event still held, to show what arrived
     * instead. Removing the entry lets a later await on the same key wait for a new event, as the
     * two leaves at the end of channelTalk need.
     */
    private Map<String, Object> await(String event) {
        assertTrue("no " + event + " in " + events, StandIns.waitFor(() -> events.containsKey(event)));
        return events.remove(event);
    }

    /**
     * Builds the wire ChannelID the other device needs from a client room ID by copying its tag
     * and number. Pass the room returned by the join, because that room carries the assigned
     * number (1 here).
     */
    private static ChannelID channelId(ChannelTalk.ChannelTalkRoomID room) {
        ChannelID id = new ChannelID();
        id.channelName = room.getRoomTag();
        id.channelNo = room.getChannelNumber();
        return id;
    }

    /** T19-T22: join (a number assigned), others join, messages both ways, others leave, joined channels, leave. */
    @Test
    public void channelTalk() throws Exception {
        // plaza has only a tag; the join assigns the number, and event 1 hands back a room ID
        // whose number is 1.
        ChannelTalk.ChannelTalkRoomID plaza = new ChannelTalk.ChannelTalkRoomID();
        plaza.setRoomTag("plaza");
        assertEquals(1, ChannelTalk.execute(ChannelTalk.Action.JOIN, TestSession.args("channelTalkRoomID", plaza)));
        ChannelTalk.ChannelTalkRoomID joined = (ChannelTalk.ChannelTalkRoomID) await("channel 1").get("channelTalkRoomID");
        assertEquals(1, joined.getChannelNumber());

        JoinChannelReq join = new JoinChannelReq();
        join.channelId = channelId(joined);
        // The other device joins the same tag and number, so this client gets event 2 naming
        // "plaza".
        other.send(5000, join);
        assertEquals("plaza", ((ChannelTalk.ChannelTalkRoomID) await("channel 2").get("channelTalkRoomID")).getRoomTag());

        // A positive return only means the send was accepted; the outcome comes as the result in
        // event 5, and the other device reads the payload from its ChannelChatNtf.
        assertTrue(ChannelTalk.execute(ChannelTalk.Action.SEND_MESSAGE, TestSession.args("channelTalkRoomID", joined, "talkMessage", TestSession.message("hi plaza"))) > 0);
        assertTrue(((Result) await("channel 5").get("result")).isSuccess());
        assertEquals("hi plaza", ChannelChatNtf.parseFrom(other.receive(5022).payload).message.payload);

        ChannelChatReq chat = new ChannelChatReq();
        chat.channelId = channelId(joined);
        chat.message = TestSession.nanoMessage("hello back");
        // A chat from the other device comes back to this client as event 6, with the payload
        // unchanged.
        other.send(5020, chat);
        assertEquals("hello back", ((Talk.TalkMessage) await("channel 6").get("talkMessage")).getPayload());

        LeaveChannelReq leave = new LeaveChannelReq();
        leave.channelId = channelId(joined);
        // The other device leaving gives event 4; only its arrival is checked.
        other.send(5010, leave);
        await("channel 4");

        assertTrue(ChannelTalk.execute(ChannelTalk.Action.REQUEST_JOINED_CHANNEL_TALK_ROOMS, new HashMap<>()) > 0);
        // The first listed room must print the same as joined; the two are compared by toString.
        assertEquals(joined.toString(), ((List<?>) await("channel 7").get("channelTalkRoomIDList")).get(0).toString());

        // The first leave succeeds. Leaving the same room again still answers with event 3, but
        // its result carries detail code 10210; the second call's return is not checked.
        assertEquals(1, ChannelTalk.execute(ChannelTalk.Action.LEAVE, TestSession.args("channelTalkRoomID", joined)));
        assertTrue(((Result) await("channel 3").get("result")).isSuccess());
        ChannelTalk.execute(ChannelTalk.Action.LEAVE, TestSession.args("channelTalkRoomID", joined));
        assertEquals(10210, ((Result) await("channel 3").get("result")).getDetailCode());
    }

    /** T23: a world message goes to every signed-in session; another's comes back as event 2. */
    @Test
    public void worldTalk() throws Exception {
        // The send's result comes as world event 1, and the other signed-in device receives the
        // same payload in a WorldChatNtf.
        assertTrue(WorldTalk.execute(WorldTalk.Action.SEND_MESSAGE, TestSession.args("talkMessage", TestSession.message("hello world"))) > 0);
        assertTrue(((Result) await("world 1").get("result")).isSuccess());
        assertEquals("hello world", WorldChatNtf.parseFrom(other.receive(8012).payload).message.payload);

        WorldChatReq chat = new WorldChatReq();
        chat.message = TestSession.nanoMessage("hello from afar");
        other.send(8010, chat);
        Talk.TalkMessage received = (Talk.TalkMessage) await("world 2").get("talkMessage");
        // The sender's playerID on the received message must be the other device's.
        assertEquals(other.playerID, received.getUser().getPlayerID());
    }

    /**
     * Sends payload from the other device and returns the message as this client received it, so
     * callers can read its sender and its blocked flag.
     */
    private Talk.TalkMessage worldMessageFromOther(String payload) throws Exception {
        WorldChatReq chat = new WorldChatReq();
        chat.message = TestSession.nanoMessage(payload);
        other.send(8010, chat);
        return (Talk.TalkMessage) await("world 2").get("talkMessage");
    }

    /** T26-T28: a blocked user's messages are marked blocked until unblocked; history and blocked users kept; the other session of the same user is told. */
    @Test
    public void blockAndUnblock() throws Exception {
        // The user to block is taken from a received message, so it carries the other device's
        // playerID.
        Talk.TalkUser user = worldMessageFromOther("before").getUser();
        assertEquals(1, TalkConfiguration.execute(TalkConfiguration.Action.BLOCK_USER, TestSession.args("talkUser", user)));
        assertTrue(((Result) await("configuration 7").get("result")).isSuccess());
        // Messages from a blocked user still arrive, but marked blocked.
        assertTrue(worldMessageFromOther("while blocked").isBlocked());
        TalkConfiguration.execute(TalkConfiguration.Action.GET_BLOCK_USERS, new HashMap<>());
        // Event 12 lists the blocked users; the first one must be the user just blocked.
        assertEquals(user.getPlayerID(), ((Talk.TalkUser) ((List<?>) await("configuration 12").get("talkUserList")).get(0)).getPlayerID());

        assertEquals(1, TalkConfiguration.execute(TalkConfiguration.Action.UNBLOCK_USER, TestSession.args("talkUser", user)));
        assertTrue(((Result) await("configuration 9").get("result")).isSuccess());
        // After the unblock, the next message from the same user is no longer marked.
        assertFalse(worldMessageFromOther("after").isBlocked());
        TalkConfiguration.execute(TalkConfiguration.Action.GET_BLOCK_HISTORIES, TestSession.args("talkUser", user));
        TalkConfiguration.BlockHistory history = (TalkConfiguration.BlockHistory) ((List<?>) await("configuration 11").get("blockHistoryList")).get(0);
        // The history entry keeps both times, and the unblock is no earlier than the block.
        assertTrue(history.getUnblockTimestamp() >= history.getBlockTimestamp());
        TalkConfiguration.execute(TalkConfiguration.Action.GET_BLOCK_USERS, new HashMap<>());
        assertTrue(((List<?>) await("configuration 12").get("talkUserList")).isEmpty());
        // Unblocking a user who is not blocked answers event 9 with detail code 10501 rather than
        // success.
        TalkConfiguration.execute(TalkConfiguration.Action.UNBLOCK_USER, TestSession.args("talkUser", user));
        assertEquals(10501, ((Result) await("configuration 9").get("result")).getDetailCode());

        // The same device ID as this client's activity opens another session of the same player.
        // Blocks and unblocks sent from it reach this client as events 8 and 10.
        OtherDevice twin = TestSession.signedIn(new OtherDevice(SessionImpl.getDeviceID(activity), Configuration.getGameCode()));
        UserInfo blocked = new UserInfo();
        blocked.gpid = "someone";
        BlockUserReq block = new BlockUserReq();
        block.user = blocked;
        twin.send(9000, block);
        assertEquals("someone", ((TalkConfiguration.BlockHistory) await("configuration 8").get("blockHistory")).getTalkUser().getPlayerID());
        UnblockUserReq unblock = new UnblockUserReq();
        unblock.user = blocked;
        twin.send(9003, unblock);
        await("configuration 10");
        twin.close();
    }

    /** T26: once the server's block history is empty, the next talk sign-in leaves no one blocked. */
    @Test
    public void emptyBlockHistoryUnblocks() throws Exception {
        // Blocks the other user, then empties this player's block history in StandIns.chat and
        // reconnects the talk session. The next message must arrive unblocked, so the blocked set
        // is rebuilt from that history at talk sign-in.
        Talk.TalkUser user = worldMessageFromOther("before").getUser();
        TalkConfiguration.execute(TalkConfiguration.Action.BLOCK_USER, TestSession.args("talkUser", user));
        assertTrue(((Result) await("configuration 7").get("result")).isSuccess());
        assertTrue(worldMessageFromOther("while blocked").isBlocked());

        StandIns.chat.users.get(SessionImpl.getInstance().getPlayerID()).blockHistory.clear();
        assertEquals(1, TalkSession.execute(TalkSession.Action.DISCONNECT, new HashMap<>()));
        // Disconnect and connect finish asynchronously, so the state is polled: 2 once
        // disconnected, 3 once connected again.
        assertTrue(StandIns.waitFor(() -> TalkSession.execute(TalkSession.Action.GET_TALK_SESSION_STATE, new HashMap<>()) == 2));
        assertEquals(1, TalkSession.execute(TalkSession.Action.CONNECT, new HashMap<>()));
        assertTrue(StandIns.waitFor(() -> TalkSession.execute(TalkSession.Action.GET_TALK_SESSION_STATE, new HashMap<>()) == 3));
        assertFalse(worldMessageFromOther("history gone").isBlocked());
    }
}
