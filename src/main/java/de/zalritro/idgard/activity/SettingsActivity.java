/*
 * Presents the app's settings as two preference screens that share one activity container. The
 * main fragment holds general options, and clicking its offline category swaps in the data and
 * storage fragment on the back stack. Both fragments read the server-side user setting from
 * AppPref and the default SharedPreferences. Both also read the static
 * AppUtils.SERVER_SECURITY_LEVEL, which the storage switches rewrite. Confirming a storage switch
 * sets that level, wipes local files and cached data, saves the user setting and re-runs onCreate
 * so the screen is rebuilt for the new level. The data fragment binds BoxSyncService when it is
 * created and unbinds when it is destroyed; sync requests made before the connection arrives are
 * dropped.
 */
package de.zalritro.idgard.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Toast;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dialog.OfflinePasswordDialog;
import de.zalritro.idgard.dto.OfflineDTO;
import de.zalritro.idgard.dto.SettingTypes;
import de.zalritro.idgard.dto.UserSettingDTO;
import de.zalritro.idgard.encryption.IES;
import de.zalritro.idgard.service.BoxSyncService;
import de.zalritro.idgard.service.SessionService;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.FileFormatter;
import de.zalritro.idgard.utils.FileHandler;
import de.zalritro.idgard.utils.LanguageContextWrapper;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.utils.UploadFileDataManager;

import java.io.File;

/**
 * Hosts SettingFragment full screen and returns RESULT_OK to its caller whenever the user leaves
 * by back or the Up arrow.
 */
