/*
 * Shows the review request from a GameReview.ReviewInformation and records which button ended it.
 * The owner sets the review information and pin id before the dialog is first shown, because
 * onCreate reads both to fill the texts and to pick the later label from the status
 * GameReviewDataManager stores. The market button opens reviewInfo.marketUrl through the activity
 * with GAME_REVIEW_REQUEST_CODE, so the result comes back to that activity. The owner reads the
 * getters after dismissal to learn the choice.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.util.Utils;

/**
 * Full-screen ask dialog built from the nm_gamereview_view layout: the review information with its
 * market, opinion and later buttons. "Later" and back put the review off: the stored status counts
 * up to 2 ("do not show"), and the later button reads buttonLater2 once it was put off before.
 */
public class AskReviewDialog extends Dialog {
    private static final String TAG = AskReviewDialog.class.getName();

    private Activity activity;
    private GameReview.ReviewInformation reviewInfo;
    private String pinId;
    private int systemUiVisibility;

    /**
     * Each is set by its own button just before dismiss; closing with back leaves all three false.
     */
    private boolean isUserClickLater;
    private boolean isUserClickReview;
    private boolean isUserClickMarket;

    public AskReviewDialog(Activity activity, int theme, GameReviewViewConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, theme);

        // requestFeature has to run before onCreate sets the content view, as Android rejects it
        // afterwards; the activity's system UI flags are copied so the dialog matches the game's
        // bars.
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
        this.activity = activity;
    }

    public void setReviewInformation(GameReview.ReviewInformation reviewInfo) {
        this.reviewInfo = reviewInfo;
    }

    public void setPinId(String pinId) {
        this.pinId = pinId;
    }

    public boolean getIsUserClickLater() {
        return isUserClickLater;
    }

    public boolean getIsUserClickReview() {
        return isUserClickReview;
    }

    public boolean getIsUserClickMarket() {
        return isUserClickMarket;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = activity.getApplicationContext();
        setContentView(Utils.getLayoutId(context, "nm_gamereview_view"));

        ImageView imageView = (ImageView) findViewById(Utils.getViewId(context, "nm_gamereview_background"));
        if (imageView != null && reviewInfo.bgImgBitmap != null) {
            imageView.setImageBitmap(reviewInfo.bgImgBitmap);
        }
        setText("nm_gamereview_title", reviewInfo.title);
        setText("nm_gamereview_description", reviewInfo.description);
        // The layout holds both the ask and the confirm groups; this dialog shows only the ask
        // group.
        findViewById(Utils.getViewId(context, "nm_gamereview_ask")).setVisibility(View.VISIBLE);
        findViewById(Utils.getViewId(context, "nm_gamereview_confirm")).setVisibility(View.GONE);

        setText("nm_gamereview_market", reviewInfo.buttonMarket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set even when no app can open the URL, so after the logged failure
                // the owner still sees a market click.
                isUserClickMarket = true;
                try {
                    activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(reviewInfo.marketUrl)), GameReview.GAME_REVIEW_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "Market not found : " + reviewInfo.marketUrl);
                }
                dismiss();
            }
        });
        setText("nm_gamereview_opinion", reviewInfo.buttonOpinion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUserClickReview = true;
                dismiss();
            }
        });
        // Stored status 0 shows buttonLater1; any other stored value shows buttonLater2.
        int status = GameReviewDataManager.loadReviewStatus(context, pinId, reviewInfo.version);
        setText("nm_gamereview_later", status == 0 ? reviewInfo.buttonLater1 : reviewInfo.buttonLater2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUserClickLater = true;
                putOff();
                dismiss();
            }
        });
    }

    /**
     * Sets the text given, its literal "\n" as line breaks; an empty one keeps the layout's text.
     */
    private TextView setText(String viewName, String text) {
        TextView textView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), viewName));
        // Whitespace around the text is trimmed after the replace, and the view is returned even
        // when unchanged so the caller can attach its listener.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text.replace("\\n", System.getProperty("line.separator")).trim());
        }
        return textView;
    }

    private void putOff() {
        Context context = activity.getApplicationContext();
        // Example: 0 becomes 1, 1 becomes 2, 2 stays 2, and a status of 3 is left as it is because
        // it is not below 2.
        int status = GameReviewDataManager.loadReviewStatus(context, pinId, reviewInfo.version);
        if (status < 2) {
            GameReviewDataManager.saveReviewStatus(context, pinId, reviewInfo.version, status + 1);
        }
    }

    @Override
    public void onBackPressed() {
        // The status is advanced before the base call closes the dialog; isUserClickLater stays
        // false, so the owner can tell back from the later button.
        putOff();
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the flags captured in the constructor again each time focus returns, so the
        // game's system UI state holds while the dialog is up.
        if (hasFocus && getWindow() != null) {
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }
}
