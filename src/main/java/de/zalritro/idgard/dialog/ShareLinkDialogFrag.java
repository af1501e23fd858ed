/*
 * Shows a small editor for the text passed in as BOXLINK and, depending on the ACTION argument,
 * saves it as a note in a box or sends it as a chat message. For NOTE it builds a note FileDTO and
 * hands it to the hosting MoveActivity. For CHAT it either queues the message in the box's offline
 * uploads or posts it through IdgardServices, and it closes the dialog and its activity when the
 * post succeeds. Every branch compares ACTION with equals, so that argument must be present.
 */
package de.zalritro.idgard.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.MoveActivity;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.preference.UserPreference;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.LogUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShareLinkDialogFrag extends DialogFragment {

    private Button btnOk, btnCancel;
    private EditText etBoxLink, etLinkTitle;
    private Context context;
    private String boxLink, action, boxId, nodeId;
    private ProgressDialog pd;
    private TextView tvTitle;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // request a window without the title
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // BOX_ID holds the box id, while BOXID holds the node id that a new note is attached to.
        action = getArguments().getString("ACTION");
        boxLink = getArguments().getString("BOXLINK");
        boxId = getArguments().getString("BOX_ID");
        nodeId = getArguments().getString("BOXID");
        super.onCreate(savedInstanceState);

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cust_dialog_send_box_link, container);
        tvTitle = view.findViewById(R.id.tv_title);
        btnOk = view.findViewById(R.id.btn_ok);
        btnCancel = view.findViewById(R.id.btn_cancel);
        etBoxLink = view.findViewById(R.id.et_box_link);
        etLinkTitle = view.findViewById(R.id.et_box_title);
        // An ACTION other than NOTE or CHAT leaves the layout defaults, and the OK button then
        // does nothing.
        if (action.equals("NOTE")) {
            tvTitle.setText(getString(R.string.commons_new_message));
            etBoxLink.setText(boxLink);
            btnOk.setText(getString(R.string.commons_save));
            etLinkTitle.setVisibility(View.VISIBLE);
        } else if (action.equals("CHAT")) {
            tvTitle.setText(getString(R.string.commons_new_message));
            etBoxLink.setText(boxLink);
            btnOk.setText(getString(R.string.hint_message));
            // A chat message has no title field; only the edited text is sent.
            etLinkTitle.setVisibility(View.GONE);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action.equals("NOTE")) {
                    String filename = etLinkTitle.getText().toString();
                    // A blank title falls back to the hint_message string as the note name.
                    if (TextUtils.isEmpty(filename)) {
                        filename = getResources().getString(R.string.hint_message);
                    }
                    FileDTO note = new FileDTO();
                    note.setName(filename);
                    note.setContent(etBoxLink.getText().toString());
                    LogUtils.LOGE(this.getClass().getName(), "nodeId:" + nodeId);
                    note.setNodeId(nodeId);
                    note.setBoxId(boxId);
                    note.setNote(true);

                    // The host must be a MoveActivity, or the cast throws; when the dialog is
                    // detached the note is dropped, but the dialog is still dismissed.
                    if (getActivity() != null) {
                        ((MoveActivity) getActivity()).addNote(note);
                    }
                    dismiss();
                } else if (action.equals("CHAT")) {

                    addChat();

                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * The message is stamped with the current time and the stored user name, and it is marked as
     * the user's own.
     */
    private void addChat() {
        FileDTO note = new FileDTO();
        note.setText(etBoxLink.getText().toString());
        note.setBoxId(boxId);
        note.setTs(System.currentTimeMillis());
        note.setAuthor(UserPreference.getInstance(getActivity()).getUserName());
        note.setOwn(true);


        // In offline mode the message is only queued, and both the dialog and the host activity
        // close at once without any network call.
        if (MainActivity.isOfflineMode) {
            saveChatMessageToOfflineUpload(note);
            dismiss();
            getActivity().finish();
        } else {
            pd = ProgressDialog.show(getActivity(), null, getString(R.string.pd_note_creating));
            // The progress dialog can be cancelled, but a later success still closes the dialog
            // and the activity while they are there.
            pd.setCancelable(true);
            IdgardServices.getIdgardServices(context).sendMessage(context, note).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Retrofit calls onResponse for any HTTP status: an error status keeps the
                    // dialog open with an error. A user who cancelled and left has no activity; one
                    // who only left the app has a stopped one.
                    if (pd.isShowing()) pd.dismiss();
                    if (getActivity() == null) return;
                    if (!response.isSuccessful()) {
                        AppUtils.showSnack(getActivity(), R.string.toast_operation_failed, true);
                        return;
                    }
                    AppUtils.showSnack(getActivity(), R.string.toast_note_created, false);
                    dismissAllowingStateLoss();
                    getActivity().finish();

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (pd.isShowing()) pd.dismiss();
                    // This uses the context saved in onAttach, because getActivity() may already
                    // be null; the dialog stays open so the user can try again.
                    AppUtils.showSnack(context, R.string.toast_operation_failed, true);
                }
            });
        }
    }

    /*
    Queues the chat message in the box's offline uploads.
     */
    private void saveChatMessageToOfflineUpload(FileDTO note) {
        // The queued message is stored under this dialog's box id.
        BoxDataManager boxDataManager = BoxDataManager.getInstance(getActivity());
        boxDataManager.addFileToOfflineUpload(this.boxId, note);
    }

}
