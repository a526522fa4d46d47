package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.GameReview;

/**
 * The deep links between the kits: zalvovan://&lt;kit&gt;/&lt;action&gt;, started as VIEW intents
 * from the game's Activity.
 */
public class GameReviewDeepLinkManager {

    private static final String TAG = GameReviewDeepLinkManager.class.getName();
    public static final String SCHEME = "zalvovan";

    private static Uri getUri(String kit, String action) {
        return new Uri.Builder().scheme(SCHEME).authority(kit).path(action).build();
    }

    public static Uri getCloseUri(String kit) {
        return getUri(kit, "/close");
    }

    public static Uri getCallbackUri(String kit) {
        return getUri(kit, "/callback");
    }

    /**
     * @return the link that tells the calling kit of the reward, or null when no kit called
     */
    public static Uri getRewardedUri() {
        String kit = GameReview.getInstance().getCallback();
        return TextUtils.isEmpty(kit) ? null : getUri(kit, "/rewarded");
    }

    public static void startDeepLink(Uri uri) {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (uri == null || activity == null) {
            Log.w(TAG, "deep link not started: " + uri);
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no handler for " + uri);
        }
    }
}
