/*
 * Service that keeps a floating column of eight quick switches over other apps while it runs.
 * onCreate inflates the panel, registers a broadcast receiver and a brightness settings observer,
 * adds the overlay window, builds the switches and reads every current state, in that order.
 * Afterwards StateReceiver and the observer push changes into the container through the handle and
 * refresh methods. A tap on a switch reaches onClick, which picks a toggle by switch type; the
 * icon then updates either directly or when the matching broadcast or setting change arrives.
 * onDestroy removes the window and unregisters both listeners.
 */
package cn.peldanor.quickswitch;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.reflect.Method;

import com.peldanor.quickswitcher.R;

public class ViewService extends Service implements View.OnClickListener{
	/**
	 * Root of the overlay; showPanel must have attached it before hidePanel can remove it.
	 */
	private View panel = null;
	private WindowManager windowManager = null;
	private WifiManager wifiManager = null;

	/**
	 * Package-private because PanelToggleListener reads it and changes its visibility.
	 */
	SwitchContainer container = null;

	private ImageView dragButton = null;
	private StateReceiver receiver = null;
	private BluetoothAdapter btAdapter = null;
	private ContentResolver contentResolver = null;
	private ContentObserver brightnessObserver = null;
	
	private SwitchView createSwitch(int type) {

		// The container is passed as parent only for layout parameters and the view is not
		// attached, so addSwitches does the adding.
		SwitchView switchView = (SwitchView) LayoutInflater.from(this).inflate(
				R.layout.switcher, container, false);
		switchView.setType(type);

		// Every switch starts with its off icon, or the auto icon for brightness, until
		// refreshAllStates applies the real state.
		switch (type) {
		case 0:
			switchView.setCompoundDrawables(null, switchView.getSizedDrawable(R.drawable.wifi_state_off), null, null);
			switchView.setText(R.string.wlan);
			break;
		case 1:
			switchView.setCompoundDrawables(null, switchView.getSizedDrawable(R.drawable.bt_state_off), null, null);
			switchView.setText(R.string.bt);
			break;
		case 2:
			switchView.setCompoundDrawables(null, switchView.getSizedDrawable(R.drawable.gps_state_off), null, null);
			switchView.setText(R.string.gps);
			break;
		case 3:
			switchView.setCompoundDrawables(null, switchView.getSizedDrawable(R.drawable.brightness_state_auto), null, null);
			switchView.setText(R.string.back_light);
			break;
		case 4:
			switchView.setCompoundDrawables(null, switchView.getSizedDrawable(R.drawable.data_state_off), null, null);
			switchView.setText(R.string.data);
			break;
		case 5:
			switchView.setCompoundDrawables(null, switchView.getSizedDrawable(R.drawable.ring_state_off), null, null);
			switchView.setText(R.string.mute);
			break;
		case 6:
			switchView.setCompoundDrawables(null, switchView.getSizedDrawable(R.drawable.rotate_state_off), null, null);
			switchView.setText(R.string.rotate);
			break;
		case 7:
			switchView.setCompoundDrawables(null, switchView.getSizedDrawable(R.drawable.flight_state_off), null, null);
			switchView.setText(R.string.flight);
			break;
		default:
			break;
		}
		switchView.setOnClickListener(this);
		return switchView;
	}
	private void showPanel()
	{
		// The window fills the display below the status bar; for example, an 800 px display with a
		// 38 px bar gives a 762 px window placed at y 38.
		int panelHeight = windowManager.getDefaultDisplay().getHeight();
		int top = DisplayUtil.getStatusBarHeight(this);
		// The arguments are width, height, x, y, window type, flags and format; the not-focusable
		// flag lets key input reach the app underneath.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				panelHeight - top, 
				0,
				top, 
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP | Gravity.LEFT;

		// Adding a view that is already attached throws, so a second showPanel needs hidePanel
		// first, as onConfigurationChanged does.
		windowManager.addView(panel, lp);
	}
	/**
	 * Enabling and disabling both map to the changing icon.
	 */
	void handleWifiState(Intent intent) {

		// A missing extra defaults to 0, which is WIFI_STATE_DISABLING, so it shows the changing
		// icon.
		switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {

		case WifiManager.WIFI_STATE_ENABLED:
			container.setSwitchState(0, 0);
			break;
		case WifiManager.WIFI_STATE_ENABLING:
		case WifiManager.WIFI_STATE_DISABLING:
			container.setSwitchState(0, 2);
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			container.setSwitchState(0, 1);
			break;
		case WifiManager.WIFI_STATE_UNKNOWN:
			container.setSwitchState(0, 3);
			break;
		}
	}
	private void hidePanel()
	{
		windowManager.removeView(panel);		
	}
	final void handleBluetoothState(Intent intent) {
		// A missing extra gives 0, which matches no Bluetooth state, so the icon is left
		// unchanged.
		switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
		case BluetoothAdapter.STATE_ON:
			container.setSwitchState(1, 0);
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
		case BluetoothAdapter.STATE_TURNING_OFF:
			container.setSwitchState(1, 2);
			break;
		case BluetoothAdapter.STATE_OFF:
			container.setSwitchState(1, 1);
			break;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding; the settings screen uses startService and stopService
		// instead.
		return null;
	}

