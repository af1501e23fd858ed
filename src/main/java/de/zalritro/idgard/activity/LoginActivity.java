/*
 * Runs the login screen. onCreate first turns the stored user setting, or the user's own storage
 * preferences, into a server security level and caching and offline flags, and wipes local data
 * when high security is on. It then either resumes a stored session through the static
 * loginHandler or shows the login form. A submitted form goes through startLogin,
 * checkForCertificate, an optional background fingerprint check and performLogin, whose callback
 * reads the status code and cookies, stores an IDGardCookieDTO and hands off to loginHandler.
 * Status 103 opens the two-step dialog, which calls performLogin again with the entered code.
 */
package de.zalritro.idgard.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dialog.OfflineLoginPasswordDialogFragment;
import de.zalritro.idgard.dto.IDGardCookieDTO;
import de.zalritro.idgard.dto.LoginCredential;
import de.zalritro.idgard.dto.LoginResponse;
import de.zalritro.idgard.dto.SettingTypes;
import de.zalritro.idgard.dto.UserSettingDTO;
import de.zalritro.idgard.encryption.IDS;
import de.zalritro.idgard.preference.UserPreference;
import de.zalritro.idgard.transporter.Payload;
import de.zalritro.idgard.transporter.httputils.SSLTest;
import de.zalritro.idgard.utils.AppDefaults;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.BoxesLoginHandler;
import de.zalritro.idgard.utils.FileHandler;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.utils.LoginHandler;
import de.zalritro.idgard.utils.UploadFileDataManager;

