/*
 * Stand-in for the remote log service that LogglyTree posts to, which can't be had here: a small
 * working replacement on com.sun.net.httpserver, run on its own from the project's root:
 *
 *     java -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=... stubs/loggly/LogServer.java
 *
 * It serves HTTPS on 127.0.0.1 port 443 (the endpoint URL names no port, so it needs root) with
 * the key store that those two settings give, takes POST /inputs/<token>/tag/<tags>, prints one
 * line for each log line that it receives, with its token, its tags and its text, and answers 200.
 * example/run makes the key pair and a hosts file that points the endpoint's host at this machine.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class LogServer {
    private static final Pattern INPUT = Pattern.compile("/inputs/([^/]+)/tag/([^/]+)/?");

    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        // The default context serves the key store of javax.net.ssl.keyStore and its password.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", LogServer::handle);
        server.start();
        System.out.println("Log stand-in listening on https://127.0.0.1:443");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher input = INPUT.matcher(exchange.getRequestURI().getPath());
        if (!exchange.getRequestMethod().equals("POST") || !input.matches()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        System.out.println("log: token " + input.group(1) + ", tags " + input.group(2) + ": " + text.replace("\n", "\\n"));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
