/*
 * Shows a banner that cycles through a locally held list of ads. The list is loaded in init and
 * reloaded whenever the ready event fires. showAd runs on a background thread: it picks the next
 * ad in turn, downloads its image, reports the display and posts mUpdateResults to the UI thread.
 * It then schedules RefreshTimer, which calls showAd again. updateResultsInUi builds the ad view
 * and close button on first use and afterwards only swaps the image and the click data. Closing
 * the banner starts ShowTimer, which brings it back later, while window focus switches the refresh
 * cycle on and off.
 */
package com.velbetia.ad.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velbetia.ad.AdViewListener;
import com.velbetia.ad.WedoManager;
import com.velbetia.ad.WedoManagerCore;
import com.velbetia.ad.event.SimpleEventListener;
import com.velbetia.ad.net.ApiClient;
import com.velbetia.ad.utils.AdTimer;
import com.velbetia.ad.utils.Logger;
import com.velbetia.ad.utils.SdkUtils;
import com.velbetia.ad.window.Unit;

import java.util.EventObject;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 显示广告
 *
 */
@SuppressLint("NewApi")
public class AdView extends RelativeLayout implements AdViewListener {
    Context ctx;
    /**
     * Pending slide to the next ad; showAd and cancelTimer keep at most one scheduled at a time
     * through this field.
     */
    AdTimer timer;
    /**
     * Non-null while the banner is closed and waiting to reappear; in that state, focus changes
     * and ready events do not reshow it.
     */
    AdTimer showTimer;
    private View adView;
    private int screenWidth;
    private int screenHeight;
    /**
     * While false, showAd still shows one ad but schedules no next slide, and ShowTimer does not
     * bring the banner back.
     */
    public boolean autoRefresh = true;
    /**
     * Replaced when the ready event fires; showAd and readyListener touch it inside synchronized
     * blocks.
     */
    private JSONArray advData = new JSONArray();
    private JSONObject curData;
    /**
     * Index of the next ad to show; it wraps to 0 once it passes the end of the list.
     */
    private int curIndex = 0;
    /**
     * Created together with the first ad view and reused; each update only changes its
     * mJsonObject.
     */
    private AdOnClickListener listener;

