package com.zalvovan.talk;

import android.text.TextUtils;
import android.util.SparseArray;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.core.nano.SessionProperty;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.UserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Validates Talk requests from a parameter map, records each one under a fresh sequence, and hands
 * it to TalkSender. Handlers return a negative code when validation fails.
 */
public class TalkManager extends TCPSession implements ITCPSession {
    private TalkMessageHelper talkMessageHelper;
    private String TAG = TalkManager.class.getCanonicalName();
    private final TalkSender talkSender = new TalkSender();
    private final TalkProhibitedWords talkProhibitedWords = new TalkProhibitedWords();
    /**
     * Spam policies keyed by policy number. The maps below map a room tag, or a room type, to one
     * of these numbers.
     */
    private SparseArray<TalkConfiguration.SpamPolicy> spamPolicySparseArray = new SparseArray<>();
    /**
     * 0 means no default spam policy for Talk messages.
     */
    private int talkSpamPolicyNumber = 0;
    /**
     * 0 means no default spam policy for channel messages.
     */
    private int channelTalkSpamPolicyNumber = 0;
    private Map<String, Integer> channelTalkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    private Map<String, Integer> talkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    private Map<Integer, Integer> talkRoomTypeSpamPolicyMap = new ConcurrentHashMap<>();
    private Map<Long, Map<String, Object>> requestTalkMessages = new HashMap<>();

    // Dispatches a Talk action number to its handler; unknown actions return -999.
    public int executeTalk(int actionNumber, Map<String, Object> params) {
        int errorCode = -999;
        switch (actionNumber) {
            case 1:
                errorCode = create(params, actionNumber);
                break;
            case 3:
                errorCode = join(params, actionNumber);
                break;
            case 5:
                errorCode = leave(params, actionNumber);
                break;
            case 7:
                errorCode = sendTalkMessage(params, actionNumber);
                break;
            case 10:
                errorCode = requestJoinedTalkRooms(params, actionNumber);
                break;
            case 11:
                errorCode = requestTalkRoomDetails(params, actionNumber);
                break;
            case 12:
                errorCode = requestTalkMessages(params, actionNumber);
                break;
            case 13:
                errorCode = modifyTalkRoomDetails(params, actionNumber);
                break;
            case 15:
                errorCode = modifyMyInfo(params, actionNumber);
                break;
            case 16:
                errorCode = invite(params, actionNumber);
                break;
            case 18:
                errorCode = respond(params, actionNumber);
                break;
            case 20:
                errorCode = searchMessage(params, actionNumber);
                break;
        }
        return errorCode;
    }

