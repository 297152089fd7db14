/*
 * Plays rounds on a bare MyOpenGLRenderer by calling cleanUp and then moveCloser once per frame,
 * without any view or loop, and steers with the move calls. The static slowTime is set directly to
 * check the speed steps, the music volume and the end of the laser phase. Draw calls go to the
 * GL10 from GLStandIn, which does nothing, and tests that need sound first bind a Music service
 * into MainActivity's static field.
 */
package ca.evvavik.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of a round, through the renderer's own calls and the squares that reset() places. */
@RunWith(RobolectricTestRunner.class)
public class MyOpenGLRendererTest {
    /**
     * One renderer per test instance; newRound starts it over before each test.
     */
    private final MyOpenGLRenderer renderer = new MyOpenGLRenderer();

    @Before
    public void newRound() {
        Host.reset();
        MainActivity.showTutorial = false;
        // reset places the opening squares only after showTutorial is false, so no tutorial round
        // is set up.
        renderer.reset();
    }

    /**
     * Any exception from isAlive is read as the end of the round, and a normal return as still
     * alive.
     */
    private boolean alive() {
        try {
            renderer.isAlive();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Frames until the nearest opening square reaches the player; slowTime held if given. */
    private void frames(int slowTime) {
        for (int i = 0; i < 2000 && alive() && renderer.getScore() == 0; i++) {
            if (slowTime >= 0) {
                MyOpenGLRenderer.slowTime = slowTime;
            }
            renderer.cleanUp();
            renderer.moveCloser();
        }
    }

    /**
     * Two moves right and two down put the player in line with the opening red.
     */
    private void steerToOpeningRed() {
        renderer.moveRight();
        renderer.moveRight();
        renderer.moveDown();
        renderer.moveDown();
    }

    @Test
    public void aRedEndsTheRoundUnlessSlowMotionRuns() {
        steerToOpeningRed();
        // A value of -1 leaves slowTime as it is, so the round runs at normal speed.
        frames(-1);
        assertFalse(alive());
        assertEquals(0, renderer.getScore());

        renderer.reset();
        steerToOpeningRed();
        frames(100);
        assertTrue(alive());
        assertEquals(4 + 2, renderer.getScore());
    }

    @Test
    public void theOpeningGreenAtTheCentreAddsTwentyAndRaisesTheMultiplier() {
        // The score path plays sounds through the static service, so one is bound before the
        // frames run.
        MainActivity.mMusicService = ((Music.LocalBinder) Host.bindMusic().onBind(null)).getService();
        // Runs frames until the multiplier first leaves 1, with the same 2000-frame cap.
        for (int i = 0; i < 2000 && renderer.getScoreMultiplier() == 1; i++) {
            renderer.cleanUp();
            renderer.moveCloser();
        }
        assertEquals(2, renderer.getScoreMultiplier());
        // Four opening reds pass first, two points each.
        assertEquals(8 + 20, renderer.getScore());
    }

    @Test
    public void slowMotionStepsTheSpeedAndTheLaserPhaseEndsAt200() throws Exception {
        float speed = MyOpenGLRenderer.getSpeed();
        int[] slowTimes = {10, 30, 60, 0};
        // Worked example: slowTime 10 gives 3/4 speed, 30 gives 1/2, 60 gives 1/4, and 0 gives
        // full speed.
        float[] speeds = {speed * 3 / 4, speed / 2, speed / 4, speed};
        for (int i = 0; i < slowTimes.length; i++) {
            MyOpenGLRenderer.slowTime = slowTimes[i];
            assertEquals(speeds[i], MyOpenGLRenderer.getSpeed(), 1e-6f);
        }
        // Slow motion eases the music: at quarter speed the volume is 1 - 0.8 * 3/4.
        MainActivity.mMusicService = ((Music.LocalBinder) Host.bindMusic().onBind(null)).getService();
        // Created first, as setRenderer does in GLStandIn, before any onDrawFrame call.
        renderer.onSurfaceCreated(GLStandIn.NO_GL, null);
        MyOpenGLRenderer.slowTime = 60;
        renderer.onDrawFrame(GLStandIn.NO_GL);
        assertEquals(0.4f, shadowOf((MediaPlayer) Host.field(MainActivity.mMusicService, "mediaMenu")).getLeftVolume(), 1e-6f);

        // Above 200 each cleanUp lowers slowTime by one, from 230 to 229, but from 201 it goes to
        // -1 rather than 200.
        MyOpenGLRenderer.slowTime = 230;
        renderer.cleanUp();
        assertEquals(229, MyOpenGLRenderer.slowTime);
        MyOpenGLRenderer.slowTime = 201;
        renderer.cleanUp();
        assertEquals(-1, MyOpenGLRenderer.slowTime);
    }

    @Test
    public void theTutorialEndsAfterTwelveBlinks() {
        MainActivity.showTutorial = true;
        renderer.reset();
        // The surface is created before the first draw, and the loop is capped at 1000 frames in
        // case the tutorial never ends.
        renderer.onSurfaceCreated(GLStandIn.NO_GL, null);
        int frames = 0;
        while (MainActivity.showTutorial && frames < 1000) {
            renderer.onDrawFrame(GLStandIn.NO_GL);
            frames++;
        }
        // A blink rises to 0.3 and falls back to 0 in steps of 0.02, about 33 frames.
        assertTrue("frames: " + frames, frames > 12 * 32 && frames < 12 * 34);
    }
}
