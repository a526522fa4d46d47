/*
 * Runs GameReview through Robolectric against ReviewServerStandIn. Each test starts the review
 * server and the SDK session, then drives show, deep links and activity results, and checks the
 * dialogs shown, their texts, the listener events and what the server received. Listener callbacks
 * are recorded as strings in events, and waitForEvents polls until the whole list equals the
 * expected sequence. Server settings such as open, accessCount and the reward texts are changed
 * per test and reset in tearDown or a finally block. tearDown also destroys GameReview and
 * disconnects the TCP session.
 */
package com.zalvovan.uiview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovan.R;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;
import com.zalvovan.uiview.gamereview.ReviewDialog;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;
import com.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ReviewServerStandIn;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class GameReviewTest {

    private ReviewServerStandIn server;
    private Activity activity;
    private int logsBefore;
    /**
     * A CopyOnWriteArrayList, because callbacks add to the list while waitFor's predicates compare
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final UIView.UIViewListener listener = new UIView.UIViewListener() {
        public void onOpened() { events.add("opened"); }
        public void onClosed() { events.add("closed"); }
        public void onFailed() { events.add("failed"); }
        public void onRewarded() { events.add("rewarded"); }
    };

    @Before
    public void setUp() throws Exception {
        server = ReviewServerStandIn.start();
        // The log count is taken before the session starts, so createdSessionSendsTheNewVersionLog
        // only looks at logs sent from this point on.
        logsBefore = StandIns.log.logs.size();
        activity = TestSession.start();
        // The market app is the device's: the package manager is told of one.
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "Market";
        // The registered intent carries the same market URI, with the server's googlePackage, that
        // marketReturnRewards expects the started intent to have.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + server.googlePackage)), market);
    }

    @After
    public void tearDown() {
        // Resets the settings some tests change: open goes back to true and accessCount back to 1.
        server.open = true;
        server.accessCount = 1;
        // onDestroy takes down any dialog still showing and disconnect drops the TCP session;
        // idling the main looper then runs whatever they posted before the next test.
        GameReview.getInstance().onDestroy();
        TCPSessionManager.getInstance().disconnect();
        ShadowLooper.idleMainLooper();
    }

    private <T extends Dialog> T waitForDialog(Class<T> type) {
        // Waits until the newest dialog is both of the given type and showing; an older dialog of
        // that type does not count.
        assertTrue(StandIns.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing()));
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private void waitForEvents(String... expected) {
        // Compares the whole list in order, so an extra or a missing event fails the test as well
        // as a wrong one.
        assertTrue(events.toString(), StandIns.waitFor(() -> events.equals(Arrays.asList(expected))));
    }

    private AskReviewDialog show() {
        // Cleared first so that the list starts with this show's "opened".
        events.clear();
        GameReview.getInstance().show(0, listener);
        waitForEvents("opened");
        return waitForDialog(AskReviewDialog.class);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** What the WebView does on the consult page: sends the review in its form, and is sent on. */
    private static void sendReview(WebView webView, String review) throws IOException {
        // Under Robolectric the WebView only records the URL it was given, so the page is fetched
        // here with HttpURLConnection.
        String url = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(new String(page.getInputStream().readAllBytes(), UTF_8).contains("<form method=\"post\">"));
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 303 and its Location header can be checked and then
        // handed to the WebViewClient, as the WebView would do after a form post.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(("review=" + URLEncoder.encode(review, UTF_8)).getBytes(UTF_8));
        assertEquals(303, post.getResponseCode());
        // The dialog's client must claim the redirect target by returning true; that is what moves
        // the flow on to the reward dialog.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, post.getHeaderField("Location")));
    }

    /** G1: show fetches the review information and its image, and opens the ask dialog. */
    @Test
    public void showOpensTheAskDialog() {
        AskReviewDialog ask = show();
        assertEquals(server.title, text(ask, R.id.nm_gamereview_title));
        // The description's two lines are joined by the platform's line separator.
        assertEquals("Tell us what you think" + System.lineSeparator() + "and get a reward.", text(ask, R.id.nm_gamereview_description));
        assertEquals("Rate us", text(ask, R.id.nm_gamereview_market));
        assertEquals("Write to us", text(ask, R.id.nm_gamereview_opinion));
        assertEquals("Maybe later", text(ask, R.id.nm_gamereview_later));
        ImageView image = ask.findViewById(R.id.nm_gamereview_background);
        // The background bitmap has the served image's width, which shows the image was fetched
        // and set.
        assertEquals(ReviewServerStandIn.IMAGE_WIDTH, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** G2: "review" opens the consult page; the review sent there leads to the reward dialog. */
    @Test
    public void sentReviewLeadsToTheReward() throws Exception {
        show().findViewById(R.id.nm_gamereview_opinion).performClick();
        ReviewDialog review = waitForDialog(ReviewDialog.class);
        WebView webView = review.findViewById(R.id.nm_gamereview_webview);
        // The consult URL is built from the configured reviewConsultUrl, the game code path and a
        // query string.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(StandIns.urls.get("reviewConsultUrl") + "/game/SAMPLEGAME/reply?"));
        sendReview(webView, "Great game");

        RewardReviewDialog reward = waitForDialog(RewardReviewDialog.class);
        assertEquals(server.rewardTitle, text(reward, R.id.nm_gamereview_title));
        // The server records each review as game code, player ID and text; the last one must be
        // this test's.
        assertEquals(Arrays.asList("SAMPLEGAME", SessionImpl.getInstance().getPlayerID(), "Great game"), server.reviews.get(server.reviews.size() - 1));
        reward.findViewById(R.id.nm_gamereview_confirm).performClick();
        // Confirming the reward ends the flow with "closed" alone; this path gives no "rewarded",
        // unlike the market path.
        waitForEvents("opened", "closed");
    }

    /** G3: "market" opens the market; coming back from it rewards. */
    @Test
    public void marketReturnRewards() {
        show().findViewById(R.id.nm_gamereview_market).performClick();
        Intent market = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=" + server.googlePackage, market.getDataString());

        // Coming back from the market under GAME_REVIEW_REQUEST_CODE with RESULT_CANCELED fires
        // onRewarded and shows the reward dialog.
        Session.onActivityResult(GameReview.GAME_REVIEW_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        waitForEvents("opened", "rewarded");
        assertEquals(server.rewardDesc, text(waitForDialog(RewardReviewDialog.class), R.id.nm_gamereview_description));
    }

    /** G3: reward texts whose line breaks are literal "\n" get the sizes of their line counts. */
    @Test
    public void rewardTextsSizedByTheirLines() {
        String title = server.rewardTitle, description = server.rewardDesc;
        // These are literal backslash-n sequences: three lines in the title and four in the
        // description.
        server.rewardTitle = "Thank\\nyou\\nso much";
        server.rewardDesc = "Your\\nreward\\nis in\\nyour mailbox.";
        try {
            show().findViewById(R.id.nm_gamereview_market).performClick();
            Session.onActivityResult(GameReview.GAME_REVIEW_REQUEST_CODE, Activity.RESULT_CANCELED, null);
            RewardReviewDialog reward = waitForDialog(RewardReviewDialog.class);
            // The expected sizes are 18 dp for the three-line title and 12 dp for the four-line
            // description, converted with Utils.dpToPixel; 0.01 allows for float rounding.
            assertEquals(Utils.dpToPixel(18.0F, activity), ((TextView) reward.findViewById(R.id.nm_gamereview_title)).getTextSize(), 0.01F);
            assertEquals(Utils.dpToPixel(12.0F, activity), ((TextView) reward.findViewById(R.id.nm_gamereview_description)).getTextSize(), 0.01F);
        } finally {
            server.rewardTitle = title;
            server.rewardDesc = description;
        }
    }

    /** G3: another result from the market shows the error dialog, which only its button closes. */
    @Test
    public void marketOtherResultShowsTheError() {
        show().findViewById(R.id.nm_gamereview_market).performClick();
        // A market result other than RESULT_CANCELED, here RESULT_OK, shows the error dialog
        // instead of rewarding.
        Session.onActivityResult(GameReview.GAME_REVIEW_REQUEST_CODE, Activity.RESULT_OK, null);
        ErrorReviewDialog error = waitForDialog(ErrorReviewDialog.class);
        assertEquals(activity.getString(R.string.nm_gamereview_unexpected_error), text(error, R.id.nm_gamereview_title));
        // The error dialog ignores back and stays showing until its confirm button is clicked.
        error.onBackPressed();
        assertTrue(error.isShowing());
        error.findViewById(R.id.nm_gamereview_confirm).performClick();
        waitForEvents("opened", "closed");
    }

    /** G4, status rule: "later" and a review closed unsent close and count up to "do not show". */
    @Test
    public void laterAndUnsentReviewCountUpToDoNotShow() {
        // The first "later" is counted, so the second ask dialog offers "Don't ask again" instead.
        show().findViewById(R.id.nm_gamereview_later).performClick();
        waitForEvents("opened", "closed");

        AskReviewDialog ask = show();
        assertEquals("Don't ask again", text(ask, R.id.nm_gamereview_later));
        ask.findViewById(R.id.nm_gamereview_opinion).performClick();
        // Closing the review page without sending counts like "later" and reaches the limit, so
        // the next show fails without opening a dialog.
        waitForDialog(ReviewDialog.class).findViewById(R.id.nm_gamereview_web_close).performClick();
        waitForEvents("opened", "closed");

        events.clear();
        GameReview.getInstance().show(0, listener);
        waitForEvents("failed");
    }

    /** Access-count rule: with accessCount 2 every other call opens; back counts as "later". */
    @Test
    public void accessCountRule() {
        // With accessCount 2, the call after a shown dialog fails with onFailed and the call after
        // that opens again.
        server.accessCount = 2;
        // Back on the ask dialog is handled like "later": it closes the flow and counts toward "do
        // not show".
        show().onBackPressed();
        waitForEvents("opened", "closed");

        events.clear();
        GameReview.getInstance().show(0, listener);
        waitForEvents("failed");

        // The third call opens with one "later" already counted, so its later button reads "Don't
        // ask again".
        assertEquals("Don't ask again", text(show(), R.id.nm_gamereview_later));
    }

    /** Access-count rule: accessCount 0 opens only the first call; later show and /show calls fail. */
    @Test
    public void zeroAccessCountOpensOnlyTheFirstCall() {
        // With accessCount 0, only the first call opens. A later show fails, and so does one
        // started by a /show deep link, which reports the failure in an alert.
        server.accessCount = 0;
        show().onBackPressed();
        waitForEvents("opened", "closed");

        events.clear();
        GameReview.getInstance().show(0, listener);
        waitForEvents("failed");

        GameReview.getInstance().setLocation(5, 0);
        Session.onDeepLink(Uri.parse("zalvovan://gamereview/show?location=5"));
        assertTrue(StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The alert message is the unexpected-error text followed by the failure code in brackets.
        assertEquals(activity.getString(R.string.nm_gamereview_unexpected_error) + " [-5611107]",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** G1: review information without its marketUrl object has no market URL, which the checks reject. */
    @Test
    public void missingMarketUrlIsEmpty() throws Exception {
        // ReviewInformation is an inner class, so it is built through the GameReview instance.
        // JSON without marketUrl gives an empty string, not null.
        assertEquals("", GameReview.getInstance().new ReviewInformation(new JSONObject("{\"errorCode\":0}")).marketUrl);
    }

    /** A failing check calls onFailed: the review closed by the server. */
    @Test
    public void closedReviewFails() {
        // With the review closed on the server, show fires onFailed alone and no ask dialog
        // appears.
        server.open = false;
        GameReview.getInstance().show(0, listener);
        waitForEvents("failed");
        assertFalse(ShadowDialog.getLatestDialog() instanceof AskReviewDialog);
    }

    /** G5, G6 setLocation: /show at the location set opens the ask dialog; close and callback links go out. */
    @Test
    public void deepLinkShow() {
        GameReview.getInstance().setLocation(5, 0);
        Session.onDeepLink(Uri.parse("zalvovan://gamereview/show?location=5&callback=caller&close=web"));
        AskReviewDialog ask = waitForDialog(AskReviewDialog.class);
        assertEquals(server.title, text(ask, R.id.nm_gamereview_title));
        assertEquals(Uri.parse("zalvovan://web/close"), shadowOf(activity).getNextStartedActivity().getData());

        ask.findViewById(R.id.nm_gamereview_later).performClick();
        // The callback link is started after the "later" click, so it is polled for.
        assertTrue(StandIns.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(Uri.parse("zalvovan://caller/callback"), shadowOf(activity).getNextStartedActivity().getData());
    }

    /** G5: /callback closes the flow of show, /close the review dialog. */
    @Test
    public void deepLinkCallbackAndClose() {
        show().findViewById(R.id.nm_gamereview_opinion).performClick();
        ReviewDialog review = waitForDialog(ReviewDialog.class);
        // /callback ends the flow with onClosed; /close then closes the review dialog and fires a
        // second onClosed.
        Session.onDeepLink(Uri.parse("zalvovan://gamereview/callback"));
        waitForEvents("opened", "closed");

        Session.onDeepLink(Uri.parse("zalvovan://gamereview/close"));
        waitForEvents("opened", "closed", "closed");
        assertFalse(review.isShowing());
    }

    /** G5: a failing /show shows its code. */
    @Test
    public void failingDeepLinkShowsItsCode() {
        GameReview.getInstance().setLocation(5, 0);
        // The link's location 6 differs from the 5 set, so /show fails right away and an alert
        // shows the error text with its code, with no wait needed.
        Session.onDeepLink(Uri.parse("zalvovan://gamereview/show?location=6"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(activity.getString(R.string.nm_gamereview_unexpected_error) + " [-5611101]", shadowOf(alert).getMessage().toString());
    }

    /** G6: the view configuration set is used; close and onDestroy take the dialogs down. */
    @Test
    public void viewConfigurationCloseAndDestroy() {
        // A configuration built with the defaults must still let show open the ask dialog.
        GameReview.setViewConfiguration(new GameReviewViewConfiguration.Builder().build());
        AskReviewDialog ask = show();
        // close dismisses the dialog and fires onClosed.
        GameReview.getInstance().close();
        waitForEvents("opened", "closed");
        assertFalse(ask.isShowing());

        ask = show();
        // onDestroy dismisses the dialog but fires no onClosed, even after the main looper has run
        // what was posted.
        GameReview.getInstance().onDestroy();
        assertFalse(ask.isShowing());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("opened"), events);
    }

    /** G6: onCreatedSession sends the new-version log. */
    @Test
    public void createdSessionSendsTheNewVersionLog() {
        // Only logs sent after logsBefore count; creating the session in setUp must lead to one
        // naming the GameReview kit.
        assertTrue(StandIns.waitFor(() -> StandIns.log.logs.subList(logsBefore, StandIns.log.logs.size()).toString()
                .contains("\"Kit\":\"GameReview\"")));
    }
}
