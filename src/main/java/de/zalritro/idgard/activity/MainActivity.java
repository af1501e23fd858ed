/*
 * Hosts the main screen: a two-page pager with the box list and the chat list, plus a navigation
 * drawer of sync switches and links, and it drives the app's background work. onCreate builds the
 * views, applies server-driven storage rules through setModeOptions, sends REST calls for user
 * info, last login, user settings, unread items and the client key, and binds BoxSyncService; once
 * bound, the service connection queues offline-box and favourite syncs. onStart opens a
 * notification WebSocket whose text frames are parsed on the socket thread and handed on the UI
 * thread to the chat, file, replace and permission handlers, and every frame ends by reloading
 * unread counts. The public static fields (user info, fragment manager, unread list, offline flag,
 * user setting) and the AppUtils globals SERVER_SECURITY_LEVEL and LIVE_ENC_KEY are shared state
 * this activity writes. onDestroy may start a final sync, then closes the socket, unbinds the
 * service and unregisters the cache receiver.
 */
package de.zalritro.idgard.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.ClientKeyDTO;
import de.zalritro.idgard.dto.FavFileDTO;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.LastLogin;
import de.zalritro.idgard.dto.NotificationDTO;
import de.zalritro.idgard.dto.OfflineDTO;
import de.zalritro.idgard.dto.SettingTypes;
import de.zalritro.idgard.dto.SyncType;
import de.zalritro.idgard.dto.UnreadItemsDTO;
import de.zalritro.idgard.dto.UploadFileDTO;
import de.zalritro.idgard.dto.UserInfo;
import de.zalritro.idgard.dto.UserSettingDTO;
import de.zalritro.idgard.fragment.BoxFragment;
import de.zalritro.idgard.fragment.ChatFragment;
import de.zalritro.idgard.fragment.ChatViewFragment;
import de.zalritro.idgard.fragment.FileFragment;
import de.zalritro.idgard.parsingutils.IDGGson;
import de.zalritro.idgard.parsingutils.IdgardPrasingUtil;
import de.zalritro.idgard.service.BoxSyncService;
import de.zalritro.idgard.service.SessionService;
import de.zalritro.idgard.sync.FavFileSyncManager;
import de.zalritro.idgard.transporter.FileUploaderService;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.transporter.Payload;
import de.zalritro.idgard.utils.AppDefaults;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.FavFileDataManager;
import de.zalritro.idgard.utils.FileDownload;
import de.zalritro.idgard.utils.FileHandler;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.utils.RecentFileDataManager;
import de.zalritro.idgard.utils.UploadFileDataManager;
import de.zalritro.idgard.view.FullScreenUploadActivityBottomSheet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The MainActivity contains the tab fragments and the navigation drawer.
 *
 */
