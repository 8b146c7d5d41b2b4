/*
 * Builds a vertical panel sized from the screen's shorter side, made of four sections: a title bar
 * with a close image, a two-pixel divider, a horizontally paged ScrollLayout with three pages, and
 * a centred row of indicator dots. The constructor derives mItemWidth and mPaddingGap first, and
 * build() then sizes every section from those two values. Those values must therefore exist before
 * build() runs. When ScrollLayout changes page it reports the new index through a listener, which
 * moves the CustomIndicator selection. The background is a generated bitmap whose coloured top
 * band matches the title bar height, and getClose exposes the close view so a caller can attach a
 * click handler.
 */
package com.velbetia.ad.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 
 * 内容窗口
 * 包括：标题栏、标题线、内容页、底部指示点
 * 
 */
public class ContentWindow extends LinearLayout {
	
	/**
	 * Returned by getClose; it has no click behaviour of its own beyond being clickable.
	 */
	private ImageView mViewClose;
	private View mLineView;
	private TextView mTextView;
	private CustomIndicator mDotView;
	private RelativeLayout panelView;
	private RelativeLayout mDotViewGroupLayout;
	private LinearLayout mContentView;
	/**
	 * Holds the three pages built in buildGrid; its change listener drives mDotView.
	 */
	private ScrollLayout curPage;
	/**
	 * A quarter of mItemWidth. It sets margins, paddings and the dot row height.
	 */
	private double mPaddingGap;
	/**
	 * A quarter of 80% of the shorter screen side. Every other size in this class is derived from
	 * it.
	 */
	private double mItemWidth;

	private int mDisplayWidth = 0;
	private Context mContext;
	private Bitmap mBitmap;
	
	public ContentWindow(Context context) {
        super(context);
        mContext = context;
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // Using the shorter side gives the same panel size in portrait and landscape, e.g.
        // 1080x1920 and 1920x1080 both give 1080.
        mDisplayWidth = width <= height ? width : height;
        // Example: 1080 gives mItemWidth 1080*0.8/4 = 216 and mPaddingGap 54.
        mItemWidth = mDisplayWidth*0.8/4;
        mPaddingGap = mItemWidth / 4.0;
		build();
    }
 
	/**
	 * 
	 * 创建标题面板
	 * 标题文字索引
	 * 关闭按钮索引
	 */
	