import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements TextView.OnEditorActionListener {

    /**
     * Replaced on every onCreate by a BoxesLoginHandler built from the stored cookie. The resume,
     * offline and successful-login paths all hand control to it before finishing this activity.
     */
    public static LoginHandler loginHandler;

    private Button btnLogin;

    private EditText etPassword;

    private EditText etUserName;

    /**
     * Generated once per activity instance, so the first login request and any two-step retry send
     * the same token. It is also stored as the cross-site prevention value of the saved cookie.
     */
    String clientToken = AppUtils.generateClientToken();

    private TextView tvLoginWithDiffUser;

    private TextView tvOfflineMode;

    private TextView tvForgotPassword;

    private TextView tvDataPrivacyLink;

    private TextView tvAppVersion;

    private TextView tvGoToPlayStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // hide the action bar from login activity
        getSupportActionBar().hide();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // With a stored user setting, the three storage modes are derived and written through one
        // editor that is applied at the end. Without one, only the static security level decides
        // whether high security applies.
        UserSettingDTO userSettingDTO = AppPref.getuserSetting(this);
        if (userSettingDTO != null) {//if it is not null
            SharedPreferences.Editor editor = AppPref.getDefaultSP(this).edit();

            // When the setting is applied, its values take priority over the user's own preference
            // keys.
            if (userSettingDTO.isApply()) {//if applied
                boolean isAutomaticCertCheck = userSettingDTO.isVerifyServerCertificate();
                // Only a true value is written, so a setting with verification off leaves whatever
                // certificate-check preference was already stored.
                if (isAutomaticCertCheck) {//if true
                    editor.putBoolean(getString(R.string.key_check_certificate), isAutomaticCertCheck);

                }
                // NO_LOCAL maps to high security with caching and offline off, REMOTE_ENC to
                // medium with caching on and offline off, and AVAIL_OFFLINE to low with both on.
                // Any other value leaves the level and both flags unchanged.
                if (userSettingDTO.isChangeStorageOpt()) {//true
                    String storageOption = userSettingDTO.getStorageOption();
                    if (storageOption.equals(SettingTypes.NO_LOCAL.name())) {
                        AppDefaults.high_security = true;//set high security
                        AppUtils.setCachingFalse(this);
                        AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_HIGH;
                        editor.putBoolean(getString(R.string.key_caching), false);
                        editor.putBoolean(getString(R.string.key_offline_mode), false);
                    } else if (storageOption.equals(SettingTypes.REMOTE_ENC.name())) {
                        AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_MEDIUM;
                        editor.putBoolean(getString(R.string.key_caching), true);
                        editor.putBoolean(getString(R.string.key_offline_mode), false);

                    } else if (storageOption.equals(SettingTypes.AVAIL_OFFLINE.name())) {
                        AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_LOW;
                        editor.putBoolean(getString(R.string.key_caching), true);
                        editor.putBoolean(getString(R.string.key_offline_mode), true);

                    }
                } else {//if false
                    // The user's own choices decide here. No-local storage wins over remote
                    // encryption, and with neither selected the level falls to low with caching
                    // and offline enabled.
                    boolean isNoLocalStorageSelected = AppPref.getDefaultSP(this).getBoolean(getString(R.string.key_no_local_storage), false);
                    boolean isRemoteEncSelected = AppPref.getDefaultSP(this).getBoolean(getString(R.string.key_remote_encryption), false);
                    if (isNoLocalStorageSelected) {// Keep the data only on the server and encrypted
                        AppDefaults.high_security = true;
                        AppUtils.setCachingFalse(this);
                        AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_HIGH;
                        editor.putBoolean(getString(R.string.key_caching), false);
                        editor.putBoolean(getString(R.string.key_offline_mode), false);
                    } else if (isRemoteEncSelected) {  //Separate encrypted data
                        AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_MEDIUM;
                        editor.putBoolean(getString(R.string.key_caching), true);
                        editor.putBoolean(getString(R.string.key_offline_mode), false);
                    } else { //Cache data on the mobile device
                        AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_LOW;
                        editor.putBoolean(getString(R.string.key_caching), true);
                        editor.putBoolean(getString(R.string.key_offline_mode), true);
                    }
                }
            } else {//if not applied
                // Same mapping as the branch above. No-local storage is checked first, so if both
                // keys are true the high level is chosen.
                boolean isNoLocalStorageSelected = AppPref.getDefaultSP(this).getBoolean(getString(R.string.key_no_local_storage), false);
                boolean isRemoteEncSelected = AppPref.getDefaultSP(this).getBoolean(getString(R.string.key_remote_encryption), false);
                if (isNoLocalStorageSelected) {// Keep the data only on the server and encrypted
                    AppDefaults.high_security = true;
                    AppUtils.setCachingFalse(this);
                    AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_HIGH;
                    editor.putBoolean(getString(R.string.key_caching), false);
                    editor.putBoolean(getString(R.string.key_offline_mode), false);
                } else if (isRemoteEncSelected) {  //Separate encrypted data
                    AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_MEDIUM;
                    editor.putBoolean(getString(R.string.key_caching), true);
                    editor.putBoolean(getString(R.string.key_offline_mode), false);
                } else { //Cache data on the mobile device
                    AppUtils.SERVER_SECURITY_LEVEL = AppUtils.SECURITY_LEVEL_LOW;
                    editor.putBoolean(getString(R.string.key_caching), true);
                    editor.putBoolean(getString(R.string.key_offline_mode), true);
                }
            }
            //reset data and storage settings after an app update
            updateDataAndStorageSettings(AppPref.getDefaultSP(this), editor);
            // Applied after updateDataAndStorageSettings so its resets go out in the same batch as
            // the storage flags.
            editor.apply();

        } else {
            // With no stored setting, nothing is written to preferences; only the static level can
            // switch on high security and disable caching.
            if (AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_HIGH) {

                AppDefaults.high_security = true;
                AppUtils.setCachingFalse(this);

            }
        }

        // Defaults to true. When it is off, the stored cookie is dropped, so the session check
        // below fails and the form is shown.
        boolean alwaysLoggedIn = AppPref.getDefaultSP(this).getBoolean(getString(R.string.key_always_logged_in), true);
        if (!alwaysLoggedIn) {//if not logged_in always
            AppPref.get(this).saveIDGardCookieDTO(null);
        }

        // Because the cookie and user preferences are wiped here, a high-security start never
        // resumes a stored session and the username field starts empty. Exceptions are caught so
        // the login form still opens.
        if (AppDefaults.high_security) {// if its true do a neccessary cleanup, as we are showing the login page
            LogUtils.LOGE("TRAP_____-------_____", "WRONG");
            try {
                AppPref.get(this).saveIDGardCookieDTO(null);
                FileHandler.getInstance().deleteAllFiles(this);
                FileHandler.getInstance().deleteTempFiles(this);
                BoxDataManager.getInstance(this).clearAllData();
                AppPref.get(this).clearStringPref(null);
                UserPreference.getInstance(this).clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Read after the cleanups above so it reflects any cookie they removed.
        final IDGardCookieDTO idGardCookieDTO = AppPref.get(this).getIDGardCookie();
        loginHandler = new BoxesLoginHandler(idGardCookieDTO);
        // A session is resumed only when both the server token and the session id are non-empty;
        // any other cookie state falls through to the form.
        if (idGardCookieDTO != null && !TextUtils.isEmpty(idGardCookieDTO.getIdgardId()) && !TextUtils.isEmpty(idGardCookieDTO.getJsessionId())) {
            //a stored session exists, continue without showing the login form
            loginHandler.handleLogin(this, idGardCookieDTO, getIntent());
            finish();
        } else {
            this.etUserName = findViewById(R.id.et_user_name);
            this.etPassword = findViewById(R.id.et_password);
            this.btnLogin = findViewById(R.id.btn_login);
            this.tvForgotPassword = findViewById(R.id.tv_forgot_password);
            this.tvLoginWithDiffUser = findViewById(R.id.txt_login_with_deifferent_user);
            tvOfflineMode = findViewById(R.id.txt_offline_mode);

            tvDataPrivacyLink = findViewById(R.id.tv_idgard_data_privacy);
            tvAppVersion = findViewById(R.id.tv_app_version);
            tvAppVersion.setText(AppUtils.getAppAndVersionName());
            tvGoToPlayStore = findViewById(R.id.tv_go_to_play_store);

            // Both fields route the keyboard's enter or go action to onEditorAction, which submits
            // like the button does.
            this.etUserName.setOnEditorActionListener(this);
            this.etPassword.setOnEditorActionListener(this);
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    startLogin();
                }
            });
            tvLoginWithDiffUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The wipe in loginWithDiffUser runs only after the user confirms the warning.
                    AppUtils.showWarningMessage(LoginActivity.this, tvLoginWithDiffUser, new AppUtils.iAppUtilsSyncOperationCallback() {
                        @Override
                        public void performSyncOperation(final Object object) {
                            loginWithDiffUser(view);
                        }
                    });
                }
            });

            findViewById(R.id.tv_forgot_password).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Intent intent = new Intent();
                    // The host is filled into a placeholder of the URL resource. A device with no
                    // browser only logs the exception.
                    intent.setData(Uri.parse(getString(R.string.forgot_password_url, "portal.example")));
                    intent.setAction(Intent.ACTION_VIEW);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            });

            tvOfflineMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The stored offline preference is passed with the app key to IDS.doIdd, and
                    // the result is compared with a fixed string. Any other result opens the
                    // offline password dialog; a match goes straight into offline mode.
                    String saveOffPref = AppPref.get(LoginActivity.this).getStringPreference(LoginActivity.this.getString(R.string.key_offline),null);
                    boolean isOffChanged = ! new IDS().doIdd(AppUtils.getIk(LoginActivity.this)
                    , saveOffPref)
                                .equals("a#W%lv2t9,x6dd!9");
                    if (  isOffChanged) {
                        OfflineLoginPasswordDialogFragment fragment = new OfflineLoginPasswordDialogFragment();
                        fragment.show(LoginActivity.this.getSupportFragmentManager(), "OfflinePWFrag");
                    } else {
                        // Reuses the launching intent so its extras are kept, adds the offline
                        // flag, and passes a null cookie to the handler.
                        Intent dashPlusIntent = getIntent();
                        dashPlusIntent.putExtra("IS_OFFLINE_MODE", true);
                        loginHandler.handleLogin(LoginActivity.this, null, dashPlusIntent);
                        LoginActivity.this.finish();

                    }
                }
            });


            // setLoginMode shows the offline link whenever a username is stored; the stricter
            // check below runs afterwards and overrides that visibility.
            setLoginMode();

            SharedPreferences sharedPref ;
            sharedPref = AppPref.getDefaultSP(getApplicationContext());


            String intentAction = getIntent().getAction();
            LogUtils.LOGI(getCallingPackage(),""+intentAction);
            boolean isCacheOfflineSet = sharedPref.getBoolean(getString(R.string.key_offline_mode), false);
            boolean isOfflinePasswordSet = !TextUtils.isEmpty(AppPref.get(this).getStringPreference(getString(R.string.key_offline), null));
            boolean isUserNameSet = !TextUtils.isEmpty(UserPreference.getInstance(this).getUserName());
            // Launches through ACTION_VIEW count as link opens; a null action counts as none.
            boolean isIntentAvailavble = (intentAction != null?intentAction.equals(Intent.ACTION_VIEW):false);
            // All four conditions must hold. For example, offline mode on, an offline password
            // saved and a username stored, opened from the launcher, shows the link; the same
            // state reached through a VIEW intent hides it.
            if (isCacheOfflineSet  && isOfflinePasswordSet && isUserNameSet  &&
                    !isIntentAvailavble ) {
                tvOfflineMode.setVisibility(View.VISIBLE);

            } else {
                tvOfflineMode.setVisibility(View.GONE);
            }
            tvDataPrivacyLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)));
                    startActivity(intent);
                }
            });

            tvGoToPlayStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Tries the store app's market scheme first and falls back to the web
                        // listing when no activity handles it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "de.zalritro.idgard.lite")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "de.zalritro.idgard.lite")));
                    }
                }
            });
        }

    }

    /**
     * Runs only when the app was installed as an update. It turns off the sync-at-app-start and
     * delete-after-logout options if they were on; values that are already off are left untouched.
     * Writes go only to the caller's editor, which the caller applies afterwards.
     */
    private void updateDataAndStorageSettings(SharedPreferences defaultSP, SharedPreferences.Editor editor) {

        boolean isAppUpdate = AppUtils.isAppInstallFromUpdate(this);
        if (isAppUpdate) {
            boolean isSynchAppStart = defaultSP.getBoolean(getString(R.string.key_sync_app_start), false);
            if (isSynchAppStart) {
                editor.putBoolean(getString(R.string.key_sync_app_start), !isSynchAppStart);
            }
            boolean isDeleteDataAfterLogout = defaultSP.getBoolean(getString(R.string.key_delete_data_after_logout), false);
            if (isDeleteDataAfterLogout) {
                editor.putBoolean(getString(R.string.key_delete_data_after_logout), !isDeleteDataAfterLogout);
            }
        }

    }


    @Override
    public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
        // IME_NULL covers the hardware enter key and IME_ACTION_GO the keyboard's go key.
        // Returning true consumes the event so the field does not also handle it.
        if ((actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_GO)) {
            startLogin();
            return true;
        }
        return false;
    }

    /**
     * USer performs login
     */
    private void startLogin() {
        // Both values are trimmed; an empty username or password returns with no message and no
        // request.
        String username = this.etUserName.getText().toString().trim();
        String password = this.etPassword.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            return;
        }

        if (TextUtils.isEmpty(password)) {

            return;
        }

        //check for Matched certificate
        checkForCertificate(username, password);


    }

    /**
     * Performs login responce
     * @param username
     * @param password
     * @param twoStepCode
     */
    private void performLogin(final String username, final String password,
                              final String twoStepCode) {
        // The password field is cleared before the request, so a failed attempt needs the password
        // typed again.
        etPassword.setText(null);
        final LoginCredential loginCredential = new LoginCredential(username, password, clientToken, twoStepCode);
        // Sends the stored JSESSIONID with the credential payload. The callback always dismisses
        // the progress dialog first, whichever status arrives.
        request.doLogin(AppPref.get(this).getJSessionID(), Payload.getLoginPayload(loginCredential))
                .enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(final Call<LoginResponse> call, final Response<LoginResponse> response) {

                dismissProgressDialog();

                //Save login credential
                AppPref.get(LoginActivity.this).saveLoginCredential(loginCredential);

                LoginResponse loginResponse = response.body();
                if (loginResponse != null && loginResponse.getStatusCode() == 101) {

                    // Every Set-Cookie header is joined with a leading ";" and then split on ";".
                    // For example, "MYIDGID=abc; Path=/" gives "", "MYIDGID=abc" and " Path=/",
                    // and the second entry yields "abc". Attributes keep a leading space, so only
                    // the first name=value pair of each header can match.
                    List<String> cookieList = response.headers().toMultimap().get("set-cookie");
                    String cookiesStr = "";
                    if (cookieList != null && cookieList.size() > 0) {
                        for (String c : cookieList) {
                            cookiesStr += ";" + c;
                        }
                    }
                    String[] cookieListStr = cookiesStr.split(";");

                    String myidgid = "";
                    String jSessionID = "";
                    if (cookieListStr != null && cookieListStr.length > 0) {
                        for (String str : cookieListStr) {
                            if (str.startsWith("MYIDGID")) {
                                // The split keeps empty fields, so "MYIDGID=" gives an empty value
                                // rather than failing. "MYIDGID=a=b" gives "a".
                                myidgid = str.split("=", -1)[1];
                            } else if (str.startsWith("JSESSIONID")) {
                                jSessionID = str.split("=", -1)[1];
                            }
                        }
                    }

                    // In this branch the session id comes from the response body, not from the
                    // parsed cookie.
                    IDGardCookieDTO idGardCookieDTO = new IDGardCookieDTO();
                    idGardCookieDTO.setIdgardId(loginResponse.getServerToken());
                    idGardCookieDTO.setJsessionId(loginResponse.getSessionId());
                    idGardCookieDTO.setUsername(username);
                    idGardCookieDTO.setCrossSitePrevention(clientToken);

                    //If myidgid cookie is not available, then use the previously stored myidgid cookie (if any):
                    if (!TextUtils.isEmpty(myidgid)) {
                        idGardCookieDTO.setMyidgid(myidgid);
                    } else if (AppPref.get(LoginActivity.this).getIDGardCookie() != null
                            && AppPref.get(LoginActivity.this).getIDGardCookie().getMyidgid() != null) {
                        idGardCookieDTO.setMyidgid(AppPref.get(LoginActivity.this).getIDGardCookie().getMyidgid());
                    }


                    // Stores the numeric uid as a string, alongside the username later used by
                    // setLoginMode to lock the username field.
                    UserPreference.getInstance(LoginActivity.this).saveUserId(loginResponse.getUid() + "");
                    UserPreference.getInstance(LoginActivity.this).saveUserName(username);
                    AppPref.get(LoginActivity.this).saveJSessionID(loginResponse.getSessionId());
                    AppPref.get(LoginActivity.this).saveUsername(idGardCookieDTO.getUsername());
                    AppPref.get(LoginActivity.this).saveIDGardCookieDTO(idGardCookieDTO);
                    //Set the First time login flag as false
                    AppPref.get(LoginActivity.this).setFirstTimeLogin(false);

                    // Hands off only after the cookie and session id are saved, then finishes so
                    // back does not return to the form.
                    loginHandler.handleLogin(LoginActivity.this, idGardCookieDTO, getIntent());
                    finish();

                } else if (loginResponse != null && loginResponse.getStatusCode() == 103) {  // process 2-Step verification

                    //Save the JSESSIONID, MYIDGID cookie
                    try {
                        // Parsing is wrapped so that a failure here still shows the two-step
                        // dialog below.
                        List<String> cookieList = response.headers().toMultimap().get("set-cookie");
                        String cookiesStr = "";
                        if (cookieList != null && cookieList.size() > 0) {
                            for (String c : cookieList) {
                                cookiesStr += ";" + c;
                            }
                        }
                        String[] cookieListStr = cookiesStr.split(";");

                        String myidgid = "";
                        String jSessionID = "";
                        if (cookieListStr != null && cookieListStr.length > 0) {
                            for (String str : cookieListStr) {
                                if (str.startsWith("MYIDGID")) {
                                    myidgid = str.split("=", -1)[1];
                                } else if (str.startsWith("JSESSIONID")) {
                                    jSessionID = str.split("=", -1)[1];
                                }
                            }
                        }


                        // A 103 response without a JSESSIONID cookie keeps the session id saved
                        // earlier, so the two-step retry continues the same server session.
                        if(jSessionID == null || jSessionID.length() == 0){
                            //JSESSIONID is not present in the response cookie. Use the JSESSIONID received before
                            jSessionID =  AppPref.get(LoginActivity.this).getJSessionID();
                        }

                        IDGardCookieDTO idGardCookieDTO = new IDGardCookieDTO();
                        idGardCookieDTO.setIdgardId(loginResponse.getServerToken());
                        idGardCookieDTO.setJsessionId(jSessionID);
                        idGardCookieDTO.setUsername(username);
                        idGardCookieDTO.setCrossSitePrevention(clientToken);
                        // Unlike the success branch, this stores an empty MYIDGID rather than
                        // keeping the previously saved one.
                        idGardCookieDTO.setMyidgid(myidgid);

                        AppPref.get(LoginActivity.this).saveIDGardCookieDTO(idGardCookieDTO);
                        AppPref.get(LoginActivity.this).saveJSessionID(idGardCookieDTO.getJsessionId());

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    show2StepVerificationLoginDialog(username, password);

                } else if (loginResponse != null && loginResponse.getStatusCode() == 106) {
                    // Statuses 106 and 104 show their message and wipe all local user data,
                    // returning the form to an editable username.
                    showError(getString(R.string.err_blocked_login));
                    loginWithDiffUser(null);
                } else if (loginResponse != null && loginResponse.getStatusCode() == 104) {
                    showError(getString(R.string.err_deactivated));
                    loginWithDiffUser(null);
                } else if (loginResponse != null && loginResponse.getStatusCode() == 107) {
                    // Status 107 wipes local data, then offers a dialog whose OK opens the
                    // password change page for the host.
                    loginWithDiffUser(null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.AlertDialogTheme)
                            .setMessage(Html.fromHtml(getString(R.string.err_reset_password)))
                            .setPositiveButton(getString(R.string.commons_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(String.format(getString(R.string.password_change_url), "portal.example")));
                                    startActivity(intent);
                                }
                            });
                    builder.show();
                } else if (loginResponse != null && loginResponse.getStatusCode() == 102) {
                    // Only 102 gets a wrong-credentials message. A null body or any other status
                    // just leaves the form with the progress dialog dismissed.
                    showError(getString(R.string.wrong_credentials));
                }
            }

            @Override
            public void onFailure(final Call<LoginResponse> call, final Throwable t) {
                // Transport failures, including no response, end here with a connection error.
                dismissProgressDialog();
                showError(getString(R.string.server_connection_failed));
            }
        });
    }

    /**
     * Request user for SMS time code
     * @param username
     * @param password
     */
    private void show2StepVerificationLoginDialog(final String username, final String password) {

        // Builds the code prompt in code: a numeric single-line field above a resend button,
        // inside a padded vertical layout.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this, R.style.AlertDialogTheme);
        alertDialog.setTitle(getString(R.string.login_card));

        final EditText input = new EditText(LoginActivity.this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        Button button = new Button(LoginActivity.this);
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background so the plain Button looks like a borderless
        // link.
        getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        button.setBackgroundResource(outValue.resourceId);

        button.setText(getString(R.string.resend_sms));
        button.setAllCaps(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resend result is ignored on both success and failure, so the user gets no
                // feedback either way.
                request.resendSMSPasscode().enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }
                });
            }
        });

        LinearLayout linearLayout = new LinearLayout(LoginActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(20, 10, 20, 10);
        linearLayout.addView(input);
        linearLayout.addView(button);
        alertDialog.setView(linearLayout);

        alertDialog.setPositiveButton(getString(R.string.commons_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The code is sent untrimmed. The progress dialog is shown again because
                        // performLogin's callback dismisses it.
                        String twoStepCode = input.getText().toString();
                        showProgressDialog(null);
                        performLogin(username, password, twoStepCode);
                    }
                });

        alertDialog.setNegativeButton(getString(R.string.commons_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel drops the partial cookie stored by the 103 branch, so a later
                        // start does not treat it as a session.
                        AppPref.get(LoginActivity.this).saveIDGardCookieDTO(null);
                    }
                });

        Dialog dialog = alertDialog.create();
        // Only touches outside are blocked; the dialog still closes through its buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Verify and login, optionally checking the server certificate fingerprint first
     * @param username
     * @param password
     */
    private void checkForCertificate(final String username, final String password) {

        // Defaults to true, so the fingerprint check runs unless the preference was stored as
        // false.
        boolean isCheckCertificate = AppPref.getDefaultSP(this).getBoolean(getString(R.string.key_check_certificate), true);
        // Offline devices never reach the server. The dialog's OK opens the wireless settings
        // screen; cancel only closes it.
        if (AppUtils.isOnline(this)) {
            showProgressDialog(null);
            if (isCheckCertificate) {
                new CheckCertificateAndLogin(this, username, password).execute();
            } else {
                performLogin(username, password, "");
            }
        } else {
            dismissProgressDialog();
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setMessage(getString(R.string.dialog_msg_no_internet_connection))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.commons_ok), new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int id) {
                            final Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(i);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.commons_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Show error message
     * @param message
     */
    private void showError(final String message) {
        // The true flag is passed through to AppUtils.showSnack for every error on this screen.
        AppUtils.showSnack(this, message, true);
    }


    /**
     * Clear all and allow new user to login to the app
     * @param view
     */
    public void loginWithDiffUser(View view) {

        // Wipes every local store, including the whole default shared preferences, so storage and
        // security choices are lost too.
        FileHandler.getInstance().deleteTempFiles(this);
        FileHandler.getInstance().deleteAllFiles(this);
        BoxDataManager.getInstance(this).clearAllData();
        AppPref.get(this).clearStringPref(null);
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
        UserPreference.getInstance(this).clear();
        try {
            // A JSON failure while emptying the upload list is only logged; the following clear
            // still runs.
            UploadFileDataManager.getInstance(this).deleteAllFromUploadList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UploadFileDataManager.getInstance(this).clearAllData();

        // Refreshes the form: with the stored username now gone, the field becomes editable and
        // the extra links hide.
        setLoginMode();

    }
    /**
     * Set login mode
     */
    private void setLoginMode() {
        // A stored username locks the field to that user and shows the switch-user and offline
        // links. Otherwise the field is editable and any typed password is cleared.
        String userName = UserPreference.getInstance(this).getUserName();
        etUserName.setText(userName);
        if (!TextUtils.isEmpty(userName)) {
            tvLoginWithDiffUser.setVisibility(View.VISIBLE);
            tvOfflineMode.setVisibility(View.VISIBLE);
            etUserName.setEnabled(false);
        } else {
            tvLoginWithDiffUser.setVisibility(View.GONE);
            tvOfflineMode.setVisibility(View.GONE);
            etUserName.setEnabled(true);
            etPassword.setText("");
        }
    }


    /**
     * Runs the fingerprint check off the main thread and continues the login on the main thread in
     * onPostExecute.
     */
    class CheckCertificateAndLogin extends AsyncTask<Void, Void, Boolean> {
        private String userName;
        private String password;

        public CheckCertificateAndLogin(Context context, String username, String password) {
            this.userName = username;
            this.password = password;
            this.context = context;
        }

        private Context context;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays null when the check throws, which onPostExecute treats as a failed operation
            // rather than a mismatch.
            Boolean isMatchCert = null;
            try {
                LogUtils.LOGE(getClass().getName(), "checking certificte");

                // Compares the fingerprint of the certificate presented by the login endpoint
                // using the activity context passed in.
                isMatchCert = SSLTest.matchFingerprint(context, "https://portal.example/webapp/rest/login");
            } catch (Exception ex) {
                ex.printStackTrace();
                dismissProgressDialog();

            }
            return isMatchCert;
        }

        @Override
        protected void onPostExecute(Boolean isMatchedCert) {
            super.onPostExecute(isMatchedCert);
            // Null shows a generic failure, true continues to performLogin with an empty two-step
            // code, and false shows the certificate error dialog without sending credentials.
            if(isMatchedCert == null){
                dismissProgressDialog();
                showError(getString(R.string.toast_operation_failed));
            }else if (isMatchedCert) {
                performLogin(userName, password, "");
            } else {
                dismissProgressDialog();
                new AlertDialog.Builder(LoginActivity.this, R.style.AlertDialogTheme)
                        .setMessage(getString(R.string.cert_error))
                        .setNeutralButton(getString(R.string.commons_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }


}
