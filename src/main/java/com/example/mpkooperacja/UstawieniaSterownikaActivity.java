/*
 * Hosts a settings fragment chosen by the "menuID" intent extra. Only R.id.action_settings maps to
 * a preferences XML; for any other value nothing is attached.
 */
package com.example.mpkooperacja;

import android.app.Activity;
import android.os.Bundle;

public class UstawieniaSterownikaActivity extends Activity {
	private int menuID = 0;
	private SettingsFragment sf;

	public void setMenuID() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when the key is absent, which falls through to the default
			// case.
			menuID = extras.getInt("menuID");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setMenuID();
		sf = new SettingsFragment ();
		sf.setContext(getApplicationContext());
		
		 
		
		switch (menuID) {
		case R.id.action_settings:
		     
			sf.resID = R.xml.settings;
		 	break;

		default:
			
			sf.resID=0;
			break;
		}
		// A zero resource means no screen matched, so no fragment is added and the activity stays
		// empty.
		if (sf.resID>0) {
			getFragmentManager().beginTransaction()
				    .replace(android.R.id.content, sf)
				    .commit();
		}

	}

}
