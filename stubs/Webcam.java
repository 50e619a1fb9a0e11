/*
 * Stand-in for a network webcam, for trying the webapp without a camera. Not part of the webapp.
 * Answers every request with a JPEG drawn afresh (the current time on a grey ground), at the
 * width and height that the query asks for, 640x480 when none is given.
 * Run: java stubs/Webcam.java [port]   (port 8090 by default, on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import javax.imageio.ImageIO;

public class Webcam {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      int width = 640, height = 480;
      String query = exchange.getRequestURI().getQuery();
      if (query != null) {
        for (String pair : query.split("&")) {
          String[] kv = pair.split("=", 2);
          if (kv.length == 2 && kv[0].equals("width")) width = Integer.parseInt(kv[1]);
          if (kv.length == 2 && kv[0].equals("height")) height = Integer.parseInt(kv[1]);
        }
      }
      BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = picture.createGraphics();
      g.setColor(Color.GRAY);
      g.fillRect(0, 0, width, height);
      g.setColor(Color.WHITE);
      g.drawString(new Date().toString(), 10, height / 2);
      g.dispose();
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      ImageIO.write(picture, "jpg", jpeg);
      exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
      exchange.sendResponseHeaders(200, jpeg.size());
      try (OutputStream out = exchange.getResponseBody()) {
        jpeg.writeTo(out);
      }
    });
    server.start();
    System.out.println("Webcam stand-in at http://127.0.0.1:" + port + "/");
  }
}
