package com.zalvovan.talk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.TalkContent;
import com.zalvovan.TalkSession;
import com.zalvovan.WorldTalk;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkManager extends TCPSession implements ITCPSession {

    private String gameCode;
    private TalkDataHelper talkDataHelper;
    private TalkMessageHelper talkMessageHelper;
    private String TAG = TalkManager.class.getCanonicalName();
    private final TalkResponse talkResponse = new TalkResponse();
    /**
     * Concurrent because the timer thread removes entries while other threads add them.
     */
    private Map<Long, TalkProtoRequestInfo> requestInfoMap = new ConcurrentHashMap<>();
    private Timer requestTimeOutTimer;

    /**
     * Class codes stored in TalkProtoRequestInfo.classType to choose the response dispatcher.
     */
    private interface TalkClassType {
        int TalkSession = 0;
        int WorldTalk = 1;
        int ChannelTalk = 2;
        int Talk = 3;
        int TalkConfiguration = 4;
        int TalkContent = 5;
        int TalkAppSupport = 6;
    }

    /**
     * Bookkeeping for one in-flight request, kept until a response or its timeout removes it from
     * requestInfoMap.
     */
    private class TalkProtoRequestInfo {
        long sequence = 0;
        int classType = 0;
        int actionNumber = 0;
        long timestamp = 0;
        Map<String, Object> params = new HashMap<>();

        TalkProtoRequestInfo() { }

        TalkProtoRequestInfo(long sequence, int classType, int actionNumber, long timestamp, Map<String, Object> params) {
            this.sequence = sequence;
            this.classType = classType;
            this.actionNumber = actionNumber;
            this.timestamp = timestamp;
            this.params = params;
        }

        public long getSequence() { return sequence; }
        public void setSequence(long sequence) { this.sequence = sequence; }

        public int getClassType() { return classType; }
        public void setClassType(int classType) { this.classType = classType; }

        public int getActionNumber() { return actionNumber; }
        public void setActionNumber(int actionNumber) { this.actionNumber = actionNumber; }

        public long getTimestamp() { return timestamp; }
        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

        public Map<String, Object> getParams() { return params; }
        public void setParams(Map<String, Object> params) { this.params = params; }

        @Override
        public String toString() {
            return "TalkProtoRequestInfo{" +
                    "sequence=" + sequence +
                    ", classType=" + classType +
                    ", actionNumber=" + actionNumber +
                    ", timestamp=" + timestamp +
                    ", params=" + params +
                    '}';
        }
    }

    /**
     * Every request is recorded under its sequence, but only pairs accepted by isTimeOutAction get
     * a timeout. This needs requestTimeOutTimer, which exists only after onCreatedSession.
     */
    private void insertRequestInfoMap(int classType, int actionNumber, long sequence, Map<String, Object> params) {
        TalkProtoRequestInfo talkProtoRequestInfo = new TalkProtoRequestInfo((int)sequence, classType, actionNumber, System.nanoTime(), params);
        requestInfoMap.put(sequence, talkProtoRequestInfo);

        if(isTimeOutAction(classType, actionNumber)) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "insertRequestInfoMap TimerTask: " + sequence);
                    // Removing before acting settles the race with the response path. Whichever
                    // side removes the entry handles it, and the other gets null and does nothing.
                    TalkProtoRequestInfo talkProtoRequestInfo = requestInfoMap.remove(sequence);
                    if(talkProtoRequestInfo != null) {
                        Result result = new Result(65540, "Talk Request TimeOut");
                        Map<String, Object> params = new HashMap<>();
                        params.put("result", result);
                        params.put("requestParams", talkProtoRequestInfo.getParams());
                        params.put("sequence", (int)sequence);

                        if (talkProtoRequestInfo.getClassType() == TalkClassType.ChannelTalk) {
                            talkResponse.responseChannelTalk(talkProtoRequestInfo.getActionNumber(), params);
                        } else if (talkProtoRequestInfo.getClassType() == TalkClassType.Talk) {
                            talkResponse.responseTalk(talkProtoRequestInfo.getActionNumber(), params);
                        } else if (talkProtoRequestInfo.getClassType() == TalkClassType.TalkAppSupport) {
                            talkResponse.responseTalkAppSupport(talkProtoRequestInfo.getActionNumber(), params);
                        }
                    }
                }
            };
            // The delay is in milliseconds, so a 10-second HTTP timeout schedules the task 10000
            // ms ahead.
            requestTimeOutTimer.schedule(timerTask, Configuration.getHttpTimeOutSec() * 1000);
        }
    }

    /**
     * Only ChannelTalk, Talk and TalkAppSupport actions are listed, matching the three dispatch
     * branches in the timeout task.
     */
    private boolean isTimeOutAction(int classType, int actionNumber) {
        return (classType == TalkClassType.ChannelTalk && actionNumber == 7)
                || (classType == TalkClassType.Talk && actionNumber == 10)
                || (classType == TalkClassType.Talk && actionNumber == 11)
                || (classType == TalkClassType.Talk && actionNumber == 12)
                || (classType == TalkClassType.TalkAppSupport && actionNumber == 4)
                || (classType == TalkClassType.TalkAppSupport && actionNumber == 5)
                || (classType == TalkClassType.TalkAppSupport && actionNumber == 6)
                || (classType == TalkClassType.TalkAppSupport && actionNumber == 10);
    }

    /**
     * A cancelled Timer cannot accept new tasks, so a fresh one replaces it. Every pending timeout
     * is dropped, but the matching entries stay in requestInfoMap.
     */
    private void initTimeOutTimer() {
        requestTimeOutTimer.cancel();
        requestTimeOutTimer.purge();
        requestTimeOutTimer = new Timer();
    }

    public boolean setWorldTalkListener(WorldTalk.WorldTalkListener listener) { return talkResponse.setWorldTalkListener(listener); }
    public boolean removeWorldTalkListener() { return talkResponse.removeWorldTalkListener(); }

    public boolean setTalkListener(Talk.TalkListener listener) { return talkResponse.setTalkListener(listener); }
    public boolean removeTalkListener() { return talkResponse.removeTalkListener(); }

    public boolean setTalkSessionListener(TalkSession.TalkSessionListener listener) { return talkResponse.setTalkSessionListener(listener); }
    public boolean removeTalkSessionListener() { return talkResponse.removeTalkSessionListener(); }

    public boolean setChannelTalkListener(ChannelTalk.ChannelTalkListener listener) { return talkResponse.setChannelTalkListener(listener); }
    public boolean removeChannelTalkListener() { return talkResponse.removeChannelTalkListener(); }

    public boolean setTalkConfigurationListener(TalkConfiguration.TalkConfigurationListener listener) { return talkResponse.setTalkConfigurationListener(listener); }
    public boolean removeTalkConfigurationListener() { return talkResponse.removeTalkConfigurationListener(); }

    public boolean setTalkContentListener(TalkContent.TalkContentListener listener) { return talkResponse.setTalkContentListener(listener); }
    public boolean removeTalkContentListener() { return talkResponse.removeTalkContentListener(); }

    public boolean setTalkAppSupportListener(TalkAppSupport.TalkAppSupportListener listener) { return talkResponse.setTalkAppSupportListener(listener); }
    public boolean removeTalkAppSupportListener() { return talkResponse.removeTalkAppSupportListener(); }

    @Override
    public void onResume() { }

    @Override
    public void onPause() { }

    @Override
    public void onStop() { }

    @Override
    public void onDestroy() { }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) { }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) { }

    private static final String REQUIRED_TALK_VERSION = "2.2.1.4400.1";

    /**
     * Stores the required version whenever the stored one differs. It therefore returns true only
     * on the first call after a version change.
     */
    private boolean isNewVersion(Context context){
        boolean isNewVersion = false;
        String version = TalkDataManager.getVersion(context);
        if(!version.equals(REQUIRED_TALK_VERSION)){
            TalkDataManager.setVersion(context,REQUIRED_TALK_VERSION);
            isNewVersion = true;
        }
        return isNewVersion;
    }

    @Override
    public void onCreatedSession() {
        Log.v(TAG, "onCreatedSession");
        Context context = ActivityManager.getInstance().getApplicationContext();
        this.talkDataHelper = new TalkDataHelper(context);
        this.talkMessageHelper = new TalkMessageHelper(context);
        setTalkMessageListener();

        // The timeout timer is created here, so no request may be recorded before this callback.
        this.requestTimeOutTimer = new Timer();

        //send talk Version
        if(isNewVersion(context)) {
            TalkLog.sendNewVersion("Talk", REQUIRED_TALK_VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onInitializedSession() {
        Log.v(TAG, "onInitializedSession");
        init();
    }

    @Override
    public void onSignedSession() {
        Log.v(TAG, "onSignedSession");

        getSpamPolicesFromDataHelper();
        getApplySpamPolicyToRoomFromDataHelper();

        // Message retention in days, read from the session URL table; 28 is used when it is
        // missing or unusable.
        String saveDay = SessionImpl.getInstance().getUrl("talkMsgStoragePeriod");
        int talkMessageSaveDay = 28;
        // isDigitsOnly rejects signs and other characters. Zero, and values too large for int
        // (caught below), keep the default, so "0" or "99999999999" both give 28 days.
        if(!TextUtils.isEmpty(saveDay) && TextUtils.isDigitsOnly(saveDay)) {
            try {
                if (Integer.valueOf(saveDay) > 0) {
                    talkMessageSaveDay = Integer.valueOf(saveDay);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        talkMessageHelper.deleteOldMessages(talkMessageSaveDay);
    }

    @Override
    public void onUpdatedSession(int what) {
        Log.v(TAG, "onUpdatedSession" + what);
        // Only updates 3 and 4 re-run init; all others are ignored.
        if(3 == what || 4 == what) {
            init();
        }
    }

    /**
     * The instance is created on the first getInstance call, and class loading makes that creation
     * thread-safe.
     */
    private static class TalkManagerHolder {
        static final TalkManager instance = new TalkManager();
    }

    public static TalkManager getInstance() {
        return TalkManagerHolder.instance;
    }

    /**
     * Posts one file as multipart/form-data. The parts are subId, thumbnailInfo and thumbnailType
     * JSON, a type part, then the file part. The result reaches the listener on the main thread.
     */
    private static class UploadFileTask extends AsyncTask<Void, Integer, UploadFileTask.UploadResult> {
        public interface UploadListener {
            void onReceive(Result result, String reponse, long requestToResponseTime);
        }

        private final String TAG = UploadFileTask.class.getSimpleName();

        // Variable for http connection
        String url;
        Context context;
        /**
         * Used bare in the Content-Type header; each part line adds a leading "--".
         */
        private String boundary = "---Boundary" + "geZyfYwdYGqLKZ" + "--";

        // Value for get UploadFileTask
        String fileName;
        int fileType;
        byte[] fileBinary;
        Uri fileUri;
        String extraData;
        long sequence;

        UploadListener listener;

        public UploadFileTask(Context context, String url, int fileType, String fileName, byte[] fileBinary, Uri fileUri, String extraData, long sequence, UploadListener listener) {
            this.context = context;
            this.url = url;
            this.fileName = fileName;
            this.fileType = fileType;
            this.fileBinary = fileBinary;
            this.fileUri = fileUri;
            this.extraData = extraData;
            this.sequence = sequence;
            this.listener = listener;
        }

        @Override
        protected UploadResult doInBackground(Void... params) {
            UploadResult uploadResult = null;
            try {
                URL connectUrl = new URL(this.url);

                HttpURLConnection httpUrlConnection = (HttpURLConnection)connectUrl.openConnection();
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setUseCaches(false);
                // Sends the body in 1024-byte chunks without buffering it or knowing its length up
                // front. It must be set before the output stream is opened.
                httpUrlConnection.setChunkedStreamingMode(1024);
                httpUrlConnection.setRequestMethod("POST");

                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("Charset", "utf-8");
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                httpUrlConnection.setRequestProperty("PID", SessionImpl.getInstance().getPlayerID());
                httpUrlConnection.setRequestProperty("AuthToken", SessionImpl.getInstance().getGameToken());
                Log.d(TAG, "upload auth: " + SessionImpl.getInstance().getPlayerID() );

                String displayName = fileName;
                // With no name given, a local timestamp in yyyyMMdd_HHmmss form is used. The
                // extension is appended below either way.
                if(TextUtils.isEmpty(displayName)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String currentDateandTime = sdf.format(new Date());
                    displayName = currentDateandTime;
                }
                
                String fileMimeType = null;
                // An unknown fileType returns before the output stream is opened, so no body is
                // sent.
                if (fileType == 1) {
                    fileMimeType = "image/png";
                    displayName += ".png";
                }
                else if (fileType == 2) {
                    fileMimeType = "image/jpeg";
                    displayName += ".jpeg";
                }
                else if (fileType == 3) {
                    fileMimeType = "video/mp4";
                    displayName += ".mp4";
                }
                else {
                    return new UploadResult(new Result(65538, "fileType is not available"), null, -1);
                }
                // Taken before the body is written, so the latency includes the upload itself as
                // well as the server's reply.
                long startTime = System.nanoTime();

                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(httpUrlConnection.getOutputStream()));

                // subsId 추가
                long subsId = System.currentTimeMillis();
                dos.writeBytes(getParamString("subId", String.valueOf(subsId))); // subId 파라미터라인을 추가한다
                Log.d(TAG, "subId: " + String.valueOf(subsId));
                
                try {
                    JSONArray thumbnailInfo_jsonArray = new JSONArray();
                    JSONObject thumbnailInfo = new JSONObject();
                    // DataOutputStream.writeBytes keeps only the low byte of each char. The UTF-8
                    // bytes are therefore re-read as one char per byte first. A three-byte
                    // character becomes three chars and reaches the wire as its original three
                    // bytes.
                    thumbnailInfo.put("fileName", new String(displayName.getBytes("UTF-8"),"ISO-8859-1"));
                    thumbnailInfo.put("thumbnailName", "thumbnailName");
                    thumbnailInfo.put("typeName", "default");
                    thumbnailInfo_jsonArray.put(thumbnailInfo);
                    dos.writeBytes(getParamString("thumbnailInfo", thumbnailInfo_jsonArray.toString()));

                    JSONArray thumbnailType_jsonArray = new JSONArray();
                    JSONObject thumbnailType = new JSONObject();
                    thumbnailType.put("width", 480);
                    thumbnailType.put("typeName", "default");
                    thumbnailType_jsonArray.put(thumbnailType);
                    dos.writeBytes(getParamString("thumbnailType", thumbnailType_jsonArray.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new UploadResult(new Result(196613, e.getMessage()), null, -1L);
                }

                dos.writeBytes(getTypeString(fileMimeType));
                dos.writeBytes(getFileString(displayName, fileMimeType));
                dos.writeUTF(displayName);
                dos.writeBytes("\"" + "\r\n");
                dos.writeBytes("\r\n");

                ///__________ 파일 업로드 하는 데이터 ______________
                if (fileUri != null) {
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    FileInputStream fileInputStream;
                    // Content URIs go through the ContentResolver. Any other URI, including one
                    // without a scheme, is treated as a filesystem path.
                    if (fileUri.getScheme() != null && fileUri.getScheme().equalsIgnoreCase("content")) {
                        parcelFileDescriptor = this.context.getContentResolver().openFileDescriptor(fileUri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        fileInputStream = new FileInputStream(fileDescriptor);
                    }
                    else {
                        File file = new File(fileUri.getPath());
                        fileInputStream = new FileInputStream(file);
                    }

                    // Reads at most 1024 bytes per pass and checks for cancellation between
                    // chunks. A cancel closes both streams and returns without the closing
                    // boundary.
                    int maxBufferSize = 1024;
                    int bytesAvailable = fileInputStream.available();
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    while (bytesRead > 0) {
                        if (isCancelled()) {
                            fileInputStream.close();
                            dos.close();
                            return new UploadResult(new Result(131073, "user canceled."), null, -1L);
                        }
                        dos.write(buffer, 0, bufferSize);
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }

                    fileInputStream.close();
                    // Only set for content URIs, and closed after the stream built on its
                    // descriptor.
                    if(parcelFileDescriptor != null) {
                        parcelFileDescriptor.close();
                    }
                }
                else if (fileBinary != null) {
                    dos.write(fileBinary, 0, fileBinary.length);
                }
                else {
                    return new UploadResult(new Result(65538, "fileUri and fileBinary is null"), null, -1L);
                }

                // The final boundary has "--" on both sides, which ends the multipart body.
                dos.writeBytes("\r\n");
                dos.writeBytes("--");
                dos.writeBytes(boundary);
                dos.writeBytes("--");
                dos.writeBytes("\r\n");

                dos.flush();
                dos.close();

                Log.d(TAG, "uploadTime request: " + System.nanoTime());

                int responseCode = httpUrlConnection.getResponseCode();
                Log.d(TAG, "uploadTime response: " + System.nanoTime());
                // Converts nanoseconds to milliseconds, e.g. 2,500,000,000 ns gives 2500.
                long requestToResponseTime = (System.nanoTime() - startTime) / 1000000;
                // Any status of 200 or above yields result 0 with the body. For statuses other
                // than 200 the body comes from the error stream, so the listener has to inspect
                // it. Statuses below 200 report 65538.
                if (responseCode >= 200) {
                    BufferedReader br = null;
                    if (responseCode == 200) {
                        br = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                    }
                    else {
                        br = new BufferedReader(new InputStreamReader(httpUrlConnection.getErrorStream()));
                    }

                    StringBuilder strBuilder = new StringBuilder();
                    while (true) {
                        String responseBodyLine = br.readLine();
                        if (responseBodyLine == null) {
                            break;
                        }
                        // A cancel while reading the reply closes the reader and drops the
                        // connection.
                        if (isCancelled()) {
                            br.close();
                            httpUrlConnection.disconnect();
                            return new UploadResult(new Result(131073, "user canceled."), null, -1L);
                        }
                        strBuilder.append(responseBodyLine);
                    }
                    br.close();

                    uploadResult = new UploadResult(new Result(0, "Success"), strBuilder.toString(), requestToResponseTime);
                }
                else {
                    uploadResult = new UploadResult(new Result(65538, "responseCode: " + responseCode + ", responseMessage; " + httpUrlConnection.getResponseMessage()), null, -1L);
                }

                httpUrlConnection.disconnect();
            }
            catch (MalformedURLException e) {
                uploadResult = new UploadResult(new Result(65539, "MalformedURLException"), null, -1L);
                e.printStackTrace();
            }
            catch (IOException e) {
                uploadResult = new UploadResult(new Result(65539, "IOException"), null, -1L);
                e.printStackTrace();
            }
            catch (IllegalStateException e) {
                uploadResult = new UploadResult(new Result(65538, "IllegalStateException"), null, -1L);
                e.printStackTrace();
            }
            catch (OutOfMemoryError e) {
                e.printStackTrace();
                uploadResult = new UploadResult(new Result(65538, "OutOfMemoryError"), null, -1L);
            }

            return uploadResult;
        }

        @Override
        protected void onPostExecute(UploadResult uploadResult) {
            if (this.listener != null) {
                if (uploadResult != null) {
                    Log.d(TAG, uploadResult.toString());
                    this.listener.onReceive(uploadResult.result, uploadResult.response, uploadResult.latency);
                }
            }
        }

        @Override
        protected void onCancelled(UploadResult uploadResult) {
            Log.d(TAG, "onCancelled");
            onCancelled();
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "onCancelled");
            if (this.listener != null) {
                this.listener.onReceive(new Result(131073, "user canceled."), null, -1L);
            }
        }

        /**
         * The type part has no Content-Type header; its value is the MIME type chosen from
         * fileType.
         */
        private String getTypeString(String fileMimeType) {
            StringBuilder builder = new StringBuilder();
            builder.append("--").append(boundary);
            builder.append("\r\n");

            builder.append("Content-Disposition: form-data; name=\"").append("type").append("\"");
            builder.append("\r\n\r\n");
            builder.append(fileMimeType).append("\r\n");

            return builder.toString();
        }

        /**
         * Every field built here is declared application/json, including the plain-number subId.
         */
        private String getParamString(String name, String value) {
            final StringBuilder builder = new StringBuilder();
            builder.append("--").append(boundary).append("\r\n");
            builder.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
            builder.append("Content-Type: application/json\r\n\r\n");
            builder.append(value).append("\r\n");
            return builder.toString();
        }

        /**
         * Leaves the filename attribute open after its opening quote. The caller must write the
         * name, the closing quote, CRLF and a blank line before any file bytes.
         */
        private String getFileString(String fileName, String fileMimeType) {
            StringBuilder builder = new StringBuilder();
            builder.append("--").append(boundary).append("\r\n");
            builder.append("Content-Type:" + fileMimeType + "\r\n");
            builder.append("Content-Disposition: form-data; name=\"file\"; filename=\"");

            return builder.toString();
        }

        public class UploadResult {
            Result result;
            String response;
            long latency;

            public UploadResult(Result result, String response, long latency) {
                this.result = result;
                this.response = response;
                this.latency = latency;
            }
        }
    }
}
