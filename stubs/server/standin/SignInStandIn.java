package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the sign-in service (POST /signin {gameCode, market, deviceID}): signs a device in
 * as its guest player, made on first sign-in, and answers the player ID, a new game token, the
 * country code and the URL table of the stand-ins ({@link StandIns#urls}).
 */
public class SignInStandIn implements HttpHandler {

    /** The country code the stand-in answers. */
    public static final String COUNTRY_CODE = "US";

    private final Map<String, String> playerByDevice = new ConcurrentHashMap<>();
    private final Map<String, String> playerByToken = new ConcurrentHashMap<>();

    public boolean isSignedIn(String playerID, String gameToken) {
        return gameToken != null && playerID != null && playerID.equals(playerByToken.get(gameToken));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(StandIns.readBody(exchange));
            String deviceID = request.optString("deviceID");
            if (request.optString("gameCode").isEmpty() || deviceID.isEmpty()) {
                answer.put("errorCode", 10099).put("errorMessage", "gameCode and deviceID are needed");
            } else {
                String playerID = playerByDevice.computeIfAbsent(deviceID, key -> "P" + (playerByDevice.size() + 1000));
                String gameToken = UUID.randomUUID().toString();
                playerByToken.put(gameToken, playerID);
                answer.put("errorCode", 0).put("playerID", playerID).put("gameToken", gameToken)
                        .put("countryCode", COUNTRY_CODE)
                        .put("urls", new JSONObject(StandIns.urls))
                        .put("channels", new JSONObject().put("guest", deviceID))
                        .put("networkExtension", new JSONObject());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StandIns.answer(exchange, 200, answer.toString());
    }
}
