package de.zalritro.idgard.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.encryption.IES;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;

/**
 * A dialog for the logic to enter password for offline browsing of file
 * <p/>
 */
public class OfflinePasswordDialog extends DialogFragment {

    /**
     * current activity
     */
    private Activity activity;

    /**
     * Button to close the dialog
     */
    private Button btnCloseDialog;

    /**
     * Button to proceed with the encryption
     */
    private Button btnOk;

    /**
     * Model for the password edit field.
     */
    private EditText etPassword;

    /**
     * Model for the re-enter password edit field.
     */
    private EditText etReEnterPassword;

    /**
     * Global object for the input keyboard
     */
    private InputMethodManager immKeyboard;

    /**
     * Life cycle method
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    /**
     * Life cycle method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(STYLE_NO_TITLE, 0);
        // getActivity() is available here because onAttach has already run.
        immKeyboard = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Only the cancel button or a successful save can close this dialog.
        setCancelable(false); // disable user from dismissing the dialog
        super.onCreate(savedInstanceState);
    }

    /**
     * Life cycle method
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cust_dialog_offline_password, container);

        // Initialize the etPassword so that we can read the data
        etPassword = view.findViewById(R.id.et_password);

        etReEnterPassword = view.findViewById(R.id.et_reenter_password);
        btnOk = view.findViewById(R.id.btn_submit);
        btnCloseDialog = view.findViewById(R.id.btn_cancel);

        // Show the keyboard forcefully
        immKeyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Listen to click event to close the dialog
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the keyboard
                immKeyboard.hideSoftInputFromWindow(etReEnterPassword.getWindowToken(), 0);
                immKeyboard.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                OfflinePasswordDialog.this.dismiss();
            }
        });

        // Pressing Done on the second field acts like pressing OK.
        etReEnterPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnOk.performClick();
                    return true;
                }
                return false;
            }
        });

        // Listen to click event to handle the encryption
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read from the editText
                String password = etPassword.getText().toString();
                String re_enter_password = etReEnterPassword.getText().toString();

                // All the fields are required
                if (TextUtils.isEmpty(password)) {
                    // Each empty field gets its own error. Focus lands on the last one flagged,
                    // unless both are empty.
                    etPassword.requestFocus();
                    etPassword.setError(getActivity().getString(
                            R.string.err_field_cant_empty));

                }
                if (TextUtils.isEmpty(re_enter_password)) {
                    etReEnterPassword.requestFocus();
                    etReEnterPassword.setError(getActivity().getString(
                            R.string.err_field_cant_empty));
                }

                // Requesting user to fill it again
                if (TextUtils.isEmpty(password)
                        && TextUtils.isEmpty(re_enter_password)) {
                    // With both fields empty, focus goes back to the first field, overriding the
                    // focus request above.
                    etPassword.requestFocus();
                }
                // Length is checked only on the first field, and before the match check. For
                // example, "abcd1234" has 8 characters and passes, while "abc1234" has 7 and fails
                // even when both fields match.
                if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(re_enter_password)) {

                    // Password length must not be less than 8.
                    if (password.length() >= 8) {

                        // Perform the logic of password matching and record the password
                        if (password.equals(re_enter_password)) {

                            // Hide the keyboard
                            immKeyboard.hideSoftInputFromWindow(etReEnterPassword.getWindowToken(), 0);
                            // Encrypt the password and store it
                            String encryptedPassword = new IES().doIde(AppUtils.getIk(getActivity()), password);
                            // The value is stored under key_offline.
                            // OfflineLoginPasswordDialogFragment reads that same key and compares
                            // it with the entered password.
                            AppPref.get(activity).savePreference(getString(R.string.key_offline), encryptedPassword);
                            // The dialog closes only after the value is stored. Every error path
                            // keeps it open.
                            OfflinePasswordDialog.this.dismiss();

                        } else {
                            etReEnterPassword.requestFocus();
                            etReEnterPassword.setError(getActivity().getString(
                                    R.string.err_fields_are_not_matched));
                        }

                    } else {
                        etPassword.requestFocus();
                        etPassword.setError(getString(R.string.err_minimum_character_required));

                    }
                }
            }
        });

        return view;
    }
}
