/*
 * Launches MainActivity once under Robolectric and prints the URL its web view loaded. It then
 * polls up to 50 times, about 5 s, idling the main looper so a posted update dialog can appear,
 * and prints that dialog's title and message. Nothing is asserted.
 */
package com.brasanor.owner;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: mvn -q test -Dtest=Launch -Dapp.host=http://127.0.0.1:PORT/ (with stubs/AppHost.java running). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("loaded " + shadowOf(a.web).getLastLoadedUrl());
    for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    if (d != null) System.out.println("update dialog: " + shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage());
  }
}