public class MainActivity extends BaseActivity implements
		NavigationView.OnNavigationItemSelectedListener,
		ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener {
	public static final String TAG_ID = "BOXID";
	public static final String TAG_BOX_FRAG = "BOXFRAG";
	public static final String TAG_FILE_FRAG = "FILEFRAG";

	/**
	 * Replaced by each successful user-info response; being static, it outlives this activity
	 * instance.
	 */
	public static UserInfo userinfo;
	/**
	 * Assigned in onCreate before initView runs, because initView builds the TabAdapter from it
	 * and every fragment lookup in this class goes through it.
	 */
	public static FragmentManager frgManager;
	/**
	 * Null until the first unread-items response parses; each later successful parse replaces the
	 * whole list.
	 */
	public static List<UnreadItemsDTO> unreadItemsList;
	/**
	 * Read from the IS_OFFLINE_MODE intent extra, default false; when true, loadUserFromServer,
	 * loadUserSettingFromServer and loadClientKey return at once without any network call.
	 */
	public static boolean isOfflineMode;
	/**
	 * Loaded from preferences in setModeOptions and replaced by the server response; its change
	 * flags decide which options setModeOptions applies.
	 */
	public static UserSettingDTO userSetting;
	private DrawerLayout drawer;
	private NavigationView navigationView;
	private SwitchCompat swSyncOnWifi, swSyncInBackGround, swSyncOnAppStart;
	private ImageView ivNavigationMenu;
	private ImageView ivHome;
	private TextView tvUsername;
	private TextView tvNameSingleChar;
	private TextView tvUserType;
	private TextView tvLastLogin;
	private TabLayout tabLayout;
	private Toolbar toolbar;
	private ViewPager viewPager;
	private TabAdapter tabPagerAdapter;
	private MenuItem menuFavourite;
	private MenuItem menuRecent;
	private MenuItem menuSyncOnWifi;
	private MenuItem menuSyncInBackground;
	private MenuItem menuSyncOnAppStart;
	private MediaPlayer mp;
	public static final int REQUEST_JOIN_USER = 2;
	public static final int SETTING_RESULT = 3;
	/**
	 * Set by the listener when the socket opens or a frame arrives, cleared on closing or failure;
	 * while non-null, registerWebServerSocket opens no new connection.
	 */
	private WebSocket webNotificationSocket;
	public Call boxListRequest;
	/**
	 * Null until the binding connects; most callers check for null first, so sync requests made
	 * before then are simply dropped.
	 */
	BoxSyncService syncService;
	/**
	 * Created by createServiceConnection and later passed to unbindService in onDestroy.
	 */
	ServiceConnection conn = null;
	/**
	 * Built in startSyncService; syncOfflineBoxes reuses it with startService so the service runs
	 * on its own, independent of the binding that onDestroy drops right after.
	 */
	Intent syncServiceIntent;
	/**
	 * Registered in onCreate, unregistered in onDestroy.
	 */
	BroadcastReceiver receiverClearCache;
	/**
	 * In-flight guard for loadUnreadItems: non-null means a request is pending, and both callbacks
	 * reset it so the next call can send a fresh one.
	 */
	Call<ResponseBody> unreadRequest = null;

	static {
		// Allow vector drawables to be loaded from resources
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Builds the connection whose onServiceConnected does the startup sync work in a fixed order:
	 * incremental sync of all offline boxes, then offline entries with a folder ID, then entries
	 * marked synchronizing, then one favourite sync per box holding favourites, and last a
	 * box-details fetch per favourite box.
	 */
	public void createServiceConnection() {
		conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				LogUtils.LOGE(getClass().getName(), "service connected");
				// The service must hand back a SyncBinder; any other binder type fails this cast.
				syncService = ((BoxSyncService.SyncBinder) binder).getService();
				AppPref.getDefaultSP(MainActivity.this);
				startIncrementalSyncAllBoxes();
				List<OfflineDTO> offlineBoxesList = BoxDataManager
						.getInstance(MainActivity.this).getOfflineBoxesList();
				// A null or empty offline list skips both passes below.
				if (offlineBoxesList != null && offlineBoxesList.size() > 0) {
					// First pass handles folder-level offline entries, those with a non-null
					// folder ID.
					for (OfflineDTO offlineDTO : offlineBoxesList) {
						if (offlineDTO.getFolderID() != null) {
							syncBoxIfFileNotAvailable(offlineDTO, null);
						}
					}
					// Second pass handles entries flagged as synchronizing; an entry that has a
					// folder ID and is also synchronizing is handed to sync in both passes.
					for (OfflineDTO offlineDTO : offlineBoxesList) {
						if (offlineDTO.isSynchronizing()) {
							syncBoxIfFileNotAvailable(offlineDTO, null);
						}
					}
				}
				// Collects each distinct box ID that holds at least one favourite; the set drops
				// repeats.
				HashSet<String> boxIds = new HashSet<String>();
				try {
					ArrayList<FileDTO> favFiles = FavFileDataManager
							.getInstance(MainActivity.this)
							.getFavouriteFiles();
					// Keeps only the first favourite file found per box, using a linear scan of
					// the kept list; for favourites in boxes A, A, B the kept list is [first A
					// file, B file] and boxIds is {A, B}.
					ArrayList<FileDTO> filteredFavFiles = new ArrayList<FileDTO>();
					for (FileDTO fileDTO : favFiles) {
						boxIds.add(fileDTO.getBoxId());
						boolean isContaining = false;
						for (FileDTO filteredFileDTO : filteredFavFiles) {
							if (filteredFileDTO.getBoxId().equals(
									fileDTO.getBoxId())) {
								isContaining = true;
								break;
							}
						}
						if (!isContaining) {
							filteredFavFiles.add(fileDTO);
						}
					}
					// One sync per box that holds favourite files
					for (FileDTO fileDTO : filteredFavFiles) {
						// Wraps the box ID in a favourite-type OfflineDTO so the service syncs
						// that whole box once.
						OfflineDTO offlineDTO = new OfflineDTO(
								fileDTO.getBoxId(),
								SyncType.favourite.toString(), "", 1L);
						syncBoxIfFileNotAvailable(offlineDTO, null);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// Runs after the favourite syncs are queued, one details request per box in the
				// set.
				for (String boxId : boxIds) {
					FavFileSyncManager.getInstance().getBoxDetails(
							MainActivity.this, boxId);
				}
			}

			// Left empty, so syncService keeps its last reference after a disconnect.
			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};
	}

	@Override
	protected void onStart() {
		// Runs on every start; the null check in registerWebServerSocket keeps a repeat start from
		// opening a second socket while one is live.
		super.onStart();

		new Thread(new Runnable() {
			@Override
			public void run() {
				registerWebServerSocket();
			}
		}).start();

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Order matters here: isOfflineMode is read before the loaders that check it, frgManager
		// before initView, and initView before setupTab because setupTab reads tabLayout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		isOfflineMode = getIntent().getBooleanExtra("IS_OFFLINE_MODE", false);
		frgManager = getSupportFragmentManager();
		initView();
		setupTab();
		loadUserFromServer();
		loadUserSettingFromServer();
		startSyncService();
		loadUnreadItems();
		loadClientKey();
		checkForOpenBottmSheet();
		// Added only after setup so the tab selection made by setupTab does not run the page
		// handlers.
		viewPager.addOnPageChangeListener(this);
		ivHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is removed while the back stack is cleared and the pager jumps to
				// page 0, so onPageScrolled and onPageSelected do not act on this programmatic
				// switch; it is added back afterward.
				viewPager.removeOnPageChangeListener(MainActivity.this);
				// A null name with the inclusive flag pops every entry on the back stack.
				frgManager.popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				viewPager.setCurrentItem(0);
				viewPager.addOnPageChangeListener(MainActivity.this);
				// Recomputes the tab badges from the current notification counts after returning
				// home.
				setupTabNotification();
			}
		});

		ivNavigationMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				drawer.openDrawer(GravityCompat.START);
			}
		});

		// Registered last; onDestroy unregisters it inside a try so a failed unregister is only
		// logged.
		registerCleanCacheReceiver();
	}

	/**
	 * Check for open bottom sheet if there is any
	 */
	private void checkForOpenBottmSheet() {
		// Acts only when the activity was launched with the upload service's OPEN_BOTTOM_SHEET
		// action; otherwise nothing happens.
		if (getIntent() != null && !TextUtils.isEmpty(getIntent().getAction())
				&& getIntent().getAction().equals(FileUploaderService.OPEN_BOTTOM_SHEET)) {
			ArrayList<UploadFileDTO> uploadFiles = new ArrayList<>();
			// If reading the queued uploads fails, the sheet still opens with an empty list.
			try {
				uploadFiles.addAll(UploadFileDataManager.getInstance(MainActivity.this).getUploadFiles());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			FullScreenUploadActivityBottomSheet bottomSheet = FullScreenUploadActivityBottomSheet.newInstance(uploadFiles);
			bottomSheet.show(getSupportFragmentManager(), getClass().getName());
		}
	}

	private void initView() {
		// The home and drawer icons live inside the toolbar, so they are looked up on it rather
		// than on the whole layout.
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ivHome = toolbar.findViewById(R.id.iv_home);
		ivNavigationMenu = toolbar.findViewById(R.id.iv_nav_icon);
		drawer = findViewById(R.id.drawer_layout);
		navigationView = findViewById(R.id.nav_view);
		// Header texts come from the drawer's first header view, index 0.
		tvNameSingleChar = (TextView) navigationView.getHeaderView(0).findViewById(
				R.id.tv_name_single_char);
		tvUsername = (TextView) navigationView.getHeaderView(0).findViewById(
				R.id.tv_user_name);
		tvUserType = (TextView) navigationView.getHeaderView(0).findViewById(
				R.id.tv_user_type);
		tvLastLogin = (TextView) navigationView.getHeaderView(0).findViewById(
				R.id.tv_last_login_time);

		// Each sync switch sits in the action view of its menu item, so the item's action view is
		// fetched first and the switch found inside it.
		Menu menu = navigationView.getMenu();
		View actionViewSyncWifi = MenuItemCompat.getActionView(menu
				.findItem(R.id.menu_sync_on_wifi));
		View actionViewSyncInBG = MenuItemCompat.getActionView(menu
				.findItem(R.id.menu_sync_in_background));
		View actionViewSyncStartApp = MenuItemCompat.getActionView(menu
				.findItem(R.id.menu_sync_on_app_start));
		menuSyncOnWifi = menu.findItem(R.id.menu_sync_on_wifi);
		menuSyncInBackground = menu.findItem(R.id.menu_sync_in_background);
		menuSyncOnAppStart = menu.findItem(R.id.menu_sync_on_app_start);
		menuFavourite = menu.findItem(R.id.menu_favourite);
		menuRecent = menu.findItem(R.id.menu_recent);

		swSyncOnWifi = (SwitchCompat) actionViewSyncWifi
				.findViewById(R.id.switch_menu_sync_on_wifi);
		swSyncInBackGround = (SwitchCompat) actionViewSyncInBG
				.findViewById(R.id.switch_menu_sync_in_background);
		swSyncOnAppStart = (SwitchCompat) actionViewSyncStartApp
				.findViewById(R.id.switch_menu_sync_on_app_start);

		// Listeners are attached before updateMenuOptions sets the checked states; any change that
		// triggers only writes back the value just read.
		swSyncOnWifi.setOnCheckedChangeListener(this);
		swSyncInBackGround.setOnCheckedChangeListener(this);
		swSyncOnAppStart.setOnCheckedChangeListener(this);

		// setModeOptions must run after the menu item fields above are assigned, since it hides or
		// shows them by security level.
		updateMenuOptions();
		setModeOptions();

		navigationView.setNavigationItemSelectedListener(this);

		// The adapter works on the activity's support fragment manager, which is why pager
		// fragments can be found by their switcher tags.
		tabPagerAdapter = new TabAdapter(frgManager);

		viewPager = findViewById(R.id.container);
		viewPager.setAdapter(tabPagerAdapter);

		tabLayout = findViewById(R.id.tabs);
		// setupWithViewPager creates one tab per adapter page, which is what lets setupTab call
		// getTabAt(0) and getTabAt(1).
		tabLayout.setupWithViewPager(viewPager);

		// Refresh the sync switches whenever the drawer is opened
		drawer.addDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				updateMenuOptions();
			}

			@Override
			public void onDrawerClosed(View drawerView) {

			}
		});
		UserInfo userinfoJson = BoxDataManager.getInstance(this)
				.getUserinfoJson();
		if (userinfoJson != null) {
			setUserHeader(userinfoJson);
		} else {
			try {
				UserInfo userinfo = new UserInfo();
				UserInfo.PayloadBean payloadBean = new UserInfo.PayloadBean();
				payloadBean.setNick(AppPref.get(this).getLoginCredential()
						.getUsername());
				userinfo.setPayload(payloadBean);
				setUserHeader(userinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void updateMenuOptions() {
		// Reads the three sync preferences and sets each switch; called at creation and on each
		// drawer open.
		SharedPreferences sp = AppPref.getDefaultSP(MainActivity.this);
		swSyncOnWifi.setChecked(sp.getBoolean(
				getString(R.string.key_sync_wifi), true));// default true
		swSyncInBackGround.setChecked(sp.getBoolean(
				getString(R.string.key_sync_background), false));// default
		// false
		swSyncOnAppStart.setChecked(sp.getBoolean(
				getString(R.string.key_sync_app_start), false));// default
		// false
	}

	/**
	 * configure the labels and menu options on main activity
	 */
	private void setModeOptions() {

		// Reads the saved server setting; when it exists and is marked apply, each change flag
		// gates its option, and a changed storage option picks the security level and wipes local
		// data; without a storage change the level comes from local preferences instead.
		userSetting = AppPref.getuserSetting(MainActivity.this);
		boolean offlineEnabled = false;
		SharedPreferences.Editor edit = null;
		String storageOption;
		String cacheOption;
		String sessionOption;
		boolean noLocalStoragePref;
		boolean changeCert = false;
		try {
			edit = AppPref.getDefaultSP(MainActivity.this).edit();

			// When there is no saved setting or it is not marked apply, SERVER_SECURITY_LEVEL
			// keeps whatever value it already holds and only the level-driven block below runs.
			if (userSetting != null && userSetting.isApply()) {
				storageOption = userSetting.getStorageOption();
				sessionOption = userSetting.getSessionOption();
				cacheOption = userSetting.getCacheOption();
				// The certificate check is written only when the server value differs from the
				// last saved one.
				if (userSetting.isChangeCertOpt()) {
					changeCert = userSetting.isVerifyServerCertificate();
					edit.putBoolean(getString(R.string.key_check_certificate),
							changeCert);
				}

				// Maps DELETE_ON_LOGOUT to true and KEEP_ON_LOGOUT to false; any other value
				// writes nothing.
				if (userSetting.isChangeCacheOpt()) {
					if (cacheOption.equals(SettingTypes.DELETE_ON_LOGOUT.name())) {
						edit.putBoolean(
								getString(R.string.key_delete_data_after_logout),
								true);
					} else if (cacheOption
							.equals(SettingTypes.KEEP_ON_LOGOUT.name())) {
						edit.putBoolean(
								getString(R.string.key_delete_data_after_logout),
								false);
					}

				}

				// Maps NOT_REMEMBER to false and REMEMBER to true for the always-logged-in key
				// that decides below whether SessionService runs.
				if (userSetting.isChangeSessionOpt()) {
					if (sessionOption
							.equals(SettingTypes.NOT_REMEMBER.name())) {
						edit.putBoolean(getString(R.string.key_always_logged_in),
								false);
					} else if (sessionOption.equals(SettingTypes.REMEMBER
							.name())) {
						edit.putBoolean(getString(R.string.key_always_logged_in),
								true);
					}

				}

				// A changed storage option sets the level and wipes local data; for example
				// NO_LOCAL gives the high level, cleanApp, and caching and offline mode both off.
				if (userSetting.isChangeStorageOpt()) {
					if (storageOption.equals(SettingTypes.NO_LOCAL.name())) {
						AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_HIGH;

						cleanApp();

						edit.putBoolean(getString(R.string.key_caching), false);
						edit.putBoolean(getString(R.string.key_offline_mode), false);
					} else if (storageOption
							.equals(SettingTypes.REMOTE_ENC.name())) {
						AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_MEDIUM;
						cleanApp();

						edit.putBoolean(getString(R.string.key_offline_mode), false);
						edit.putBoolean(getString(R.string.key_caching), true);
					} else if (storageOption
							.equals(SettingTypes.AVAIL_OFFLINE.name())) {
						AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_LOW;

						cleanApp();

						edit.putBoolean(getString(R.string.key_caching), true);
						edit.putBoolean(getString(R.string.key_offline_mode), true);
					}

					// The flag is cleared and saved so a later call, such as after returning from
					// settings, takes the else branch and does not wipe data again.
					userSetting.setChangeStorageOpt(false);
					AppPref.saveUserSetting(MainActivity.this, userSetting);
				} else {
					// Without a storage change the level follows local preferences:
					// no-local-storage wins over remote encryption, and with both false the level
					// is low.
					noLocalStoragePref = AppPref.getDefaultSP(MainActivity.this)
							.getBoolean(
									getString(R.string.key_no_local_storage),
									false);
					boolean encPref = AppPref.getDefaultSP(MainActivity.this)
							.getBoolean(
									getString(R.string.key_remote_encryption),
									false);
					if (noLocalStoragePref) {
						AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_HIGH;
						edit.putBoolean(getString(R.string.key_caching), false);
						edit.putBoolean(getString(R.string.key_offline_mode), false);
					} else if (encPref) {
						AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_MEDIUM;
						edit.putBoolean(getString(R.string.key_offline_mode), false);
						edit.putBoolean(getString(R.string.key_caching), true);
					} else {
						AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_LOW;
						edit.putBoolean(getString(R.string.key_caching), true);
						edit.putBoolean(getString(R.string.key_offline_mode), true);
					}
				}

				// The cache option is written again only when the level is not low, with the same
				// mapping as above.
				if (AppUtils.SERVER_SECURITY_LEVEL != AppUtils.SECURITY_LEVEL_LOW
						&& userSetting.isChangeCacheOpt()) {
					if (cacheOption.equals(SettingTypes.DELETE_ON_LOGOUT
							.name())) {
						edit.putBoolean(
								getString(R.string.key_delete_data_after_logout),
								true);
					} else if (cacheOption
							.equals(SettingTypes.KEEP_ON_LOGOUT.name())) {
						edit.putBoolean(
								getString(R.string.key_delete_data_after_logout),
								false);
					}

				}

				// Commits the server-driven values; the same editor is reused below for the
				// level-driven values.
				edit.commit();

			}

			// High level turns off caching and offline mode and hides the three sync switches plus
			// the favourite and recent items.
			if (AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_HIGH) {
				edit.putBoolean(getString(R.string.key_no_local_storage), true);
				edit.putBoolean(getString(R.string.key_remote_encryption), false);
				edit.putBoolean(getString(R.string.key_offline_mode), false);
				edit.putBoolean(getString(R.string.key_caching), false);

				menuSyncOnWifi.setVisible(false);
				menuSyncInBackground.setVisible(false);
				menuSyncOnAppStart.setVisible(false);
				menuFavourite.setVisible(false);
				menuRecent.setVisible(false);

			} else if (AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_MEDIUM) {
				edit.putBoolean(getString(R.string.key_no_local_storage), false);
				edit.putBoolean(getString(R.string.key_remote_encryption), true);
				edit.putBoolean(getString(R.string.key_caching), true);

				menuSyncOnWifi.setVisible(false);
				menuSyncInBackground.setVisible(false);
				menuSyncOnAppStart.setVisible(false);
				menuFavourite.setVisible(true);
				menuRecent.setVisible(true);
			} else if (AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_LOW) {
				edit.putBoolean(getString(R.string.key_no_local_storage), false);
				edit.putBoolean(getString(R.string.key_remote_encryption), false);
				edit.putBoolean(getString(R.string.key_caching), true);
				offlineEnabled = true;

				menuSyncOnWifi.setVisible(true);
				menuSyncInBackground.setVisible(true);
				menuSyncOnAppStart.setVisible(true);
				menuFavourite.setVisible(true);
				menuRecent.setVisible(true);
			} else {
				Log.w(getClass().getName(), "should not happen at all");
			}

			// Overwrites the offline-mode key for every level, so only the low level ends with
			// offline mode on, whatever was written earlier.
			edit.putBoolean(getString(R.string.key_offline_mode), offlineEnabled);
			edit.commit();
			// Stops running syncs when offline mode is off; on the first call from initView the
			// service is not bound yet, so nothing is stopped then.
			if (!offlineEnabled) {
				if (syncService != null) {
					syncService.stopSync();
				}
			}
		} catch (Exception e1) {

		}
		// Any exception above is swallowed, yet this step still runs: SessionService runs only
		// while the always-logged-in preference is true, default true, and is stopped otherwise.
		Intent serviceIntent = new Intent(this, SessionService.class);
		if(AppPref.getDefaultSP(this).getBoolean(getString(R.string.key_always_logged_in),true)){
			startService(serviceIntent);
		}else{

			stopService(serviceIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-applies the mode after returning from settings, whatever the result code.
		if (requestCode == SETTING_RESULT) {
			setModeOptions();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void registerCleanCacheReceiver() {
		// Listens for the CACHE_CLEAR action; the receiver stops every running sync.
		IntentFilter filter = new IntentFilter();
		filter.addAction("CACHE_CLEAR");
		receiverClearCache = new ClearCacheReceiver();
		registerReceiver(receiverClearCache, filter);
	}

	@Override
	public boolean onNavigationItemSelected(final MenuItem item) {

		// Most items close the drawer; the sync toggles set close to false so the user can keep
		// switching.
		boolean close = true;
		switch (item.getItemId()) {
			case R.id.menu_favourite:
				// Favourites and recent files open only when not in offline-authorized mode;
				// otherwise a snackbar reports offline.
				if (!AppUtils.isOfflineAuthorized) {
					startActivity(new Intent(this, FavouriteActivity.class));
				} else {
					AppUtils.showSnack(this, getString(R.string.commons_offline), false);
				}
				break;
			case R.id.menu_recent:
				if (!AppUtils.isOfflineAuthorized) {
					startActivity(new Intent(this, RecentDocActivity.class));
				} else {
					AppUtils.showSnack(this, getString(R.string.commons_offline), false);
				}
				break;

			case R.id.menu_setting:
				Intent intent = new Intent(this, SettingsActivity.class);
				// Started for a result so onActivityResult can re-run setModeOptions on return.
				startActivityForResult(intent, SETTING_RESULT);
				break;

			case R.id.menu_help:
				break;

			case R.id.menu_about_us:
				break;

			case R.id.menu_rate:
				break;

			case R.id.menu_share_app:
				break;

			case R.id.menu_logout:
				logout();
				break;

			case R.id.menu_sync_on_wifi:
				// Flipping the switch triggers onCheckedChanged, which saves the preference.
				swSyncOnWifi.setChecked(!swSyncOnWifi.isChecked());
				close = false;
				break;

			case R.id.menu_sync_in_background:
				swSyncInBackGround.setChecked(!swSyncInBackGround.isChecked());
				close = false;
				break;

			case R.id.menu_sync_on_app_start:
				// Turning app-start sync on goes through a warning whose callback checks the
				// switch; turning it off happens at once.
				if (!swSyncOnAppStart.isChecked()) {
					AppUtils.showWarningMessage(this, swSyncOnAppStart, new AppUtils.iAppUtilsSyncOperationCallback() {
						@Override
						public void performSyncOperation(Object o) {
							((SwitchCompat) o).setChecked(true);
						}
					});
				} else {
					swSyncOnAppStart.setChecked(false);
				}
				close = false;
				break;
			case R.id.menu_rss_feed:
				startActivity(new Intent(this, RSSFeedActivity.class));
				break;
			default:
				break;
		}
		if (close) {
			drawer.closeDrawer(GravityCompat.START);
		}
		// Returning false keeps NavigationView from marking the tapped item as selected.
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		// Maps the switch ID to its preference key and commits synchronously; other buttons are
		// ignored.
		SharedPreferences sp = AppPref.getDefaultSP(MainActivity.this);
		if (compoundButton.getId() == R.id.switch_menu_sync_on_wifi) {
			sp.edit()
					.putBoolean(getString(R.string.key_sync_wifi), checked)
					.commit();
		} else if (compoundButton.getId() == R.id.switch_menu_sync_in_background) {
			sp.edit()
					.putBoolean(getString(R.string.key_sync_background), checked)
					.commit();
		} else if (compoundButton.getId() == R.id.switch_menu_sync_on_app_start) {
			sp.edit()
					.putBoolean(getString(R.string.key_sync_app_start), checked)
					.commit();
		}
	}

	/**
	 * Replays the home icon's click handler: clear the back stack, go to page 0, refresh badges.
	 */
	public void performHomeButtonClick() {
		if (ivHome != null) {
			ivHome.performClick();
		}
	}

	public void isHomeButtonVisible(boolean isVisible) {
		if (isVisible) {
			ivHome.setVisibility(View.VISIBLE);
		} else {
			// GONE also frees the icon's space in the toolbar.
			ivHome.setVisibility(View.GONE);
		}
	}

	/*
	 * Set up Tab layout and initialise icons
	 */
	private void setupTab() {
		// Both tabs use the same tab_custom_icon layout, whose tab_badge view updateTab later
		// fills.
		LayoutInflater inflater = LayoutInflater.from(this);
		View tabFileView = inflater.inflate(R.layout.tab_custom_icon, null);
		TextView tvTabFile = (TextView) tabFileView
				.findViewById(R.id.tab_text_view);
		final ImageView ivTabFile = (ImageView) tabFileView
				.findViewById(R.id.tab_icon);
		if (tvTabFile != null) {
			tvTabFile.setText(R.string.act_title_items);
		}
		ivTabFile.setImageResource(R.drawable.ic_files);
		tabLayout.getTabAt(0).setCustomView(tabFileView);

		LayoutInflater inflaterChat = LayoutInflater.from(this);
		View tabChatView = inflaterChat.inflate(R.layout.tab_custom_icon, null);
		TextView tvTabChat = (TextView) tabChatView
				.findViewById(R.id.tab_text_view);
		final ImageView ivTabChat = (ImageView) tabChatView
				.findViewById(R.id.tab_icon);
		if (tvTabChat != null) {
			tvTabChat.setText(R.string.act_title_chats);
		}
		ivTabChat.setImageResource(R.drawable.ic_chat);
		tabLayout.getTabAt(1).setCustomView(tabChatView);
		// The default-tab preference picks page 0 for empty or "0" and page 1 for "1"; any other
		// value leaves the selection unchanged.
		String defaultTab = AppPref.getDefaultSP(MainActivity.this).getString(getString(R.string.key_default_tab), "0");
		if (TextUtils.isEmpty(defaultTab)) {
			tabLayout.getTabAt(0).select();
		} else {
			if (defaultTab.equals("0")) {
				tabLayout.getTabAt(0).select();
			} else if (defaultTab.equals("1")) {
				tabLayout.getTabAt(1).select();
			}
		}
	}

	/**
	 * Needs the custom views set by setupTab; each count above 99 shows "99+", so 150 shows "99+",
	 * 7 shows "7", and zero or a negative count hides the badge.
	 */
	public void updateTab(int fileNotiCount, int chatNotCount) {
		View tabFileView = tabLayout.getTabAt(0).getCustomView();
		TextView tvTabFileText = (TextView) tabFileView
				.findViewById(R.id.tab_badge);
		if (fileNotiCount > 99) {
			tvTabFileText.setText("99+");
		} else {
			tvTabFileText.setText(String.valueOf(fileNotiCount));
		}
		if (fileNotiCount <= 0) {
			tvTabFileText.setVisibility(View.GONE);
		} else {
			tvTabFileText.setVisibility(View.VISIBLE);
		}

		View tabChatView = tabLayout.getTabAt(1).getCustomView();
		TextView tvTabChatText = (TextView) tabChatView
				.findViewById(R.id.tab_badge);
		if (chatNotCount > 99) {
			tvTabChatText.setText("99+");
		} else {
			tvTabChatText.setText(String.valueOf(chatNotCount));
		}
		if (chatNotCount <= 0) {
			tvTabChatText.setVisibility(View.GONE);
		} else {
			tvTabChatText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items, so the action bar shows no options menu
		// entries.
		return true;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During any swipe, the in-box file fragment tagged "BOX" hides its button and resets
		// search; the cast assumes that tag always belongs to a FileFragment.
		Fragment findFragmentByTag = getSupportFragmentManager()
				.findFragmentByTag("BOX");
		if (findFragmentByTag != null) {
			((FileFragment) findFragmentByTag).setFabButtonVisibility(false);
			((FileFragment) findFragmentByTag).resetSearch();
		}
		// The tag follows FragmentPagerAdapter's "android:switcher:<container id>:<position>"
		// naming, which is how this class finds the current page's fragment.
		Fragment frg = frgManager.findFragmentByTag("android:switcher:"
				+ R.id.container + ":" + viewPager.getCurrentItem());
		if (frg != null && frg.isVisible() && frg instanceof BoxFragment) {
			BoxFragment boxFragment = (BoxFragment) frg;
			boxFragment.setFabButtonVisibility(false);
			boxFragment.resetSearch();
		} else if (frg != null && frg.isVisible() && frg instanceof ChatFragment) {
			ChatFragment chatFragment = (ChatFragment) frg;
			chatFragment.resetSearch();
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Rebuilds the options menu for the newly selected page.
		supportInvalidateOptionsMenu();

		if (position == 0) {
			// Pop an open chat view when switching back to the items tab
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Index of the top back-stack entry, so three entries give index 2 and an
					// empty stack gives -1, which the check rejects.
					final int count = frgManager.getBackStackEntryCount() - 1;
					if (count >= 0
							&& frgManager.getBackStackEntryCount() >= count) {
						// The entry name is used as a fragment tag, so this relies on back-stack
						// entries being named with their fragment's tag; a chat view on top is
						// popped when returning to the items page.
						String tagName = frgManager.getBackStackEntryAt(count).getName();
						Fragment frag = frgManager.findFragmentByTag(tagName);

						if (frag != null) {
							if (frag instanceof ChatViewFragment) {
								frgManager.popBackStack();
							}
						}
					}


				}
			}).start();
		} else if (position == 1) {
			// On the chat page, a visible in-box file fragment handles the swipe itself; otherwise
			// a visible chat list reloads its boxes.
			Fragment fragInsideBox = getSupportFragmentManager()
					.findFragmentByTag("BOX");
			if (fragInsideBox != null && fragInsideBox.isVisible()
					&& fragInsideBox instanceof FileFragment) {
				FileFragment fragment = (FileFragment) fragInsideBox;
				fragment.addChatFragmentWhenSwipe();
			} else {
				Fragment frag = frgManager.findFragmentByTag("android:switcher:"
						+ R.id.container + ":" + viewPager.getCurrentItem());
				if (frag != null && frag.isVisible()) {
					if (frag instanceof ChatFragment) {
						ChatFragment chatFragment = (ChatFragment) frag;
						chatFragment.getBoxList();
					}
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// When swiping settles, the buttons hidden in onPageScrolled are shown again on the
		// current box page and in the in-box file fragment.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			Fragment frg = frgManager.findFragmentByTag("android:switcher:"
					+ R.id.container + ":" + viewPager.getCurrentItem());
			if (frg != null && frg.isVisible()) {
				if (frg instanceof BoxFragment) {
					((BoxFragment) frg).setFabButtonVisibility(true);
				}
			}
			Fragment findFragmentByTag = getSupportFragmentManager()
					.findFragmentByTag("BOX");
			if (findFragmentByTag != null) {
				((FileFragment) findFragmentByTag).setFabButtonVisibility(true);
			}
		}
	}

	/**
	 * Fetches the user info data and last login data on app start
	 */
	private void loadUserFromServer() {
		// Sends two independent calls, user info and last login; a 401 on either returns without
		// changes.
		if (isOfflineMode) {
			return;
		}
		IdgardServices.getIdgardServices(this)
				.getUserInfo(Payload.getCommonPayload(this, ""))
				.enqueue(new Callback<UserInfo>() {

					@Override
					public void onFailure(Call<UserInfo> call, Throwable t) {
						LogUtils.LOGE(getClass().getName(), "" + t.getMessage());
					}

					@Override
					public void onResponse(Call<UserInfo> call,
					                       Response<UserInfo> response) {
						try {
							if (response.code() == 401) {
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (response != null) {
								if (response.body() != null) {
									// The response replaces the static user info; with a payload
									// it is cached, shown in the header, and lets a visible box
									// page refresh its box-operation permissions.
									userinfo = response.body();
									if (userinfo != null
											&& userinfo.getPayload() != null) {
										BoxDataManager.getInstance(
												MainActivity.this).saveUserinfoJson(
												userinfo);
										setUserHeader(userinfo);
										try {
											Fragment frg = frgManager
													.findFragmentByTag("android:switcher:"
															+ R.id.container + ":"
															+ viewPager.getCurrentItem());
											if (frg != null && frg.isVisible()) {
												if (frg instanceof BoxFragment) {
													((BoxFragment) frg)
															.setFabBoxOprationsPermission();
												}
											}
										} catch (Exception e) {
										}
									}

									// Runs whenever a body arrived, even if the payload was null.
									setUserData();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		// Last Login
		IdgardServices.getIdgardServices(this).getLastLogin()
				.enqueue(new Callback<LastLogin>() {

					@Override
					public void onFailure(Call<LastLogin> call, Throwable t) {

					}

					@Override
					public void onResponse(Call<LastLogin> call,
					                       Response<LastLogin> response) {
						try {
							if (response.code() == 401) {
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (response != null) {
								if (response.body() != null) {
									// Shows the caption plus the formatted last-login time; any
									// failure leaves the previous text.
									tvLastLogin
											.setText(getString(R.string.cap_your_last_login)
													+ " "
													+ AppUtils
													.getFormattedDateFromMillis(
															MainActivity.this,
															response.body()
																	.getLastLogin()));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Load user settings from server
	 */
	private void loadUserSettingFromServer() {
		// A 401 or 400 is ignored; a 204 or 500 marks the setting not applied and saves it, so the
		// next setModeOptions skips the server-driven branch, though it is not called here.
		if (isOfflineMode) {
			return;
		}
		IdgardServices.getIdgardServices(this)
				.getUserSetting()
				.enqueue(new Callback<UserSettingDTO>() {

					@Override
					public void onFailure(Call<UserSettingDTO> call, Throwable t) {

					}

					@Override
					public void onResponse(Call<UserSettingDTO> call,
					                       Response<UserSettingDTO> response) {
						try {
							if (response.code() == 401 || response.code() == 400) {
								return;
							}

							if (response.code() == 204
									|| response.code() == 500) {
								if (userSetting != null) {
									userSetting.setApply(false);
								} else {
									userSetting = new UserSettingDTO(false);
								}
								AppPref.saveUserSetting(MainActivity.this,
										userSetting);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// Retrofit gives no body for 204 or non-2xx codes, so only a
							// successful response with content reaches this block.
							if (response != null) {
								if (response.body() != null) {
									userSetting = response.body();
									if (userSetting != null
											&& userSetting.isApply()) {
										boolean storageApply = false;
										boolean cacheApply = false;
										boolean sessionApply = false;
										boolean certApply = false;

										// Each change flag is true when the new value differs from
										// the last saved one or nothing was saved; for example a
										// last storage of REMOTE_ENC and a new NO_LOCAL sets
										// storageApply, and setModeOptions then wipes data and
										// switches to the high level.
										UserSettingDTO lastSetting = AppPref
												.getuserSetting(MainActivity.this);
										if (lastSetting != null
												&& lastSetting
												.getStorageOption() != null
												&& lastSetting
												.getStorageOption()
												.equals(userSetting
														.getStorageOption())) {
											storageApply = false;
										} else {
											storageApply = true;
										}

										if (lastSetting != null
												&& lastSetting
												.getCacheOption() != null
												&& lastSetting
												.getCacheOption()
												.equals(userSetting
														.getCacheOption())) {

											cacheApply = false;
										} else {
											cacheApply = true;
										}

										if (lastSetting != null
												&& lastSetting
												.getSessionOption() != null
												&& lastSetting
												.getSessionOption()
												.equals(userSetting
														.getSessionOption())) {

											sessionApply = false;
										} else {
											sessionApply = true;
										}

										// The certificate flag compares booleans; with no saved
										// setting it is always true.
										if (lastSetting != null
												&& lastSetting
												.isVerifyServerCertificate() == userSetting
												.isVerifyServerCertificate()) {
											certApply = false;
										} else {
											certApply = true;
										}

										userSetting
												.setChangeStorageOpt(storageApply);
										userSetting
												.setChangeCacheOpt(cacheApply);
										userSetting
												.setChangeSessionOpt(sessionApply);
										userSetting
												.setChangeCertOpt(certApply);
										AppPref.saveUserSetting(
												MainActivity.this, userSetting);
										// Saves the flags first, because setModeOptions reads the
										// setting back from preferences rather than this field.
										setModeOptions();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});

	}

	private void startSyncService() {

		// conn is always non-null after createServiceConnection; BIND_AUTO_CREATE creates the
		// service if it is not running.
		createServiceConnection();
		if (conn != null) {
			syncServiceIntent = new Intent(this, BoxSyncService.class);
			bindService(syncServiceIntent, conn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Load the client encryption key from the server
	 */
	private void loadClientKey() {
		if (isOfflineMode) {
			return;
		}
		// Shows a progress dialog until either callback dismisses it.
		showProgressDialog(null);
		IdgardServices.getIdgardServices(MainActivity.this).getClientKey()
				.enqueue(new Callback<ClientKeyDTO>() {

					@Override
					public void onFailure(Call<ClientKeyDTO> call, Throwable t) {
						dismissProgressDialog();
						// A failed call, an empty body or an empty value all set the key to the
						// empty string; only a non-empty value is stored.
						AppUtils.LIVE_ENC_KEY = "";
					}

					@Override
					public void onResponse(Call<ClientKeyDTO> call,Response<ClientKeyDTO> response) {
						dismissProgressDialog();
						if (response != null && response.body() != null
								&& !TextUtils.isEmpty(response.body().getValue())) {
							AppUtils.LIVE_ENC_KEY = response.body().getValue();
						} else {
							AppUtils.LIVE_ENC_KEY = "";
						}
					}
				});
	}

	private void setUserHeader(UserInfo userInfo) {
		String userType = "";
		// Needs a non-null payload with a non-empty nick, since charAt(0) throws otherwise; the
		// first letter, upper-cased, fills the avatar.
		tvUsername.setText("" + userInfo.getPayload().getNick());
		tvNameSingleChar.setText(""
				+ userInfo.getPayload().getNick().toUpperCase().charAt(0));
		// ADMIN, EMPLOYEE and CUSTOMER map to their labels; any other or empty type shows an empty
		// label.
		if (!TextUtils.isEmpty(userInfo.getPayload().getUserType())) {
			String type = userInfo.getPayload().getUserType();
			if (type.equals("ADMIN")) {
				userType = getString(R.string.user_type_admin);
			} else if (type.equals("EMPLOYEE")) {
				userType = getString(R.string.user_type_full);
			} else if (type.equals("CUSTOMER")) {
				userType = getString(R.string.user_type_guest);
			}
		}
		tvUserType.setText(userType);
	}

	private void setUserData() {
		// Lets a visible box page re-read its preferences after user info arrives.
		Fragment frg = frgManager.findFragmentByTag("android:switcher:"
				+ R.id.container + ":" + viewPager.getCurrentItem());
		if (frg != null && frg.isVisible()) {
			if (frg instanceof BoxFragment) {
				((BoxFragment) frg).refreshPreference();
			}
		}
		LogUtils.LOGI(getClass().getName(), "User Info");

		// invalidateOptionsMenu exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onBackPressed() {
		int count = frgManager.getBackStackEntryCount();
		// On the chat page with entries on the back stack, the whole stack is cleared only when no
		// chat view fragment is among the managed fragments.
		if (viewPager.getCurrentItem() == 1 && count > 0) {
			Fragment frg = frgManager.findFragmentByTag("android:switcher:"
					+ R.id.container + ":" + viewPager.getCurrentItem());
			if (frg != null && frg.isVisible()) {
				if (frg instanceof ChatFragment) {
					List<Fragment> fragmentList = frgManager.getFragments();
					boolean isChatFragStackVisible = false;
					for (Fragment ft : fragmentList) {
						if (ft instanceof ChatViewFragment) {
							isChatFragStackVisible = true;
							break;
						}
					}
					if (!isChatFragStackVisible) {
						frgManager.popBackStack(null,
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				} else if (frg instanceof BoxFragment) {
					setupTabNotification();
				}
			}
		}
		// On a visible box page with an empty back stack, the badges are refreshed.
		Fragment frg = frgManager.findFragmentByTag("android:switcher:"
				+ R.id.container + ":" + viewPager.getCurrentItem());
		if (frg != null && frg.isVisible()) {
			if (frg instanceof BoxFragment) {
				count = frgManager.getBackStackEntryCount();
				if (count <= 0) {
					setupTabNotification();
				}
			}
		}
		// A visible in-box file fragment also receives the back press before the drawer check
		// below.
		Fragment fragmentBoxTag = frgManager.findFragmentByTag("BOX");
		if (fragmentBoxTag != null && fragmentBoxTag.isVisible() && fragmentBoxTag instanceof FileFragment) {
			((FileFragment) fragmentBoxTag).onBackPressed();
		}
		// An open drawer takes the back press; otherwise the default handling pops the stack or
		// finishes.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	private void registerWebServerSocket() {
		// Connects only when no socket is stored and a session ID is saved; the URL is the
		// notification_server format string filled with a host and that session ID.
		if (webNotificationSocket == null && AppPref.get(this).getIDGardCookie() != null && AppPref.get(this).getIDGardCookie().getJsessionId() != null) {
			try {
				String jSessionId = "";
				if (AppPref.get(this).getIDGardCookie() != null && AppPref.get(this).getIDGardCookie().getJsessionId() != null) {
					jSessionId = AppPref.get(this).getIDGardCookie().getJsessionId();
				}
				if (!TextUtils.isEmpty(jSessionId)) {
					OkHttpClient client = new OkHttpClient();
					LogUtils.LOGE(getClass().getName(), "Connecting to notification server");
					Request request = new Request.Builder().url(String.format(getString(R.string.notification_server), "server.example", jSessionId)).build();
					EchoWebSocketListener listener = new EchoWebSocketListener();
					// newWebSocket connects in the background and the listener sets
					// webNotificationSocket once it opens.
					client.newWebSocket(request, listener);
					// ExecutorService.shutdown stops new tasks but lets the already enqueued
					// connection keep running.
					client.dispatcher().executorService().shutdown();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A message for the box shown in the open chat view goes straight into it; anything else plays
	 * the sound and reloads unread counts, and any exception, such as from a null box, is only
	 * logged.
	 */
	public void onNewChatNotification(NotificationDTO nDTO) {
		ChatViewFragment fragInsideTab = (ChatViewFragment) frgManager
				.findFragmentByTag("CHAT");
		try {
			if (fragInsideTab != null && fragInsideTab.isVisible()
					&& nDTO.getBid().equals(fragInsideTab.getBox().getId())) {
				fragInsideTab.getNewMessage(nDTO);
			} else {
				playNotificationSound();
				// onMessage calls loadUnreadItems again right after; if this request is still
				// pending the guard drops that second call.
				loadUnreadItems();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onNewPermissiontNotification(NotificationDTO nDTO) {
		ChatViewFragment fragInsideTab = (ChatViewFragment) frgManager
				.findFragmentByTag("CHAT");
		Fragment fragInsideBox = getSupportFragmentManager()
				.findFragmentByTag("BOX");
		try {

			// The visible in-box file fragment and the open chat view each receive the update when
			// their box ID matches, so both can get the same one.
			if (fragInsideBox != null && fragInsideBox.isVisible()
					&& fragInsideBox instanceof FileFragment) {
				FileFragment fileFragment = (FileFragment) fragInsideBox;
				if (nDTO.getBid().equals(fileFragment.getBox().getId())) {
					fileFragment.getPermissionUpdate(nDTO);
				}
			}
			if (fragInsideTab != null && fragInsideTab.isVisible()) {
				if (nDTO.getBid().equals(fragInsideTab.getBox().getId())) {
					fragInsideTab.getPermissionUpdate(nDTO);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onNewFileNotification(NotificationDTO notificationDTO) {
		// Plays the sound, then reloads unread counts so the badges include the new file.
		playNotificationSound();
		try {
			loadUnreadItems();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the replaced file again when it is one of the favourites
	 *
	 * @param nDTO the file replace notification
	 */
	public void onFileReplaceNotification(NotificationDTO nDTO) {
		// The notification's nid is used as the file ID; only favourite files are downloaded
		// again, to their stored local path.
		String boxId = nDTO.getBid();
		String fileId = nDTO.getNid();
		try {
			if (FavFileDataManager.getInstance(this).isFavourite(fileId)) {
				FavFileDTO favDTO = FavFileDataManager.getInstance(this)
						.getFavouriteFile(fileId);
				FileDTO fileDTO = FavFileDataManager.getInstance(this)
						.getFileDetailFromFav(favDTO);
				if (fileDTO != null) {
					FileDownload.viewOrDownloadFile(this, boxId, fileDTO, fileDTO.getLocalPath(),
							null, null);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void playNotificationSound() {
		SharedPreferences sp = AppPref.getDefaultSP(MainActivity.this);
		// Default true; a sound already playing makes this a no-op, so notifications close
		// together give one sound.
		boolean isNotificationSoundOn = sp.getBoolean(
				getString(R.string.key_notification_sound), true);
		if (isNotificationSoundOn) {
			try {
				if (mp != null && mp.isPlaying()) {
					return;
				}
				// A new player per sound; prepare runs synchronously, which suits a bundled raw
				// resource.
				mp = new MediaPlayer();
				LogUtils.LOGI(getClass().getName(), "Playing notification");
				mp.setDataSource(MainActivity.this, getNotificationSoundUri());
				mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mp.prepare();
				mp.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private Uri getNotificationSoundUri() {
		// Builds an android.resource URI from the package name and the raw resource ID.
		return Uri.parse(String.format("android.resource://%s/%s", getPackageName(), R.raw.notification));
	}

	private void setupTabNotification() {
		// The file badge sums the "file" and "note" counts and the chat badge uses "chat"; 120
		// files plus 5 notes shows "99+".
		int fileAndNoteCount = 0;
		int totalFiles = AppUtils.getAllNotification("file");
		int totalNotes = AppUtils.getAllNotification("note");
		fileAndNoteCount = totalFiles + totalNotes;
		updateTab(fileAndNoteCount, AppUtils.getAllNotification("chat"));
	}

	/**
	 * Opens the file directly if a local copy newer than the server version
	 * exists.
	 *
	 * @return true if the local file is being opened
	 */
	public boolean viewFileIfAvailableOffline(final Context context, final FileDTO fileDTO, String localPath) {
		File localFile = FileHandler.getInstance().getFileByFileNameIfAvailable(context,
				FileHandler.getInstance().generateFileName(fileDTO), localPath);
		if (localFile != null && fileDTO.getTs() < localFile.lastModified()) {
			try {
				final ProgressDialog progressDialog = ProgressDialog.show(context, null,
						context.getString(R.string.toast_file_opening));
				progressDialog.show();
				AppUtils.getFileViewerIntentCallback(context, localFile, fileDTO,
						new AppUtils.FileViewerIntentReceived() {

							@Override
							public void onFileViewIntentReceive(Intent intent) {
								try {
									startActivity(intent);
									// On success the file is added to recent files again and the
									// dialog dismissed; each failure path also dismisses it.
									RecentFileDataManager.getInstance(context).addToRecentFile(fileDTO);
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								} catch (ActivityNotFoundException e) {
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									AppUtils.showSnack(context, R.string.toast_can_not_open_this_file, false);
								} catch (Exception e) {
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									e.printStackTrace();
								}
							}
						});
				// Set before the add so the recent entry records the local path.
				fileDTO.setLocalPath(localPath);
				RecentFileDataManager.getInstance(context).addToRecentFile(fileDTO);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Keeps webNotificationSocket in step with the connection: set on open and on every frame,
	 * cleared on closing or failure.
	 */
	class EchoWebSocketListener extends WebSocketListener {
		private static final int NORMAL_CLOSURE_STATUS = 1000;

		@Override
		public void onOpen(WebSocket webSocket, okhttp3.Response response) {
			webNotificationSocket = webSocket;
		}

		/**
		 * Runs on an OkHttp worker thread, not the main thread; the handlers run on the main
		 * thread. Each frame also re-stores the socket, so the reconnect guard in
		 * registerWebServerSocket stays closed while frames keep arriving.
		 */
		@Override
		public void onMessage(WebSocket webSocket, String text) {
			webNotificationSocket = webSocket;
			LogUtils.LOGE("Notification Receive", text);
			// Parsed on the socket thread; the handlers below run on the UI thread because they
			// touch views and fragments.
			final NotificationDTO notificationDTO = IDGGson.gson().fromJson(text, NotificationDTO.class);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Routes by the ne value: 41 to the chat handler, 31 or 11 to the new-file
					// handler, 19 to the replace handler, 0 to the permission handler; other
					// values only reach the unread reload.
					if (notificationDTO.getNe() == 41) {
						onNewChatNotification(notificationDTO);
					} else if (notificationDTO.getNe() == 31 || notificationDTO.getNe() == 11) {
						onNewFileNotification(notificationDTO);
					}
					if (notificationDTO.getNe() == 19) {
						onFileReplaceNotification(notificationDTO);
					}
					if (notificationDTO.getNe() == 0) {
						onNewPermissiontNotification(notificationDTO);
					}
					loadUnreadItems();
				}
			});
		}

		@Override
		public void onMessage(WebSocket webSocket, ByteString bytes) {
			// Binary frames carry no handling beyond keeping the socket reference.
			webNotificationSocket = webSocket;
		}

		@Override
		public void onClosing(WebSocket webSocket, int code, String reason) {
			// Answers the server's close with the normal closure code and clears the field so the
			// next onStart can reconnect.
			webSocket.close(NORMAL_CLOSURE_STATUS, null);
			webNotificationSocket = null;
		}

		@Override
		public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
			// Clears the field; no reconnect happens here, only on the next onStart.
			webNotificationSocket = null;
		}
	}


	/**
	 * Network call to fetch all unread items
	 */
	public void loadUnreadItems() {
		// Only one request runs at a time; calls made while one is pending are dropped rather than
		// queued.
		if (unreadRequest == null) {
			unreadRequest = IdgardServices
					.getIdgardServices(MainActivity.this).getUnreadItems();
			unreadRequest.enqueue(new Callback<ResponseBody>() {

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					unreadRequest = null;
				}

				@Override
				public void onResponse(Call<ResponseBody> call,
				                       Response<ResponseBody> response) {
					unreadRequest = null;
					if (response != null) {
						if (response.body() != null) {
							try {
								// bytes() reads the whole body at once and the String uses the
								// platform default charset.
								String reponse = new String(response.body().bytes());
								unreadItemsList = IdgardPrasingUtil.parseUnreadItems(reponse);
								// A null parse result leaves the badges and lists as they were.
								if (unreadItemsList != null) {
									setupTabNotification();
									// The box page is refreshed only when visible, the chat page
									// whenever it exists, and the in-box file fragment only when
									// visible.
									Fragment boxFragment = frgManager.findFragmentByTag("android:switcher:" + R.id.container + ":0");
									if (boxFragment != null && boxFragment.isVisible()) {
										if (boxFragment instanceof BoxFragment) {
											((BoxFragment) boxFragment).notifyData();
										}
									}

									Fragment chatFragment = frgManager.findFragmentByTag("android:switcher:" + R.id.container + ":1");
									if (chatFragment != null && chatFragment instanceof ChatFragment) {
										((ChatFragment) chatFragment).notifyData();
									}

									Fragment fileFragment = frgManager.findFragmentByTag("BOX");
									if (fileFragment != null && fileFragment.isVisible() && fileFragment instanceof FileFragment) {
										((FileFragment) fileFragment).setupTabNotification();
										((FileFragment) fileFragment).notifyData();
									}

								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Logout from app clean system and stop all services and exit from app
	 */
	public void logout() {
		// Stops syncs and the upload service before AppUtils.logout clears the session; the key is
		// then emptied and finishing the activity runs onDestroy.
		if (syncService != null) {
			syncService.stopSync();
		}
		try {
			Intent fileUploaderServiceIntent = new Intent(MainActivity.this,
					FileUploaderService.class);
			stopService(fileUploaderServiceIntent);
		} catch (Exception e) {
		}
		AppUtils.logout(this);
		AppUtils.LIVE_ENC_KEY = "";
		finish();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		SharedPreferences sp = AppPref.getDefaultSP(MainActivity.this);
		// A final sync runs only when online with background sync on and either wifi-only off or
		// wifi on; for example wifi-only on with wifi off skips it.
		if (AppUtils.isOnline(MainActivity.this)) {
			if (sp.getBoolean(getString(R.string.key_sync_background), false)) {
				if (!sp.getBoolean(getString(R.string.key_sync_wifi), true)
						|| AppUtils.isWifiON(getApplicationContext())) {
					syncOfflineBoxes();
				}
			}
		}

		// High-security builds wipe local data on every destroy.
		if (AppDefaults.high_security) {
			cleanApp();
		}
		AppUtils.isOfflineAuthorized = false;
		// The notification socket ends with the activity; the next instance opens its own.
		if (webNotificationSocket != null) {
			webNotificationSocket.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, null);
		}
		try {
			// Both cleanups sit in try blocks because Android throws if the connection or receiver
			// is not registered.
			unbindService(conn);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			unregisterReceiver(receiverClearCache);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cleanApp() {
		// Deletes stored files, temp files and all box data in that order.
		FileHandler.getInstance().deleteAllFiles(this);
		FileHandler.getInstance().deleteTempFiles(this);
		BoxDataManager.getInstance(this).clearAllData();
	}

	private void syncOfflineBoxes() {

		// Runs only with caching on; startService keeps the service alive after onDestroy unbinds,
		// and it uses syncService, which is null if the binding never connected.
		if (AppUtils.isCaching(MainActivity.this)) {
			startService(syncServiceIntent);
			syncService.syncAllBoxes();
		}
	}

	/**
	 * Start syncing all boxes when every app start or in background if isn't
	 * running
	 */
	private void startIncrementalSyncAllBoxes() {
		// Called from onServiceConnected, so syncService is set; it needs offline boxes and both
		// the app-start and offline-mode preferences.
		List<OfflineDTO> offlineBoxList = BoxDataManager.getInstance(this)
				.getOfflineBoxesList();
		if (offlineBoxList != null && offlineBoxList.size() > 0) {
			SharedPreferences sp = AppPref.getDefaultSP(MainActivity.this);
			boolean isSyncWifiPrefSelected = sp.getBoolean(
					getString(R.string.key_sync_wifi), false);
			boolean isStartAppSyncPrefSelected = sp.getBoolean(
					getString(R.string.key_sync_app_start), false);
			boolean isOfflineModePrefSelected = sp.getBoolean(
					getString(R.string.key_offline_mode), false);
			if (isStartAppSyncPrefSelected && isOfflineModePrefSelected) {
				// With wifi-only chosen and wifi off, the user is asked first; yes syncs, no
				// dismisses.
				if (isSyncWifiPrefSelected && !AppUtils.isWifiON(this)) {
					new AlertDialog.Builder(this, R.style.AlertDialogTheme)
							.setMessage(getString(R.string.commons_wifi_alert))
							.setPositiveButton(
									getString(R.string.dialog_btn_yes),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
										                    int which) {
											syncService.syncIncrementalBoxes();
										}
									})
							.setNegativeButton(getString(R.string.dialog_btn_no),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
										                    int which) {
											dialog.dismiss();
										}
									}).show();

				} else {
					syncService.syncIncrementalBoxes();
				}
			}
		}
	}

	/**
	 * Synchronize folder or box for favourites file if file isn't already
	 * synchronized.
	 *
	 * @param notificationDTO may be null
	 */
	public void syncBoxIfFileNotAvailable(OfflineDTO offlineDTO,
	                                      NotificationDTO notificationDTO) {
		// Does nothing until the service is bound; notificationDTO is passed through as given,
		// possibly null.
		if (syncService != null) {
			LogUtils.LOGE(getClass().getName(),
					"starting synchronizeing if File not available");
			syncService.sync(offlineDTO, notificationDTO);
		}
	}

	/**
	 * Stop current ongoing sync
	 */
	public void stopSync(String boxId) {
		// A no-op before binding; otherwise stops only that box's sync.
		if (syncService != null) {
			syncService.stopSync(boxId);
		}
	}

	/**
	 * Stop current ongoing folder sync
	 */
	public void stopFolderSync(String boxId, String folderId) {
		// A no-op before binding; stops only the given folder's sync in that box.
		if (syncService != null) {
			syncService.stopFolderSync(boxId, folderId);
		}
	}

	/**
	 * Clear sync cache receiver, Stop all ongoing sync
	 */
	public class ClearCacheReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			// Stops every sync when a CACHE_CLEAR broadcast arrives, provided the service is
			// bound.
			if (syncService != null) {
				syncService.stopSync();
			}
		}
	}

	/**
	 * Inner class to perform adding tab in viewPager
	 *
	 */
	public class TabAdapter extends FragmentPagerAdapter {
		/**
		 * getCount returns this, so the pager has exactly two pages.
		 */
		static final int NUM_ITEMS = 2;


		public TabAdapter(FragmentManager fm) {
			super(fm);
		}


		@Override
		public Fragment getItem(int position) {
			// Called only when the pager has no fragment for the position; page 0 is the box list
			// and page 1 the chat list, so the null return is never reached within the count.
			if (position == 0) {
				return BoxFragment.newInstance();
			} else if (position == 1) {
				return ChatFragment.newInstance();
			}
			return null;
		}


		@Override
		public int getCount() {
			return NUM_ITEMS;
		}
	}
}
