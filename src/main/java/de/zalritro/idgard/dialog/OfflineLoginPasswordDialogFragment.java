/*
 * Asks for the offline password and compares it with the stored one, which is decrypted with the
 * key from AppUtils.getIk. onAttach records whether the host is the login screen or the main
 * screen, and that decides what a match does. From login it marks the activity's intent as offline
 * mode, hands it to LoginActivity.loginHandler and finishes the activity. From the main screen it
 * sets AppUtils.isOfflineAuthorized and closes. The user cannot cancel the dialog, and its close
 * button works only from login.
 */
package de.zalritro.idgard.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.LoginActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.encryption.IDS;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;

/**
 * A dialog, which acquire password for the offline module.
 * <p/>
 */
public class OfflineLoginPasswordDialogFragment extends DialogFragment {

    private Activity activity;
    private boolean isFromLogin;
    private Button btnCloseDialog;
    private Button btnLoginOffline;
    private EditText etOfflinePW;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is neither class leaves isFromLogin at its default false, so it behaves as
        // the main screen.
        activity = (Activity) context;

        if (activity instanceof MainActivity) {
            isFromLogin = false;
        } else if (activity instanceof LoginActivity) {
            isFromLogin = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);  // disable user from dismissing the dialog
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_offline_login_password, container);

        etOfflinePW = view.findViewById(R.id.et_offline_password);
        btnLoginOffline = view.findViewById(R.id.btn_login_offline);
        btnCloseDialog = view.findViewById(R.id.btn_close_dialog);

        // Listener to handle offline login
        btnLoginOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String realPassword;
                // The stored value is read with a null default and decrypted on every click,
                // before the input is checked.
                IDS decryptClass = new IDS();

                // Decrypt the stored offline password with the Ik key
                realPassword = decryptClass.doIdd(AppUtils.getIk(getActivity()),
                        AppPref.get(activity).getStringPreference(getString(R.string.key_offline), null));

                // Empty input only shows an error message
                etOfflinePW.setError(null);
                if (TextUtils.isEmpty(etOfflinePW.getText().toString())) {

                    etOfflinePW.setError(getActivity().getString(R.string.err_enter_password_for_offline_mode));
                    return;
                } else if (realPassword.equals(etOfflinePW.getText().toString())) {

                    // From login the dialog closes only when loginHandler is set; otherwise it
                    // stays open, yet isOfflineAuthorized is still set below.
                    if (isFromLogin) {

                        Intent intent = activity.getIntent();
                        intent.putExtra("IS_OFFLINE_MODE", true);
                        // Trigger LoginHandler Handler to login.
                        if (LoginActivity.loginHandler != null) {
                            LoginActivity.loginHandler.handleLogin(activity, null, intent);
                            getActivity().finish();
                            dismiss();
                        }

                    } else {
                        AppUtils.isOfflineAuthorized = true;
                        dismiss();
                    }

                    // Runs on both paths after a match, so the login path also leaves the flag
                    // true.
                    AppUtils.isOfflineAuthorized = true;
                } else {
                    // A wrong password keeps the dialog open with an error on the field; no count
                    // of attempts is kept.
                    etOfflinePW.setError(getActivity().getString(R.string.err_enter_correct_password));
                }
            }
        });

        // Listener to close the dialog, only when opened from the login
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the main screen this button does nothing; with setCancelable(false) the
                // dialog there closes only after a correct password.
                if (isFromLogin) {
                    OfflineLoginPasswordDialogFragment.this.dismiss();
                }
            }
        });
        return view;
    }
}
