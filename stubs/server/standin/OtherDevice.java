package standin;

import com.google.protobuf.nano.MessageNano;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionInfo;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for another device running the SDK, for the sessions a test needs beside the SDK's
 * own: it signs in at the sign-in stand-in as its device's player (a device ID that the SDK uses
 * gives the same player, a second session of the same user), makes the core handshake with the
 * chat-server stand-in and then sends and receives talk packets.
 */
public class OtherDevice {

    public final String playerID;
    public final SessionInfo sessionInfo;
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private final AtomicLong sequence = new AtomicLong();
    private final BlockingQueue<BasePacket> received = new LinkedBlockingQueue<>();

    public OtherDevice(String deviceID, String gameCode) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StandIns.baseUrl + "/signin").openConnection();
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(new JSONObject().put("gameCode", gameCode).put("deviceID", deviceID).toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject signIn = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        playerID = signIn.getString("playerID");

        socket = new Socket("127.0.0.1", StandIns.chat.getPort());
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
        send("core", 1, new JSONObject().put("pid", playerID).put("gameToken", signIn.getString("gameToken"))
                .put("gameCode", gameCode).put("deviceKey", deviceID).toString().getBytes(StandardCharsets.UTF_8));
        sessionInfo = SessionInfo.parseFrom(read().payload);
        Thread reader = new Thread(() -> {
            try {
                while (true) received.add(read());
            } catch (IOException e) {
                // closed
            }
        }, "OtherDevice " + deviceID);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Sends a talk request; returns its sequence.
     */
    public synchronized long send(int msgType, MessageNano message) throws IOException {
        return send(ChatServerStandIn.TALK, msgType, MessageNano.toByteArray(message));
    }

    private synchronized long send(String serviceCode, int msgType, byte[] payload) throws IOException {
        BasePacket packet = new BasePacket();
        packet.serviceCode = serviceCode;
        packet.msgType = msgType;
        packet.sequence = sequence.incrementAndGet();
        packet.payload = payload;
        byte[] frame = MessageNano.toByteArray(packet);
        output.writeInt(frame.length);
        output.write(frame);
        output.flush();
        return packet.sequence;
    }

    /**
     * @return the first packet of this msgType received, waiting 10 seconds at most (null then);
     * packets of other types received before it are dropped
     */
    public BasePacket receive(int msgType) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        BasePacket packet;
        do {
            packet = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } while (packet != null && packet.msgType != msgType);
        return packet;
    }

    public void close() throws IOException {
        socket.close();
    }

    private BasePacket read() throws IOException {
        byte[] frame = new byte[input.readInt()];
        input.readFully(frame);
        return BasePacket.parseFrom(frame);
    }
}
