/*
 * Shows the app's preference screen and keeps each entry's summary or checkbox in step with
 * AppPreferences. onCreate registers the activity as a shared-preference listener, so any change
 * re-runs updateAllEntries on the UI thread, and onDestroy unregisters it. Choosing a different
 * theme saves it and applies it at once through SystemUtils. Leaving through Back or the Up button
 * records in FileManagerActivity.changeTheme whether the saved theme now differs from
 * FileManagerActivity.typeTheme.
 */
package com.seldetor.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.seldetor.config.Global;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.SystemUtils;

public class SettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = false;
		// Only the Up button is handled. Any other item returns false and is left to default
		// handling.
		if (item.getItemId() == android.R.id.home) {
			finishPreference();
			isSelected = true;
		}
		return isSelected;
	}

	@Override
	public void onBackPressed() {
		// Back does not call super.onBackPressed. It goes through finishPreference so the theme
		// flag is set before finishing, the same way as the Up button.
		finishPreference();
	}

	private void finishPreference() {
		if (AppPreferences.INSTANCE.getThemeView().equals(FileManagerActivity.typeTheme)) {
			FileManagerActivity.changeTheme = false;
		} else {
			FileManagerActivity.changeTheme = true;
		}
		finish();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key change refreshes every entry, not just the one whose key changed.
		stateChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so this activity's views are built with it.
		SystemUtils.onActivityCreateSetTheme(this, true);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.file_setting);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// The initial fill; without it the entries would not reflect stored values until some
		// preference changed.
		stateChanged();

		ListPreference mCapacitiveBacklight = (ListPreference) getPreferenceScreen().findPreference("preferences_theme_view");
		mCapacitiveBacklight.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!newValue.toString().equals(AppPreferences.INSTANCE.getThemeView())) {
					AppPreferences.INSTANCE.saveThemeView(newValue.toString());
					SystemUtils.changeToTheme(SettingsActivity.this);
				}
				// Returning false stops the ListPreference from storing newValue itself. The value
				// was already saved through saveThemeView when it differed, and reselecting the
				// current theme does nothing.
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Mirrors the registration made in onCreate.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private void updateAllEntries() {
		((ListPreference) findPreference("preferences_page_turning")).setSummary(AppPreferences.INSTANCE.getPageTurning());
		((ListPreference) findPreference("preferences_page_view")).setSummary(AppPreferences.INSTANCE.getPageView());
		((ListPreference) findPreference("preferences_render_mode")).setSummary(AppPreferences.INSTANCE.getPageRenderMode());
		((ListPreference) findPreference("preferences_theme_view")).setSummary(AppPreferences.INSTANCE.getThemeView());
		((ListPreference) findPreference("preferences_outline_text_size")).setSummary(AppPreferences.INSTANCE.getOutlineTextSize());
		((EditTextPreference) findPreference("preferences_author")).setSummary(AppPreferences.INSTANCE.getAnnotationAuthor());
		((CheckBoxPreference) findPreference("preferences_backup")).setChecked(AppPreferences.INSTANCE.isBackupEnabled());
		((CheckBoxPreference) findPreference("preferences_form_highlight")).setChecked(AppPreferences.INSTANCE.isFormHighlight());
		((CheckBoxPreference) findPreference("preferences_right_to_left_handwriting"))
				.setChecked(AppPreferences.INSTANCE.isRightToLeftHandwriting());
		((CheckBoxPreference) findPreference("preferences_keepscreen")).setChecked(AppPreferences.INSTANCE.isKeepScreen());
		((CheckBoxPreference) findPreference("preferences_night_mode")).setChecked(AppPreferences.INSTANCE.isNightMode());
		((CheckBoxPreference) findPreference("preferences_auto_save")).setChecked(AppPreferences.INSTANCE.isAutoSaveAnnotation());
		((ListPreference) findPreference("preferences_cloud_sync_mode")).setSummary(AppPreferences.INSTANCE.getCloudSyncMode());
		((CheckBoxPreference) findPreference("preferences_immersive_mode"))
				.setChecked(AppPreferences.INSTANCE.isUsingImmersiveMode());
		// Besides the summaries, the render mode drives a global flag. Only the exact value
		// "Normal" makes CLOSE_RADAEE_PAGE_AFTER_RENDER true, and the flag is recomputed on every
		// refresh of this screen.
		String pageRenderMode = AppPreferences.INSTANCE.getPageRenderMode();
		Global.CLOSE_RADAEE_PAGE_AFTER_RENDER = "Normal".equals(pageRenderMode);
	}

	private void stateChanged() {
		// Posts the refresh to the UI thread because it updates preference views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateAllEntries();
			}
		});
	}
}
