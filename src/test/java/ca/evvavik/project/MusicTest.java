/*
 * Drives the Music service directly through its binder: resuming the right track after a pause,
 * keeping the mute through volume changes and fresh players, and which sound effects the SoundPool
 * plays. The private players and the sound pool are read by reflection, so the names used must
 * match the service's own fields.
 */
package ca.evvavik.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private Music music;

    @Before
    public void bind() {
        Host.reset();
        // The test calls the service like a bound client does, through the binder's getService.
        music = ((Music.LocalBinder) Host.bindMusic().onBind(null)).getService();
    }

    private MediaPlayer player(String name) throws ReflectiveOperationException {
        return Host.field(music, name);
    }

    @Test
    public void pauseAndUnpauseResumeTheTrackThatWasPlaying() throws Exception {
        MainActivity.showTutorial = false;
        music.play();
        // Death replaces the round track; after pause and unpause, the test expects death to play
        // again and the round track to stay silent.
        music.playDeath();
        assertFalse(player("mediaPlayer").isPlaying());
        music.pause();
        assertFalse(player("mediaDeath").isPlaying());
        music.unpause();
        assertTrue(player("mediaDeath").isPlaying());
        assertFalse(player("mediaPlayer").isPlaying());

        // The same check starting from the menu track after stop.
        music.stop();
        music.playMenu();
        music.pause();
        music.unpause();
        assertTrue(player("mediaMenu").isPlaying());
    }

    @Test
    public void muteHoldsThroughAFreezeChange() throws Exception {
        music.mute();
        // A freeze value set while muted must not be heard: the volume stays 0 until unmute
        // applies the 0.5.
        music.setFreeze(0.5f);
        assertEquals(0f, shadowOf(player("mediaPlayerLoop")).getLeftVolume(), 0f);
        music.unmute();
        assertEquals(0.5f, shadowOf(player("mediaPlayerLoop")).getLeftVolume(), 0f);

        // The fresh players that stop makes stay muted.
        music.mute();
        // stop creates new players, and each is expected to start at volume 0 while muted.
        music.stop();
        assertEquals(0f, shadowOf(player("mediaTutorial")).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(player("mediaMenu")).getLeftVolume(), 0f);
    }

    @Test
    public void scoreSoundsAreTheFiveGreensAndTheLaserIsItsOwn() throws Exception {
        ShadowSoundPool pool = shadowOf((SoundPool) Host.field(music, "sounds"));
        music.playScore();
        assertFalse(pool.wasResourcePlayed(R.raw.laser));
        int[] greens = {R.raw.green1, R.raw.green2, R.raw.green3, R.raw.green4, R.raw.green5};
        int played = 0;
        for (int green : greens) {
            played += pool.getResourcePlaybacks(green).size();
        }
        // Exactly one green sound plays per score, and the test does not fix which of the five it
        // is.
        assertEquals(1, played);
        music.playLaser();
        assertTrue(pool.wasResourcePlayed(R.raw.laser));
    }
}
