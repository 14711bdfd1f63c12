package ru.lorbebex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;


import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side in tests: MainActivity started from an intent as Android starts it, and Bro's
 * methods called through the androidBridge interface as the page calls them.
 */
final class Panel {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    private final MessageHandler bridge;
    private int callbacks;

    Panel(Intent intent) {
        // A WebView provider package is set before setup, so the bridge finds one when it comes
        // up.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        // The list is static across tests; callback ids restart at c1, so old answers could
        // otherwise match.
        synchronized (PhoneWebView.scripts) { PhoneWebView.scripts.clear(); }
        // setup runs create, start and resume, so the bridge and page are up on return.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** As the launcher starts the app. */
    static Panel start() {
        return new Panel(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Posts a call to Bro and returns its callback id. */
    String post(String method, String options) {
        // Ids count per Panel: c1, c2 and so on.
        String id = "c" + (++callbacks);
        // Options go in as raw text and must already be a JSON object.
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Bro\",\"methodName\":\""
                + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return id;
    }

    /** Calls a method and waits for its answer: {success, data} or {success: false, error}. */
    JSONObject call(String method, String options) throws Exception {
        return await(post(method, options), 1).get(0);
    }

    /** The page's listener for a Bro event; its answers are the events. */
    String listen(String event) { return post("addListener", "{\"eventName\":\"" + event + "\"}"); }

    /** Idles the main looper until n answers to the callback have come, or 10 s pass. */
    List<JSONObject> await(String callbackId, int n) throws Exception {
        // Polls instead of idling once: answers can come from other threads, such as the share and
        // web install threads.
        long end = System.currentTimeMillis() + 10_000;
        List<JSONObject> got = answers(callbackId);
        while (got.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            got = answers(callbackId);
        }
        assertTrue("no answer to " + callbackId, got.size() >= n);
        return got;
    }

    /** What the bridge sent the page so far for the callback. */
    List<JSONObject> answers(String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> out = new ArrayList<>();
        synchronized (PhoneWebView.scripts) {
            for (String s : PhoneWebView.scripts) {
                if (!s.startsWith("window.Capacitor.fromNative(")) continue;
                // 28 is the length of "window.Capacitor.fromNative("; the JSON ends at the last
                // closing parenthesis.
                JSONObject o = new JSONObject(s.substring(28, s.lastIndexOf(')')));
                if (callbackId.equals(o.optString("callbackId"))) out.add(o);
            }
        }
        return out;
    }
}
