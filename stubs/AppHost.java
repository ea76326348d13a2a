// Stand-in for the app's web server (START_URL), which can't be had here: a small JDK HttpServer.
// Run: java stubs/AppHost.java PORT VERSIONCODE APKURL, then start the app with -Dapp.host=http://127.0.0.1:PORT/
// It serves a plain page at / (the web app itself is not rebuilt), the newest version at /api/owner/version,
// and keeps the FCM token posted to /api/owner/fcm/token for each session.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppHost {

  static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

  public static void main(String[] args) throws Exception {
    final int versionCode = Integer.parseInt(args[1]);
    final String apkUrl = args[2];
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    s.createContext("/", new HttpHandler() {
      public void handle(HttpExchange x) throws java.io.IOException {
        answer(x, 200, "text/html; charset=utf-8", "<!doctype html><html lang=\"ar\" dir=\"rtl\"><body>طلباتي</body></html>");
      }
    });
    s.createContext("/api/owner/version", new HttpHandler() {
      public void handle(HttpExchange x) throws java.io.IOException {
        answer(x, 200, "application/json", "{\"versionCode\":" + versionCode + ",\"url\":\"" + apkUrl.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
      }
    });
    s.createContext("/api/owner/fcm/token", new HttpHandler() {
      public void handle(HttpExchange x) throws java.io.IOException {
        if (!"POST".equals(x.getRequestMethod())) { answer(x, 405, "text/plain", ""); return; }
        String sess = x.getRequestHeaders().getFirst("x-session");
        Matcher m = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
        String token = m.find() ? m.group(1) : "";
        if (sess == null || sess.isEmpty()) { answer(x, 401, "text/plain", ""); return; }
        tokens.put(sess, token);
        System.out.println("token " + sess + " " + token);
        answer(x, 200, "application/json", "{\"ok\":true}");
      }
    });
    s.start();
    System.out.println("AppHost on http://127.0.0.1:" + args[0] + "/");
  }

  static void answer(HttpExchange x, int code, String type, String body) throws java.io.IOException {
    byte[] b = body.getBytes("UTF-8");
    x.getResponseHeaders().set("content-type", type);
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    OutputStream os = x.getResponseBody();
    os.write(b);
    os.close();
  }
}
