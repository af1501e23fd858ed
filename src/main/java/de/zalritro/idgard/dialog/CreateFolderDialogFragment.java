/*
 * Shows a title-less dialog that asks for a folder name and hands it to the FileFragment
 * registered under the tag "BOX", then closes. While the text is non-empty and fails
 * AppUtils.validateName, the create button is disabled. An empty or whitespace-only entry falls
 * back to the default new-folder string. The keyboard is forced open when the view is built and
 * hidden again by both the create and close paths.
 */
package de.zalritro.idgard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import de.zalritro.idgard.fragment.FileFragment;
import de.zalritro.idgard.utils.AppUtils;

public class CreateFolderDialogFragment extends DialogFragment {

    private EditText etFolderName;
    private Button btnCreateFolder;
    private Button btnCloseDialog;
    private TextView tvDialogTitle;
    /**
     * Fetched in onCreate so it is ready before onCreateView forces the keyboard open.
     */
    private InputMethodManager immKeyboard;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The style has to be set in onCreate, before the dialog itself is built, or the title bar
        // would still appear.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        immKeyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View createFolderView = inflater.inflate(R.layout.dialog_create_rename_folder, container);
        etFolderName = createFolderView.findViewById(R.id.et_folder_name);
        btnCreateFolder = createFolderView.findViewById(R.id.btn_create_folder);
        btnCloseDialog = createFolderView.findViewById(R.id.btn_close_dialog);
        tvDialogTitle = createFolderView.findViewById(R.id.tv_dialog_title);
        tvDialogTitle.setText(R.string.commons_new_folder);

        btnCreateFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String folderName = etFolderName.getText().toString();
                // Checking the trimmed text as well sends whitespace-only input such as "   " to
                // the default name. A name with content, such as " a ", is passed on untrimmed.
                if (!TextUtils.isEmpty(folderName) && !TextUtils.isEmpty(folderName.trim())) {
                    createFolder(folderName);
                    dismiss();
                } else {
                    createFolder(getString(R.string.commons_new_folder));
                    dismiss();
                }
            }
        });

        // A keyboard shown with SHOW_FORCED stays up until it is hidden explicitly, which is why
        // both exits call hideSoftInputFromWindow.
        immKeyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        etFolderName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text keeps the button enabled, because an empty entry still creates a
                // folder with the default name; only non-empty invalid text disables it.
                if (!TextUtils.isEmpty(s.toString()) && !AppUtils.validateName(s.toString()))
                    btnCreateFolder.setEnabled(false);
                else btnCreateFolder.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etFolderName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key runs the same handler as the create button, while it is enabled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (btnCreateFolder.isEnabled()) btnCreateFolder.performClick();
                    return true;
                }
                return false;
            }
        });

        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                immKeyboard.hideSoftInputFromWindow(etFolderName.getWindowToken(), 0);
                dismiss();
            }
        });
        return createFolderView;
    }

    /**
     * If no fragment is tagged "BOX", or it is not a FileFragment, the exception is printed and no
     * folder is made. The caller still dismisses the dialog.
     */
    private void createFolder(String s) {
        immKeyboard.hideSoftInputFromWindow(etFolderName.getWindowToken(), 0);
        try {
            FileFragment fragBox = (FileFragment) getFragmentManager().findFragmentByTag("BOX");
            fragBox.createFolder(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
