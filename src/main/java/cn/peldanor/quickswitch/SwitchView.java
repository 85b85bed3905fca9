/*
 * Clickable text view that shows a label with an icon drawn above it. The type set by the service
 * chooses which icon family the apply methods use. Each apply method swaps the top drawable for
 * one scaled to a square of the icon width, and a type with no matching case keeps its current
 * icon.
 */
package cn.peldanor.quickswitch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peldanor.quickswitcher.R;

public class SwitchView extends TextView {

	/**
	 * Holds the same type codes the service and the container use; it stays -1 until setType is
	 * called.
	 */
	public int type = -1;
	/**
	 * Set from the icon width resource in init; -1 marks it as not yet read.
	 */
	public int iconSize = -1;

	public SwitchView(Context context) {
		super(context);
		init();	
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init() {
		setClickable(true);		
		// The width is used for both sides, so every icon is square.
		iconSize = getResources().getDimensionPixelSize(R.dimen.icon_width);		
	}

	public Drawable getSizedDrawable(int drawableId) {
		if (iconSize == -1)
			init();

		Drawable dr = getResources().getDrawable(drawableId);
		// setCompoundDrawables draws a drawable at the bounds it already has, so the bounds must
		// be set first.
		dr.setBounds(0, 0, iconSize, iconSize);
		return dr;
	}

	public void applyOnState() {
		// Types 0 to 7 map to Wifi, Bluetooth, GPS, brightness, mobile data, ringer, rotation and
		// airplane.
		switch (type) {
		case 0:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.wifi_state_on), null, null);
			break;
		case 1:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.bt_state_on), null, null);
			break;
		case 2:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.gps_state_on), null, null);
			break;
		case 3:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.brightness_state_on), null, null);
			break;
		case 4:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.data_state_on), null, null);
			break;
		case 5:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.ring_state_on), null, null);
			break;
		case 6:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.rotate_state_on), null, null);
			break;
		case 7:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.flight_state_on), null, null);
			break;
		}

	}

	public void applyOffState() {
		switch (type) {
		case 0:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.wifi_state_off), null, null);
			break;
		case 1:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.bt_state_off), null, null);
			break;
		case 2:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.gps_state_off), null, null);
			break;
		case 3:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.brightness_state_off), null, null);
			break;
		case 4:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.data_state_off), null, null);
			break;
		case 5:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.ring_state_off), null, null);
			break;
		case 6:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.rotate_state_off), null, null);
			break;
		case 7:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.flight_state_off), null, null);
			break;
		}
	}

	/**
	 * Only Wifi, Bluetooth and brightness have a third icon, and brightness uses its auto icon for
	 * this state.
	 */
	public void applyChangingState() {
		switch (type) {
		case 0:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.wifi_state_changing), null, null);
			break;
		case 1:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.bt_state_changing), null, null);
			break;
		case 3:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.brightness_state_auto), null, null);
			break;
		}
	}
	
	/**
	 * Wifi shows its problem icon, while brightness reuses this state for its half icon.
	 */
	public void applyProblemState() {
		switch (type) {
		case 0:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.wifi_state_problem), null, null);
			break;
		case 3:
			setCompoundDrawables(null, getSizedDrawable(R.drawable.brightness_state_half), null, null);
			break;
		}
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
