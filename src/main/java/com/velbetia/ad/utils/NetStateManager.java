/*
 * Holds the app-wide network state in a static field and publishes changes through a static
 * SimpleEvent. updateNetwork checks Wi-Fi first and then mobile, writing CUR_NETSTATE on success.
 * NetStateReceiver calls it on each broadcast and then calls fire so listeners receive the new
 * state. isOnline is a separate check of the currently active network.
 */
package com.velbetia.ad.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velbetia.ad.event.SimpleEvent;

import java.util.EventObject;

public class NetStateManager {

    /** 系统当前网络状况 **/
    public static NetState CUR_NETSTATE = NetState.Mobile;
    /**
     * Created in the static block with eventHandler as its source, and fire passes that same
     * object.
     */
    public static SimpleEvent netChangedEvent;
    private static Context mContext;
    private static Object eventHandler = new Object();

    static {
        netChangedEvent = new SimpleEvent(eventHandler);
    }

    public NetStateManager(Context context) {
        // Stores the application context rather than the one passed in, so the static field never
        // holds an Activity.
        mContext = context.getApplicationContext();
    }

    public static class NetChangedEventObject extends EventObject {
        public NetChangedEventObject(Object source) {
            super(source);
        }

        /**
         * The state becomes the event source and getState casts it back. An event built with the
         * Object constructor and a non-NetState source would make getState throw
         * ClassCastException.
         */
        public NetChangedEventObject(NetState state) {
            super(state);
        }

        public NetState getState() {
            return (NetState) source;
        }

    }

    public static enum NetState {
        Mobile, WIFI, NOWAY;
    }


    static public boolean isOnline(Context _context) {
        ConnectivityManager connMgr = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Exceptions raised while dispatching are swallowed, so the broadcast caller keeps running.
     */
    static public void fire(NetChangedEventObject _obj) {
        try {
            netChangedEvent.fireEvent(eventHandler, _obj);
        } catch (Exception e) {
        }
    }

    /**
     * When Wi-Fi and mobile are both connected, Wi-Fi wins. When neither is connected, it returns
     * false and leaves CUR_NETSTATE unchanged; the caller then sets NOWAY itself.
     */
    static public Boolean updateNetwork(Context context) {
        Boolean success = false;
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && NetworkInfo.State.CONNECTED == wifiInfo.getState()) {
            NetStateManager.CUR_NETSTATE = NetState.WIFI;
            success = true;
        }
        NetworkInfo mobileInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The !success guard keeps a connected Wi-Fi result from being overwritten by the mobile
        // check.
        if (!success && mobileInfo != null && NetworkInfo.State.CONNECTED == mobileInfo.getState()) {
            NetStateManager.CUR_NETSTATE = NetState.Mobile;
            success = true;
        }
        return success;
    }
}
