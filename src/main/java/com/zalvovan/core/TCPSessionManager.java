/*
 * Runs the chat socket on its own thread. connect closes any earlier socket, opens the new one,
 * runs the handshake, tells every plug-in onSessionSignInCompleted, posts the result to the main
 * thread, then loops reading frames and passes each to the plug-ins with a matching service code.
 * Any other thread may call send, which writes under the same lock that publishes and clears the
 * socket. sessionState moves 0 to 1 to 2 to 3 and back to 0 when the socket closes. Each socket
 * resets the shared state at most once, and only while it is still the current one.
 */
package com.zalvovan.core;

import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.TCPSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The TCP session with the chat server. Each frame on the socket is a 4-byte big-endian length
 * followed by one BasePacket. The session opens with the core handshake: the client sends
 * serviceCode "core", msgType 1, a JSON payload {pid, gameToken, gameCode, deviceKey}; the server
 * answers msgType 2 with the SessionInfo of the new session, or msgType 3 with the reason it
 * refuses. Every other packet goes to the plug-in whose service code it names.
 */
public class TCPSessionManager {

    public static final String CORE_SERVICE_CODE = "core";
    public static final int SESSION_SIGN_IN_REQ = 1;
    public static final int SESSION_SIGN_IN_RES = 2;
    public static final int SESSION_SIGN_IN_REFUSED = 3;

    private static final String TAG = TCPSessionManager.class.getSimpleName();
    private static final TCPSessionManager instance = new TCPSessionManager();

    /**
     * Added to from other threads while the reader thread iterates over it; CopyOnWriteArrayList
     * iterates over a snapshot.
     */
    private final List<TCPSession> plugins = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that callers on other threads see each change made by the reader thread.
     */
    private volatile int sessionState = 0;
    private volatile SessionInfo sessionInfo;
    private Socket socket;
    private DataOutputStream outputStream;

    public static TCPSessionManager getInstance() {
        return instance;
    }

