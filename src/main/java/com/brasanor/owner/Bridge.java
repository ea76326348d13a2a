/*
 * Exposes a fixed set of MainActivity operations to the loaded page's JavaScript under the name
 * given at registration; each method forwards in one call, so permission prompts, session storage,
 * version text, update checks and diagnostics all live in MainActivity.
 */
package com.brasanor.owner;

import android.webkit.JavascriptInterface;

/** Interface exposed to the web page as "Brasanor". */
public class Bridge {
    private final MainActivity act;
    public Bridge(MainActivity a) { act = a; }

    /**
     * Returns text like {"notif":1,"loc":0}, built by permStateJson.
     */
    @JavascriptInterface public String permState() { return act.permStateJson(); }

    // asks via system dialogs
    @JavascriptInterface public void askNotifications() { act.askPerm("notif"); }

    // asks via system dialogs
    @JavascriptInterface public void askLocation() { act.askPerm("loc"); }

    @JavascriptInterface public String appVer() { return act.appVerString(); }
    @JavascriptInterface public void setSession(String s) { act.saveSession(s); }
    @JavascriptInterface public String getSession() { return act.loadSession(); }
    @JavascriptInterface public void clearSession() { act.clearSession(); }
    @JavascriptInterface public void checkUpdate() { act.checkUpdateNow(); }
    @JavascriptInterface public String diag() { return act.diagJson(); }
}
