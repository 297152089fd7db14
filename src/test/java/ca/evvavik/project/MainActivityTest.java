/*
 * Drives MainActivity through its menu, a round played on the app's own 20 ms loop, the help and
 * credits toggles, sharing, the more-games link, muting, lifecycle changes and audio focus. Each
 * test starts from reset statics and a freshly launched activity with the Music service bound. The
 * service's private players are read by reflection, analytics come back as log lines through
 * Host.events(), and the stored high score is read from the default preferences. Several tests
 * call pause, stop and destroy themselves and then launch again, so a single test can check what
 * carries over from one activity to the next.
 */
package ca.evvavik.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GLStandIn.class)
public class MainActivityTest {
    /**
     * Kept so that a test can move the activity through pause, resume, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Statics are reset before launch, because a value left by an earlier test, such as
     * showTutorial or inGame, would change which track and which screen this test sees.
     */
    @Before
    public void launch() {
        Host.reset();
        controller = Host.launch();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the player through the service instance that MainActivity holds statically, so it
     * follows whichever service was bound most recently; an unknown name throws
     * NoSuchFieldException.
     */
    private MediaPlayer player(String name) throws ReflectiveOperationException {
        return Host.field(MainActivity.mMusicService, name);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Checks the ids in order and stops at the first mismatch; an id absent from the layout ends
     * in a NullPointerException, not an assertion failure.
     */
    private void assertVisibility(int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, view(id).getVisibility());
        }
    }

    @Test
    public void launchShowsTheMenuAndPlaysMenuMusic() throws Exception {
        // The init line carries the application's API key, so the test expects the analytics to
        // start during launch.
        assertTrue(Host.events().contains("init " + ProjectApplication.FLURRY_API_KEY));
        assertVisibility(View.VISIBLE, R.id.startTitle, R.id.start, R.id.help, R.id.startLogo, R.id.startMoreG,
                R.id.startShare, R.id.sound);
        assertEquals("Start", text(R.id.start));
        assertTrue(player("mediaMenu").isPlaying());
    }

    @Test
    public void firstRoundRunsTheTutorialScoresAGreenAndEndsWithANewHighScore() throws Exception {
        // press sends only ACTION_DOWN with no matching UP, so this step depends on Start reacting
        // to the down event alone, and the check that follows expects the menu items hidden at
        // once.
        Host.press(view(R.id.start), 1, 1);
        assertVisibility(View.GONE, R.id.help, R.id.startTitle, R.id.startLogo, R.id.startMoreG, R.id.startShare,
                R.id.sound);
        assertTrue(player("mediaTutorial").isPlaying());
        assertFalse(player("mediaMenu").isPlaying());
        assertTrue(Host.events().contains("logEvent Game_Over timed"));

        // With a limit of one tick the tutorial prompt must already show, or appear after a single
        // 20 ms step.
        Host.ticksUntil(() -> text(R.id.start).equals("Tap these areas to move"), 1);
        // 450 ticks of 20 ms allow up to 9 seconds of game time for the tutorial to reach the
        // ready prompt.
        Host.ticksUntil(() -> text(R.id.start).equals("Ready?"), 450);
        // The opening green waits at the centre behind four reds: 4 x 2 + 20.
        Host.ticksUntil(() -> text(R.id.score).equals("Score: 28"), 700);
        assertEquals("2x", text(R.id.multi));

        // Two taps right, into the opening red at (2, 0) that follows the green.
        View gl = view(R.id.nightmare);
        // A tap on the right edge at half height counts as a move right; the two taps are sent
        // back to back, before any tick runs.
        Host.press(gl, gl.getWidth() - 1, gl.getHeight() / 2f);
        Host.press(gl, gl.getWidth() - 1, gl.getHeight() / 2f);
        // 60 ticks give 1.2 seconds for the red to arrive and end the round.
        Host.ticksUntil(() -> !MainActivity.inGame, 60);

        assertEquals("Game Over!\n\nScore: 28\nNew High Score!", text(R.id.score));
        assertEquals(28, prefs().getInt("evvavik.project.hscore", 0));
        assertEquals("Restart", text(R.id.start));
        assertVisibility(View.VISIBLE, R.id.help, R.id.startLogo, R.id.startMoreG, R.id.startShare, R.id.sound);
        assertTrue(player("mediaDeath").isPlaying());
        // Must be the most recent event, so nothing may be logged between the end of the round and
        // this check; a score of 28 falls in the range below 1000.
        String end = Host.events().get(Host.events().size() - 1);
        assertTrue(end, end.startsWith("endTimedEvent Game_Over") && end.contains("Game Score=<1000")
                && end.contains("Green Hit=1"));
    }

