/*
 * Exercises the TextToSpeech and SpeechRecognition plugins through the bridge against
 * Robolectric's shadow engine and recognizer. speak only works after the engine's init listener
 * reports success, which each test triggers by hand. The options set the locale and the queue
 * mode, and a separate call stops speech. Listening needs a recognition service registered with
 * the package manager. The reply to start waits for the recognizer's results or error, so those
 * tests use post and read the reply after triggering. The permission test covers both the system
 * prompt answered later and the immediate answer when the microphone is already granted.
 */
package in.amma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 2 (speak) and job 3 (listen). */
public class SpeechTest extends BridgeTestBase {

    private ShadowTextToSpeech tts() {
        // The most recently created engine, which is the one the activity built during launch.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private void installRecognizer() {
        // Registering a service that answers RecognitionService's interface is what makes
        // recognition count as available; without it, available is false.
        ComponentName service = new ComponentName("com.example.stt", "com.example.stt.Service");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    @Test
    public void speaksOnceTheEngineIsReadyAndRepliesWhenDone() throws Exception {
        // The shadow never calls onInit by itself, so the test reports readiness.
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // queueStrategy 1 maps to QUEUE_ADD and lang hi-IN maps to the locale hi_IN; the reply's
        // data is an empty object.
        JSONObject r = call("TextToSpeech", "speak", "{\"text\":\"namaste\",\"lang\":\"hi-IN\",\"rate\":1.5,\"pitch\":0.8,\"queueStrategy\":1}");
        assertTrue(r.getBoolean("success"));
        assertEquals(0, r.getJSONObject("data").length());
        assertEquals("namaste", tts().getLastSpokenText());
        assertEquals(new Locale("hi", "IN"), tts().getCurrentLanguage());
        assertEquals(TextToSpeech.QUEUE_ADD, tts().getQueueMode());

        call("TextToSpeech", "speak", "{\"text\":\"again\"}");
        // Without queueStrategy, the mode falls back to QUEUE_FLUSH.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts().getQueueMode());

        assertTrue(call("TextToSpeech", "stop", "{}").getBoolean("success"));
        assertTrue(tts().isStopped());
    }

    @Test
    public void queuedSpeaksEachReplyToTheirOwnCall() throws Exception {
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (String cb : new String[] {"first", "second"}) {
            // Posted directly without idling, so both speaks are queued before the looper runs any
            // task.
            bridge().postMessage("{\"callbackId\":\"" + cb + "\",\"pluginId\":\"TextToSpeech\","
                    + "\"methodName\":\"speak\",\"options\":{\"text\":\"" + cb + "\",\"queueStrategy\":1}}");
        }
        // Both are queued before the engine reports either utterance done.
        List<String> replied = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Tasks run one at a time, so each reply can be seen before a later one replaces the last
        // evaluated script.
        while (!looper.isIdle()) {
            SystemClock.sleep(1); // utterance ids come from the clock, which only tests hold still
            looper.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // Until the first reply, the shadow has evaluated no script and gives null.
            if (js != null) {
                String cb = replyIn(js).getString("callbackId");
                // The same script stays last across several tasks, so a callbackId is recorded
                // only when it changes.
                if (replied.isEmpty() || !replied.get(replied.size() - 1).equals(cb)) replied.add(cb);
            }
        }
        assertEquals(Arrays.asList("first", "second"), replied);
    }

    @Test
    public void speakIsRejectedUntilInitSucceeded() throws Exception {
        JSONObject r = call("TextToSpeech", "speak", "{\"text\":\"hi\"}");
        assertFalse(r.getBoolean("success"));
        assertEquals("tts not ready", r.getJSONObject("error").getString("message"));
        // A failed init leaves the engine not ready, so speak is still refused and no text reaches
        // the engine.
        tts().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("tts not ready", call("TextToSpeech", "speak", "{\"text\":\"hi\"}").getJSONObject("error").getString("message"));
        assertNull(tts().getLastSpokenText());
    }

    @Test
    public void languageSupportIsWhatTheEngineSays() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ta", "IN"));
        // The underscore form ta_IN is read as the locale ta, IN, which was made available; xx-YY,
        // which the engine lacks, is unsupported.
        assertTrue(call("TextToSpeech", "isLanguageSupported", "{\"lang\":\"ta_IN\"}").getJSONObject("data").getBoolean("supported"));
        assertFalse(call("TextToSpeech", "isLanguageSupported", "{\"lang\":\"xx-YY\"}").getJSONObject("data").getBoolean("supported"));
    }

    @Test
    public void listensAndRepliesWithTheRecognizersMatches() throws Exception {
        installRecognizer();
        assertTrue(call("SpeechRecognition", "available", "{}").getJSONObject("data").getBoolean("available"));
        // post rather than call, because start replies only once the recognizer delivers results.
        post("SpeechRecognition", "start", "{\"language\":\"hi-IN\",\"maxResults\":3}");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent asked = recognizer.getLastRecognizerIntent();
        assertEquals("hi-IN", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(3, asked.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("namaste", "namaskar")));
        recognizer.triggerOnResults(results);
        JSONObject r = reply();
        assertEquals("cb-start", r.getString("callbackId"));
        // The matches come back in the recognizer's order.
        assertEquals("[\"namaste\",\"namaskar\"]", r.getJSONObject("data").getJSONArray("matches").toString());

        assertTrue(call("SpeechRecognition", "stop", "{}").getBoolean("success"));
    }

    @Test
    public void listeningWithoutARecognizerOrOnErrorGivesNoMatches() throws Exception {
        assertFalse(call("SpeechRecognition", "available", "{}").getJSONObject("data").getBoolean("available"));
        // With no recognizer, start replies at once with an empty matches list instead of failing.
        assertEquals(0, call("SpeechRecognition", "start", "{}").getJSONObject("data").getJSONArray("matches").length());

        installRecognizer();
        post("SpeechRecognition", "start", "{}");
        // A recognizer error such as ERROR_NO_MATCH still gives success, with no matches.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        JSONObject r = reply();
        assertTrue(r.getBoolean("success"));
        assertEquals(0, r.getJSONObject("data").getJSONArray("matches").length());
    }

    @Test
    public void microphonePermissionIsAnsweredAtOnceOrAfterTheSystemAsked() throws Exception {
        post("SpeechRecognition", "requestPermissions", "{}");
        // The reply waits for onRequestPermissionsResult, which the test calls with the same code
        // the activity asked with.
        assertEquals(7001, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        activity.onRequestPermissionsResult(7001, mic, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", reply().getJSONObject("data").getString("speechRecognition"));

        post("SpeechRecognition", "requestPermissions", "{}");
        // An empty result array, which Android sends when the prompt is cancelled, counts as
        // denied.
        activity.onRequestPermissionsResult(7001, mic, new int[0]);
        assertEquals("denied", reply().getJSONObject("data").getString("speechRecognition"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is already held, the reply comes at once with no system prompt.
        assertEquals("granted", call("SpeechRecognition", "requestPermissions", "{}").getJSONObject("data").getString("speechRecognition"));
    }
}
