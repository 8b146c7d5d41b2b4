/*
 * Helpers for the ad SDK. It reads the channel ID from manifest meta-data, checks APK files and
 * installed packages, and records ad events into AdvDataStorage. It also starts or resurfaces
 * downloads tracked in WedoManager's downloadMap, and stores and reads the server's ad lists in a
 * "BANNER_INFO" SaveData store. The four event methods share one shape: resolve advType, falling
 * back to the "from" string, then bump the matching counter for the ad ID. saveAdvData writes the
 * lists that getAdvData later reads back by type.
 */
package com.velbetia.ad.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.velbetia.ad.WedoManager;
import com.velbetia.ad.task.DownFileThread;
import com.velbetia.ad.task.SilentDownQueue;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkUtils {
	/**
	 * 获取chennelId，这里的chennelId是针对我们的AndroidManifest的meta-data获取的。
	 * @param context
	 * @return
	 */
	public static String getChannelId(Context context) {
		// This value is also the fallback for every failure below, such as missing meta-data or a
		// lookup that throws.
		String channelId = "9999999";

		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Bundle.getInt gives 0 for a missing key, so an absent channelId becomes "0" and is
			// replaced below. Any value with fewer than seven digits is replaced too: 123 falls
			// back, while 1234567 is kept.
			channelId = appInfo.metaData.getInt("channelId")+"";
			
			if (channelId == null || channelId.length() < 7) {
				channelId = "9999999";
			}
		} catch (Exception e) {
			channelId="9999999";
		}
		return channelId;
	}
	/**
	 * 检查APK的完整性
	 * 
	 * @param _context
	 * @param _fileFullPath
	 *            安装包的全路径
	 * @return true is integrity
	 */
	public static boolean checkApkIntegrity(Context _context,
			String _fileFullPath) {
		try {
			PackageManager pm = _context.getPackageManager();
			// Archive info is non-null only when the file parses as a package, so a truncated or
			// corrupt download returns false.
			PackageInfo info = pm.getPackageArchiveInfo(_fileFullPath,
					PackageManager.GET_ACTIVITIES);
			if (info != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * 检查某个包是否存在
	 * 
	 * @param context
	 * @param packagename
	 * @return
	 */
	public static boolean checkWhetherExists(Context context, String packagename) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * 广告展示了
	 * @param jsonObject
	 * <ul>
	 * <li> 参数说明
	 * 参数名                            说明
	 * advID                            string      广告ID（服务端给出的广告ID） 
	 * advType                            int         广告类型：1=banner，2=插屏 ,4=全屏
	 * </ul>
	 */
	public synchronized static void adDisplayed(JSONObject jsonObject){
		// A missing or zero advType is derived from "from", which defaults to "banner" and
		// therefore to type 1.
		int advType = jsonObject.optInt("advType", 0);
		if(advType==0){
			String from=jsonObject.optString("from", "banner");
			advType=getAdvTypeByFrom(from);
		}		
		try {
			// A missing advID makes getString throw, and the event is dropped without a trace.
			String advId = jsonObject.getString("advID");
			AdvDataStorage.get(advId).setShowed(advType);
		} catch (Exception e) {
		}
	}
	/**
	 * 广告点击
	 * @param jsonObject
	 * <ul>
	 * <li> 参数说明
	 * 参数名                            说明
	 * advID                            string      广告ID（服务端给出的广告ID） 
	 * advType                            int         广告类型：1=banner，2=插屏 ,4=全屏
	 * </ul>
	 */
	public synchronized static void adClicked(JSONObject jsonObject){
		int advType = jsonObject.optInt("advType", 0);
		if(advType==0){
			String from=jsonObject.optString("from", "banner");
			advType=getAdvTypeByFrom(from);
		}
		try {
			String advId = jsonObject.getString("advID");
			AdvDataStorage.get(advId).setClicked(advType);
		} catch (Exception e) {
		}
	}
	/**
	 * 下载完成
	 * @param jsonObject
	 * <ul>
	 * <li> 参数说明
	 * 参数名                            说明
	 * advID                            string      广告ID（服务端给出的广告ID） 
	 * advType                            int         广告类型：1=banner，2=插屏 ,4=全屏
	 * </ul>
	 */
	public synchronized static void adDownload(JSONObject jsonObject){
		int advType = jsonObject.optInt("advType", 0);
		if(advType==0){
			String from=jsonObject.optString("from", "banner");
			advType=getAdvTypeByFrom(from);
		}
		try {
			String advId = jsonObject.getString("advID");
			AdvDataStorage.get(advId).setDownload(advType);
		} catch (Exception e) {
		}
	}
	/**
	 * 安装完成
	 * @param jsonObject
	 * <ul>
	 * <li> 参数说明
	 * 参数名                            说明
	 * advID                            string      广告ID（服务端给出的广告ID） 
	 * advType                            int         广告类型：1=banner，2=插屏 ,4=全屏
	 * installType									    int											0:广告展示（无操作）		1:点击事件	2:下载事件		3:安装事件
	 * </ul>
	 */
	public synchronized static void adInstalled(JSONObject jsonObject){
		int advType = jsonObject.optInt("advType", 0);
		if(advType==0){
			String from=jsonObject.optString("from", "banner");
			advType=getAdvTypeByFrom(from);
		}
		// installType defaults to 2, the download level. setInstalled keeps only a value higher
		// than the one stored.
		int installType=jsonObject.optInt("installType", 2);
		try {
			String advId = jsonObject.getString("advID");
			AdvDataStorage.get(advId).setInstalled(advType,installType);
		} catch (Exception e) {
		}
	}
	/**
	 * The match ignores case: "interstitial" gives 2 and "fullscreen" gives 4. Anything else,
	 * including "banner", gives 1; for example "FullScreen" maps to 4.
	 */
	private static int getAdvTypeByFrom(String from){
		String str=from.toLowerCase(); 
		 return str.equals("interstitial")?2:(str.equals("fullscreen")?4:1); 
	}

	public static void downFile(Context context, String url,
			String mPackageName, String advertiseId, String appName,
			String mtrackId, String from) {
		downFile(context, url,
				mPackageName, advertiseId, appName,
				mtrackId, from, false);
	}
	
	public static void downFile(Context context, String url,
			String mPackageName, String advertiseId, String appName,
			String mtrackId, String from, Boolean silent) {
		try {
			// Keeps one download per ad ID. The first call starts a DownFileThread and records its
			// session, while later calls with the same ID resurface the running thread and show a
			// toast. A non-numeric advertiseId makes Integer.valueOf throw, so only the failure is
			// logged and no session is recorded.
			if(!WedoManager.getLcwxConnectInstance().downloadMap.containsKey(advertiseId)){
				final WedoManager.DownloadSession session = new WedoManager.DownloadSession();
				session.appName = appName;
				session.thread = new DownFileThread(context, url,
						Integer.valueOf(advertiseId), appName, mPackageName, mtrackId,
						from, silent);
				session.thread.start();
				WedoManager.getLcwxConnectInstance().downloadMap.put(advertiseId, session);
			}else{
				WedoManager.getLcwxConnectInstance().downloadMap.get(advertiseId).thread.show(silent);
				Toast.makeText(context, "下载中...", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Logger.e("downFile", "启动下载失败");
		}
	}

	public static void saveAdvData(String responseFromServer) {
		// 1.检查当前设置，如果没有广告，退出
		// 2.更新广告信息
		if (WedoManager.currentAdvType != 0) {
			if (responseFromServer != null && responseFromServer.length() != 0) {
				try {
					// Parsing happens before the store is cleared, so a malformed response leaves
					// the previous lists in place.
					JSONObject jsonObj = new JSONObject(responseFromServer);
					SaveData sd = new SaveData(WedoManager.getContext(),
							"BANNER_INFO");
					sd.clear();
					// popReady is reset first and becomes true only if a non-empty "interstitial"
					// entry arrives. Every entry, whatever its key, is stored and queued for
					// silent download before the queue starts.
					WedoManager.popReady=false;
					Iterator<String> iter=jsonObj.keys();
					while(iter.hasNext()){
						String key=iter.next();
						String value = jsonObj.optString(key);
						if(key.equals("interstitial")&&value.length()>0)WedoManager.popReady=true;
						sd.putValue(key, value);
						SilentDownQueue.add(value,key);
					}
					SilentDownQueue.start();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Maps type 1 to "banner", 2 to "interstitial" and 4 to "fullscreen"; any other type gets an
	 * empty array.
	 */
	public static JSONArray getAdvData(int type) {
		if (type <= 0)
			return new JSONArray();
		String key;
		switch (type) {
		case 1:
			key = "banner";
			break;
		case 2:
			key = "interstitial";
			break;
		case 4:
			key = "fullscreen";
			break;
		default:
			return new JSONArray();
		}
		SaveData sd = new SaveData(WedoManager.getContext(), "BANNER_INFO");
		String value = sd.getValue(key);
		// A missing or unparseable stored value also gives an empty array, so this method never
		// returns null.
		if (value == null)
			return new JSONArray();
		else {
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(value);
			} catch (Exception e) {
				jsonArray = new JSONArray();
			}
			return jsonArray;
		}
	}

}