public class SettingsActivity extends BaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Puts a new SettingFragment in the content container under the tag "SET".
		// DataAndStorageFragment later replaces it in the same container with a back-stack entry,
		// so back returns here.
		getFragmentManager().beginTransaction().replace(android.R.id.content, SettingsActivity.SettingFragment.getInstance(), "SET").commit();
		setTitle(R.string.settings);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Routes the Up arrow through onBackPressed so the caller receives the same RESULT_OK as
		// with the hardware back key.
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() 
	{
		// Sets the result before calling super, because the activity can finish inside that call
		// and the result must already be set by then.
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * Main settings screen covering certificate checking, always-logged-in, storage location,
	 * default tab, app language and the version summary. Enabled and checked states are derived
	 * from the security level and the user setting each time onCreate runs.
	 */
	public static class SettingFragment extends PreferenceFragment {

		private PreferenceScreen pref_main;
		private Preference pref_cat_offline;
		private SwitchPreference cbCertificateChange;
		private SwitchPreference cbAlwaysLoggedIn;
		private SwitchPreference cbUploadAllEditedFiles;
		private ListPreference lpDefaultStorage;
		private ListPreference lpDefaultTab;
		private ListPreference lpDefaultAppLang;
        private Preference pref_app_version;
		/**
		 * User setting loaded from AppPref; it may be null. When it is null, each switch listener
		 * writes its own key in SharedPreferences instead of updating this object.
		 */
		public UserSettingDTO userSetting;
		private SharedPreferences sp;
		private SharedPreferences.Editor spEdit;

		public static SettingsActivity.SettingFragment getInstance() {
			return new SettingsActivity.SettingFragment();
		}

		@Override
		public void onResume() {
			super.onResume();
			getActivity().setTitle(R.string.settings);
			// Re-runs onCreate with null state on every resume. This rebuilds the preference tree
			// and its states from the values currently stored, for example after the data fragment
			// has changed the security level.
			onCreate(null);
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.setting_screen_less);
			pref_main = (PreferenceScreen)findPreference(getString(R.string.key_preference_key));
			userSetting = AppPref.getuserSetting(getActivity());
			sp = AppPref.getDefaultSP(getActivity());
			spEdit = sp.edit();

			// setting screen main category - offline data
			pref_cat_offline = findPreference(getString(R.string.key_offline_category));
			pref_cat_offline.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					// Added to the back stack under "DATA_STORAGE" so that back pops to this
					// fragment instead of leaving the activity.
					getFragmentManager().beginTransaction().replace(android.R.id.content, SettingsActivity.DataAndStorageFragment.getInstance(),"DATA_STORAGE").addToBackStack("DATA_STORAGE").commit();
					return true;
				}
			});

			cbCertificateChange = (SwitchPreference) findPreference(getString(R.string.key_check_certificate));
			cbCertificateChange.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					// With a user setting present, only its change flag is cleared and the object
					// is saved. Without one, the new value is written under the switch key.
					// Returning true lets the switch keep the new value in both cases.
					if(userSetting!=null)
					{
						userSetting.setChangeCertOpt(false);
						AppPref.saveUserSetting(getActivity(),userSetting);
					}
					else
					{
						sp.edit().putBoolean(getString(R.string.key_check_certificate), (Boolean)newValue).apply();
					}
					return true;
				}});

			cbAlwaysLoggedIn = (SwitchPreference) findPreference(getString(R.string.key_always_logged_in));
			cbAlwaysLoggedIn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					Intent i1 = new Intent(getActivity(), SessionService.class);
					// Stops the session service when the switch is turned off and starts it when
					// turned on, before the value is persisted.
					if(!(Boolean)newValue)
						getActivity().stopService(i1);
					else
						getActivity().startService(i1);
					if(userSetting!=null)
					{
						userSetting.setChangeSessionOpt(false);
						AppPref.saveUserSetting(getActivity(),userSetting);
					}
					else
					{
						sp.edit().putBoolean(getString(R.string.key_always_logged_in), (Boolean)newValue).apply();
					}
					return true;
				}});

			cbUploadAllEditedFiles = (SwitchPreference) findPreference(getString(R.string.key_update_all_files));
			lpDefaultStorage = (ListPreference) findPreference(getString(R.string.key_storage_option));
			// Storage option defaults to "1" when unset. The value "1" disables the
			// upload-all-edited switch, and any other value enables it; the storage listener below
			// repeats the same rule on change.
			String storageOption = sp.getString(getString(R.string.key_storage_option), "1");
			if(AppUtils.isBlackBerryDevice()) {
				lpDefaultStorage.setEnabled(false);
			}
			if (String.valueOf(storageOption).equals("1"))
				cbUploadAllEditedFiles.setEnabled(false);
			else
				cbUploadAllEditedFiles.setEnabled(true);

			lpDefaultTab = (ListPreference) findPreference(getString(R.string.key_default_tab));
			// The stored tab index defaults to "0" and selects the summary from the entries array.
			// For example, "0" shows arr[0]; a non-numeric stored value would make parseInt throw.
			String defaultValue = sp.getString(getString(R.string.key_default_tab), "0");

			final String[] arr = getResources().getStringArray(R.array.pref_default_tab_entries);

			// setting value as summary
			lpDefaultTab.setSummary(arr[Integer.parseInt(defaultValue)]);

			// setting summary to display selected value
			lpDefaultTab.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{

					LogUtils.LOGI(getClass().getName(), "new:" + newValue);
					// newValue is the selected entry value; prefixing "" turns it into a String
					// before parsing, so a choice of "2" shows arr[2] as the summary.
					lpDefaultTab.setSummary(arr[Integer.parseInt("" + newValue)]);
					return true;
				}
			});

			//default app language list preference assignment
			lpDefaultAppLang = (ListPreference) findPreference(getString(R.string.key_default_app_language));

			// Fallback index is "1" when the system language is "de" (case ignored) and "0"
			// otherwise. A value already stored under the language key takes precedence.
			String defaultLangPosition = LanguageContextWrapper.getSystemLocaleLanguage(getActivity()).equalsIgnoreCase("de") ? "1" : "0";
			String defaultLangValue = sp.getString(getString(R.string.key_default_app_language), defaultLangPosition);

			final String[] arrLang = getResources().getStringArray(R.array.pref_default_app_lang_entries);

			lpDefaultAppLang.setSummary(arrLang[Integer.parseInt(defaultLangValue)]);
			// Sets the list selection to the same index as the summary, so the checked entry in
			// the dialog matches the text shown.
			lpDefaultAppLang.setValueIndex(Integer.parseInt(defaultLangValue));

			lpDefaultAppLang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{

					LogUtils.LOGI(getClass().getName(), "new:" + newValue);
					// The summary is updated and true is returned straight away, so the new
					// language is stored even if the dialog is cancelled.
					lpDefaultAppLang.setSummary(arrLang[Integer.parseInt("" + newValue)]);

					AlertDialog.Builder alertBoxBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
					alertBoxBuilder.setMessage(getString(R.string.app_needs_restart));
					alertBoxBuilder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK starts LoginActivity in a fresh task that clears the old one,
							// finishes this activity and then ends the process with status 0, so
							// the app comes back up from LoginActivity.
							final Intent intent = new Intent(getActivity(), LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							getActivity().startActivity(intent);
							if(getActivity() instanceof Activity)
							{
								getActivity().finish();
							}
							Runtime.getRuntime().exit(0);
						}
					});
					alertBoxBuilder.setNegativeButton(getString(R.string.commons_cancel), null);

					AlertDialog alertDialog = alertBoxBuilder.create();
					alertDialog.show();
					return true;
				}
			});

            // app version setting value
            pref_app_version = findPreference(getString(R.string.key_app_version));
            //pass here full version
            pref_app_version.setSummary(AppUtils.getAppAndFullVersionName());

            lpDefaultStorage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					// clear all previous data downloaded and saved
					FileHandler.getInstance().deleteAllFiles(getActivity());
					BoxDataManager.getInstance(getActivity()).clearAllData();
					UploadFileDataManager.getInstance(getActivity()).clearAllData();
					
					if (String.valueOf(newValue).equals("1"))
						cbUploadAllEditedFiles.setEnabled(false);
					else
						cbUploadAllEditedFiles.setEnabled(true);

					return true;
				}});
			// At HIGH level, always-logged-in is forced off and locked.
			if (AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_HIGH) {
				cbAlwaysLoggedIn.setChecked(false);
				cbAlwaysLoggedIn.setEnabled(false);
			}

			// At LOW level with an applied user setting whose storage option is NO_LOCAL,
			// always-logged-in is unchecked but stays enabled.
			if (AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_LOW) {
				if (userSetting != null && userSetting.isApply()) {
					String storageOpt = userSetting.getStorageOption();
					if (storageOpt.equals(SettingTypes.NO_LOCAL.name())) {
						cbAlwaysLoggedIn.setChecked(false);
					}
				}
			}

			// Any level other than LOW forces storage option "1" with a synchronous commit and
			// removes the storage category. The block below checks for null because this step may
			// already have removed the category.
			if (AppUtils.SERVER_SECURITY_LEVEL!= AppUtils.SECURITY_LEVEL_LOW) {
				spEdit.putString(getString(R.string.key_storage_option), "1").commit();
				Preference pref=pref_main.findPreference(getString(R.string.key_storage_opt_category));
				pref_main.removePreference(pref);
			}
			
			// setting option state for user experience
			setUserMode();

			// check read user setting
			if (userSetting != null) {
				if (userSetting.isApply()) {
					if (AppUtils.SERVER_SECURITY_LEVEL != AppUtils.SECURITY_LEVEL_LOW) {
						spEdit.putString(getString(R.string.key_storage_option), "1").commit();
						Preference pref= pref_main.findPreference(getString(R.string.key_storage_opt_category));
						if (pref != null)
							pref_main.removePreference(pref);
					}
					if (AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_HIGH)
						cbAlwaysLoggedIn.setEnabled(false);

					// When the server requires certificate verification, the switch is locked;
					// otherwise the user may change it.
					if (userSetting.isVerifyServerCertificate())
						cbCertificateChange.setEnabled(false);
					else
						cbCertificateChange.setEnabled(true);

					if(!(AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_HIGH)) {
						// Below HIGH level, a NOT_REMEMBER session option locks always-logged-in,
						// and any other option unlocks it.
						if (userSetting.getSessionOption().equals(SettingTypes.NOT_REMEMBER.name())) {
							cbAlwaysLoggedIn.setEnabled(false);
						} else {
							cbAlwaysLoggedIn.setEnabled(true);
						}
					}
				} else {
					// If the user setting exists but is not applied, only the HIGH-level lock on
					// always-logged-in is kept.
					if (AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_HIGH)
						cbAlwaysLoggedIn.setEnabled(false);
				}
			}
		}

		/**
		 * Applies only an applied user setting: server-required certificate verification locks the
		 * certificate switch, and NO_LOCAL storage unchecks always-logged-in.
		 */
		private void setUserMode() {
			if (userSetting != null && userSetting.isApply()) {
				String storageOpt = userSetting.getStorageOption();
				if (userSetting.isVerifyServerCertificate()) {
					cbCertificateChange.setEnabled(false);
				} else {
					cbCertificateChange.setEnabled(true);
				}

				if (storageOpt.equals(SettingTypes.NO_LOCAL.name())) {
					cbAlwaysLoggedIn.setChecked(false);
				}
			}
		}
	}

	/**
	 * Data and storage screen. Its switches choose among three storage modes (no local storage,
	 * remote encryption, offline availability); it also handles cache size and clearing,
	 * delete-after-logout, and manual box sync through BoxSyncService.
	 */
	public static class DataAndStorageFragment extends PreferenceFragment {
		private PreferenceScreen pref_main;
		private Preference pref_cache_usage;
		private Preference pref_empty_cache;
		public UserSettingDTO userSetting;
		private SharedPreferences sp;
		private SharedPreferences.Editor spEdit;
		
		private SwitchPreference no_local_storage;
		private SwitchPreference remote_encryption;
		
		private SwitchPreference delete_data_after_logout;
		private SwitchPreference sync_wifi;
		private SwitchPreference sync_background;
		private SwitchPreference sync_app_start;
		private Preference pref_sync;
		private Preference pref_cat_offline;
		private Preference pref_cat_storage_opt;
		private Preference pref_cat_sync;
		private Preference pref_cat_cache;
		/**
		 * Set only in onServiceConnected. It stays null until the binding completes, and every
		 * sync call checks for that.
		 */
		BoxSyncService syncService;
		Intent syncServiceIntent;
		private Preference epOffline;

		private SwitchPreference cbOfflineMode, cbDeletePW;

		public static DataAndStorageFragment getInstance() {
			return new DataAndStorageFragment();
		}
 
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.setting_data_storage);
			getActivity().setTitle(R.string.pref_category_offline_caching);
			userSetting = AppPref.getuserSetting(getActivity());
			sp = AppPref.getDefaultSP(getActivity());
			spEdit = sp.edit();
			pref_main = (PreferenceScreen) findPreference(getString(R.string.key_preference_key_data_storage));
			delete_data_after_logout = (SwitchPreference) findPreference(getString(R.string.key_delete_data_after_logout));
			
			no_local_storage = (SwitchPreference) findPreference(getString(R.string.key_no_local_storage));
			remote_encryption = (SwitchPreference) findPreference(getString(R.string.key_remote_encryption));
			
			
			sync_wifi = (SwitchPreference) findPreference(getString(R.string.key_sync_wifi));
			sync_background = (SwitchPreference) findPreference(getString(R.string.key_sync_background));
			sync_app_start = (SwitchPreference)findPreference(getString(R.string.key_sync_app_start));
			// Switch-on is returned as rejected (false) and only shows the warning; the callback
			// receives the preference and checks it after the user confirms. Switch-off returns
			// true and is stored at once. The other warning-guarded switches below use the same
			// pattern.
			sync_app_start.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean newSyncValue= (Boolean)newValue;
					if(newSyncValue)//want to enable sync
					{
						AppUtils.showWarningMessage(getActivity(),sync_app_start,new AppUtils.iAppUtilsSyncOperationCallback(){
							@Override
							public void performSyncOperation(Object obj)
							{
								((SwitchPreference) obj).setChecked(true);
							}});
					}
				return !newSyncValue;
			}});

			/* Logic for all Download / Cache File Folder (FILE Size and Empty Function Clear)*/
			File file = FileHandler.getInstance().getDownloadFolder(FileHandler.getInstance().getStorageOptionPref(getActivity()), getActivity());
			pref_cache_usage = findPreference(getString(R.string.key_cache_usage));
			pref_cache_usage.setSummary(FileFormatter.formatFileSize(getCacheSize(file) + ""));
			pref_empty_cache = findPreference(getString(R.string.key_empty_cache));
			pref_empty_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cleanCache();
						}
					};
					// The cache is cleaned only from the positive button of the confirmation
					// dialog.
					showCacheClearAlert(dialogListener);
					return true;
				}
			});
			
			/* Logic for delete after logout */
			delete_data_after_logout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean newSyncValue= (Boolean)newValue;
					if(newSyncValue)
					{
						AppUtils.showWarningMessage(getActivity(),delete_data_after_logout,new AppUtils.iAppUtilsSyncOperationCallback(){
							@Override
							public void performSyncOperation(Object obj)
							{
								((SwitchPreference) obj).setChecked(true);
								// After confirmation, a present user setting only has its cache
								// change flag cleared and is saved; otherwise true is written
								// directly under the delete-after-logout key.
								if(userSetting!=null)
								{
									userSetting.setChangeCacheOpt(false);
									AppPref.saveUserSetting(getActivity(),userSetting);
								}
								else
								{
									sp.edit().putBoolean(getString(R.string.key_delete_data_after_logout),true).apply();
								}
							}});
					}
					return !newSyncValue;
				}});

			pref_sync = findPreference(getString(R.string.key_sync));
			if (pref_sync != null)
				pref_sync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AppUtils.showWarningMessage(getActivity(),pref_sync,new AppUtils.iAppUtilsSyncOperationCallback(){
							@Override
							public void performSyncOperation(Object obj)
							{
								// Checks run in order. With no network, only a toast is shown.
								// With wifi-only sync on and wifi off, the user is asked whether
								// to sync anyway. Otherwise the sync starts immediately.
								if (!AppUtils.isOnline(getActivity())) {
									Toast.makeText(getActivity(), getString(R.string.commons_offline), Toast.LENGTH_SHORT).show();
								} else if (sp.getBoolean(getString(R.string.key_sync_wifi), false) && !AppUtils.isWifiON(getActivity())) {
									new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme).setMessage(getString(R.string.commons_wifi_alert))
											.setPositiveButton(getString(R.string.dialog_btn_yes), new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface arg0, int arg1) {
													syncOfflineBoxes();
												}
											}).setNegativeButton(getString(R.string.dialog_btn_no), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											}).show();
								} else {
									syncOfflineBoxes();
								}
							}});
						return true;
					}
				});

			cbOfflineMode = (SwitchPreference) findPreference(getString(R.string.key_offline_mode));
			cbDeletePW = (SwitchPreference) findPreference(getString(R.string.key_delete_offline_password));
			epOffline = findPreference(getString(R.string.key_offline));
			// With offline mode stored as off, the delete-password switch is unchecked. The null
			// checks allow a resource without these entries.
			if (!sp.getBoolean(getString(R.string.key_offline_mode), false)) {
				if (cbDeletePW != null)
					cbDeletePW.setChecked(false);
			}
			
			if(cbOfflineMode!=null){
				cbOfflineMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
					@Override
					public boolean onPreferenceChange(Preference preference,final Object newValue)   
					{
						boolean newSyncValue= (Boolean)newValue;
						if(newSyncValue)
						{
							AppUtils.showWarningMessage(getActivity(),cbOfflineMode,new AppUtils.iAppUtilsSyncOperationCallback(){
								@Override
								public void performSyncOperation(Object obj)
								{
									((SwitchPreference) obj).setChecked(true);
									// After confirmation, IES derives a value from AppUtils.getIk
									// and the fixed string, and it is saved under the offline key.
									// The level then drops to LOW so setOptions will show the
									// offline state.
									IES ies = new IES();
									String offlineText = ies.doIde(AppUtils.getIk(getActivity()), "a#W%lv2t9,x6dd!9");
									AppPref.get(getActivity()).savePreference(getString(R.string.key_offline), offlineText);

									AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_LOW;
									if(userSetting!=null&&userSetting.isApply())
									{
										// Re-applies the server's cache option to
										// delete-after-logout. Option values other than the two
										// named ones leave the switch as it is.
										String time_delete_opt = userSetting.getCacheOption();
										if (time_delete_opt.equals(SettingTypes.DELETE_ON_LOGOUT.name())) {
											delete_data_after_logout.setChecked(true);
										} else if (time_delete_opt.equals(SettingTypes.KEEP_ON_LOGOUT.name())) {
											delete_data_after_logout.setChecked(false);
										}
									}
									remote_encryption.setChecked(false);
									no_local_storage.setChecked(false);
									
									// Clears files, temp files, box data and the upload queue
									// before the rebuild. As a result, no data saved under the
									// previous mode survives.
									FileHandler.getInstance().deleteAllFiles(getActivity());
									FileHandler.getInstance().deleteTempFiles(getActivity());
									BoxDataManager.getInstance(getActivity()).clearAllData();
									UploadFileDataManager.getInstance(getActivity()).clearAllData();
									if(userSetting!=null)
									{
										userSetting.setChangeStorageOpt(false);
										AppPref.saveUserSetting(getActivity(),userSetting);
									}
									
									// Rebuilds the screen so setOptions reads the new level and
									// stored values.
									onCreate(null);
								}});
						}
						else
						{
							// Turning offline mode off unchecks delete-password, stores an empty
							// offline value, runs cleanCache (which also broadcasts CACHE_CLEAR),
							// clears the storage change flag and rebuilds.
							cbDeletePW.setChecked(false);
							AppPref.get(getActivity()).savePreference(getString(R.string.key_offline), "");
							cleanCache();
							if(userSetting!=null)
							{
								userSetting.setChangeStorageOpt(false);
								AppPref.saveUserSetting(getActivity(),userSetting);
							}
							onCreate(null);
						}
						return !newSyncValue;
					}});
				}
			
			no_local_storage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					boolean newSyncValue= (Boolean)newValue;
					if(newSyncValue)
					{
						AppUtils.showWarningMessage(getActivity(),no_local_storage,new AppUtils.iAppUtilsSyncOperationCallback(){
							@Override
							public void performSyncOperation(Object obj)
							{
								((SwitchPreference) obj).setChecked(true);
								// Confirming no-local-storage raises the level to HIGH and
								// unchecks the other two modes; setOptions will then remove the
								// cache and sync categories.
								AppUtils.SERVER_SECURITY_LEVEL=AppUtils.SECURITY_LEVEL_HIGH;
								
								cbOfflineMode.setChecked(false);
								
								remote_encryption.setChecked(false);
								
								FileHandler.getInstance().deleteAllFiles(getActivity());
								FileHandler.getInstance().deleteTempFiles(getActivity());
								BoxDataManager.getInstance(getActivity()).clearAllData();
								UploadFileDataManager.getInstance(getActivity()).clearAllData();
								if(userSetting!=null)
								{
									userSetting.setChangeStorageOpt(false);
									AppPref.saveUserSetting(getActivity(),userSetting);
								}
									
								onCreate(null);
							}});
					}
					else
					{
						// Turning this switch off does not change SERVER_SECURITY_LEVEL, so the
						// rebuild uses whatever level is current.
						if(userSetting!=null)
						{
							userSetting.setChangeStorageOpt(false);
							AppPref.saveUserSetting(getActivity(),userSetting);
						}
						onCreate(null);
					}
					return !newSyncValue;
				}});
			
			remote_encryption.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean newSyncValue= (Boolean)newValue;
					
					if(newSyncValue)
					{
						AppUtils.showWarningMessage(getActivity(),remote_encryption,new AppUtils.iAppUtilsSyncOperationCallback(){
							@Override
							public void performSyncOperation(Object obj)
							{
								((SwitchPreference) obj).setChecked(true);
								
								// Confirming remote encryption sets MEDIUM level, unchecks the
								// other two modes and re-applies the server cache option before
								// wiping local data.
								AppUtils.SERVER_SECURITY_LEVEL=AppUtils.SECURITY_LEVEL_MEDIUM;
								cbOfflineMode.setChecked(false);
								no_local_storage.setChecked(false);
								if(userSetting!=null&&userSetting.isApply())
								{
									String time_delete_opt = userSetting.getCacheOption();
									if (time_delete_opt.equals(SettingTypes.DELETE_ON_LOGOUT.name())) {
										delete_data_after_logout.setChecked(true);
									} else if (time_delete_opt.equals(SettingTypes.KEEP_ON_LOGOUT.name())) {
										delete_data_after_logout.setChecked(false);
									}
								}
								
								
								FileHandler.getInstance().deleteAllFiles(getActivity());
								FileHandler.getInstance().deleteTempFiles(getActivity());
								BoxDataManager.getInstance(getActivity()).clearAllData();
								UploadFileDataManager.getInstance(getActivity()).clearAllData();
								if(userSetting!=null)
								{
									userSetting.setChangeStorageOpt(false);
									AppPref.saveUserSetting(getActivity(),userSetting);
								}
									
								onCreate(null);
							}});
					}
					else
					{
						if(userSetting!=null)
						{
							userSetting.setChangeStorageOpt(false);
							AppPref.saveUserSetting(getActivity(),userSetting);
						}
						onCreate(null);
					}
					return !newSyncValue;
				}
				
			});
			
			if(epOffline!=null){
			epOffline.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Opens the offline password dialog through the fragment manager under the tag
					// "OfflinePasswordFragment".
					OfflinePasswordDialog offlineDg= new OfflinePasswordDialog();
					offlineDg.show(getFragmentManager(), "OfflinePasswordFragment");
					return true;
				}});
			}
			
			syncServiceIntent = new Intent(getActivity(), BoxSyncService.class);
			// BIND_AUTO_CREATE creates the service if it is not running. The connection below
			// fills syncService asynchronously.
			getActivity().bindService(syncServiceIntent, conn, Context.BIND_AUTO_CREATE);

			setOptions();
		}

		/**
		 * Connection callback that stores the service obtained through the SyncBinder.
		 * Disconnection leaves the last reference in place.
		 */
		ServiceConnection conn = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				LogUtils.LOGE(getClass().getName(), "service connected");
				syncService = ((BoxSyncService.SyncBinder) (service)).getService();
			}
		};

		/**
		 * Maps the security level onto categories and switches, then applies the caching flag, the
		 * user mode and the cache option. Each later step can override checked or enabled states
		 * set by an earlier one.
		 */
		private void setOptions() {
			// HIGH removes the cache and sync categories, shows no-local-storage as checked and
			// remote encryption as unchecked, and stores false through setCertificateChange.
			if (AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_HIGH) {

				pref_cat_cache = findPreference(getString(R.string.key_cache_category));
				pref_main.removePreference(pref_cat_cache);

				pref_cat_offline = findPreference(getString(R.string.key_offline_category));

				pref_cat_sync = findPreference(getString(R.string.key_synchronization_category));
				pref_main.removePreference(pref_cat_sync);

				no_local_storage.setChecked(true);
				remote_encryption.setChecked(false);
				setCertificateChange(false);
			}

			// MEDIUM removes only the sync category and shows remote encryption as the active
			// mode.
			if (AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_MEDIUM) {
				pref_cat_sync =  findPreference(getString(R.string.key_synchronization_category));
				pref_main.removePreference(pref_cat_sync);
				
				remote_encryption.setChecked(true);
				no_local_storage.setChecked(false);
				cbOfflineMode.setChecked(false);
			}
			if (AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_LOW) {
				remote_encryption.setChecked(false);
				no_local_storage.setChecked(false);
				
				// An applied user setting picks the mode: NO_LOCAL locks the other two switches,
				// REMOTE_ENC checks encryption, and AVAIL_OFFLINE checks offline.
				if(userSetting!=null&&userSetting.isApply())
				{
					String storageOpt = userSetting.getStorageOption();
					if(storageOpt.equals(SettingTypes.NO_LOCAL.name()))
					{
						remote_encryption.setChecked(false);
						remote_encryption.setEnabled(false);
						
						cbOfflineMode.setChecked(false);
						cbOfflineMode.setEnabled(false);
						
						no_local_storage.setChecked(true);
						
						setCertificateChange(false);
					}
					else if(storageOpt.equals(SettingTypes.REMOTE_ENC.name()))
					{
						no_local_storage.setChecked(false);
						
						remote_encryption.setChecked(true);
					}
					else if(storageOpt.equals(SettingTypes.AVAIL_OFFLINE.name()))
					{
						cbOfflineMode.setChecked(true);
						remote_encryption.setChecked(false);
						no_local_storage.setChecked(false);
					}
				}
				cbOfflineMode.setChecked(true);
			}

			setCachingReleatedFunc();
			setUserMode();
				
			// With a cache change flag set, the server cache option is applied. Below HIGH level,
			// DELETE_ON_LOGOUT locks the switch and any other option unlocks it.
			if(userSetting!=null&&userSetting.isApply())
			{
				if(userSetting.isChangeCacheOpt())
				{
					String time_delete_opt = userSetting.getCacheOption();
					if (time_delete_opt.equals(SettingTypes.DELETE_ON_LOGOUT.name())) {
						delete_data_after_logout.setChecked(true);
					} else if (time_delete_opt.equals(SettingTypes.KEEP_ON_LOGOUT.name())) {
						delete_data_after_logout.setChecked(false);
					}
				}
				
				if (!(AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_HIGH)) {
					String time_delete_opt = userSetting.getCacheOption();
					if (time_delete_opt.equals(SettingTypes.DELETE_ON_LOGOUT.name())) {
						delete_data_after_logout.setEnabled(false);
					} else {
						delete_data_after_logout.setEnabled(true);
					}
				}
			}
		}

		/**
		 * Writes the given value synchronously with commit under the always-logged-in key.
		 */
		private void setCertificateChange(boolean value) {
			spEdit.putBoolean(getString(R.string.key_always_logged_in),value).commit();
		}

		/**
		 * With the storage change flag set, the server storage option fixes all three mode
		 * switches. Without the flag, only the NO_LOCAL and REMOTE_ENC locks are applied, and
		 * AVAIL_OFFLINE leaves the states set by setOptions.
		 */
		private void setUserMode() {
			if (userSetting != null && userSetting.isApply()) {
				if(userSetting.isChangeStorageOpt())
				{
					String storageOpt = userSetting.getStorageOption();
					if (storageOpt.equals(SettingTypes.NO_LOCAL.name())) {
						remote_encryption.setChecked(false);
						remote_encryption.setEnabled(false);
						
						cbOfflineMode.setChecked(false);
						cbOfflineMode.setEnabled(false);
						
						no_local_storage.setChecked(true);
						
						setCertificateChange(false);
					} else if (storageOpt.equals(SettingTypes.REMOTE_ENC.name())) {
						cbOfflineMode.setChecked(false);
						cbOfflineMode.setEnabled(false);
						
						no_local_storage.setChecked(false);
						
						remote_encryption.setChecked(true);
					} else if (storageOpt.equals(SettingTypes.AVAIL_OFFLINE.name())) {
						cbOfflineMode.setChecked(true);
						
						remote_encryption.setChecked(false);
						
						no_local_storage.setChecked(false);
					}
				}
				else
				{
					String storageOpt = userSetting.getStorageOption();
					if (storageOpt.equals(SettingTypes.NO_LOCAL.name())){
						remote_encryption.setChecked(false);
						remote_encryption.setEnabled(false);
						
						cbOfflineMode.setChecked(false);
						cbOfflineMode.setEnabled(false);
						
						no_local_storage.setChecked(true);
						
						setCertificateChange(false);
					} else if (storageOpt.equals(SettingTypes.REMOTE_ENC.name())){
						cbOfflineMode.setChecked(false);
						cbOfflineMode.setEnabled(false);
					}
				}
			}
		}

		/**
		 * The caching preference defaults to true when unset. Only when it is true are the listed
		 * controls enabled; when false, this method changes nothing and the states from the XML
		 * and earlier steps remain.
		 */
		private void setCachingReleatedFunc() {
			boolean isCachingEnale = AppPref.getDefaultSP(getActivity()).getBoolean(getString(R.string.key_caching), true);

			if (isCachingEnale) {
				delete_data_after_logout.setEnabled(isCachingEnale);
				no_local_storage.setEnabled(isCachingEnale);
				remote_encryption.setEnabled(isCachingEnale);
				sync_wifi.setEnabled(isCachingEnale);
				sync_background.setEnabled(isCachingEnale);
				sync_app_start.setEnabled(isCachingEnale);
				pref_empty_cache.setEnabled(isCachingEnale);
				pref_cache_usage.setEnabled(isCachingEnale);
				cbOfflineMode.setEnabled(isCachingEnale);
				pref_sync.setEnabled(isCachingEnale);
			}
		}

		/**
		 * Unbinds the sync service. unbindService throws when the connection is not registered,
		 * and any such exception is ignored here.
		 */
		@Override
		public void onDestroy() {
			

			super.onDestroy();
			try {
				getActivity().unbindService(conn);
			} catch (Exception e) {

			}
		}

		/**
		 * Deletes files, box data, upload data and temp files, broadcasts the CACHE_CLEAR action
		 * for other receivers, and then recomputes the cache-usage summary from the download
		 * folder.
		 */
		private void cleanCache() {
			FileHandler.getInstance().deleteAllFiles(getActivity());
			BoxDataManager.getInstance(getActivity()).clearAllData();
			UploadFileDataManager.getInstance(getActivity()).clearAllData();
			FileHandler.getInstance().deleteTempFiles(getActivity());
			Intent i1 = new Intent();
			i1.setAction("CACHE_CLEAR");
			getActivity().sendBroadcast(i1);
			File file = FileHandler.getInstance().getDownloadFolder(FileHandler.getInstance().getStorageOptionPref(getActivity()), getActivity());
			pref_cache_usage.setSummary(FileFormatter.formatFileSize(getCacheSize(file)+""));
		}

		/**
		 * Starts the service so it keeps running apart from this binding, but only when caching is
		 * enabled (default true). The sync itself needs syncService to be connected already.
		 */
		private void syncOfflineBoxes() {
			Toast.makeText(getActivity(), getString(R.string.commons_synchronizing), Toast.LENGTH_LONG).show();
			if (AppPref.getDefaultSP(getActivity()).getBoolean(getString(R.string.key_caching), true)) {
				getActivity().startService(syncServiceIntent);
				// As in syncBox: before the service is connected, the call is dropped.
				if (syncService != null)
					syncService.syncAllBoxes();
			}
		}

		/**
		 * Calculate size of a folder in bytes recursively.
		 *
		 * @param dir
		 *            The folder size needs to be calculated.
		 * @return size of a folder in bytes
		 */
		private long getCacheSize(File dir) {
			// Sums file lengths and recurses into subfolders. For example, files of 100 and 200
			// bytes plus a subfolder holding 50 bytes give 350; a null folder gives 0.
			long size = 0;
			if (dir != null)
				try {
					// listFiles returns null for a non-directory or an I/O failure, which adds
					// nothing. Any exception is caught, so the total gathered so far is returned.
					if (dir.listFiles() != null && dir.listFiles().length > 0)
						for (File file : dir.listFiles()) {
							if (file.isFile()) {
								size += file.length();
							} else
								size += getCacheSize(file);
						}
				} catch (Exception ex) {

				}
			return size;
		}

		/**
		 * Confirmation dialog in which only the delete button runs the given listener; cancel just
		 * dismisses it.
		 */
		private void showCacheClearAlert(DialogInterface.OnClickListener cacheCleanListener) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
			alertDialog.setMessage(getString(R.string.dialog_msg_clear_all_data_alert));
			alertDialog.setPositiveButton(getString(R.string.commons_delete), cacheCleanListener);
			alertDialog.setNegativeButton(getString(R.string.commons_cancel), null);
			alertDialog.create().show();
		}
		
		/**
		 * Alternative dialog that unchecks offline mode before cleaning the cache when the user
		 * confirms.
		 */
		private void showCacheClearAlert() {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
			alertDialog.setMessage(getString(R.string.dialog_msg_cache_clear_alert));
			alertDialog.setPositiveButton(getString(R.string.commons_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (cbOfflineMode != null)
						cbOfflineMode.setChecked(false);
					cleanCache();
				}
			});
			alertDialog.setNegativeButton(getString(R.string.commons_cancel), null);
			alertDialog.create().show();
		}
		
		/**
		 * Passes one offline box to the service for synchronisation; the request is ignored while
		 * the service is not yet connected.
		 */
		public void syncBox(OfflineDTO offDTO) {
			if (syncService != null) {
				LogUtils.LOGE(getClass().getName(), "starting synchronizeing");
				syncService.sync(offDTO);
			}
		}
		
		/**
		 * Asks the connected service to stop syncing the box with this id; it does nothing before
		 * the connection exists.
		 */
		public void stopSync(String boxId)
		{
			if(syncService!=null)
			{
				syncService.stopSync(boxId);
			}
		}
	}
}
