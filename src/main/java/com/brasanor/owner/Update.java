/*
 * Checks on a background thread whether the server offers a newer build. It fetches JSON from
 * START_URL + "api/<app>/version" and compares its versionCode with the installed package's. Only
 * when the server's value is strictly greater does it post a dialog to the UI thread, whose
 * positive button hands the JSON url to MainActivity.openOutside. Every network, parse or dialog
 * failure is swallowed, so a failed check shows nothing.
 */
package com.brasanor.owner;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

final class Update {

  // يسأل السيرفر عن آخر إصدار، ولو أحدث من المتثبّت يعرض التحديث
  static void check(final MainActivity a, final String app) {
    new Thread(new Runnable() {
      public void run() {
        try {
          HttpURLConnection c = (HttpURLConnection) new URL(MainActivity.START_URL + "api/" + app + "/version").openConnection();
          c.setConnectTimeout(15000);
          c.setReadTimeout(15000);
          // The "\\A" delimiter makes Scanner return the whole body as one token; an empty body
          // makes next() throw, which the outer catch drops.
          JSONObject j = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
          c.disconnect();
          final String url = j.getString("url");
          // With equal codes (say 1 and 1) the check stops here, so no dialog appears.
          if (j.getInt("versionCode") <= a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode) return;
          // The dialog must be built on the UI thread, so it is posted to the activity.
          a.runOnUiThread(new Runnable() {
            public void run() {
              try {
                new AlertDialog.Builder(a)
                  .setTitle(R.string.app_name)
                  .setMessage("فيه نسخة جديدة من التطبيق، حدّثها عشان توصلك كل الطلبات.")
                  .setPositiveButton("حدّث دلوقتي", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { a.openOutside(url); }
                  })
                  .setNegativeButton("بعدين", null)
                  .show();
              } catch (Throwable e) {}
            }
          });
        } catch (Throwable e) {}
      }
    }).start();
  }
}
