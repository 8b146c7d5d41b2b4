/*
 * Shows an exit confirmation dialog whose body is a paged carousel of interstitial ads. showAd
 * calls showScrollLayout, which adds one page for each ad whose image can be loaded, adds a row of
 * indicator dots and starts the page timer. showAd then builds the dialog with Exit and Cancel
 * buttons routed to LcWxExitListener and posts mUpdateResults to show it and set its size. If no
 * page can be built, the listener's onDismiss is called instead of showing a dialog. Page changes
 * restart a one-shot Timer, and dismissing the dialog cancels it.
 */
package com.velbetia.ad.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velbetia.ad.WedoManager;
import com.velbetia.ad.WedoManagerCore;
import com.velbetia.ad.net.ApiClient;
import com.velbetia.ad.utils.Logger;
import com.velbetia.ad.utils.SdkUtils;
import com.velbetia.ad.window.CustomIndicator;
import com.velbetia.ad.window.ScrollLayout;
import com.velbetia.ad.window.Unit;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExitAd {
    /**
     * Bound to the looper of the thread that builds this object, so construct it on a thread that
     * has one, normally the UI thread.
     */
    Handler mHandler = new Handler();
    /**
     * Set to null on dismiss so that a timer tick still in flight finds no pages to turn.
     */
    private ScrollLayout curPage;
    private Context mContext;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private CustomIndicator mDotView;
    private RelativeLayout mDotViewGroupLayout;
    private double mItemWidth;
    /**
     * Both sizes are derived from the shorter screen edge in initScrollLayoutDialog; the dot sizes
     * come from mPaddingGap.
     */
    private double mPaddingGap;
    private AlertDialog alertDialog;
    private String filesavepath = "";

    /**
     * Replaced rather than reused in setScrollTimer, because a cancelled Timer cannot take new
     * tasks.
     */
    private Timer scrollTimer = new Timer();
    /**
     * True when showAd could not build a dialog, which sends the caller to onDismiss.
     */
    private boolean isExit = true;
    private long slideInterval;

    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };


    public ExitAd(Context context) {
        mContext = context;
        // Uses the external storage root when it is mounted, otherwise the app's internal files
        // directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            filesavepath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            filesavepath = mContext.getFilesDir().getPath();
        }

        // Seconds between page turns; a zero or negative remote value falls back to 20.
        slideInterval = WedoManager.getRemoteConfig().getLong("intersitialSlideInterval");
        if(slideInterval <= 0 ) {
            slideInterval = 20L;
        }
    }

    public void showAd(Context context, JSONArray interstitialArray, final LcWxExitListener exitListener) {

        // Replaces the constructor's context, so the dialog and pages use the caller's current
        // one.
        mContext = context;

        try {
            if (interstitialArray != null && interstitialArray.length() > 0) {
                View view = showScrollLayout(interstitialArray);
                if (view != null) {
                    // The positive button maps to onExit and the negative button to onCancel; both
                    // also close the dialog.
                    alertDialog = new AlertDialog.Builder(mContext).setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitListener.onExit();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitListener.onCancel();
                        }
                    }).create();
                    // Only the two buttons can close it by touch.
                    alertDialog.setCanceledOnTouchOutside(false);
                    // However the dialog goes, the pages stop turning with it.
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            scrollTimer.cancel();
                            curPage = null;
                        }
                    });
                    // Zero spacing lets the carousel fill the dialog's content area.
                    alertDialog.setView(view, 0, 0, 0, 0);
                    // Showing is posted so that updateResultsInUi runs on the handler's thread
                    // after this method returns.
                    mHandler.post(mUpdateResults);
                    isExit = false;
                } else {
                    isExit = true;
                }
            } else {
                isExit = true;
            }
        } catch (Exception e1) {
            isExit = true;
        }

        // Reached with an empty array, with no loadable image, or after an exception; the dialog
        // is not shown then.
        if (isExit) {
            exitListener.onDismiss();
        }


    }

    protected void updateResultsInUi() {
        // Shown first, because the window size set below is applied to the dialog's live window.
        alertDialog.show();

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        if (screenWidth > screenHeight) {
            screenWidth = screenHeight;
        }

        WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
        layoutParams.height = screenWidth * 4 / 5;
        // The dialog is a square of 4/5 of the shorter screen edge, or 7/10 when that edge exceeds
        // 690 px; e.g. 1080x1920 gives 756x756, and 600 gives 480x480.
        layoutParams.width = screenWidth * 4 / 5;

        if (screenWidth > 690) {
            layoutParams.height = screenWidth * 7 / 10;
            layoutParams.width = screenWidth * 7 / 10;

        }

        layoutParams.dimAmount = 0.5f;
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.getWindow().setAttributes(layoutParams);

    }

    private void setScrollTimer() {

        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }

        scrollTimer = new Timer();
        // One-shot task: each page change in showScrollLayout calls this method again, which
        // restarts the countdown.
        scrollTimer.schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     // Timer tasks run off the UI thread, so the page turn is
                                     // posted to the main looper.
                                     new Handler(Looper.getMainLooper()).post(new Runnable() {
                                         @Override
                                         public void run() {
                                             if (curPage != null && curPage.getChildCount() > 0) {
                                                 int page = curPage.getCurScreen();
                                                 // Wraps around: with three pages, page 2 moves to
                                                 // (2+1)%3 = 0.
                                                 curPage.setToScreen((page + 1) % curPage.getChildCount());
                                             }
                                         }
                                     });
                                 }

                             }

                , slideInterval * 1000L);
    }

    public View showScrollLayout(final JSONArray array) {

        if (array == null || array.length() == 0) {
            Logger.e("showScrollLayout", "暂无插屏数据，无法显示");
            return null;
        }

        // Must come first, since buildDot sizes the dots from mPaddingGap.
        initScrollLayoutDialog();
        curPage = new ScrollLayout(mContext);
        LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The ads that got a page, in page order.
        final JSONArray pages = new JSONArray();

        curPage.SetOnViewChangeListener(new ScrollLayout.OnViewChangeListener() {
            public void OnViewChange(int curIndex) {

                if (mDotView != null) {
                    mDotView.setCurrentPosition(curIndex);
                }

                // Each page change reports a display with that ad's id; reporting errors are
                // ignored.
                try {
                    // Indexed into pages, not array, so ads skipped for a missing image do not
                    // shift which id is reported.
                    JSONObject jsonObj = pages.getJSONObject(curIndex);
                    // Starts from the SDK's common URL parameters and adds this ad's fields.
                    JSONObject jsonObject = WedoManagerCore.getURLParams();
                    jsonObject.put("advID", jsonObj.optString("id"));
                    jsonObject.put("from", "interstitial");
                    jsonObject.put("advType", 2);
                    SdkUtils.adDisplayed(jsonObject);

                } catch (Exception e) {
                }
                // Restarts the countdown so each page gets a full interval after any change.
                setScrollTimer();
            }
        });

        // Entries whose image can't be loaded add no page; with no page there is nothing to show.
        for (int i = 0; i < array.length(); i++) {
            View view = getExitAdView(array.optJSONObject(i),RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            if (view != null) {
                curPage.addView(view);
                pages.put(array.optJSONObject(i));
            }
        }
        if (pages.length() == 0) {
            return null;
        }

        // One dot for each page that was actually added.
        buildDot(pages.length());

        RelativeLayout container = new RelativeLayout(mContext);

        container.addView(curPage, scrollLayoutParams);

        // A 50 px row pinned to the bottom, drawn over the pages.
        RelativeLayout.LayoutParams dotRowLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50);
        dotRowLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        container.addView(mDotViewGroupLayout, dotRowLayout);

        // Starts the first countdown; the dialog may not be visible yet when it is scheduled.
        setScrollTimer();
        return container;
    }

    /**
     * 构建小圆点控件
     */
    private void buildDot(int count) {
        mDotViewGroupLayout = new RelativeLayout(mContext);
        // These params are replaced when showScrollLayout adds the row with its own layout.
        LinearLayout.LayoutParams mRelativeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) mPaddingGap);
        mDotViewGroupLayout.setLayoutParams(mRelativeParams);

        // Dot size is half of mPaddingGap; e.g. a shorter edge of 1080 gives an item width of 216,
        // a gap of 54 and dots of 27 px.
        mDotView = new CustomIndicator.Builder(mContext).setCount(count).
                setMargin(4).
                setImageSrc(new BitmapDrawable(mContext.getResources(), Unit.getImageFromAssetsFile(mContext,
                                "dgp1.png")),
                        new BitmapDrawable(mContext.getResources(), Unit.getImageFromAssetsFile(mContext,
                                "dgp2.png"))).
                setImageWidth((int) mPaddingGap / 2, (int) mPaddingGap / 2).create();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                (int) mPaddingGap / 2);
        params.alignWithParent = true;
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mDotView.setLayoutParams(params);
        mDotView.setOrientation(LinearLayout.HORIZONTAL);
        mDotViewGroupLayout.addView(mDotView);
    }

    @SuppressWarnings("deprecation")
    private View getExitAdView(JSONObject jsonObject, int width, int height) {


        // No page is built without the bitmap; the caller then skips this ad.
        Bitmap bitmapImage = ApiClient.getBitmap(mContext, jsonObject.optString("advImageURL"));
        RelativeLayout layout = null;

        if (bitmapImage != null) {

            ImageView contentImg = new ImageView(mContext);
            contentImg.setScaleType(ImageView.ScaleType.FIT_XY);
            contentImg.setImageBitmap(bitmapImage);
            contentImg.setId(1789535533);


            // "exitAd" and "2" are the source and ad type sent with the click report.
            contentImg.setOnClickListener(new AdOnClickListener(mContext, jsonObject, "exitAd", "2"));

            RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(width,
                    height);
            contentLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

            layout = new RelativeLayout(mContext);

            // A 10 px right margin separates adjacent pages.
            contentLayout.setMargins(0, 0, 10, 0);
            layout.addView(contentImg, contentLayout);
        }


        return layout;

    }

    private void initScrollLayoutDialog() {
        WindowManager windowManager = (WindowManager) mContext.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        // The shorter screen edge drives all sizes, so portrait and landscape give the same
        // dimensions.
        mDisplayWidth = width > height ? height : width;

        mDisplayHeight = width > height ? width : height;
        mItemWidth = mDisplayWidth * 0.8 / 4;
        // Item width is 0.8/4 of the shorter edge and the gap a quarter of that.
        mPaddingGap = mItemWidth / 4;
    }

    /* 对退出按钮的监听回调 */
    public static abstract class LcWxExitListener {
        public abstract void onExit();

        public void onDismiss() {
        }

        public void onCancel() {
        }
    }


}
