/*
 * Shows a draggable floating badge that opens the interstitial ad when tapped. The constructor
 * starts a background thread that keeps only the ad records whose images are already cached, and
 * starts downloads for the rest. If any records remain, it posts to the Handler created with the
 * view, which builds the background, the count badge and the pWindow popup, then notifies the
 * listener. show() and hide() need that build step first, because pop and windowManager are set
 * only in initView. Touches drag the popup, snap it to the nearer side edge on release, and treat
 * a small movement as a tap.
 */
package com.velbetia.ad.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velbetia.ad.WedoManager;
import com.velbetia.ad.net.ApiClient;
import com.velbetia.ad.utils.SdkUtils;
import com.velbetia.ad.window.NineWindow;
import com.velbetia.ad.window.Unit;
import com.velbetia.ad.window.pWindow;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FloatView extends RelativeLayout {
	private float mTouchX;
	private float mTouchY;
	/**
	 * Raw screen coordinates of the latest touch, passed to pop.update; on a drag release x is
	 * replaced by 0 or screenWidth.
	 */
	private float x;
	private float y = 0;
	/**
	 * Raw position at ACTION_DOWN, used to measure how far the finger has moved.
	 */
	private int startX;
	private int startY;

	private View.OnClickListener mClickListener;
	/**
	 * Pixel threshold: a release within 15 px on both axes counts as a tap, and a move drags only
	 * once the vertical distance passes 15 px.
	 */
	private int controlledSpace = 15;

	private static FloatView floatView;
	/**
	 * Makes repeated show() or hide() calls do nothing.
	 */
	private boolean isShow = false;

	private WindowManager windowManager;
	// 屏幕高宽
	private int screenWidth;
	private int screenHeight;
	private pWindow pop;
	private NineWindow dNineWindow = null;
	private Activity context;
	private AdShowListener mAdShowListener;
	
	/**
	 * Filled by loadData on the background thread and read by floatIcon after the post, so the
	 * post orders the write before the read.
	 */
	JSONArray interstitialArray = new JSONArray();

	private Handler mHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	public FloatView(Activity c, AdShowListener showListener) {
		super(c);
		context = c;

		mAdShowListener = showListener;
		
		Thread t = new Thread() {
			public void run() {
				loadData();
				
				// When no image is cached, nothing is posted: the view stays unbuilt and the
				// listener is never called.
				if(interstitialArray.length() > 0){
					mHandler.post(mUpdateResults);
				}
			}

		};
		t.start();
	}

	private void updateResultsInUi() {
		initView();
		// Called after initView, so the listener runs once the view and popup exist.
		mAdShowListener.onComplete(null);
	}

	private void initView() {
		windowManager = context.getWindowManager();
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();

		Drawable drawable = new BitmapDrawable(getResources(),
				Unit.getImageFromAssetsFile(context, "dglogo1.png"));
		// setBackground exists only from API 16, so older systems use setBackgroundDrawable.
		if (Unit.THIS_SDK < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(drawable);
		} else {
			setBackground(drawable);
		}
		
		// 广告条数角标
		floatIcon();

		// 浮窗展开创建
		pop = new pWindow(this, (screenWidth <= screenHeight ? screenWidth : screenHeight) / 9,
				(screenWidth <= screenHeight ? screenWidth : screenHeight) / 9);

		// This goes through the override below into mClickListener, so the click fires from
		// onTouchEvent's ACTION_UP, not from View's own handling. The override also makes the view
		// clickable, so that the whole touch reaches onTouchEvent.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WedoManager.showInterstitialAd(context, false);
			}
		});
	}

	/**
	 * Records whose image is not cached yet are left out for this view and only start a download.
	 * An exception stops the loop, keeping whatever was added before it.
	 */
	private void loadData() {
		try {
			JSONArray interstitialAllData = SdkUtils.getAdvData(2);
			for (int i = 0; i < interstitialAllData.length(); i++) {
				JSONObject jsonObject = interstitialAllData.optJSONObject(i);
				if(jsonObject != null){
					final String advImageURL = jsonObject.optString("advImageURL");
					if(!TextUtils.isEmpty(advImageURL) && ApiClient.checkBitmap(context, advImageURL)){
						interstitialArray.put(jsonObject);
					}else if(!TextUtils.isEmpty(advImageURL)){
						Thread t = new Thread() {
						public void run() {
							ApiClient.downloadBitmap(context, advImageURL);
						}};
						t.start();
					}
				}
			}
		}catch (Exception e) {
		}
	}

	private void floatIcon() {
		int adCount = interstitialArray.length();

		if (adCount != 0) {
			ImageView image = new ImageView(context);
			// The badge side is a third of the popup side, for example 1080 / 9 / 3 = 40 px,
			// pinned to the top right.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(screenWidth <= screenHeight ? screenWidth : screenHeight) / 9 / 3,
					(screenWidth <= screenHeight ? screenWidth : screenHeight) / 9 / 3);
			params.alignWithParent = true;
			params.addRule(ALIGN_PARENT_RIGHT);
			params.addRule(ALIGN_PARENT_TOP);
			image.setLayoutParams(params);

			Bitmap badgeBackground = Unit.getImageFromAssetsFile(context, "qqnbg.png");

			if (Unit.THIS_SDK < Build.VERSION_CODES.JELLY_BEAN) {
				image.setBackgroundDrawable(new BitmapDrawable(getResources(),
						adCountBitmap(badgeBackground, adCount)));
			} else {
				image.setBackground(new BitmapDrawable(getResources(),
						adCountBitmap(badgeBackground, adCount)));
			}

			addView(image);
		}
	}

	// 显示广告条数图标
	private Bitmap adCountBitmap(Bitmap icon, int adCount) {
		// The canvas is a square of the icon's height, and the icon is stretched into it. A 60 px
		// tall icon gives text size 50.
		Bitmap countIcon=Bitmap.createBitmap(icon.getHeight(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(countIcon);
		Paint iconPaint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		iconPaint.setDither(true);
		iconPaint.setFilterBitmap(true);
		Rect src=new Rect(0, 0, icon.getWidth(), icon.getHeight());
		Rect dst=new Rect(0, 0, icon.getHeight(), icon.getHeight());
		canvas.drawBitmap(icon, src, dst, iconPaint);

		Paint countPaint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		countPaint.setColor(Color.WHITE);
		countPaint.setTextSize(icon.getHeight()*5/6);
		countPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// Centers the count using its measured width. The baseline is the center minus half of
		// (descent + ascent); ascent is negative, so this moves the text down to sit vertically
		// centered.
		int xPos = (canvas.getWidth() - (int) countPaint.measureText(String.valueOf(adCount))) / 2;
		int yPos = (int) (canvas.getHeight() / 2 - (countPaint.descent() + countPaint.ascent()) / 2);
		canvas.drawText(String.valueOf(adCount), xPos, yPos, countPaint);

		return countIcon;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Uses raw coordinates because the popup is placed in screen space, and getX would be
		// relative to the moving view.
		x = event.getRawX();
		y = event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchX = event.getX();
			mTouchY = event.getY();
			startX = (int) event.getRawX();
			startY = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only vertical distance starts a drag, so a purely horizontal move only updates the
			// position on release.
			if (Math.abs(y - startY) > controlledSpace) {
				updateViewPosition();
			}
			break;

		case MotionEvent.ACTION_UP:
			if (Math.abs(x - startX) < controlledSpace
					&& Math.abs(y - startY) < controlledSpace) {
				if (mClickListener != null) {
					mClickListener.onClick(this);
				}
			} else {
				// Snaps to the nearer side edge while keeping y: with screenWidth 1080, releasing
				// at x 600 moves the popup to x 1080.
				if (x <= screenWidth / 2) {
					x = 0;
				} else {
					x = screenWidth;
				}
				updateViewPosition();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	public void hide() {
		if (isShow) {
			if (dNineWindow != null) {
				dNineWindow.dismiss();
				dNineWindow = null;
			}

			pop.dismiss();
			isShow = false;
		}
	}

	public void show() {
		if (!isShow) {
			// Opens at the left edge, halfway down the display.
			pop.showLocation(Gravity.NO_GRAVITY, 0,
					windowManager.getDefaultDisplay().getHeight() / 2);
			isShow = true;
		}
	}

	/**
	 * 设置点击事件
	 * 
	 * @param l
	 */
	public void setOnClickListener(View.OnClickListener l) {
		mClickListener = l;
		setClickable(true);
	}

	private void updateViewPosition() {
		pop.update((int) x, (int) y, -1, -1);
	}
}
