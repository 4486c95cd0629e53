/*
 * Robolectric tests that drive MainActivity by clicking the spin button and stepping the main
 * looper. They check the image's rotation, the SoundPool playbacks of R.raw.spinning, and the
 * volume logged under SPIN_DEBUG. Each test starts with a freshly set-up activity from start().
 */
package com.melnovan.jvc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> app;
    private View image;
    private Button button;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        image = app.get().findViewById(R.id.spinImage);
        button = app.get().findViewById(R.id.btnSpin);
    }

    /**
     * Idles in 16 ms slices so frame callbacks run about once per frame; advance(40) idles 16, 16,
     * then 8 ms.
     */
    private void advance(int ms) {
        for (int t = 0; t < ms; t += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
        }
    }

    private List<Playback> loopPlays() {
        // Reads the private fields by name, so renaming spinController or soundPool breaks this
        // lookup.
        SoundPool pool = ReflectionHelpers.getField(
                ReflectionHelpers.getField(app.get(), "spinController"), "soundPool");
        return shadowOf(pool).getResourcePlaybacks(R.raw.spinning);
    }

    @Test
    public void tapSpinsFrameByFrameThenEasesBackToFullTurn() {
        button.performClick();
        shadowOf(getMainLooper()).idle();
        // The first frame after one tap turns the image by exactly 2.3 degrees.
        assertEquals(2.3f, image.getRotation(), 1e-4f);
        advance(16);
        assertTrue(image.getRotation() > 2.3f);

        advance(5000);
        float rest = image.getRotation();
        // When it comes to rest, the rotation is either 0 or 360 degrees.
        assertTrue("rotation " + rest, rest == 0f || rest == 360f);
    }

    @Test
    public void loopSoundStartsOncePerSpinAndAgainAfterEaseBack() {
        button.performClick();
        button.performClick();
        advance(100);
        button.performClick();
        // Three taps within 100 ms still yield a single looping playback; a loop of -1 asks
        // SoundPool to repeat until stopped.
        assertEquals(1, loopPlays().size());
        assertEquals(-1, loopPlays().get(0).loop);

        advance(10000);
        button.performClick();
        assertEquals(2, loopPlays().size());

        // A tap during the half-second ease-back carries the same loop on. Animation frames
        // now wait for the clock, which advance moves one frame at a time.
        ShadowChoreographer.setPaused(true);
        advance(1950);
        button.performClick();
        advance(600);
        button.performClick();
        assertEquals(2, loopPlays().size());
    }

    private float loggedVolume() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SPIN_DEBUG");
        String msg = logs.get(logs.size() - 1).msg;
        // Parses the text after "volume=", which is seven characters long, in the latest
        // SPIN_DEBUG message.
        return Float.parseFloat(msg.substring(msg.indexOf("volume=") + 7));
    }

    @Test
    public void loopVolumeFollowsSpeed() {
        for (int i = 0; i < 30; i++) button.performClick();
        shadowOf(getMainLooper()).idle();
        // Thirty taps give full volume, and after 800 ms the volume lies strictly between 0 and 1.
        assertEquals(1f, loggedVolume(), 0f);
        advance(800);
        float slower = loggedVolume();
        assertTrue("volume " + slower, slower > 0f && slower < 1f);
    }

    @Test
    public void pauseFreezesRotationAndIsHarmlessBeforeAnyTap() {
        // A pause before any tap must not fail.
        app.pause().resume();
        button.performClick();
        advance(100);
        assertNotEquals(0f, image.getRotation());

        app.pause();
        float frozen = image.getRotation();
        advance(1000);
        assertEquals(frozen, image.getRotation(), 0f);
    }

    @Test
    public void tapsCompoundUpToEightyDegreesPerFrameInOneFrameLoop() {
        button.performClick();
        button.performClick();
        shadowOf(getMainLooper()).idle();
        // (2 * 1.15 + 2) * 1.15: a second frame loop would turn twice as far.
        assertEquals(4.945f, image.getRotation(), 1e-4f);

        for (int i = 0; i < 30; i++) button.performClick();
        shadowOf(getMainLooper()).idle();
        // 84.945 is 4.945 plus 80, so thirty more taps add 80 degrees in the next frame.
        assertEquals(84.945f, image.getRotation(), 1e-3f);
    }
}
