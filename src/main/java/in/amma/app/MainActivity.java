/*
 * Receives JSON messages from the web page through a JavaScript interface, routes them by plugin
 * and method name to text-to-speech, speech recognition or RTSP playback, and answers each through
 * a page callback keyed by the message's callback id. Native.postMessage parses a message and
 * calls handle, which either replies at once or posts the work to the main-thread handler; reply
 * itself always posts the answering script onto the main thread. State shared across calls lives
 * in fields: the speech engine and its readiness flag, pending speak callbacks, one reused
 * recognizer, one pending permission callback, and the player with its frame-sampling loop, which
 * visionStart always tears down before rebuilding. The sampling loop reads a tiny texture view
 * every 150 ms and pushes motion, brightness and a throttled JPEG thumbnail to a separate page
 * function.
 */
package in.amma.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.view.TextureView;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the web app and provides native capabilities through its own bridge handler:
 *
 *  - TextToSpeech          : text->speech with the default device voice; replies when the utterance is done
 *  - SpeechRecognition     : on-device STT via Android SpeechRecognizer (start/stop)
 *  - Rtsp                  : plays an RTSP stream with ExoPlayer embedded in the app, samples frames off its
 *                             surface for on-device motion/brightness, and posts base64
 *                             thumbnails back to the page.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Created once in onCreate and shut down in onDestroy.
     */
    private TextToSpeech tts;
    /**
     * Written only by the init listener; speak fails with "tts not ready" until it is true, so
     * early calls are rejected rather than queued.
     */
    private boolean ttsReady = false;
    // Pending speak callbacks by utterance id; progress callbacks arrive on the engine's thread.
    private final Map<String, String> speakCallbacks = new ConcurrentHashMap<>();

    /**
     * Created lazily on the first start and reused afterwards; each start installs a fresh
     * listener on it.
     */
    private SpeechRecognizer speechRecognizer;

    /**
     * Render target shared by the player and the frame sampler; it outlives individual streams.
     */
    private TextureView videoView;

    /**
     * Null whenever no stream is running; visionStop releases and clears it.
     */
    private ExoPlayer videoPlayer;
    /**
     * Holds a single pending permission request; a second request before the result arrives
     * overwrites it, so only the latest caller is answered.
     */
    private String permCallback = null;

    /* ---------- on-device vision assist state ---------- */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked at the top of each tick so a tick already queued does nothing after stop.
     */
    private boolean visionRunning = false;
    /**
     * Luma of the previous sample; null makes the next sample report zero motion.
     */
    private float[] prevLuma = null;
    /**
     * Milliseconds of the last thumbnail; 0 makes the first sample produce one.
     */
    private long lastThumbAt = 0;
    /**
     * Kept so visionStop can remove its pending posts.
     */
    private Runnable visionTick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Near-invisible but attached TextureView the ExoPlayer renders the RTSP stream
        // into, so frames can be sampled from it.
        videoView = new TextureView(this);
        // The view must stay attached to the window for its surface texture to become available to
        // the player and to getBitmap; low alpha keeps it nearly invisible.
        videoView.setAlpha(0.02f);
        // Keep it tiny so it stays out of the way of the UI.
        addContentView(videoView, new FrameLayout.LayoutParams(4, 4));

        // Initialisation is asynchronous; ttsReady becomes true only on SUCCESS and stays false
        // otherwise.
        tts = new TextToSpeech(this, status -> ttsReady = (status == TextToSpeech.SUCCESS));

        // Register our own handler under the "androidBridge" name.
        getBridge().getWebView().addJavascriptInterface(new Native(), "androidBridge");
    }

    @Override
    public void onDestroy() {
        // Each teardown step has its own try so one failure does not skip the rest or
        // super.onDestroy.
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception e) {}
        try { if (speechRecognizer != null) speechRecognizer.destroy(); } catch (Exception e) {}
        try { visionStop(); } catch (Exception e) {}
        super.onDestroy();
    }

    private WebView web() { return getBridge().getWebView(); }

    /** Deliver a plugin result to the page's __ammaNative callback (runs on UI thread). */
    private void reply(String cb, boolean ok, String dataJson, String err) {
        String payload;
        try {
            JSONObject r = new JSONObject();
            r.put("callbackId", cb == null ? "" : cb);
            r.put("success", ok);
            // dataJson is parsed back into an object so it nests as JSON; if it is not valid JSON
            // the whole reply falls back to the fixed payload without a callbackId.
            if (ok) r.put("data", dataJson == null ? new JSONObject() : new JSONObject(dataJson));
            else { JSONObject e = new JSONObject(); e.put("message", err == null ? "error" : err); r.put("error", e); }
            payload = r.toString();
        } catch (Exception e) { payload = "{\"success\":false}"; }
        // Prefer window.__ammaNative, else fall back to androidBridge.onmessage.
        final String js =
            "(function(){var f=window.__ammaNative||(window.androidBridge&&window.androidBridge.onmessage);" +
            "if(f)f({data:" + JSONObject.quote(payload) + "});})();";
        // reply is called from the JavaScript bridge thread and the speech engines' threads, while
        // WebView calls belong on the main thread, so the script is posted there.
        uiHandler.post(() -> web().evaluateJavascript(js, null));
    }

    private Locale localeFor(String l) {
        if (l == null || l.isEmpty()) return Locale.getDefault();
        // Example: "pt_BR" becomes "pt-BR", splits into ["pt","BR"] and yields Locale("pt","BR");
        // "en" yields Locale("en").
        String[] p = l.replace('_', '-').split("-");
        return p.length >= 2 ? new Locale(p[0], p[1]) : new Locale(p[0]);
    }

    /* ===================== bridge dispatcher ===================== */

    private void handle(String cb, String plugin, String method, JSONObject opt) {
        /* ---- TextToSpeech ---- */
        if ("TextToSpeech".equals(plugin)) {
            if ("isLanguageSupported".equals(method)) {
                boolean sup = false;
                try {
                    if (tts != null) {
                        int r = tts.isLanguageAvailable(localeFor(opt.optString("lang", "en-US")));
                        // Supported levels are LANG_AVAILABLE and the higher country/variant
                        // codes; missing-data and unsupported codes are negative.
                        sup = (r >= TextToSpeech.LANG_AVAILABLE);
                    }
                } catch (Exception e) { sup = false; }
                // Always a success reply; a missing engine or an exception reports supported
                // false.
                reply(cb, true, "{\"supported\":" + sup + "}", null);
                return;
            }
            if ("speak".equals(method)) {
                // Runs on the main thread, and only after readiness is checked there.
                uiHandler.post(() -> {
                    try {
                        if (!ttsReady || tts == null) { reply(cb, false, null, "tts not ready"); return; }
                        tts.setLanguage(localeFor(opt.optString("lang", "en-US")));
                        tts.setSpeechRate((float) opt.optDouble("rate", 1.0));
                        tts.setPitch((float) opt.optDouble("pitch", 1.0));
                        // queueStrategy 1 appends after current speech; any other value, including
                        // absent, flushes, which fires onStop for flushed utterances.
                        int strat = opt.optInt("queueStrategy", 0) == 1 ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;
                        // A unique utterance id per call; the listener replies to the callback kept
                        // under that id, so queued or flushed speaks each get their own single reply.
                        final String utt = "amma-" + System.nanoTime();
                        // Stored before speak so a quick onDone can already find it.
                        speakCallbacks.put(utt, cb);
                        // The listener is replaced on every speak, but because it looks callbacks
                        // up by id in the shared map, the newest one also answers utterances still
                        // pending from earlier calls.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            public void onStart(String id) {}
                            public void onDone(String id) { String c = speakCallbacks.remove(id); if (c != null) reply(c, true, "{}", null); }
                            public void onError(String id) { String c = speakCallbacks.remove(id); if (c != null) reply(c, false, null, "speak error"); }
                            // Flushed by a later speak or by stop.
                            public void onStop(String id, boolean started) { String c = speakCallbacks.remove(id); if (c != null) reply(c, false, null, "speak interrupted"); }
                        });
                        int res = tts.speak(opt.optString("text", ""), strat, null, utt);
                        // A rejected speak produces no progress callback, so the entry is removed
                        // and the caller answered here.
                        if (res != TextToSpeech.SUCCESS) { speakCallbacks.remove(utt); reply(cb, false, null, "speak rejected"); }
                    } catch (Exception e) { reply(cb, false, null, e.getMessage()); }
                });
                // The speak caller is answered later by the listener, not on return.
                return;
            }
            if ("stop".equals(method)) {
                uiHandler.post(() -> {
                    // Stopping triggers onStop for pending utterances, answering their callbacks
                    // with "speak interrupted"; this call gets its own success.
                    try { if (tts != null) tts.stop(); } catch (Exception e) {}
                    reply(cb, true, "{}", null);
                });
                return;
            }
        }

        /* ---- SpeechRecognition (native Android STT) ---- */
        if ("SpeechRecognition".equals(plugin)) {
            if ("available".equals(method)) {
                // Checks platform support without creating a recognizer.
                reply(cb, true, "{\"available\":" + SpeechRecognizer.isRecognitionAvailable(this) + "}", null);
                return;
            }
            if ("requestPermissions".equals(method)) {
                // Already granted answers at once without prompting.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    reply(cb, true, "{\"speechRecognition\":\"granted\"}", null);
                } else {
                    permCallback = cb;
                    // Request code 7001 is matched in onRequestPermissionsResult.
                    uiHandler.post(() -> ActivityCompat.requestPermissions(
                        this, new String[]{ Manifest.permission.RECORD_AUDIO }, 7001));
                }
                return;
            }
            if ("start".equals(method)) {
                // SpeechRecognizer must be created and driven from the main thread.
                uiHandler.post(() -> startListening(cb, opt));
                return;
            }
            if ("stop".equals(method)) {
                uiHandler.post(() -> {
                    // Ends audio capture; the start call is still answered through its listener
                    // with results or an error.
                    try { if (speechRecognizer != null) speechRecognizer.stopListening(); } catch (Exception e) {}
                    reply(cb, true, "{}", null);
                });
                return;
            }
        }

        /* ---- Rtsp (ExoPlayer + on-device vision assist) ---- */
        if ("Rtsp".equals(plugin)) {
            if ("available".equals(method)) {
                // Reports true unconditionally.
                reply(cb, true, "{\"available\":true}", null);
                return;
            }
            if ("start".equals(method)) {
                // An empty url is rejected inside visionStart.
                final String url = opt.optString("url", "");
                uiHandler.post(() -> visionStart(url, cb));
                return;
            }
            if ("stop".equals(method)) {
                uiHandler.post(() -> { try { visionStop(); } catch (Exception e) {} reply(cb, true, "{}", null); });
                return;
            }
        }

        // Reached by any unknown plugin and by a known plugin with an unknown method.
        reply(cb, false, null, "not implemented");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and the stored callback together ignore results from other requests.
        if (requestCode == 7001 && permCallback != null) {
            // An empty result array, as when the dialog is dismissed, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Denial is still a success reply; the outcome is in the data.
            reply(permCallback, true, "{\"speechRecognition\":\"" + (granted ? "granted" : "denied") + "\"}", null);
            permCallback = null;
        }
    }

    /* ===================== speech recognition ===================== */

    private void startListening(String cb, JSONObject opt) {
        try {
            if (!SpeechRecognizer.isRecognitionAvailable(this)) {
                // No platform recognizer: resolve with no matches.
                reply(cb, true, "{\"matches\":[]}", null);
                return;
            }
            // Reusing the recognizer means a new start replaces the previous listener and session.
            if (speechRecognizer == null) speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

            // One-element array lets the anonymous listener flip the flag, so each start is
            // answered once even if both results and an error arrive.
            final boolean[] replied = {false};
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                public void onResults(Bundle results) {
                    if (replied[0]) return;
                    replied[0] = true;
                    // A missing list yields an empty matches array.
                    ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    JSONArray arr = new JSONArray();
                    if (list != null) for (String s : list) arr.put(s);
                    try { JSONObject d = new JSONObject(); d.put("matches", arr); reply(cb, true, d.toString(), null); }
                    catch (Exception e) { reply(cb, true, "{\"matches\":[]}", null); }
                }
                public void onError(int error) {
                    if (replied[0]) return;
                    replied[0] = true;
                    // Every error resolves with success and empty matches, so the page sees
                    // failure only as no matches.
                    reply(cb, true, "{\"matches\":[]}", null);
                }
                public void onReadyForSpeech(Bundle p) {}
                public void onBeginningOfSpeech() {}
                public void onRmsChanged(float r) {}
                public void onBufferReceived(byte[] b) {}
                public void onEndOfSpeech() {}
                public void onPartialResults(Bundle b) {}
                public void onEvent(int t, Bundle e) {}
            });

            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // The tag is passed as given, without going through localeFor.
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, opt.optString("language", "en-US"));
            // Defaults to a single best match.
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, opt.optInt("maxResults", 1));
            speechRecognizer.startListening(i);
        } catch (Exception e) {
            // Any exception in setup also resolves with empty matches.
            reply(cb, true, "{\"matches\":[]}", null);
        }
    }

    /* ===================== Rtsp: embedded stream + on-device vision ===================== */

    private void visionStart(String url, String cb) {
        try {
            // Stops any previous stream and tick chain first, so at most one player and one loop
            // exist.
            visionStop();
            if (url == null || url.isEmpty()) { reply(cb, false, null, "no url"); return; }
            // Embedded player — video renders inside our TextureView.
            videoPlayer = new ExoPlayer.Builder(this).build();
            videoPlayer.setVideoTextureView(videoView);
            // Forces RTP over the RTSP TCP connection instead of UDP.
            RtspMediaSource.Factory f = new RtspMediaSource.Factory().setForceUseRtpTcp(true);
            MediaItem item = MediaItem.fromUri(url);
            videoPlayer.setMediaSource(f.createMediaSource(item));
            videoPlayer.setPlayWhenReady(true);
            // playWhenReady was set first so playback begins as soon as preparation finishes.
            videoPlayer.prepare();

            // Sample frames every 150ms for motion / brightness on-device.
            prevLuma = null;
            visionRunning = true;
            lastThumbAt = 0;
            // Self-rescheduling: each run samples, swallowing errors so the chain continues, then
            // posts itself 150 ms later until visionRunning is false.
            visionTick = new Runnable() {
                @Override public void run() {
                    if (!visionRunning) return;
                    try { visionSample(); } catch (Exception e) {}
                    uiHandler.postDelayed(this, 150);
                }
            };
            // First sample 700 ms after start, then every 150 ms.
            uiHandler.postDelayed(visionTick, 700);
            // Success means the player was set up, not that the stream connected.
            reply(cb, true, "{\"started\":true}", null);
        } catch (Exception e) { reply(cb, false, null, e.getMessage()); }
    }

    private void visionStop() {
        visionRunning = false;
        // Drops any tick already queued, alongside the flag check inside the tick.
        if (visionTick != null) { uiHandler.removeCallbacks(visionTick); visionTick = null; }
        if (videoPlayer != null) { try { videoPlayer.release(); } catch (Exception e) {} videoPlayer = null; }
        // Cleared so a new stream's first sample is not diffed against old frames.
        prevLuma = null;
    }

    /** Grab a small down-sampled frame off the embedded TextureView and emit motion/brightness
     *  (and an occasional JPEG thumbnail) to the page. All on-device. */
    private void visionSample() {
        if (videoView == null || !videoView.isAvailable()) return;
        Bitmap bmp;
        // Scales the current frame to 64x48, i.e. 3072 pixels.
        try { bmp = videoView.getBitmap(64, 48); } catch (Exception e) { return; }
        if (bmp == null) return;
        int w = bmp.getWidth(), h = bmp.getHeight();
        // Guards the division by the pixel count below.
        if (w * h <= 0) { bmp.recycle(); return; }
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        bmp.recycle();
        double sum = 0, motion = 0;
        float[] luma = new float[px.length];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Rec. 601 weights on 0-255 channels: white gives 255, black 0.
            float l = 0.299f * ((c >> 16) & 255) + 0.587f * ((c >> 8) & 255) + 0.114f * (c & 255);
            luma[i] = l; sum += l;
        }
        // Mean luma normalised to 0..1; e.g. every pixel at 127.5 gives 0.5.
        double bright = sum / px.length / 255.0;
        // The length check skips motion if the sample size ever differs from the previous one.
        if (prevLuma != null && prevLuma.length == luma.length) {
            double diff = 0;
            for (int i = 0; i < luma.length; i++) diff += Math.abs(luma[i] - prevLuma[i]);
            // Example: if all 3072 pixels change by 51, diff is 156672, and 156672/3072/255 gives
            // 0.2.
            motion = diff / luma.length / 255.0;   // 0..1 mean abs difference
        }
        prevLuma = luma;

        String thumb = null;
        long now = System.currentTimeMillis();
        // At most one thumbnail per second; with 150 ms ticks that is every seventh tick when
        // ticks run on time.
        if (now - lastThumbAt > 1000) {
            lastThumbAt = now;
            try {
                Bitmap big = videoView.getBitmap(160, 120);
                if (big != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // 160x120 JPEG at quality 55 keeps the payload small.
                    big.compress(Bitmap.CompressFormat.JPEG, 55, bos);
                    // NO_WRAP keeps the base64 on one line inside the JSON string.
                    thumb = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                    big.recycle();
                }
            } catch (Exception e) {}
        }
        try {
            JSONObject o = new JSONObject();
            o.put("motion", motion);
            o.put("bright", bright);
            // The thumb key appears only on throttled samples.
            if (thumb != null) o.put("thumb", thumb);
            pushVision(o.toString());
        } catch (Exception e) {}
    }

    private void pushVision(String json) {
        // quote turns the JSON into a JS string literal, so the page function receives a string to
        // parse.
        final String js = "if(window.__ammaRtsp)window.__ammaRtsp(" + JSONObject.quote(json) + ");";
        uiHandler.post(() -> web().evaluateJavascript(js, null));
    }

    /* ===================== JS -> native ===================== */

    /** Page calls window.androidBridge.postMessage(str). Methods annotated so the WebView can call them. */
    class Native {
        /**
         * Returns a fixed string the page can use to detect the bridge.
         */
        @JavascriptInterface public String ping() { return "amma-voice-3"; }

        /**
         * Runs on the WebView's JavaScript bridge thread, which is why handle posts main-thread
         * work.
         */
        @JavascriptInterface public void postMessage(String msg) {
            // Set before parsing so a malformed message is answered with an empty id.
            String cb = "";
            try {
                JSONObject o = new JSONObject(msg);
                cb = o.optString("callbackId");
                // Missing options become an empty object so the handlers' opt defaults apply.
                JSONObject opt = o.optJSONObject("options");
                handle(cb, o.optString("pluginId"), o.optString("methodName"),
                       opt == null ? new JSONObject() : opt);
            } catch (Exception e) {
                reply(cb, false, null, e.getMessage());
            }
        }
    }

}
