/*
 * Shows a full-window reward dialog over an activity, filling a layout found by resource name with
 * a background image, a title, a description and a close button taken from a
 * GameReview.ReviewInformation. The constructor copies the activity's system UI flags, and
 * onWindowFocusChanged puts them back whenever the dialog regains focus. onCreate inflates the
 * layout and then runs the init steps in turn. Each step looks up its view by resource name, and
 * if the view is absent it logs and returns. The title, description and button text each get a
 * font size from the width of their widest line, and an Arabic locale right-aligns the title and
 * description.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.util.Utils;

public class RewardReviewDialog extends Dialog {
    private static final String TAG = RewardReviewDialog.class.getName();

    /**
     * Held until dismiss clears it; it is read only by the constructor and by the init steps that
     * onCreate runs.
     */
    private Activity activity;
    GameReview.ReviewInformation reviewInfo;

    /**
     * System UI visibility flags read from the activity's decor view when the dialog is built;
     * they are reapplied on focus gain so the dialog keeps the activity's state.
     */
    private int systemUiVisibility;

    public RewardReviewDialog(Activity activity, int theme, GameReview.ReviewInformation reviewInfo) {
        super(activity, theme);

        Window window = getWindow();
        if (window != null) {
            // requestFeature has to run before any content is set, which is why it is called here
            // and not in onCreate; the semi-transparent black background dims the activity behind
            // the dialog.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
        }

        this.activity = activity;
        this.reviewInfo = reviewInfo;
        // Copies the activity's flags onto the dialog's decor view so the dialog window starts
        // with the same system UI state as the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Window window = getWindow();
            if (window != null) {
                // Set before the content view is attached, so the window is hardware accelerated
                // when the views are created.
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }

        // The layout is looked up by name at run time through Utils, and every init step below
        // depends on views inside it.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_view"));

        initRoundLayout();
        initImageView();
        initTitleView();
        initDescriptionView();
        initButtons();
    }

    private void initRoundLayout() {
        View roundLinearLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_round_layout"));
        if (roundLinearLayout == null) {
            Log.w(TAG, "nm_gamereview_round_layout is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // On API 11 through 17 the rounded layout is drawn with a software layer instead of a
        // hardware one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            roundLinearLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void initImageView() {
        ImageView imageView = (ImageView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_background"));
        if (imageView == null) {
            Log.w(TAG, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // Without a bitmap the image view keeps whatever the layout gives it.
        if(reviewInfo.bgImgBitmap != null) {
            imageView.setImageBitmap(reviewInfo.bgImgBitmap);
        }
    }

    private void initTitleView() {
        Context context = activity.getApplicationContext();
        TextView titleTextView = (TextView) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_title"));
        if (titleTextView == null) {
            Log.w(TAG, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        String title;
        // An empty or null title returns before any size or text change, leaving the layout's own
        // text and size.
        if (TextUtils.isEmpty(reviewInfo.rewardTitle)) {
            Log.d(TAG, "rewardTitle is null");
            return;
        }

        // Splits on the literal backslash-n sequences that are shown as line breaks below, and on
        // real newline characters. Each piece is measured with the view's current paint, so the
        // layout's text size is the base for any scaling.
        String[] titleList = reviewInfo.rewardTitle.split("\\\\n|\\n");
        TextPaint textPaint = titleTextView.getPaint();
        float textWidth = 0;
        float maxFontSize = 0;
        float maxWidth = 0;
        float fontSize = 0;

        float width = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_width"));
        // Finds the widest piece at the current text size; that width decides between a fixed size
        // and a scaled one.
        for (int i = 0; i < titleList.length; i++) {
            textWidth = textPaint.measureText(titleList[i]);
            if (maxWidth < textWidth) {
                maxWidth = textWidth;
            }
        }
        // When every piece fits, the size depends only on the piece count: one or two pieces get
        // 28dp and three or more get 18dp, each converted by Utils.dpToPixel.
        if (maxWidth <= width) {
            if (titleList.length < 3) {
                fontSize = Utils.dpToPixel(28.0F, context);
            } else {
                fontSize = Utils.dpToPixel(18.0F, context);
            }
        } else {
            float textSize = titleTextView.getTextSize();
            // Scales the current size so the widest piece would just fit, because measured width
            // grows in proportion to text size; for example, a width of 300px, a size of 40px and
            // a widest piece of 400px give 30px. Only a title of exactly three pieces is then
            // capped at 18dp.
            fontSize = width * textSize / maxWidth;
            maxFontSize = 0;

            if (titleList.length == 3) {
                maxFontSize = Utils.dpToPixel(18.0F, context);
                if (maxFontSize < fontSize) {
                    fontSize = maxFontSize;
                }
            }
        }

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        // A locale such as ar_SA or ar-EG has its underscores turned into dashes, and only the
        // part before the first dash is compared with ar, ignoring case.
        String language = reviewInfo.locale;
        if (!TextUtils.isEmpty(language)) {
            String[] array = language.replace("_", "-").split("-");
            String langCode = array[0];

            if (!TextUtils.isEmpty(langCode) && langCode.equalsIgnoreCase("ar")) {
                float titleMarginRight = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right"));
                // The cast requires the title's parent to be a RelativeLayout. The left margin is
                // dropped and the right margin is taken from a dimension, so right-aligned text
                // keeps its inset.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();

                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = (int) titleMarginRight;

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                titleTextView.setLayoutParams(layoutParams);
                titleTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            }
        }
        // Only literal backslash-n sequences become the platform line separator here; real
        // newlines already in the string stay as they are, and trim drops leading and trailing
        // whitespace, including line breaks.
        title = reviewInfo.rewardTitle.replace("\\n", System.getProperty("line.separator")).trim();
        titleTextView.setText(title);
    }

    private void initDescriptionView() {
        Context context = activity.getApplicationContext();
        TextView descriptionTextView = (TextView) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_description"));
        if (descriptionTextView == null) {
            Log.w(TAG, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        String description;
        // Same flow as the title: empty text leaves the layout's defaults in place.
        if (TextUtils.isEmpty(reviewInfo.rewardDesc)) {
            Log.d(TAG, "rewardDesc is null");
            return;
        }

        String[] descList = reviewInfo.rewardDesc.split("\\\\n|\\n");
        TextPaint textPaint = descriptionTextView.getPaint();
        float textWidth = 0;
        float maxFontSize = 0;
        float maxWidth = 0;
        float fontSize = 0;

        float width = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_width"));
        for (int i = 0; i < descList.length; i++) {
            textWidth = textPaint.measureText(descList[i]);
            if (maxWidth < textWidth) {
                maxWidth = textWidth;
            }
        }
        // Fitting text gets 18dp for up to three pieces and 12dp for four or more; overflowing
        // text is scaled as for the title, and only a description of exactly four pieces is capped
        // at 12dp.
        if (maxWidth <= width) {
            if (descList.length < 4) {
                fontSize = Utils.dpToPixel(18.0F, context);
            } else {
                fontSize = Utils.dpToPixel(12.0F, context);
            }
        } else {
            float textSize = descriptionTextView.getTextSize();
            fontSize = width * textSize / maxWidth;
            maxFontSize = 0;

            if (descList.length == 4) {
                maxFontSize = Utils.dpToPixel(12.0F, context);
                if (maxFontSize < fontSize) {
                    fontSize = maxFontSize;
                }
            }
        }

        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        String language = reviewInfo.locale;
        if (!TextUtils.isEmpty(language)) {
            String[] array = language.replace("_", "-").split("-");
            String langCode = array[0];

            // An Arabic description is only right-aligned, without the title's bottom rule.
            if (!TextUtils.isEmpty(langCode) && langCode.equalsIgnoreCase("ar")) {
                float descMarginRight = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right"));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descriptionTextView.getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = (int) descMarginRight;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                descriptionTextView.setLayoutParams(layoutParams);
                descriptionTextView.setGravity(Gravity.RIGHT);
            }
        }
        description = reviewInfo.rewardDesc.replace("\\n", System.getProperty("line.separator")).trim();
        descriptionTextView.setText(description);
    }

    private void initButtons() {
        Context context = activity.getApplicationContext();

        LinearLayout askLayout = (LinearLayout) findViewById(Utils.getViewId(context, "nm_gamereview_ask"));
        if (askLayout == null) {
            Log.w(TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        // Hides the ask section so only the confirm button shows; if the ask layout is missing,
        // the method returns before the button is wired.
        askLayout.setVisibility(View.GONE);

        Button button;
        button = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));
        if (button == null) {
            Log.w(TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel fires any cancel listener on the way out; dismiss, overridden below, also
                // clears the activity reference.
                cancel();
                dismiss();
            }
        });

        // The listener is set before this check, so the button closes the dialog even when it
        // keeps the label from the layout.
        if (TextUtils.isEmpty(reviewInfo.buttonClose)) {
            Log.d(TAG, "buttonClose is null");
            return;
        }

        String[] closeList = reviewInfo.buttonClose.split("\\\\n|\\n");

        String confirm;

        TextPaint textPaint = button.getPaint();
        float textWidth = 0;
        float maxFontSize = 0;
        float maxWidth = 0;
        float fontSize = 0;

        // The button text is measured against the dialog's overall width dimension, not a
        // button-specific one.
        float width = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_width"));
        for (int i = 0; i < closeList.length; i++) {
            textWidth = textPaint.measureText(closeList[i]);
            if (maxWidth < textWidth) {
                maxWidth = textWidth;
            }
        }
        // When the label fits, one piece gets 21dp and two or more get 18dp; otherwise the size is
        // scaled to the width and capped at 18dp only for exactly four pieces.
        if (maxWidth <= width) {
            if (closeList.length < 2) {
                fontSize = Utils.dpToPixel(21.0F, context);
            } else {
                fontSize = Utils.dpToPixel(18.0F, context);
            }
        } else {
            float textSize = button.getTextSize();
            fontSize = width * textSize / maxWidth;
            maxFontSize = 0;

            if (closeList.length == 4) {
                maxFontSize = Utils.dpToPixel(18.0F, context);
                if (maxFontSize < fontSize) {
                    fontSize = maxFontSize;
                }
            }
        }

        confirm = reviewInfo.buttonClose.replace("\\n", System.getProperty("line.separator")).trim();
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        button.setText(confirm);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplied on each focus gain, so any flags changed while the dialog is shown return to
        // the activity's values captured in the constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && hasFocus) {
            Window window = getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    @Override
    public void dismiss() {
        // Dropping the reference keeps a dismissed dialog from holding on to the activity.
        activity = null;
        super.dismiss();
    }
}
