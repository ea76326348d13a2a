/*
 * Receives Firebase Cloud Messaging callbacks: new tokens are stored under K_FCM and sent to the
 * app server, and incoming messages become notifications on MainActivity's channel that reopen the
 * app when tapped. The same preferences hold the session saved by MainActivity, and postToken
 * sends only once both a session and a token exist, so whichever of onNewToken or saveSession
 * comes last triggers registration.
 */
package com.brasanor.owner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PushService extends FirebaseMessagingService {

  static final String PREFS = "brasanor";
  static final String K_FCM = "fcm";
  static final String K_SESS = "sess";

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, MODE_PRIVATE);
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // Stored first so a later login can resend it through saveSession.
    prefs(this).edit().putString(K_FCM, token).apply();
    postToken(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage msg) {
    String title = "طلباتي";
    String body = "";
    // A notification payload takes precedence; data keys "title" and "body" are read only without
    // one, and missing fields keep the defaults.
    if (msg.getNotification() != null) {
      if (msg.getNotification().getTitle() != null) title = msg.getNotification().getTitle();
      if (msg.getNotification().getBody() != null) body = msg.getNotification().getBody();
    } else if (msg.getData().size() > 0) {
      if (msg.getData().get("title") != null) title = msg.getData().get("title");
      if (msg.getData().get("body") != null) body = msg.getData().get("body");
    }
    show(this, title, body);
  }

  static void show(Context ctx, String title, String body) {
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Registering an existing channel id again does not create a second channel.
        NotificationChannel ch = NotificationApi.newChannel(MainActivity.CHANNEL, "طلباتي", NotificationManager.IMPORTANCE_HIGH);
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);
      }
      Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationApi.newBuilder(ctx, MainActivity.CHANNEL) : new Notification.Builder(ctx);
      nb.setSmallIcon(R.drawable.ic_stat)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true)
        .setColor(Color.parseColor("#FFD400"))
        .setStyle(new Notification.BigTextStyle().bigText(body));
      Intent i = new Intent(ctx, MainActivity.class);
      // NEW_TASK is needed when starting from a service context; CLEAR_TOP brings an existing
      // MainActivity forward rather than stacking another.
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent pi = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      nb.setContentIntent(pi);
      // Same modulo-100000 id scheme as MainActivity.showNotification.
      nm.notify((int) (System.currentTimeMillis() % 100000), nb.build());
    } catch (Throwable e) {}
  }

  // يسجّل/يحدّث التوكن بالسيرفر — يحتاج جلسة محفوظة وتوكن
  static void postToken(final Context ctx, final String token) {
    final String sess = prefs(ctx).getString(K_SESS, null);
    // Skips when the session is shorter than 10 characters or the token is empty.
    if (sess == null || sess.length() < 10 || token == null || token.length() == 0) return;
    // Network I/O runs on its own thread, since Android forbids it on the main thread.
    new Thread(new Runnable() {
      public void run() {
        try {
          URL u = new URL(MainActivity.START_URL + "api/owner/fcm/token");
          HttpURLConnection c = (HttpURLConnection) u.openConnection();
          c.setRequestMethod("POST");
          c.setDoOutput(true);
          c.setConnectTimeout(15000);
          c.setReadTimeout(15000);
          c.setRequestProperty("content-type", "application/json");
          c.setRequestProperty("x-session", sess);
          String body = "{\"token\":\"" + token + "\",\"platform\":\"android\"}";
          OutputStream os = c.getOutputStream();
          os.write(body.getBytes("UTF-8"));
          os.close();
          // Reading the response code completes the request; the status is ignored and failures
          // are dropped silently.
          c.getResponseCode();
          c.disconnect();
        } catch (Throwable e) {}
      }
    }).start();
  }
}
