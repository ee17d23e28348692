package com.example.mpkooperacja;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

/**
 * Shows the preferences of resID (set by UstawieniaSterownikaActivity). They are kept in the
 * app's default preferences, where MainActivity and ConnectionClass read them.
 */
public class SettingsFragment extends PreferenceFragment {
	public int resID = 0;
	private Context context;

	public void setContext(Context acontext) {
		context = acontext;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With false as the last value, the XML defaults are written only if this has never run
		// before, so values already saved are kept.
		PreferenceManager.setDefaultValues(context, resID, false);
		addPreferencesFromResource(resID);
	}
}
