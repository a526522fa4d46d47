/*
 * A single shared holder for the Activity passed to Session.create, which the lifecycle callbacks
 * use as their filter.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the game's Activity that the session was created with.
 */
public class ActivityManager {

    private static final ActivityManager instance = new ActivityManager();

    private Activity activity;

    public static ActivityManager getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getApplicationContext() {
        // Null until setActivity has been called.
        return activity == null ? null : activity.getApplicationContext();
    }
}
