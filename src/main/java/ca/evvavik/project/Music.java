/*
 * Plays the game's background music and sound effects from a bound service. load builds five media
 * players. It chains the tutorial clip into the intro and then the looping track, and the death
 * clip into the menu, and it puts equalizers on the intro and loop sessions. stop releases all of
 * these and calls load again. Binding through LocalBinder builds a sound pool of six short clips,
 * which playScore and playLaser use. Player volume is muteVolume times freeze and is reapplied by
 * setVolume whenever either changes, while pool clips use muteVolume alone.
 */
package ca.evvavik.project;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;


public class Music extends Service {

    /**
     * Handed to every binding client; calling getService on it rebuilds the sound pool each time.
     */
    private final IBinder mBinder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private MediaPlayer mediaPlayerLoop;
    private MediaPlayer mediaMenu;
    private MediaPlayer mediaTutorial;
    private MediaPlayer mediaDeath;
    private Equalizer mEqualizer;
    private Equalizer mEqualizerLoop;
    /**
     * Records which player pause halted: 0 intro, 1 loop, 2 death, 3 tutorial, 4 menu; -1 means
     * nothing is waiting to resume.
     */
    private int pauseInt = -1;
    private SoundPool sounds;
    /**
     * Sample ids from the sound pool: slots 0 to 4 hold the five score clips and slot 5 the laser.
     */
    private int[] soundArray = new int[6];

    /**
     * Set to 1 or 0 by unmute and mute; it scales every player volume and every pool clip.
     */
    private float muteVolume = 1f;
    /**
     * Extra factor on player volume only; setFreeze sets it and load resets it to 1.
     */
    private float freeze = 1f;

    @Override
    public void onCreate() {
        // Players are created here, before any client can call play or pause on them.
        super.onCreate();
        load();
    }

    @Override
    public void onDestroy() {
        // Nothing plays once the service is gone, so its players, equalizers and pool are freed.
        mediaPlayer.release();
        mediaPlayerLoop.release();
        mediaMenu.release();
        mediaTutorial.release();
        mediaDeath.release();
        mEqualizer.release();
        mEqualizerLoop.release();
        if (sounds != null) {
            sounds.release();
        }
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        Music getService() {
            // The sound pool is built here, on each bind, not in onCreate, so playScore and
            // playLaser need a bound client first; SoundPool.Builder only exists from API 21, and
            // older devices use the deprecated constructor. The pool of an earlier bind is released.
            if (sounds != null) {
                sounds.release();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder builder = new SoundPool.Builder();
                sounds = builder.setMaxStreams(3).build();
            }
            else {
                sounds = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
            }
            soundArray[5] = sounds.load(Music.this, R.raw.laser, 1);

            soundArray[0] = sounds.load(Music.this, R.raw.green1, 1);
            soundArray[1] = sounds.load(Music.this, R.raw.green2, 1);
            soundArray[2] = sounds.load(Music.this, R.raw.green3, 1);
            soundArray[3] = sounds.load(Music.this, R.raw.green4, 1);
            soundArray[4] = sounds.load(Music.this, R.raw.green5, 1);
            return Music.this;
        }
    }

    // the IBinder is returned to clients binding to this service
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // method for clients
    public void play() {
            // With the tutorial flag set, the tutorial clip plays first and the chain built in
            // load carries on into the intro and then the loop.
            if (MainActivity.showTutorial) {
                mediaTutorial.start();

            } else {
                mediaPlayer.start();

            }

    }

    /**
     * Releasing leaves the players unusable, so load runs at once to make fresh ones; the
     * scheduled sound-pool streams are paused, not released. A pause before it is forgotten.
     */
    public void stop() {
        sounds.autoPause();
        mediaPlayer.release();
        mediaPlayerLoop.release();
        mediaMenu.release();
        mediaTutorial.release();
        mediaDeath.release();
        mEqualizer.release();
        mEqualizerLoop.release();
        pauseInt = -1;

        load();
    }