    @Test
    public void steeringThroughEveryWedgeHitsTheRedAtTheTopEdgeInALaterRound() throws Exception {
        prefs().edit().putInt("evvavik.project.hscore", 500).commit();
        // Without the tutorial, Start goes straight to the round track, mediaPlayer, instead of
        // mediaTutorial.
        MainActivity.showTutorial = false;
        Host.press(view(R.id.start), 1, 1);
        assertTrue(player("mediaPlayer").isPlaying());

        View gl = view(R.id.nightmare);
        float w = gl.getWidth();
        float h = gl.getHeight();
        // Down once, then up five times (the last is held at the edge), then right, left, right: (1, 3).
        Host.press(gl, w / 2, h - 1);
        for (int i = 0; i < 5; i++) {
            Host.press(gl, w / 2, 0);
        }
        Host.press(gl, w - 1, h / 2);
        Host.press(gl, 0, h / 2);
        Host.press(gl, w - 1, h / 2);
        // 320 ticks give 6.4 seconds for the squares to reach the player, who is now at (1, 3).
        Host.ticksUntil(() -> !MainActivity.inGame, 320);

        // Only the red at (2, -2) passed before the one at (1, 3).
        assertEquals("Game Over!\n\nScore: 2\nHigh Score: 500", text(R.id.score));
        assertEquals(500, prefs().getInt("evvavik.project.hscore", 0));
    }

    @Test
    public void helpTogglesTheInstructionsAndHoldsBackStart() {
        // With the instructions open the Start label is blank and a press on it starts nothing.
        view(R.id.help).performClick();
        assertVisibility(View.VISIBLE, R.id.instruction);
        assertVisibility(View.GONE, R.id.startLogo, R.id.startMoreG, R.id.startShare);
        // Compared with the empty string, which is the label the test expects while the
        // instructions are open.
        assertEquals("", text(R.id.start));
        Host.press(view(R.id.start), 1, 1);
        assertFalse(MainActivity.inGame);

        view(R.id.instruction).performClick();
        assertVisibility(View.GONE, R.id.instruction);
        assertVisibility(View.VISIBLE, R.id.startLogo, R.id.startMoreG, R.id.startShare);
        assertEquals("Start", text(R.id.start));

        // After a round the score field holds its result and the label reads Restart.
        ((TextView) view(R.id.score)).setText("Game Over!");
        // Opening and closing the instructions rebuilds the label from the score field set above,
        // so it now reads Restart where the fresh menu gave Start.
        view(R.id.help).performClick();
        view(R.id.help).performClick();
        assertEquals("Restart", text(R.id.start));
        Host.press(view(R.id.start), 1, 1);
        assertTrue(MainActivity.inGame);
    }

    @Test
    public void logoAndCreditsSwapPlaces() {
        view(R.id.startLogo).performClick();
        assertVisibility(View.VISIBLE, R.id.credits);
        assertVisibility(View.INVISIBLE, R.id.startLogo);
        view(R.id.credits).performClick();
        assertVisibility(View.VISIBLE, R.id.startLogo);
        assertVisibility(View.GONE, R.id.credits);
    }

