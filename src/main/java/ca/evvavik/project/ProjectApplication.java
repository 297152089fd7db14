/*
 * Starts Flurry analytics once per app process at launch, with Flurry's own logging turned off.
 */
package ca.evvavik.project;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public class ProjectApplication extends Application {
    static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    @Override
    public void onCreate(){
        super.onCreate();
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, FLURRY_API_KEY);
    }
}