    /**
     * Same validation and codes as sendTalkMessage up to -6; -7 is the room-tag spam policy and -8
     * the channel default.
     */
    private int sendChannelTalkMessage(Map<String, Object> params, int actionNumber) {
        int sequence;

        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = getChannelTalkRoomID(params);
        Talk.TalkMessage talkMessage = getTalkMessage(params);
        Boolean toChannelSet = getToChannelSet(params);

        if (channelTalkRoomID == null) {
            Log.w(TAG, "'channelTalkRoomID' is null.");
            sequence = -1;
        } else if (TextUtils.isEmpty(channelTalkRoomID.getRoomTag())) {
            Log.w(TAG, "'channelTalkRoomID.roomTag' is null or empty");
            sequence = -2;
        } else if (talkMessage == null) {
            Log.w(TAG, "'talkMessage' is null.");
            sequence = -3;
        } else {
            String payload = talkMessage.getPayload();
            if (TextUtils.isEmpty(payload)) {
                Log.w(TAG, "'payload' is null or empty");
                sequence = -4;
            } else if (!TextUtils.isEmpty(payload) && 4000 < payload.length()) {
                Log.w(TAG, "MESSAGE_TOO_LONG");
                sequence = -5;
            } else if (rejectAPI()) {
                Log.w(TAG, "Not authenticated");
                sequence = -6;
            } else {
                // A room tag with its own mapping always overrides the channel default, even when
                // the mapped policy number is not in spamPolicySparseArray; then the message goes
                // out unchecked.
                if (channelTalkRoomTagSpamPolicyMap.containsKey(channelTalkRoomID.getRoomTag())) {
                    int spamPolicyNumber = channelTalkRoomTagSpamPolicyMap.get(channelTalkRoomID.getRoomTag());
                    if (spamPolicySparseArray.indexOfKey(spamPolicyNumber) > -1) {
                        TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(spamPolicyNumber);
                        // A false return from add() rejects the send with -7. Nothing is sent and
                        // no sequence is taken.
                        if (!spamPolicy.add()) {
                            Log.w(TAG, "SpamPolicy");
                            return -7;
                        }
                    } else {
                        Log.w(TAG, "SpamPolicy not found");
                    }
                } else {
                    if (channelTalkSpamPolicyNumber != 0 && spamPolicySparseArray.indexOfKey(channelTalkSpamPolicyNumber) > -1) {
                        TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(channelTalkSpamPolicyNumber);
                        if (spamPolicy != null) {
                            boolean canSend = spamPolicy.add();
                            if (!canSend) {
                                Log.w(TAG, "SpamPolicy");
                                return -8;
                            }
                        } else {
                            Log.w(TAG, "SpamPolicy not found");
                        }
                    }
                }

                SessionProperty[] sessionProperties = getPropertyArray(params);
                long seq = getSequence();

                // Only plain messages (message type 0, content type 0) pass through the
                // prohibited-words filter. The payload is replaced in place on the caller's
                // TalkMessage object.
                if (talkMessage.getMessageType() == 0
                        && talkMessage.getContentType() == 0
                        && !TextUtils.isEmpty(payload)) {
                    String convertedPayload = talkProhibitedWords.convert(payload, talkMessage.getLang());
                    // equalsIgnoreCase means a conversion that changes only letter case is
                    // dropped, so the original payload is kept and originPayload stays unset.
                    if (!payload.equalsIgnoreCase(convertedPayload)) {
                        talkMessage.setOriginPayload(payload);
                        talkMessage.setPayload(convertedPayload);
                    }
                }

                // The request is stored under seq before it is sent, so the entry is in place
                // before any reply to seq can arrive. Channel messages are stored with 2, the
                // other Talk requests with 3.
                insertRequestInfoMap(2, actionNumber, seq, params);
                talkSender.channelChatReq(channelTalkRoomID, talkMessage, toChannelSet, sessionProperties, seq);

                // The long sequence is narrowed to int; only its low 32 bits are returned.
                sequence = (int) seq;
            }
        }

        return sequence;
    }

