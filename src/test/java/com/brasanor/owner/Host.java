/*
 * Runs a loopback HTTP server that starts once, in the static initializer, and sets the system
 * property app.host to its URL. Every request to any path is appended to log, and is answered with
 * version JSON built from version or dropped when version is negative. Tests reset both fields and
 * call await to wait for requests sent from background threads.
 */
package com.brasanor.owner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The web app's server for the tests, on this machine; START_URL points at it. */
final class Host {
  /**
   * Copy-on-write lets the server thread append while test threads iterate.
   */
  static final List<String> log = new CopyOnWriteArrayList<String>();
  static volatile int version = 1; // below 0: the connection is dropped
  static final String URL;

  static {
    try {
      // Port 0 lets the OS pick a free port, which is read back below.
      HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      s.createContext("/", new HttpHandler() {
        public void handle(HttpExchange x) throws java.io.IOException {
          // With no x-session header the line holds "null", as in "GET /api/owner/version null ".
          log.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("x-session")
            + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
          // Closing before sending headers makes the client's read fail.
          if (version < 0) { x.close(); return; }
          byte[] b = ("{\"versionCode\":" + version + ",\"url\":\"https://app-host.example/owner.apk\"}").getBytes("UTF-8");
          x.sendResponseHeaders(200, b.length);
          x.getResponseBody().write(b);
          x.close();
        }
      });
      s.start();
      URL = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
      System.setProperty("app.host", URL);
    } catch (java.io.IOException e) { throw new RuntimeException(e); }
  }

  /** Waits for a request that starts with the given text. */
  static String await(String start) throws InterruptedException {
    // Polls 100 times at 50 ms, about 5 s, then gives up with null; a match waits a further 200 ms
    // so the sender can handle the reply.
    for (int i = 0; i < 100; i++) {
      for (String l : log) if (l.startsWith(start)) { Thread.sleep(200); return l; }
      Thread.sleep(50);
    }
    return null;
  }
}