    public AdView(Context context) {
        super(context);
        ctx = context;
        init(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init registers it from the start; after a detach it is registered again, once.
        WedoManager.removeWedoReadyEventListener(readyListener);
        WedoManager.addWedoReadyEventListener(readyListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregister and stop both timers so nothing calls back into a view that is no longer
        // attached; attaching again registers it again.
        WedoManager.removeWedoReadyEventListener(readyListener);
        cancelTimer();
        cancelShowTimer();
    }

    private void init(Context context) {
        try {
            // Registered from construction, so a ready event can reload the list even before the
            // view is attached.
            WedoManager.addWedoReadyEventListener(readyListener);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            // Without upload info the list stays empty and showAd returns at once; any failure
            // here is logged and leaves the list as it was.
            if (WedoManagerCore.isUploadInfo) {
                advData = SdkUtils.getAdvData(1);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus stops the slide cycle; regaining it shows an ad at once unless the banner
        // is closed and waiting on showTimer.
        if (!hasFocus) {
            autoRefresh = false;
            cancelTimer();
        } else {
            autoRefresh = true;
            if (showTimer == null) {
                showAd();
            }
        }
    }

    @Override
    public void getDisplayAdResponse(View view) {
        // An externally supplied view becomes the banner, so updateResultsInUi skips building its
        // own view and only updates the image and click data.
        adView = view;

        post(mUpdateResults);
    }

    @Override
    public void getDisplayAdResponseFailed(String error) {
        // A failed response still redraws with the current curData.
        post(mUpdateResults);
    }

    private SimpleEventListener readyListener = new SimpleEventListener() {
        @Override
        public <E extends EventObject> void eventCallback(E evt) {
            try {

                // The new list replaces the old one; curIndex is kept and wraps to 0 in showAd if
                // it is now past the end.
                synchronized (advData) {
                    advData = SdkUtils.getAdvData(1);
                }
                if (showTimer == null) {
                    // Children are removed later on the UI thread, while adView is cleared now so
                    // the next update builds a fresh view; the focus call then restarts the cycle
                    // only if the view is visible.
                    post(removeUi);
                    adView = null;
                    AdView.this.onWindowFocusChanged(getVisibility() == View.VISIBLE);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

    };

    private void updateResultsInUi() {
        try {
            String image_url = curData.optString("advImageURL");
            // Read from the local cache that showAd filled before posting this update.
            Bitmap bitmapImage = ApiClient.getBitmapFromLocal(getContext(), image_url);
            if (adView == null) {
                adView = new View(getContext());
                ViewGroup.LayoutParams layout;
                if (bitmapImage == null) {
                    // With no cached image the view falls back to wrap-content width and 50 px
                    // height; the layout.width > 0 check below then skips the scaling.
                    layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50);
                } else {
                    layout = new ViewGroup.LayoutParams(bitmapImage.getWidth(), bitmapImage.getHeight());
                }


                // In landscape the image is widened to the full screen width only if it is wider
                // than the screen height. In portrait a cached image always fills the width with its
                // height kept in proportion, e.g. 640x100 on a 1080-wide screen gives 1080x168.
                if(screenWidth > screenHeight){

                    int drawWidth =  screenHeight ;
                    if(layout.width > drawWidth ) {
                        int ad_width = screenWidth;
                        // Example: on a 1920x1080 landscape screen a 1200x200 image is wider than
                        // 1080, so it becomes 1920 wide and 200*1920/1200 = 320 high.
                        int ad_height = layout.height * ad_width / layout.width;
                        layout.width = ad_width;
                        layout.height = ad_height;
                    }
                } else if (layout.width > 0) {
                    int ad_width = screenWidth;
                    int ad_height = layout.height * ad_width / layout.width;
                    layout.width = ad_width;
                    layout.height = ad_height;
                }

                adView.setLayoutParams(layout);
                // RelativeLayout params replace the plain ones so that the view can be centred
                // horizontally in this layout.
                RelativeLayout.LayoutParams rlayout = new RelativeLayout.LayoutParams(layout.width, layout.height);
                rlayout.bottomMargin = 0;
                rlayout.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);

                // Narrows the banner's own width to the ad's width so the banner fits the image.
                getLayoutParams().width = layout.width;
                adView.setLayoutParams(rlayout);

                // "banner" and "1" are the source and ad type sent with the click report.
                listener = new AdOnClickListener(ctx, curData, "banner", "1");
                adView.setOnClickListener(listener);
                addView(adView);
                // Added after adView so that the button is drawn on top of the ad.
                addCloseBtn();
            }

            // Runs on every update, so each later slide only swaps the ad data and image into the
            // existing view.
            listener.mJsonObject = curData;
            adView.setBackgroundDrawable(new BitmapDrawable(bitmapImage));
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("deprecation")
    private void addCloseBtn() {
        ImageView closeImg = new ImageView(getContext());
        closeImg.setDrawingCacheEnabled(true);
        Drawable drawable = new BitmapDrawable(getContext().getResources(),
                Unit.getImageFromAssetsFile(getContext(), "close_button.png"));
        // Chooses the deprecated setter on platforms below Jelly Bean, where setBackground is not
        // available.
        if (Unit.THIS_SDK < Build.VERSION_CODES.JELLY_BEAN) {
            closeImg.setBackgroundDrawable(drawable);
        } else {
            closeImg.setBackground(drawable);
        }

        LayoutParams closeImgLayout;
        if (screenWidth < 350) {
            closeImgLayout = new LayoutParams(30, 30);
        } else if (screenWidth < 500) {
            closeImgLayout = new LayoutParams(45, 45);
        } else {
            // Screens at least 500 px wide get a square button of one twelfth of the width, e.g.
            // 1080 gives 90 px.
            int side = screenWidth / 12;
            closeImgLayout = new LayoutParams(side, side);
        }

        closeImgLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, adView.getId());
        closeImgLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, adView.getId());
        closeImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing clears the banner and its refresh cycle, and starts ShowTimer; adView is
                // set to null so the banner is rebuilt when it reappears.
                removeAllViews();
                adView = null;
                cancelTimer();
                startTimer();
            }
        });
        addView(closeImg, closeImgLayout);
    }

    private void showView() {
        // Called by ShowTimer; while the window lacks focus the banner stays hidden.
        if (autoRefresh) {
            showAd();
        }
    }

    private void cancelShowTimer() {
        if (showTimer != null) {
            showTimer.cancel();
            showTimer = null;
        }
    }

    private void startTimer() {

        long showInterval = WedoManager.getRemoteConfig().getLong("bannerShowInterval");
        if (showInterval <= 0) {
            // A zero or negative remote value falls back to 7200 seconds; the delay is then
            // converted to milliseconds.
            showInterval = 7200L;
        }

        showTimer = AdTimer.schedule(new ShowTimer(), showInterval * 1000L);
    }


    /**
     * 向服务器获取广告信息，显示到页面上面
     */
    public synchronized void showAd() {

        // Nothing to show without ads or without upload info, so no thread or timer is started.
        if (advData == null || advData.length() == 0 || !WedoManagerCore.isUploadInfo) {
            return;
        }

        // Runs on a daemon thread because it downloads the image, and the daemon flag keeps it
        // from holding the process open; the UI change goes through post.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    synchronized (advData) {
                        // Cycles in order: with three ads the indexes go 0, 1, 2, then back to 0.
                        if (curIndex >= advData.length()) {
                            curIndex = 0;
                        }

                        curData = advData.getJSONObject(curIndex++);
                        String imgUrl = curData.optString("advImageURL");
                        // The download happens before the UI update is posted, so
                        // updateResultsInUi can find the bitmap in the local cache.
                        ApiClient.downloadBitmap(getContext(), imgUrl);
                        String advertiseId = curData.optString("id");
                        jsonObject.put("advID", advertiseId);
                        jsonObject.put("from", "banner");
                        jsonObject.put("advType", 1);
                    }
                    SdkUtils.adDisplayed(jsonObject);
                    post(mUpdateResults);
                    if (autoRefresh) {
                        // Clears both timers first so that only one slide is ever pending and a
                        // closed-banner wait is ended.
                        cancelShowTimer();
                        cancelTimer();
                        long slideInterval = WedoManager.getRemoteConfig().getLong("bannerSlideInterval");
                        if (slideInterval <= 0) {
                            // A zero or negative remote value falls back to 20 seconds, scheduled
                            // as 20000 ms.
                            slideInterval = 20L;
                        }
                        timer = AdTimer.schedule(new RefreshTimer(), slideInterval * 1000L);

                    }
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }

            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private class RefreshTimer extends TimerTask {

        @Override
        public void run() {
            Logger.i("displayad", "refreshing banner ad...now");
            // Each tick starts a new showAd thread, which in turn schedules the following tick
            // while autoRefresh holds.
            showAd();
        }
    }

    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            try {
                // Exceptions are logged here because this runs on the UI thread through post.
                updateResultsInUi();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
    };

    final Runnable removeUi = new Runnable() {
        public void run() {
            removeAllViews();
        }
    };

    private class ShowTimer extends TimerTask {
        @Override
        public void run() {
            showView();
        }
    }
}
