/*
 * Registers the device with an ad server and keeps per-app ad data reported and refreshed on
 * timers. A client calls requestLcWxConnect once, which builds the singleton; its constructor
 * collects device, telephony, screen and package details into static fields, then after a
 * configurable delay posts them to PostDevice. The server reply stores a device id and refresh
 * time in SaveData and loads remote config, which drives two repeating timers: one re-registers
 * the device, the other posts ad reports to PostReport. A successful ad report saves the returned
 * ad data and fires the ready event to listeners added through the instance.
 */
package com.velbetia.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.velbetia.ad.event.SimpleEvent;
import com.velbetia.ad.event.SimpleEventListener;
import com.velbetia.ad.net.ApiClient;
import com.velbetia.ad.task.SilentDownQueue;
import com.velbetia.ad.utils.AdTimer;
import com.velbetia.ad.utils.AdvDataStorage;
import com.velbetia.ad.utils.DisplayMetricsUtil;
import com.velbetia.ad.utils.Logger;
import com.velbetia.ad.utils.NetStateManager;
import com.velbetia.ad.utils.PhoneUtil;
import com.velbetia.ad.utils.SaveData;
import com.velbetia.ad.utils.SdkUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WedoManagerCore {
	public static final String LCWX_CONNECT = "LcWxConnectCore";

	/**
	 * Singleton created by the first requestLcWxConnect call; getInstance returns null before
	 * that.
	 */
	private static WedoManagerCore lcwxConnectCore = null;
	public static boolean toreturn = false;
	private static String appID, androidID, libraryVersion, deviceManufacturer,
			deviceModel, deviceCountryCode,
			deviceLanguage, deviceOSVersion, carrierCountryCode,
			carrierName,
			mobileCountryCode;
	private static String imsi = "";
	/**
	 * Screen density and layout size stay 0 unless init reaches the DisplayMetricsUtil step.
	 */
	private static int appVersion, deviceScreenDensity = 0,deviceScreenLayoutSize = 0;
	private static Context mContext;
	private static String clientPackage = "";

	/**
	 * Raw telephony device id as read, before lowercasing or any emulator replacement.
	 */
	static String dvid;
	private static String connectionType = "";

	/**
	 * Upload interval, in seconds, used by the previous uploadAdvReport call; compared with the
	 * new interval to choose the first delay.
	 */
	private static long prevUploadTime;
	private static String platformName;

	/**
	 * Persists "device_id" from the server and "last_time" of the last successful registration, in
	 * milliseconds.
	 */
	private static SaveData deviceSaveData;

	private static final String SAVEDATAKEY = "DEVICE_INFO";

	private String referralURL;

	/**
	 * 获取对象
	 */
	public static WedoManagerCore getInstance() {
		return lcwxConnectCore;
	}

	/**
	 * Each overload overwrites the static context and id fields, but only the first call
	 * constructs the instance, so later calls never rerun init or the timers.
	 */
	public static void requestLcWxConnect(Context appContext, String lcwx_id) {
		mContext = appContext;
		appID = lcwx_id;
		if (lcwxConnectCore == null) {
			lcwxConnectCore = new WedoManagerCore(appContext);
		}

	}

	public static void requestLcWxConnect(Context appContext, String lcwx_id,
			String lcwx_appkey) {
		mContext = appContext;
		appID = lcwx_id;
		mAppkey = lcwx_appkey;
		if (lcwxConnectCore == null) {
			lcwxConnectCore = new WedoManagerCore(appContext);
		}

	}

	/**
	 * Also stores the key and user name in static fields; the secret argument is not stored.
	 */
	public static void requestLcWxConnect(Context appContext, String lcwx_id,
                                          String lcwx_app_secret, String lcwx_appkey, String lcwx_username) {
		mContext = appContext;
		appID = lcwx_id;
		mAppkey = lcwx_appkey;
		uName = lcwx_username;
		if (lcwxConnectCore == null) {
			lcwxConnectCore = new WedoManagerCore(appContext);
		}

	}

	public static String getClientPackage() {
		return clientPackage;
	}

	/**
	 * Assigning through this writes the static mContext, which replaces the context set by
	 * requestLcWxConnect.
	 */
	public WedoManagerCore(Context mContext) {
		this.mContext = mContext;

		AdvDataStorage.init(mContext);
		//下面初始化保存设备信息的
		deviceSaveData = new SaveData(mContext, SAVEDATAKEY);
		// Ads count as ready for display at startup when stored ad data for group 2 is non-empty.
		WedoManager.popReady = SdkUtils.getAdvData(2).length() > 0;
		init();
		
		// A missing or zero remote value falls back to 20 seconds, so the first registration runs
		// 20 * 1000 = 20000 ms after construction.
		long showDelaySecond = WedoManager.getRemoteConfig().getLong("showDelaySecond");
		if (showDelaySecond == 0) {
			showDelaySecond = 20;
		}
		
		
			
		AdTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// 网络状态变化后处理
				NetStateManager.netChangedEvent.addEventListener(new SimpleEventListener() {
					@Override
					public void eventCallback(EventObject paramEventObject) {
						// called when the net state is changed.
						
						if(((NetStateManager.NetChangedEventObject) paramEventObject).getState() != NetStateManager.NetState.NOWAY){
							// Any reachable network state, wifi or mobile, starts a registration
							// attempt; only wifi also starts the download queue.
							uploadInitReport(0);
						}
						if(((NetStateManager.NetChangedEventObject) paramEventObject).getState() == NetStateManager.NetState.WIFI){
							// wifi状态呼起下载进程
							SilentDownQueue.start();
						}
					}
				});	
				uploadInitReport(0);
				
			}
		}, 1000*showDelaySecond);
		
		//update network info when application first start
		NetStateManager.updateNetwork(mContext);
	}
	
	/**
	 * Does nothing while offline. If a saved device id and registration time both exist and fall
	 * within refreshConfig seconds, it only restarts the ad report timer; otherwise it registers
	 * again on a new thread.
	 */
	public static void uploadInitReport(int updateTimesAfterCrash) {
		boolean isNetUse = NetStateManager.isOnline(mContext);
		if(isNetUse ){
			
			// 首先检查本地是否已经有刷新间隔内的上报记录
		
			long lastTime = deviceSaveData.getLong("last_time");
			long did = deviceSaveData.getLong("device_id");

			
			if (lastTime > 0 && did > 0) {
				
				// 检查本地参数是否超时
				long currentTime = System.currentTimeMillis();
				
				// refreshConfig 以秒为单位
				long refreshConfig = WedoManager.getRemoteConfig().getLong("refreshConfig");
				// Example: refreshConfig 3600 and a registration 600 s ago gives 600000 <=
				// 3600000, so no new registration is sent.
				if (refreshConfig > 0 && currentTime - lastTime <=  refreshConfig * 1000l ) {
					// 如果不需要补报优先补报广告
					uploadAdvReport();
					return;
				}
			}
			
			new Thread(new Runnable() {

				
				@Override
				public void run() {
					try {
						JSONObject jsonObject = getParamsWithoutAppID(new JSONObject());

						Map<String, Object> params = new HashMap<String, Object>();
						params.put("data", jsonObject.toString());
						String postString = ApiClient.http_post("http://ad.adserver.example:8890/index.php/Home/PostDevice", params, null);
						if (!TextUtils.isEmpty(postString)) {
							// Runs before refreshConfig is read again, so the interval below comes
							// from the config the server just returned.
							handleConnectResponse(postString);
							
							long refreshConfig = WedoManager.getRemoteConfig().getLong("refreshConfig");
							
							if (refreshConfig > 0) {
								// The class lock and the cancel before rescheduling keep a single
								// repeating registration timer, even when several threads finish
								// registration at the same time.
								synchronized (WedoManagerCore.class) {
									if (adAutoRefreshConfig != null) {
										adAutoRefreshConfig.cancel();
										adAutoRefreshConfig = null;
									}	
									
									// First run and period are both refreshConfig seconds, e.g.
									// 3600 gives 3600000 ms for each.
									adAutoRefreshConfig = AdTimer.schedule(new TimerTask() {
											
											@Override
											public void run() {
												uploadInitReport(0);
											}
										}, refreshConfig * 1000l, 1000 * refreshConfig);
								}
								
								}							
							}
						} catch (Exception e) {
							Logger.e(e.getMessage());
							
						}
					}
			}).start();
		}
	}
	
	/**
	 * Repeating registration timer; replaced only while holding the WedoManagerCore class lock.
	 */
	static AdTimer adAutoRefreshConfig;
	

	/**
	 * 对connect消息的服务端响应数据进行处理
	 */
	static boolean handleConnectResponse(String paramString) {
		try {
			JSONObject jsonObject = new JSONObject(paramString);

			String success = jsonObject.getString("success");
			String errorMessage = jsonObject.optString("errorMessage");
			if (!success.equalsIgnoreCase("1000") || errorMessage.length() != 0) {
				return false;
			}

			jsonObject = new JSONObject(jsonObject.optString("data"));

	
			deviceSaveData.putLong("device_id", jsonObject.optLong("deviceID"));
			deviceSaveData.putLong("last_time", System.currentTimeMillis());
			
			JSONArray jsArray = new JSONArray(jsonObject.optString("config"));
			WedoManager.LoadRemoteConfig(jsArray);					
			uploadAdvReport();

			return true;
		} catch (Exception e) {
			Logger.e("handleConnectResponse", e.getMessage());
			return true;

		}
	}
	/**
	 * Set after the first ad report the server accepts; later timer restarts then wait a full
	 * interval before reporting again.
	 */
	public static Boolean isUploadInfo = false;
	/**
	 * Synchronized so two callers cannot both cancel and recreate adTimer at once.
	 */
	private static synchronized void uploadAdvReport() {
		
		long uploadTime = WedoManager.getRemoteConfig().getLong("uploadTime");
		if (uploadTime <= 0) {
			// Defaults to 4 * 3600 = 14400 seconds when remote config gives zero or less.
			uploadTime = 4 * 3600;
		}
		
		if (adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
		long delay = 0;
		// Example: after one accepted report with uploadTime still 14400, the new timer first
		// fires after 14400 s rather than at once; a changed interval or no prior success starts
		// at 0.
		if (isUploadInfo && uploadTime == prevUploadTime) {
			delay = prevUploadTime;
		}
		prevUploadTime = uploadTime;
		
		// No timer is scheduled while no ad group is selected, and the earlier timer has already
		// been cancelled above.
		if (WedoManager.currentAdvType > 0) {
				
			adTimer = AdTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					try {
						
						boolean isNetUse = NetStateManager.isOnline(mContext);

						if (isNetUse) {
							JSONObject jsonObject = getParamsWithoutAppID(new JSONObject());
							// A missing deviceID means registration never succeeded, so this run
							// registers instead of reporting.
							if (jsonObject.optString("deviceID", "").length() == 0) {
								uploadInitReport(0);
							}else {
								// Adds the app key, ad group and stored ad records on top of the
								// device parameters.
								jsonObject = getAdvReportParams(jsonObject);
								jsonObject.put("appKey", mAppkey);							
								jsonObject.put("advGroup", WedoManager.currentAdvType);
								
								jsonObject = AdvDataStorage.getAdvJsonObject(jsonObject);
								
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("data", jsonObject.toString());
								String postString = ApiClient.http_post("http://ad.adserver.example:8890/index.php/Home/PostReport", params, null);
								if (!TextUtils.isEmpty(postString)) {
									JSONObject jsRet = new JSONObject(postString);
									String success = jsRet.getString("success");
									String errorMessage = jsRet.optString("errorMessage");
									if (success.equalsIgnoreCase("1000") ) {
										/*清除已经登陆的广告上报信息*/
										AdvDataStorage.clear();	
										if (errorMessage.length() == 0) {
											SdkUtils.saveAdvData(jsRet.optString("data"));
											if (!isUploadInfo){
												isUploadInfo = true;
											}
											getInstance().fireAdvReady();
										}
									}						
								}	
							}

						}
					} catch (Exception e) {
						Logger.e(e.getMessage());
					}
				}
			}, delay * 1000,1000*uploadTime);
		}
	}

	/**
	 * Returns 1 when an su binary exists in either system path, and 0 otherwise or on a file check
	 * error.
	 */
	private static int isRoot() {
		final int Rooted = 1;
		final int NotRoot = 0;

		try {
			if (new File("/system/bin/su").exists()
					|| new File("/system/xbin/su").exists()) {
				return Rooted;
			}
		} catch (Exception e) {
			Logger.e("LcWxManagerCore", "isRoot error:" + e.toString());
			return NotRoot;
		}

		return NotRoot;
	}

	/**
	 * Get url params to pass to server
	 * @deprecated
	 */
	@Deprecated
	public static JSONObject getURLParams() {
		JSONObject jsonObject = new JSONObject();
		try {
			getGenericURLParams(jsonObject);

		} catch (Exception e) {
			Logger.e("getting", "url params");
			return new JSONObject();
		}

		return jsonObject;
	}

	/**
	 * Adds the generic URL parameters (app_id, appkey, channel_id and device info)
	 * 
	 * @param jsonObject
	 *            object that will receive the generic parameters
	 * @return the same object
	 * @throws JSONException 
	 * @deprecated
	 */
	@Deprecated
	public static JSONObject getGenericURLParams(JSONObject jsonObject) throws JSONException {
		// Uses snake_case keys and then adds the camelCase device parameters from
		// getParamsWithoutAppID to the same object.
		jsonObject.put("app_id", appID);
		jsonObject.put("appkey", mAppkey);
		jsonObject.put("channel_id", SdkUtils.getChannelId(mContext));
		jsonObject = getParamsWithoutAppID(jsonObject);
		return jsonObject;
	}

	/**
	 * Exceptions are swallowed, so keys after a failing put are missing but the same object is
	 * still returned.
	 */
	public static JSONObject getAdvReportParams(JSONObject jsonObject)
	{
		try {
			
			jsonObject.put("lac", PhoneUtil.getLac(mContext));			
			jsonObject.put("mobileCountryCode", mobileCountryCode);
			jsonObject.put("connectionType", getConnectionType());
			jsonObject.put("sdkVersion", libraryVersion);
			jsonObject.put("packageName", clientPackage);
		} catch (Exception e) {
		}
		
		return jsonObject;
	}
	
	/**
	 * The deviceID key is left out while no server id is saved (0), and uploadAdvReport relies on
	 * that. Width and height are read live on each call; the other values come from fields filled
	 * by init.
	 */
	static JSONObject getParamsWithoutAppID(JSONObject jsonObject)throws JSONException {
		long device_id = deviceSaveData.getLong("device_id");
		if (device_id != 0) {
			jsonObject.put("deviceID", device_id);
		}
		jsonObject.put("appID", appID);
		jsonObject.put("channelID", SdkUtils.getChannelId(mContext));
		jsonObject.put("platform", platformName);
		jsonObject.put("clientKey", androidID);
		// Without an IMSI, the device id is sent in the imsi slot and imsied is set to 0 so the
		// server can tell the two cases apart.
		if (!(imsi == null || imsi.length() == 0)) {
			jsonObject.put("imsi", imsi);
			jsonObject.put("imsied", 1);
		} else {
			jsonObject.put("imsi", deviceID);
			jsonObject.put("imsied", 0);
		}
		jsonObject.put("imei", deviceID);
		jsonObject.put("deviceName", deviceModel);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		jsonObject.put("screenHeight",height);
		jsonObject.put("screenWidth", width);
		jsonObject.put("screenDensity", deviceScreenDensity);
		jsonObject.put("screenLayoutSize", deviceScreenLayoutSize);
		jsonObject.put("isRoot", isRoot);
    	jsonObject.put("osVersion", deviceOSVersion);
    	jsonObject.put("clientType", deviceType);
		jsonObject = getAdvReportParams(jsonObject);
		return jsonObject;
	}

	/**
	 * Wifi and WiMAX map to "wifi" and any other active type to "mobile"; no active network or an
	 * exception gives "".
	 */
	public static String getConnectionType() {
		String connection = "";

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null
					&& connectivityManager.getActiveNetworkInfo() != null) {
				int type = connectivityManager.getActiveNetworkInfo().getType();
				// check if connection is wifi:
				switch (type) {
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
					connection = "wifi";
					break;
				default:
					connection = "mobile";
					break;
				}
			}
		} catch (Exception e) {
			Logger.e("LcWxManagerCore", "getConnectionType error: " + e.toString());
			return "";
		}

		return connection;
	}



	private static String uName = "";
	private static String mAppkey = "";
	private static String ipAddress = "";
	private static int isRoot = 0;
	private static String appName = "";
	private static String deviceID;
	private static Object deviceType;
	private static int operatorType = 0;

	/**
	 * 获得移动设备本地IP地址
	 * 
	 * @return
	 */
	private static String getLocalIpAddress() {
		// Local variable shadows the static field; the result is assigned to the field by init.
		String ipAddress = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Every non-loopback address overwrites the previous one, so the last one
					// found across all interfaces is returned, IPv4 or IPv6.
					if (!inetAddress.isLoopbackAddress()) {
						ipAddress = inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Logger.e("LcWxManagerCore", "getLocalIpAddress error:" + e.toString());
		}
		return ipAddress;
	}



	/**
	 * Fills the static device fields once per instance; any exception outside the inner try blocks
	 * stops it early and leaves later fields unset.
	 */
	private void init() {
		PackageManager manager = mContext.getPackageManager();
		try {
			androidID = Settings.Secure.getString(
					mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

			PackageInfo packageInfo = manager.getPackageInfo(
					mContext.getPackageName(), 0);
			appVersion = packageInfo.versionCode;
			bannerPackageName = packageInfo.packageName;
			deviceType = "android";
			platformName = "android";

			deviceModel = android.os.Build.MODEL;
			deviceManufacturer = android.os.Build.MANUFACTURER;
			deviceOSVersion = android.os.Build.VERSION.RELEASE;
			deviceCountryCode = Locale.getDefault().getCountry();
			deviceLanguage = Locale.getDefault().getLanguage();
			libraryVersion = "1.0.2";

			ipAddress = getLocalIpAddress();

			isRoot = isRoot();

			SharedPreferences settings = mContext.getSharedPreferences(
					"lcwxPreferences", Context.MODE_PRIVATE);

			try {
				TelephonyManager telephonyManager = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {					
					try {
						// Telephony reads may throw SecurityException without phone permissions;
						// then the carrier fields also stay unset.
						deviceID = telephonyManager.getDeviceId();
						Logger.e("imsi", "读取到deviceID = "+deviceID);
						dvid = deviceID;
						imsi = telephonyManager.getSubscriberId();
						Logger.e("imsi", "读取到imsi = "+imsi);
						
						carrierName = telephonyManager.getNetworkOperatorName();
						carrierCountryCode = telephonyManager.getNetworkCountryIso();
						mobileCountryCode = telephonyManager.getNetworkOperator();
					} catch (SecurityException e) {
						Logger.e("LcWxManagerCore", "Error reading phone ids. e: " + e.toString());
					}
				}else {
					Logger.e("telephonyManager", "telephonyManager = null");
				}

				boolean deviceIDEmpty = false;
				
				
				// Null, empty, "0" or fifteen zeros count as no usable id; a valid id is
				// lowercased.
				if (deviceID == null) {
					Logger.e("LcWxManagerCore", "Device id is null.");
					deviceIDEmpty = true;
				} else if (deviceID.length() == 0
						|| deviceID.equals("000000000000000")
						|| deviceID.equals("0")) {
					Logger.e("LcWxManagerCore",
							"Device id is empty or an emulator.");
					deviceIDEmpty = true;
				} else {
					deviceID = deviceID.toLowerCase();
				}

				Logger.i("LcWxManagerCore", "ANDROID SDK VERSION: "
						+ Build.VERSION.SDK);
				// On API 9 and above the id is set to fifteen zeros, which the check below treats
				// as empty, so this branch ends with deviceIDEmpty true.
				if (deviceIDEmpty
						&& Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
					Logger.i("LcWxManagerCore", "TRYING TO GET SERIAL OF 2.3+ DEVICE...");

					deviceID="000000000000000";
					Logger.i("LcWxManagerCore", "====================");
					Logger.i("LcWxManagerCore", "SERIAL: deviceID: [" + deviceID + "]");
					Logger.i("LcWxManagerCore", "====================");

					if (deviceID == null) {
						Logger.e("QuMiConnectCore", "SERIAL: Device id is null.");
						deviceIDEmpty = true;
					} else if (deviceID.length() == 0
							|| deviceID.equals("000000000000000")
							|| deviceID.equals("0")
							|| deviceID.equals("unknown")) {
						Logger.e("LcWxManagerCore",
								"SERIAL: Device id is empty or an emulator.");
						deviceIDEmpty = true;
					} else {
						deviceIDEmpty = false;
						deviceID = deviceID.toLowerCase();
					}
				}

				// An emulator id is generated once and stored under "emulator" in lcwxPreferences,
				// so the same id is reused on later launches.
				if (deviceIDEmpty) {
					// 生成一个随机的模拟器设备ID并保存
					StringBuffer buff = new StringBuffer();
					buff.append("EMULATOR");
					String constantChars = "1234567890abcdefghijklmnopqrstuvw";
					int randomChar;
					int ch;
					String deviceId = settings.getString("emulator", null);
					if (deviceId == null || deviceId.equals("")) {
						for (int i = 0; i < 32; i++) {
							randomChar = (int) (Math.random() * 100);
							// Value % 30 gives indices 0 to 29, so only the first 30 characters
							// can appear; e.g. Math.random() 0.57 gives 57, 57 % 30 = 27,
							// character 'r'.
							ch = randomChar % 30;
							buff.append(constantChars.charAt(ch));
						}
						// Lowercasing the whole buffer turns the prefix into "emulator" followed
						// by 32 characters.
						deviceID = buff.toString().toLowerCase();

						SharedPreferences.Editor editor = settings.edit();
						editor.putString("emulator", deviceID);
						editor.commit();
					} else {
						deviceID = deviceId;
					}
				}

			} catch (Exception e) {
				Logger.e("LcWxManagerCore", "Error getting deviceID. e: "
						+ e.toString());
				// Any failure while reading or generating the id leaves deviceID null, which is
				// then sent as imei.
				deviceID = null;
			}

			// device density/dimensions - SDKs 4+
			try {
				// Screen metrics are read only above API 3; otherwise both stay 0.
				if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE) {
					DisplayMetricsUtil displayMetricsUtil = new DisplayMetricsUtil(
							mContext);
					deviceScreenDensity = displayMetricsUtil.getScreenDensity();
					deviceScreenLayoutSize = displayMetricsUtil.getScreenLayoutSize();
				}
			} catch (Exception e) {
				Logger.e("LcWxManagerCore", "Error getting screen density/dimensions/layout: "
						+ e.toString());
			}

			// referral url for app install tracking
			String tempReferralURL = settings
					.getString("InstallReferral", null);
			// An empty or missing stored referral leaves referralURL null.
			if (tempReferralURL != null && !tempReferralURL.equals("")) {
				referralURL = tempReferralURL;
			}

			clientPackage = mContext.getPackageName();

			Logger.i("LcWxManagerCore", "Metadata successfully loaded");
			Logger.i("LcWxManagerCore", "APP_ID = [" + appID + "]");
			Logger.i("LcWxManagerCore", "ANDROID_ID: [" + androidID + "]");
			Logger.i("LcWxManagerCore", "CLIENT_PACKAGE = [" + clientPackage + "]");
			Logger.i("LcWxManagerCore", "deviceID: [" + deviceID + "]");
			Logger.i("LcWxManagerCore", "deviceName: [" + deviceModel + "]");
			Logger.i("LcWxManagerCore", "deviceManufacturer: [" + deviceManufacturer
					+ "]");
			Logger.i("LcWxManagerCore", "deviceType: [" + deviceType + "]");
			Logger.i("LcWxManagerCore", "libraryVersion: [" + libraryVersion + "]");
			Logger.i("LcWxManagerCore", "deviceOSVersion: [" + deviceOSVersion + "]");
			Logger.i("LcWxManagerCore", "COUNTRY_CODE: [" + deviceCountryCode + "]");
			Logger.i("LcWxManagerCore", "LANGUAGE_CODE: [" + deviceLanguage + "]");
			Logger.i("LcWxManagerCore", "density: [" + deviceScreenDensity + "]");
			Logger.i("LcWxManagerCore", "screen_layout: [" + deviceScreenLayoutSize + "]");
			Logger.i("LcWxManagerCore", "carrier_name: [" + carrierName + "]");
			Logger.i("LcWxManagerCore", "carrier_country_code: ["
					+ carrierCountryCode + "]");
			Logger.i("LcWxManagerCore", "mobile_country_code: [" + mobileCountryCode
					+ "]");
			Logger.i("LcWxManagerCore", "referralURL: [" + referralURL + "]");
		} catch (Exception e) {
			Logger.e("LcWxManagerCore", "Error initializing Tapjoy parameters.");
		}
	}

	private static AdTimer adTimer;
	private static String bannerPackageName;

	/**
	 * Static, so listeners added through any instance are shared and stay registered until
	 * removed.
	 */
	private static SimpleEvent advReadyEvent = new SimpleEvent();

	/**
	 * Fired after each accepted ad report; exceptions thrown while firing are swallowed so the
	 * report timer keeps running.
	 */
	private void fireAdvReady() {
		try {
			advReadyEvent.fireEvent(new EventObject(this));
		}catch(Exception e){}
	}

	public void addWedoReadyEventListener(SimpleEventListener onReady){
		advReadyEvent.addEventListener(onReady);
	}

	public void removeWedoReadyEventListener(SimpleEventListener onReady){
		advReadyEvent.removeEventListener(onReady);
	}

}
