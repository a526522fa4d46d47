package com.zalvovan.talk;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkManager extends TCPSession implements ITCPSession {
    private String TAG = TalkManager.class.getCanonicalName();

    private TalkDataHelper talkDataHelper;

    private final TalkSender talkSender = new TalkSender();
    private final TalkResponse talkResponse = new TalkResponse();

    /**
     * Spam policies keyed by policy number. setSpamPolices never adds a number below 1.
     */
    private SparseArray<TalkConfiguration.SpamPolicy> spamPolicySparseArray = new SparseArray<>();

    /**
     * Default policy numbers for world, regular and channel talk. 0 is the value when nothing has
     * been set or stored.
     */
    private int worldTalkSpamPolicyNumber = 0;
    private int talkSpamPolicyNumber = 0;
    private int channelTalkSpamPolicyNumber = 0;

    /**
     * These maps are written from executor tasks and data helper callbacks. ConcurrentHashMap
     * makes each single put or remove atomic.
     */
    private Map<String, Integer> channelTalkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    private Map<String, Integer> talkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    private Map<Integer, Integer> talkRoomTypeSpamPolicyMap = new ConcurrentHashMap<>();

    private ExecutorService executorService;

    /**
     * Maps the packet's msgType to its handler. Response handlers also get the sequence so the
     * reply can be matched to its request; notification handlers get only the payload.
     */
    private void parseBasePacket(BasePacket basePacket) throws InvalidProtocolBufferNanoException {
        int messageType = basePacket.msgType;
        com.zalvovan.Log.v(TAG, "messageType : " + messageType);

        switch (messageType) {
            // SYSTEM
            case 1001:
                signInRes(basePacket.payload, basePacket.sequence);
                break;
            case 1002:
                signInNtf(basePacket.payload);
                break;

            case 1012:
                signOutRes(basePacket.payload, basePacket.sequence);
                break;
            case 1013:
                signOutNtf(basePacket.payload);
                break;

            case 1021:
                modifyUserRes(basePacket.payload, basePacket.sequence);
                break;
            case 1022:
                modifyUserNtf(basePacket.payload);
                break;

            case 1031:
                getUsersRes(basePacket.payload, basePacket.sequence);
                break;
            case 1032:
                userOnlineNtf(basePacket.payload);
                break;

            case 2001:
                createRoomRes(basePacket.payload, basePacket.sequence);
                break;
            case 2002:
                createRoomNtf(basePacket.payload);
                break;

            case 2011:
                joinRoomRes(basePacket.payload, basePacket.sequence);
                break;
            case 2012:
                joinRoomNtf(basePacket.payload);
                break;

            case 2021:
                leaveRoomRes(basePacket.payload, basePacket.sequence);
                break;
            case 2022:
                leaveRoomNtf(basePacket.payload);
                break;

            case 3001:
                getJoinedRoomIdsRes(basePacket.payload, basePacket.sequence);
                break;
            case 3005:
                getSimpleJoinedRoomsRes(basePacket.payload, basePacket.sequence);
                break;
            case 3011:
                getRoomInfoRes(basePacket.payload, basePacket.sequence);
                break;
            case 3021:
                modifyRoomInfoRes(basePacket.payload, basePacket.sequence);
                break;
            case 3022:
                modifyRoomInfoNtf(basePacket.payload);
                break;
            case 3031:
                modifyJoinInfoRes(basePacket.payload, basePacket.sequence);
                break;

            case 4001:
                chatRes(basePacket.payload, basePacket.sequence);
                break;
            case 4002:
                chatNtf(basePacket.payload);
                break;
            // 최근메세지목록 가져오기
            case 4011:
                getMessagesRes(basePacket.payload, basePacket.sequence);
                break;

            case 4031:
                notificationSummaryRes(basePacket.payload, basePacket.sequence);
                break;
            case 4041:
                getNotificationsRes(basePacket.payload, basePacket.sequence);
                break;
            case 4051:
                readNotificationRes(basePacket.payload, basePacket.sequence);
                break;
            case 8002:
                notificationNtf(basePacket.payload);
                break;

            // Channel Talk
            // 채널조인
            case 5001:
                joinChannelRes(basePacket.payload, basePacket.sequence);
                break;
            case 5002:
                joinChannelNtf(basePacket.payload);
                break;

            // 채널탈퇴
            case 5011:
                leaveChannelRes(basePacket.payload, basePacket.sequence);
                break;
            case 5012:
                leaveChannelNtf(basePacket.payload);
                break;

            // 채널채팅
            case 5021:
                channelChatRes(basePacket.payload, basePacket.sequence);
                break;
            case 5022:
                channelChatNtf(basePacket.payload);
                break;

            case 5031:
                getJoinedChannelsRes(basePacket.payload, basePacket.sequence);
                break;

            // 초대
            case 7001:
                inviteRes(basePacket.payload, basePacket.sequence);
                break;
            case 7002:
                inviteNtf(basePacket.payload);
                break;

            // 초대에 대한 응답
            case 7011:
                respondInvitationRes(basePacket.payload, basePacket.sequence);
                break;

            // 초대에 응답한 것에 대한 통보
            case 7012:
                respondInvitationNtf(basePacket.payload);
                break;

            // World Talk
            // 월드채팅
            case 8011:
                worldChatRes(basePacket.payload, basePacket.sequence);
                break;

            // 월드채팅 통보
            case 8012:
                worldChatNtf(basePacket.payload);
                break;

            // 블럭
            // 차단
            case 9001:
                blockUserRes(basePacket.payload, basePacket.sequence);
                break;

            // 차단 통보
            case 9002:
                blockUserNtf(basePacket.payload);
                break;

            // 차단 해제
            case 9004:
                unblockUserRes(basePacket.payload, basePacket.sequence);
                break;

            // 차단 해제 통보
            case 9005:
                unblockUserNtf(basePacket.payload);
                break;

            // 블럭히스토리
            case 9007:
                getBlockHistoryRes(basePacket.payload, basePacket.sequence);
                break;

            // 기기등록
            case 10001:
                registerDeviceRes(basePacket.payload, basePacket.sequence);
                break;
            // 기기등록 통보
            case 10002:
                registerDeviceNtf(basePacket.payload);
                break;

            case 11001:
                chatPushOnOffRes(basePacket.payload, basePacket.sequence);
                break;

            case 12001:
                getChatPushOnOffRes(basePacket.payload, basePacket.sequence);
                break;

            // Unknown message types are logged and ignored.
            default:
                com.zalvovan.Log.e(TAG, "//TODO : impl case");

                break;
        }
    }

    /**
     * Only packets whose serviceCode equals "talk", ignoring case, are handled. An empty or
     * different service code is logged and the packet is dropped.
     */
    @Override
    public void onReceived(final BasePacket basePacket) {
        String serviceCode = basePacket.serviceCode;

        if (TextUtils.isEmpty(serviceCode)) {
            com.zalvovan.Log.e(TAG, "serviceCode is null or empty");
        } else {
            if (!serviceCode.equalsIgnoreCase("talk")) {
                com.zalvovan.Log.e(TAG, "serviceCode is not talk");
            } else {

                // Parsing and the handlers run on executorService, off the thread that delivered
                // the packet. A payload that fails to decode is printed and dropped, and no
                // handler runs for it.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            parseBasePacket(basePacket);
                        } catch (InvalidProtocolBufferNanoException e) {
                            e.printStackTrace();
                        }

                    }
                };

                executorService.execute(runnable);
            }
        }
    }

    private void init() {
        initCoreInfo();
    }

    /**
     * Returns 2 without sending when rejectAPI() refuses the call, otherwise 1 once the sign-out
     * request is sent.
     */
    private int disconnect(int tag) {
        int ret = 0;
		if (rejectAPI()) return 2;
		long sequence = getSequence();
		// Registered under the sequence before the send, so the entry exists before any reply
		// carrying that sequence can arrive.
		insertRequestInfoMap(0, tag, sequence, new HashMap<String, Object>());
		talkSender.signOutReq(sequence);
        ret = 1;
        return ret;
    }

    /**
     * Returns null when params is null, lacks "spamPolicyList", or holds null there. The cast
     * checks only that the value is a List; element types are not checked, since generics are
     * erased.
     */
    private List<TalkConfiguration.SpamPolicy> getSpamPolicyList(Map<String, Object> params) {
        List<TalkConfiguration.SpamPolicy> spamPolicyList = null;

        if (params != null && params.containsKey("spamPolicyList")) {
            try {
                Object objSpamPolicyList = params.get("spamPolicyList");
                if (objSpamPolicyList != null) {
                    spamPolicyList = (List<TalkConfiguration.SpamPolicy>) objSpamPolicyList;
                }
            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "spamPolicyList is not List<TalkConfiguration.SpamPolicy>");
            }
        }

        return spamPolicyList;
    }

    /**
     * Loads stored policies into spamPolicySparseArray, adding to what is already there. It only
     * logs when talkDataHelper is null, and does nothing when no value is stored.
     */
    private void getSpamPolicesFromDataHelper() {
        // DataHelper 통해 저장해둔 스팸정책 체크
        if (talkDataHelper == null) {
            com.zalvovan.Log.e(TAG, "talkDataHelper is null");
        } else {
            talkDataHelper.get("spamPolicies", new TalkDataHelper.TalkDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> params) {
                    Object objValue = params.get("value");
                    String value = null;

                    if (objValue != null) {
                        value = (String) objValue;
                    }

                    if (value != null) {
                        try {
                            JSONArray array = new JSONArray(value);
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject jsonObject = array.optJSONObject(i);
                                if (jsonObject != null) {
                                    TalkConfiguration.SpamPolicy spamPolicy = new TalkConfiguration.SpamPolicy(jsonObject);
                                    // Policies are keyed by number, so a later element with the
                                    // same number overwrites an earlier one. Array elements that
                                    // are not JSON objects are skipped.
                                    spamPolicySparseArray.put(spamPolicy.getPolicyNumber(), spamPolicy);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }
    }

    /**
     * Loads the stored default policy numbers and room maps from "spamPolicyToRoom". It only logs
     * when talkDataHelper is null, and changes nothing when no value is stored.
     */
    private void getApplySpamPolicyToRoomFromDataHelper() {
        if (talkDataHelper == null) {
            com.zalvovan.Log.e(TAG, "talkDataHelper is null");
        } else {
            talkDataHelper.get("spamPolicyToRoom", new TalkDataHelper.TalkDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> params) {
                    Object objValue = params.get("value");
                    String value = null;

                    if (objValue != null) {
                        value = (String) objValue;
                    }

                    if (value != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(value);

                            // optInt yields 0 for a missing or non-numeric field, so a stored
                            // record without one of these numbers sets that room kind to 0.
                            worldTalkSpamPolicyNumber = jsonObject.optInt("worldTalkSpamPolicyNumber");
                            talkSpamPolicyNumber = jsonObject.optInt("talkSpamPolicyNumber");
                            channelTalkSpamPolicyNumber = jsonObject.optInt("channelTalkSpamPolicyNumber");

                            // getJSONArray throws when the key is absent, which ends the load
                            // here. The three policy numbers above are already assigned by then,
                            // and any map not yet reached keeps its current contents.
                            JSONArray channelTalkRoomTagSpamPolicyMapJSONArray = jsonObject.getJSONArray("channelTalkRoomTagSpamPolicyMap");
                            for (int i = 0; i < channelTalkRoomTagSpamPolicyMapJSONArray.length(); ++i) {
                                JSONObject obj = channelTalkRoomTagSpamPolicyMapJSONArray.getJSONObject(i);
                                // Each array element is a one-key object in the shape
                                // saveApplySpamPolicyToRoom writes, e.g. {"guild":3}. Entries are
                                // merged into the map, not swapped in, so tags already present but
                                // absent from storage are kept.
                                Iterator iterator = obj.keys();

                                while (iterator.hasNext()) {
                                    String typeString = (String) iterator.next();
                                    int policyNumber = obj.getInt(typeString);
                                    channelTalkRoomTagSpamPolicyMap.put(typeString, policyNumber);
                                }
                            }

                            JSONArray talkRoomTagSpamPolicyMapJSONArray = jsonObject.getJSONArray("talkRoomTagSpamPolicyMap");
                            for (int i = 0; i < talkRoomTagSpamPolicyMapJSONArray.length(); ++i) {
                                JSONObject obj = talkRoomTagSpamPolicyMapJSONArray.getJSONObject(i);
                                Iterator iterator = obj.keys();

                                while (iterator.hasNext()) {
                                    String typeString = (String) iterator.next();
                                    int policyNumber = obj.getInt(typeString);
                                    talkRoomTagSpamPolicyMap.put(typeString, policyNumber);
                                }
                            }

                            JSONArray talkRoomTypeSpamPolicyMapJSONArray = jsonObject.getJSONArray("talkRoomTypeSpamPolicyMap");
                            for (int i = 0; i < talkRoomTypeSpamPolicyMapJSONArray.length(); ++i) {
                                JSONObject obj = talkRoomTypeSpamPolicyMapJSONArray.getJSONObject(i);
                                Iterator iterator = obj.keys();

                                while (iterator.hasNext()) {
                                    String typeString = (String) iterator.next();
                                    int policyNumber = obj.getInt(typeString);

                                    try {
                                        // Room type keys are stored as strings in JSON, so each
                                        // must parse back to an Integer. A key such as "2" becomes
                                        // 2; a non-numeric key is skipped with a warning, and the
                                        // rest of that object still loads.
                                        talkRoomTypeSpamPolicyMap.put(Integer.valueOf(typeString), policyNumber);
                                    } catch (NumberFormatException e) {
                                        com.zalvovan.Log.w(TAG, "typeString is not Integer");
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Serializes the three default policy numbers and the three room maps into one JSON object
     * stored under "spamPolicyToRoom".
     */
    private void saveApplySpamPolicyToRoom() {
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("worldTalkSpamPolicyNumber", worldTalkSpamPolicyNumber);
            jsonObject.put("talkSpamPolicyNumber", talkSpamPolicyNumber);
            jsonObject.put("channelTalkSpamPolicyNumber", channelTalkSpamPolicyNumber);

            // Each map entry becomes a one-key object inside an array, e.g. tag "guild" with
            // policy 3 is written as [{"guild":3}]. This is the shape
            // getApplySpamPolicyToRoomFromDataHelper reads back.
            JSONArray channelTalkRoomTagSpamPolicyMapJSONArray = new JSONArray();
            for (Map.Entry<String, Integer> entry : channelTalkRoomTagSpamPolicyMap.entrySet()) {
                JSONObject obj = new JSONObject();
                obj.put(entry.getKey(), entry.getValue());
                channelTalkRoomTagSpamPolicyMapJSONArray.put(obj);
            }

            jsonObject.put("channelTalkRoomTagSpamPolicyMap", channelTalkRoomTagSpamPolicyMapJSONArray);


            JSONArray talkRoomTagSpamPolicyMapJSONArray = new JSONArray();
            for (Map.Entry<String, Integer> entry : talkRoomTagSpamPolicyMap.entrySet()) {
                JSONObject obj = new JSONObject();
                obj.put(entry.getKey(), entry.getValue());
                talkRoomTagSpamPolicyMapJSONArray.put(obj);
            }

            jsonObject.put("talkRoomTagSpamPolicyMap", talkRoomTagSpamPolicyMapJSONArray);


            JSONArray talkRoomTypeSpamPolicyMapJSONArray = new JSONArray();
            for (Map.Entry<Integer, Integer> entry : talkRoomTypeSpamPolicyMap.entrySet()) {
                JSONObject obj = new JSONObject();
                // JSON keys are strings, so room type 2 is written as "2" and turned back into an
                // Integer on load.
                obj.put(String.valueOf(entry.getKey()), entry.getValue());
                talkRoomTypeSpamPolicyMapJSONArray.put(obj);
            }

            jsonObject.put("talkRoomTypeSpamPolicyMap", talkRoomTypeSpamPolicyMapJSONArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reads the existing record first, so the first save inserts it and later saves update it
        // in place.
        talkDataHelper.get("spamPolicyToRoom", new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> params) {
                Object objValue = params.get("value");
                String value = null;

                if (objValue != null) {
                    value = (String) objValue;
                }

                if (value == null) {
                    // Insert
                    talkDataHelper.insert("spamPolicyToRoom", jsonObject.toString(), new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> params) {

                        }
                    });

                } else {
                    // Update
                    talkDataHelper.update("spamPolicyToRoom", jsonObject.toString(), new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> params) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Writes every policy, in ascending policy number order, as a JSON array under "spamPolicies",
     * the form getSpamPolicesFromDataHelper reads back.
     */
    private void saveSpamPolices() {
        final JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < spamPolicySparseArray.size(); ++i) {
            int key = spamPolicySparseArray.keyAt(i);
            TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(key);
            jsonArray.put(spamPolicy.toJSONObject());
        }

        talkDataHelper.get("spamPolicies", new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> params) {
                Object objValue = params.get("value");
                String value = null;
                if (objValue != null) {
                    value = (String) objValue;
                }

                if (value == null) {
                    // Insert
                    talkDataHelper.insert("spamPolicies", jsonArray.toString(), new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> params) {

                        }
                    });

                } else {
                    // Update
                    talkDataHelper.update("spamPolicies", jsonArray.toString(), new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> params) {

                        }
                    });
                }
            }
        });

    }

    private int setSpamPolices(final Map<String, Object> params, final int tag) {
        int ret = 0;
        final List<TalkConfiguration.SpamPolicy> spamPolicyList = getSpamPolicyList(params);

        // -1 means params held no usable list. 1 only means the work was queued; the outcome
        // arrives later through responseTalkConfiguration with code 1.
        if (spamPolicyList == null) {
            ret = -1;
        } else {
            ret = 1;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    List<TalkConfiguration.SpamPolicy> failedSpamPolicyList = new ArrayList<>();

                    for (TalkConfiguration.SpamPolicy spamPolicy : spamPolicyList) {
                        if (spamPolicy == null) {
                            failedSpamPolicyList.add(spamPolicy);
                            continue;
                        }

                        // A policy is accepted only when its number, seconds and count are all at
                        // least 1. Anything else, including null entries, goes back in the failed
                        // list instead of being stored.
                        if (spamPolicy.getPolicyNumber() < 1
                                || spamPolicy.getSec() < 1
                                || spamPolicy.getCount() < 1) {
                            failedSpamPolicyList.add(spamPolicy);
                            continue;
                        }

                        // SparseArray.append falls back to put when the key is not above the last
                        // key, so a policy whose number already exists replaces the stored one.
                        spamPolicySparseArray.append(spamPolicy.getPolicyNumber(), spamPolicy);
                    }

                    saveSpamPolices();

                    // The response lists only rejected policies, so an empty list means every
                    // entry was stored and saved.
                    Map<String, Object> response = new HashMap<>();
                    response.put("spamPolicyList", failedSpamPolicyList);
                    talkResponse.responseTalkConfiguration(1, response);
                }
            };

            executorService.execute(runnable);
        }

        return ret;
    }

    /**
     * Same rules as getSpamPolicyList, for "policyNumberList"; individual elements may still be
     * null.
     */
    private List<Integer> getPolicyNumberList(Map<String, Object> params) {
        List<Integer> policyNumberList = null;
        if (params != null && params.containsKey("policyNumberList")) {
            try {
                Object objPolicyNumberList = params.get("policyNumberList");
                if (objPolicyNumberList != null) {
                    policyNumberList = (List<Integer>) objPolicyNumberList;
                }
            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "policyNumberList is not List<Integer>");
            }
        }

        return policyNumberList;
    }

    /**
     * Same return rules as setSpamPolices. The result arrives through responseTalkConfiguration
     * with code 2, after the remaining policies are saved.
     */
    private int removeSpamPolices(final Map<String, Object> params, final int tag) {
        int ret = 0;
        final List<Integer> policyNumberList = getPolicyNumberList(params);

        if (policyNumberList == null) {
            ret = -1;
        } else {
            ret = 1;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    List<Integer> failedPolicyNumberList = new ArrayList<>();
                    for (Integer i : policyNumberList) {
                        if (i == null) {
                            failedPolicyNumberList.add(i);
                            continue;
                        }

                        // Only null entries and numbers below 1 are reported as failed. Removing a
                        // number that is not stored is a no-op and counts as success.
                        if (i < 1) {
                            failedPolicyNumberList.add(i);
                            continue;
                        }
                        spamPolicySparseArray.remove(i);
                    }

                    saveSpamPolices();

                    Map<String, Object> response = new HashMap<>();
                    response.put("policyNumberList", failedPolicyNumberList);
                    talkResponse.responseTalkConfiguration(2, response);
                }
            };

            executorService.execute(runnable);
        }

        return ret;
    }

    /**
     * Always returns 1, since nothing needs validating. The task answers with code 3 and a list in
     * ascending policy number order.
     */
    private int getSpamPolices() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                List<TalkConfiguration.SpamPolicy> spamPolicyList = new ArrayList<>();
                for (int i = 0; i < spamPolicySparseArray.size(); ++i) {
                    int key = spamPolicySparseArray.keyAt(i);
                    TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(key);

                    spamPolicyList.add(spamPolicy);
                }
                
                // response
                Map<String, Object> response = new HashMap<>();
                response.put("spamPolicyList", spamPolicyList);
                talkResponse.responseTalkConfiguration(3, response);
            }
        };

        executorService.execute(runnable);
        return 1;
    }

    /**
     * Applies tag-to-policy assignments for channel talk rooms and returns the entries it refused;
     * a null argument returns an empty map. The number is not checked against the stored policies,
     * and nothing is persisted here.
     */
    private Map<String, Integer> setRoomTagMapOfChannelTalk(Map<String, Integer> roomTagMapOfChannelTalk) {
        Map<String, Integer> failedRoomTagMapOfChannelTalk = new HashMap<>();

        if (roomTagMapOfChannelTalk != null) {
            for (Map.Entry<String, Integer> entry : roomTagMapOfChannelTalk.entrySet()) {
                String roomTag = entry.getKey();
                Integer policyNumber = entry.getValue();

                if (TextUtils.isEmpty(roomTag)) {
                    failedRoomTagMapOfChannelTalk.put(roomTag, policyNumber);
                    continue;
                }

                if (policyNumber == null) {
                    failedRoomTagMapOfChannelTalk.put(roomTag, policyNumber);
                    continue;
                }

                if (policyNumber < 0) {
                    failedRoomTagMapOfChannelTalk.put(roomTag, policyNumber);
                    continue;
                }

                // A policy number of 0 clears the tag's mapping instead of storing 0. Negative
                // numbers, null numbers and empty tags come back unchanged in the returned map.
                if (policyNumber == 0) {
                    channelTalkRoomTagSpamPolicyMap.remove(roomTag);
                    continue;
                }

                // The checks above also keep null keys and values out, which ConcurrentHashMap
                // would reject with a NullPointerException.
                channelTalkRoomTagSpamPolicyMap.put(roomTag, policyNumber);
            }
        }

        return failedRoomTagMapOfChannelTalk;
    }

    /**
     * Same rules as setRoomTagMapOfChannelTalk, applied to talkRoomTagSpamPolicyMap.
     */
    private Map<String, Integer> setRoomTagMapOfTalk(Map<String, Integer> roomTagMapOfTalk) {
        Map<String, Integer> failedRoomTagMapOfTalk = new HashMap<>();

        if (roomTagMapOfTalk != null) {
            for (Map.Entry<String, Integer> entry : roomTagMapOfTalk.entrySet()) {
                String roomTag = entry.getKey();
                Integer policyNumber = entry.getValue();

                if (TextUtils.isEmpty(roomTag)) {
                    failedRoomTagMapOfTalk.put(roomTag, policyNumber);
                    continue;
                }

                if (policyNumber == null) {
                    failedRoomTagMapOfTalk.put(roomTag, policyNumber);
                    continue;
                }

                if (policyNumber < 0) {
                    failedRoomTagMapOfTalk.put(roomTag, policyNumber);
                    continue;
                }

                if (policyNumber == 0) {
                    talkRoomTagSpamPolicyMap.remove(roomTag);
                    continue;
                }

                talkRoomTagSpamPolicyMap.put(roomTag, policyNumber);
            }
        }

        return failedRoomTagMapOfTalk;
    }
}
