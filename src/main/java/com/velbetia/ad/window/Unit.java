/*
 * Holds asset file names, the running SDK level and small static helpers used by the window
 * classes. Images are read from the app's assets: getImageFromAssetsFile decodes a file into a
 * Bitmap, and getBitmapDrawableFromAssetsFile wraps that Bitmap in a BitmapDrawable.
 * getThreadPoolInstance hands out one shared cached thread pool, created on first request.
 */
package com.velbetia.ad.window;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Unit{

	/**
	 * Stays null until the first getThreadPoolInstance call creates it.
	 */
	private static ExecutorService threadPool = null;
	public static final String lcwx_next="lcwx_next.png";

	public static final String lcwx_next_on="lcwx_next_on.png";

	public static final String lcwx_next_off="lcwx_next_off.png";

	public static final String lcwx_preview="lcwx_preview.png";

	public static final String lcwx_preview_on="lcwx_preview_on.png";

	public static final String lcwx_preview_off="lcwx_preview_off.png";

	public static final String lcwx_exit="lcwx_exit.png";

	public static final String lcwx_exit_on="lcwx_exit_on.png";

	public static final String lcwx_out="lcwx_out.png";

	public static final String lcwx_out_on="lcwx_out_on.png";

	public static final String lcwx_refresh="lcwx_refresh.png";

	public static final String lcwx_refresh_on="lcwx_refresh_on.png";

	public static final String YUAN="qqnbg.png";
	
	public static final String CLOSE_BUTTON = "close_button.png";//关闭按钮
	
	public static final String lcwx_banner = "lcwx_banner.png";

	/**
	 * Unlike the other names here this field is not final, so any class can reassign it.
	 */
	public static String Qm_User_Id_Zdy = "";
	
	/**
	 * This name and the next two are the assets ContentWindow loads for the close button and the
	 * normal and selected dots.
	 */
	public static final String CLOSEBUTTON = "dgclose.png";
	
	public static final String NORMALDRAWABLE = "dgp1.png";
	
	public static final String SELECTEDDRAWABLE = "dgp2.png";
	
	public static final String QIUZHENXIANG = "dgqiuzhengxiang.jpg";
	
	public static final String LOGO1 = "dglogo1.png";
	
	/**
	 * This is read once at class load. Callers compare it with JELLY_BEAN, the level where
	 * setBackground became available.
	 */
	public static final int THIS_SDK = Build.VERSION.SDK_INT;
	
	/**
	 * Synchronization makes concurrent first calls create a single pool rather than several.
	 */
	public static synchronized ExecutorService getThreadPoolInstance() {
		if (threadPool == null) {
			threadPool = Executors.newCachedThreadPool();
		}
		return threadPool;
	}
	
	public static Bitmap getImageFromAssetsFile(Context mContext, String fileName){  
		// Remains null if the asset cannot be opened. decodeStream can also return null when the
		// data is not a decodable image.
		Bitmap image = null;  
		AssetManager am = mContext.getAssets();  
        try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);  
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}  
        return image;  
    } 
	
	public static Drawable getBitmapDrawableFromAssetsFile(Context mContext, String fileName){  
	 	Bitmap bitmap = getImageFromAssetsFile(mContext, fileName);
	 	// A missing or undecodable image yields null rather than an empty drawable.
	 	if(bitmap != null){
	 		Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
	 		return drawable;
	 	}
        return null;
    }
	
}
