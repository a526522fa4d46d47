package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stands in for the talk file server: POST /file/talk/&lt;gameCode&gt;/&lt;roomTag&gt; takes a
 * multipart upload from a signed-in player (headers PID, AuthToken), stores the "file" part's bytes
 * under its file name and answers their download URL; GET on that URL gives the bytes back.
 */
public class FileServerStandIn implements HttpHandler {

    /** The stored files by path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] bytes = files.get(path);
            exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
            if (bytes != null) exchange.getResponseBody().write(bytes);
            exchange.close();
            return;
        }
        if (!StandIns.signIn.isSignedIn(exchange.getRequestHeaders().getFirst("PID"), exchange.getRequestHeaders().getFirst("AuthToken"))) {
            StandIns.answer(exchange, 401, "{\"errorCode\":10202,\"message\":\"UNAUTHORIZED_ACCESS\"}");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // one char a byte, so that the file's bytes come back unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String name = null;
        String type = null;
        byte[] bytes = null;
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4, part.length() - 2);
            if (headers.contains("name=\"type\"")) type = content;
            int fileName = headers.indexOf("filename=\"");
            if (headers.contains("name=\"file\"") && fileName >= 0) {
                String latin1 = headers.substring(fileName + "filename=\"".length(), headers.lastIndexOf('"'));
                name = new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (bytes == null || name.isEmpty() || name.contains("/")) {
            StandIns.answer(exchange, 400, "{\"errorCode\":10099,\"message\":\"MISSING_PARAM\"}");
            return;
        }
        String filePath = path + "/" + name;
        files.put(filePath, bytes);
        try {
            JSONObject file = new JSONObject().put("fileDownloadUrl", StandIns.baseUrl + filePath)
                    .put("type", type).put("fileSize", bytes.length);
            JSONObject answer = new JSONObject().put("errorCode", 0)
                    .put("resultData", new JSONObject().put("files", new JSONArray().put(file)));
            StandIns.answer(exchange, 200, answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
