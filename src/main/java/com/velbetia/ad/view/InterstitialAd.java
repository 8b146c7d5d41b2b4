/*
 * Shows interstitial ads in a dialog, in one of two forms. The theme constructor builds a paged
 * carousel from the cached type-2 records and starts downloads for the others. It reports each
 * page shown and advances pages on a timer. The size constructor shows one full-screen type-4 ad,
 * chosen in rotation through the static curFullPage, with a close button that appears after a
 * delay. Both build the content first and then post show() to the main-looper Handler. dismiss()
 * stops the slide timer.
 */
package com.velbetia.ad.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velbetia.ad.WedoManager;
import com.velbetia.ad.net.ApiClient;
import com.velbetia.ad.utils.AdTimer;
import com.velbetia.ad.utils.Logger;
import com.velbetia.ad.utils.SdkUtils;
import com.velbetia.ad.window.CustomIndicator;
import com.velbetia.ad.window.ScrollLayout;
import com.velbetia.ad.window.Unit;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class InterstitialAd extends Dialog {
	private double mPaddingGap;
	private double mItemWidth;
	private ScrollLayout curPage;
	private Context mContext;
	private CustomIndicator mDotView;
	private RelativeLayout mDotViewGroupLayout;

	private int mDisplayWidth;
	private int mDisplayHeight;
	
	private long slideInterval;
	
	/**
	 * Bound to the main looper, so show() and view changes run on the UI thread whatever thread
	 * posts them.
	 */
	final static Handler mHandler = new Handler(Looper.getMainLooper());
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			show();
		}
	};

	/**
	 * Static rotation index shared by all instances: each full-screen dialog takes the next
	 * record.
	 */
	static int curFullPage = 0;

	private AdTimer scrollTimer;
	private long fullSlideInterval;
	
	public InterstitialAd(Context context, int theme) {

		super(context, theme);
		mContext = context;
		
		// Used as seconds, since setScrollTimer multiplies it by 1000. Any value of zero or below
		// becomes 20.
		slideInterval = WedoManager.getRemoteConfig().getLong("intersitialSlideInterval");
		if(slideInterval <= 0){
			slideInterval = 20;
		}

		try {// 插屏广告数据
			final JSONArray interstitialArray = new JSONArray();
			final JSONArray interstitialAllData = SdkUtils.getAdvData(2);
			for (int i = 0; i < interstitialAllData.length(); i++) {
				final JSONObject jsonObject = interstitialAllData.optJSONObject(i);
				if(jsonObject != null){
					final String advImageURL = jsonObject.optString("advImageURL");
					if(!TextUtils.isEmpty(advImageURL) && ApiClient.checkBitmap(context, advImageURL)){
						interstitialArray.put(jsonObject);
					}else if(!TextUtils.isEmpty(advImageURL)){
						Thread t = new Thread() {
						public void run() {
							ApiClient.downloadBitmap(mContext, advImageURL);
						}};
						// Daemon threads, so pending downloads do not keep the process's JVM
						// alive.
						t.setDaemon(true);
						t.start();
					}
				}
			}
			
			// If no image is cached, the dialog is never shown.
			if (interstitialArray.length() > 0) {
				showScrollLayout(interstitialArray);
				mHandler.post(mUpdateResults);
			}
		} catch (Exception e) {
		}
	}

	public InterstitialAd(Context context, int width, int height) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// The cast requires an Activity context; it sits outside the try, so any other context
		// throws here.
		this.setOwnerActivity((Activity) context);
		mContext = context;
		
		fullSlideInterval = WedoManager.getRemoteConfig().getLong("fullscreenSlideInterval");
		if(fullSlideInterval <= 0){
			fullSlideInterval = 20;
		}
		try {// 全屏广告数据

			final JSONArray array = SdkUtils.getAdvData(4);
			if (array == null || array.length() == 0) {
				this.dismiss();
			}

			// Wraps the rotation: with 3 records and curFullPage 3, index 0 is shown and
			// curFullPage becomes 1.
			if (curFullPage >= array.length()) {
				curFullPage = 0;
			}

			JSONObject jsonObject = array.optJSONObject(curFullPage++);
			if(jsonObject != null){
				final String advImageURL = jsonObject.optString("advImageURL");
				// An uncached image starts a download and returns without content or show(). The
				// index has already advanced, so the next dialog tries the next record.
				if(TextUtils.isEmpty(advImageURL) || !ApiClient.checkBitmap(context, advImageURL)){
					Thread t = new Thread() {
					public void run() {
						ApiClient.downloadBitmap(mContext, advImageURL);
					}};
					t.setDaemon(true);
					t.start();
					return;
				}
			}

			Bitmap bitmapImage = ApiClient.getBitmapFromLocal(mContext,
					jsonObject.optString("advImageURL"));
			if (bitmapImage != null) {// 不为空时才显示
				ImageView contentImg = new ImageView(this.getContext());

				contentImg.setImageBitmap(bitmapImage);

				// A fixed id lets the close button's ALIGN_TOP and ALIGN_RIGHT rules refer to the
				// image.
				contentImg.setId(1789535533);
				contentImg.setScaleType(ImageView.ScaleType.FIT_XY);
				contentImg
						.setOnClickListener(new AdOnClickListener(mContext,
								jsonObject, "fullscreen", "4"));

				RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(
						width, height);

				final RelativeLayout.LayoutParams closeImgLayout;
				DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
				int screenWidth = dm.widthPixels;
				int screenHeight = dm.heightPixels;

				// Sizes the close button from the shorter side: under 350 gives 30 px, under 500
				// gives 45 px, and otherwise a twelfth of it, so 1080 gives 90 px.
				if (screenWidth > screenHeight) {
					screenWidth = screenHeight;
				}

				if (screenWidth < 350) {
					closeImgLayout = new RelativeLayout.LayoutParams(30, 30);
				} else if (screenWidth < 500) {
					closeImgLayout = new RelativeLayout.LayoutParams(45, 45);
				} else {
					int side = screenWidth / 12;
					closeImgLayout = new RelativeLayout.LayoutParams(side,
							side);
				}

				closeImgLayout.addRule(RelativeLayout.ALIGN_TOP,
						contentImg.getId());
				closeImgLayout.addRule(RelativeLayout.ALIGN_RIGHT,
						contentImg.getId());

				final ImageView closeImg = new ImageView(getContext());
				final Drawable drawable = new BitmapDrawable(getContext()
						.getResources(), Unit.getImageFromAssetsFile(getContext(),
						"close_button.png"));
				if (Unit.THIS_SDK < Build.VERSION_CODES.JELLY_BEAN) {
					closeImg.setBackgroundDrawable(drawable);
				} else {
					closeImg.setBackground(drawable);
				}
				closeImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

				RelativeLayout container = new RelativeLayout(getContext());
				container.addView(contentImg, contentLayout);
				container.addView(closeImg, closeImgLayout);

				setContentView(container);

				// The close button stays hidden for 2000 ms. The timer thread posts the change to
				// the main Handler and then cancels itself.
				closeImg.setVisibility(View.GONE);
				final Timer closeTimer = new Timer();
				closeTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						mHandler.post(new Runnable() {
							public void run() {
								closeImg.setVisibility(View.VISIBLE);
							}
						});
						closeTimer.cancel();
					}
				}, 2000);

				mHandler.post(mUpdateResults);

				// Adds the id, source and type fields to the record before it is reported as
				// displayed.
				jsonObject.put("advID", jsonObject.optString("id"));
				jsonObject.put("from", "fullscreen");
				jsonObject.put("advType", 4);
				SdkUtils.adDisplayed(jsonObject);
			}
		} catch (Exception e) {
			Logger.e("无全屏数据，暂时无法显示全屏广告");
		}
	}

	@Override
	public void dismiss() {
		// Cancels the slide timer after closing, so no page advance runs on a dismissed dialog.
		super.dismiss();

		if (mDotView != null) {
			mDotView.destroyDrawingCache();
		}

		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
	}

	/**
	 * Keeps at most one pending advance by cancelling the previous timer. When it fires, it moves
	 * to the next page, wrapping by modulo: with 3 pages, page 2 goes to 0. OnViewChange calls
	 * this after each change, which restarts the countdown.
	 */
	private void setScrollTimer() {
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
		scrollTimer = AdTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						if (curPage != null) {
							int page = curPage.getCurScreen();
							page++;
							curPage.setToScreen(page % curPage.getChildCount());
						}
					}
				});
			}
		}, slideInterval * 1000);

	}

	/**
	 * Needs initScrollLayoutDialog to run first, because mPaddingGap, which is used for the margin
	 * and the dots, is computed there.
	 */
	public void showScrollLayout(final JSONArray array) {
		if (array == null || array.length() == 0) {
			Logger.e("暂无插屏数据，无法显示");
			return;
		}

		initScrollLayoutDialog();

		curPage = new ScrollLayout(getContext());

		LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		scrollLayoutParams.setMargins(0, (int) (mPaddingGap / 4), 0, 0);

		curPage.SetOnViewChangeListener(new ScrollLayout.OnViewChangeListener() {
			@Override
			public void OnViewChange(int page) {

				if (mDotView != null) {
					mDotView.setCurrentPosition(page);
				}
				try {
					// Uses the page number as an index into the record array to report that ad as
					// displayed.
					JSONObject jsonObj = array.getJSONObject(page);

					jsonObj.put("advID", jsonObj.optString("id"));
					jsonObj.put("from", "interstitial");
					jsonObj.put("advType", 2);
					SdkUtils.adDisplayed(jsonObj);
				} catch (Exception e) {
				}

				setScrollTimer();
			}
		});
		buildDot(array.length());

		RelativeLayout container = new RelativeLayout(getContext());

		container.addView(curPage, scrollLayoutParams);
		setContentView(container);

		RelativeLayout.LayoutParams dotRowLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 50);
		dotRowLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		container.addView(mDotViewGroupLayout, dotRowLayout);
		for (int i = 0; i < array.length(); i++) {
			View view = getInterstitialAdView(array.optJSONObject(i),
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (view != null) {
				curPage.addView(view);
			}
		}

		try {
			// The first page gets no change event, so it is reported here.
			JSONObject jsonObj = array.getJSONObject(0);

			jsonObj.put("advID", jsonObj.optString("id"));
			jsonObj.put("from", "interstitial");
			jsonObj.put("advType", 2);
			SdkUtils.adDisplayed(jsonObj);
		} catch (Exception e) {
		}
		
		setScrollTimer();
	}

	private void setLayout(double width, double height) {
		this.getWindow().setLayout((int) width, (int) height);
	}

	/**
	 * Width is 0.8 of the shorter side. The height sum reduces to width * 387/320, so a 1080 side
	 * gives 864 x 1044. The longer-side value first put in height is overwritten.
	 */
	private void setupWindowParams() {
		WindowManager wManager = this.getWindow().getWindowManager();
		int W = wManager.getDefaultDisplay().getWidth();
		int H = wManager.getDefaultDisplay().getHeight();
		double width = W <= H ? W : H;
		double height = W < H ? H : W;

		width = width * 0.8;

		height = width + width / 4 - width / 4 / 4 + width / 4 / 2 - width / 4
				/ 10 - width / 4 / 4 - width / 4 / 4 + width / 4 / 16
				- width / 4 / 4 / 2;

		setLayout(width, height);
	}

	/**
	 * Dots are half of mPaddingGap square: a 1080 shorter side gives a gap of 54 and dots of 27
	 * px.
	 */
	private void buildDot(int count) {
		mDotViewGroupLayout = new RelativeLayout(getContext());

		LinearLayout.LayoutParams mRelativeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) mPaddingGap);
		mDotViewGroupLayout.setLayoutParams(mRelativeParams);

		mDotView = new CustomIndicator.Builder(getContext()).setCount(count).setMargin(4)
				.setImageSrc(new BitmapDrawable(getContext().getResources(), Unit.getImageFromAssetsFile(getContext(), "dgp1.png")),
						new BitmapDrawable(getContext().getResources(), Unit.getImageFromAssetsFile(getContext(), "dgp2.png")))
				.setImageWidth((int) mPaddingGap / 2, (int) mPaddingGap / 2).create();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) mPaddingGap / 2);
		params.alignWithParent = true;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mDotView.setLayoutParams(params);
		mDotView.setOrientation(LinearLayout.HORIZONTAL);

		mDotViewGroupLayout.addView(mDotView);

	}

	/**
	 * Returns null when the image is not cached locally. The width and height arguments are only
	 * the starting layout, because both branches below replace it.
	 */
	private View getInterstitialAdView(JSONObject jsonObject, int width, int height) {

		Bitmap bitmapImage = ApiClient.getBitmapFromLocal(mContext, jsonObject.optString("advImageURL"));

		if (bitmapImage != null) {// 不为空时才显示
			BitmapDrawable bmd = new BitmapDrawable(bitmapImage);
			ImageView contentImg = new ImageView(this.getContext());

			contentImg.setDrawingCacheEnabled(true);

			contentImg.setImageDrawable(bmd);

			contentImg.setId(1789535533);

			contentImg.setOnClickListener(new AdOnClickListener(mContext, jsonObject, "interstitial", "2"));

			RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(width, height);

			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;

			if (screenWidth > screenHeight) {
				screenWidth = screenHeight;
			}

			// Both branches keep the image's aspect ratio at 4/5 of the shorter side, or 7/10
			// above 690 px. For example, a 600x900 image on a 1080 side becomes 756 x 1134.
			if (bitmapImage.getHeight() >= bitmapImage.getWidth()) {
				contentLayout = new RelativeLayout.LayoutParams(screenWidth * 4 / 5,
						bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 4 / 5);

				if (screenWidth > 690) {
					contentLayout = new RelativeLayout.LayoutParams(screenWidth * 7 / 10,
							bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 7 / 10);
				}

			} else {
				contentLayout = new RelativeLayout.LayoutParams(screenWidth * 4 / 5,
						bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 4 / 5);

				if (screenWidth > 690) {
					contentLayout = new RelativeLayout.LayoutParams(screenWidth * 7 / 10,
							bitmapImage.getHeight() * screenWidth / bitmapImage.getWidth() * 7 / 10);
				}

			}
			contentLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

			final RelativeLayout.LayoutParams closeImgLayout;

			if (screenWidth < 350) {
				closeImgLayout = new RelativeLayout.LayoutParams(30, 30);
			} else if (screenWidth < 500) {
				closeImgLayout = new RelativeLayout.LayoutParams(45, 45);
			} else {
				int side = screenWidth / 12;
				closeImgLayout = new RelativeLayout.LayoutParams(side, side);
			}

			closeImgLayout.addRule(RelativeLayout.ALIGN_TOP, contentImg.getId());
			closeImgLayout.addRule(RelativeLayout.ALIGN_RIGHT, contentImg.getId());

			ImageView closeImg = new ImageView(getContext());

			closeImg.setDrawingCacheEnabled(true);
			Drawable drawable = new BitmapDrawable(getContext().getResources(),
					Unit.getImageFromAssetsFile(getContext(), "close_button.png"));
			if (Unit.THIS_SDK < Build.VERSION_CODES.JELLY_BEAN) {
				closeImg.setBackgroundDrawable(drawable);
			} else {
				closeImg.setBackground(drawable);
			}
			closeImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			RelativeLayout layout = new RelativeLayout(getContext());
			contentLayout.setMargins(0, 0, 10, 0);
			layout.addView(contentImg, contentLayout);
			layout.addView(closeImg, closeImgLayout);
			return layout;
		}

		return null;
	}

	/**
	 * Works from the shorter side: 1080 gives mItemWidth 1080 * 0.8 / 4 = 216 and mPaddingGap 54.
	 * It then sizes the window.
	 */
	private void initScrollLayoutDialog() {

		WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		int width = windowManager.getDefaultDisplay().getWidth();
		int height = windowManager.getDefaultDisplay().getHeight();
		mDisplayWidth = (width <= height ? width : height);
		mDisplayHeight = (width < height ? height : width);

		mItemWidth = mDisplayWidth * 0.8 / 4.0;
		mPaddingGap = mItemWidth / 4;

		setupWindowParams();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
