/*
 * Runs a small HTTP server on the loopback address for each test and checks SGHttp and
 * SGMiscUtil.http against it. Every request is echoed back as one line and also put on received.
 * That lets a test check either the answer a call returns or what the server saw, including
 * requests from SGHttp's background queue, whose answers the caller never gets. A separate HTTPS
 * server with a freshly made self-signed key checks that SGHttp refuses that certificate even when
 * the JVM-wide defaults accept everything.
 */
package com.sg.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.u8.sdk.utils.U8CommException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SGHttp and SGMiscUtil.http against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private HttpServer server;
  private String base;
  /**
   * Filled on the server's handler thread and read by tests with timeouts, hence a blocking queue.
   */
  private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();

  /** Answers "METHOD query body cookie=..." and sets the cookie sid; /missing answers 404. */
  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system pick a free port; base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // For a request without a query the raw query is null, which shows as null in the echo, as
      // in every POST answer.
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body
          + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie");
      received.add(answer);
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      // Every answer sets sid, so a client that keeps cookies sends it on its next request.
      exchange.getResponseHeaders().add("Set-Cookie", "sid=s1; Path=/");
      // The length is the byte count, not the character count, so an answer holding non-ASCII text
      // is sent whole.
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    base = "http://localhost:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    // Delay 0 stops the server at once.
    server.stop(0);
  }

  @Test
  public void getAndPostSendParamsAndKeepCookies() {
    SGHttp http = new SGHttp();
    // Accepting all cookies lets the sid from the first answer go out with the POST.
    http.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    U8CommException err = new U8CommException();
    Map<String, String> params = new LinkedHashMap<>();
    params.put("a", "1 2");
    params.put("empty", "");
    params.put("b", "x&y");
    // The empty value is dropped, the space becomes + and & becomes %26. A GET has an empty body,
    // hence two spaces, and the cookie argument is sent as given.
    assertEquals("GET a=1+2&b=x%26y  cookie=lang=zh", http.httpGet(base + "/get", params, "lang=zh", err));
    assertEquals(200, err.code);
    String answer = http.httpPost(base + "/post", Collections.singletonMap("k", "v"), null, err);
    // The POST passes null cookies yet still sends lang=zh and sid=s1, both kept from the first
    // exchange.
    assertTrue(answer, answer.startsWith("POST null k=v cookie="));
    assertTrue(answer, answer.contains("lang=zh") && answer.contains("sid=s1"));
    received.clear();
    // Non-ASCII characters must arrive unchanged in the utf-8 body. received was cleared first so
    // peek sees this request.
    assertNotNull(http.httpPost(base + "/raw", "text/plain", "\u4ef7\u683c 5\u20ac", "utf-8", null, err));
    assertTrue(received.peek(), received.peek().startsWith("POST null \u4ef7\u683c 5\u20ac cookie="));

    // A 404 gives null, with the status in err.code and an exception in err.e.
    assertNull(http.httpGet(base + "/missing", null, null, err));
    assertEquals(404, err.code);
    assertNotNull(err.e);
  }

  @Test
  public void backgroundQueueSendsUntilShutdown() throws InterruptedException {
    // Queued requests are sent by a background worker, so results are read from received with a 10
    // s wait, in the order they were queued; these requests carry no cookie.
    SGHttp.startupBgReqQueue();
    assertTrue(SGHttp.ququeBgReq(base + "/q", Collections.singletonMap("n", "1"), false));
    assertTrue(SGHttp.ququeBgReq(base + "/q", "text/plain", "body", "utf-8"));
    assertEquals("GET n=1  cookie=null", received.poll(10, TimeUnit.SECONDS));
    assertEquals("POST null body cookie=null", received.poll(10, TimeUnit.SECONDS));
    // After shutdown queueing still returns true, but nothing reaches the server within 500 ms;
    // the pause lets the shutdown take effect first.
    SGHttp.shutdownBgReqQueue();
    Thread.sleep(200);
    assertTrue(SGHttp.ququeBgReq(base + "/q", null, true));
    assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    // leaves the queue empty and without a worker for later tests
    SGHttp.startupBgReqQueue();
    SGHttp.shutdownBgReqQueue();
  }

  @Test
  public void httpsIsRefusedForACertificateTheEmbeddedCaDidNotSign() throws Exception {
    File keystore = new File(folder.getRoot(), "server.p12");
    // keytool from the running JDK makes a self-signed RSA key for CN=localhost, valid for 2 days,
    // so the certificate matches the host name but is signed only by itself.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
        keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "server",
        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
    // 0 is keytool's success status.
    assertEquals(0, keytool.waitFor());
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      ks.load(in, "secret".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "secret".toCharArray());
    SSLContext serverContext = SSLContext.getInstance("TLS");
    serverContext.init(kmf.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
    https.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 2);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write("ok".getBytes(StandardCharsets.UTF_8));
      }
    });
    https.start();
    // The JVM defaults are saved so the finally block can put them back for later tests.
    SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    try {
      SSLContext trustAll = SSLContext.getInstance("TLS");
      // An accept-all trust manager and host check make the default connection accept the server,
      // which shows the server itself answers.
      trustAll.init(null, new TrustManager[] {new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      }}, null);
      HttpsURLConnection.setDefaultSSLSocketFactory(trustAll.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
      String url = "https://localhost:" + https.getAddress().getPort() + "/";
      HttpsURLConnection plain = (HttpsURLConnection) new URL(url).openConnection();
      assertEquals(200, plain.getResponseCode());
      plain.disconnect();

      U8CommException err = new U8CommException();
      // SGHttp must still fail both calls with an exception in err.e, which holds only if it does
      // not rely on the defaults just replaced.
      assertNull(SGHttp.getInstance().httpGet(url, null, null, err));
      assertNotNull(err.e);
      assertNull(SGHttp.getInstance().httpPost(url, null, null, err));
      assertNotNull(err.e);
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
      HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
      https.stop(0);
    }
  }

  @Test
  public void miscHttpCallsItsListenerOnTheMainThread() {
    List<String> results = new ArrayList<>();
    // The listener also records whether it ran on the main looper, and the checks expect true.
    SGMiscUtil.HttpListener listener = (status, response) ->
        results.add(status + " " + response + " " + (Looper.myLooper() == Looper.getMainLooper()));
    // Lowercase get is accepted and answered with 200, while PUT gets status -1 and a null
    // response.
    SGMiscUtil.http(base + "/m", Collections.singletonMap("a", "1"), "get", "utf-8", listener);
    SGMiscUtil.http(base + "/m", null, "PUT", "utf-8", listener);
    // Listener calls are posted to the main looper, which runs only when idled. The loop therefore
    // advances its clock 10 ms at a time, for at most 2000 rounds, until both results are in.
    for (int i = 0; i < 2000 && results.size() < 2; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.yield();
    }
    assertTrue(results.contains("200 GET a=1  cookie=null true"));
    assertTrue(results.contains("-1 null true"));
  }
}
