/*
 * PopupWindow that showLocation places over the decor view of the Activity owning its content
 * view; that view's context must be an Activity or the cast throws.
 */
package com.velbetia.ad.window;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 悬浮窗：显示在内容视图所属 Activity 的窗口之上
 */
public class pWindow extends PopupWindow {

	public pWindow(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	public void showLocation(int gravity, int x, int y) {
		View parent = ((Activity) getContentView().getContext()).getWindow().getDecorView();
		showAtLocation(parent, gravity, x, y);
	}
}
