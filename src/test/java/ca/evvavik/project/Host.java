package ca.evvavik.project;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Starts the app as its host does here: every sound gets media info, the Music service is bound
 * for MainActivity's own connection, and MainActivity is launched (with GLStandIn as its shadow).
 */
final class Host {
    private Host() {
    }

    /** The app keeps its state in statics, which outlive a test in Robolectric's sandbox. */
    static void reset() {
        // Launch and the renderer read these statics, so each test sets them before anything
        // starts.
        MainActivity.inGame = false;
        MainActivity.showTutorial = true;
        MainActivity.isMuted = false;
    }

    static Music bindMusic() {
        // Every sound reports a duration of 600 000 ms (ten minutes) and a preparation delay of 0,
        // so a prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // A new player plays at full volume, as on a device (the shadow starts at 0).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> player.setVolume(1f, 1f));
        Application app = RuntimeEnvironment.getApplication();
        Music music = Robolectric.setupService(Music.class);
        // This must come before the activity binds, so that its bindService gets this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Music.class), music.onBind(null));
        return music;
    }

    static ActivityController<MainActivity> launch() {
        bindMusic();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs what setup left posted, among it the service connection's callback.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the app's 20 ms game loop until the condition holds, failing after the given ticks. */
    static void ticksUntil(BooleanSupplier condition, int maxTicks) {
        // The condition is checked before each tick, so one that already holds moves no time. Each
        // tick is 20 ms, so 450 ticks is 9 s of looper time.
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    static void press(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, with no up after it, and x and y are in the view's own
        // coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** What the app reported through the FlurryAgent stand-in. */
    static List<String> events() {
        return ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** A private field of a Music service, such as one of its players. */
    @SuppressWarnings("unchecked")
    static <T> T field(Music music, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on Music itself. The cast is unchecked, so a
        // wrong T fails later, at the caller.
        Field field = Music.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(music);
    }
}
