/*
 * Tells the player that the reward failed, reusing the ask dialog's layout with the ask group
 * hidden and only the confirm button shown. It keeps the game's system UI visibility by copying
 * the activity's flags at construction and applying them again whenever the dialog regains focus.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.util.Utils;

/**
 * Full-screen notice that the reward failed, built from the nm_gamereview_view layout: the
 * unexpected-error text and the confirm button, the only way to close it.
 */
public class ErrorReviewDialog extends Dialog {

    private final Activity activity;
    private int systemUiVisibility;

    public ErrorReviewDialog(Activity activity, int theme) {
        super(activity, theme);

        // requestFeature must come before setContentView in onCreate; the flags are read from the
        // activity's decor view so the dialog matches the game's bars.
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = activity.getApplicationContext();
        setContentView(Utils.getLayoutId(context, "nm_gamereview_view"));

        ((TextView) findViewById(Utils.getViewId(context, "nm_gamereview_title"))).setText(Utils.getStringId(context, "nm_gamereview_unexpected_error"));
        findViewById(Utils.getViewId(context, "nm_gamereview_ask")).setVisibility(View.GONE);
        Button button = (Button) findViewById(Utils.getViewId(context, "nm_gamereview_confirm"));
        button.setVisibility(View.VISIBLE);
        // The confirm button only dismisses; this dialog keeps no result for the owner to read.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && getWindow() != null) {
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }
}
