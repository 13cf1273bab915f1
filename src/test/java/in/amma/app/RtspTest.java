/*
 * Drives the RTSP plugin with a fake TextureView put into MainActivity's private videoView field,
 * so the activity's frame sampling reads uniform grey bitmaps at a level the test sets. Each
 * sample reaches the page as a script calling __ammaRtsp, which sampleAfter picks out after
 * advancing the main looper's clock. The timing test pins the first sample at 700 ms after start,
 * then one every 150 ms. A JPEG thumbnail comes with the first and then about once a second, and
 * stop must release the player and end sampling.
 */
package in.amma.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.TextureView;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Job 4: the RTSP camera, with frames handed in through a TextureView of the test's own. */
public class RtspTest extends BridgeTestBase {

    private static final String URL = "rtsp://localhost:8554/cam";

    /** Stands in for the video surface, which Robolectric never gives a TextureView. */
    static class Frames extends TextureView {
        /**
         * The level runs from 0 to 255 and is used for red, green and blue alike, so brightness is
         * grey / 255; for example, 51 gives 0.2.
         */
        int grey;

        Frames(Context context) { super(context); }

        @Override public boolean isAvailable() { return true; }

        @Override public Bitmap getBitmap(int width, int height) {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(grey, grey, grey));
            return frame;
        }
    }

    private Frames frames;

    @Before
    public void useTestFrames() throws Exception {
        frames = new Frames(activity);
        // This must happen before any Rtsp.start, so the activity samples these frames instead of
        // its own view.
        field("videoView").set(activity, frames);
        // Robolectric's clock starts near 0; a device's wall clock is far past the first second.
        shadowOf(Looper.getMainLooper()).idleFor(1, SECONDS);
    }

    private Field field(String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private ExoPlayer player() throws Exception {
        // Reads the activity's private player, so the test can check its media item, play state
        // and release.
        return (ExoPlayer) field("videoPlayer").get(activity);
    }

    /** Runs the UI thread for ms and returns the sample that the page last got, or null. */
    private JSONObject sampleAfter(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(ms, MILLISECONDS);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Bridge replies and any other script give null, so null means no sample followed the last
        // reply.
        if (!js.startsWith("if(window.__ammaRtsp)")) return null;
        return quotedJson(js, "__ammaRtsp(", ");");
    }

    @Test
    public void playsTheStreamIntoTheTextureViewAndSamplesItsFrames() throws Exception {
        assertTrue(call("Rtsp", "start", "{\"url\":\"" + URL + "\"}").getJSONObject("data").getBoolean("started"));
        ExoPlayer player = player();
        assertEquals(Uri.parse(URL), player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.getPlayWhenReady());
        assertNotNull(frames.getSurfaceTextureListener());

        frames.grey = 51;
        // Nothing at 699 ms and a sample one millisecond later pins the first sample at exactly
        // 700 ms after start.
        assertNull(sampleAfter(699));
        JSONObject first = sampleAfter(1);
        assertEquals(0.2, first.getDouble("bright"), 1e-4);
        // The first frame has nothing before it to compare with, so motion is 0.
        assertEquals(0.0, first.getDouble("motion"), 0.0);
        byte[] jpeg = Base64.decode(first.getString("thumb"), Base64.NO_WRAP);
        assertTrue(jpeg.length > 0);

        frames.grey = 102;
        JSONObject second = sampleAfter(150);
        assertEquals(0.4, second.getDouble("bright"), 1e-4);
        // Matches the brightness change from grey 51 to 102: (102 - 51) / 255 = 0.2.
        assertEquals(0.2, second.getDouble("motion"), 1e-4);
        assertFalse(second.has("thumb"));
        // About once a second: the seventh tick after the first thumb, 1050 ms on.
        for (int tick = 2; tick < 7; tick++) assertFalse(sampleAfter(150).has("thumb"));
        assertTrue(sampleAfter(150).has("thumb"));

        assertTrue(call("Rtsp", "stop", "{}").getBoolean("success"));
        assertTrue(player.isReleased());
        // After stop, the last script is still the stop reply, so no sample was sent during the
        // next second.
        assertNull(sampleAfter(1000));
    }

    @Test
    public void startNeedsAUrlAndASecondStartReplacesTheFirstPlayer() throws Exception {
        // A missing url and an empty one are both refused with the same message.
        for (String options : new String[] {"{}", "{\"url\":\"\"}"}) {
            JSONObject r = call("Rtsp", "start", options);
            assertFalse(r.getBoolean("success"));
            assertEquals("no url", r.getJSONObject("error").getString("message"));
        }
        call("Rtsp", "start", "{\"url\":\"" + URL + "\"}");
        ExoPlayer first = player();
        call("Rtsp", "start", "{\"url\":\"" + URL + "2\"}");
        // Starting again releases the old player and builds a new one for the new URL.
        assertTrue(first.isReleased());
        assertNotSame(first, player());
        assertEquals(Uri.parse(URL + "2"), player().getCurrentMediaItem().localConfiguration.uri);
    }
}
