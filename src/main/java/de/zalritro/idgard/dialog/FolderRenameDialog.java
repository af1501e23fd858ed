/*
 * Reuses the create/rename folder layout to rename the one node passed in the "FILE" argument. It
 * relabels the title, button and hint, fills in the current name and preselects the part to
 * replace. On confirm it trims the text and passes it with the node id to the FileFragment tagged
 * "BOX", then closes. Unlike the create dialog, empty or whitespace-only text disables the button.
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
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.fragment.FileFragment;
import de.zalritro.idgard.utils.AppUtils;

public class FolderRenameDialog extends DialogFragment {

    private EditText etFolderName;
    private Button btnCreateFolder;
    private Button btnCloseDialog;
    private TextView tvDialogTitle;
    private InputMethodManager immKeyboard;
    String parentID;
    private FileDTO file;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        immKeyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Required: onCreateView reads the name, folder flag and node id from this object.
        file = (FileDTO) getArguments().getSerializable("FILE");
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
        btnCreateFolder.setText(getString(R.string.commons_rename));
        etFolderName.setHint(getString(R.string.commons_rename));
        etFolderName.setText(file.getName());
        tvDialogTitle.setText(R.string.commons_rename);
        // For files only the base name is selected, so typing keeps the extension; for
        // "report.pdf" the selection is 0 to 6, covering "report". With no dot, lastIndexOf gives
        // -1, setSelection throws, and the catch selects everything.
        if (!file.isFolder()) {
            try {
                etFolderName.setSelection(0, file.getName().lastIndexOf("."));
            } catch (Exception e) {
                etFolderName.selectAll();
            }
        } else
            etFolderName.selectAll();

        immKeyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        btnCreateFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                immKeyboard.hideSoftInputFromWindow(etFolderName.getWindowToken(), 0);
                // The button is only enabled for valid, non-blank text, and trimming removes
                // surrounding spaces before the rename.
                String s = etFolderName.getText().toString();
                String nodeID = file.getNodeId();
                renameFolder(s.trim(), nodeID);
                dismiss();
            }
        });

        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                immKeyboard.hideSoftInputFromWindow(etFolderName.getWindowToken(), 0);
                dismiss();
            }
        });

        etFolderName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike creation, there is no default name to fall back on, so empty or blank
                // text disables the button as well.
                if (TextUtils.isEmpty(s.toString()) || TextUtils.isEmpty(s.toString().trim())
                        || !AppUtils.validateName(s.toString())) {
                    btnCreateFolder.setEnabled(false);
                } else btnCreateFolder.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etFolderName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes Done even while the button is disabled, so invalid text
                // neither renames nor triggers the editor's default Done handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (btnCreateFolder.isEnabled()) btnCreateFolder.performClick();
                    return true;
                }
                return false;
            }
        });
        // Touches outside the dialog no longer dismiss it.
        getDialog().setCanceledOnTouchOutside(false);
        return createFolderView;
    }

    /**
     * Failures such as a missing "BOX" fragment are printed and swallowed; the click handler still
     * dismisses the dialog.
     */
    private void renameFolder(String s, String nodeID) {
        try {
            FileFragment fragBox = (FileFragment) getFragmentManager().findFragmentByTag("BOX");
            fragBox.renameFolder(file, s, nodeID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
