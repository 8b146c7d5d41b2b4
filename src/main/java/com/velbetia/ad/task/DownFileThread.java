/*
 * Background thread that puts an install package into the ad cache directory, reusing an existing
 * copy that passes SdkUtils.checkApkIntegrity. A fresh download goes to a .tmp file, is renamed,
 * is checked again and is reported through SdkUtils.adDownload. When the download is not silent it
 * shows a notification with progress and finally opens the system installer. show can switch a
 * silent download to visible while it runs, so mSilent, mNotification and mProgress are guarded by
 * the thread's own monitor. On every exit, run removes the ad id from WedoManager's downloadMap.
 */
package com.velbetia.ad.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.velbetia.ad.AdConfig;
import com.velbetia.ad.WedoManager;
import com.velbetia.ad.utils.Logger;
import com.velbetia.ad.utils.NotificationProxy;
import com.velbetia.ad.utils.SdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 安装包下载线程：下载到缓存目录，完成后校验、统计下载，非静默时通知进度并打开安装界面。
 */
public class DownFileThread extends Thread {
	private Context mContext;
	private String mUrl;
	private int mAdvertiseId;
	private String mAppName;
	private String mFrom;
	private boolean mSilent;
	private NotificationProxy mNotification;
	/**
	 * Last percentage reported, so a notification that show creates mid-download starts from it
	 * instead of from 0.
	 */
	private int mProgress = 0;

	public DownFileThread(Context context, String url, int advertiseId, String appName,
			String packageName, String trackId, String from, Boolean silent) {
		mContext = context.getApplicationContext();
		mUrl = url;
		mAdvertiseId = advertiseId;
		mAppName = appName;
		mFrom = from;
		mSilent = silent;
	}

	/**
	 * 静默下载中再次以非静默方式请求时，从此显示通知，完成后打开安装界面
	 */
	public synchronized void show(Boolean silent) {
		// Only the switch from silent to visible has an effect; a second visible request, or any
		// silent one, changes nothing.
		if (mSilent && !silent) {
			mSilent = false;
			mNotification = new NotificationProxy(mContext, mAppName + " 下载中", mAppName,
					"已下载 " + mProgress + "%", NotificationProxy.NULL_ICON, null, true);
		}
	}

	/**
	 * Called from the download loop; it takes the same lock as show, so a notification created
	 * there still receives the next percentage.
	 */
	private synchronized void notifyProgress(int progress) {
		mProgress = progress;
		if (mNotification != null) {
			mNotification.update("已下载 " + progress + "%");
		}
	}

	private synchronized void notifyResult(String text) {
		if (mNotification != null) {
			mNotification.update(text);
		}
	}

	@Override
	public void run() {
		File tmpFile = null;
		try {
			// The file name is the last path segment of the URL, so .../game.apk is saved as
			// game.apk; a query string stays part of the name.
			String[] urlArr = mUrl.split("/");
			String dir;
			// External storage is used when it is mounted, otherwise the app's private files
			// directory, both with the same suffix.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				dir = Environment.getExternalStorageDirectory().getAbsolutePath() + AdConfig.TEMP_STORAGE_PATH_DIR;
			} else {
				dir = mContext.getFilesDir().getPath() + AdConfig.TEMP_STORAGE_PATH_DIR;
			}
			// Creates any missing parent directories; if that fails, writing the file later
			// throws, and the catch below handles it.
			new File(dir).mkdirs();
			File apkFile = new File(dir + urlArr[urlArr.length - 1]);

			// 已下载且完整的安装包不再下载
			if (!apkFile.exists() || !SdkUtils.checkApkIntegrity(mContext, apkFile.getPath())) {
				// Read under the same lock that show uses, so mSilent and mNotification are seen
				// together.
				synchronized (this) {
					if (!mSilent) {
						mNotification = new NotificationProxy(mContext, mAppName + " 开始下载", mAppName,
								"已下载 0%", NotificationProxy.NULL_ICON, null, true);
					}
				}
				// 下载为临时文件，下载完成后再改名
				tmpFile = new File(apkFile.getPath() + ".tmp");
				// Blocks until the body is fully written or an exception is thrown; progress
				// reaches the notification along the way.
				download(tmpFile);
				// Clears the old package that failed the check, so the temp file can take its
				// name.
				apkFile.delete();
				tmpFile.renameTo(apkFile);
				// The second check catches truncated or corrupt downloads; the damaged file is
				// deleted so the next attempt downloads it again.
				if (!SdkUtils.checkApkIntegrity(mContext, apkFile.getPath())) {
					apkFile.delete();
					Logger.e("DownFileThread", "安装包不完整: " + mUrl);
					notifyResult("下载失败，安装包已损坏");
					return;
				}
				// The download report is sent only for a new download that passed the check, not
				// when a cached package is reused.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("advID", String.valueOf(mAdvertiseId));
				jsonObject.put("from", mFrom);
				SdkUtils.adDownload(jsonObject);
				notifyResult("下载完成");
			}
			// The installer opens for both cached and fresh packages, but only if the download is
			// visible by now, including one that show switched.
			synchronized (this) {
				if (!mSilent) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					// Needed because mContext is the application context, not an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			}
		} catch (Exception e) {
			Logger.e("DownFileThread", "下载失败: " + mUrl + " " + e);
			// Discards the partial temp file; tmpFile is still null if the failure happened before
			// a download started.
			if (tmpFile != null) {
				tmpFile.delete();
			}
			notifyResult("下载失败");
		} finally {
			// Frees the ad id so that SilentDownQueue or a later request can start a new download
			// for it.
			WedoManager.getLcwxConnectInstance().downloadMap.remove(String.valueOf(mAdvertiseId));
		}
	}

	private void download(File file) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		// Ten-second limits on connecting and on each read; a stalled server ends in an exception
		// that run catches.
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(10 * 1000);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			// Any status other than 200 becomes an IOException, so run reports a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("http status " + conn.getResponseCode());
			}
			// getContentLength returns -1 when the server sends no length, and progress updates
			// are then skipped.
			int total = conn.getContentLength();
			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long done = 0;
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				done += len;
				// 每增加 10% 更新一次通知
				if (total > 0 && done * 10 / total != (done - len) * 10 / total) {
					// A report is sent only when the tens digit of the percentage changes: with
					// total 1000, a read taking done from 95 to 105 gives 1 against 0, so 10% is
					// sent.
					notifyProgress((int) (done * 100 / total));
				}
			}
		} finally {
			if (fos != null) {
				// The output is closed first, so every byte is written out before run renames the
				// file.
				fos.close();
			}
			if (is != null) {
				is.close();
			}
			conn.disconnect();
		}
	}
}
