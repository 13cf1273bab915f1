/*
 * Starts MainActivity under Robolectric, then plays the page's side of the bridge. post builds a
 * Capacitor message and hands it to the JavaScript interface named androidBridge. reply digs the
 * answer out of the last script the activity evaluated. Each step idles the main looper so that
 * work the activity posted to the UI thread has run before anything is read. launch refills the
 * fields before every test, and the subclasses share them.
 */
package in.amma.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does and talks to it the way the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    @Before
    public void launch() {
        // Capacitor reads the WebView provider's version, which Robolectric has none of.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0";
        // This has to come before buildActivity, since Capacitor sets up its bridge during setup.
        ShadowWebView.setCurrentWebViewPackage(provider);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist once it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
    }

    MainActivity.Native bridge() {
        return (MainActivity.Native) shadowOf(web).getJavascriptInterface("androidBridge");
    }

    /** Calls window.androidBridge.postMessage as the page does, then lets the UI thread run. */
    void post(String plugin, String method, String options) {
        // callbackId is "cb-" plus the method name, so method "available" gives "cb-available";
        // options is spliced in raw and must already be JSON text.
        bridge().postMessage("{\"callbackId\":\"cb-" + method + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        post(plugin, method, options);
        return reply();
    }

    /** The reply in the last JavaScript that MainActivity evaluated, once the UI thread ran. */
    JSONObject reply() throws Exception {
        // Idles again so that replies posted later, after a test triggers a callback itself, have
        // been evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        return replyIn(shadowOf(web).getLastEvaluatedJavascript());
    }

    /** The reply that js, one of MainActivity's reply scripts, hands to the page. */
    static JSONObject replyIn(String js) throws Exception {
        return quotedJson(js, "f({data:", "});})();");
    }

    /** The JSON object in the quoted string that js holds between before and after. */
    static JSONObject quotedJson(String js, String before, String after) throws Exception {
        // The text between the markers is a quoted JavaScript string. JSONTokener unescapes it,
        // and the result is then parsed as an object. If after is missing, lastIndexOf gives -1
        // and substring throws.
        String quoted = js.substring(js.indexOf(before) + before.length(), js.lastIndexOf(after));
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }
}
