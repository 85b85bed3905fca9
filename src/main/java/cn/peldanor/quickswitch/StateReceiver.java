/*
 * Receiver registered by the overlay service that routes each system state broadcast to the
 * service method that updates the matching switch icon.
 */
package cn.peldanor.quickswitch;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public class StateReceiver extends BroadcastReceiver {
	final ViewService service;

	public StateReceiver(ViewService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			// Wifi, Bluetooth and ringer broadcasts carry the new state as an extra, so the whole
			// intent is handed over.
			service.handleWifiState(intent);
		}
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			service.handleBluetoothState(intent);
		}
		if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
			// Location, connectivity and airplane changes are read back from the system by the
			// service instead of from the intent.
			service.refreshGpsState();
		}
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			service.refreshMobileDataState();
		}
		if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
			service.handleRingerState(intent);
		}
		if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
			service.refreshAirplaneState();
		}

	}

}
