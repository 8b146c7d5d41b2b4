/*
 * Callback through which an ad view request hands back either the built view or an error message.
 */
package com.velbetia.ad;

import android.view.View;

/**
 * 广告视图获取结果回调
 */
public interface AdViewListener {
	public void getDisplayAdResponse(View view);

	public void getDisplayAdResponseFailed(String error);
}