    /**
     * Codes: -1 no room ID, -2 empty room tag, -3 no message, -4 empty payload, -5 payload over
     * 4000, -6 not authenticated, -7/-8/-9 rejected by the room-tag, room-type or default spam
     * policy. Otherwise returns the request sequence.
     */
    private int sendTalkMessage(Map<String, Object> params, int actionNumber) {
        int sequence;

        Talk.TalkRoomID talkRoomID = getTalkRoomID(params);
        Talk.TalkMessage talkMessage = getTalkMessage(params);
        // optional
        boolean isProhibitedWordsFilter = true;
        String pushHeader = "";
        int ttl = 0;
        Integer roomType = null;
        if (params != null) {
            if (params.containsKey("roomType") == true) {
                try {
                    Object obj = params.get("roomType");
                    if (obj != null) {
                        // Casting Object to int needs an Integer; a Long or String throws
                        // ClassCastException, the warning is logged and the default is kept. The
                        // other optional parameters below behave the same way.
                        roomType = (int) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "roomType is not int");
                }
            }
            if (params.containsKey("isProhibitedWordsFilter") == true) {
                try {
                    Object obj = params.get("isProhibitedWordsFilter");
                    if (obj != null) {
                        isProhibitedWordsFilter = (boolean) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "isProhibitedWordsFilter is not boolean");
                }
            }

            if (params.containsKey("pushHeader") == true) {
                try {
                    Object obj = params.get("pushHeader");
                    if (obj != null) {
                        pushHeader = (String) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "pushHeader is not String");
                }
            }
            if (params.containsKey("ttl") == true) {
                try {
                    Object obj = params.get("ttl");
                    if (obj != null) {
                        ttl = (int) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "ttl is not int");
                }
            }
        }

        if (talkRoomID == null) {
            Log.w(TAG, "talkRoomID' is null");
            sequence = -1;
        } else if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            Log.w(TAG, "talkRoomID.roomTag' is null or empty");
            sequence = -2;
        } else if (talkMessage == null) {
            Log.w(TAG, "'talkMessage' is null.");
            sequence = -3;
        } else {
            String payload = talkMessage.getPayload();
            if (TextUtils.isEmpty(payload)) {
                Log.w(TAG, "'payload' is null or empty");
                sequence = -4;
            } else if (!TextUtils.isEmpty(payload) && 4000 < payload.length()) {
                Log.w(TAG, "MESSAGE_TOO_LONG");
                sequence = -5;
            } else if (rejectAPI()) {
                Log.w(TAG, "Not authenticated");
                sequence = -6;
            } else {
                // Precedence is room-tag policy, then room-type policy, then the default policy. A
                // tag mapped to a policy number missing from spamPolicySparseArray logs and sends
                // with no limit; it does not fall back to the room-type or default policy.
                if (talkRoomTagSpamPolicyMap.containsKey(talkRoomID.getRoomTag())) {
                    int spamPolicyNumber = talkRoomTagSpamPolicyMap.get(talkRoomID.getRoomTag());
                    if (spamPolicySparseArray.indexOfKey(spamPolicyNumber) > -1) {
                        TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(spamPolicyNumber);
                        if (!spamPolicy.add()) {
                            Log.w(TAG, "SpamPolicy(RoomTag): " + spamPolicy);
                            return -7;
                        }
                    } else {
                        Log.w(TAG, "SpamPolicy not found");
                    }
                } else if (roomType != null && talkRoomTypeSpamPolicyMap.containsKey(roomType)) {
                    int spamPolicyNumber = (int) talkRoomTypeSpamPolicyMap.get(roomType);
                    if (spamPolicySparseArray.indexOfKey(spamPolicyNumber) > -1) {
                        TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(spamPolicyNumber);
                        if (!spamPolicy.add()) {
                            Log.w(TAG, "SpamPolicy(RoomType): " + spamPolicy);
                            return -8;
                        }
                    } else {
                        Log.w(TAG, "SpamPolicy not found");
                    }
                } else {
                    // A default policy number of 0 means no default policy, so the message is sent
                    // without any spam check.
                    if (talkSpamPolicyNumber != 0 && spamPolicySparseArray.indexOfKey(talkSpamPolicyNumber) > -1) {
                        TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(talkSpamPolicyNumber);
                        if (spamPolicy != null) {
                            boolean canSend = spamPolicy.add();
                            if (!canSend) {
                                Log.w(TAG, "SpamPolicy(Talk): " + spamPolicy);
                                return -9;
                            }
                        } else {
                            Log.w(TAG, "SpamPolicy not found");
                        }
                    }
                }

                long seq = getSequence();

                // The caller can turn the filter off with isProhibitedWordsFilter=false; it
                // defaults to on.
                if (isProhibitedWordsFilter
                        && talkMessage.getMessageType() == 0
                        && talkMessage.getContentType() == 0
                        && !TextUtils.isEmpty(payload)) {
                    String convertedPayload = talkProhibitedWords.convert(payload, talkMessage.getLang());
                    if (!payload.equalsIgnoreCase(convertedPayload)) {
                        talkMessage.setOriginPayload(payload);
                        talkMessage.setPayload(convertedPayload);
                    }
                }

                insertRequestInfoMap(3, actionNumber, seq, params);
                talkSender.chatReq(talkRoomID, talkMessage, pushHeader, ttl, seq);

                sequence = (int) seq;
            }
        }

