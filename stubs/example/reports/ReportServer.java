// Stands in for the app's server that receives the band guardian's battery reports: an HTTP server on this machine.
package example.reports;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes every POST on 127.0.0.1 as a report, keeps it as "Authorization header, then body" and
 * prints it; answers 401 to a request without a bearer token, else 204. Run it for the example
 * with {@code java -cp target/classes example.reports.ReportServer 8077} and point apiUrl at
 * {@code http://127.0.0.1:8077/...}.
 */
public final class ReportServer {
  public final List<String> reports = new CopyOnWriteArrayList<>();
  public final HttpServer server;

  public ReportServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String token = exchange.getRequestHeaders().getFirst("Authorization");
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      boolean ok = "POST".equals(exchange.getRequestMethod()) && token != null && token.startsWith("Bearer ");
      if (ok) {
        reports.add(token + "\n" + body);
        System.out.println("report " + exchange.getRequestURI() + " " + body);
      }
      exchange.sendResponseHeaders(ok ? 204 : 401, -1);
      exchange.close();
    });
    server.start();
  }

  /** The address to give as apiUrl. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/battery";
  }

  public static void main(String[] args) throws IOException {
    System.out.println("reports at " + new ReportServer(Integer.parseInt(args[0])).url());
  }
}
