/*
 * Converts a size in density-independent pixels to physical pixels for the screen the context
 * belongs to.
 */
package com.talnotix.active;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp 转为当前屏幕密度下的像素
	 */
	public static int DipToPixels(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5.
		return (int) (dip * density + 0.5f);
	}
}
