package com.zalvovan;

/**
 * The views that the UI kits show (game review).
 */
public class UIView {

    public interface UIViewListener {
        void onOpened();

        void onClosed();

        void onFailed();

        void onRewarded();
    }
}
