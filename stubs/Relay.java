// Stand-in for the gate relay, the network switch that KorriTor toggles by HTTP GET; the device itself is
// not rebuilt. Run: java stubs/Relay.java PORT [AUTHORIZATION]. It listens on 127.0.0.1, prints each
// request's path and Authorization header, toggles its on/off state and answers 200 with that state; given
// an expected Authorization value, it answers 401 to a request without it.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Relay {
  private static boolean on;

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    String expected = args.length > 1 ? args[1] : null;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Authorization: " + auth);
      int status = 401;
      String body = "{\"error\":\"unauthorized\"}";
      if (expected == null || expected.equals(auth)) {
        synchronized (Relay.class) {
          on = !on;
          body = "{\"on\":" + on + "}";
        }
        status = 200;
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    System.out.println("Relay on http://127.0.0.1:" + port + "/");
  }
}
