/*
 * Reacts to broadcasts by refreshing NetStateManager's state. When no connection is found it
 * records NOWAY without notifying anyone; otherwise it fires a change event carrying the new
 * state.
 */
package com.velbetia.ad.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class NetStateReceiver extends BroadcastReceiver {
	private Handler handler;

	public NetStateReceiver() {
		super();
		// A Handler needs a Looper on the constructing thread, so one is prepared when
		// construction happens off the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Looper.prepare();
		}
		this.handler = new Handler();
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			Boolean success = NetStateManager.updateNetwork(context);
			if (!success) {
				NetStateManager.CUR_NETSTATE = NetStateManager.NetState.NOWAY;
			} else {
				NetStateManager.fire(new NetStateManager.NetChangedEventObject(
						NetStateManager.CUR_NETSTATE));
			}
		} catch (Exception exp) {
		}
	}

}