	private void buildPanel(){
		panelView = new RelativeLayout(mContext);
		// Panel height is 0.6 of an item, 129 px in the example; getRoundedCornerBitmap paints its
		// coloured band to this same height so it sits behind the title.
		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(mItemWidth*6.0/10));
		panelView.setId(0xAA7014);
		mParams.setMargins((int)mPaddingGap,0,(int)mPaddingGap,0);
		panelView.setLayoutParams(mParams);
		panelView.setPadding(0, 0, (int)mPaddingGap/2, 0);
		buildTitle();
		buildClose();
		panelView.addView(mTextView);
		panelView.addView(mViewClose);
	}

	private void buildTitle(){
		mTextView = new TextView(mContext);
		// The title spans two item widths, 432 px in the example.
		RelativeLayout.LayoutParams mRelativeParams = new RelativeLayout.LayoutParams((int)(mItemWidth+mItemWidth), LinearLayout.LayoutParams.FILL_PARENT);
		mTextView.setGravity(Gravity.CENTER_VERTICAL);
		mTextView.setLayoutParams(mRelativeParams);
		mTextView.setPadding((int)mPaddingGap/2, 0, (int)mPaddingGap/2, 0);
		mTextView.setText("精品应用推荐");
		mTextView.setTextColor(0xff671515);
		// The cast binds before the division, so the size is an integer: (int)(432 - 54)/6 = 378/6
		// = 63 px.
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,(int)(mItemWidth*2-mPaddingGap)/6);
	}
	
	@SuppressLint("NewApi")
	private void buildClose(){
		mViewClose = new ImageView(mContext);
		// Square of half an item, 108 px in the example, pinned to the right edge and vertically
		// centred.
		RelativeLayout.LayoutParams mRelativeParams = new RelativeLayout.LayoutParams((int)mItemWidth/2, (int)mItemWidth/2);
		mRelativeParams.alignWithParent = true;
		mRelativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mRelativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mViewClose.setLayoutParams(mRelativeParams);
		Drawable drawable = new BitmapDrawable(getResources(), Unit.getImageFromAssetsFile(mContext, Unit.CLOSEBUTTON));
		// setBackground exists only from JELLY_BEAN; older versions need setBackgroundDrawable.
		if(Unit.THIS_SDK < Build.VERSION_CODES.JELLY_BEAN){
			mViewClose.setBackgroundDrawable(drawable);
		}else{
			mViewClose.setBackground(drawable);
		}
		mViewClose.setClickable(true);
	}

	/**
	 * 
	 * 获取关闭按钮，添加点击按钮事件
	 */
	
	public View getClose(){
		return mViewClose;
	}
	
	private void buildLine(){
		mLineView = new View(mContext);
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2);
		mLineView.setLayoutParams(mParams);
		mLineView.setBackgroundColor(0xfff56861);
	}
	
	private void buildGrid(){
		mContentView = new LinearLayout(mContext);
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
		mContentView.setLayoutParams(mParams);
		mContentView.setOrientation(LinearLayout.VERTICAL);
		
		curPage = new ScrollLayout(mContext);
		mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mParams.setMargins(0, (int)mPaddingGap/4, 0, 0);
		mContentView.addView(curPage,mParams);
		// This count must agree with setCount(3) in buildDot; a larger page index would be clamped
		// to the last dot by setCurrentPosition.
		int pageCount = 3;
		for(int i = 0;i < pageCount;i++){
			mTextView = new TextView(mContext);
			RelativeLayout.LayoutParams mRelativeParams = new RelativeLayout.LayoutParams((int)(mItemWidth+mItemWidth), LinearLayout.LayoutParams.FILL_PARENT);
			mTextView.setGravity(Gravity.CENTER_VERTICAL);
			mTextView.setLayoutParams(mRelativeParams);
			mTextView.setPadding((int)mPaddingGap/2, 0, (int)mPaddingGap/2, 0);
			mTextView.setText("精品应用推荐");
			mTextView.setTextColor(0xff671515);
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,(int)(mItemWidth*2-mPaddingGap)/6);
			curPage.addView(mTextView);
		}
		
		curPage.SetOnViewChangeListener(new ScrollLayout.OnViewChangeListener() {
			
			@Override
			public void OnViewChange(int newIndex) {
				// buildDot runs after buildGrid in build(), so mDotView is null while this
				// listener is being registered.
				if(mDotView != null){
					mDotView.setCurrentPosition(newIndex);
				}
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void build(){
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(mParams);
		double cWidth = mDisplayWidth*0.8;
		// The expression reduces to cWidth*1.146875; 864 gives 990.9, truncated to 990.
		// NineWindow.setupWindowParams uses the same expression, so the dialog window and this
		// bitmap get the same size.
		double cHeight = cWidth + cWidth/4 - cWidth/4/4 + cWidth/4/2 - cWidth/4/10 - cWidth/4/4 - cWidth/4/4 + cWidth/4/16 - cWidth/4/4/2;
		
		// A blank bitmap whose only role is to carry the width and height into
		// getRoundedCornerBitmap.
		Bitmap bitmap = Bitmap.createBitmap((int)cWidth,(int)cHeight,Bitmap.Config.ARGB_8888);
		mBitmap = getRoundedCornerBitmap(bitmap);
		Drawable drawable = new BitmapDrawable(getResources(), mBitmap);
		if(Unit.THIS_SDK < Build.VERSION_CODES.JELLY_BEAN){
			setBackgroundDrawable(drawable);
		}else{
			setBackground(drawable);
		}
		setOrientation(LinearLayout.VERTICAL);
		// Each section is built first and then added top to bottom: title, line, pages, dots.
		buildPanel();
		buildLine();
		buildGrid();
		buildDot();
		addView(panelView);
		addView(mLineView);
		addView(mContentView);
		addView(mDotViewGroupLayout);
	}

	private void buildDot(){
		mDotViewGroupLayout = new RelativeLayout(mContext);
		// The dot row is mPaddingGap tall and the dots inside it are half that, centred.
		LinearLayout.LayoutParams mRelativeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)mPaddingGap);
		mDotViewGroupLayout.setLayoutParams(mRelativeParams);
		mDotView = new CustomIndicator.Builder(mContext)
		.setCount(3)
		.setMargin(4)
		.setImageSrc(new BitmapDrawable(getResources(), Unit.getImageFromAssetsFile(mContext, Unit.NORMALDRAWABLE)),new BitmapDrawable(getResources(), Unit.getImageFromAssetsFile(mContext, Unit.SELECTEDDRAWABLE)))
		.setImageWidth((int)mPaddingGap/2, (int)mPaddingGap/2)
		.create();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int)mPaddingGap/2);
		params.alignWithParent = true;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mDotView.setLayoutParams(params);
		mDotView.setOrientation(LinearLayout.HORIZONTAL);
		mDotViewGroupLayout.addView(mDotView);
	}
	
	/**
	 * Only the input's dimensions are read; a new bitmap is drawn and returned.
	 */
	private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xffffd65a;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 10.0f;
		paint.setAntiAlias(true);
		// The bitmap is cleared to fully transparent, so the area outside the rounded corners
		// stays see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		final Paint paint1 = new Paint();
		paint1.setColor(color);
		// SRC_IN keeps the band colour only where the white rounded rectangle was already drawn,
		// so the band inherits the rounded top corners.
		paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The band height matches the title panel height from buildPanel.
		final Rect rect1 = new Rect(0, 0, bitmap.getWidth(), (int)(mItemWidth*6.0/10));
		canvas.drawRect(rect1, paint1);
		return output;
	}
}
