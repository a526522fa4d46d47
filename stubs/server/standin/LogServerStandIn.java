package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the platform log server (POST /log, one JSON log a request): keeps each log
 * received, in order.
 */
public class LogServerStandIn implements HttpHandler {

    public final List<String> logs = new CopyOnWriteArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        logs.add(StandIns.readBody(exchange));
        StandIns.answer(exchange, 200, "{\"errorCode\":0}");
    }
}
