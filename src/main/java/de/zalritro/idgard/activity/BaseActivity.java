/*
 * Base screen for the app's activities. It marks each window secure, and while the screen is
 * started (except on the login screen) it listens for connectivity changes. On a change it may
 * show the offline dialog, and it stops or restarts the two upload services. It also offers the
 * progress-dialog helpers and the offline or session-expired dialog to subclasses. It shares
 * static state with the rest of the app: MainActivity.isOfflineMode, AppUtils.isOfflineAuthorized
 * and AppDefaults.high_security.
 */
package de.zalritro.idgard.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.WindowManager;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dialog.OfflineLoginPasswordDialogFragment;
import de.zalritro.idgard.dialog.ProcessDialog;
import de.zalritro.idgard.encryption.IDS;
import de.zalritro.idgard.parsingutils.IdgardPrasingUtil;
import de.zalritro.idgard.preference.UserPreference;
import de.zalritro.idgard.service.OfflineFileUploaderService;
import de.zalritro.idgard.transporter.FileUploaderService;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.App;
import de.zalritro.idgard.utils.AppDefaults;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.LanguageContextWrapper;
import de.zalritro.idgard.utils.LogUtils;

public class BaseActivity extends AppCompatActivity {
    /**
     * Replaced on every onStart by IdgardServices.getIdgardServices(this), so subclasses should
     * use it only after the activity has started.
     */
    public IdgardServices request;
    /**
     * The one offline or session dialog this screen shows; it is kept so that
     * showOfflineMessageDialog does not stack a second dialog while one is visible.
     */
    AlertDialog dialog;
    /**
     * Non-null only from registration in onStart until onStop, which unregisters it and clears it
     * so the next onStart builds a fresh receiver.
     */
    private NetworkChangeReceiver networkReceiver;
    /**
     * Only the most recently shown progress dialog; each showProgressDialog call overwrites it, so
     * dismissProgressDialog and onDestroy dismiss only that one.
     */
    public ProcessDialog pd;

