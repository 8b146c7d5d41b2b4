/*
 * Device lookups: whether a package is installed, and the area code of the serving cell. getLac
 * picks GSM or CDMA handling from the reported network type. For types in neither list it tries
 * GSM first and falls back to CDMA when that yields 0. Each cell lookup returns 0 when the
 * location is missing or is of the other kind.
 */
package com.velbetia.ad.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

public class PhoneUtil {
	/**
	 * Network types outside both lists, such as LTE, take the try-GSM-then-CDMA path in getLac.
	 */
	private static int[] gsm_types = { TelephonyManager.NETWORK_TYPE_GPRS,
			TelephonyManager.NETWORK_TYPE_EDGE,
			TelephonyManager.NETWORK_TYPE_HSDPA,
			TelephonyManager.NETWORK_TYPE_UMTS };
	private static int[] cdma_types = { TelephonyManager.NETWORK_TYPE_EVDO_0,
			TelephonyManager.NETWORK_TYPE_CDMA,
			TelephonyManager.NETWORK_TYPE_1xRTT,
			TelephonyManager.NETWORK_TYPE_EVDO_A };
	/**
	 * 检查某个包是否存在
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean checkWhetherExists(Context context,String packageName){
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName,0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// getPackageInfo throws NameNotFoundException for a package that is not installed, which
		// leaves packageInfo null here.
		if (packageInfo == null) {
			Logger.i("existcheck", "not exists");
			return false;
		} else {
			Logger.i("existcheck", "exists");
			return true;
		}
	}
	private static boolean isGsm(int network_type) {
		return checkType(network_type, gsm_types);
	}

	private static boolean isCdma(int network_type) {
		return checkType(network_type, cdma_types);
	}

	/**
	 * A linear scan of the list; it is true when the type equals any entry.
	 */
	private static boolean checkType(int network_type, int[] types) {
		boolean found = false;
		for (int type : types) {
			if (network_type == type) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * 获取lacId，gsm情况下为lac的值，cdma情况下为SystemId
	 * @param manager
	 * @return
	 */
	public static int getLac(TelephonyManager manager) {
		return getLac(manager, null);
	}

	/**
	 * 获取lacId，gsm情况下为lac的值，cdma情况下为SystemId
	 * @param context
	 * @return
	 */
	public static int getLac(Context context) {
		return getLac(null, context);
	}
	/**
	 * A non-null manager is used as given; otherwise one is fetched from the context, so passing
	 * null for both throws.
	 */
	private static int getLac(TelephonyManager manager,Context context){
		if(manager==null){
			manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		}
		
		int type = manager.getNetworkType();
		Logger.i("getCellIDInfo-->        NetworkType = " + type);

		// phoneType is only logged and does not affect which lookup runs.
		int phoneType = manager.getPhoneType();
		Logger.i("getCellIDInfo-->        phoneType = " + phoneType);

		int cellID = 0;

		if (isGsm(type)) {
			cellID = getGsmLac(manager);
		} else if (isCdma(type)) {
			cellID = getCDMALac(manager);
		} else {
			// For example, on an LTE type the GSM lookup runs first. If the device reports a CDMA
			// location, that cast fails and yields 0, and the CDMA lookup supplies the system ID.
			cellID = getGsmLac(manager);
			if(cellID==0)
				cellID = getCDMALac(manager);
		}
		return cellID;
	}
	
	/**
	 * 获取CDMA的lacId
	 * @param manager
	 * @return
	 */
	private static int getCDMALac(TelephonyManager manager){
		int cellID = 0;
		try {
			// If the device holds a GsmCellLocation, this cast throws ClassCastException, which is
			// caught and gives 0. On success the CDMA system ID stands in for the area code.
			CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) manager.getCellLocation();
			if (cdmaCellLocation == null) {
				Logger.i("CdmaCellLocation is null!!!");
			} else {
				cellID = cdmaCellLocation.getSystemId();
			}
		} catch (Exception e) {
			Logger.e("cdmaCellLocation is " + e.getMessage());
		}
		return cellID;
	}
	/**
	 * 获取Gsm的lacId
	 * @param manager
	 * @return
	 */
	private static int getGsmLac(TelephonyManager manager){
		int cellID = 0;
		try {
			// A CDMA location makes this cast throw; the catch turns that into 0, which lets
			// getLac fall back to CDMA.
			GsmCellLocation gsmCellLocation = (GsmCellLocation) manager.getCellLocation();
			if (gsmCellLocation == null) {
				Logger.i("GsmCellLocation is null!!!");
			} else {
				cellID = gsmCellLocation.getLac();
			}
		} catch (Exception e) {
			Logger.e("GsmCellLocation is " + e.getMessage());
		}
		return cellID;
	}
}
