package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stands in for the game review server, on the stand-ins' HTTP server under /review/:
 * POST /review/info {pid, gameToken, kitVersion, gameCode} answers a signed-in player the review
 * information from this stand-in's settings; GET /review/bg.png is the background image; the
 * consult page /review/consult/game/&lt;gameCode&gt;/reply is a form (GET) that keeps the review
 * posted to it and then sends the browser to zalvovan://gamereview/sent, the SDK's sign that the
 * review was sent.
 */
public class ReviewServerStandIn implements HttpHandler {

    public static final String SENT_URL = "zalvovan://gamereview/sent";
    public static final int IMAGE_WIDTH = 64;
    public static final int IMAGE_HEIGHT = 32;

    private static ReviewServerStandIn instance;

    // The settings that the review information answers.
    public volatile boolean open = true;
    public volatile int accessCount = 1;
    public volatile long version = 3;
    public volatile String title = "Enjoying the game?";
    public volatile String description = "Tell us what you think\\nand get a reward.";
    public volatile String rewardTitle = "Thank you!";
    public volatile String rewardDesc = "Your reward is in your mailbox.";
    public volatile String googlePackage = "com.zalvovan.samplegame";

    /** The reviews received: gameCode, pinId, text. */
    public final List<List<String>> reviews = new CopyOnWriteArrayList<>();

    private final byte[] image;

    /**
     * Starts the stand-ins once and adds this server's paths to them.
     */
    public static synchronized ReviewServerStandIn start() throws IOException {
        StandIns.start();
        if (instance == null) {
            instance = new ReviewServerStandIn();
            StandIns.http.createContext("/review/", instance);
        }
        return instance;
    }

    private ReviewServerStandIn() throws IOException {
        BufferedImage bufferedImage = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < IMAGE_WIDTH; x++) {
            for (int y = 0; y < IMAGE_HEIGHT; y++) {
                bufferedImage.setRGB(x, y, 0x2E7D32);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "png", bytes);
        image = bytes.toByteArray();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/review/info")) {
            info(exchange);
        } else if (path.equals("/review/bg.png")) {
            send(exchange, 200, "image/png", image);
        } else if (path.matches("/review/consult/game/[^/]+/reply")) {
            consult(exchange, path.split("/")[4]);
        } else {
            StandIns.answer(exchange, 404, "{\"errorCode\":404}");
        }
    }

    private void info(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(StandIns.readBody(exchange));
            if (!StandIns.signIn.isSignedIn(request.optString("pid", null), request.optString("gameToken", null))) {
                answer.put("errorCode", 10001).put("errorMessage", "not signed in");
            } else {
                answer.put("errorCode", 0).put("open", open).put("accessCount", accessCount).put("version", version)
                        .put("locale", "en_US").put("bgImgUrl", StandIns.baseUrl + "/review/bg.png")
                        .put("title", title).put("description", description)
                        .put("buttonMarket", "Rate us").put("buttonOpinion", "Write to us")
                        .put("buttonLater1", "Maybe later").put("buttonLater2", "Don't ask again")
                        .put("rewardTitle", rewardTitle).put("rewardDesc", rewardDesc).put("buttonClose", "Close")
                        .put("marketUrl", new JSONObject().put("googlePackage", googlePackage).put("tStorePackage", googlePackage));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StandIns.answer(exchange, 200, answer.toString());
    }

    private void consult(HttpExchange exchange, String gameCode) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            String query = exchange.getRequestURI().getRawQuery();
            reviews.add(Arrays.asList(gameCode, param(query, "pinId"), param(StandIns.readBody(exchange), "review")));
            exchange.getResponseHeaders().set("Location", SENT_URL);
            send(exchange, 303, "text/plain", new byte[0]);
        } else {
            String page = "<html><body><h1>Review " + gameCode + "</h1>"
                    + "<form method=\"post\"><textarea name=\"review\"></textarea><input type=\"submit\" value=\"Send\"></form>"
                    + "</body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * @return the decoded value of this name in a form-encoded string, or null
     */
    static String param(String form, String name) {
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue[0].equals(name)) {
                    return URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
