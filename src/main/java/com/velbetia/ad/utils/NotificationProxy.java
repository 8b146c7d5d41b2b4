/*
 * Wraps one status-bar notification. Each instance gets a process-wide increasing ID, so update
 * re-posts over the same entry and cancel removes only that entry. The NotificationManager is
 * static and taken from the first context passed in, so update, cancel and cancelAll depend on a
 * constructor having run.
 */
package com.velbetia.ad.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

@SuppressWarnings("deprecation")
public class NotificationProxy {
	
	public static final int NULL_ICON = 0;
	
	private static NotificationManager notificationManager;

	private Notification mNotification;
	private String mTitle;
	private String mText;
	
	/**
	 * IDs start at 1 and are handed out under the class lock, so no two instances share an ID.
	 */
	private volatile static int notifyAutoID = 1;

	private static synchronized int increment() {
		return notifyAutoID++;
	}
	
	public NotificationProxy(Context context, String tickerText,
			String title, String text, int icon, PendingIntent pi, boolean auto) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		this.mNotification = new Notification();
		this.mTitle = title;
		this.mText = text;
		this.mNotification.tickerText = tickerText;
		this.mContext = context;
		this.mPi = pi;
		this.notifyID = increment();
		// 未指定图标时使用系统下载图标，通知必须有小图标
		this.mNotification.icon = icon != NULL_ICON ? icon : android.R.drawable.stat_sys_download;
		this.mNotification.setLatestEventInfo(mContext, title, text, pi);
		// With auto false, nothing appears until update is called.
		if(auto){
			notificationManager.notify(notifyID, mNotification);
		}
	}
	
	/**
	 * Keeps the current title and pending intent and changes only the text.
	 */
	public void update(String text) {
		update(mTitle, text, mPi);
	}

	public void update(String title, String text, PendingIntent pi) {
		this.mTitle = title;
		this.mText = text;
		this.mPi = pi;
		this.mNotification.setLatestEventInfo(mContext, mTitle, mText, mPi);
		notificationManager.notify(notifyID, mNotification);
	}

	public void cancel() {
		notificationManager.cancel(notifyID);
	}

	/**
	 * NotificationManager.cancelAll removes every notification this app has posted, not only those
	 * made through this class.
	 */
	public static void cancelAll() {
		notificationManager.cancelAll();
	}
	
	private Context mContext;

	private int notifyID;

	private PendingIntent mPi;
}
