/*
 * Runs a review-request flow as a singleton plug-in, starting either from show() or from a "/show"
 * deep link. Both entry points check the INTERNET permission, session URLs and game token, then
 * fetch review info from the server. They go on only if the market URL, the open flag and the
 * stored status and count for this pinId and version all pass, and then post an ask dialog to the
 * main thread. From the ask dialog the review button opens a web review dialog, and a sent review
 * leads to a reward dialog that stores the final status. All of these steps share mutable fields:
 * the dialogs, listener, savedListener, reviewInfo, pinId, the two URLs and callbackKit.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;
import com.zalvovan.uiview.gamereview.GameReviewDeepLinkManager;
import com.zalvovan.uiview.gamereview.GameReviewLog;
import com.zalvovan.uiview.gamereview.GameReviewNetwork;
import com.zalvovan.uiview.gamereview.ReviewDialog;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;
import com.zalvovan.util.Utils;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as a UI view, driven by show() and the activity lifecycle callbacks, and as a
 * deep-link handler driven by onDeepLink; both routes end in the same dialog chain and shared
 * fields.
 */
public class GameReview implements IUIView, IDeepLink {

  /**
   * Sent with every review-info request and compared by isNewVersion against the value stored
   * earlier, so changing it triggers one new-version log on the next session creation.
   */
  public static final String VERSION = "1.4.2.4002.4";
  private static final String TAG = GameReview.class.getName();
  /**
   * onActivityResult reacts only to results carrying this request code; results for any other code
   * are ignored.
   */
  public static final int GAME_REVIEW_REQUEST_CODE = 40407;
  /**
   * A static, mutable location that starts at 0 and is replaced by setLocation; the "/show" deep
   * link rejects any other location value.
   */
  public static int GAME_REVIEW = 0;

  @Override
  public void setLocation(int location, int hangulPos) {
    GAME_REVIEW = location;
  }

  @Override
  public void show(int location, UIView.UIViewListener listener) {
    // Builds a default configuration only when none was set through setViewConfiguration, so a
    // configuration set earlier is kept across calls; the location argument is not used here.
    if (configuration == null) {
      configuration = new GameReviewViewConfiguration.Builder().build();
    }
    // The activity may be null; showReview then reports onFailed to the listener instead of
    // throwing.
    Activity activity = ActivityManager.getInstance().getActivity();
    showReview(activity, configuration, listener);
  }

  @Override
  public void close() {
    if (askReviewDialog != null) {
      askReviewDialog.dismiss();
    }

    if (reviewDialog != null) {
      reviewDialog.dismiss();
    }

    if (rewardReviewDialog != null) {
      rewardReviewDialog.dismiss();
    }

    if (errorDialog != null) {
      errorDialog.dismiss();
    }
  }

  @Override
  public void onResume() {
    // Only the web review dialog gets lifecycle forwarding, and only while it is showing.
    if (reviewDialog != null && reviewDialog.isShowing()) {
      reviewDialog.onResume();
    }
  }

  @Override
  public void onPause() {
    if (reviewDialog != null && reviewDialog.isShowing()) {
      reviewDialog.onPause();
    }
  }

  @Override
  public void onStop() {

  }

