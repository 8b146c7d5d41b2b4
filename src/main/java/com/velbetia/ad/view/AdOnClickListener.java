/*
 * Handles a tap on an ad. At tap time it reads the ad's fields from the held JSON, reports the
 * click through SdkUtils.adClicked, and then, by operateType, either passes the URL to
 * SdkUtils.downFile or opens it in WedoActivity. The JSON object is public so that a rotating
 * banner can point one listener at each new ad.
 */
package com.velbetia.ad.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.velbetia.ad.WedoActivity;
import com.velbetia.ad.utils.Logger;
import com.velbetia.ad.utils.SdkUtils;

import org.json.JSONObject;

public class AdOnClickListener implements View.OnClickListener {
    private Context mContext;
    private String mFrom;
    /**
     * Read on every tap rather than copied at construction, so reassigning it changes which ad the
     * next tap acts on.
     */
    public JSONObject mJsonObject;
    private String mAdsType;

    public AdOnClickListener(Context context, JSONObject jsonObject, String from, String adsType) {
        mContext = context;
        mJsonObject = jsonObject;
        mFrom = from;
        mAdsType = adsType;
    }

    @Override
    public void onClick(View v) {
        try {
            String advID = mJsonObject.optString("id");
            String trackId=mJsonObject.optString("trackId");
            String adClickURL = mJsonObject.optString("operateURL");
            String mPackageName = mJsonObject.optString("packageName");
            String appName = mJsonObject.optString("appName");
            // optInt gives 0 when the key is absent, which falls through to the branch that only
            // logs.
            int adType = mJsonObject.optInt("operateType");

            // The click is reported before the action, so it counts even when the action fails or
            // the type is unknown.
            onAdClicked(advID,trackId);
            if (adType == 1) {
                //1下载
                SdkUtils.downFile(mContext, adClickURL, mPackageName, advID, appName,trackId, mFrom);
            } else if (adType == 2) {
                //跳转网页显示
                jumpToUrl(adClickURL, appName, advID,trackId);
            } else {
                Logger.i("广告类型", "非跳转非打开网页");
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    private void onAdClicked(String advertiseId,String trackId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("advID", advertiseId);
            jsonObject.put("from", mFrom);
            jsonObject.put("advType", mAdsType);
            SdkUtils.adClicked(jsonObject);
        } catch (Exception e) {
        }
    }

    /**
     * 跳转网页显示
     *
     * @param adClickURL
     * @param appName
     * @param advertiseId
     */
    private void jumpToUrl(String adClickURL, String appName, String advertiseId,String trackId) {

        if (adClickURL != null) {

            Intent intent = new Intent(mContext, WedoActivity.class);
            // Needed when mContext is not an Activity, for example an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("includeUrl", adClickURL);
            mContext.startActivity(intent);
        }
    }


}
