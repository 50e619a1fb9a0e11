/*
 * Stand-in for a phone's Ipp client, as far as the server push goes. Not part of the webapp.
 * Listens on 127.0.0.1:8085 for the push that PushThread POSTs to /server_push.html/ServerPush,
 * answers it, then requests ServerProtocol://ServerAddr:ServerPort/ProgramName with
 * ServerContextKey=ServerContextValue, as the phone would, and prints the title of that screen.
 * Run: java stubs/PhonePush.java   (then register a phone with ipaddress=127.0.0.1)
 */
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PhonePush {
  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8085), 0);
    server.createContext("/server_push.html/ServerPush", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
      Map<String, String> form = new HashMap<>();
      for (String pair : body.split("&")) {
        String[] kv = pair.split("=", 2);
        form.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
      String request = form.get("ServerProtocol") + "://" + form.get("ServerAddr") + ":" + form.get("ServerPort")
          + "/" + form.get("ProgramName") + "?" + form.get("ServerContextKey") + "="
          + URLEncoder.encode(form.get("ServerContextValue"), StandardCharsets.UTF_8);
      try (InputStream in = new URL(request).openStream()) {
        String screen = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        int start = screen.indexOf("<Title>"), end = screen.indexOf("</Title>");
        System.out.println(request + " -> " + (start >= 0 && end > start ? screen.substring(start + 7, end) : "(no title)"));
      } catch (Exception e) {
        System.out.println(request + " -> " + e);
      }
    });
    server.start();
    System.out.println("Phone push stand-in on 127.0.0.1:8085");
  }
}
