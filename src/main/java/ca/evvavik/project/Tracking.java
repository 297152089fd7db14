package ca.evvavik.project;

/**
 * Event and parameter names used when sending data to analytics for keeping
 * track of how many times some important events have occurred.
 */
public class Tracking {
    // Flurry Event Names
    static final String TRACK_APP_SESSION_END = "Session_End";
    /**
     * These names label Flurry events, so renaming one splits its counts in reports.
     */
    static final String TRACK_GAME_OVER = "Game_Over";
    static final String TRACK_MORE_GAMES_CLICK = "More_Games_Click";
    static final String TRACK_MORE_GAMES_CONVERSION = "More_Games_Convert";

    // Flurry Params
    static final String PARAMS_GAME_SCORE = "Game Score";
    static final String PARAMS_LASER_HIT = "Laser Hit";
    static final String PARAMS_FROST_HIT = "Frost Hit";
    static final String PARAMS_SCORE_HIT = "Green Hit";
    static final String PARAMS_HIGH_SCORE = "High Score Range";
    static final String PARAMS_APP_NAME = "App Store";
}