	private void addSwitches() {
		// The container is emptied first so the switches are not added twice, and the add order
		// puts type i at child index i, from top to bottom.
		container.removeAllViewsInLayout();
		container.bringToFront();
		container.addView(createSwitch(0));
		container.addView(createSwitch(1));
		container.addView(createSwitch(2));
		container.addView(createSwitch(3));
		container.addView(createSwitch(4));
		container.addView(createSwitch(5));
		container.addView(createSwitch(6));
		container.addView(createSwitch(7));
		
	}
	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		

		// Inflated with no parent, since its window parameters come from showPanel.
		panel = LayoutInflater.from(ViewService.this).inflate(R.layout.panel, null);
		container = (SwitchContainer) panel.findViewById(R.id.switch_container); 
		dragButton = (ImageView) panel.findViewById(R.id.drag_btn);

		contentResolver = getContentResolver();
		// The settings app applies a brightness change after the click, so the icon follows the
		// settings themselves.
		brightnessObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				refreshBrightnessState();
			}
		};
		// A change to either the manual level or the mode triggers the same refresh, since both
		// affect the brightness icon.
		contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, brightnessObserver);
		contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, brightnessObserver);

		dragButton.setOnClickListener(new PanelToggleListener(this));

		receiver = new StateReceiver(this);
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		registerReceiver(receiver, filter);

		// The window goes up first, then the switches, then the states, because setSwitchState
		// only updates children already in the container.
		showPanel();
		addSwitches();
		refreshAllStates();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both listeners hold references to this service, so they are released here along with the
		// window.
		hidePanel();
		unregisterReceiver(receiver);
		contentResolver.unregisterContentObserver(brightnessObserver);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Adding the window again sizes it for the new display, and the scroll goes back to the
		// top.
		this.hidePanel();
		this.showPanel();
		container.scrollTo(0, 0);
		refreshAllStates();
	}
	@Override
	public void onClick(View v) {
		// Only switches reach this listener, because the drag button has its own.
		if(v instanceof SwitchView)
		{
			 switch(((SwitchView) v).getType())
			 {
			 case 0:
				 toggleWifi();
				 break;
			 case 1:
				 toggleBluetooth();
				 break;
			 case 2:
				 toggleGps();
				 break;
			 case 3:
				 toggleBrightness();
				 break;
			 case 4:
				 toggleMobileData();
				 break;
			 case 5:
				 toggleRingerMode();
				 break;
			 case 6:
				 toggleAutoRotate();
				 break;
			 case 7:
				 toggleAirplaneMode();
				 break;
			 }
		}
	}
	private void toggleWifi() {
		// The icon is not set here; it follows the Wifi state broadcast and passes through the
		// changing icon on the way.
		wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
	}

	private void toggleBluetooth() {
		// The adapter reports turning on or off through its state broadcast, which updates the
		// icon.
		if (btAdapter.isEnabled())
			btAdapter.disable();
		else
			btAdapter.enable();
	}
	// mobile data is switched through hidden ConnectivityManager methods, reached by reflection
	private void toggleMobileData() {
		ConnectivityManager systemService = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		Class connClass = systemService.getClass();
        try {
			Method getMobileDataEnabledMethod = connClass.getMethod("getMobileDataEnabled");
			boolean isOpen = (Boolean) getMobileDataEnabledMethod.invoke(systemService);     
			Method setMobileDataEnabledMethod = connClass.getMethod("setMobileDataEnabled", new Class[]{boolean.class});
			setMobileDataEnabledMethod.invoke(systemService, !isOpen);
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		// Reads the value back straight away, so the icon shows whether the reflective call took
		// effect.
		refreshMobileDataState();
	}
	// asks the system settings widget to toggle the brightness
	private void toggleBrightness() {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        intent.setData(Uri.parse("custom:1"));
        try {
            PendingIntent.getBroadcast(this, 0, intent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        // Posted so the read runs after this click returns; if the change lands later, the
        // brightness observer catches it.
        new Handler().post(new Runnable() {			
			@Override
			public void run() {
				refreshBrightnessState();
			}
		});
	}
	
	// asks the system settings widget to toggle the GPS
	private void toggleGps() {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings",
        		"com.android.settings.widget.SettingsAppWidgetProvider");
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        intent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(this, 0, intent, 0).send();            
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
	}
	final void handleRingerState(Intent intent) {
		// A missing extra counts as normal ringing, so the icon shows on.
		int newState = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
		// Vibrate and silent both show the off icon.
		container.setSwitchState(5, (newState == AudioManager.RINGER_MODE_NORMAL) ? 0 : 1);
	}
	private void toggleRingerMode() {
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);	
		int state = audioManager.getRingerMode();
		// Vibrate counts as muted, so it also switches back to normal ringing.
		if(state == AudioManager.RINGER_MODE_SILENT || state == AudioManager.RINGER_MODE_VIBRATE)

			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		else
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}
	private void toggleAutoRotate() {
		ContentResolver contentResolver = getContentResolver();
        try	{
			// turnOn is true when rotation is currently off, so the value is flipped.
			boolean turnOn = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 0;
			Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, turnOn ? 1 : 0);			
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
        // No broadcast is registered for rotation, so the icon is refreshed here.
        refreshRotationState();
	}
	private void toggleAirplaneMode() {
		ContentResolver contentResolver = getContentResolver();        
		try{
			// Any value other than 0 counts as on, so the toggle then writes 0.
			boolean turnOn = Settings.System.getInt(contentResolver, Settings.System.AIRPLANE_MODE_ON)==0;
			Settings.System.putInt(contentResolver, Settings.System.AIRPLANE_MODE_ON, turnOn ? 1 : 0);
			// Other apps are told about the airplane change through this broadcast, and the icon
			// updates from it.
			this.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		}catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
	}

	final void refreshGpsState() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isOpened = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Only the GPS provider decides the icon; other location providers are not checked.
		container.setSwitchState(2, (isOpened) ? 0 : 1);
	}
	
	final void refreshMobileDataState() {
		ConnectivityManager systemService = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		Class connClass = systemService.getClass();
        try {
			Method getMobileDataEnabledMethod = connClass.getMethod("getMobileDataEnabled");
			// If reflection fails, the catch skips the update and the icon keeps its last state.
			boolean isOpen = (Boolean) getMobileDataEnabledMethod.invoke(systemService);  			
			container.setSwitchState(4, isOpen ? 0 : 1);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	private void refreshRotationState() {
        ContentResolver contentResolver = getContentResolver();
        try {
			int autoRotation = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION);
			// Only the value 1 shows as on, and a missing setting leaves the icon unchanged.
			container.setSwitchState(6, autoRotation == 1 ? 0 : 1);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
	}
	final void refreshAirplaneState() {
        ContentResolver contentResolver = getContentResolver();
        try {
			int isOpen = Settings.System.getInt(contentResolver, Settings.System.AIRPLANE_MODE_ON);
	        container.setSwitchState(7, isOpen == 1 ? 0 : 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	}
	
	/**
	 * Automatic mode shows the auto icon. Otherwise a manual level above 250 shows as on, below 20
	 * as off, and anything between as the half icon.
	 */
	final void refreshBrightnessState() {
	    try {
			// Uses the field assigned in onCreate, so this must not run before onCreate has set
			// it.
			boolean isAutoBrightness = Settings.System.getInt(contentResolver,     
			    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
			if(isAutoBrightness)
			{
				container.setSwitchState(3, 2);
			}
			else {
				int current = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				// For example, a manual level of 128 lies between the limits and gives state 3,
				// the half icon.
				if (current > 250)
					container.setSwitchState(3, 0);
				else if (current < 20)
					container.setSwitchState(3, 1);
				else {
					container.setSwitchState(3, 3);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wifi is not read here; its broadcast is sticky, so registering the receiver delivers its
	 * current state.
	 */
	final void refreshAllStates() {
		// Intents are built from the current Bluetooth and ringer values so the broadcast handlers
		// can be reused for them.
		handleBluetoothState(new Intent().putExtra(BluetoothAdapter.EXTRA_STATE, btAdapter.getState()));
		handleRingerState(new Intent().putExtra(AudioManager.EXTRA_RINGER_MODE,
				((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode()));
		refreshAirplaneState();
		refreshGpsState();
		refreshRotationState();
		refreshMobileDataState();
		refreshBrightnessState();
	}


}
