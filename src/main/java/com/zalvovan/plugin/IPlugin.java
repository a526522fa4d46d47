package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The lifecycle that the core hands on to every kit: the game Activity's events and the
 * session's steps (created, initialized, signed in, updated).
 */
public interface IPlugin {
    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent intent);

    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    void onUpdatedSession(int what);
}
