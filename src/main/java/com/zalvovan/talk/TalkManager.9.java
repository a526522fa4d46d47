package com.zalvovan.talk;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Configuration;
import com.zalvovan.Talk;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.LogImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.core.nano.SessionProperty;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.UserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkManager extends TCPSession implements ITCPSession {

    private String TAG = TalkManager.class.getCanonicalName();
    private String gameCode;
    private String playerID;

    private final TalkSender talkSender = new TalkSender();
    private final TalkResponse talkResponse = new TalkResponse();
    private final TalkProhibitedWords talkProhibitedWords = new TalkProhibitedWords();
    /**
     * connect treats 3 as already connected. The field is volatile because it is read on the
     * caller's thread.
     */
    private volatile int talkSessionState = 1;
    private SparseArray<TalkConfiguration.SpamPolicy> spamPolicySparseArray = new SparseArray<>();
    /**
     * 0 means no spam policy applies to world talk.
     */
    private int worldTalkSpamPolicyNumber = 0;
    /**
     * Concurrent map: entries are inserted on the caller's thread and removed in upload callbacks.
     */
    private Map<Long, TalkProtoRequestInfo> requestInfoMap = new ConcurrentHashMap<>();

    private int uploadFile(byte[] data, Uri uri, String url, int type, String roomTag, String checkMd5, String extraData, long sequence) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String fileServerUrl = sessionImpl.getUrl("fileServerUrl");

        if (TextUtils.isEmpty(fileServerUrl)) {
            // Used when the session has no fileServerUrl.
            fileServerUrl = "http://upload-server.example";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(fileServerUrl);
        builder.append("/file/");
        builder.append("talk/");
        builder.append(Configuration.getGameCode());
        builder.append("/");
        // For game code G and roomTag r1 the URL ends in /file/talk/G/r1. roomTag is appended
        // unencoded, and a null roomTag appends the text "null".
        builder.append(roomTag);

        String fileUploadurl = builder.toString();


        UploadFileTask task = new UploadFileTask(ActivityManager.getInstance().getApplicationContext(),
                fileUploadurl, type, checkMd5, data, uri, extraData, sequence, new UploadFileTask.UploadListener() {
            @Override
            public void onReceive(com.zalvovan.Result result, String json, long latency) {
                // Removing the entry first clears it on every outcome, including JSON errors. A
                // missing entry means the result is dropped silently, with no callback. So the
                // caller must register the sequence in requestInfoMap before onReceive can run.
                TalkProtoRequestInfo talkProtoRequestInfo = requestInfoMap.remove(sequence);

                if (talkProtoRequestInfo != null) {
                    com.zalvovan.Log.d(TAG, "UploadFileTask onReceive" + result + ", " + json);

                    Map<String, Object> fileUploadURLCallback = new HashMap<>();

                    if (!result.isSuccess()) {
                        fileUploadURLCallback.put("result", result);
                        // The long sequence is narrowed to its low 32 bits, so 4294967301 (2^32 +
                        // 5) is reported as 5. The return value of uploadFile is narrowed the same
                        // way.
                        fileUploadURLCallback.put("sequence", (int) sequence);
                        fileUploadURLCallback.put("requestParams", talkProtoRequestInfo.getParams());
                        talkResponse.responseTalkContent(1, fileUploadURLCallback);
                        return;
                    }

                    try {
                        JSONObject objects = new JSONObject(json);
                        int errorCode = objects.getInt("errorCode");

                        // no error
                        if (errorCode == 0) {
                            JSONObject jsonObj = objects.getJSONObject("resultData");

                            JSONArray files = jsonObj.getJSONArray("files");

                            if (files.length() == 0) {
                                com.zalvovan.Result failResult = new com.zalvovan.Result(196613, "files length is 0");

                                fileUploadURLCallback.put("result", failResult);
                                fileUploadURLCallback.put("sequence", (int) sequence);
                                fileUploadURLCallback.put("requestParams", talkProtoRequestInfo.getParams());
                                talkResponse.responseTalkContent(1, fileUploadURLCallback);
                                return;
                            }

                            Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
                            talkRoomID.setRoomTag(roomTag);
                            // The room ID uses the gameCode field, set by connect or getCoreInfo.
                            // The upload path above uses Configuration.getGameCode(). The two
                            // differ once connect received a gameGameCode.
                            talkRoomID.setGameCode(gameCode);

                            // Success callbacks carry talkRoomID but not requestParams; every
                            // failure callback carries requestParams instead.
                            fileUploadURLCallback.put("result", result);
                            fileUploadURLCallback.put("sequence", (int) sequence);
                            fileUploadURLCallback.put("talkRoomID", talkRoomID);

                            // only the first uploaded file is reported
                            if (files.length() > 0) {
                                JSONObject file = files.getJSONObject(0);

                                fileUploadURLCallback.put("downloadUrl", file.getString("fileDownloadUrl"));
                                fileUploadURLCallback.put("type", file.getString("type"));
                                fileUploadURLCallback.put("fileSize", file.getInt("fileSize"));

                                if (jsonObj.has("akamai")) {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("GameCode", Configuration.getGameCode());
                                    map.put("Latency", latency);
                                    map.put("FileSize", file.getInt("fileSize"));
                                    map.put("FileType", file.getString("type"));

                                    boolean fromAkamai = jsonObj.getBoolean("akamai");
                                    if (fromAkamai) {
                                        map.put("FromAkamai", 1);
                                    } else {
                                        map.put("FromAkamai", 0);
                                    }

                                    LogImpl.getInstance().sendPlatformLog(201, 7, map);
                                }

                                if (file.has("thumbnails")) {
                                    JSONArray thumbnails = file.getJSONArray("thumbnails");
                                    // only the first thumbnail is reported
                                    if (thumbnails.length() > 0) {
                                        JSONObject thumbnail = thumbnails.getJSONObject(0);
                                        if (thumbnail.has("thumbnailDownloadUrl")) {
                                            fileUploadURLCallback.put("thumbnailUrl", thumbnail.getString("thumbnailDownloadUrl"));
                                        }
                                    }
                                }
                            }

                            // extraData may be null here and is passed on as is.
                            fileUploadURLCallback.put("extraData", extraData);
                        } else {
                            String message = objects.getString("message");

                            com.zalvovan.Result failResult = new com.zalvovan.Result(65538, errorCode, message);

                            fileUploadURLCallback.put("result", failResult);
                            fileUploadURLCallback.put("sequence", (int) sequence);
                            fileUploadURLCallback.put("requestParams", talkProtoRequestInfo.getParams());
                        }

                        // Reached by both the success branch and the non-zero errorCode branch, so
                        // each path sends exactly one callback.
                        talkResponse.responseTalkContent(1, fileUploadURLCallback);
                    } catch (JSONException e) {
                        com.zalvovan.Result failResult = new com.zalvovan.Result(196613, e.getMessage());

                        fileUploadURLCallback.put("result", failResult);
                        fileUploadURLCallback.put("sequence", (int) sequence);
                        fileUploadURLCallback.put("requestParams", talkProtoRequestInfo.getParams());
                        talkResponse.responseTalkContent(1, fileUploadURLCallback);

                        e.printStackTrace();
                    }
                }
            }
        });
        task.execute();

        // Returns as soon as the task is started. The upload result arrives later through
        // responseTalkContent(1, ...) under the same sequence.
        return (int) sequence;
    }

    /**
     * Unknown command IDs, including 8 and 10, return -999.
     */
    public int executeTalkConfiguration(int commandID, Map<String, Object> parameters) {
        int retCode;
        switch (commandID) {
            case 1:
                retCode = setSpamPolices(parameters, commandID);
                break;
            case 2:
                retCode = removeSpamPolices(parameters, commandID);
                break;
            case 3:
                retCode = getSpamPolices();
                break;
            case 4:
                retCode = applySpamPolicyToRoom(parameters);
                break;
            case 5:
                retCode = releaseSpamPolicyToRoom(parameters);
                break;
            case 6:
                retCode = getRoomsWithAppliedSpamPolicy();
                break;
            case 7:
                retCode = blockUser(parameters, commandID);
                break;
            case 9:
                retCode = unblockUser(parameters, commandID);
                break;
            case 11:
                retCode = getBlockHistories(parameters);
                break;
            case 12:
                retCode = getBlockUsers(parameters);
                break;

            default:
                retCode = -999;
                break;
        }
        return retCode;
    }

    /**
     * Returns null when parameters is null, the key is absent, the value is null or the value is
     * not a String; the last case is logged.
     */
    private String getExtraData(Map<String, Object> parameters) {
        String extraData = null;
        if (parameters != null) {
            if (parameters.containsKey("extraData")) {
                try {
                    Object obj = parameters.get("extraData");
                    if (obj != null) {
                        extraData = (String) obj;
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "extraData is not String");
                }
            }
        }

        return extraData;
    }

    /**
     * Unknown command IDs return -999.
     */
    public int executeTalkSession(int commandID, Map<String, Object> parameters) {
        int retCode;
        switch (commandID) {
            case 1:
                retCode = connect(parameters, 1);
                break;

            case 3:
                retCode = disconnect(3);
                break;

            case 6:
                retCode = modifyUser(parameters, 6);
                break;

            case 8:
                retCode = getTalkSessionState();
                break;

            default:
                retCode = -999;
                break;
        }
        return retCode;
    }


    private int connect(Map<String, Object> parameters, int commandID) {
        String extraData = getExtraData(parameters);
        String gamePlayerID = "";
        String gameGameCode = "";

        if (parameters != null) {
            if (parameters.containsKey("gamePlayerID")) {
                try {
                    Object obj = parameters.get("gamePlayerID");
                    if (obj != null) gamePlayerID = (String) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "gamePlayerID is not String");
                }
            }

            if (parameters.containsKey("gameGameCode")) {
                try {
                    Object obj = parameters.get("gameGameCode");
                    if (obj != null) gameGameCode = (String) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "gameGameCode is not String");
                }
            }
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        String token = sessionImpl.getGameToken();

        if (TextUtils.isEmpty(token)) {

            com.zalvovan.Log.w(TAG, "'GameToken' not found");
            return -1;

        } else {

            // Only a TCP session in state 3 may start a talk sign-in. The order of these checks
            // fixes which code is returned when several fail.
            int currentSessionState = getSessionState();

            if (3 != currentSessionState) {
                com.zalvovan.Log.w(TAG, "TCPSession is not signIn completed : sessionState : " + currentSessionState);
                return -2;
            }

            // 1000 characters are accepted and 1001 are rejected. Null or absent extraData skips
            // the check.
            if ((extraData != null) && (extraData.length() > 1000)) {
                com.zalvovan.Log.w(TAG, "extraData must be < 1000");
                return -3;
            }

            // An already connected session answers 2 before any state changes. Prohibited words,
            // the game code and the sequence are touched only on a real attempt.
            if (talkSessionState == 3) {
                com.zalvovan.Log.v(TAG, "Already connected");
                return 2;
            }

            talkProhibitedWords.init();

            UserInfo userInfo = new UserInfo();

            if (!TextUtils.isEmpty(extraData)) {
                userInfo.extraData = extraData;
            }

            // The gameCode field is overwritten only by a non-empty gameGameCode; otherwise the
            // previous value is passed to talkSender.
            if (!TextUtils.isEmpty(gameGameCode)) {
                userInfo.gameCode = gameGameCode;
                gameCode = gameGameCode;
            }

            talkSender.setGameGameCode(gameCode);

            if (!TextUtils.isEmpty(gamePlayerID)) {
                userInfo.gpid = gamePlayerID;
            }

            long sequence = getSequence();
            // Inserted before signInReq so the response can find its request info.
            insertRequestInfoMap(0, commandID, sequence, parameters);

            talkSender.signInReq(userInfo, sequence);
            // 1 means the sign-in request was sent, not that the session is connected.
            return 1;
        }
    }

    private int modifyUser(Map<String, Object> parameters, int commandID) {
        String extraData = getExtraData(parameters);

        // extraData is required, but an empty string passes with length 0.
        if (extraData == null) {
            com.zalvovan.Log.w(TAG, "'extraData' is null");
            return -1;
        }

        if (extraData.length() > 1000) {
            com.zalvovan.Log.w(TAG, "extraData must be < 1000");
            return -2;
        }

        // Parameter checks run before authentication, so bad input returns -1 or -2 even when not
        // authenticated.
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }

        long sequence = getSequence();
        insertRequestInfoMap(0, commandID, sequence, parameters);

        talkSender.modifyUserReq(extraData, sequence);
        return 1;
    }

    private int modifyTalkRoomDetails(Map<String, Object> parameters, int commandID) {
        Talk.TalkRoomID talkRoomID = getTalkRoomID(parameters);

        String roomName = null;
        String extraData = null;
        Integer maxUserCount = null;

        if (parameters != null) {
            if (parameters.containsKey("roomName")) {
                try {
                    Object obj = parameters.get("roomName");
                    if (obj != null) roomName = (String) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "roomName is not String");
                }
            }

            if (parameters.containsKey("extraData")) {
                try {
                    Object obj = parameters.get("extraData");
                    if (obj != null) extraData = (String) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "extraData is not String");
                }
            }

            if (parameters.containsKey("maxUserCount")) {
                try {
                    Object obj = parameters.get("maxUserCount");
                    // Only an Integer is accepted; a Long fails the cast, is logged and counts as
                    // absent.
                    if (obj != null) maxUserCount = (Integer) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "maxUserCount is not int");
                }
            }
        }

        if (talkRoomID == null) {
            com.zalvovan.Log.w(TAG, "'talkRoomID' is null");
            return -1;
        }

        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            com.zalvovan.Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -2;
        }

        // Any one non-null value is enough, and an empty string counts as given.
        if (roomName == null && extraData == null && maxUserCount == null) {
            com.zalvovan.Log.w(TAG, "One of 'roomName' or 'roomName' or 'maxUserCount' is required");
            return -3;
        }

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -4;
        }

        long sequence = getSequence();
        insertRequestInfoMap(3, commandID, sequence, parameters);

        this.talkSender.modifyRoomInfoReq(talkRoomID, roomName, extraData, maxUserCount, sequence);
        return 1;
    }

    private int modifyMyInfo(Map<String, Object> parameters, int commandID) {
        Talk.TalkRoomID talkRoomID = getTalkRoomID(parameters);
        Boolean receivePush = null;
        Long lastReadMessageIndex = null;

        if (parameters != null) {
            if (parameters.containsKey("receivePush")) {
                try {
                    Object obj = parameters.get("receivePush");
                    if (obj != null) receivePush = (Boolean) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "receivePush is not boolean");
                }
            }

            if (parameters.containsKey("lastReadMessageIndex")) {
                try {
                    Object obj = parameters.get("lastReadMessageIndex");
                    // Only a Long is accepted; an Integer such as 5 fails the cast and counts as
                    // absent. With receivePush also absent, that call returns -3.
                    if (obj != null) lastReadMessageIndex = (Long) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "lastReadMessageIndex is not long");
                }
            }
        }

        if (talkRoomID == null) {
            com.zalvovan.Log.w(TAG, "'talkRoomID' is null");
            return -1;
        }

        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            com.zalvovan.Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -2;
        }

        if (receivePush == null && lastReadMessageIndex == null) {
            com.zalvovan.Log.w(TAG, "One of 'receivePush' or 'lastReadMessageIndex' is required");
            return -3;
        }

        if (lastReadMessageIndex != null) {
            // 0 and negative indexes return -4.
            if (lastReadMessageIndex < 1) {
                com.zalvovan.Log.w(TAG, "'lastReadMessageIndex' must be > 0");
                return -4;
            }
        }

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -5;
        }

        long sequence = getSequence();
        insertRequestInfoMap(3, commandID, sequence, parameters);
        this.talkSender.modifyJoinInfoReq(talkRoomID, receivePush, lastReadMessageIndex, sequence);
        return 1;
    }

    /**
     * Resets to empty strings, not null.
     */
    private void initCoreInfo() {
        gameCode = "";
        playerID = "";
    }


    private void getCoreInfo() {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        // On a null session the previous gameCode and playerID are kept.
        if (sessionImpl == null) {
            com.zalvovan.Log.e(TAG, "'sessionImpl' is null");
        } else {

            gameCode = Configuration.getGameCode();
            com.zalvovan.Log.v(TAG, "gameCode " + gameCode);

            playerID = sessionImpl.getPlayerID();
            com.zalvovan.Log.v(TAG, "playerID " + playerID);

        }
    }


    /**
     * A null talkUser gives a null UserInfo. An empty user game code falls back to the gameCode
     * field, used for both the session entry and the user.
     */
    private UserInfo makeUserInfo(Talk.TalkUser talkUser) {
        UserInfo userInfo = new UserInfo();
        SessionInfo sessionInfo = new SessionInfo();

        if (talkUser != null) {

            String gameCode = this.gameCode;

            if (!TextUtils.isEmpty(talkUser.getGameCode())) {
                gameCode = talkUser.getGameCode();
            }

            sessionInfo.gameCode = gameCode;
            if (talkUser.getPlayerID() != null) {
                sessionInfo.pid = talkUser.getPlayerID();
            }
            if (talkUser.getCharacterID() != null) {
                sessionInfo.cid = talkUser.getCharacterID();
            }

            String extraData = talkUser.getExtraData();
            int type = talkUser.getType();

            if (!TextUtils.isEmpty(extraData))
                userInfo.extraData = extraData;

            // Type 0 is left unset on the UserInfo.
            if (type != 0) {
                userInfo.type = type;
            }

            // Always exactly one session entry.
            userInfo.session = new SessionInfo[1];
            userInfo.session[0] = sessionInfo;

            userInfo.gameCode = gameCode;
            if (talkUser.getPlayerID() != null) {
                userInfo.gpid = talkUser.getPlayerID();
            }

            com.zalvovan.Log.v(TAG, "userInfo " + userInfo);

        } else {
            userInfo = null;
        }

        return userInfo;
    }

    /**
     * Only command 1 is handled; anything else returns -999.
     */
    public int executeWorldTalk(int commandID, Map<String, Object> parameters) {
        int retCode;
        switch (commandID) {
            case 1:
                retCode = sendWorldTalkMessage(parameters, commandID);
                break;

            default:
                retCode = -999;
                break;
        }

        return retCode;
    }

    private SessionProperty[] getPropertyArray(Map<String, Object> parameters) {
        List<com.zalvovan.TCPSession.Property> propertyList = null;
        if (parameters != null) {
            if (parameters.containsKey("propertyList")) {
                try {
                    Object obj = parameters.get("propertyList");
                    if (obj != null) propertyList = (List<com.zalvovan.TCPSession.Property>) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "propertyList is not List<TCPSession.Property>");
                }
            }
        }

        SessionProperty[] sessionPropertyArray = null;

        if (propertyList != null) {
            SessionProperty sessionProperty;
            List<SessionProperty> sessionPropertyList = new ArrayList<>();

            for (com.zalvovan.TCPSession.Property property : propertyList) {

                // Null entries and entries with an empty key are skipped without error.
                if (property == null) continue;

                String key = property.key;

                if (TextUtils.isEmpty(key)) continue;

                sessionProperty = new SessionProperty();
                sessionProperty.key = key;

                int propertyType = property.propertyType;
                int valueType = property.valueType;

                sessionProperty.propertyType = propertyType;
                sessionProperty.valueType = valueType;

                // Only propertyType 1 copies a value; other property types send the key and types
                // only. Any valueType other than 1, 2 or 3 is sent as a string.
                if (propertyType == 1) {
                    switch (valueType) {
                        case 1:
                            sessionProperty.intValue = property.intValue;
                            break;
                        case 2:
                            sessionProperty.longValue = property.longValue;
                            break;
                        case 3:
                            sessionProperty.boolenValue = property.booleanValue;
                            break;
                        default:
                            sessionProperty.stringValue = property.stringValue;
                            break;
                    }
                }

                sessionPropertyList.add(sessionProperty);
            }

            // Returns null, not an empty array, when the list is absent or every entry was
            // skipped.
            if (sessionPropertyList.size() < 1) {
                com.zalvovan.Log.w(TAG, "valid propertyList not found");

            } else {
                sessionPropertyArray = new SessionProperty[sessionPropertyList.size()];
                sessionPropertyArray = sessionPropertyList.toArray(sessionPropertyArray);

            }
        }

        return sessionPropertyArray;
    }


    private int sendWorldTalkMessage(Map<String, Object> parameters, int commandID) {

        int retCode;

        Talk.TalkMessage talkMessage = getTalkMessage(parameters);

        if (talkMessage == null) {

            com.zalvovan.Log.w(TAG, "'talkMessage' is null.");
            retCode = -1;

        } else {

            String payload = talkMessage.getPayload();

            if (TextUtils.isEmpty(payload)) {
                com.zalvovan.Log.w(TAG, "'payload' is null or empty");
                retCode = -2;

            } else if (4000 < payload.length()) {
                com.zalvovan.Log.w(TAG, "MESSAGE_TOO_LONG");
                retCode = -3;

            } else if (rejectAPI()) {

                com.zalvovan.Log.w(TAG, "Not authenticated");
                retCode = -4;

            } else {
                // A policy number of 0 means world talk has no spam policy. The check runs before
                // getSequence, so a rejected message takes no sequence.
                if (worldTalkSpamPolicyNumber != 0) {
                    if (spamPolicySparseArray.indexOfKey(worldTalkSpamPolicyNumber) > -1) {

                        TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(worldTalkSpamPolicyNumber);
                        if (spamPolicy != null) {
                            boolean retVal = spamPolicy.add();
                            if (retVal == false) {
                                com.zalvovan.Log.w(TAG, "SpamPolicy");
                                return -5;
                            }

                        } else {
                            com.zalvovan.Log.w(TAG, "SpamPolicy not found");
                        }
                    }
                }

                SessionProperty[] sessionPropertyArray = getPropertyArray(parameters);

                long sequence = getSequence();

                // Prohibited-word filtering applies only when both messageType and contentType are
                // 0.
                if ((talkMessage.getMessageType() == 0) &&
                        (talkMessage.getContentType() == 0) &&
                        !TextUtils.isEmpty(payload)) {
                    String replacePayload = talkProhibitedWords.convert(payload, talkMessage.getLang());
                    // The comparison ignores case, so a replacement that differs only in letter
                    // case keeps the original payload. Otherwise the replacement is written onto
                    // the message taken from parameters, with the original kept in originPayload.
                    if (!payload.equalsIgnoreCase(replacePayload)) {
                        talkMessage.setOriginPayload(payload);
                        talkMessage.setPayload(replacePayload);
                    }
                }

                // Registered before the request is sent, so a fast reply can find its entry.
                insertRequestInfoMap(1, commandID, sequence, parameters);
                this.talkSender.worldChatReq(talkMessage, sessionPropertyArray, sequence);

                // On success the narrowed sequence is returned; every failure is negative (-1 to
                // -5).
                return (int) sequence;
            }
        }
        return retCode;
    }

    /**
     * A wrong-typed value is logged and null is returned, the same as when it is absent.
     */
    private ChannelTalk.ChannelTalkRoomID getChannelTalkRoomID(Map<String, Object> parameters) {
        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = null;
        if (parameters != null) {
            if (parameters.containsKey("channelTalkRoomID")) {
                try {
                    Object obj = parameters.get("channelTalkRoomID");
                    if (obj != null) channelTalkRoomID = (ChannelTalk.ChannelTalkRoomID) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, " channelTalkRoomID is not ChannelTalk.ChannelTalkRoomID");
                }
            }
        }

        return channelTalkRoomID;
    }

    /**
     * A wrong-typed value is logged and null is returned; sendWorldTalkMessage then answers -1.
     */
    private Talk.TalkMessage getTalkMessage(Map<String, Object> parameters) {
        Talk.TalkMessage talkMessage = null;
        if (parameters != null) {
            if (parameters.containsKey("talkMessage")) {
                try {
                    Object obj = parameters.get("talkMessage");
                    if (obj != null) talkMessage = (Talk.TalkMessage) obj;
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, " talkMessage is not Talk.TalkMessage");
                }
            }
        }

        return talkMessage;
    }

    /**
     * Returns null, not false, when absent or wrong-typed, so callers must handle null.
     */
    private Boolean getToChannelSet(Map<String, Object> parameters) {
        Boolean toChannelSet = null;
        if (parameters != null) {
            if (parameters.containsKey("toChannelSet")) {
                try {
                    Object obj = parameters.get("toChannelSet");
                    if (obj != null) toChannelSet = (Boolean) obj;

                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, " toChannelSet is not boolean");
                }
            }
        }

        return toChannelSet;
    }
}
