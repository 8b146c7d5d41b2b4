/*
 * Keeps per-ad counts of shows, clicks, downloads and install level, grouped by the hour they
 * happened in and by ad type. Each count is also written to a SaveData store so it survives a
 * restart. init must run before any counter is bumped: it creates the store and rebuilds the
 * in-memory map from the saved entries. get hands out the bucket for the current hour; the setters
 * bump a counter and persist it; getAdvJsonObject turns every bucket into a "banners" report
 * array; clear empties both memory and storage.
 */
package com.velbetia.ad.utils;

import android.content.Context;

import com.velbetia.ad.WedoManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvDataStorage {

	private String advID;
	private String timeStr;
	private HashMap<Integer, AdvStatistics> statis;
	/**
	 * Minutes and seconds are fixed to zero, so every moment in the same hour yields the same
	 * string; for example 14:37:05 and 14:59:59 both become the 14:00:00 key.
	 */
	static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
	private static final String ADVSHOWINFO = "advshowinfo";
	private static SaveData saveData;
	/**
	 * The outer key is the hour string and the inner key is the ad ID, so there is one
	 * AdvDataStorage per ad per hour.
	 */
	private static HashMap<String, HashMap<String, AdvDataStorage>> instances = new HashMap<String, HashMap<String, AdvDataStorage>>();
	public static void init(Context context){
		saveData = new SaveData(context,ADVSHOWINFO);
		try{
			for(Map.Entry<String, ?> entry : saveData.sp.getAll().entrySet()){
				// Stored keys have the form written by save, "advId_advType_hour". Only the first
				// two parts are read here; the hour is taken from the JSON "time" field instead.
				String[] arr=entry.getKey().split("_");
				String advId=arr[0];
				// A key whose second part is not a number throws here. Because the catch sits
				// outside the loop, that also ends loading of all the entries after it.
				int advType=Integer.valueOf(arr[1]);
				String value = entry.getValue().toString();
				JSONObject jsonObj = new JSONObject(value);
				String timeStr=jsonObj.getString("time");
				if(!instances.containsKey(timeStr)){
					instances.put(timeStr, new HashMap<String, AdvDataStorage>());
				}
				HashMap<String, AdvDataStorage> listAdvData=instances.get(timeStr);
				if(!listAdvData.containsKey(advId)){
					AdvDataStorage advData = new AdvDataStorage(advId,timeStr);
					listAdvData.put(advId, advData);
				}
				
				// get(advType) creates a zeroed AdvStatistics when the type is new, so the fields
				// below can be assigned directly.
				AdvStatistics statistics=listAdvData.get(advId).get(advType);
				statistics.showedCount=jsonObj.getInt("showedCount");
				statistics.clickedCount=jsonObj.getInt("clickedCount");
				statistics.hasInstalled = jsonObj.getInt("hasInstalled");
				statistics.downloadCount=jsonObj.getInt("downloadCount");
			}
		}catch(Exception e){
			Logger.e("AdvDataStorage", e.getMessage());
		}
	}

	/**
	 * The bucket depends on the clock. A call made after the hour turns over returns a new, zeroed
	 * instance, while earlier hours stay in instances until clear.
	 */
	public synchronized static AdvDataStorage get(String advID) {
		String timeStr=format.format(System.currentTimeMillis());
		if(!instances.containsKey(timeStr)){
			HashMap<String, AdvDataStorage> listAdvData=new HashMap<String, AdvDataStorage>();
			instances.put(timeStr, listAdvData);
		}
		HashMap<String, AdvDataStorage> listAdvData=instances.get(timeStr);
		if(!listAdvData.containsKey(advID)){
			AdvDataStorage advData=new AdvDataStorage(advID, timeStr);
			listAdvData.put(advID, advData);
		}
		return listAdvData.get(advID);
	}

	public synchronized static JSONObject getAdvJsonObject(JSONObject jsonObj) {
		try {
			JSONArray jsonArray = new JSONArray();
			for (String timeStr:instances.keySet()) {
				Date date=format.parse(timeStr);
				// reportTime is the start of the hour in Unix seconds, parsed back in the device's
				// default time zone. Any exception leaves "banners" unset, and jsonObj is returned
				// as it is.
				long time=date.getTime()/1000;
				for(AdvDataStorage ads:instances.get(timeStr).values()){
					JSONObject advObj = new JSONObject();
					advObj.put("advID", ads.advID);
					advObj.put("reportTime", time);
					JSONArray advDetails = new JSONArray();
					for (AdvStatistics detail : ads.statis.values()) {
						advDetails.put(detail.toJSONObject());
					}
					advObj.put("details", advDetails);
					jsonArray.put(advObj);
				}
			}
			jsonObj.put("banners", jsonArray);
		} catch (Exception e) {
		}

		return jsonObj;
	}
	public synchronized static void clear(){
		try{
			synchronized (instances) {
				instances.clear();
				saveData.clear();
				// After clearing, a fresh store replaces the old one, so later save calls write
				// into the new store.
				saveData = new SaveData(WedoManager.getContext(),ADVSHOWINFO);
			}
		}catch(Exception ex){
			Logger.e("清空广告信息缓存出错"+ex.getStackTrace());
		}
	}
	public AdvDataStorage(String advid,String timeStr) {
		this.advID = advid;
		this.timeStr=timeStr;
		statis = new HashMap<Integer, AdvStatistics>();
	}

	/**
	 * Each setter bumps the counter for one ad type and then persists that type's full set of
	 * counts.
	 */
	public synchronized void setClicked(int advType) {
		get(advType).clickedCount++;
		save(advType);
	}

	public synchronized void setShowed(int advType) {
		get(advType).showedCount++;
		save(advType);
	}

	public synchronized void setDownload(int advType) {
		get(advType).downloadCount++;
		save(advType);
	}

	/**
	 * The install level only moves upward. If hasInstalled is 2, an installType of 1 changes
	 * nothing and writes nothing, while an installType of 3 stores 3.
	 */
	public synchronized void setInstalled(int advType, int installType) {
		int hasInstalled = get(advType).hasInstalled;
		if (installType > hasInstalled) {
			get(advType).hasInstalled = installType;
			save(advType);
		}
	}

	/**
	 * Lazily creates a zeroed record per ad type, so the counters never see a missing entry.
	 */
	private AdvStatistics get(int advType) {
		if (!statis.containsKey(advType)) {
			statis.put(advType, new AdvStatistics(advType, 0, 0, 0, 0));
		}
		return statis.get(advType);
	}

	private class AdvStatistics {

		public int advType;

		/** 显示次数 */
		public int showedCount;

		/** 点击次数 */
		public int clickedCount;

		/** 下载次数，下载完成 */
		public int downloadCount;

		/** 安装次数 */
		public int hasInstalled;

		public AdvStatistics(int advType, int showedCount, int clickedCount,
				int downloadCount, int hasInstalled) {
			this.advType = advType;
			this.showedCount = showedCount;
			this.clickedCount = clickedCount;
			this.downloadCount = downloadCount;
			this.hasInstalled = hasInstalled;
		}

		public JSONObject toJSONObject() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("advType", advType);
			obj.put("showedCount", showedCount);
			obj.put("clickedCount", clickedCount);
			obj.put("downloadCount", downloadCount);
			obj.put("hasInstalled", hasInstalled);
			return obj;
		}
	}
	
	private void save(int advType){
		try{
			synchronized (instances) {
				// The hour is part of the key, so each hour's counts for an ad and type are stored
				// as a separate entry.
				String key=String.format("%s_%s_%s", advID, advType, timeStr);
				JSONObject jsonObj=get(advType).toJSONObject();
				// advType is dropped because the key already carries it. "time" is added so init
				// can regroup the entry by hour.
				jsonObj.remove("advType");
				jsonObj.put("time", timeStr);
				saveData.putValue(key, jsonObj.toString());
			}
		}catch(Exception e){
			Logger.e("AdvDataStorage", e.getMessage());
		}

	}

}
