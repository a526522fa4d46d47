/*
 * Starts the SDK in a fixed order: it stores the Activity, loads the settings, creates the kit
 * list once, hooks the Application lifecycle, then calls onCreatedSession and onInitializedSession
 * on every kit. Sign-in and the TCP connect run asynchronously after create returns. On sign-in
 * success the kits get onSignedSession and the TCP session is opened at the URL from the sign-in
 * answer. The listener gets one result: the sign-in failure, or otherwise the TCP handshake
 * result. The static kit list is shared with the lifecycle callbacks and the forwarding methods.
 */
package com.zalvovan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IPlugin;
import com.zalvovan.talk.TalkManager;
import com.zalvovan.uiview.GameReview;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's start. {@link #create} reads the settings, creates the kits, signs the player in,
 * opens the TCP session with the chat server and calls each kit's lifecycle on the way:
 * onCreatedSession, onInitializedSession, onSignedSession, then onSessionSignInCompleted on the
 * TCP kits. The game hands on the Activity events that the SDK can't see itself.
 */
public class Session {

    /**
     * Filled once, with TalkManager first and then GameReview; every forwarded event reaches the
     * kits in that order.
     */
    private static final List<IPlugin> kits = new ArrayList<>();
    /**
     * The Application that the lifecycle callbacks were last registered on, so that repeated
     * create calls do not register them twice.
     */
    private static Application lifecycleApplication;

    public interface SessionListener {
        /**
         * Called on the main thread once the session is signed in and connected, or has failed.
         */
        void onCreated(Result result);
    }

    public static void create(final Activity activity, final SessionListener listener) {
        Log.APICalled("void Session.create()", "Parameters\nactivity : " + activity + ", listener : " + listener);
        // The Activity is stored first because the lifecycle callbacks compare against it, and a
        // later create replaces it.
        ActivityManager.getInstance().setActivity(activity);
        // Loaded before the kits are created and before sign-in, which reads the game code, market
        // and server address.
        ConfigurationImpl.getInstance().load(activity);
        createKits();
        watchLifecycle(activity.getApplication());

        // Every kit gets onCreatedSession before any kit gets onInitializedSession.
        for (IPlugin kit : kits) {
            kit.onCreatedSession();
        }
        for (IPlugin kit : kits) {
            kit.onInitializedSession();
        }

        // signIn returns at once, so create logs its return before the listener is called.
        SessionImpl.getInstance().signIn(activity, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {
                // On a sign-in failure the kits never get onSignedSession, no TCP connection is
                // attempted, and that failure goes straight to the listener.
                if (!result.isSuccess()) {
                    onCreated(listener, result);
                    return;
                }
                for (IPlugin kit : kits) {
                    kit.onSignedSession();
                }
                Uri tcpServer = Uri.parse(String.valueOf(SessionImpl.getInstance().getUrl("tcpServerUrl")));
                // The device ID is the same one sign-in sent, here passed as the handshake's
                // deviceKey.
                TCPSessionManager.getInstance().connect(tcpServer.getHost(), tcpServer.getPort(), SessionImpl.getDeviceID(activity),
                        new HttpAsyncTask.HttpAsyncTaskListener() {
                            @Override
                            public void onReceive(Result result, String json) {
                                // Whether the handshake succeeded or failed, this is the only call
                                // to the listener on this path.
                                onCreated(listener, result);
                            }
                        });
            }
        });
        Log.APIReturn("void Session.create()", null);
    }

    /**
     * Every outcome is traced; a null listener is skipped.
     */
    private static void onCreated(SessionListener listener, Result result) {
        Log.APICallback("void Session.SessionListener.onCreated()", String.valueOf(result));
        if (listener != null) {
            listener.onCreated(result);
        }
    }

    private static void createKits() {
        // A second create keeps the existing kits instead of adding duplicates.
        if (!kits.isEmpty()) {
            return;
        }
        TalkManager talkManager = TalkManager.getInstance();
        kits.add(talkManager);
        // TalkManager is also registered as a TCP plug-in, so packets with its service code reach
        // it.
        TCPSessionManager.getInstance().register(talkManager);
        kits.add(GameReview.getInstance());
    }

    /**
     * Hands on the game Activity's resume, pause, stop and destroy to the kits.
     */
    private static void watchLifecycle(Application application) {
        // The same Application is not hooked twice; a different one is hooked as well, and the old
        // hook stays in place.
        if (application == lifecycleApplication) {
            return;
        }
        lifecycleApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the Activity that create stored is forwarded; other Activities of the app
                // are ignored.
                if (activity == ActivityManager.getInstance().getActivity()) {
                    for (IPlugin kit : kits) kit.onResume();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == ActivityManager.getInstance().getActivity()) {
                    for (IPlugin kit : kits) kit.onPause();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity == ActivityManager.getInstance().getActivity()) {
                    for (IPlugin kit : kits) kit.onStop();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == ActivityManager.getInstance().getActivity()) {
                    for (IPlugin kit : kits) kit.onDestroy();
                }
            }
        });
    }

    /**
     * Call from the game Activity's onActivityResult.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Before the first create the list is empty, so this does nothing.
        for (IPlugin kit : kits) {
            kit.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Call from the game Activity's onConfigurationChanged.
     */
    public static void onConfigurationChanged(android.content.res.Configuration newConfig) {
        for (IPlugin kit : kits) {
            kit.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Call with the Uri of a deep link that opened the game.
     */
    public static void onDeepLink(Uri uri) {
        for (IPlugin kit : kits) {
            // Only kits that implement IDeepLink receive the Uri.
            if (kit instanceof IDeepLink) {
                ((IDeepLink) kit).onDeepLink(uri);
            }
        }
    }
}