    static {
        // Runs once when the class loads, before any subclass instance exists, so AppCompat can
        // inflate vector drawables from resources everywhere.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stop display of secure screens in app switcher and screenshots
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        request = IdgardServices.getIdgardServices(this);
        try {
            // The login screen gets no receiver, so losing the network there raises no offline
            // dialog and does not touch the upload services.
            if (!(this instanceof LoginActivity)) {
                // set our broadcast receiver
                if (networkReceiver == null) {
                    networkReceiver = new NetworkChangeReceiver();
                }
                // register the broadcast receiver with the intent values to be matched
                IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(networkReceiver, networkFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregister network receiver; onStart registers a new one
        try {
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
                // Clearing the field makes the unregister in onDestroy skip an already
                // unregistered receiver.
                networkReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (pd != null) {
                pd.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // unregister network receiver
        try {
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Leaving the main screen ends the session's high-security flag and offline authorization,
        // so the next session must authorize offline use again.
        if (this instanceof MainActivity) {
            AppDefaults.high_security = false;
            AppUtils.isOfflineAuthorized = false;
        }
    }

    private void onNetworkChange(boolean isConnected) {
        try {
            LogUtils.LOGI(this.getClass().getName(), "connectivity changed");
            // The dialog appears only when the connection is lost while the app is not already in
            // offline mode.
            if (!isConnected && !MainActivity.isOfflineMode) {
                showOfflineMessageDialog(getString(R.string.offline), getString(R.string.dialog_msg_offline), false);
            }
            Intent offlineUploadIntent = new Intent(this, OfflineFileUploaderService.class);
            Intent uploadIntent = new Intent(this, FileUploaderService.class);
            if (!isConnected) {
                stopService(offlineUploadIntent);
                stopService(uploadIntent);
            } else {
                // Coming back online outside offline mode drops the earlier offline authorization,
                // so the next loss asks the user again.
                if (!MainActivity.isOfflineMode) {
                    AppUtils.isOfflineAuthorized = false;
                }

                // The offline uploader receives the box summaries parsed from the stored box JSON
                // of the current user name, under the extra "BOXES".
                offlineUploadIntent.putExtra("BOXES", IdgardPrasingUtil.parseBoxesSummary(BoxDataManager.getInstance(this).getBoxJson(UserPreference.getInstance(this).getUserName())));
                startService(offlineUploadIntent);
                // startService returns null when the service cannot be found; in that case the
                // start is repeated with the foreground-start action, and any exception from that
                // retry is dropped.
                if (startService(uploadIntent) == null) {
                    try {
                        uploadIntent.setAction("de.idgard.android.boxes.service.action_start_foreground");
                        startService(uploadIntent);
                    } catch (Exception ignored) {
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats a missing active network as disconnected and hands the result to onNetworkChange.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                onNetworkChange(isConnected);
            }
        }
    }

    public void showProgressDialog(String msg) {
        showProgressDialog(msg, false);
    }

    public void showProgressDialog(Context context, String msg) {
        showProgressDialog(context, msg, false);
    }

    public boolean isProgressDialogVisible() {
        return pd != null && pd.isShowing();
    }

    /**
     * The context must be a MainActivity because of the cast; any other context throws
     * ClassCastException. The cancelable argument is applied last in both branches.
     */
    public void showProgressDialog(Context context, String msg, boolean cancelable) {
        if (TextUtils.isEmpty(msg)) {
            pd = ProcessDialog.show((MainActivity) context, null,
                    getString(R.string.please_wait));
            pd.setCancelable(false);
        } else {
            pd = ProcessDialog.show((MainActivity) context, null, msg);
        }
        pd.setCancelable(cancelable);
    }

    public void showProgressDialog(String msg, boolean cancelable) {
        if (TextUtils.isEmpty(msg)) {
            pd = ProcessDialog.show(this, null,
                    getString(R.string.please_wait));
            pd.setCancelable(false);
        } else {
            pd = ProcessDialog.show(this, null, msg);
        }
        pd.setCancelable(cancelable);
    }

    public void showProgressDialog(int res, boolean cancelable) {
        showProgressDialog(getString(res), cancelable);
    }

    public void showProgressDialog(int res) {
        showProgressDialog(getString(res));
    }

    public void dismissProgressDialog() {
        try {
            if (pd != null) {
                pd.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes forceLogout as true so that an existing offline authorization cannot suppress the
     * dialog; the online upload service is stopped even in offline mode.
     */
    public void showSessionExpiredDialog() {
        if (!MainActivity.isOfflineMode) {
            showOfflineMessageDialog(getString(R.string.dialog_title_session), getString(R.string.dialog_title_session), true);
        }
        try {
            stopService(new Intent(this, FileUploaderService.class));
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns early while the dialog is already showing. Without forceLogout, an
     * offline-authorized session skips the dialog entirely. The dialog cannot be cancelled, so the
     * user must choose exit or, where offered, staying offline.
     */
    public void showOfflineMessageDialog(String title, String completeMessage, boolean forceLogout) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (AppUtils.isOfflineAuthorized && !forceLogout) {
            refresh();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(title);
        builder.setCancelable(false);
        // The stay-offline button exists only when AppUtils.isOfflineMode reports that offline
        // mode is available; otherwise exit is the only choice.
        if (AppUtils.isOfflineMode(this)) {
            builder.setMessage(getString(R.string.dialog_msg_start_offline_mode));
            builder.setPositiveButton(getString(R.string.dialog_btn_stayoffline), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppPref pref = AppPref.get(BaseActivity.this);
                    // The stored offline key is passed to IDS.doIdd with AppUtils.getIk. An empty
                    // result or the fixed constant grants offline access without a prompt; any
                    // other result opens the offline password dialog fragment instead.
                    String key = pref.getStringPreference(BaseActivity.this.getString(R.string.key_offline), null);
                    IDS ids = new IDS();
                    String offlinePassword = ids.doIdd(AppUtils.getIk(BaseActivity.this), key);
                    if (TextUtils.isEmpty(offlinePassword) || offlinePassword.equals("a#W%lv2t9,x6dd!9")) {
                        AppUtils.isOfflineAuthorized = true;
                        dialog.dismiss();
                    } else {
                        OfflineLoginPasswordDialogFragment frag = new OfflineLoginPasswordDialogFragment();
                        frag.show(BaseActivity.this.getSupportFragmentManager(), "OfflinePWFrag");
                    }
                }
            });
        }
        builder.setNegativeButton(getString(R.string.dialog_btn_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exit always logs out through AppUtils.logout.
                AppUtils.logout(BaseActivity.this);
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language comes from the application context. From Android N on, the base context is
        // wrapped so that resources use that language; older versions get the context unchanged.
        String language = AppUtils.getDefaultLanguage(App.getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.attachBaseContext(LanguageContextWrapper.wrap(newBase, language));
        } else
            super.attachBaseContext(newBase);
    }

    private void refresh() {
    }
}
