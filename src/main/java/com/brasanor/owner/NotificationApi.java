/*
 * Wraps the two API 26 constructors for notification builders and channels; callers invoke them
 * only behind SDK_INT >= O checks.
 */
package com.brasanor.owner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

final class NotificationApi {
  public static Notification.Builder newBuilder(Context c, String id) { return new Notification.Builder(c, id); }
  public static NotificationChannel newChannel(String id, CharSequence name, int importance) { return new NotificationChannel(id, name, importance); }
}