    @Test
    public void soundIconMutesAndTheChoiceHoldsForALaterBind() throws Exception {
        ImageView icon = (ImageView) view(R.id.sound);
        icon.performClick();
        // getCreatedFromResId names the drawable resource the icon now shows, so the test can tell
        // which icon is on screen.
        assertEquals(R.drawable.sound_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(0f, shadowOf(player("mediaMenu")).getLeftVolume(), 0f);

        // No reset runs between the two launches, so whatever the app keeps of the mute choice
        // carries over into the new activity and its newly bound service.
        controller.pause().stop().destroy();
        activity = Host.launch().get();
        assertEquals(0f, shadowOf(player("mediaMenu")).getLeftVolume(), 0f);

        icon = (ImageView) view(R.id.sound);
        icon.performClick();
        assertEquals(R.drawable.sound_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(1f, shadowOf(player("mediaMenu")).getLeftVolume(), 0f);
    }

    @Test
    public void shareOffersTheStoreLink() {
        view(R.id.startShare).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue; here the send intent
        // is wrapped in a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Try Projection!", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=ca.evvavik.project"));
    }

    @Test
    public void moreGamesButtonOpensTheScreenAndLogsTheClick() {
        view(R.id.startMoreG).performClick();
        // A second call to getNextStartedActivity would return null here, because only one
        // activity is started.
        assertEquals(MoreGamesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Host.events().contains("logEvent More_Games_Click"));
    }

    @Test
    public void pauseResumeAndDestroyDriveTheMusicAndEndTheSession() throws Exception {
        MediaPlayer menu = player("mediaMenu");
        // A pause both stops the menu track and sets its volume to 0; resume has to restore both.
        controller.pause();
        assertFalse(menu.isPlaying());
        assertEquals(0f, shadowOf(menu).getLeftVolume(), 0f);
        controller.resume();
        assertTrue(menu.isPlaying());
        assertEquals(1f, shadowOf(menu).getLeftVolume(), 0f);

        prefs().edit().putInt("evvavik.project.hscore", 5432).commit();
        // The high score is stored first so that the session-end event can report its range during
        // destroy.
        controller.pause().stop().destroy();
        assertFalse(menu.isPlaying());
        // After destroy, the app's static connection must no longer be bound.
        assertFalse(shadowOf(activity.getApplication()).getBoundServiceConnections().contains(MainActivity.mConnection));
        // 5432 falls between 5000 and 6000, which gives the range text logged at session end.
        assertTrue(Host.events().contains("logEvent Session_End {High Score Range=5000 to 6000}"));
        // The boundaries: 999 is below 1000, and 1000 opens the range from 1000 to 2000.
        assertEquals("less than 1000", activity.toThousandRange(999));
        assertEquals("1000 to 2000", activity.toThousandRange(1000));
    }

    @Test
    public void audioFocusChangesPauseMuteAndResume() throws Exception {
        // Takes the listener from the app's most recent audio focus request and calls it directly,
        // as the system would.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        MediaPlayer menu = player("mediaMenu");
        // A transient loss ducks the track to volume 0 but keeps it playing, a full loss pauses
        // it, and a gain resumes it at full volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(menu.isPlaying());
        assertEquals(0f, shadowOf(menu).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(menu.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(menu.isPlaying());
        assertEquals(1f, shadowOf(menu).getLeftVolume(), 0f);

        // A loss at a new start (no service yet, as in a new process) before the connection is
        // ignored, and the menu music starts when the service arrives.
        controller.pause().stop().destroy();
        // Clearing the static service makes the next activity start as it would in a new process.
        MainActivity.mMusicService = null;
        // Only create() runs, and the looper is not idled, so the focus loss below arrives while
        // mMusicService is still null.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        shadowOf(controller.get().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        controller.start().resume();
        // Idling the main looper delivers the pending service connection.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player("mediaMenu").isPlaying());
    }
}
