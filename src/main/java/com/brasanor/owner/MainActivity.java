/*
 * Runs the owner web app in a WebView and keeps it on the app host: on-host pages load inside,
 * while other main-frame links, URLs containing ".apk" and downloads go to the system via
 * openOutside. onCreate wires the WebView, Bridge and clients, loads START_URL and arms a fallback
 * timer. loadedOk is shared by the page callbacks and showFallback. Sessions and permission-asked
 * flags live in PushService's preferences.
 */
package com.brasanor.owner;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class MainActivity extends Activity {

  /**
   * Overridable by the app.host system property; it must end with "/", since onHost compares
   * prefixes and PushService appends "api/owner/fcm/token" directly.
   */
  static final String START_URL = System.getProperty("app.host", "https://app-host.example/");
  WebView web;
  boolean loadedOk = false;

  // الصفحة من سيرفر التطبيق نفسه؟ (غيره ما ياخدش الجلسة ولا الموقع ولا يفتح جوّه)
  static boolean onHost(String u) { return u != null && (u + "/").startsWith(START_URL); }

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);

    // This startup request leaves asked_notif unset, so permCode reports 2 for notifications only
    // after the page has asked through askPerm.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7);
    }

    // كانال الإشعارات (للطلبات الواردة)
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // PushService.show creates the same CHANNEL id, so whichever runs first registers it and both
    // paths share it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = NotificationApi.newChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription(getString(R.string.app_name));
      ch.setShowBadge(true);
      nm.createNotificationChannel(ch);
    }

    web = new WebView(this);
    web.setBackgroundColor(Color.parseColor("#0A0B0F"));
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setGeolocationEnabled(true);
    s.setLoadWithOverviewMode(false);
    s.setUseWideViewPort(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    cm.setAcceptThirdPartyCookies(web, true);

    // Page JavaScript sees Bridge as window.Brasanor; its methods run off the UI thread, hence
    // askPerm's runOnUiThread.
    web.addJavascriptInterface(new Bridge(this), "Brasanor");

    web.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String ua, String cd, String mime, long len) { openOutside(url); }
    });

    web.setWebChromeClient(new WebChromeClient() {
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
        if (!onHost(origin)) {
          cb.invoke(origin, false, false);
        } else if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          cb.invoke(origin, true, false);
        } else {
          // Parked until onRequestPermissionsResult answers request code 9.
          geoCb = cb; geoOrigin = origin;
          requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 9);
        }
      }
      // alert يُقبل بصمت بدون نافذة
      public boolean onJsAlert(WebView v, String u, String m, JsResult r) { r.confirm(); return true; }
    });

    web.setWebViewClient(new WebViewClient() {
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // An ".apk" URL leaves the app even from a subframe, and an off-host main-frame URL opens
        // outside; an on-host main-frame navigation clears loadedOk so its errors can show the
        // fallback. Returning false lets the WebView load it.
        try { if (r != null && r.getUrl() != null) { String u = r.getUrl().toString(); if (u.indexOf(".apk") >= 0 || (r.isForMainFrame() && !onHost(u))) { openOutside(u); return true; } if (r.isForMainFrame()) loadedOk = false; } } catch (Throwable e) {}
        return false;
      }
      // This overload has no frame information, so every off-host URL is sent outside.
      public boolean shouldOverrideUrlLoading(WebView v, String url) {
        try { if (url != null && (url.indexOf(".apk") >= 0 || !onHost(url))) { openOutside(url); return true; } loadedOk = false; } catch (Throwable e) {}
        return false;
      }
      public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        try { if (r != null && r.isForMainFrame()) { showFallback(); } } catch (Throwable ex) {}
      }
      public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) {
        // Only the main document counts: a 502 on it swaps in the fallback, a failing image does
        // not.
        try { if (r != null && r.isForMainFrame() && e != null && e.getStatusCode() >= 400) { showFallback(); } } catch (Throwable ex) {}
      }
      public void onPageFinished(WebView v, String u) {
        loadedOk = true;
        v.evaluateJavascript("try{if(window.__setPace)window.__setPace(4);}catch(e){}", null);
        // رجّع الجلسة المحفوظة لـ localStorage لو ناقصة
        try {
          String s = loadSession();
          // loadSession's "" fails the length check; onHost keeps the session out of other
          // origins' localStorage.
          if (s != null && s.length() > 10 && onHost(u)) {
            // JSONObject.quote yields an escaped JavaScript string literal; the value is written
            // only if own_sess is missing, so the page's own session wins.
            v.evaluateJavascript("try{if(!localStorage.getItem('own_sess'))localStorage.setItem('own_sess'," + JSONObject.quote(s) + ");}catch(e){}", null);
          }
        } catch (Throwable e) {}
      }
    });

    setContentView(web);
    web.loadUrl(START_URL);

    // فحص التحديث عند فتح التطبيق
    try { Update.check(this, "owner"); } catch (Throwable e) {}

    // لو ما حمّل خلال 18 ثانية → شاشة رجعة
    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
      // Armed once in onCreate, so it guards only the first load: no finished page or error within
      // the delay shows the offline page.
      public void run() { if (!loadedOk) showFallback(); }
    }, 18000);
  }

  // ===== إدارة الأذونات عبر JS =====
  GeolocationPermissions.Callback geoCb; String geoOrigin;
  /**
   * Records the asked flag before prompting, which permCode needs to tell never-asked from
   * refused; below API 33 "notif" does nothing, and any other value means location.
   */
  void askPerm(final String what) { runOnUiThread(new Runnable() { public void run() {
    try {
      if ("notif".equals(what)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          getSharedPreferences(PushService.PREFS, MODE_PRIVATE).edit().putBoolean("asked_notif", true).apply();
          requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7);
        }
      } else {
        getSharedPreferences(PushService.PREFS, MODE_PRIVATE).edit().putBoolean("asked_loc", true).apply();
        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 9);
      }
    } catch (Throwable e) {}
  }}); }
  @Override
  public void onRequestPermissionsResult(int code, String[] p, int[] g) {
    super.onRequestPermissionsResult(code, p, g);
    // Answers only a parked location prompt; fine or coarse granted counts, and clearing geoCb
    // keeps it from being invoked twice.
    if (code == 9 && geoCb != null) {
      boolean ok = false; for (int x : g) if (x == PackageManager.PERMISSION_GRANTED) ok = true;
      try { geoCb.invoke(geoOrigin, ok, false); } catch (Throwable e) {}
      geoCb = null;
    }
  }
  /**
   * Returns 1 if any permission is granted, 2 if asked before and no rationale would be shown for
   * the first one, else 0, also on error.
   */
  int permCode(String[] perms, String askedKey) {
    try {
      boolean granted = false;
      for (String p : perms) if (checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) granted = true;
      if (granted) return 1;
      boolean asked = getSharedPreferences(PushService.PREFS, MODE_PRIVATE).getBoolean(askedKey, false);
      // The asked flag is needed because the rationale check is also false before the first
      // request, which would make a never-asked permission look refused.
      if (asked && !shouldShowRequestPermissionRationale(perms[0])) return 2; // ضغطنا عليه قبل وانرفض
      return 0;
    } catch (Throwable e) { return 0; }
  }
  String permStateJson() {
    // Below API 33 notifications need no runtime grant, so they report 1; e.g. location refused
    // once but still re-askable gives {"notif":1,"loc":0}.
    int n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? permCode(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, "asked_notif") : 1;
    int l = permCode(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, "asked_loc");
    return "{\"notif\":" + n + ",\"loc\":" + l + "}";
  }

  String appVerString() {
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      // Gives text like "1.4 (14)"; any lookup failure gives "?".
      return pi.versionName + " (" + pi.versionCode + ")";
    } catch (Throwable e) { return "?"; }
  }
  void clearSession() {
    try { getSharedPreferences(PushService.PREFS, MODE_PRIVATE).edit().remove(PushService.K_SESS).apply(); } catch (Throwable e) {}
  }
  void saveSession(String sess) {
    if (sess == null) return;
    try {
      // Stored first because postToken reads the session back from preferences and returns early
      // without it, as it also does when no FCM token is stored yet.
      getSharedPreferences(PushService.PREFS, MODE_PRIVATE).edit().putString(PushService.K_SESS, sess).apply();
      // تسجيل/تحديث التوكن بالسيرفر (أفضل مجهود)
      PushService.postToken(this, PushService.prefs(this).getString(PushService.K_FCM, ""));
    } catch (Throwable e) {}
  }
  String loadSession() {
    try { return getSharedPreferences(PushService.PREFS, MODE_PRIVATE).getString(PushService.K_SESS, ""); }
    catch (Throwable e) { return ""; }
  }
  void checkUpdateNow() {
    try { Update.check(this, "owner"); } catch (Throwable e) {}
  }

  // تقرير تشخيص: حالة الأذونات + وجود توكن وجلسة + الإصدار
  String diagJson() {
    // Each part falls back alone to 0 or empty; notifications skip permStateJson's API 33 gate.
    // Example: {"app":"1.4 (14)","notif":1,"loc":2,"token":1,"sess":0}; token and session count
    // only above 10 characters.
    try {
      int n = 0, l = 0; String tok = "";
      try { n = permCode(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, "asked_notif"); } catch (Throwable e) {}
      try { l = permCode(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, "asked_loc"); } catch (Throwable e) {}
      try { tok = PushService.prefs(this).getString(PushService.K_FCM, ""); } catch (Throwable e) {}
      boolean hasTok = tok != null && tok.length() > 10;
      String sess = loadSession();
      boolean hasSess = sess != null && sess.length() > 10;
      return "{\"app\":\"" + appVerString() + "\",\"notif\":" + n + ",\"loc\":" + l + ",\"token\":" + (hasTok ? 1 : 0) + ",\"sess\":" + (hasSess ? 1 : 0) + "}";
    } catch (Throwable e) { return "{}"; }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // pauseTimers affects every WebView in the process, so onResume must undo it; the flush writes
    // cookies to storage before the process may be killed.
    if (web != null) { web.onPause(); web.pauseTimers(); }
    try { CookieManager.getInstance().flush(); } catch (Throwable e) {}
  }
  @Override
  protected void onResume() {
    super.onResume();
    if (web != null) { web.resumeTimers(); web.onResume(); }
  }
  @Override
  public void onBackPressed() {
    if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
  }

  /**
   * If no app can take the URL, the fallback page shows that URL in place of START_URL.
   */
  void openOutside(String url) {
    if (url == null) return;
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    } catch (Throwable e) {
      // الرابط يُهرَّب قبل ما يدخل صفحة الرجعة (HTML + نص JS)
      String safe = url.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "%27").replace("\\", "%5C");
      // "&" is replaced first so the entities added after it are not escaped twice; quote and
      // backslash are encoded because the URL sits in the single-quoted onclick string. Example:
      // a'b<c becomes a%27b&lt;c.
      try { web.loadDataWithBaseURL(START_URL, FALLBACK_HTML.replace("%URL%", safe), "text/html", "utf-8", null); } catch (Throwable ignore) {}
    }
  }

  void showFallback() {
    try {
      // Setting the flag first makes this run once until a new in-app navigation clears it, and
      // stops the delayed check from repeating it.
      if (loadedOk) return;
      loadedOk = true;
      web.loadDataWithBaseURL(START_URL, FALLBACK_HTML.replace("%URL%", START_URL), "text/html", "utf-8", null);
    } catch (Throwable e) {}
  }

  /**
   * Both %URL% occurrences, the retry target and the shown text, are replaced by the caller.
   */
  static final String FALLBACK_HTML = "<!doctype html><html lang=\"ar\" dir=\"rtl\"><head>"
    + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
    + "<style>html,body{margin:0;height:100%;background:#0A0B0F;color:#F5F7FC;font-family:system-ui,-apple-system,Roboto,sans-serif}"
    + "body{display:flex;align-items:center;justify-content:center}#b{text-align:center;padding:26px;max-width:340px}"
    + "#t{font-size:20px;font-weight:800;margin-bottom:10px}#s{font-size:14.5px;line-height:1.65;color:#C2C9D6;margin-bottom:20px}"
    + "#r{min-height:48px;padding:0 26px;border:0;border-radius:14px;background:#FFD400;color:#161200;font-size:16px;font-weight:800}"
    + "#u{font-size:11.5px;color:#8E96A6;margin-top:16px;word-break:break-all}</style></head><body>"
    + "<div id=\"b\"><div id=\"t\">مش قادرين نفتح طلباتي</div>"
    + "<div id=\"s\">اتأكد إن النت شغّال، وبعدين جرّب تاني.</div>"
    + "<button id=\"r\" onclick=\"location.href='%URL%'\">جرّب تاني</button>"
    + "<div id=\"u\">%URL%</div></div></body></html>";

  static final String CHANNEL = "brasanor_orders";

  void showNotification(String title, String body) {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationApi.newBuilder(this, CHANNEL)
        : new Notification.Builder(this);
      nb.setSmallIcon(R.drawable.ic_stat)
        .setContentTitle(title == null ? getString(R.string.app_name) : title)
        .setContentText(body == null ? "" : body)
        .setAutoCancel(true)
        .setColor(Color.parseColor("#FF5A00"));
      Intent i = new Intent(this, MainActivity.class);
      PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      nb.setContentIntent(pi);
      // The id is milliseconds modulo 100000, e.g. 123456789 gives 56789, so notifications keep
      // distinct ids unless their remainders collide.
      nm.notify((int) (System.currentTimeMillis() % 100000), nb.build());
    } catch (Throwable e) {}
  }
}
