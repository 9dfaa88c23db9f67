package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/** Stand-in for the bus tracking server. */
class TrackingServer implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StubServer.reply(exchange, 404, "text/plain", "");
    }
}
