/*
 * Robolectric tests of MainActivity and its "Brasanor" JavaScript bridge against the local Host
 * server. Each test calls start() to build a fresh activity and take its web view shadow,
 * WebViewClient and bridge. It then drives client callbacks, bridge methods or the main looper.
 * Checks cover loaded data, started intents, permission requests and the requests Host logs.
 */
package com.brasanor.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String HOST = Host.URL;
  /**
   * Order matters: grant results passed to onRequestPermissionsResult line up with fine, then
   * coarse.
   */
  static final String[] LOC = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  ActivityController<MainActivity> c;
  MainActivity a;
  ShadowWebView w;
  WebViewClient client;
  Bridge page;

  /**
   * Version 1 equals this build's versionCode, as appVer shows "1.0 (1)", so the launch-time check
   * offers nothing unless a test raises it.
   */
  @Before public void setUp() { Host.log.clear(); Host.version = 1; }

  /**
   * May run several times in one test; each call replaces every field with a new activity, so
   * per-activity state such as the one-shot fallback starts over.
   */
  void start() {
    c = Robolectric.buildActivity(MainActivity.class).setup();
    a = c.get();
    w = shadowOf(a.web);
    client = w.getWebViewClient();
    page = (Bridge) w.getJavascriptInterface("Brasanor");
  }

  /**
   * Only the URL and the main-frame flag vary, because those are what the client's error and
   * override paths look at.
   */
  static WebResourceRequest request(final String url, final boolean main) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return main; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  /**
   * The check runs on its own thread, so this waits for Host to log the request, sleeps while the
   * reply is parsed and the dialog posted, then idles the main looper to run that post; null means
   * no dialog.
   */
  AlertDialog dialogAfterCheck() throws Exception {
    Host.await("GET /api/owner/version");
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Data URL of the next intent the activity started; it throws NullPointerException when none was
   * started.
   */
  String viewed() { return shadowOf(a).getNextStartedActivity().getDataString(); }

  @Test public void launchLoadsTheAppWithBridgeChannelAndPermission() throws Exception {
    start();
    assertEquals(HOST, w.getLastLoadedUrl());
    assertNotNull(page);
    assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel("brasanor_orders"));
    // Notification permission is asked at launch; the geolocation test grants it first so that its
    // own request is the last one.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    assertNotNull(Host.await("GET /api/owner/version"));
  }

  @Test public void fallbackShowsOnceOnMainFrameErrorHttpErrorOrTimeout() {
    start();
    // A sub-resource error and an HTTP error with status 200 must leave the fallback page unshown.
    client.onReceivedError(a.web, request(HOST + "x.js", false), null);
    client.onReceivedHttpError(a.web, request(HOST, true), new WebResourceResponse("text/html", "utf-8", 200, "OK", null, null));
    assertNull(w.getLastLoadDataWithBaseURL());
    client.onReceivedError(a.web, request(HOST, true), null);
    ShadowWebView.LoadDataWithBaseURL d = w.getLastLoadDataWithBaseURL();
    assertTrue(d.data.contains("location.href='" + HOST + "'"));
    client.onReceivedError(a.web, request(HOST, true), null);
    // A second main-frame error keeps the same load, so the fallback shows once per activity.
    assertSame(d, w.getLastLoadDataWithBaseURL());

    start();
    client.onReceivedHttpError(a.web, request(HOST, true), new WebResourceResponse("text/html", "utf-8", 400, "Bad Request", null, null));
    assertNotNull(w.getLastLoadDataWithBaseURL());

    start();
    // With no onPageFinished, 18 s of looper time is enough for a load timeout to show the
    // fallback, which links back to HOST.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
    assertTrue(w.getLastLoadDataWithBaseURL().data.contains(HOST));
  }

  @Test public void pageFinishedFirstKeepsTheFallbackAwayAndRestoresTheSession() {
    start();
    client.onPageFinished(a.web, HOST);
    // Finishing the app's page runs this script and, as the next check shows, cancels the load
    // timeout.
    assertEquals("try{if(window.__setPace)window.__setPace(4);}catch(e){}", w.getLastEvaluatedJavascript());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
    assertNull(w.getLastLoadDataWithBaseURL());
    PushService.prefs(a).edit().putString(PushService.K_SESS, "session-123456").commit();
    // A page on another origin must not get the saved session; only HOST writes it into
    // localStorage, quoted as a JSON string.
    client.onPageFinished(a.web, "https://other.example/");
    assertFalse(w.getLastEvaluatedJavascript().contains("own_sess"));
    client.onPageFinished(a.web, HOST);
    assertTrue(w.getLastEvaluatedJavascript().contains("localStorage.setItem('own_sess',\"session-123456\")"));
  }

  @Test public void apkLinksAndDownloadsOpenOutsideOrTheFallbackShowsTheUrlEscaped() {
    start();
    // A page on HOST stays in the web view; a .apk link, a download and a foreign origin all go
    // out through an ACTION_VIEW intent.
    assertFalse(client.shouldOverrideUrlLoading(a.web, request(HOST + "orders", true)));
    assertTrue(client.shouldOverrideUrlLoading(a.web, request(HOST + "owner.apk", true)));
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals(HOST + "owner.apk", i.getDataString());
    w.getDownloadListener().onDownloadStart(HOST + "menu.pdf", "", "", "application/pdf", 1);
    assertEquals(HOST + "menu.pdf", viewed());
    assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://other.example/", true)));
    assertEquals("https://other.example/", viewed());

    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    a.openOutside("x://a?b=1&c=<i>'\"");
    String data = w.getLastLoadDataWithBaseURL().data;
    assertTrue(data.contains("location.href='x://a?b=1&amp;c=&lt;i&gt;%27&quot;'"));
    assertFalse(data.contains("<i>"));
  }

  /**
   * Keeps the last answer as "origin allow"; null means the prompt was not answered yet.
   */
  static class Answer implements GeolocationPermissions.Callback {
    String got;
    public void invoke(String origin, boolean allow, boolean retain) { got = origin + " " + allow; }
  }

  @Test public void geolocationIsGrantedWhenHeldElseAskedAndAnswered() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    start();
    Answer asked = new Answer();
    // Without location permission the answer is held back, request code 9 is raised, and the
    // answer comes with the result.
    w.getWebChromeClient().onGeolocationPermissionsShowPrompt(HOST, asked);
    assertNull(asked.got);
    assertEquals(9, shadowOf(a).getLastRequestedPermission().requestCode);
    // Coarse alone granted, fine denied, still answers true.
    a.onRequestPermissionsResult(9, LOC, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
    assertEquals(HOST + " true", asked.got);

    shadowOf(a).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    Answer held = new Answer();
    w.getWebChromeClient().onGeolocationPermissionsShowPrompt(HOST, held);
    assertEquals(HOST + " true", held.got);
    // Even with permission held, an origin other than HOST is refused.
    w.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example/", held);
    assertEquals("https://other.example/ false", held.got);
  }

  @Test public void alertIsConfirmedSilently() {
    start();
    final boolean[] done = {false};
    JsResult r = new JsResult(new JsResult.ResultReceiver() {
      public void onJsResultComplete(JsResult x) { done[0] = x.getResult(); }
    });
    // The alert is confirmed and reported handled without any dialog, so a page's alert() never
    // waits on the user.
    assertTrue(w.getWebChromeClient().onJsAlert(a.web, HOST, "hi", r));
    assertTrue(done[0]);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void permStateTellsNeverAskedRefusedAndGranted() {
    start();
    // 0 means not asked or still askable; after Robolectric denies both requests each reads 2, a
    // refusal. A rationale flag turns loc back to 0, and a grant makes notif 1.
    assertEquals("{\"notif\":0,\"loc\":0}", page.permState());
    page.askNotifications();
    assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
    page.askLocation();
    assertEquals(9, shadowOf(a).getLastRequestedPermission().requestCode);
    assertEquals("{\"notif\":2,\"loc\":2}", page.permState());
    shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
    shadowOf(a).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("{\"notif\":1,\"loc\":0}", page.permState());
  }

  @Test public void appVerAndDiagTellTheAppsState() {
    start();
    assertEquals("1.0 (1)", page.appVer());
    // Each flag is 0 or 1; loc counts as 1 with coarse alone, and token and sess turn 1 once
    // stored.
    assertEquals("{\"app\":\"1.0 (1)\",\"notif\":0,\"loc\":0,\"token\":0,\"sess\":0}", page.diag());
    PushService.prefs(a).edit().putString(PushService.K_FCM, "tok-abcdefghij").putString(PushService.K_SESS, "session-123456").commit();
    shadowOf(a).grantPermissions(LOC[1]);
    assertEquals("{\"app\":\"1.0 (1)\",\"notif\":0,\"loc\":1,\"token\":1,\"sess\":1}", page.diag());
  }

  @Test public void sessionIsSavedReadClearedAndPostsTheToken() throws Exception {
    start();
    PushService.prefs(a).edit().putString(PushService.K_FCM, "tok-abcdefghij").commit();
    // A value like "short" is stored and read back but never reaches the server, as the log check
    // below confirms.
    page.setSession("short");
    assertEquals("short", page.getSession());
    page.setSession("session-123456");
    assertEquals("session-123456", page.getSession());
    // The session goes in the x-session header and the token in the JSON body; matching on a
    // prefix leaves the rest of the body free.
    assertNotNull(Host.await("POST /api/owner/fcm/token session-123456 {\"token\":\"tok-abcdefghij\""));
    for (String l : Host.log) assertFalse(l, l.contains("short"));
    page.clearSession();
    // A cleared session reads as an empty string, not null.
    assertEquals("", page.getSession());
  }

  @Test public void newerVersionIsOfferedAndItsButtonOpensTheApk() throws Exception {
    Host.version = 2;
    start();
    AlertDialog d = dialogAfterCheck();
    assertEquals("طلباتي", shadowOf(d).getTitle().toString());
    // The click is posted, so the looper must idle before the intent exists.
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://app-host.example/owner.apk", viewed());
  }

  @Test public void sameVersionOrNoServerOffersNothing() throws Exception {
    start();
    assertNull(dialogAfterCheck());
    // A negative version makes Host drop the connection, and clearing the log makes await wait for
    // checkUpdate's own request rather than the launch one.
    Host.version = -1;
    Host.log.clear();
    page.checkUpdate();
    assertNull(dialogAfterCheck());
  }

  @Test public void backGoesBackInTheWebViewElseCloses() {
    start();
    w.setCanGoBack(true);
    // With history the web view goes back once and the activity stays; without history it
    // finishes.
    a.onBackPressed();
    assertEquals(1, w.getGoBackInvocations());
    assertFalse(a.isFinishing());
    w.setCanGoBack(false);
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test public void pauseAndResumeReachTheWebView() {
    start();
    c.pause();
    assertTrue(w.wasOnPauseCalled());
    c.resume();
    assertTrue(w.wasOnResumeCalled());
  }
}
