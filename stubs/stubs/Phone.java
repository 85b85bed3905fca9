/*
 * Stand-in for the phone's own state that Robolectric lacks: the old ConnectivityManager, the
 * TelephonyManager of the default data subscription, and the settings values a phone has out of
 * the box. The start (Launch) and the tests call setUp before the app runs.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.net.IConnectivityManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.util.ReflectionHelpers;

public class Phone {
	public static void setUp(Application app) {
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setTelephonyManagerForSubscriptionId(
				SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
		shadowOf(app).setSystemService(Context.CONNECTIVITY_SERVICE, new OldConnectivityManager(app,
				ReflectionHelpers.createNullProxy(IConnectivityManager.class)));
		ContentResolver settings = app.getContentResolver();
		Settings.System.putInt(settings, Settings.System.AIRPLANE_MODE_ON, 0);
		Settings.System.putInt(settings, Settings.System.ACCELEROMETER_ROTATION, 1);
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 128);
	}
}
