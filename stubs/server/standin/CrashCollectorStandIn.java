package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the crash collector that the crash reporter talks to (net.zalvovan.crash): on
 * 127.0.0.1 at PORT, the port that the kit's settings file (src/main/res/raw/nm_crash_settings.json)
 * names. It gunzips and keeps every post (app-load, report, minimal report, latency, console
 * file), answers the agreement get/set from the agreements it stores, serves the privacy page,
 * and keeps the console lines that arrive over UDP on the same port number.
 */
public class CrashCollectorStandIn {
    public static final int PORT = 18480;

    /** One post as it arrived. */
    public static class Post {
        public final String path;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final String body;

        Post(String path, String body) {
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final DatagramSocket udp;
    private final List<Post> posts = new ArrayList<>();
    private final List<String> consoleLines = new ArrayList<>();
    /** Agreed or not, by app id and account id. */
    private final Map<String, Boolean> agreements = new HashMap<>();
    /** The Console-Tracking header that app-load answers carry: null, "file" or "realtime". */
    private volatile String consoleTracking;

    private CrashCollectorStandIn() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, PORT), 0);
        http.createContext("/crash/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.start();
        udp = new DatagramSocket(new InetSocketAddress(local, PORT));
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveConsole();
            }
        }, "CrashCollectorUdp");
        receiver.setDaemon(true);
        receiver.start();
    }

    public static CrashCollectorStandIn start() throws IOException {
        return new CrashCollectorStandIn();
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    public void setConsoleTracking(String mode) {
        consoleTracking = mode;
    }

    /** The posts that arrived at path, in order. */
    public synchronized List<Post> posts(String path) {
        List<Post> found = new ArrayList<>();
        for (Post post : posts) {
            if (post.path.startsWith(path)) {
                found.add(post);
            }
        }
        return found;
    }

    /** Waits up to 10 s for a post at path whose body holds text; null if none came. */
    public synchronized Post await(String path, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Post post : posts(path)) {
                if (post.body.contains(text)) {
                    return post;
                }
            }
            wait(100);
        }
        return null;
    }

    /** Waits up to 10 s for a console line that holds text over UDP. */
    public synchronized boolean awaitConsole(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String line : consoleLines) {
                if (line.contains(text)) {
                    return true;
                }
            }
            wait(100);
        }
        return false;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply = "{}";
        try {
            if (path.equals("/crash/agreement")) {
                reply = agreement(exchange);
            } else if (path.equals("/crash/privacy")) {
                reply = "<html><head><title>Crash reports</title></head>"
                        + "<body>A crash report holds the stack trace, the device state and the breadcrumbs.</body></html>";
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            } else {
                keep(exchange, path);
                if (path.equals("/crash/appload") && consoleTracking != null) {
                    exchange.getResponseHeaders().set("Console-Tracking", consoleTracking);
                }
            }
        } catch (JSONException e) {
            reply = "{\"errorCode\": 400, \"errorMessage\": \"" + e.getMessage() + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** GET answers errorCode 0 (agreed) or 30001 (not agreed); POST stores the agreement. */
    private synchronized String agreement(HttpExchange exchange) throws IOException, JSONException {
        if (exchange.getRequestMethod().equals("POST")) {
            JSONObject body = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            agreements.put(body.getString("appId") + "/" + body.getString("accountId"), body.getBoolean("agreement"));
            return "{\"errorCode\": 0}";
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", "UTF-8"));
        }
        Boolean agreed = agreements.get(query.get("appId") + "/" + query.get("accountId"));
        return agreed != null && agreed ? "{\"errorCode\": 0}" : "{\"errorCode\": 30001, \"errorMessage\": \"not agreed\"}";
    }

    private synchronized void keep(HttpExchange exchange, String path) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        Post post = new Post(path, new String(read(in), StandardCharsets.UTF_8));
        for (String name : exchange.getRequestHeaders().keySet()) {
            post.headers.put(name, exchange.getRequestHeaders().getFirst(name));
        }
        posts.add(post);
        notifyAll();
    }

    private void receiveConsole() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                consoleLines.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                notifyAll();
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }
}
