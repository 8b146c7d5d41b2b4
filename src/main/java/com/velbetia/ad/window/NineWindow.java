/*
 * Shows a title-less Dialog whose content is the view supplied through its Builder, over a
 * transparent window background, sized to a fixed proportion of the screen's shorter side. The
 * Builder records the content view, close view, close listener and cancel flags. The constructor
 * calls build(), which applies the content, window size, close click handler and cancel behaviour
 * in that order. Builder.show() either creates and shows the dialog immediately or posts that work
 * to a Handler.
 */
package com.velbetia.ad.window;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;

/**
 * @Description 对话框
 */
public class NineWindow extends Dialog {

	private Builder mBuilder;
    
    /**
     * 根据Builder创建对话框
     * 
     * @param builder
     *            Builder
     */
    public NineWindow(Builder builder) {
        super(builder.mContext);
        // FEATURE_NO_TITLE has to be requested before setContentView, which build() calls, so this
        // must stay ahead of build(builder).
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        // A transparent window background leaves only the content view's own background visible,
        // including any rounded corners.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        
        build(builder);
    }
    
    /**
     * 创建一个Dialog
     * 
     * @param builder
     *            - Builder
     */
    private void build(Builder builder) {
        mBuilder = builder;
        
        // 设置内容
        setupContentWindow();

        // 设置布局
        setupWindowParams();

        // 设置按钮
        setButtonView();
        
        // 设置属性
        setCancelable(builder.mCancelable);
        setCanceledOnTouchOutside(builder.mCancelableOutsideTouch);
    }
    
    /**
     * 设置内容
     */
	private void setupContentWindow() {
		// With no view set, the dialog keeps no content of its own.
		if (mBuilder.mContentView != null) {
			/** 使用用户自定义的CustomView */
			this.setContentView(mBuilder.mContentView);
		}
	}
	
	/**
	 * 设置窗口宽高
	 */
    private void setLayout(double width, double height) {
        Window window = getWindow();
        // The double sizes are truncated to whole pixels here.
        window.setLayout((int) width, (int) height);
    }
    
    /**
     * 按屏幕尺寸设置窗口大小
     */
	private void setupWindowParams() {
        Window window = getWindow();
        WindowManager wm = window.getWindowManager();

        int W = wm.getDefaultDisplay().getWidth();
        int H = wm.getDefaultDisplay().getHeight();
        
        // The shorter side is used, so the size does not depend on orientation.
        double width = W <= H ? W : H;
        double height = W < H ? W : H;
        
        width = width*0.8;
        // This is the same expression as ContentWindow.build and replaces the height chosen above.
        // It equals width*1.146875, e.g. 864 wide gives about 990 high.
        height = width + width/4 - width/4/4 + width/4/2 - width/4/10 - width/4/4 - width/4/4 + width/4/16 - width/4/4/2;
        
        setLayout(width, height);
	}

	/**
     * 设置按钮
     */
	private void setButtonView() {
		
		// 监听
		if (mBuilder.mCloseView != null) {
			// Without a close view no click handling is attached, and the dialog closes only
			// through the cancel options.
			setPositiveButton(mBuilder.mCloseListener);
		
		}
	}
	
	private void setPositiveButton(final DialogInterface.OnClickListener listener) {
		mBuilder.mCloseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click calls the listener with BUTTON_POSITIVE and does not dismiss the
				// dialog itself, so the listener must do that. A null listener makes the click do
				// nothing.
				if (listener != null) {
					listener.onClick(NineWindow.this, DialogInterface.BUTTON_POSITIVE);
				}
			}
		});
	}
	
	// 建造者模式
	public static class Builder {
		protected Context mContext;
		protected boolean mCancelable;
	    protected boolean mCancelableOutsideTouch;
	    protected View mContentView;
	    protected View mCloseView;
		protected DialogInterface.OnClickListener mCloseListener;

        protected int mDialogBackgroundResId;
        protected Drawable mDialogBackground;
        protected View mMainDialogView;
        protected int mHorzMaxProgress;
        protected int mHorzMinProgress;
        protected String mHorzProgressMessage;
        protected boolean mIndeterminateHorizontalProgress;
        protected String mDialogMessage;
        protected String mNegativeButtonText;
        protected String mNeutralButtonText;
        protected String mPositiveButtonText;
        protected String mProgressMessage;
        protected String mSubtitleText;
        protected int mThemeId;
        protected String mTitleText;
        protected DialogInterface.OnClickListener mNegativeButtonClickListener;
        protected DialogInterface.OnClickListener mNeutralButtonClickListener;
        protected DialogInterface.OnClickListener mPositiveButtonClickListener;
        protected DialogInterface.OnCancelListener mOnCancelListener;
        protected DialogInterface.OnDismissListener mOnDismissListener;
        protected DialogInterface.OnKeyListener mOnKeyListener;
        protected DialogInterface.OnShowListener mOnShowListener;
        protected boolean mPositiveButtonEnabledState;
        protected boolean mNegativeButtonEnabledState;
        protected boolean mNeutralButtonEnabledState;
        protected boolean mShowHorzProgress;
        protected CompoundButton.OnCheckedChangeListener mTitleCheckBoxListener;
        protected boolean mTitleCheckbox;
        protected Drawable mTitleIcon;
        protected boolean mOverrideLoadingOnWebView;
        protected boolean mShowTitlebarProgress;
        protected boolean mShowIndeterminateProgress;
        protected View mCustomTitleView;
        protected String mWebViewUrl;
        protected boolean mSetFastScrollEnabled;
        protected int mWebViewBackgroundColor;
		
        /**
         * By default back-press cancels the dialog but touching outside it does not.
         */
        public Builder(Context context) {
			mContext = context;
			mCancelable = true;
			mCancelableOutsideTouch = false;
			mContentView = null;
			mCloseView = null;
        }
        
        /**
		 * 设置对话框主视图
		 */
        public Builder setView(View view) {
        	mContentView = view;
            return this;
        }
        
		/**
		 * 设置是否显示不确定进度。
		 * 
		 * @param visible
		 *            - 是否显示。
		 */
		public Builder setIndeterminateProgressVisibility(boolean visible) {
			mShowIndeterminateProgress = visible;
			return this;
		}
        
        // 显示从UI线程
        public NineWindow show() {
            // The dialog is created and shown on the calling thread, which must be the UI thread.
            NineWindow dialog = new NineWindow(this);
            dialog.show();
            return dialog;
        }
        
        // 显示从非UI线程
        public void show(Handler handler) {
            // Builder.this is read only when the runnable runs, so setters called before then
            // still apply. No dialog is returned because it does not exist yet.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NineWindow dialog = new NineWindow(Builder.this);
                    dialog.show();
                }
            });
        }
    }
}
