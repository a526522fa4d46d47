package com.zalvovan.talk;

import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.Result;
import com.zalvovan.Talk;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.BlockHistory;
import com.zalvovan.talk.nano.BlockUserNtf;
import com.zalvovan.talk.nano.BlockUserRes;
import com.zalvovan.talk.nano.UnblockUserRes;
import com.zalvovan.talk.nano.UserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Sends talk requests and routes replies to talkResponse.responseTalkConfiguration by code. The
 * codes are 4 (apply spam policy), 6 (current policy), 7 (block), 8 (block notification), 9
 * (unblock), 11 (block histories) and 12 (blocked users).
 */
public class TalkManager extends TCPSession implements ITCPSession {
    private String TAG = TalkManager.class.getCanonicalName();

    private final TalkSender talkSender = new TalkSender();
    private final TalkResponse talkResponse = new TalkResponse();
    private TalkDataHelper talkDataHelper;

    private Set<String> blockUserSet = new HashSet<String>();
    private int worldTalkSpamPolicyNumber = 0;
    private int talkSpamPolicyNumber = 0;
    private int channelTalkSpamPolicyNumber = 0;
    /**
     * These maps are ConcurrentHashMaps, so null keys and values must be filtered out before any
     * put, remove or containsKey.
     */
    private Map<String, Integer> channelTalkRoomTagSpamPolicyMap = new ConcurrentHashMap<String, Integer>();
    private Map<String, Integer> talkRoomTagSpamPolicyMap = new ConcurrentHashMap<String, Integer>();
    private Map<Integer,Integer> talkRoomTypeSpamPolicyMap = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Keyed by request sequence. An entry lives from the request until its response consumes it.
     */
    private Map<Long, TalkProtoRequestInfo> requestInfoMap = new ConcurrentHashMap<Long, TalkProtoRequestInfo>();
    private ExecutorService executorService;

    /**
     * Applies one room-type map to talkRoomTypeSpamPolicyMap. A positive value stores the limit
     * and 0 removes the type. Null or negative keys and values are not applied and are returned
     * instead. A null input returns an empty map.
     */
    private Map<Integer, Integer> setRoomTypeMapOfTalk(Map<Integer, Integer> roomTypeMapOfTalk) {
        Map<Integer, Integer> failedRoomTypeMapOfTalk = new HashMap<Integer, Integer>();

        if (roomTypeMapOfTalk != null) {
            for (Map.Entry<Integer, Integer> entry : roomTypeMapOfTalk.entrySet()) {
                Integer roomType = entry.getKey();
                Integer spamPolicySecond = entry.getValue();
                if (roomType == null) {
                    // The failed-entry map is a HashMap, so a null key or value is accepted here.
                    // The live map is a ConcurrentHashMap, which throws on null, so every null and
                    // negative check must come before the put or remove below.
                    failedRoomTypeMapOfTalk.put(roomType, spamPolicySecond);
                    continue;
                } else if (roomType < 0) {
                    failedRoomTypeMapOfTalk.put(roomType, spamPolicySecond);
                    continue;
                }

                if (spamPolicySecond == null) {
                    failedRoomTypeMapOfTalk.put(roomType, spamPolicySecond);
                    continue;
                } else if (spamPolicySecond < 0) {
                    failedRoomTypeMapOfTalk.put(roomType, spamPolicySecond);
                    continue;
                } else if (spamPolicySecond == 0) {
                    // 0이면 해당 내용은 삭제해야 한다.
                    talkRoomTypeSpamPolicyMap.remove(roomType);
                } else {
                    talkRoomTypeSpamPolicyMap.put(roomType, spamPolicySecond);
                }
            }
        }

        return failedRoomTypeMapOfTalk;
    }

