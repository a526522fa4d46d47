package com.zalvovan.talk;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.ChatPushOnOffRes;
import com.zalvovan.talk.nano.GetChatPushOnOffRes;
import com.zalvovan.talk.nano.GetNotificationsRes;
import com.zalvovan.talk.nano.GetSimpleJoinedRoomsRes;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.NotificationInfo;
import com.zalvovan.talk.nano.NotificationSummaryRes;
import com.zalvovan.talk.nano.ReadNotificationRes;
import com.zalvovan.talk.nano.SimpleRoomInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each response handler matches a reply to its request by sequence. A reply with no pending entry
 * produces no callback.
 */
public class TalkManager extends TCPSession implements ITCPSession {
    private String TAG = TalkManager.class.getCanonicalName();

    private TalkMessageHelper talkMessageHelper;
    /**
     * This holds parameters for local notice reads, keyed by sequence. An entry is consumed by
     * getNotificationsRes.
     */
    private Map<Long, Map<String, Object>> requestTalkMessages = new HashMap<Long, Map<String, Object>>();
    private final TalkResponse talkResponse = new TalkResponse();
    private String playerID;
    private String characterID;

    /**
     * This holds requests waiting for a reply, keyed by sequence. Each entry is removed once its
     * reply is handled.
     */
    private Map<Long, TalkProtoRequestInfo> requestInfoMap = new ConcurrentHashMap<>();

    /** < 대화방 조회 응답 */
    private void getSimpleJoinedRoomsRes(byte[] body, long sequence) throws InvalidProtocolBufferNanoException {
        // The pending entry is removed before parsing. A duplicate or late reply for the same
        // sequence finds nothing and is dropped without a callback. The entry is gone even if
        // parsing throws.
        final TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
        if(request == null) {
            return;
        }
        final GetSimpleJoinedRoomsRes res = GetSimpleJoinedRoomsRes.parseFrom(body);
        final int error = res.error;
        Log.v(TAG, "getSimpleJoinedRoomsRes : " + error);
        switch (error) {
            case 0:
                List<TalkAppSupport.SimpleTalkRoom> simpleTalkRoomList = new ArrayList<>();
                SimpleRoomInfo[] simpleRoomInfos = res.rooms;
                if(simpleRoomInfos != null) {
                    for(SimpleRoomInfo simpleRoomInfo : simpleRoomInfos) {
                        if(simpleRoomInfo == null) {
                            continue;
                        }

                        final TalkAppSupport.SimpleTalkRoom simpleTalkRoom = makeSimpleTalkRoom(simpleRoomInfo);
                        simpleTalkRoomList.add(simpleTalkRoom);
                    }
                }

                Result result = new Result(0, "Success");
                Map<String, Object> data = new HashMap<>();
                data.put("result", result);
                // The sequence is narrowed to int for the reply map, so values beyond int range
                // are truncated.
                data.put("sequence", (int) sequence);
                data.put("simpleTalkRoomList", simpleTalkRoomList);
                talkResponse.responseTalkAppSupport(4, data);
                break;
            default:
                // The failing request's params go back with the error so the caller can tell which
                // call failed.
                Result errorResult = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("result", errorResult);
                errorData.put("sequence", (int) sequence);
                errorData.put("requestParams", request.getParams());
                talkResponse.responseTalkAppSupport(4, errorData);
                break;
        }
    }

    /** < 마지막 공지 메시지 조회 응답 */
    private void notificationSummaryRes(byte[] body, long sequence) throws InvalidProtocolBufferNanoException {
        final TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
        if(request == null) {
            return;
        }
        final NotificationSummaryRes res = NotificationSummaryRes.parseFrom(body);
        final int error = res.error;
        Log.v(TAG, "notificationSummaryRes : " + error);

        switch (error) {
            case 0:
                NotificationInfo notificationInfo = res.notificationInfo;
                Result result = new Result(0, "Success");
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("result", result);
                resultMap.put("sequence", (int) sequence);
                resultMap.put("noticeType", notificationInfo.type);

                final Talk.TalkMessage lastTalkMessage;
                final Message lastMessage = notificationInfo.lastMessage;
                if(lastMessage != null) {
                    lastTalkMessage = makeTalkMessage(lastMessage);

                } else {
                    // An empty message stands in when the server sends none, so
                    // "lastNoticeMessage" is never null.
                    lastTalkMessage = new Talk.TalkMessage();
                }
                resultMap.put("lastNoticeMessage", lastTalkMessage);
                resultMap.put("unreadMessageCount", notificationInfo.newMessageCount);
                resultMap.put("extraData", notificationInfo.extraData);

                talkResponse.responseTalkAppSupport(5, resultMap);
                break;
            default:
                Result errorResult = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> resultMap2 = new HashMap<>();
                resultMap2.put("result", errorResult);
                resultMap2.put("sequence", (int) sequence);
                resultMap2.put("requestParams", request.getParams());
                talkResponse.responseTalkAppSupport(5, resultMap2);
                break;
        }
    }