  @Override
  public void onDestroy() {
    if (askReviewDialog != null) {
      askReviewDialog.dismiss();
    }

    if (rewardReviewDialog != null) {
      rewardReviewDialog.dismiss();
    }

    if (errorDialog != null) {
      errorDialog.dismiss();
    }

    if (reviewDialog != null) {
      reviewDialog.dismiss();
    }

    listener = null;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    if (reviewDialog != null && reviewDialog.isShowing()) {
      reviewDialog.onConfigurationChanged();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == GAME_REVIEW_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_CANCELED) {
        Log.i(TAG, "Comeback : review popup");

        if (askReviewDialog != null && askReviewDialog.isShowing()) {
          askReviewDialog.dismiss();
        }
        showRewardReviewDialog();

        if (listener != null) {
          listener.onRewarded();
        }

      } else {
        showErrorDialog();
      }
    }
  }

  @Override
  public void onCreatedSession() {
    if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
      String kitName = "GameReview";
      String kitVersion = GameReview.VERSION;
      String gameCode = ConfigurationImpl.getInstance().getGameCode();
      GameReviewLog.sendNewVersion(kitName, kitVersion, gameCode);
    }
  }

  @Override
  public void onInitializedSession() {

  }

  @Override
  public void onSignedSession() {

  }

  @Override
  public void onUpdatedSession(int actionCode) {

  }

  /**
   * Shows a plain alert made of the localized error text followed by the code in brackets, for
   * example "text [-5610100]". The confirm button has no handler and only closes the alert. A
   * missing string resource is caught, and then no alert is shown.
   */
  private void showAlertDialog(Activity activity, String errorCode) {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      String msg = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_unexpected_error"));
      String btn = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_confirm"));
      builder.setMessage(msg + " [" + errorCode + "]");
      builder.setPositiveButton(btn, null);

      if (!activity.isFinishing()) {
        builder.create().show();
      }
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDeepLink(Uri uri) {
    Log.d(TAG, "onDeepLink: " + uri);

    final Activity activity = ActivityManager.getInstance().getActivity();
    // With no current activity nothing can be shown, so the call only logs and returns.
    if (activity == null) {
      Log.w(TAG, "activity is null");
      return;
    }

    if (uri == null) {
      Log.w(TAG, "onDeepLink: uri is null");
      showAlertDialog(activity, "-5610100");
      return;
    }

    String path = uri.getPath();
    if (TextUtils.isEmpty(path)) {
      Log.w(TAG, "path is null or empty.");
      showAlertDialog(activity, "-5610101");
      return;
    }

    // The match on the path string is exact; paths with extra segments or a trailing slash fall to
    // the default branch.
    switch (path) {
      case "/show":
        // callback and close are optional deep-link targets handed to GameReviewDeepLinkManager;
        // only location is required.
        String locationParameter = uri.getQueryParameter("location");
        final String callback = uri.getQueryParameter("callback");
        final String close = uri.getQueryParameter("close");

        Log.d(TAG, "/show location: " + locationParameter + ", callback: " + callback + ", close: " + close);

        int location = 0;
        try {
          // Integer.parseInt throws NumberFormatException for a null argument too, so a missing
          // location parameter gets the same alert as a non-numeric one.
          location = Integer.parseInt(locationParameter);
        } catch (NumberFormatException e) {
          e.printStackTrace();
          Log.w(TAG, "wrong location.");
          showAlertDialog(activity, "-5611101");
          return;
        }

        // Only the location registered through setLocation is accepted, 0 unless changed.
        if (location != GAME_REVIEW) {
          Log.w(TAG, "not defined location.");
          showAlertDialog(activity, "-5611101");
          return;
        }

        // Besides the permission check, this call caches the player ID in pinId, which the status
        // and count lookups below need.
        boolean isCheckPass = initializeRewardReview(activity.getApplicationContext());
        if (!isCheckPass) {
          Log.w(TAG, "invalid configuration.");
          showAlertDialog(activity, "-5611102");
          return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        String pid = sessionImpl.getPlayerID();
        String gameToken = sessionImpl.getGameToken();
        // This path rejects an empty token as well as a null one, while showReview rejects only
        // null.
        if (TextUtils.isEmpty(gameToken)) {
          Log.w(TAG, "not authenticated.");
          showAlertDialog(activity, "-5610001");
          return;
        }

        // Both URLs are kept in fields; showReviewdialog later uses reviewUrl as the base of the
        // web review address.
        reviewInfoUrl = sessionImpl.getUrl("reviewInfoUrl");
        reviewUrl = sessionImpl.getUrl("reviewConsultUrl");
        if (reviewInfoUrl == null || reviewUrl == null) {
          Log.w(TAG, "reviewInfoUrl / reviewUrl is null or empty.");
          showAlertDialog(activity, "-5611002");
          return;
        }

        // The request is asynchronous; everything after the server answers runs in this listener.
        GameReviewNetwork.requestGoodReview(reviewInfoUrl, pid, gameToken, VERSION, new HttpAsyncTask.HttpAsyncTaskListener() {
          @Override
          public void onReceive(Result result, String jsonData) {
            if (result.isSuccess()) {
              try {
                JSONObject obj = new JSONObject(jsonData);

                // A response without errorCode reads as -1 and takes the failure branch, the same
                // as any nonzero code.
                int errorCode = obj.optInt("errorCode", -1);
                String errorMessage = obj.optString("errorMessage", "");

                if (errorCode == 0) {
                  // Replaces the shared reviewInfo that the ask, review and reward dialogs all
                  // read, so the newest response wins.
                  reviewInfo = new ReviewInformation(obj);

                  String market = com.zalvovan.Configuration.getMarket();
                  // For Google markets, getMarketUrl always adds the market prefix, so stripping
                  // it must leave a package name. An empty googlePackage gives just the prefix,
                  // then an empty pkg, and the flow stops.
                  if ((market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google"))) {
                    String pkg = reviewInfo.marketUrl.replace("market://details?id=", "");
                    if (TextUtils.isEmpty(pkg)) {
                      Log.e(TAG, "Market url not supported" + reviewInfo.marketUrl + "\n" + "Please check your game config");
                      Log.w(TAG, "invalid reviewInfo configuration.");
                      showAlertDialog(activity, "-5611104");
                      return;
                    }
                  }
                  // Even a well-formed market URL is rejected unless Utils.isAvailableIntent
                  // accepts it for this device.
                  boolean isAvailable = Utils.isAvailableIntent(activity.getApplicationContext(), reviewInfo.marketUrl);
                  if (!isAvailable) {
                    Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\n" + "Please check your game config");
                    Log.w(TAG, "invalid reviewInfo configuration.");
                    showAlertDialog(activity, "-5611104");
                    return;
                  }

                  // A missing accessCount reads as 0, which opens the ask dialog at count 0 only,
                  // and a missing open flag reads as false, which stops the flow.
                  int accessCount = obj.optInt("accessCount", 0);
                  boolean open = obj.optBoolean("open", false);

                  if (!open) {
                    Log.w(TAG, "Not Opend : Please check your game config");
                    Log.w(TAG, "invalid reviewInfo configuration.");
                    showAlertDialog(activity, "-5611104");
                    return;
                  }

                  // Status is looked up by pinId and reviewInfo.version. Status 3 is written when
                  // the reward dialog is dismissed, and 2 is reached by closing the web review
                  // dialog twice without sending a review; either one ends the flow here.
                  int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);
                  if (reviewStatus == 2) {
                    Log.d(TAG, "User clicked \"Do not show review\"");
                    showAlertDialog(activity, "-5611105");
                    return;
                  } else if (reviewStatus == 3) {
                    Log.d(TAG, "User already rewarded");
                    showAlertDialog(activity, "-5611106");
                    return;
                  }

                  int askReviewOpenCount = GameReviewDataManager.loadReviewCount(activity.getApplicationContext(), pinId, reviewInfo.version);
                  // The ask dialog opens when the stored count is 0 or a multiple of accessCount.
                  // Otherwise the attempt is skipped and only the count moves on. With accessCount
                  // 3, counts 0, 3 and 6 open the dialog, while 1, 2, 4 and 5 are skipped. The
                  // count rises on both paths (here after showing, below when skipping), so
                  // successive calls walk through this cycle. With accessCount 0 only count 0 opens it.
                  if (askReviewOpenCount == 0 || (accessCount != 0 && askReviewOpenCount % accessCount == 0)) {
                    // The bitmap's errorCode is not checked; whatever bitmap comes back is stored
                    // and the dialog opens anyway.
                    GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInfo.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                      @Override
                      public void onGet(int errorCode, Bitmap bitmap) {
                        reviewInfo.bgImgBitmap = bitmap;

                        // Makes the callback target readable through getCallback while the dialog
                        // is open; the onClosed below clears it again.
                        callbackKit = callback;
                        // The close deep link, when given, is started before the ask dialog
                        // appears.
                        if (!TextUtils.isEmpty(close)) {
                          Log.d(TAG, "start close deeplink.");
                          GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getCloseUri(close));
                        }

                        if (configuration == null) {
                          configuration = new GameReviewViewConfiguration.Builder().build();
                        }

                        // Unlike showReview, this path does not set savedListener. Closing starts
                        // the callback deep link, and a reward starts the rewarded deep link.
                        showAskReviewDialog(activity, askReviewOpenCount, configuration, new UIView.UIViewListener() {
                          @Override
                          public void onOpened() {
                            Log.d(TAG, "onDeepLink GameReview Opened");
                          }

                          @Override
                          public void onClosed() {
                            Log.d(TAG, "onDeepLink GameReview Closed");
                            if (!TextUtils.isEmpty(callback)) {
                              Log.d(TAG, "start callback deeplink.");
                              GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getCallbackUri(callback));
                            }
                            callbackKit = null;
                          }

                          @Override
                          public void onFailed() {
                            Log.d(TAG, "onDeepLink GameReview Failed");
                          }

                          @Override
                          public void onRewarded() {
                            Log.d(TAG, "onDeepLink GameReview Rewarded");
                            Uri uri = GameReviewDeepLinkManager.getRewardedUri();
                            GameReviewDeepLinkManager.startDeepLink(uri);
                          }
                        });
                      }
                    });
                  } else {
                    // On a skipped attempt the stored count still goes up, here by one; on the
                    // showing path showAskReviewDialog raises it after the dialog opens.
                    GameReviewDataManager.saveReviewCount(activity.getApplicationContext(), pinId, reviewInfo.version, askReviewOpenCount + 1);
                    Log.d(TAG, "Server Access Count : " + accessCount + " review open Count : " + askReviewOpenCount);
                    Log.w(TAG, "Skipped because of access count");
                    showAlertDialog(activity, "-5611107");
                  }

                } else {
                  Log.w(TAG, "Fail to get reviewInfo data");
                  showAlertDialog(activity, "-5611103");
                }
              } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "Fail to get reviewInfo data");
                showAlertDialog(activity, "-5611103");
              }

            } else {
              Log.w(TAG, "Fail to get reviewInfo data");
              showAlertDialog(activity, "-5611103");
            }
          }
        });
        break;
      case "/close":
        // Only the web review dialog is dismissed; its own dismiss listener decides whether to
        // notify and update the status.
        if (reviewDialog != null) {
          reviewDialog.dismiss();
        }
        callbackKit = null;
        break;
      case "/callback":
        // savedListener is set only by showReview, so this has an effect only for a flow that
        // show() started.
        if (savedListener != null) {
          savedListener.onClosed();
        }
        break;
      default:
        Log.w(TAG, "undefined path.");
        showAlertDialog(activity, "-5610102");
        break;
    }
  }

  /**
   * Missing string fields and a missing marketUrl object become "" and a missing version becomes 0.
   * The bitmap is filled in later by the bitmap request callback.
   */
  public class ReviewInformation {
    public String title;
    public String description;
    public String buttonMarket;
    public String buttonOpinion;
    public String buttonLater1;
    public String buttonLater2;
    public String rewardTitle;
    public String rewardDesc;
    public String buttonClose;
    public String marketUrl;
    public String bgImgUrl;
    public Bitmap bgImgBitmap;
    public long version;
    public String locale;

    /**
     * Reads every display string and the market URL from the same top-level response object that
     * holds errorCode, accessCount and open.
     */
    public ReviewInformation(JSONObject obj) {
      title = obj.optString("title", "");
      description = obj.optString("description", "");
      buttonMarket = obj.optString("buttonMarket", "");
      buttonOpinion = obj.optString("buttonOpinion", "");
      buttonLater1 = obj.optString("buttonLater1", "");
      buttonLater2 = obj.optString("buttonLater2", "");
      rewardTitle = obj.optString("rewardTitle", "");
      rewardDesc = obj.optString("rewardDesc", "");
      buttonClose = obj.optString("buttonClose", "");
      JSONObject marketObj = obj.optJSONObject("marketUrl");
      marketUrl = marketObj == null ? "" : getMarketUrl(marketObj);
      bgImgUrl = obj.optString("bgImgUrl", "");
      version = obj.optLong("version", 0);
      locale = obj.optString("locale", "");
    }

    private String getMarketUrl(JSONObject marketObj) {
      String result = "";
      String market = com.zalvovan.Configuration.getMarket();
      if (!TextUtils.isEmpty(market)) {
        if ((market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google"))) {
          result = marketObj.optString("googlePackage");

          // The contains check keeps a value that already carries the prefix from being prefixed
          // twice.
          if (!result.contains("market://details?id=")) {
            result = "market://details?id=" + result;
          }
        } else if ((market.equalsIgnoreCase("onestore") || market.equalsIgnoreCase("tStore"))) {
          result = marketObj.optString("tStorePackage");
        } else {
          Log.i(TAG, "Market not supported : " + market);
        }
      }
      return result;
    }
  }

  /**
   * Returns true only when the stored version string differs from VERSION, and stores VERSION at
   * once, so a second call with no version change returns false.
   */
  boolean isNewVersion(Context context) {
    String prevVersion = GameReviewDataManager.getVersion(context);
    String curVersion = VERSION;
    if (!prevVersion.equals(curVersion)) {
      GameReviewDataManager.setVersion(context, curVersion);
      return true;
    }
    return false;
  }

  /**
   * Runs the same checks as the "/show" deep link, but every failure goes to
   * uiViewListener.onFailed. Success wraps the caller's listener and stores the wrapper in
   * savedListener.
   */
  private void showReview(final Activity activity, final GameReviewViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
    if (activity == null) {
      Log.e(TAG, "Show review failed - Activity is null");
      if (uiViewListener != null) {
        uiViewListener.onFailed();
      }
      return;
    }

    boolean isCheckPass = initializeRewardReview(activity.getApplicationContext());
    if (!isCheckPass) {
      if (uiViewListener != null) {
        uiViewListener.onFailed();
      }
      return;
    }

    SessionImpl sessionImpl = SessionImpl.getInstance();
    reviewInfoUrl = sessionImpl.getUrl("reviewInfoUrl");
    reviewUrl = sessionImpl.getUrl("reviewConsultUrl");
    if (reviewInfoUrl == null || reviewUrl == null) {
      Log.e(TAG, "GMC2 not contains review_info_url or review_url");
      if (uiViewListener != null) {
        uiViewListener.onFailed();
      }
      return;
    }

    String pid = sessionImpl.getPlayerID();
    String gameToken = sessionImpl.getGameToken();
    // Only a null token fails here; an empty token is passed to the request.
    if (gameToken == null) {
      Log.e(TAG, "gameToken is null");
      Log.w(TAG, "not authenticated.");
      if (uiViewListener != null) {
        uiViewListener.onFailed();
      }
      return;
    }

    HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
      @Override
      public void onReceive(Result result, String jsonData) {
        Context context = activity.getApplicationContext();
        if (result.isSuccess()) {
          JSONObject obj = null;
          try {
            obj = new JSONObject(jsonData);
          } catch (JSONException e) {
            e.printStackTrace();
            if (uiViewListener != null) {
              uiViewListener.onFailed();
            }
            return;
          }

          // A missing errorCode reads as -1, so only an explicit 0 continues.
          int errorCode = obj.optInt("errorCode", -1);
          String errorMessage = obj.optString("errorMessage", "");

          if (errorCode == 0) {
            reviewInfo = new ReviewInformation(obj);
            String market = com.zalvovan.Configuration.getMarket();
            if ((market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google"))) {
              String pkg = reviewInfo.marketUrl.replace("market://details?id=", "");
              if (TextUtils.isEmpty(pkg)) {
                Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\n" + "Please check your game config");
                if (uiViewListener != null) {
                  uiViewListener.onFailed();
                }
                return;
              }
            }

            boolean isAvailable = Utils.isAvailableIntent(context, reviewInfo.marketUrl);
            if (!isAvailable) {
              Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\n" + "Please check your game config");
              if (uiViewListener != null) {
                uiViewListener.onFailed();
              }
              return;
            }

            int accessCount = obj.optInt("accessCount", 0);
            boolean open = obj.optBoolean("open", false);

            if (!open) {
              Log.w(TAG, "Not Opend : Please check your game config");
              if (uiViewListener != null) {
                uiViewListener.onFailed();
              }
              return;
            }

            // Status 2 (declined) and 3 (already rewarded) both end the flow with onFailed.
            int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);

            if (reviewStatus == 2) {
              Log.d(TAG, "User clicked \"Do not show review\"");
              if (uiViewListener != null) {
                uiViewListener.onFailed();
              }
              return;
            } else if (reviewStatus == 3) {
              Log.d(TAG, "User already rewarded");
              if (uiViewListener != null) {
                uiViewListener.onFailed();
              }
              return;
            }

            int askReviewOpenCount = GameReviewDataManager.loadReviewCount(context, pinId, reviewInfo.version);
            // Same rule as the deep-link path: show at count 0 or at multiples of accessCount,
            // else skip and increment. With accessCount 2, counts 0, 2 and 4 show; 1 and 3 fail.
            // With accessCount 0 (or none sent) only count 0 shows.
            if (askReviewOpenCount == 0 || (accessCount != 0 && askReviewOpenCount % accessCount == 0)) {

              GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInfo.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                @Override
                public void onGet(int errorCode, Bitmap bitmap) {
                  // As on the deep-link path, the bitmap is stored whatever its error code.
                  reviewInfo.bgImgBitmap = bitmap;

                  // The wrapper clears savedListener and callbackKit on close before forwarding,
                  // so a later "/callback" deep link finds nothing to close.
                  UIView.UIViewListener listener = new UIView.UIViewListener() {
                    @Override
                    public void onOpened() {
                      if (uiViewListener != null) {
                        uiViewListener.onOpened();
                      }
                    }

                    @Override
                    public void onClosed() {
                      savedListener = null;
                      callbackKit = null;
                      if (uiViewListener != null) {
                        uiViewListener.onClosed();
                      }
                    }

                    @Override
                    public void onFailed() {
                      if (uiViewListener != null) {
                        uiViewListener.onFailed();
                      }
                    }

                    @Override
                    public void onRewarded() {
                      if (uiViewListener != null) {
                        uiViewListener.onRewarded();
                      }
                    }
                  };

                  // Saved so the "/callback" deep link can report onClosed for this flow from
                  // outside.
                  savedListener = listener;

                  showAskReviewDialog(activity, askReviewOpenCount, configuration, listener);
                }
              });

            } else {
              // A skipped attempt raises the stored count and reports onFailed. With accessCount
              // 2, a stored count of 1 is skipped, becomes 2, and the next call shows.
              GameReviewDataManager.saveReviewCount(context, pinId, reviewInfo.version, askReviewOpenCount + 1);
              Log.d(TAG, "Server Access Count : " + accessCount + " review open Count : " + askReviewOpenCount);
              if (uiViewListener != null) {
                uiViewListener.onFailed();
              }
            }
          } else {
            // The server's error code and message are only logged; the caller just gets onFailed.
            Log.e(TAG, "CustomerSupport error code : " + errorCode + ", server error message : " + errorMessage);
            if (uiViewListener != null) {
              uiViewListener.onFailed();
            }
          }
        } else {
          if (uiViewListener != null) {
            uiViewListener.onFailed();
          }
        }
      }
    };

    // Starts the asynchronous request; show() returns before any dialog or callback happens.
    GameReviewNetwork.requestGoodReview(reviewInfoUrl, pid, gameToken, VERSION, httpAsyncTaskListener);
  }

  /**
   * Checks only that the INTERNET permission is declared. On success it caches the player ID in
   * pinId, the key for stored counts and statuses and the value sent in cookies and the consult
   * URL. On failure pinId keeps its old value.
   */
  private boolean initializeRewardReview(Context context) {

    boolean isCheckPass = true;

    boolean isPermissionGrantedInternet = Utils.checkPermission(context, "android.permission.INTERNET");
    if (isPermissionGrantedInternet == false) {
      StringBuffer sb = new StringBuffer();
      sb.append("Permission Denied\n");
      sb.append("Please Check AndroidManifest\n");
      sb.append("<uses-permission android:name=\"android.permission.INTERNET\"/>\n");
      isCheckPass = false;
      Log.e(TAG, sb.toString());
      return isCheckPass;
    }

    SessionImpl sessionImpl = SessionImpl.getInstance();
    pinId = sessionImpl.getPlayerID();

    return isCheckPass;
  }

  /**
   * Dialog work is posted to the main looper because callers run it from network callbacks. The
   * listener field is set here and read by every later dismiss handler. The stored count rises
   * only after the dialog is really shown. If the activity is finishing the listener gets onFailed
   * and the count is unchanged.
   */
  private void showAskReviewDialog(final Activity activity, final int askReviewOpenCount, final GameReviewViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
    Handler handler = new Handler(Looper.getMainLooper());

    handler.post(new Runnable() {
      @Override
      public void run() {
        listener = uiViewListener;

        int theme;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          theme = android.R.style.Theme_Material_NoActionBar;
        } else {
          theme = android.R.style.Theme_Translucent_NoTitleBar;
        }

        askReviewDialog = new AskReviewDialog(activity, theme, configuration, listener);

        askReviewDialog.setReviewInformation(reviewInfo);
        askReviewDialog.setPinId(pinId);

        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {

          @Override
          public void onDismiss(DialogInterface dialog) {

            // The dismiss reason decides the next step. Later and back both report onClosed.
            // Review opens the web review dialog, keeping the listener for that step. Market ends
            // here without a callback.
            if (askReviewDialog.getIsUserClickLater()) {
              Log.i(TAG, "User clicked later button");
              if (listener != null) {
                listener.onClosed();
              }
            } else if (askReviewDialog.getIsUserClickReview()) {
              Log.i(TAG, "User clicked Review button");
              showReviewdialog();
            } else if (askReviewDialog.getIsUserClickMarket()) {
              Log.i(TAG, "User clicked market button");
            } else {
              Log.i(TAG, "User clicked backpressed button");
              if (listener != null) {
                listener.onClosed();
              }
            }
            // Clearing the field stops close() and onDestroy() from dismissing a dialog that is
            // already gone.
            askReviewDialog = null;
          }
        };


        if (!activity.isFinishing()) {
          askReviewDialog.setOnDismissListener(onDismissListener);
          // During show() the window cannot take input focus; clearing the flag right afterwards
          // gives the dialog touch and key input again. The same order is used for every dialog
          // here.
          askReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
          askReviewDialog.show();
          askReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

          GameReviewLog.showReviewView();

          // Raises the stored count only after a real show. With accessCount 3, a first show at
          // count 0 stores 1, so the next two calls are skipped before count 3 shows again.
          GameReviewDataManager.saveReviewCount(activity.getApplicationContext(), pinId, reviewInfo.version, askReviewOpenCount + 1);

          if (listener != null) {
            listener.onOpened();
          }
        } else {
          if (listener != null) {
            listener.onFailed();
          }
        }
      }
    });
  }

  /**
   * Builds the reply address from the reviewUrl field, the game code and a fixed suffix, so base
   * "B" and game code "G1" give "B/game/G1/reply". It sets cookies for that address, adds the
   * query string from getConsultUrl and opens the review dialog with the current listener.
   */
  private void showReviewdialog() {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        final Activity activity = ActivityManager.getInstance().getActivity();

        String gameCode = com.zalvovan.Configuration.getGameCode();

        StringBuffer sb = new StringBuffer();
        sb.append(reviewUrl);
        sb.append("/game/");
        sb.append(gameCode);
        sb.append("/reply");

        // This local variable shadows the reviewUrl field; the field keeps the bare base for the
        // next call.
        String reviewUrl = sb.toString();
        Log.d(TAG, "review url " + reviewUrl);

        // Cookies are set for the address before the query string is added.
        setCookie(activity, reviewUrl);

        int theme;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          theme = android.R.style.Theme_Material_NoActionBar;
        } else {
          theme = android.R.style.Theme_Translucent_NoTitleBar;
        }
        reviewUrl = getConsultUrl(activity.getApplicationContext(), reviewUrl);

        reviewDialog = new ReviewDialog(activity, theme, reviewUrl, configuration, listener);

        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            Log.i(TAG, "User sent review : " + reviewDialog.getIsSendReview());
            // A sent review leads to the reward dialog. Otherwise, unless a deep link inside the
            // page was clicked, onClosed fires and a status below 2 rises by one. Two such closes
            // take 0 to 1 to 2, which blocks later shows.
            if (reviewDialog.getIsSendReview()) {
              Log.i(TAG, "Finished Review");
              showRewardReviewDialog();
            } else {
              if (!reviewDialog.getIsClickDeepLink()) {
                if (listener != null) {
                  listener.onClosed();
                }
                int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);
                if (reviewStatus < 2) {
                  GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, ++reviewStatus);
                }
              }
            }
            reviewDialog = null;
          }
        };
        reviewDialog.setOnDismissListener(onDismissListener);
        if (!activity.isFinishing()) {
          reviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
          reviewDialog.show();
          reviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
      }
    });
  }

  /**
   * Runs after a sent review or a cancelled activity result. On dismissal it stores status 3 for
   * this pinId and version, which blocks the flow from then on. It then sends onClosed and drops
   * the listener, ending the flow.
   */
  private void showRewardReviewDialog() {
    final Activity activity = ActivityManager.getInstance().getActivity();

    Handler handler = new Handler(Looper.getMainLooper());

    handler.post(new Runnable() {
      @Override
      public void run() {
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            Log.i(TAG, "User clicked : rewardReView Button");
            GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, 3);

            if (listener != null) {
              listener.onClosed();
            }

            listener = null;
            rewardReviewDialog = null;
          }
        };

        int theme;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          theme = android.R.style.Theme_Material_NoActionBar;
        } else {
          theme = android.R.style.Theme_Translucent_NoTitleBar;
        }

        if (!activity.isFinishing()) {
          // The dialog is created only when the activity is alive, so a finishing activity gets no
          // reward dialog and no status write.
          rewardReviewDialog = new RewardReviewDialog(activity, theme, reviewInfo);
          rewardReviewDialog.setOnDismissListener(onDismissListener);
          rewardReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
          rewardReviewDialog.show();
          rewardReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
      }
    });
  }

  /**
   * Shown for a non-cancelled activity result. The dialog is not cancelable, so back and outside
   * taps cannot close it and only its own button dismisses it. Dismissal sends onClosed and ends
   * the flow without writing a status, so the review can be offered again.
   */
  private void showErrorDialog() {
    final Activity activity = ActivityManager.getInstance().getActivity();

    Handler handler = new Handler(Looper.getMainLooper());

    handler.post(new Runnable() {
      @Override
      public void run() {
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            Log.d(TAG, "User clicked : error reward confirm Button");

            if (listener != null) {
              listener.onClosed();
            }
            listener = null;
            errorDialog = null;
          }
        };

        int theme;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          theme = android.R.style.Theme_Material_NoActionBar;
        } else {
          theme = android.R.style.Theme_Translucent_NoTitleBar;
        }

        // With a finishing activity nothing is shown and the listener is not notified.
        if (activity.isFinishing()) {
          return;
        }

        errorDialog = new ErrorReviewDialog(activity, theme);
        errorDialog.setCancelable(false);
        errorDialog.setOnDismissListener(onDismissListener);
        errorDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        errorDialog.show();
        errorDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // The reward-failure log is sent only once the error dialog is showing.
        GameReviewLog.rewardFail();
      }
    });
  }

  /**
   * Builds semicolon-joined name=value pairs for the player, device, OS, game version, game code
   * and locale, with pinId also used as nickName and userId. It first expires the first cookie
   * already stored for the URL, then sets each pair.
   */
  private void setCookie(Context context, String url) {
    String device = android.os.Build.MODEL;
    String os = "ANDROID";
    String pinId = this.pinId;
    String gameVersion = Utils.getAppVersion(context);
    String gameCode = com.zalvovan.Configuration.getGameCode();

    StringBuffer sb = new StringBuffer();
    sb.append("pinId=");
    sb.append(pinId);
    sb.append(";device=");
    sb.append(device);
    sb.append(";osType=");
    sb.append(os);
    sb.append(";gameVersion=");
    sb.append(gameVersion);
    sb.append(";nickName=");
    sb.append(pinId);
    sb.append(";nickNameOpenFlag=");
    sb.append("1");
    sb.append(";gameCode=");
    sb.append(gameCode);
    sb.append(";userId=");
    sb.append(pinId);
    sb.append(";NS_Lang=");
    sb.append(java.util.Locale.getDefault().toString());

    String cookies = sb.toString();


    // Split while the variable still holds the new pairs; the variable is reused below for the
    // cookies already stored.
    String[] cookieArr = cookies.split(";");

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      // Before Lollipop the cookie manager needs a started CookieSyncManager for changes to be
      // synced.
      CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
      cookieSyncManager.startSync();
    }

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    cookies = cookieManager.getCookie(url);

    if (null != cookies) {
      String[] arr = cookies.split(";");
      for (String s : arr) {
        String[] cookieName = s.split("=");

        if (cookieName.length > 0) {
          // Only the name of the first stored cookie is kept; it is rewritten with an empty value
          // and a past expiry, which removes it.
          String newCookie = cookieName[0].trim() + "=" + ";expires=Sat, 1 Jan 2000 00:00:01 UTC;";
          cookieManager.setCookie(url, newCookie);
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeExpiredCookie();
          }
          break;
        }
      }
    }

    // CookieManager.setCookie takes one cookie per call, so each pair is set on its own.
    for (String c : cookieArr) {
      cookieManager.setCookie(url, c);
    }

    // Writes the cookie changes to storage before the web view loads the address: sync before
    // Lollipop, flush after.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().sync();
    } else {
      CookieManager.getInstance().flush();
    }
  }

  /**
   * Appends a query string to the given address with each value Uri.encode'd; pinId fills four
   * fields. The language falls back to the default locale when the configuration has none. Every
   * NetworkExtensionCache entry is appended last.
   */
  private String getConsultUrl(Context context, String consultUrl) {
    String lcCountry = SessionImpl.getInstance().getCountryCode();
    String lcLocale = ConfigurationImpl.getInstance().getLanguage();
    if (TextUtils.isEmpty(lcLocale)) {
      lcLocale = java.util.Locale.getDefault().toString();
    }
    String osVersion = android.os.Build.VERSION.RELEASE;
    String gameVersion = Utils.getAppVersion(context);
    String device = Build.MODEL;
    StringBuffer sb = new StringBuffer();
    sb.append(consultUrl);
    sb.append("?gameCode=").append(Uri.encode(com.zalvovan.Configuration.getGameCode()));
    sb.append("&consultType=").append(Uri.encode("SDTY0003"));
    sb.append("&consultUserPinId=").append(Uri.encode(pinId));
    sb.append("&pinId=").append(Uri.encode(pinId));
    sb.append("&nickName=").append(Uri.encode(pinId));
    sb.append("&userId=").append(Uri.encode(pinId));
    sb.append("&partnerCode=").append(Uri.encode("zalvovan"));
    sb.append("&osType=").append(Uri.encode("DVTY0001"));
    sb.append("&osVersion=").append(Uri.encode(osVersion));
    sb.append("&gameVersion=").append(Uri.encode(gameVersion));
    sb.append("&lcCountry=").append(Uri.encode(lcCountry));
    sb.append("&lcLocale=").append(Uri.encode(lcLocale));
    sb.append("&device=").append(Uri.encode(device));
    sb.append("&channelUserId=").append(Uri.encode(getChannelUserIDList()));
    sb.append("&nickNameOpenFlag=").append("1");
    sb.append("&store=").append(Uri.encode(com.zalvovan.Configuration.getMarket()));
    sb.append("&sdkVer=").append(Uri.encode(com.zalvovan.Configuration.getSDKVersion()));
    sb.append("&nmlocalizedlevel=").append(Uri.encode(com.zalvovan.Configuration.getLocalizedLevel()));

    // Cache keys are appended as is; only their values are encoded.
    Set<String> cacheKeySet = NetworkExtensionCache.getInstance().keySet();
    if (cacheKeySet != null) {
      for (String key : cacheKeySet) {
        String value = NetworkExtensionCache.getInstance().get(key);
        sb.append("&").append(key).append("=").append(Uri.encode(value));
      }
    }
    return sb.toString();
  }

  /**
   * Builds a JSON-style object of channel key to channel ID and skips empty IDs. Keys a→"1", b→""
   * and c→"3" give {"a":"1","c":"3"}, while no usable IDs give "". Keys and IDs are inserted
   * without escaping.
   */
  private String getChannelUserIDList() {

    StringBuilder sb = new StringBuilder();
    Set<String> channelKeySet = ChannelManager.getInstance().getChannelKeys();

    if (null != channelKeySet) {
      for (String channelKey : channelKeySet) {
        String channelId = ChannelManager.getInstance().getChannelID(channelKey);
        if (TextUtils.isEmpty(channelId)) continue;
        if (sb.length() == 0) {
          sb.append("{\"");
        } else {
          sb.append("\",\"");
        }
        sb.append(channelKey);
        sb.append("\":\"");
        sb.append(channelId);
      }
    }
    if (sb.length() != 0) {
      sb.append("\"}");
    }

    return sb.toString();
  }

  /**
   * Returns the callback target from the current "/show" deep link, or null once "/close" or a
   * close callback has cleared it.
   */
  public String getCallback() {
    return callbackKit;
  }

  /**
   * Set only by showReview, cleared when that flow closes, and read by the "/callback" deep link.
   */
  private UIView.UIViewListener savedListener;

  private AskReviewDialog askReviewDialog;

  private RewardReviewDialog rewardReviewDialog;

  private ReviewDialog reviewDialog;

  private ErrorReviewDialog errorDialog;

  /**
   * Listener for the flow in progress, assigned on the main thread when the ask dialog is built.
   * Every dismiss handler reads it; the reward and error dismissals and onDestroy clear it.
   */
  private UIView.UIViewListener listener;

  private GameReviewViewConfiguration configuration;

  /**
   * Written on each successful server response and read later by the dialogs and their dismiss
   * handlers for texts and the version key.
   */
  private ReviewInformation reviewInfo;

  private String reviewInfoUrl;
  private String reviewUrl;

  /**
   * Player ID cached by initializeRewardReview and used as the storage key together with
   * reviewInfo.version.
   */
  private String pinId;

  /**
   * Holds the "/show" callback target for getCallback.
   */
  private String callbackKit;

  /**
   * Private, so getInstance is the only way to get the object.
   */
  private GameReview() {
    android.util.Log.i(TAG, "[Plug-in Version] GameReview : " + VERSION);
  }

  public static GameReview getInstance() {
    // The JVM initializes the holder class once, on first access, so the instance is created
    // lazily and only once.
    return GameReviewHolder.instance;
  }

  private static class GameReviewHolder {
    static final GameReview instance = new GameReview();
  }

  /**
   * Stores the configuration on the singleton for the next show. Passing null makes show() and the
   * deep-link path build a default configuration again.
   */
  public static void setViewConfiguration(GameReviewViewConfiguration configuration) {
    String method = "void GameReview.setViewConfiguration()";
    String params = "Parameters\n" +
        "configuration" + " : " + configuration;

    Log.APICalled(method, params);
    Log.d(TAG, params);

    getInstance().configuration = configuration;
  }
}