    /**
     * Returns -1 when no list could be read. Otherwise it returns 1 and the removals run later on
     * the executor, so the return value only reflects argument parsing.
     */
    private int releaseSpamPolicyToRoom(Map<String, Object> params) {
        int errorCode = 1;
        List<String> talkTypeList = null;
        List<String> channelTalkRoomTagList = null;
        List<String> talkRoomTagList = null;
        List<Integer> talkRoomTypeList = null;

        if (params != null) {
            if (params.containsKey("talkTypeList")) {
                try {
                    Object talkType = params.get("talkTypeList");
                    if (talkType != null) {
                        // The cast checks only that the value is a List. Element types are erased
                        // and are first checked when the runnable reads each element.
                        talkTypeList = (List<String>) talkType;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "talkTypeList is not List<String>");
                }
            }
            if (params.containsKey("channelTalkRoomTagList")) {
                try {
                    Object channelTalkRoomTag = params.get("channelTalkRoomTagList");
                    if (channelTalkRoomTag != null) {
                        channelTalkRoomTagList = (List<String>) channelTalkRoomTag;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "channelTalkRoomTagList is not List<String>");
                }
            }
            if (params.containsKey("talkRoomTagList")) {
                try {
                    Object talkRoomTag = params.get("talkRoomTagList");
                    if (talkRoomTag != null) {
                        talkRoomTagList = (List<String>) talkRoomTag;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "talkRoomTagList is not List<String>");
                }
            }
            if (params.containsKey("talkRoomTypeList")) {
                try {
                    Object talkRoomType = params.get("talkRoomTypeList");
                    if (talkRoomType != null) {
                        talkRoomTypeList = (List<Integer>) talkRoomType;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "talkRoomTypeList is not List<Integer>");
                }
            }
        }

        if (talkTypeList == null && channelTalkRoomTagList == null && talkRoomTagList == null && talkRoomTypeList == null) {
            errorCode = -1;
        } else {
            final List<String> finalTalkTypeList = talkTypeList;
            final List<String> finalChannelTalkRoomTagList = channelTalkRoomTagList;
            final List<String> finalTalkRoomTagList = talkRoomTagList;
            final List<Integer> finalTalkRoomTypeList = talkRoomTypeList;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Only the exact strings "talk", "channelTalk" and "worldTalk" are recognised.
                    // Any other string is ignored. Setting a number to 0 is the same state as
                    // never applied.
                    if (finalTalkTypeList != null && finalTalkTypeList.size() > 0) {
                        if (finalTalkTypeList.contains("talk")) {
                            talkSpamPolicyNumber = 0;
                        }
                        if (finalTalkTypeList.contains("channelTalk")) {
                            channelTalkSpamPolicyNumber = 0;
                        }
                        if (finalTalkTypeList.contains("worldTalk")) {
                            worldTalkSpamPolicyNumber = 0;
                        }
                    }
                    if (finalChannelTalkRoomTagList != null) {
                        for (String channelTalkRoomTag : finalChannelTalkRoomTagList) {
                            // TextUtils.isEmpty also covers null. Skipping null matters because
                            // ConcurrentHashMap.containsKey throws on a null key.
                            if (!TextUtils.isEmpty(channelTalkRoomTag)) {
                                if (channelTalkRoomTagSpamPolicyMap.containsKey(channelTalkRoomTag)) {
                                    channelTalkRoomTagSpamPolicyMap.remove(channelTalkRoomTag);
                                }
                            }
                        }
                    }
                    if (finalTalkRoomTagList != null) {
                        for (String talkRoomTag : finalTalkRoomTagList) {
                            if (!TextUtils.isEmpty(talkRoomTag)) {
                                if (talkRoomTagSpamPolicyMap.containsKey(talkRoomTag)) {
                                    talkRoomTagSpamPolicyMap.remove(talkRoomTag);
                                }
                            }
                        }
                    }
                    if (finalTalkRoomTypeList != null) {
                        for (Integer talkRoomType : finalTalkRoomTypeList) {
                            // Null room types are skipped for the same reason: the concurrent map
                            // rejects null keys.
                            if (talkRoomType != null) {
                                if (talkRoomTypeSpamPolicyMap.containsKey(talkRoomType)) {
                                    talkRoomTypeSpamPolicyMap.remove(talkRoomType);
                                }
                            }
                        }
                    }

                    // Called once, after all three kinds of removal.
                    saveApplySpamPolicyToRoom();
                }
            };
            executorService.execute(runnable);
        }

        return errorCode;
    }

    /**
     * Always returns 1. The snapshot is delivered later as code 6.
     */
    private int getRoomsWithAppliedSpamPolicy() {
        int errorCode = 1;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, Object> responseTalkParams = new HashMap<String, Object>();
                // These keys are the same ones applySpamPolicyToRoom reads, so this output can be
                // passed back to it.
                responseTalkParams.put("worldTalk", worldTalkSpamPolicyNumber);
                responseTalkParams.put("channelTalk", channelTalkSpamPolicyNumber);
                responseTalkParams.put("talk", talkSpamPolicyNumber);

                Map<String, Integer> newRoomTagMapOfChannelTalk = new HashMap<String, Integer>();
                // The concurrent maps are copied into plain HashMaps so the receiver gets a
                // snapshot rather than the live maps.
                for (Map.Entry<String, Integer> entry : channelTalkRoomTagSpamPolicyMap.entrySet()) {
                    newRoomTagMapOfChannelTalk.put(entry.getKey(), entry.getValue());
                }
                responseTalkParams.put("roomTagMapOfChannelTalk", newRoomTagMapOfChannelTalk);

                Map<String, Integer> newRoomTagMapOfTalk = new HashMap<String, Integer>();
                for (Map.Entry<String, Integer> entry : talkRoomTagSpamPolicyMap.entrySet()) {
                    newRoomTagMapOfTalk.put(entry.getKey(), entry.getValue());
                }
                responseTalkParams.put("roomTagMapOfTalk", newRoomTagMapOfTalk);

                Map<Integer, Integer> newRoomTypeMapOfTalk = new HashMap<Integer, Integer>();
                for (Map.Entry<Integer, Integer> entry : talkRoomTypeSpamPolicyMap.entrySet()) {
                    newRoomTypeMapOfTalk.put(entry.getKey(), entry.getValue());
                }
                responseTalkParams.put("roomTypeMapOfTalk", newRoomTypeMapOfTalk);

                TalkManager.this.talkResponse.responseTalkConfiguration(6, responseTalkParams);
            }
        };
        executorService.execute(runnable);

        return errorCode;
    }

    /**
     * Returns -1 when none of the six keys gives a usable value. Otherwise it returns 1 at once,
     * and the changes are applied on the executor. Example: {"talk": 5, "worldTalk": 0,
     * "roomTypeMapOfTalk": {1: 10, 2: 0, -1: 3}} sets talk to 5, stores type 1 as 10, removes type
     * 2, and answers code 4 with {"worldTalk": 0, "roomTypeMapOfTalk": {-1: 3}}.
     */
    private int applySpamPolicyToRoom(Map<String, Object> params) {
        int errorCode = 1;

        Integer worldTalkSpamPolicy = null;
        Integer talkSpamPolicy = null;
        Integer channelTalkSpamPolicy = null;
        Map<String, Integer> roomTagMapOfChannelTalk = null;
        Map<String, Integer> roomTagMapOfTalk = null;
        Map<Integer, Integer> roomTypeMapOfTalk = null;

        if (params != null) {
            if (params.containsKey("worldTalk")) {
                try {
                    Object worldTalk = params.get("worldTalk");
                    if (worldTalk != null) {
                        // The cast accepts only an Integer. A Long or Double throws
                        // ClassCastException, is logged, and the key is treated as absent.
                        worldTalkSpamPolicy = ((Integer) worldTalk).intValue();
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "worldTalk is not int");
                }
            }
            if (params.containsKey("talk")) {
                try {
                    Object talk = params.get("talk");
                    if (talk != null) {
                        talkSpamPolicy = ((Integer) talk).intValue();
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "talk is not int");
                }
            }
            if (params.containsKey("channelTalk")) {
                try {
                    Object channelTalk = params.get("channelTalk");
                    if (channelTalk != null) {
                        channelTalkSpamPolicy = ((Integer) channelTalk).intValue();
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "channelTalk is not int");
                }
            }
            if (params.containsKey("roomTagMapOfChannelTalk")) {
                try {
                    Object roomTag = params.get("roomTagMapOfChannelTalk");
                    if (roomTag != null) {
                        roomTagMapOfChannelTalk = (Map<String, Integer>) roomTag;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "roomTagMapOfChannelTalk is not Map<String, Integer>)");
                }
            }
            if (params.containsKey("roomTagMapOfTalk")) {
                try {
                    Object roomTag = params.get("roomTagMapOfTalk");
                    if (roomTag != null) {
                        roomTagMapOfTalk = (Map<String, Integer>) roomTag;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "roomTagMapOfTalk is not Map<String, Integer>)");
                }
            }
            if (params.containsKey("roomTypeMapOfTalk")) {
                try {
                    Object roomType = params.get("roomTypeMapOfTalk");
                    if (roomType != null) {
                        roomTypeMapOfTalk = (Map<Integer, Integer>) roomType;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "roomTypeMapOfTalk is not Map<Integer, Integer>)");
                }
            }
        }

        if (worldTalkSpamPolicy == null && talkSpamPolicy == null && channelTalkSpamPolicy == null
                && roomTagMapOfChannelTalk == null && roomTagMapOfTalk == null && roomTypeMapOfTalk == null){
            errorCode = -1;
            return errorCode;
        }

        final Integer finalWorldTalkSpamPolicy = worldTalkSpamPolicy;
        final Integer finalTalkSpamPolicy = talkSpamPolicy;
        final Integer finalChannelTalkSpamPolicy = channelTalkSpamPolicy;
        final Map<String, Integer> finalRoomTagMapOfChannelTalk = roomTagMapOfChannelTalk;
        final Map<String, Integer> finalRoomTagMapOfTalk = roomTagMapOfTalk;
        final Map<Integer, Integer> finalRoomTypeMapOfTalk = roomTypeMapOfTalk;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // set spam policy
                if (finalWorldTalkSpamPolicy != null && finalWorldTalkSpamPolicy > 0) {
                    worldTalkSpamPolicyNumber = finalWorldTalkSpamPolicy;
                }
                if (finalTalkSpamPolicy != null && finalTalkSpamPolicy > 0) {
                    talkSpamPolicyNumber = finalTalkSpamPolicy;
                }
                if (finalChannelTalkSpamPolicy != null && finalChannelTalkSpamPolicy > 0) {
                    channelTalkSpamPolicyNumber = finalChannelTalkSpamPolicy;
                }

                Map<String, Integer> failedRoomTagMapOfChannelTalk = TalkManager.this.setRoomTagMapOfChannelTalk(finalRoomTagMapOfChannelTalk);
                Map<String, Integer> failedRoomTagMapOfTalk = TalkManager.this.setRoomTagMapOfTalk(finalRoomTagMapOfTalk);
                Map<Integer, Integer> failedRoomTypeMapOfTalk = TalkManager.this.setRoomTypeMapOfTalk(finalRoomTypeMapOfTalk);

                Map<String, Object> paramConfig = new HashMap<String, Object>();

                // Type-level values that were not applied are echoed back under their own key. An
                // empty paramConfig in the code 4 response therefore means everything was applied.
                if (finalWorldTalkSpamPolicy != null && finalWorldTalkSpamPolicy <= 0) {
                    paramConfig.put("worldTalk", finalWorldTalkSpamPolicy);
                }
                if (finalChannelTalkSpamPolicy != null && finalChannelTalkSpamPolicy <= 0) {
                    paramConfig.put("channelTalk", finalChannelTalkSpamPolicy);
                }
                if (finalTalkSpamPolicy != null && finalTalkSpamPolicy <= 0) {
                    paramConfig.put("talk", finalTalkSpamPolicy);
                }
                // A failed map is reported only when that map was supplied and at least one of its
                // entries was rejected.
                if (finalRoomTagMapOfChannelTalk != null && failedRoomTagMapOfChannelTalk.size() > 0) {
                    paramConfig.put("roomTagMapOfChannelTalk", failedRoomTagMapOfChannelTalk);
                }
                if (finalRoomTagMapOfTalk != null && failedRoomTagMapOfTalk.size() > 0) {
                    paramConfig.put("roomTagMapOfTalk", failedRoomTagMapOfTalk);
                }
                if (finalRoomTypeMapOfTalk != null && failedRoomTypeMapOfTalk.size() > 0) {
                    paramConfig.put("roomTypeMapOfTalk", failedRoomTypeMapOfTalk);
                }

                // Saved even when every entry was rejected.
                saveApplySpamPolicyToRoom();

                talkResponse.responseTalkConfiguration(4, paramConfig);
            }
        };
        executorService.execute(runnable);

        return errorCode;
    }

    /**
     * Returns -1 for a null user, -2 for an empty playerID and -3 when rejectAPI is true. Argument
     * checks run before the authentication check. The outcome arrives later through blockUserRes
     * as code 7.
     */
    private int blockUser(Map<String, Object> params, int requestActionNumber) {
        int errorCode = 1;
        long requestSequence;
        
        Talk.TalkUser talkUser = getTalkUser(params);
        if (talkUser == null) {
            com.zalvovan.Log.w(TAG, "talkUser is null");
            errorCode = -1;
            return errorCode;
        } else if (TextUtils.isEmpty(talkUser.getPlayerID())) {
            com.zalvovan.Log.w(TAG, "talkUser.playerID is null or empty");
            errorCode = -2;
            return errorCode;
        } else if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            errorCode = -3;
            return errorCode;
        }

        UserInfo userInfo = makeUserInfo(talkUser);

        // set request sequence
        requestSequence = getSequence();

        // insert protocol info to protocol map
        insertRequestInfoMap(4, requestActionNumber, requestSequence, params);

        talkSender.blockUserReq(userInfo, requestSequence);

        return errorCode;
    }

    /**
     * Same error codes and check order as blockUser. The outcome arrives through unblockUserRes as
     * code 9.
     */
    private int unblockUser(Map<String, Object> params, int requestActionNumber) {
        int errorCode = 1;
        long requestSequence = 0;

        Talk.TalkUser talkUser = getTalkUser(params);
        if (talkUser == null) {
            com.zalvovan.Log.w(TAG, "talkUser is null");
            errorCode = -1;
            return errorCode;
        } else if (TextUtils.isEmpty(talkUser.getPlayerID())) {
            com.zalvovan.Log.w(TAG, "talkUser.playerID is null or empty");
            errorCode = -2;
            return errorCode;
        } else if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            errorCode = -3;
            return errorCode;
        }

        UserInfo userInfo = makeUserInfo(talkUser);

        // set request sequence
        requestSequence = getSequence();

        // insert protocol info to request info map
        insertRequestInfoMap(4, requestActionNumber, requestSequence, params);

        talkSender.unblockUserReq(userInfo, requestSequence);

        return errorCode;
    }

    /**
     * Always returns 1 and sends the request with the given sequence. Nothing is stored in
     * requestInfoMap.
     */
    private int getBlockHistory(long sequence) {
        int errorCode = 1;

        talkSender.getBlockHistoryReq(sequence);

        return errorCode;
    }

    /**
     * Unlike blockUser, the authentication check comes first here and gives -1. A null user is
     * allowed and passed on to the helper. Only a non-null user with an empty playerID gives -2.
     * The result arrives as code 11.
     */
    private int getBlockHistories(Map<String, Object> params) {
        int errorCode = 1;

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            errorCode = -1;
            return errorCode;
        }

        Talk.TalkUser talkUser = getTalkUser(params);
        if (talkUser != null) {
            if (TextUtils.isEmpty(talkUser.getPlayerID())) {
                com.zalvovan.Log.w(TAG, "talkUser.playerID is null or empty");
                errorCode = -2;
                return errorCode;
            }
        }

        // get blocking history list
        talkDataHelper.getBlockUserHistory(talkUser, new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> result) {
                TalkManager.this.talkResponse.responseTalkConfiguration(11, result);
            }
        });
        return errorCode;
    }

    /**
     * params is not read. The list arrives as code 12.
     */
    private int getBlockUsers(final Map<String, Object> params) {
        int errorCode = 1;

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            errorCode = -1;
            return errorCode;
        }

        // get blocking user list
        talkDataHelper.getBlockUsers(new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> result) {
                TalkManager.this.talkResponse.responseTalkConfiguration(12, result);
            }
        });
        return errorCode;
    }

    private void blockUserRes(byte[] payload, long sequence) throws InvalidProtocolBufferNanoException {
        // remove both looks up and consumes the entry, so a repeated response with the same
        // sequence is ignored. The entry is gone before parseFrom runs, so a payload that fails to
        // parse throws and no code 7 callback is sent for that request.
        TalkProtoRequestInfo protocolInfo = requestInfoMap.remove(sequence);
        if (protocolInfo == null) {
            return;
        }

        BlockUserRes resProto = BlockUserRes.parseFrom(payload);

        int error = resProto.error;
        Result result = null;
        com.zalvovan.Log.v(TAG, "blockUserRes : " + error);

        switch (error) {
            case 0:
            {
                BlockHistory blockHistory = resProto.history;
                // A success code without a history is still reported as a failure. The original
                // request params are attached so the caller can match it.
                if (blockHistory == null) {
                    result = new Result(65538, "BlockHistory is null");
                    Map<String, Object> responseCallback = new HashMap<String, Object>();
                    responseCallback.put("result", result);
                    responseCallback.put("requestParams", protocolInfo.getParams());
                    talkResponse.responseTalkConfiguration(7, responseCallback);
                } else {
                    Talk.TalkUser talkUser = makeTalkUser(blockHistory.blockedUser);
                    TalkConfiguration.BlockHistory newBlockHistory = new TalkConfiguration.BlockHistory(talkUser, blockHistory.blockTimestamp, blockHistory.unblockTimestamp);

                    result = new Result(0, "Success");
                    Map<String, Object> responseCallback = new HashMap<String, Object>();
                    responseCallback.put("result", result);
                    responseCallback.put("blockHistory", newBlockHistory);

                    // The set is updated before the code 7 callback fires. The stored history is
                    // written after it, and that write's result is ignored.
                    blockUserSet.add(makeTalkUserString(talkUser));

                    talkResponse.responseTalkConfiguration(7, responseCallback);

                    List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<TalkConfiguration.BlockHistory>();
                    blockHistoryList.add(newBlockHistory);
                    talkDataHelper.insertBlockHistory(blockHistoryList, new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                        }
                    });
                }
                break;
            }
            default: {
                result = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> responseCallback = new HashMap<String, Object>();
                responseCallback.put("result", result);
                responseCallback.put("requestParams", protocolInfo.getParams());
                talkResponse.responseTalkConfiguration(7, responseCallback);
            }
        }
    }

    /**
     * Unsolicited, so there is no sequence or request entry to match. It is ignored when rejectAPI
     * is true, and a null history produces no callback. Listeners receive code 8.
     */
    private void blockUserNtf(byte[] payload) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }

        BlockUserNtf blockUserNtfProto = BlockUserNtf.parseFrom(payload);

        com.zalvovan.Log.v(TAG, "blockUserNtf");

        BlockHistory blockHistory = blockUserNtfProto.history;
        if (blockHistory != null) {
            Talk.TalkUser talkUser = makeTalkUser(blockHistory.blockedUser);
            TalkConfiguration.BlockHistory newBlockHistory = new TalkConfiguration.BlockHistory(talkUser, blockHistory.blockTimestamp, blockHistory.unblockTimestamp);
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("blockHistory", newBlockHistory);

            blockUserSet.add(makeTalkUserString(talkUser));

            talkResponse.responseTalkConfiguration(8, result);

            List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<TalkConfiguration.BlockHistory>();
            blockHistoryList.add(newBlockHistory);
            talkDataHelper.insertBlockHistory(blockHistoryList, new TalkDataHelper.TalkDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> result) {
                }
            });
        }
    }

    /**
     * Mirrors blockUserRes with code 9, but it removes the user from the set and updates the
     * stored history instead of inserting one.
     */
    private void unblockUserRes(byte[] payload, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo protocolInfo = requestInfoMap.remove(sequence);
        if (protocolInfo == null) {
            return;
        }

        UnblockUserRes resProto = UnblockUserRes.parseFrom(payload);

        int error = resProto.error;
        Result result = null;
        com.zalvovan.Log.v(TAG, "unblockUserRes : " + error);

        switch (error) {
            case 0:
            {
                BlockHistory blockHistory = resProto.history;
                if (blockHistory == null) {
                    result = new Result(65538, "BlockHistory is null");
                    Map<String, Object> responseCallback = new HashMap<String, Object>();
                    responseCallback.put("result", result);
                    responseCallback.put("requestParams", protocolInfo.getParams());
                    talkResponse.responseTalkConfiguration(9, responseCallback);
                } else {
                    Talk.TalkUser talkUser = makeTalkUser(blockHistory.blockedUser);
                    TalkConfiguration.BlockHistory newBlockHistory = new TalkConfiguration.BlockHistory(talkUser, blockHistory.blockTimestamp, blockHistory.unblockTimestamp);

                    result = new Result(0, "Success");
                    Map<String, Object> responseCallback = new HashMap<String, Object>();
                    responseCallback.put("result", result);
                    responseCallback.put("blockHistory", newBlockHistory);

                    // Removal finds the entry only if makeTalkUserString gives the same string as
                    // when the user was added in blockUserRes or blockUserNtf.
                    blockUserSet.remove(makeTalkUserString(talkUser));

                    talkResponse.responseTalkConfiguration(9, responseCallback);

                    // update stored block history
                    talkDataHelper.updateBlockHistory(newBlockHistory, new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                        }
                    });
                }
                break;
            }
            default: {
                result = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> responseCallback = new HashMap<String, Object>();
                responseCallback.put("result", result);
                responseCallback.put("requestParams", protocolInfo.getParams());
                talkResponse.responseTalkConfiguration(9, responseCallback);
            }
        }
    }

}
