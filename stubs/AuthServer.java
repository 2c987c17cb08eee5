// A plain stand-in for the external authorization service, which is another server and can't be
// had here. Start it with: java stubs/AuthServer.java PORT TOKEN...
// It listens on 127.0.0.1:PORT and answers a POST to any path with application/json true when the
// Authorization header is "Bearer " followed by one of the TOKENs, else false, and prints one line
// a request: path, Authorization header, body (the AuthorizationRequest JSON) and answer.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class AuthServer {

    public static void main(String[] args) throws IOException {
        Set<String> granted = Arrays.stream(args).skip(1).map(token -> "Bearer " + token).collect(Collectors.toSet());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String answer = String.valueOf(granted.contains(authorization));
            System.out.println(exchange.getRequestURI().getPath() + " " + authorization + " " + body + " -> " + answer);
            byte[] response = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
        server.start();
        System.out.println("Authorization stand-in listening on 127.0.0.1:" + args[0]);
    }
}
