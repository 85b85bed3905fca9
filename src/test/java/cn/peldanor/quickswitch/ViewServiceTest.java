/*
 * Tests the switch panel service through its eight switches, the broadcasts it follows, the
 * settings it writes and its touch scrolling. Before each test, tickCheckbox launches the
 * activity, ticks the checkbox and builds ViewService from the intent that was started, keeping
 * the service and its container. The child at index i is the switch of type i, from 0 for Wi-Fi to
 * 7 for Flight, and its state shows as the resource of its top drawable. The helpers that click,
 * send or touch idle the main looper afterwards, so queued receivers and posted work run before
 * the asserts.
 */
package cn.peldanor.quickswitch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.peldanor.quickswitcher.R;

@RunWith(RobolectricTestRunner.class)
public class ViewServiceTest {
	final Application app = RuntimeEnvironment.getApplication();
	final ContentResolver settings = app.getContentResolver();
	ViewService service;
	SwitchContainer container;

	@Before
	public void tickCheckbox() {
		// launch also runs Phone.setUp, so each test starts with rotation 1, flight 0 and
		// brightness 128 in manual mode.
		ListView list = QuickSwitchTest.launch(app);
		QuickSwitchTest.click(list, 0);
		// bluetooth on and the ringer normal before the service starts; no sticky broadcast tells them
		BluetoothAdapter.getDefaultAdapter().enable();
		// Only create() runs. The idle after it lets work posted during creation finish before the
		// first assert.
		service = Robolectric.buildService(ViewService.class, shadowOf(app).getNextStartedService()).create().get();
		container = service.container;
		idle();
	}

	void idle() {
		// The main looper is paused, so broadcasts and posted runnables wait until this call runs
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	int icon(int type) {
		// getCompoundDrawables returns left, top, right and bottom, so index 1 is the top icon.
		// Its shadow records the resource it was created from.
		return shadowOf(((SwitchView) container.getChildAt(type)).getCompoundDrawables()[1]).getCreatedFromResId();
	}

	void click(int type) {
		container.getChildAt(type).performClick();
		idle();
	}

	void send(String action, String extra, int value) {
		// Each broadcast carries one int extra. For GPS and connectivity the state is read
		// elsewhere, so callers pass an empty key and 0.
		app.sendBroadcast(new Intent(action).putExtra(extra, value));
		idle();
	}

	void assertIcons(String action, String extra, int type, int[][] stateToIcon) {
		for (int[] pair : stateToIcon) {
			send(action, extra, pair[0]);
			// pair[0] is sent as the state extra, and pair[1] is the icon expected once the
			// receiver has run.
			assertEquals(pair[1], icon(type));
		}
	}

	Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The sent broadcasts are kept in order, so the last one is the one from the latest click.
		return sent.get(sent.size() - 1);
	}

	int setting(String name) throws Exception {
		return Settings.System.getInt(settings, name);
	}

