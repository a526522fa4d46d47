package standin;

import com.google.protobuf.nano.MessageNano;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.talk.nano.BlockHistory;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the chat server: a TCP server on 127.0.0.1 that speaks the core's framing (a
 * 4-byte length, then a BasePacket), accepts the core handshake (checking the game token with the
 * sign-in stand-in), keeps users and sessions in memory and hands each other packet to the
 * handler registered for its msgType. Handlers run on the connection's thread; state that they
 * share lives in {@link #users}, {@link #sessions} and the objects of {@link #state(Class)}.
 */
public class ChatServerStandIn {

    public interface Handler {
        void handle(Request request) throws IOException;
    }

    /**
     * A player on the chat server, with the talk profile that talk sign-in and ModifyUser give.
     */
    public static class User {
        public final String pid;
        public final List<Session> sessions = new CopyOnWriteArrayList<>();
        /** gameCode, gpid, extraData and type from the talk sign-in (no sessions in it). */
        public volatile UserInfo profile = new UserInfo();
        /** The rooms the user has joined, answered by talk sign-in. */
        public final List<RoomID> roomIds = new CopyOnWriteArrayList<>();
        /** The user's blocks, answered by GetBlockHistory. */
        public final List<BlockHistory> blockHistory = new CopyOnWriteArrayList<>();

        User(String pid) {
            this.pid = pid;
        }

        public List<Session> talkSessions() {
            List<Session> talkSessions = new ArrayList<>();
            for (Session session : sessions) {
                if (session.talkSignedIn) talkSessions.add(session);
            }
            return talkSessions;
        }

        /**
         * @return the profile with the SessionInfo of each talk-signed-in session
         */
        public UserInfo userInfo() {
            UserInfo userInfo = new UserInfo();
            userInfo.gameCode = profile.gameCode;
            userInfo.gpid = profile.gpid;
            userInfo.extraData = profile.extraData;
            userInfo.type = profile.type;
            List<Session> talkSessions = talkSessions();
            userInfo.session = new SessionInfo[talkSessions.size()];
            for (int i = 0; i < userInfo.session.length; i++) {
                userInfo.session[i] = talkSessions.get(i).info;
            }
            return userInfo;
        }
    }

    /**
     * One connection after the handshake.
     */
    public class Session {
        public final SessionInfo info;
        public final User user;
        public volatile boolean talkSignedIn;
        private final Socket socket;
        private final DataOutputStream output;

        Session(SessionInfo info, User user, Socket socket) throws IOException {
            this.info = info;
            this.user = user;
            this.socket = socket;
            this.output = new DataOutputStream(socket.getOutputStream());
        }

        public void send(String serviceCode, int msgType, long sequence, byte[] payload) {
            BasePacket packet = new BasePacket();
            packet.serviceCode = serviceCode;
            packet.msgType = msgType;
            packet.sequence = sequence;
            packet.payload = payload;
            byte[] frame = MessageNano.toByteArray(packet);
            synchronized (output) {
                try {
                    output.writeInt(frame.length);
                    output.write(frame);
                    output.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        /**
         * Pushes a talk notification (sequence 0).
         */
        public void push(int msgType, MessageNano message) {
            send(TALK, msgType, 0, MessageNano.toByteArray(message));
        }

        /**
         * Drops the connection, as a server-side disconnect.
         */
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A received packet, with the session it came on.
     */
    public class Request {
        public final Session session;
        public final BasePacket packet;

        Request(Session session, BasePacket packet) {
            this.session = session;
            this.packet = packet;
        }

        /**
         * Answers on the request's session under its sequence and service code.
         */
        public void reply(int msgType, MessageNano message) {
            session.send(packet.serviceCode, msgType, packet.sequence, MessageNano.toByteArray(message));
        }

        public ChatServerStandIn server() {
            return ChatServerStandIn.this;
        }
    }

    public static final String TALK = "talk";

    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> states = new ConcurrentHashMap<>();
    private final AtomicLong sessionCounter = new AtomicLong();
    private final SignInStandIn signIn;
    private final ServerSocket serverSocket;

    public ChatServerStandIn(SignInStandIn signIn) throws IOException {
        this.signIn = signIn;
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    Thread connection = new Thread(() -> serve(socket), "ChatServerStandIn connection");
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException e) {
                System.out.println("ChatServerStandIn stopped: " + e);
            }
        }, "ChatServerStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void register(int msgType, Handler handler) {
        handlers.put(msgType, handler);
    }

    /**
     * @return the one shared instance of this state class, made on first use by its no-arg constructor
     */
    @SuppressWarnings("unchecked")
    public <T> T state(Class<T> type) {
        return (T) states.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void serve(Socket socket) {
        Session session = null;
        try {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            session = handshake(socket, read(input));
            if (session == null) {
                socket.close();
                return;
            }
            while (true) {
                BasePacket packet = read(input);
                Handler handler = handlers.get(packet.msgType);
                if (handler == null) {
                    System.out.println("ChatServerStandIn: no handler for msgType " + packet.msgType);
                } else {
                    handler.handle(new Request(session, packet));
                }
            }
        } catch (IOException e) {
            if (session != null) {
                sessions.remove(session.info.sid);
                session.user.sessions.remove(session);
            }
        }
    }

    private static BasePacket read(DataInputStream input) throws IOException {
        byte[] frame = new byte[input.readInt()];
        input.readFully(frame);
        return BasePacket.parseFrom(frame);
    }

    /**
     * The core handshake: msgType 1 with {pid, gameToken, gameCode, deviceKey}; msgType 2 with
     * the new SessionInfo, or 3 with the reason of a refusal.
     */
    private Session handshake(Socket socket, BasePacket packet) throws IOException {
        String refusal;
        try {
            JSONObject request = new JSONObject(new String(packet.payload, "UTF-8"));
            String pid = request.optString("pid");
            if (!TCPSessionManager.CORE_SERVICE_CODE.equals(packet.serviceCode) || packet.msgType != TCPSessionManager.SESSION_SIGN_IN_REQ) {
                refusal = "handshake expected";
            } else if (!signIn.isSignedIn(pid, request.optString("gameToken"))) {
                refusal = "invalid game token";
            } else {
                SessionInfo info = new SessionInfo();
                info.sid = "s" + sessionCounter.incrementAndGet();
                info.pid = pid;
                info.gameCode = request.optString("gameCode");
                info.deviceKey = request.optString("deviceKey");
                User user = users.computeIfAbsent(pid, User::new);
                Session session = new Session(info, user, socket);
                sessions.put(info.sid, session);
                user.sessions.add(session);
                session.send(TCPSessionManager.CORE_SERVICE_CODE, TCPSessionManager.SESSION_SIGN_IN_RES, packet.sequence, MessageNano.toByteArray(info));
                return session;
            }
        } catch (JSONException e) {
            refusal = e.getMessage();
        }
        new Session(new SessionInfo(), new User(""), socket).send(TCPSessionManager.CORE_SERVICE_CODE, TCPSessionManager.SESSION_SIGN_IN_REFUSED, packet.sequence, refusal.getBytes("UTF-8"));
        return null;
    }
}
