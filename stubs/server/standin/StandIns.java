package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Starts this machine's stand-in servers once: one HTTP server on 127.0.0.1 (sign-in, platform
 * log, prohibited-words files; the other kits' stand-ins add their paths to {@link #http}) and the
 * chat server. It points the SDK's settings at them by the system property zalvovan.serverPort.
 */
public class StandIns {

    public static HttpServer http;
    public static String baseUrl;
    public static SignInStandIn signIn;
    public static ChatServerStandIn chat;
    public static LogServerStandIn log;
    /** The URL table that sign-in hands out. */
    public static final Map<String, String> urls = new ConcurrentHashMap<>();

    public static synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        signIn = new SignInStandIn();
        log = new LogServerStandIn();
        http.createContext("/signin", signIn);
        http.createContext("/log", log);
        http.createContext("/prohibited/", new ProhibitedWordsStandIn());
        http.createContext("/file/", new FileServerStandIn());

        chat = new ChatServerStandIn(signIn);
        TalkSignInHandlers.register(chat);
        TalkAppHandlers.register(chat);
        TalkRoomHandlers.register(chat);

        urls.put("tcpServerUrl", "tcp://127.0.0.1:" + chat.getPort());
        urls.put("fileServerUrl", baseUrl);
        urls.put("talkFileUploadMaxSize", "10");
        urls.put("talkMsgStoragePeriod", "28");
        urls.put("talkProhibitedMark", "*");
        urls.put("prohibitedWordsStates_en", baseUrl + "/prohibited/" + ProhibitedWordsStandIn.FILE_NAME);
        urls.put("reviewInfoUrl", baseUrl + "/review/info");
        urls.put("reviewConsultUrl", baseUrl + "/review/consult");

        http.start();
        System.setProperty("zalvovan.serverPort", String.valueOf(http.getAddress().getPort()));
    }

    /**
     * Runs the main looper of this Robolectric test until the condition holds, 10 seconds at most.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    static String readBody(HttpExchange exchange) throws IOException {
        InputStream input = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        input.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