    /** < 공지 메시지 목록 조회 응답 */
    private void getNotificationsRes(byte[] body, long sequence) throws InvalidProtocolBufferNanoException {
        // This is parsed before any pending lookup, because the notices are stored through
        // talkMessageHelper whether or not anyone is waiting for the reply.
        final GetNotificationsRes res = GetNotificationsRes.parseFrom(body);
        final int error = res.error;
        Log.v(TAG, "getNotificationsRes : " + error);

        // A sequence found in requestTalkMessages belongs to a local read. On success that read is
        // answered from the stored notices instead of through requestInfoMap.
        Map<String, Object> userData = null;
        if (requestTalkMessages.containsKey(sequence)) {
            userData = requestTalkMessages.remove(sequence);
        }

        switch (error) {
            case 0:
                int noticeType = res.type;
                List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
                Message[] messages = res.messages;
                if(messages != null && messages.length > 0) {
                    for(Message message : messages) {
                        final Talk.TalkMessage talkMessage = makeTalkMessage(message);
                        talkMessageList.add(talkMessage);
                    }

                }
                // The messages are stored before either reply path runs, including when no pending
                // request is found.
                talkMessageHelper.insertNoticeMessage(playerID, characterID, noticeType, talkMessageList);

                if(userData == null) {
                    TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
                    if (request == null) {
                        return;
                    }
                    Result result = new Result(0, "Success");
                    Map<String, Object> data = new HashMap<>();
                    data.put("result", result);
                    data.put("noticeType", noticeType);
                    data.put("talkMessageList", talkMessageList);
                    data.put("sequence", (int) sequence);
                    talkResponse.responseTalkAppSupport(6, data);
                } else {
                    // These defaults (index 0, count 0, oldest-last order) apply when a key is
                    // missing, null or of the wrong type.
                    long index = 0;
                    int count = 0;
                    boolean forwardOrder = false;

                    if(userData != null) {
                        // Each key is read defensively. A value of the wrong type is logged and
                        // the default is kept.
                        if (userData.containsKey("index")) {
                            try {
                                Object fileBinaryObject = userData.get("index");
                                if(fileBinaryObject != null) {
                                    index = (long) userData.get("index");
                                }

                            } catch (ClassCastException e) {
                                Log.w(TAG, "index is not long");
                            }
                        }

                        if (userData.containsKey("count")) {
                            try {
                                Object fileBinaryObject = userData.get("count");
                                if(fileBinaryObject != null) {
                                    count = (int) userData.get("count");
                                }

                            } catch (ClassCastException e) {
                                Log.w(TAG, "index is not int");
                            }
                        }

                        if (userData.containsKey("forwardOrder")) {
                            try {
                                Object forwardOrderObject = userData.get("forwardOrder");
                                if(forwardOrderObject != null) {
                                    forwardOrder = (boolean) userData.get("forwardOrder");
                                }

                            } catch (ClassCastException e) {
                                Log.w(TAG, "forwardOrder is not boolean");
                            }
                        }
                    }

                    // This re-reads the just-stored notices with the caller's paging arguments for
                    // the same sequence.
                    talkMessageHelper.readNoticeMessage(playerID, characterID, noticeType, index, count, forwardOrder, false, sequence);
                }
                break;
                
            // An error is reported only when requestInfoMap holds the sequence. Any
            // requestTalkMessages entry has already been removed above.
            default:
                TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
                if (request == null) {
                    return;
                }

                Result errorResult = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("result", errorResult);
                errorData.put("sequence", (int) sequence);
                errorData.put("requestParams", request.getParams());
                talkResponse.responseTalkAppSupport(6, errorData);
                break;
        }
    }

    /** < 마지막으로 읽은 메시지 메시지 변경 응답 */
    private void readNotificationRes(byte[] body, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
        if (request == null) {
            return;
        }

        final ReadNotificationRes res = ReadNotificationRes.parseFrom(body);
        final int error = res.error;
        Log.v(TAG, "readNotificationRes : " + error);
        switch (error) {
            case 0:
                Result result = new Result(0, "Success");
                Map<String, Object> data = new HashMap<>();
                data.put("result", result);
                // Unlike the room and notice replies, this reply map carries no "sequence".
                data.put("lastReadMessageIndex", res.messageIndex);
                talkResponse.responseTalkAppSupport(7, data);
                break;
            default:
                Result errorResult = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("result", errorResult);
                errorData.put("requestParams", request.getParams());
                talkResponse.responseTalkAppSupport(7, errorData);
                break;
        }
    }

