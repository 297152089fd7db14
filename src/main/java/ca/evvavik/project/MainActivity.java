/*
 * Runs a single-screen game in which a menu of image and text views sits over a GLSurfaceView
 * drawn by MyOpenGLRenderer. A Runnable posted every 20 ms on the main-thread Handler redraws the
 * view and, during a run, refreshes the score and multiplier text. Touching Start hides the menu,
 * restarts the music and the renderer, and hands touches to a steering listener that turns the
 * tap's direction from screen centre into a move. An exception inside the loop's in-game block
 * ends the run, saves a better high score to SharedPreferences and brings the menu back. Music
 * comes from a bound Music service held in static fields, so the service, the bound flag and the
 * mute flag are shared by every instance of this activity.
 */
package ca.evvavik.project;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    /**
     * SharedPreferences key for the best score; written only on game over and read there and in
     * onDestroy.
     */
    private static final String HIGH_SCORE = "evvavik.project.hscore";

    /**
     * Chooses between the loop's in-game branch and its menu-only redraw, and tells
     * onServiceConnected whether menu music should start; game over sets it back to false.
     */
    public static boolean inGame = false;
    public static ServiceConnection mConnection;
    public static Music mMusicService;
    /**
     * Runs once per class load, so the same connection object is bound in onCreate and unbound in
     * onDestroy, and its callbacks write static fields rather than fields of one activity.
     */
    static
    {
        mConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder serv)
            {
                // The cast works only for the binder that Music itself returns to a client in this
                // process.
                Music.LocalBinder binder = (Music.LocalBinder) serv;
                mMusicService = binder.getService();
                mServiceBound = true;
                // The saved mute choice is applied on every connection, so a toggle made before
                // binding still takes effect.
                if (!isMuted)
                {
                    mMusicService.unmute();
                } else
                {
                    mMusicService.mute();
                }
                // A connection that arrives during a run leaves the game music alone.
                if (!inGame) mMusicService.playMenu();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Runs when the connection is lost, not on unbind; every other caller checks this
                // flag before using mMusicService.
                mServiceBound = false;
            }
        };
    }

    //ImageView Declarations
    private ImageView startTitle;
    private ImageView startZesty;
    private ImageView startMoreG;
    private ImageView startShare;
    private ImageView startSound;
    private ImageView instruction;

    //OpenGL Declarations
    private GLSurfaceView glView;
    private MyOpenGLRenderer renderer = new MyOpenGLRenderer();

    private Runnable gameLoop;
    /**
     * Number of loop ticks left to show "Ready?"; one tick is about 20 ms, so 120 ticks is roughly
     * 2.4 s.
     */
    private int readyTimer = 0;

    private TextView score;
    private TextView start;
    private TextView multi;
    private TextView help;
    private TextView credit;

    //True while the music service is bound
    private static boolean mServiceBound = false;

    /**
     * Static, so the menu toggle survives until the service connects; onServiceConnected, onResume
     * and the focus listener all read it.
     */
    public static boolean isMuted = false;
    /**
     * While true, each tick reloads readyTimer to 120 and shows the tutorial line, so the "Ready?"
     * countdown starts only after it turns false.
     */
    public static boolean showTutorial = true;

    private AudioManager audioManager;
    private Handler handler = new Handler();
    private Intent mMusicIntent;

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);

        score = findViewById(R.id.score);
        start = findViewById(R.id.start);
        multi = findViewById(R.id.multi);
        help = findViewById(R.id.help);
        credit = findViewById(R.id.credits);

        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/slkscr.ttf");
        score.setTypeface(custom_font);
        start.setTypeface(custom_font);
        multi.setTypeface(custom_font);
        help.setTypeface(custom_font);
        credit.setTypeface(custom_font);


        startTitle     = findViewById(R.id.startTitle);
        startZesty     = findViewById(R.id.startLogo);
        startMoreG     = findViewById(R.id.startMoreG);
        startShare     = findViewById(R.id.startShare);
        startSound     = findViewById(R.id.sound);
        instruction    = findViewById(R.id.instruction);
        glView         = findViewById(R.id.nightmare);

        glView.setRenderer(renderer);
        // Frames are drawn only on requestRender, so the loop's 20 ms posts set the frame rate.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        final View.OnTouchListener steeringListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean ret = false;
                // Only the first press steers; move and release events return false.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (inGame)
                    {
                        // Offsets from the screen centre; widthPixels/2 uses integer division.
                        double x = event.getX() - getResources().getDisplayMetrics().widthPixels/2;
                        double y = event.getY() - getResources().getDisplayMetrics().heightPixels/2;

                        double click = Math.atan2(y,x);
                        // Angle of the diagonal from the centre to the bottom-right corner; the
                        // two screen diagonals split the screen into four triangles. On a
                        // 1080x1920 screen divider = atan2(1920,1080) ≈ 1.058 rad, and a tap 100
                        // px right of and 50 px above centre gives atan2(-50,100) ≈ -0.464, which
                        // lies in [-1.058, 1.058), so the move is right.
                        double divider = Math.atan2(getResources().getDisplayMetrics().heightPixels,getResources().getDisplayMetrics().widthPixels);

                        if (click<divider && click >= -divider)
                        {
                            renderer.moveRight();
                        }
                        else if (click < -divider && click >= -Math.PI+divider)
                        {
                            // Screen y grows downward, so negative angles lie above the centre and
                            // this range is the top triangle.
                            renderer.moveUp();
                        }
                        else if (click >= divider && click < Math.PI-divider)
                        {
                            // Positive angles between the two lower diagonals are the bottom
                            // triangle.
                            renderer.moveDown();
                        }
                        else
                        {
                            // The remaining angles, near ±π, form the left triangle.
                            renderer.moveLeft();
                        }
                    }
                    // A press is consumed even outside a game.
                    ret = true;
                }
                return ret;
            }
        };

        final View.OnTouchListener gameStart = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean ret = false;
                // A bound service is required because this path calls mMusicService directly;
                // until the connection arrives, Start does nothing.
                if (event.getAction() == MotionEvent.ACTION_DOWN && mServiceBound)
                {
                    start.setText("");
                    // Detaching itself stops repeat taps from restarting a running game; game over
                    // and closing the help panel reattach it.
                    start.setOnTouchListener(null);
                    help.setVisibility(View.GONE);
                    startTitle.setVisibility(View.GONE);
                    startZesty.setVisibility(View.GONE);
                    startMoreG.setVisibility(View.GONE);
                    startShare.setVisibility(View.GONE);
                    startSound.setVisibility(View.GONE);
                    credit.setVisibility(View.GONE);
                    mMusicService.stop();
                    mMusicService.play();
                    // The renderer is reset before steering is attached, so the first steering tap
                    // acts on the fresh game.
                    renderer.reset();
                    glView.setOnTouchListener(steeringListener);
                    ret = true;
                    // Opens a timed event that game over closes with endTimedEvent and the run's
                    // parameters.
                    FlurryAgent.logEvent(Tracking.TRACK_GAME_OVER, true);
                }
                return ret;
            }
        };
        start.setOnTouchListener(gameStart);

        startMoreG.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FlurryAgent.logEvent(Tracking.TRACK_MORE_GAMES_CLICK);
                Intent intent = new Intent(getBaseContext(), MoreGamesActivity.class);
                startActivity(intent);
                // Zero animations make the switch instant, matching how MoreGamesActivity
                // finishes.
                overridePendingTransition(0,0);
            }
        });

        startShare.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try Projection!");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=ca.evvavik.project&hl=en");
                // A null title leaves the chooser with the system's default heading.
                startActivity(Intent.createChooser(sendIntent, null));
            }
        });

        startZesty.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Logo and credits trade places; the credit listener swaps them back.
                if (credit.getVisibility()==View.GONE)
                {
                    startZesty.setVisibility(View.INVISIBLE);
                    credit.setVisibility(View.VISIBLE);
                }
            }
        });

        startSound.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // When the service is not bound yet, only the flag and icon change;
                // onServiceConnected applies the flag later.
                if (isMuted)
                {
                    startSound.setImageDrawable(getResources().getDrawable(R.drawable.sound_on));
                    isMuted = false;
                    if (mServiceBound)
                    {
                        mMusicService.unmute();
                    }
                } else
                {
                    startSound.setImageDrawable(getResources().getDrawable(R.drawable.sound_off));
                    isMuted = true;
                    if (mServiceBound)
                    {
                        mMusicService.mute();
                    }
                }
            }
        });

        credit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startZesty.setVisibility(View.VISIBLE);
                credit.setVisibility(View.GONE);
            }
        });

        help.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opening the panel blanks and detaches Start so a run cannot begin behind it;
                // closing restores the menu and reattaches Start.
                if (instruction.getVisibility()==View.GONE)
                {
                    startZesty.setVisibility(View.GONE);
                    startMoreG.setVisibility(View.GONE);
                    startShare.setVisibility(View.GONE);
                    credit.setVisibility(View.GONE);
                    start.setText("");
                    start.setOnTouchListener(null);
                    instruction.setVisibility(View.VISIBLE);
                }
                else
                {
                    startMoreG.setVisibility(View.VISIBLE);
                    startShare.setVisibility(View.VISIBLE);
                    startZesty.setVisibility(View.VISIBLE);
                    // An empty score text means no game has ended on this screen, so the label is
                    // Start rather than Restart.
                    if (score.getText().equals(""))
                    {
                        start.setText("Start");
                    }
                    else
                    {
                        start.setText("Restart");
                    }
                    start.setOnTouchListener(gameStart);
                    instruction.setVisibility(View.GONE);
                }
            }
        });

        instruction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same toggle as the help button, so tapping the panel itself closes it.
                if (instruction.getVisibility()==View.GONE)
                {
                    startZesty.setVisibility(View.GONE);
                    startMoreG.setVisibility(View.GONE);
                    startShare.setVisibility(View.GONE);
                    credit.setVisibility(View.GONE);
                    start.setText("");
                    start.setOnTouchListener(null);
                    instruction.setVisibility(View.VISIBLE);
                }
                else
                {
                    startMoreG.setVisibility(View.VISIBLE);
                    startShare.setVisibility(View.VISIBLE);
                    startZesty.setVisibility(View.VISIBLE);
                    if (score.getText().equals(""))
                    {
                        start.setText("Start");
                    }
                    else
                    {
                        start.setText("Restart");
                    }
                    start.setOnTouchListener(gameStart);
                    instruction.setVisibility(View.GONE);
                }
            }
        });
        gameLoop = new Runnable()
        {
            public void run()
            {
                // In the menu the loop only redraws; the in-game branch updates text and can end
                // the run.
                if (inGame)
                {
                    try
                    {
                        // Any exception from these renderer calls or text updates is caught below
                        // and treated as the end of the run.
                        glView.requestRender();
                        renderer.isAlive();
                        if (showTutorial)
                        {
                            readyTimer = 120;
                            start.setTextSize(24);
                            start.setText("Tap these areas to move");
                        }
                        else
                        {
                            // After the tutorial, "Ready?" shows for readyTimer ticks with the
                            // score blanked, and then the score follows the renderer.
                            if (readyTimer > 0)
                            {
                                score.setText("");
                                start.setTextSize(40);
                                start.setText("Ready?");
                                readyTimer--;
                            }
                            else
                            {
                                start.setText("");
                                score.setText("Score: " + renderer.getScore());
                            }
                            // The multiplier shows only above 1, so 3 appears as "3x".
                            if (renderer.getScoreMultiplier() > 1)
                            {
                                multi.setText(renderer.getScoreMultiplier() + "x");
                            }
                            else
                            {
                                multi.setText("");
                            }
                        }
                        // The reschedule comes last, so a tick that throws skips it and the catch
                        // block posts its own.
                        handler.postDelayed(this, 20);
                    }
                    catch (Exception e)
                    {
                        // The comparison is strict, so a score that ties the stored best keeps the
                        // old value and shows it.
                        int highScore = pref.getInt(HIGH_SCORE,0);
                        mMusicService.playDeath();
                        String extraMenuText;
                        if(highScore < renderer.getScore())
                        {
                            extraMenuText = "\nNew High Score!";
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putInt(HIGH_SCORE,renderer.getScore());
                            // commit writes synchronously before the menu is rebuilt.
                            editor.commit();
                        }
                        else
                        {
                            extraMenuText = "\nHigh Score: " + highScore;
                        }
                        score.setText("Game Over!" + "\n\nScore: " + renderer.getScore() + extraMenuText);
                        Map<String, String> trackingEventParams = new HashMap<>();
                        // Scores are grouped by thousands: 2500 gives "2000 to 3000", and anything
                        // under 1000 gives "<1000".
                        trackingEventParams.put(Tracking.PARAMS_GAME_SCORE, renderer.getScore() < 1000 ? "<1000" : renderer.getScore()/1000 + "000 to " + (renderer.getScore()/1000+1)+"000");
                        // Reported as the multiplier minus one, so a multiplier of 1 reports 0.
                        trackingEventParams.put(Tracking.PARAMS_SCORE_HIT, renderer.getScoreMultiplier()-1 + "");
                        trackingEventParams.put(Tracking.PARAMS_FROST_HIT, renderer.trackFreeze() + "");
                        trackingEventParams.put(Tracking.PARAMS_LASER_HIT, renderer.trackLaser() + "");

                        FlurryAgent.endTimedEvent(Tracking.TRACK_GAME_OVER, trackingEventParams);

                        multi.setText("");
                        start.setText("Restart");
                        // Clearing inGame sends the next tick to the menu branch; the post below
                        // keeps the loop running.
                        inGame = false;
                        startZesty.setVisibility(View.VISIBLE);
                        startTitle.setVisibility(View.INVISIBLE);
                        help.setVisibility(View.VISIBLE);
                        startMoreG.setVisibility(View.VISIBLE);
                        startShare.setVisibility(View.VISIBLE);
                        startSound.setVisibility(View.VISIBLE);
                        // Steering is detached and Start reattached, so taps go back to starting a
                        // new run.
                        glView.setOnTouchListener(null);
                        start.setOnTouchListener(gameStart);
                        handler.postDelayed(this, 20);
                    }
                }
                else
                {
                    glView.requestRender();
                    handler.postDelayed(this, 20);
                }
            }
        };
        mMusicIntent = new Intent(this, Music.class);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(audioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        MainActivity.this.bindService(mMusicIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Removing first keeps only one copy of the loop queued, even if a callback is still
        // pending.
        handler.removeCallbacks(gameLoop);
        handler.postDelayed(gameLoop, 0);
        if (mServiceBound)
        {
            // Resumes only when bound; a later connection applies the mute flag itself.
            mMusicService.unpause();
            if (!isMuted)
            {
                mMusicService.unmute();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mServiceBound)
        {
            // Music is paused and muted while the screen is hidden; onResume unmutes only when the
            // user has not muted.
            mMusicService.pause();
            mMusicService.mute();
        }
        // Stops the loop so no frames or text updates run while paused.
        handler.removeCallbacks(gameLoop);
    }

    @Override
    protected void onDestroy()
    {
        // The music stops only while bound, but the binding made in onCreate is released even
        // before its connection arrives; the flag is cleared here because onServiceDisconnected
        // does not run for a deliberate unbind.
        if (mServiceBound)
        {
            mMusicService.stop();
        }
        MainActivity.this.unbindService(mConnection);
        mServiceBound = false;
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        Map<String, String> trackingEventParams = new HashMap<>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // The bucket here reads "less than 1000", not the "<1000" used in the game-over event.
        trackingEventParams.put(Tracking.PARAMS_HIGH_SCORE, toThousandRange(pref.getInt(HIGH_SCORE,0)));
        FlurryAgent.logEvent(Tracking.TRACK_APP_SESSION_END, trackingEventParams);
        super.onDestroy();
    }

    /**
     * Registered with requestAudioFocus in onCreate and released with abandonAudioFocus in
     * onDestroy.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // A focus change before the service is bound has no music to change.
            if (!mServiceBound)
            {
                return;
            }
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resume playback
                    if (!isMuted)
                    {
                        mMusicService.unmute();
                    }
                    else
                    {
                        mMusicService.mute();
                    }
                    // The mute state is set before unpausing, so playback resumes at the level the
                    // user chose.
                    mMusicService.unpause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Stop playback
                    mMusicService.pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Mute, keep playing
                    mMusicService.mute();
                    break;
            }
        }
    };

    /**
     * Groups a score by thousands using integer division: 999 gives "less than 1000", and 2500
     * gives 2500/1000 = 2, so "2000 to 3000"; negative scores fall in the first case.
     */
    public String toThousandRange(int score)
    {
        return score < 1000 ? "less than 1000" : score/1000 + "000 to " + (score/1000+1)+"000";
    }
}