    public void register(TCPSession plugin) {
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
        }
    }

    /**
     * @return 0 closed, 1 connecting, 2 connected, 3 signed in
     */
    public int getSessionState() {
        return sessionState;
    }

    public SessionInfo getSessionInfoFromServer() {
        return sessionInfo;
    }

    /**
     * Opens the session at host:port and signs in with the signed-in player's game token. The
     * listener gets the handshake's result on the main thread.
     */
    public void connect(final String host, final int port, final String deviceKey, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        // Closing the earlier socket makes its reader thread's blocking read fail, which ends that
        // thread.
        disconnect();
        sessionState = 1;
        // Socket I/O blocks, so it runs on a new thread named TCPSession, and results reach the
        // main thread through post.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                Socket connected = null;
                try {
                    connected = new Socket(host, port);
                    DataInputStream inputStream = new DataInputStream(connected.getInputStream());
                    // socket and outputStream are published together under the lock that send and
                    // close hold.
                    synchronized (TCPSessionManager.this) {
                        socket = connected;
                        outputStream = new DataOutputStream(connected.getOutputStream());
                    }
                    sessionState = 2;
                    result = handshake(inputStream, deviceKey);
                    if (result.isSuccess()) {
                        // Plug-ins are told on this thread, before the listener's result is
                        // posted.
                        for (TCPSession plugin : plugins) {
                            plugin.onSessionSignInCompleted();
                        }
                    }
                    post(listener, result);
                    if (result.isSuccess()) {
                        // Loops until a read fails, for example when the socket is closed, and
                        // then ends in the catch below.
                        receive(inputStream);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "connect " + host + ":" + port + " : " + e);
                    // A null socket means the connect itself failed, so nothing else will reset
                    // the state from 1.
                    if (connected == null) {
                        sessionState = 0;
                    }
                    // The listener gets at most one result: an error raised after the handshake
                    // result was posted is only logged.
                    if (result == null) {
                        post(listener, new Result(65539, e.toString()));
                    }
                }
                // Closing is skipped if a later connect has already replaced this socket, so the
                // newer session is left alone.
                close(connected);
            }
        }, "TCPSession").start();
    }

    private Result handshake(DataInputStream inputStream, String deviceKey) throws IOException {
        JSONObject request = new JSONObject();
        try {
            request.put("pid", SessionImpl.getInstance().getPlayerID());
            request.put("gameToken", SessionImpl.getInstance().getGameToken());
            request.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
            request.put("deviceKey", deviceKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BasePacket packet = new BasePacket();
        packet.serviceCode = CORE_SERVICE_CODE;
        packet.msgType = SESSION_SIGN_IN_REQ;
        packet.payload = request.toString().getBytes("UTF-8");
        send(packet);

        // The reply is read before the receive loop starts, so the first frame from the server is
        // always the handshake answer.
        BasePacket answer = read(inputStream);
        if (answer.msgType != SESSION_SIGN_IN_RES) {
            // Any msgType other than 2 is a failure, with msgType as the detail code and the
            // payload as text; for example 3 with its refusal reason.
            return new Result(65538, answer.msgType, new String(answer.payload, "UTF-8"));
        }
        sessionInfo = SessionInfo.parseFrom(answer.payload);
        // State 3 is set only after SessionInfo parses; a parse error propagates as an
        // IOException.
        sessionState = 3;
        return new Result(0, "Success");
    }

    private void receive(DataInputStream inputStream) throws IOException {
        while (true) {
            BasePacket packet = read(inputStream);
            for (TCPSession plugin : plugins) {
                // Service codes compare without case, so "Talk" matches "talk". A packet goes to
                // every matching plug-in, and a packet that matches none is dropped.
                if (plugin.getServiceCode().equalsIgnoreCase(packet.serviceCode)) {
                    plugin.onReceived(packet);
                }
            }
        }
    }

    private static BasePacket read(DataInputStream inputStream) throws IOException {
        // readInt reads 4 bytes big-endian, so 00 00 00 0A announces a 10-byte packet. readFully
        // blocks until all of it has arrived, or throws EOFException when the stream ends first.
        byte[] frame = new byte[inputStream.readInt()];
        inputStream.readFully(frame);
        try {
            return BasePacket.parseFrom(frame);
        } catch (InvalidProtocolBufferNanoException e) {
            throw new IOException(e);
        }
    }

    public void send(BasePacket packet) {
        // The packet is encoded outside the lock; the length and body are then written under it,
        // so frames from different threads never interleave.
        byte[] frame = MessageNano.toByteArray(packet);
        synchronized (this) {
            // With no open session, whether before connect or after close, the packet is dropped
            // with a warning.
            if (outputStream == null) {
                Log.w(TAG, "no session, packet dropped: " + packet.serviceCode + " " + packet.msgType);
                return;
            }
            try {
                outputStream.writeInt(frame.length);
                outputStream.write(frame);
                outputStream.flush();
            } catch (IOException e) {
                Log.w(TAG, "send : " + e);
            }
        }
    }

    /**
     * Closes the session; the plug-ins get onDisconnected once it was signed in.
     */
    public void disconnect() {
        // The socket is read under the lock and closed outside it, through close, which checks
        // again that it is still current.
        Socket current;
        synchronized (this) {
            current = socket;
        }
        close(current);
    }

    private void close(Socket closing) {
        if (closing == null) {
            return;
        }
        boolean wasSignedIn;
        synchronized (this) {
            // Returns if this socket was already closed or replaced, so its state reset and
            // onDisconnected happen at most once.
            if (socket != closing) {
                return;
            }
            socket = null;
            outputStream = null;
            // onDisconnected is sent only if the handshake had completed, that is state 3.
            wasSignedIn = sessionState == 3;
            sessionState = 0;
            sessionInfo = null;
        }
        try {
            closing.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Plug-ins are called outside the lock, so they may call send without waiting on this
        // lock.
        if (wasSignedIn) {
            for (TCPSession plugin : plugins) {
                plugin.onDisconnected();
            }
        }
    }

    private static void post(final HttpAsyncTask.HttpAsyncTaskListener listener, final Result result) {
        // The listener always runs on the main thread, and always gets a null json.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceive(result, null);
            }
        });
    }
}