        return sequence;
    }

    /**
     * Codes: -1 no room ID, -2 empty room tag, -3 not authenticated; otherwise the request
     * sequence.
     */
    private int requestTalkMessages(Map<String, Object> params, int actionNumber) {
        int sequence;

        Talk.TalkRoomID talkRoomID = getTalkRoomID(params);
        // optional
        long index = 0L;
        int count = 0;
        boolean forwardOrder = false;
        boolean originMessage = false;

        if (params != null) {
            if (params.containsKey("index")) {
                try {
                    Object obj = params.get("index");
                    if (obj != null) {
                        // The cast needs a Long; an Integer value throws ClassCastException and
                        // index stays 0, which routes the request to the direct server path.
                        index = (long) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "index is not long");
                }
            }

            if (params.containsKey("count")) {
                try {
                    Object obj = params.get("count");
                    if (obj != null) {
                        count = (int) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "index is not int");
                }
            }

            if (params.containsKey("forwardOrder")) {
                try {
                    Object obj = params.get("forwardOrder");
                    if (obj != null) {
                        forwardOrder = (boolean) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "forwardOrder is not boolean");
                }
            }

            if (params.containsKey("originMessage")) {
                try {
                    Object obj = params.get("originMessage");
                    if (obj != null) {
                        originMessage = (boolean) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "originMessage is not boolean");
                }
            }
        }

        if (talkRoomID == null) {
            Log.w(TAG, "talkRoomID' is null");
            sequence = -1;
        } else if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            Log.w(TAG, "'talkRoomID.roomTag' is null or empty.");
            sequence = -2;
        } else if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            sequence = -3;
        } else {
            long seq = getSequence();

            insertRequestInfoMap(3, actionNumber, seq, params);

            // With no positive start index the request goes straight to the sender and count is
            // passed as given, even 0. With a positive index, count defaults and is capped before
            // the helper reads.
            if (index <= 0) {
                // no start index: ask the server directly
                talkSender.getMessagesReq(talkRoomID, index, count, forwardOrder, originMessage, seq);
            } else {
                // index is at least 1
                if (index <= 0) {
                    index = 1;
                }
                // For example count 0 becomes 10 and count 80 becomes 50; 1 to 50 pass through
                // unchanged.
                if (count <= 0) {
                    count = 10;
                }
                // read at most 50 messages at once
                if (50 < count) {
                    count = 50;
                }
                talkMessageHelper.readMessage(talkRoomID, index, count, forwardOrder, originMessage, true, seq);
            }

            sequence = (int) seq;
        }

        return sequence;
    }

    private int requestJoinedTalkRooms(Map<String, Object> params, int actionNumber) {
        // optional(default)
        int roomType = 0;
        boolean byPlayerID = false;

        if (params != null) {
            if (params.containsKey("roomType")) {
                try {
                    Object obj = params.get("roomType");
                    if (obj != null) {
                        roomType = (int) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "index is not int");
                }
            }
            if (params.containsKey("byPlayerID")) {
                try {
                    Object obj = params.get("byPlayerID");
                    if (obj != null) {
                        byPlayerID = (boolean) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "byPlayerID is not boolean");
                }
            }
        }

        int sequence;
        // Only negative room types are rejected; 0 is the default when roomType is absent or not
        // an Integer.
        if (roomType < 0) {
            Log.w(TAG, "roomType is must be > -1");
            sequence = -1;
        } else if (rejectAPI()) {
            sequence = -2;
        } else {
            long seq = getSequence();
            insertRequestInfoMap(3, actionNumber, seq, params);

            talkSender.getJoinedRoomIdsReq(roomType, byPlayerID, seq);

            sequence = (int) seq;
        }

        return sequence;
    }

    private int requestTalkRoomDetails(Map<String, Object> params, int actionNumber) {
        List<Talk.TalkRoomID> talkRoomIDList = getTalkRoomIDList(params);
        // optional
        Boolean needMyInfo = null;
        Boolean needLastMessage = null;
        if (params != null) {
            if (params.containsKey("needMyInfo")) {
                try {
                    Object obj = params.get("needMyInfo");
                    if (obj != null) {
                        needMyInfo = (boolean) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "needMyInfo is not boolean");
                }
            }
            if (params.containsKey("needLastMessage")) {
                try {
                    Object obj = params.get("needLastMessage");
                    if (obj != null) {
                        needLastMessage = (boolean) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "needLastMessage is not boolean");
                }
            }
        }

        int sequence;
        // A null or empty list returns -1. Null entries and entries with an empty room tag are
        // dropped; -2 only when every entry was dropped.
        if (talkRoomIDList == null || talkRoomIDList.size() == 0) {
            Log.w(TAG, "'talkRoomIDList' is null or empty.");
            sequence = -1;
        } else {
            List<Talk.TalkRoomID> validTalkRoomIDList = new ArrayList<>();
            for (Talk.TalkRoomID info : talkRoomIDList) {
                if (info == null) {
                    Log.w(TAG, "talkRoom is null");
                    continue;
                }
                if (TextUtils.isEmpty(info.getRoomTag())) {
                    Log.w(TAG, "'roomTag' is null or empty");
                    continue;
                }
                validTalkRoomIDList.add(info);
            }

            if (validTalkRoomIDList.size() <= 0) {
                Log.w(TAG, "'validTalkRoomIDList' is null or empty.");
                sequence = -2;
            } else if (rejectAPI()) {
                Log.w(TAG, "Not authenticated");
                sequence = -3;
            } else {
                long seq = getSequence();
                insertRequestInfoMap(3, actionNumber, seq, params);

                talkSender.getRoomInfoReq(validTalkRoomIDList, needMyInfo, needLastMessage, seq);

                sequence = (int) seq;
            }
        }
        return sequence;
    }

    /**
     * Codes: -1 no room, -2 not authenticated.
     */
    private int create(Map<String, Object> params, int actionNumber) {
        Talk.TalkRoom talkRoom = getTalkRoom(params);
        List<Talk.TalkUser> talkUserList = getTalkUserList(params);
        // option
        boolean failUnlessAllSuccess = false;
        String pushHeader = "";

        if (params != null) {
            if (params.containsKey("failUnlessAllSuccess")) {
                try {
                    Object obj = params.get("failUnlessAllSuccess");
                    if (obj != null) {
                        failUnlessAllSuccess = ((boolean) obj);
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "failUnlessAllSuccess is not boolean");
                }
            }

            if (params.containsKey("pushHeader")) {
                try {
                    Object obj = params.get("pushHeader");
                    if (obj != null) {
                        pushHeader = (String) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "pushHeader is not String");
                }
            }
        }

        int sequence;
        if (talkRoom == null) {
            Log.w(TAG, "'talkRoomDetails' is null");
            sequence = -1;
        } else if (rejectAPI()) {
            sequence = -2;
        } else {
            long seq = getSequence();
            List<UserInfo> userInfoList = new ArrayList<>();
            // A null or empty user list is sent as an empty list rather than rejected.
            if (talkUserList != null && talkUserList.size() > 0) {
                for (Talk.TalkUser info : talkUserList) {
                    UserInfo userInfo = makeUserInfo(info);
                    userInfoList.add(userInfo);
                }
            }
            insertRequestInfoMap(3, actionNumber, seq, params);

            talkSender.createRoomReq(userInfoList, talkRoom, failUnlessAllSuccess, pushHeader, seq);

            // Success returns 1; the request itself is tracked under seq.
            sequence = 1;
        }

        return sequence;
    }

    /**
     * Codes: -1 no room ID, -2 empty room tag, -3 not authenticated.
     */
    private int join(Map<String, Object> params, int actionNumber) {
        Talk.TalkRoomID talkRoomID = getTalkRoomID(params);
        List<Talk.TalkUser> talkUserList = getTalkUserList(params);
        // option
        boolean failUnlessAllSuccess = false;
        String pushHeader = "";

        if (params != null) {
            if (params.containsKey("failUnlessAllSuccess")) {
                try {
                    Object obj = params.get("failUnlessAllSuccess");
                    if (obj != null) {
                        failUnlessAllSuccess = ((boolean) obj);
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "failUnlessAllSuccess is not boolean");
                }
            }

            if (params.containsKey("pushHeader")) {
                try {
                    Object obj = params.get("pushHeader");
                    if (obj != null) {
                        pushHeader = (String) obj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "pushHeader is not String");
                }
            }
        }

        int sequence;
        if (talkRoomID == null) {
            Log.w(TAG, "talkRoomID' is null");
            sequence = -1;
        } else if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            Log.w(TAG, "talkRoomID.roomTag' is null or empty");
            sequence = -2;
        } else if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            sequence = -3;
        } else {
            List<UserInfo> userInfoList = new ArrayList<>();
            if (talkUserList != null && talkUserList.size() > 0) {
                for (Talk.TalkUser info : talkUserList) {
                    UserInfo userInfo = makeUserInfo(info);
                    userInfoList.add(userInfo);
                }
            }
            long seq = getSequence();
            insertRequestInfoMap(3, actionNumber, seq, params);

            talkSender.joinRoomReq(userInfoList, talkRoomID, failUnlessAllSuccess, pushHeader, seq);

            // Success returns 1; the request itself is tracked under seq.
            sequence = 1;
        }

        return sequence;
    }

    private List<Talk.TalkRoomID> getTalkRoomIDList(Map<String, Object> params) {
        List<Talk.TalkRoomID> talkRoomIDList = null;

        if (params != null && params.containsKey("talkRoomIDList")) {
            try {
                Object obj = params.get("talkRoomIDList");
                if (obj != null) {
                    // The generic cast is unchecked: only a non-List value throws here. An element
                    // of the wrong type surfaces later, when the list is iterated.
                    talkRoomIDList = (List<Talk.TalkRoomID>) obj;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "talkRoomIDList is not List<Talk.TalkRoomID>");
            }
        }

        return talkRoomIDList;
    }

    /**
     * Returns null when params is null, the key is absent, the value is null, or it is not a
     * TalkRoomID. Callers report null with their -1 code.
     */
    private Talk.TalkRoomID getTalkRoomID(Map<String, Object> params) {
        Talk.TalkRoomID talkRoomID = null;

        if (params != null && params.containsKey("talkRoomID")) {
            try {
                Object obj = params.get("talkRoomID");
                if (obj != null) {
                    talkRoomID = (Talk.TalkRoomID) obj;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "talkRoomID is not Talk.TalkRoomID");
            }
        }

        return talkRoomID;
    }

    private List<Talk.TalkUser> getTalkUserList(Map<String, Object> params) {
        List<Talk.TalkUser> talkUserList = null;

        if (params != null && params.containsKey("talkUserList")) {
            try {
                Object obj = params.get("talkUserList");
                if (obj != null) {
                    talkUserList = (List<Talk.TalkUser>) obj;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "talkUserList is not List<Talk.TalkUser>");
            }
        }

        return talkUserList;
    }

    private Talk.TalkRoom getTalkRoom(Map<String, Object> params) {
        Talk.TalkRoom talkRoom = null;

        if (params != null && params.containsKey("talkRoom")) {
            try {
                Object obj = params.get("talkRoom");
                if (obj != null) {
                    talkRoom = (Talk.TalkRoom) obj;
                }
            } catch (ClassCastException e) {
                Log.w(TAG, "talkRoom is not Talk.TalkRoom");
            }
        }

        return talkRoom;
    }
}