    /** < PUSH 수신 상태 조회 응답 */
    private void getChatPushOnOffRes(byte[] body, long sequence) throws InvalidProtocolBufferNanoException {
        final TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
        if(request == null) {
            return;
        }
        final GetChatPushOnOffRes res = GetChatPushOnOffRes.parseFrom(body);
        final int error = res.error;
        Log.v(TAG, "getChatPushOnOffRes : " + error);
        switch (error) {
            case 0:
                Result result = new Result(0, "Success");
                Map<String, Object> data = new HashMap<>();
                data.put("result", result);
                data.put("receiveChattingPush", res.onOff);
                talkResponse.responseTalkAppSupport(8, data);
                break;
            default:
                Result errorResult = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("result", errorResult);
                errorData.put("requestParams", request.getParams());
                talkResponse.responseTalkAppSupport(8, errorData);
                break;
        }
    }

    /**
     * Response to changing the chat push setting. It is reported with action 9 and the resulting
     * on/off state.
     */
    private void chatPushOnOffRes(byte[] body, long sequence) throws InvalidProtocolBufferNanoException {
        TalkProtoRequestInfo request = requestInfoMap.remove(sequence);
        if (request == null) {
            return;
        }

        final ChatPushOnOffRes res = ChatPushOnOffRes.parseFrom(body);
        final int error = res.error;
        Log.v(TAG, "chatPushOnOffRes : " + error);
        switch (error) {
            case 0:
                Result result = new Result(0, "Success");
                Map<String, Object> data = new HashMap<>();
                data.put("result", result);
                data.put("receiveChattingPush", res.onOff);
                talkResponse.responseTalkAppSupport(9, data);
                break;
            default:
                Result errorResult = new Result(65538, error, getErrorMessage(error));
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("result", errorResult);
                errorData.put("requestParams", request.getParams());
                talkResponse.responseTalkAppSupport(9, errorData);
                break;
        }
    }

    /**
     * Validates the upload arguments and starts the upload. Negative codes report the first failed
     * check in order: -1 no source, -2 bad name, -3 bad type, -4 no room, -5 empty room tag, -6 no
     * game token, -7 too large. Otherwise uploadFile's code is returned.
     */
    private int uploadMediaFile(Map<String, Object> data, int action) {
        int errCode = 0;
        byte[] fileBinary = null;
        Uri fileUri = null;
        String filePath = null;
        int fileType = -1;
        Talk.TalkRoomID talkRoomId = null;
        String fileName = "";
        String extraData = "";

        if (data != null) {
            if ( data.containsKey("fileBinary") ) {
                try {
                    Object fileBinaryObject = data.get("fileBinary");
                    if(fileBinaryObject != null) {
                        fileBinary = (byte[]) data.get("fileBinary");
                    }

                } catch (ClassCastException e) {
                    Log.w(TAG, "fileBinary is not byte[]");
                }
            }

            if ( data.containsKey("fileUri") ) {
                try {
                    Object fileUriObject = data.get("fileUri");
                    if(fileUriObject != null) {
                        fileUri = (Uri) data.get("fileUri");
                    }

                } catch (ClassCastException e) {
                    Log.w(TAG, "fileUri is not Uri");
                }
            }

            if ( data.containsKey("filePath") ) {
                try {
                    Object filePathObject = data.get("filePath");
                    if(filePathObject != null) {
                        filePath = (String) data.get("filePath");
                    }

                } catch (ClassCastException e) {
                    Log.w(TAG, "filePath is not String");
                }
            }

            if ( data.containsKey("fileType") ) {
                try {
                    Object fileTypeObject = data.get("fileType");
                    if(fileTypeObject != null) {
                        fileType = (Integer) data.get("fileType");
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "fileType is not int");
                }
            }

            if (data.containsKey("talkRoomID")) {
                try {
                    Object talkRoomIdObject = data.get("talkRoomID");
                    if(talkRoomIdObject != null) {
                        talkRoomId = (Talk.TalkRoomID) data.get("talkRoomID");
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "talkRoomID is not String");
                }
            }

            if (data.containsKey("fileName")) {
                try {
                    Object fileNameObject = data.get("fileName");
                    if(fileNameObject != null) {
                        fileName = (String) data.get("fileName");
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "fileName is not String");
                }
            }

            if (data.containsKey("extraData")) {
                try {
                    Object extraDataObject = data.get("extraData");
                    if(extraDataObject != null) {
                        extraData = (String) data.get("extraData");
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "extraData is not String");
                }
            }
        }

        // At least one source is required. An empty byte array does not count.
        if ((fileBinary == null || fileBinary.length <= 0) && fileUri == null && filePath == null) {
            Log.w(TAG, "fileUri is null, filePath is null and fileBinary is null or length is 0");
            return -1;
        }
        // fileName must have no extension and no path separator. An empty name passes.
        if (fileName.contains(".") || fileName.contains("/")) {
            Log.w(TAG, "fileName is not available value");
            return -2;
        }

        // Only types 1 to 3 are accepted. The -1 default means a missing or mistyped fileType is
        // rejected here.
        if (fileType < 1 || fileType > 3) {
            Log.w(TAG, "fileType is null or not available value");
            return -3;
        }

        if (talkRoomId == null) {
            Log.w(TAG, "talkRoomId is null");
            return -4;
        }

        final String roomTag = talkRoomId.getRoomTag();
        if (TextUtils.isEmpty(roomTag)) {
            Log.w(TAG, "roomTag is null or empty");
            return -5;
        }

        // An upload needs a logged-in session's game token.
        final String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.w(TAG, "'GameToken' not found");
            return -6;
        }

