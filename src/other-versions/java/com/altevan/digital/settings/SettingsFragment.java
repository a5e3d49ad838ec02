/*
 * Builds the settings screen from the preferences XML resource and connects it to the host
 * activity, which is expected to implement both the preference click and change listener
 * interfaces. onCreate loads the XML first, because every findPreference lookup after it depends
 * on those entries existing. It then fills summaries for the app version, build, storage used,
 * account status and storage location, and finally routes clicks on action entries and changes on
 * toggle entries back to the activity. The displayed values come from SettingsUtils, FileManager
 * and AuthManager.
 */
package com.altevan.digital.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.altevan.digital.R;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.util.DHLog;
import com.altevan.digital.util.FileManager;

/**
 * PreferenceFragment class for display of settings.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {
	private Preference.OnPreferenceClickListener mClickListener;
	private Preference.OnPreferenceChangeListener mChangeListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    addPreferencesFromResource(R.xml.preferences);

		Activity activity = getActivity();
		// Both casts share one try block. If the activity implements only the click interface,
		// mClickListener is set and mChangeListener stays null. On any failure the error is logged
		// and setup carries on with whatever was assigned.
		try {
			mClickListener = (Preference.OnPreferenceClickListener)activity;
			mChangeListener = (Preference.OnPreferenceChangeListener)activity;
		} catch (ClassCastException e) {
			DHLog.e("ComicReader", "Could not set up parent Activity as a click/change listener for preferences.", e, activity);
		}

		CheckBoxPreference panelZoomPref = (CheckBoxPreference)findPreference(SettingsUtils.OPT_PANEL_ZOOM);
		// The checkbox state comes from SettingsUtils.getPanelZoom, whose default when nothing is
		// stored depends on the device's screen size.
		panelZoomPref.setChecked(SettingsUtils.getPanelZoom(activity));
		panelZoomPref.setOnPreferenceChangeListener(mChangeListener);
		
		// App version from manifest and app build from changeset
		Preference appVerPref = findPreference(SettingsUtils.OPT_APP_VERSION);
		appVerPref.setSummary(SettingsUtils.getAppVersionFromManifest(activity));
		Preference appBuildPref = findPreference(SettingsUtils.OPT_APP_BUILD);
		appBuildPref.setSummary(SettingsUtils.getAppChangsetFromPropertiesFile(activity));
		
		// Update storage size
		Preference storagePref = findPreference(SettingsUtils.OPT_STORAGE);
		FileManager fm = FileManager.getInstance(activity);
		storagePref.setSummary(String.format("%s: %s", getString(R.string.storage_used), fm.getStorageSize()));
		
		// Update account status preference
		AuthManager authManager = AuthManager.getInstance(getActivity());
		// A non-null user name shows the sign-out title with the name as summary; null shows the
		// sign-in prompt instead.
		SettingsUtils.updateAccountStatusPreference(this, authManager.getUserName());
		// Update storage location preference
		SettingsUtils.updateStorageLocationPreference(this);

		// Click listeners for account status and various informational pages
		findPreference(SettingsUtils.OPT_ACCOUNT_STATUS).setOnPreferenceClickListener(mClickListener);
		findPreference(SettingsUtils.OPT_TERMS_OF_SERVICE).setOnPreferenceClickListener(mClickListener);
		findPreference(SettingsUtils.OPT_SEND_FEEDBACK).setOnPreferenceClickListener(mClickListener);
		findPreference(SettingsUtils.OPT_STORAGE_LOCATION).setOnPreferenceClickListener(mClickListener);
		findPreference(SettingsUtils.OPT_CLEAR_CACHES).setOnPreferenceClickListener(mClickListener);
		findPreference(SettingsUtils.OPT_READ_FAQ).setOnPreferenceClickListener(mClickListener);
		
		findPreference(SettingsUtils.OPT_LIST_LAYOUT).setOnPreferenceChangeListener(mChangeListener);
		findPreference(SettingsUtils.OPT_WAKE_LOCK).setOnPreferenceChangeListener(mChangeListener);
		findPreference(SettingsUtils.OPT_MOBILE_DOWNLOADS).setOnPreferenceChangeListener(mChangeListener);
		findPreference(SettingsUtils.OPT_WIFI_ONLY_DOWNLOADS).setOnPreferenceChangeListener(mChangeListener);
		findPreference(SettingsUtils.OPT_BACKGROUND_SYNC).setOnPreferenceChangeListener(mChangeListener);
		// The storage location entry gets both listeners: the click listener is assigned above and
		// the change listener here.
		findPreference(SettingsUtils.OPT_STORAGE_LOCATION).setOnPreferenceChangeListener(mChangeListener);
	}
}
