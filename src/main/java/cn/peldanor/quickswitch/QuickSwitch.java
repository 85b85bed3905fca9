/*
 * Settings activity built from the preference XML. Ticking the preference keyed "checkbox" starts
 * the overlay service and unticking it stops the service, and every click is then passed on to the
 * default handling.
 */
package cn.peldanor.quickswitch;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.peldanor.quickswitcher.R;

public class QuickSwitch extends PreferenceActivity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
    }
    @Override
    protected void onPause() {
    	super.onPause();
    	
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen pref_screen, Preference pref) {
    	if(pref.getKey().equals("checkbox"))
    	{
    		// The checkbox has already flipped itself when this callback runs, so the value read
    		// here is the new one.
    		if(((CheckBoxPreference)pref).isChecked())
    			startService(new Intent(this, ViewService.class));
    		else
    			stopService(new Intent(this, ViewService.class));
    	}
        return super.onPreferenceTreeClick(pref_screen, pref );    	 
    }
        
    @Override
    protected void onResume() {
    	super.onResume();
    	
    }
    
}
