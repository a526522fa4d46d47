/*
 * Exercises the spam-policy actions of TalkConfiguration. Each action is started with execute, and
 * its result comes back through the listener set before each test into a map keyed by action id,
 * which the helpers wait on. Both tests also read and overwrite the persisted JSON directly
 * through a newly made TalkDataHelper. They then start a new session and check that it loads what
 * the store holds.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.talk.TalkDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class TalkConfigurationTest {

    /**
     * Results by action id; a concurrent map because the listener may fill it from another thread
     * while the test thread polls it through StandIns.waitFor.
     */
    private final Map<Integer, Map<String, Object>> events = new ConcurrentHashMap<>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = TestSession.start();
        // Each result replaces any earlier one under the same id, so only the latest result per
        // action is kept.
        TalkConfiguration.setTalkConfigurationListener((id, args) -> events.put(id, args));
    }

    private Map<String, Object> execute(int action, Map<String, Object> args) {
        // Drops any earlier result for this action first, so the wait below cannot be satisfied by
        // a stale entry.
        events.remove(action);
        // The action counts as started only when execute returns 1.
        assertEquals(1, TalkConfiguration.execute(action, args));
        assertTrue(StandIns.waitFor(() -> events.containsKey(action)));
        return events.get(action);
    }

    /** What the store holds under the key, read through a newly opened store. */
    private String stored(String key) {
        AtomicReference<Object> value = new AtomicReference<>();
        // String.valueOf turns a missing value into the text "null", so the wait ends once the
        // callback runs even when the key holds nothing.
        new TalkDataHelper(activity).get(key, params -> value.set(String.valueOf(params.get("value"))));
        assertTrue(StandIns.waitFor(() -> value.get() != null));
        return (String) value.get();
    }

    private void store(String key, String value) {
        AtomicReference<Object> done = new AtomicReference<>();
        // Blocks until the callback reports a non-null result; the result itself is not checked.
        new TalkDataHelper(activity).update(key, value, params -> done.set(params.get("result")));
        assertTrue(StandIns.waitFor(() -> done.get() != null));
    }

    /** T24: policies set, removed and got; the store keeps them, and a new session loads them. */
    @Test
    public void spamPolicies() throws Exception {
        Map<String, Object> args = new HashMap<>();
        // Three policies go in, but the result checked below lists only the one numbered 0.
        args.put("spamPolicyList", Arrays.asList(new TalkConfiguration.SpamPolicy(31, 5, 2),
                new TalkConfiguration.SpamPolicy(33, 5, 2), new TalkConfiguration.SpamPolicy(0, 5, 2)));
        assertEquals("[SpamPolicy{policyNumber=0, sec=5, count=2}]",
                execute(TalkConfiguration.Action.SET_SPAM_POLICIES, args).get("spamPolicyList").toString());
        // The same map is reused, so the policy list stays in it beside the numbers to remove.
        args.put("policyNumberList", Collections.singletonList(33));
        execute(TalkConfiguration.Action.REMOVE_SPAM_POLICIES, args);
        String policies = execute(TalkConfiguration.Action.GET_SPAM_POLICIES, null).get("spamPolicyList").toString();
        assertTrue(policies.contains("policyNumber=31, sec=5, count=2"));
        assertFalse(policies.contains("policyNumber=33"));

        // The stored JSON uses capitalised keys (PolicyNumber, Sec, Count), unlike the toString
        // form checked above.
        assertTrue(stored("spamPolicies").contains("{\"PolicyNumber\":31,\"Sec\":5,\"Count\":2}"));
        assertFalse(stored("spamPolicies").contains("\"PolicyNumber\":33"));
        // Overwrites the store with policy 32 alone; waitFor retries the GET because the new
        // session may load the store after start returns.
        store("spamPolicies", "[{\"PolicyNumber\":32,\"Sec\":7,\"Count\":4}]");
        TestSession.start();
        assertTrue(StandIns.waitFor(() -> execute(TalkConfiguration.Action.GET_SPAM_POLICIES, null)
                .get("spamPolicyList").toString().contains("policyNumber=32, sec=7, count=4")));
    }

    /** T25: policies applied to and released from rooms; the store keeps them, and a new session loads them. */
    @Test
    public void spamPolicyToRoom() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("talk", 4);
        args.put("roomTagMapOfTalk", Collections.singletonMap("guild", 3));
        args.put("roomTypeMapOfTalk", Collections.singletonMap(-1, 3));
        // Both a tag map and a type map go in, yet the result map carries only roomTypeMapOfTalk,
        // here {-1=3}.
        assertEquals("{roomTypeMapOfTalk={-1=3}}", execute(TalkConfiguration.Action.APPLY_SPAM_POLICY_TO_ROOM, args).toString());
        Map<String, Object> applied = execute(TalkConfiguration.Action.GET_SPAM_POLICY_TO_ROOM, null);
        assertEquals(4, applied.get("talk"));
        assertEquals(3, ((Map<?, ?>) applied.get("roomTagMapOfTalk")).get("guild"));
        assertTrue(stored("spamPolicyToRoom").contains("\"talkSpamPolicyNumber\":4"));
        assertTrue(stored("spamPolicyToRoom").contains("{\"guild\":3}"));

        // Started directly and its listener result not awaited; the test instead polls the store
        // until the tag is gone, opening a new helper on each poll.
        assertEquals(1, TalkConfiguration.execute(TalkConfiguration.Action.RELEASE_SPAM_POLICY_TO_ROOM,
                Collections.singletonMap("talkRoomTagList", Collections.singletonList("guild"))));
        assertTrue(StandIns.waitFor(() -> !stored("spamPolicyToRoom").contains("guild")));
        assertFalse(((Map<?, ?>) execute(TalkConfiguration.Action.GET_SPAM_POLICY_TO_ROOM, null).get("roomTagMapOfTalk")).containsKey("guild"));

        // The maps are stored as arrays of one-entry objects, with the room type as the string
        // "5"; it comes back below as the integer key 5.
        store("spamPolicyToRoom", "{\"worldTalkSpamPolicyNumber\":0,\"talkSpamPolicyNumber\":7,\"channelTalkSpamPolicyNumber\":0,"
                + "\"channelTalkRoomTagSpamPolicyMap\":[],\"talkRoomTagSpamPolicyMap\":[{\"hall\":2}],\"talkRoomTypeSpamPolicyMap\":[{\"5\":6}]}");
        TestSession.start();
        assertTrue(StandIns.waitFor(() -> execute(TalkConfiguration.Action.GET_SPAM_POLICY_TO_ROOM, null)
                .toString().contains("talk=7")));
        Map<String, Object> loaded = execute(TalkConfiguration.Action.GET_SPAM_POLICY_TO_ROOM, null);
        assertEquals(2, ((Map<?, ?>) loaded.get("roomTagMapOfTalk")).get("hall"));
        assertEquals(6, ((Map<?, ?>) loaded.get("roomTypeMapOfTalk")).get(5));
    }
}
