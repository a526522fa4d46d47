package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the server of the prohibited-words files (GET /prohibited/&lt;file name&gt;): serves
 * its newest file, the words one a line, under the name that the URL table's
 * prohibitedWordsStates_en gives.
 */
public class ProhibitedWordsStandIn implements HttpHandler {

    public static final String FILE_NAME = "prohibited_words_binary_551_en.bin";

    /** The words of the newest file: the shipped ones and one more. */
    static final String WORDS = "flerk\ngrumbo\nsnazzlewit\nblarg\n";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith("/" + FILE_NAME)) {
            byte[] bytes = WORDS.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        } else {
            StandIns.answer(exchange, 404, "not found");
        }
    }
}
