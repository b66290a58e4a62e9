package com.valralin.mbts;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: builds the screen's views through setContentView() as soon as it
 * is created, and declares the hooks that each screen answers.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView() runs right after super.onCreate(), so a subclass's own onCreate body
        // can use the views it built there. Audio268505 relies on this for playlistView.
        setContentView();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called from onCreate before the subclass's onCreate body continues. It must build and set
     * the screen's content views.
     */
    protected abstract void setContentView();

    public static class NavigationHelper {
        // A parent screen is reachable when the manifest names one for this activity.
        public boolean isReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