	@Test
	public void panelStartsBelowStatusBarWithEightSwitches() {
		View panel = container.getRootView();
		assertTrue(QuickSwitchTest.windows(app).contains(panel));
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) panel.getLayoutParams();
		// The window starts just under the status bar and takes the rest of the display. For
		// example, a display 640 high with a 24 px bar gives y 24 and height 616.
		int top = DisplayUtil.getStatusBarHeight(app);
		assertEquals(top, lp.y);
		assertEquals(app.getSystemService(WindowManager.class).getDefaultDisplay().getHeight() - top, lp.height);
		assertEquals(View.VISIBLE, panel.findViewById(R.id.drag_btn).getVisibility());
		String labels = "";
		for (int i = 0; i < 8; i++) {
			SwitchView view = (SwitchView) container.getChildAt(i);
			assertEquals(i, view.getType());
			labels += view.getText() + " ";
			// onLayout: centred in the 80 wide panel, slots 68 high from a gap of 4
			assertEquals(16, view.getLeft());
			// Slots are 68 high after a gap of 4, so switch 0 has its top at 4 and switch 7 at
			// 480.
			assertEquals(i * 68 + 4, view.getTop());
		}
		assertEquals("Wi-Fi BT GPS Light Data Ring Rotate Flight ", labels);
		assertEquals(8, container.getChildCount());
		// The starting icons follow the state set in tickCheckbox: Wi-Fi off, bluetooth enabled
		// before create, brightness 128 in manual mode shown as half, rotation 1 on and flight 0
		// off.
		assertEquals(R.drawable.wifi_state_off, icon(0));
		assertEquals(R.drawable.bt_state_on, icon(1));
		assertEquals(R.drawable.brightness_state_half, icon(3));
		assertEquals(R.drawable.data_state_off, icon(4));
		assertEquals(R.drawable.ring_state_on, icon(5));
		assertEquals(R.drawable.rotate_state_on, icon(6));
		assertEquals(R.drawable.flight_state_off, icon(7));
	}

	@Test
	public void dragButtonHidesAndRefreshesColumn() throws Exception {
		View drag = container.getRootView().findViewById(R.id.drag_btn);
		// The first click hides the column. The second shows it and reads the states again, so a
		// rotation change made while hidden shows without any broadcast.
		drag.performClick();
		assertEquals(View.GONE, container.getVisibility());
		Settings.System.putInt(settings, Settings.System.ACCELEROMETER_ROTATION, 0);
		drag.performClick();
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(R.drawable.rotate_state_off, icon(6));
	}

	@Test
	public void wifiFlipsAndFollowsItsBroadcast() {
		WifiManager wifi = app.getSystemService(WifiManager.class);
		boolean was = wifi.isWifiEnabled();
		// Wi-Fi is compared with its earlier value, so the test holds whatever the default is.
		click(0);
		assertEquals(!was, wifi.isWifiEnabled());
		int[][] stateToIcon = {{WifiManager.WIFI_STATE_ENABLED, R.drawable.wifi_state_on},
				{WifiManager.WIFI_STATE_ENABLING, R.drawable.wifi_state_changing},
				{WifiManager.WIFI_STATE_DISABLED, R.drawable.wifi_state_off},
				{WifiManager.WIFI_STATE_DISABLING, R.drawable.wifi_state_changing},
				{WifiManager.WIFI_STATE_UNKNOWN, R.drawable.wifi_state_problem}};
		// The icon follows the state in the broadcast: both transition states show changing, and
		// UNKNOWN shows problem.
		assertIcons(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.EXTRA_WIFI_STATE, 0, stateToIcon);
	}

	@Test
	public void bluetoothFlipsAndFollowsItsBroadcast() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean was = adapter.isEnabled();
		// Clicking twice shows the toggle works in both directions from the state set in
		// tickCheckbox.
		click(1);
		assertEquals(!was, adapter.isEnabled());
		click(1);
		assertEquals(was, adapter.isEnabled());
		int[][] stateToIcon = {{BluetoothAdapter.STATE_ON, R.drawable.bt_state_on},
				{BluetoothAdapter.STATE_TURNING_OFF, R.drawable.bt_state_changing},
				{BluetoothAdapter.STATE_OFF, R.drawable.bt_state_off},
				{BluetoothAdapter.STATE_TURNING_ON, R.drawable.bt_state_changing}};
		assertIcons(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, 1, stateToIcon);
	}

	void assertWidgetBroadcast(String data) {
		Intent intent = lastBroadcast();
		// GPS and brightness are not set directly. A click sends a broadcast to the settings
		// widget provider with CATEGORY_ALTERNATIVE and a custom data string: custom:3 for GPS and
		// custom:1 for brightness.
		assertEquals("com.android.settings.widget.SettingsAppWidgetProvider", intent.getComponent().getClassName());
		assertTrue(intent.hasCategory(Intent.CATEGORY_ALTERNATIVE));
		assertEquals(data, intent.getDataString());
	}

	@Test
	public void gpsAsksTheWidgetAndFollowsTheProvider() {
		click(2);
		assertWidgetBroadcast("custom:3");
		LocationManager location = app.getSystemService(LocationManager.class);
		for (boolean enabled : new boolean[] {false, true}) {
			shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
			// The broadcast makes the service read the GPS provider state from LocationManager, so
			// no extra is needed.
			send(LocationManager.PROVIDERS_CHANGED_ACTION, "", 0);
			assertEquals(enabled ? R.drawable.gps_state_on : R.drawable.gps_state_off, icon(2));
		}
	}

	@Test
	public void brightnessAsksTheWidgetThenRefreshes() {
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 251);
		click(3);
		assertWidgetBroadcast("custom:1");
		// With the level at 251, the icon shows on straight after the click.
		assertEquals(R.drawable.brightness_state_on, icon(3));
		// the settings app applies the change later
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 19);
		idle();
		assertEquals(R.drawable.brightness_state_off, icon(3));
		// Mode 1 shows auto whatever the level. This change and the change to 19 reach the icon
		// with only an idle and no broadcast, so the icon follows the settings store itself.
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
		idle();
		assertEquals(R.drawable.brightness_state_auto, icon(3));
	}

	@Test
	public void mobileDataFlipsBothWaysAndFollowsConnectivity() {
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		click(4);
		// The result is read from TelephonyManager, because the connectivity service from
		// Phone.setUp writes mobile data there.
		assertTrue(telephony.isDataEnabled());
		assertEquals(R.drawable.data_state_on, icon(4));
		click(4);
		assertFalse(telephony.isDataEnabled());
		assertEquals(R.drawable.data_state_off, icon(4));
		telephony.setDataEnabled(true);
		// The connectivity broadcast makes the service read the data flag again, so a change made
		// outside the panel shows.
		send(ConnectivityManager.CONNECTIVITY_ACTION, "", 0);
		assertEquals(R.drawable.data_state_on, icon(4));
	}

	@Test
	public void ringerGoesNormalToSilentAndBack() {
		AudioManager audio = app.getSystemService(AudioManager.class);
		int[][] modeToNext = {{AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_SILENT},
				{AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL},
				{AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL}};
		for (int[] pair : modeToNext) {
			audio.setRingerMode(pair[0]);
			click(5);
			assertEquals(pair[1], audio.getRingerMode());
			send(AudioManager.RINGER_MODE_CHANGED_ACTION, AudioManager.EXTRA_RINGER_MODE, pair[0]);
			// The icon follows the mode in the broadcast extra. Only normal shows ring_state_on,
			// so vibrate shows off.
			assertEquals(pair[0] == AudioManager.RINGER_MODE_NORMAL ? R.drawable.ring_state_on : R.drawable.ring_state_off, icon(5));
		}
	}

	@Test
	public void rotationFlips() throws Exception {
		// Rotation starts at 1 from Phone.setUp, so the first click writes 0 and the second writes
		// 1.
		click(6);
		assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));
		assertEquals(R.drawable.rotate_state_off, icon(6));
		click(6);
		assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
		assertEquals(R.drawable.rotate_state_on, icon(6));
	}

	@Test
	public void flightModeFlipsAndItsBroadcastShowsIt() throws Exception {
		click(7);
		assertEquals(1, setting(Settings.System.AIRPLANE_MODE_ON));
		// The click writes the setting, announces the change with ACTION_AIRPLANE_MODE_CHANGED and
		// updates the icon.
		assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, lastBroadcast().getAction());
		assertEquals(R.drawable.flight_state_on, icon(7));
	}

	@Test
	public void missingSettingsLeaveIconsAsTheyWere() {
		for (String name : new String[] {Settings.System.ACCELEROMETER_ROTATION, Settings.System.AIRPLANE_MODE_ON,
				Settings.System.SCREEN_BRIGHTNESS_MODE})
			Settings.System.putString(settings, name, null);
		// The broadcast count is taken first, to show that flight mode sends nothing when its
		// setting cannot be read.
		int sent = shadowOf(app).getBroadcastIntents().size();
		click(6);
		click(7);
		service.refreshBrightnessState();
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
		assertEquals(R.drawable.rotate_state_on, icon(6));
		assertEquals(R.drawable.flight_state_off, icon(7));
		assertEquals(R.drawable.brightness_state_half, icon(3));
	}

	@Test
	public void setSwitchStateTouchesOnlyItsTypeAndKnownCodes() {
		container.setSwitchState(0, 4);
		// Code 4 leaves the Wi-Fi icon as it was.
		assertEquals(R.drawable.wifi_state_off, icon(0));
		container.setSwitchState(1, 0);
		// Code 0 leaves bluetooth as it was, and neither call changes the other switches checked.
		assertEquals(R.drawable.bt_state_on, icon(1));
		assertEquals(R.drawable.wifi_state_off, icon(0));
		assertEquals(R.drawable.gps_state_on, icon(2));
	}

	void touch(int action, float y) {
		touch(action, new int[] {0}, y);
	}

	void touch(int action, int[] ids, float... ys) {
		// One pointer is built per y, all at x 24 inside the 80-wide column, with ids taken in the
		// same order.
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
		for (int i = 0; i < ys.length; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 24;
			coords[i].y = ys[i];
		}
		long now = SystemClock.uptimeMillis();
		// The arguments after the coordinates are meta state 0, x and y precision 1, device 0,
		// edge flags 0, source 0 and flags 0. The event goes straight to the container.
		container.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ys.length, ids, coords, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void dragPastSlopScrollsInsteadOfClicking() {
		WifiManager wifi = app.getSystemService(WifiManager.class);
		boolean was = wifi.isWifiEnabled();
		touch(MotionEvent.ACTION_DOWN, 60);
		// within the slop the switch keeps the gesture; past it the column takes over from y 40
		touch(MotionEvent.ACTION_MOVE, 55);
		touch(MotionEvent.ACTION_MOVE, 40);
		touch(MotionEvent.ACTION_MOVE, 10);
		touch(MotionEvent.ACTION_UP, 10);
		idle();
		// Scrolling counts from 40, where the slop was passed, not from the down at 60, so 40 − 10
		// gives 30. The switch never gets its click.
		assertEquals(30, container.getScrollY());
		assertEquals(was, wifi.isWifiEnabled());
	}

	@Test
	public void whenTheTrackedFingerLiftsTheOtherOneScrolls() {
		int[] both = {0, 1};
		// The pointer index sits in the action's upper bits, so this value marks index 1.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, 200);
		// the first finger lifts before the column takes over, the second once it scrolls
		touch(MotionEvent.ACTION_POINTER_DOWN | second, both, 200, 300);
		// Lifting index 0 ends pointer id 0. From here the column tracks id 1.
		touch(MotionEvent.ACTION_POINTER_UP, both, 200, 300);
		touch(MotionEvent.ACTION_MOVE, new int[] {1}, 280);
		touch(MotionEvent.ACTION_MOVE, new int[] {1}, 260);
		// The move to 280 passes the slop and sets the anchor, so the move to 260 scrolls 20.
		assertEquals(20, container.getScrollY());
		touch(MotionEvent.ACTION_POINTER_DOWN, both, 100, 260);
		// A new id 0 comes down at 100, and then index 1, the tracked id 1, lifts. Tracking moves
		// to id 0, so the move to 90 adds 10, giving 30.
		touch(MotionEvent.ACTION_POINTER_UP | second, both, 100, 260);
		touch(MotionEvent.ACTION_MOVE, 90);
		assertEquals(30, container.getScrollY());
	}

	@Test
	public void scrollStopsAtTopAndAtLastSwitch() {
		touch(MotionEvent.ACTION_DOWN, 200);
		touch(MotionEvent.ACTION_MOVE, 180);
		touch(MotionEvent.ACTION_MOVE, 300);
		// The move to 180 passes the slop. Dragging down to 300 would scroll above the top, so the
		// value is held at 0.
		assertEquals(0, container.getScrollY());
		for (int y = 300; y > 0; y -= 10)
			touch(MotionEvent.ACTION_MOVE, y);
		int bottom = container.getChildAt(7).getBottom() - container.getHeight();
		// Scrolling ends at least at the last switch's bottom minus the column height, and within
		// one 10 px step past it.
		assertTrue(container.getScrollY() >= bottom && container.getScrollY() < bottom + 10);
	}

	@Test
	public void turningTheScreenReaddsPanelAtTop() throws Exception {
		View panel = container.getRootView();
		// The scroll and the flight setting change with no broadcast. A configuration change must
		// add the panel back exactly once, reset the scroll to 0 and read the states again.
		container.scrollTo(0, 50);
		Settings.System.putInt(settings, Settings.System.AIRPLANE_MODE_ON, 1);
		service.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
		assertEquals(1, QuickSwitchTest.windows(app).stream().filter(v -> v == panel).count());
		assertEquals(0, container.getScrollY());
		assertEquals(R.drawable.flight_state_on, icon(7));
	}
}