        // The default limit is 50 MiB, which is 52,428,800 bytes.
        int maxSizeForByte = 50 * 1024 *1024;
        String maxSizeForMegaString = SessionImpl.getInstance().getUrl("talkFileUploadMaxSize");
        if ( !TextUtils.isEmpty(maxSizeForMegaString) && TextUtils.isDigitsOnly(maxSizeForMegaString) ) {
            try {
                // The setting is in megabytes. For example, "10" gives 10,485,760 bytes. Values of
                // 2048 and above overflow int: "2048" wraps to a negative number and "4096" to 0,
                // and both are reset to the default below. Some larger values, such as "5000",
                // wrap to a smaller positive limit instead.
                maxSizeForByte = Integer.valueOf(maxSizeForMegaString) * 1024 * 1024;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // This catches "0" and overflowed settings, so the limit is always positive from here on.
        if ( maxSizeForByte <= 0 ) {
            maxSizeForByte = 50 * 1024 *1024;
        }

        // Both sizes start one byte over the limit, so a source that is absent counts as
        // oversized. The check below then rejects only when neither fileUri nor fileBinary is
        // within the limit.
        int fileUriByte = maxSizeForByte + 1;
        int fileBinaryByte = maxSizeForByte + 1;
        if ( fileUri != null ) {
            // For content URIs the size comes from the provider's OpenableColumns.SIZE row. Any
            // other scheme is read as a local path, and File.length() returns 0 for a file that
            // does not exist. That 0 passes the size check.
            if ( fileUri.getScheme() != null && fileUri.getScheme().equalsIgnoreCase("content") ) {
                ContentResolver resolver = ActivityManager.getInstance().getActivity().getContentResolver();
                Cursor returnCursor = resolver.query(fileUri, null, null, null, null);
                if ( returnCursor != null ) {
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    returnCursor.moveToFirst();
                    fileUriByte = returnCursor.getInt(sizeIndex);
                    returnCursor.close();
                }

            } else {
                File file = new File(fileUri.getPath());
                // The int cast truncates lengths above Integer.MAX_VALUE.
                fileUriByte = (int) file.length();//단위 : byte
            }
        }

        if ( fileBinary != null ) {
            fileBinaryByte = fileBinary.length;
        }
        Log.d(TAG, "fileUriSize: " + fileUriByte + ", fileBinarySize: " + fileBinaryByte);
        if ( fileUriByte > maxSizeForByte && fileBinaryByte > maxSizeForByte ) {
            Log.w(TAG, "The file size exceeds " + maxSizeForByte + " byte.");
            return -7;
        }

        // fileBinary is left out, so the stored params can be echoed back as "requestParams" in an
        // error reply without carrying the file bytes.
        Map<String, Object> requestParams = new HashMap<>();
        // data is non-null here, because a null map leaves every source null and returns -1 above.
        Set<String> paramsSet = data.keySet();
        for(String key: paramsSet) {
            if(!key.equals("fileBinary")) {
                requestParams.put(key, data.get(key));
            }
        }

        final long sequence = getSequence();
        // The request is registered before the upload starts, so a reply for this sequence finds
        // its entry.
        insertRequestInfoMap(5, action, sequence, requestParams);

        errCode = uploadFile(fileBinary, fileUri, filePath, fileType, roomTag, fileName, extraData, sequence);

        return errCode;
    }

    /**
     * Only action 1 is dispatched. Any other action returns -999.
     */
    public int executeTalkContent(int action, Map<String, Object> data) {
        int errorCode = -999;

        switch (action) {
            case 1:
                errorCode = uploadMediaFile(data, action);
                break;
        }

        return errorCode;
    }

}
