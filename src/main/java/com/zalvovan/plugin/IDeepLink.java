package com.zalvovan.plugin;

import android.net.Uri;

/**
 * A kit that handles the deep links the game hands on to the SDK.
 */
public interface IDeepLink {
    void onDeepLink(Uri uri);
}