    public void load() {
        mediaPlayer = MediaPlayer.create(this, R.raw.projector_intro);
        mediaPlayerLoop = MediaPlayer.create(this, R.raw.projector_looping);
        mediaMenu = MediaPlayer.create(this, R.raw.projection_menu);
        mediaTutorial = MediaPlayer.create(this, R.raw.projection_ready);
        mediaDeath = MediaPlayer.create(this, R.raw.gameover);

        // Priority 0 equalizers are attached to the intro and loop audio sessions; they are
        // enabled, but no band levels are set here.
        mEqualizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
        mEqualizer.setEnabled(true);

        mEqualizerLoop = new Equalizer(0, mediaPlayerLoop.getAudioSessionId());
        mEqualizerLoop.setEnabled(true);

        mediaPlayer.setLooping(false);
        mediaPlayerLoop.setLooping(true);
        mediaTutorial.setLooping(false);
        mediaMenu.setLooping(true);
        mediaDeath.setLooping(false);

        // The resulting chains are tutorial to intro to loop, and death to menu; the loop and the
        // menu repeat, so they end their chains.
        mediaTutorial.setNextMediaPlayer(mediaPlayer);
        mediaPlayer.setNextMediaPlayer(mediaPlayerLoop);
        mediaDeath.setNextMediaPlayer(mediaMenu);


        // A new load always starts unfrozen, at full volume unless muted.
        freeze = 1;
        setVolume();
    }

    public void pause() {
        // Only the first playing player in this order is paused; if none is playing, pauseInt
        // keeps its earlier value.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pauseInt = 0;
        } else if (mediaPlayerLoop.isPlaying()) {
            mediaPlayerLoop.pause();
            pauseInt = 1;
        } else if (mediaDeath.isPlaying()) {
            mediaDeath.pause();
            pauseInt = 2;
        } else if (mediaTutorial.isPlaying()) {
            mediaTutorial.pause();
            pauseInt = 3;
        } else if (mediaMenu.isPlaying()) {
            mediaMenu.pause();
            pauseInt = 4;
        }
    }

    public void unpause(){
        // With -1 or any other unknown code the method returns without touching pauseInt, so a
        // second unpause does nothing.
        switch (pauseInt) {
            case 0:
                mediaPlayer.start();
                break;
            case 1:
                mediaPlayerLoop.start();
                break;
            case 2:
                mediaDeath.start();
                break;
            case 3:
                mediaTutorial.start();
                break;
            case 4:
                mediaMenu.start();
                break;
            default:
                return;
        }
        pauseInt = -1;
    }

    public void mute(){
        muteVolume = 0;
        setVolume();
    }
    public void unmute(){
        muteVolume = 1;
        setVolume();
    }

    public void setFreeze(float setFreeze){
        // Player volume becomes muteVolume times the new factor, e.g. 0.3 gives 0.3 unmuted and 0
        // muted; an unchanged value skips the five setVolume calls.
        if(freeze != setFreeze) {
            freeze = setFreeze;
            setVolume();
        }

    }

    public void playMenu(){
        mediaMenu.start();
    }

    public void playDeath(){
        // The intro and loop are paused rather than stopped, so the death clip plays alone and
        // then hands over to the looping menu through the chain from load.
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }
        if(mediaPlayerLoop.isPlaying()){
            mediaPlayerLoop.pause();
        }
        mediaDeath.start();
    }

    public void playScore(){
        // Math.random() * 5 truncates to 0..4, e.g. 0.73 gives 3.65 and slot 3, so the laser in
        // slot 5 is never picked; the clip plays at muteVolume, priority 1, no loop, normal rate.
        this.sounds.play(this.soundArray[(int) (Math.random() * 5)], muteVolume, muteVolume, 1, 0, 1.0f);
    }

    public void playLaser(){
        this.sounds.play(this.soundArray[5], muteVolume, muteVolume, 1, 0, 1.0f);
    }

    private void setVolume(){
        // Left and right get the same gain on all five players; freeze never reaches the sound
        // pool.
        mediaPlayer.setVolume(muteVolume * freeze, muteVolume * freeze);
        mediaPlayerLoop.setVolume(muteVolume * freeze, muteVolume * freeze);
        mediaTutorial.setVolume(muteVolume * freeze, muteVolume * freeze);
        mediaMenu.setVolume(muteVolume * freeze, muteVolume * freeze);
        mediaDeath.setVolume(muteVolume * freeze, muteVolume * freeze);
    }
}
