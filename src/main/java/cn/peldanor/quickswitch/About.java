/*
 * A settings entry that opens a dialog showing the about layout, with the app icon in the dialog
 * title.
 */
package cn.peldanor.quickswitch;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.peldanor.quickswitcher.R;

public class About extends DialogPreference {
	
	public About(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.preference_dialog_about);
		setDialogIcon(R.drawable.icon);
	}
	

}
