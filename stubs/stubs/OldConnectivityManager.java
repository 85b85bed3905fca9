/*
 * Stand-in for the ConnectivityManager of the Android versions this app was written for: SDK 35
 * dropped the hidden setMobileDataEnabled(boolean) that ViewService.toggleMobileData reaches by
 * reflection. It hands on to TelephonyManager.setDataEnabled, which getMobileDataEnabled() reads.
 */
package stubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.telephony.TelephonyManager;

public class OldConnectivityManager extends ConnectivityManager {
	private final Context context;

	public OldConnectivityManager(Context context, IConnectivityManager service) {
		super(context, service);
		this.context = context;
	}

	public void setMobileDataEnabled(boolean enabled) {
		context.getSystemService(TelephonyManager.class).setDataEnabled(enabled);
	}
}
