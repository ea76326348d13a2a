/*
 * Tests PushService by feeding raw FCM intents to handleIntent, so no messaging backend is needed.
 * A NEW_TOKEN intent must store the token and post it to Host with the saved session. RECEIVE
 * intents, in data form and in notification form, must each produce a notification on the orders
 * channel. The field initializer builds the service, and JUnit runs each test on a new instance,
 * so each test gets its own service.
 */
package com.brasanor.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
  static final String HOST = Host.URL;
  PushService s = Robolectric.buildService(PushService.class).create().get();

  List<Notification> shown() {
    return shadowOf((NotificationManager) s.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test public void newTokenIsStoredAndPostedWithTheSavedSession() throws Exception {
    PushService.prefs(s).edit().putString(PushService.K_SESS, "session-123456").commit();
    // The token travels in the intent's "token" extra.
    s.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-abcdefghij"));
    assertEquals("tok-abcdefghij", PushService.prefs(s).getString(PushService.K_FCM, null));
    assertNotNull(Host.await("POST /api/owner/fcm/token session-123456 {\"token\":\"tok-abcdefghij\""));
  }

  @Test public void dataAndNotificationMessagesShowOnTheOrdersChannel() {
    // A data message carries title and body as plain extras.
    s.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "1")
      .putExtra("title", "طلب جديد").putExtra("body", "طلب رقم 12"));
    // The "gcm.n.e" flag marks a notification message; with no title given, the app-name title
    // "طلباتي" is used.
    s.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "2")
      .putExtra("gcm.n.e", "1").putExtra("gcm.n.body", "طلب رقم 13"));
    List<Notification> n = shown();
    // Distinct message ids give two notifications, neither replacing the other.
    assertEquals(2, n.size());
    String got = "";
    // Joining "channel|title|text;" for each notification lets the checks below pass in either
    // order.
    for (Notification x : n) got += x.getChannelId() + "|" + x.extras.getString(Notification.EXTRA_TITLE) + "|" + x.extras.getString(Notification.EXTRA_TEXT) + ";";
    assertEquals(true, got.contains("brasanor_orders|طلب جديد|طلب رقم 12;"));
    assertEquals(true, got.contains("brasanor_orders|طلباتي|طلب رقم 13;"));
  }
}
