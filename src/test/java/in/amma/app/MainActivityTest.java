/*
 * Checks the activity's startup and its bridge error replies. Capacitor's local server serves the
 * web app from assets, and a 4-pixel TextureView sits last in the content view. ping and
 * Rtsp.available answer, and destroying the activity shuts its TextToSpeech down. Unknown plugins
 * or methods and unparsable messages must still get a failure reply rather than none.
 */
package in.amma.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 1 (start) and job 5 (bridge errors). */
public class MainActivityTest extends BridgeTestBase {

    @Test
    public void startsOnCapacitorAndAnswersThroughItsOwnBridge() throws Exception {
        // Capacitor's bridge loaded the web app that it serves from the app's assets.
        assertEquals("http://localhost", shadowOf(web).getLastLoadedUrl());
        // A bare main-frame GET for the root, so the local server answers with the bundled page
        // directly instead of going through the WebView.
        WebResourceResponse page = activity.getBridge().getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("<title>Amma</title>"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The video TextureView is expected as the last child of the content view, after the web
        // content.
        View last = content.getChildAt(content.getChildCount() - 1);
        assertTrue(last instanceof TextureView);
        assertEquals(4, last.getLayoutParams().width);

        assertEquals("amma-voice-3", bridge().ping());
        JSONObject r = call("Rtsp", "available", "{}");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.__ammaNative"));
        assertEquals("cb-available", r.getString("callbackId"));
        assertTrue(r.getBoolean("success"));
        assertTrue(r.getJSONObject("data").getBoolean("available"));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertFalse(shadowOf(tts).isShutdown());
        // The engine was still live before these calls, so the shutdown must come from the pause,
        // stop and destroy path.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void unknownPluginsAndMethodsAreNotImplemented() throws Exception {
        // One plugin the activity does not know, and one unknown method of a plugin it does
        // handle; both give the same error.
        for (String[] pm : new String[][] {{"Camera", "start"}, {"TextToSpeech", "sing"}}) {
            JSONObject r = call(pm[0], pm[1], "{}");
            assertFalse(r.getBoolean("success"));
            assertEquals("not implemented", r.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void aMessageThatIsNotJsonGetsAnErrorWithAnEmptyCallbackId() throws Exception {
        // Sent straight to the interface, because post would wrap the text in valid JSON; with no
        // callbackId to parse, the reply carries an empty one.
        bridge().postMessage("not json");
        JSONObject r = reply();
        assertEquals("", r.getString("callbackId"));
        assertFalse(r.getBoolean("success"));
        assertTrue(r.getJSONObject("error").has("message"));
    }
}
