/*
 * Shows one box member's rights as seven checkboxes and sends the chosen rights to the server when
 * Save is pressed. The box metadata and the member arrive as serialized arguments, read in
 * onCreate before onCreateView fills the boxes from the member's status or stored permission. A
 * change listener keeps the manage box in step with the six single rights. Saving queues one
 * MANAGER request and, unless manage is checked, six more requests. The dialog then closes from a
 * callback or a delayed task, and onDismiss asks the host MemberlistActivity to refresh.
 */
package de.zalritro.idgard.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MemberlistActivity;
import de.zalritro.idgard.dto.BoxFlags;
import de.zalritro.idgard.dto.BoxMetaData;
import de.zalritro.idgard.dto.BoxUser;
import de.zalritro.idgard.dto.BoxUserStatus;
import de.zalritro.idgard.dto.PermissionEntity;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A dialog for the rights of the users.
 * <p/>
 */
public class MemberRightsDialogFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Current context
     */
    private Context context;

    /**
     * Model for the selected user.
     */
    private BoxUser boxUser;

    /**
     * Metadata of an idgard box.
     */
    private BoxMetaData boxMetaData;

    /**
     * One checkbox per right. They are bound in onCreateView and read in onCheckedChanged,
     * setPermissions and applyRights, so they are null until the view exists.
     */
    private CheckBox cbDownloadFileReadMsg;
    private CheckBox cbUploadFileWriteMsg;
    private CheckBox cbDeleteFileOtherUserinBox;
    private CheckBox cbAccessChat;
    private CheckBox cbAccessDataroomJournal;
    private CheckBox cbSeeOtherBoxMember;
    private CheckBox cbManageModifyBox;
    private Button btnSave;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // applyRights receives this stored context, and its callbacks use it for the service
        // lookup and snack messages even when they run after the fragment has gone.
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate. The arguments bundle must exist, or this throws;
        // a missing key only leaves that field null, which onCreateView does not guard for the
        // member.
        setStyle(STYLE_NO_TITLE, R.style.AlertDialogTheme);
        Bundle bundle = getArguments();
        boxMetaData = (BoxMetaData) bundle.getSerializable("boxMetaData");
        boxUser = (BoxUser) bundle.getSerializable("member");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_member_rights, container);

        cbDownloadFileReadMsg = view.findViewById(R.id.cb_download_file_read_message);
        cbUploadFileWriteMsg = view.findViewById(R.id.cb_upload_file_write_message);
        cbDeleteFileOtherUserinBox = view.findViewById(R.id.cb_delete_file_other_user);
        cbAccessChat = view.findViewById(R.id.cb_access_chat_person);
        cbAccessDataroomJournal = view.findViewById(R.id.cb_access_data_room_journal);
        cbSeeOtherBoxMember = view.findViewById(R.id.cb_see_other_box_member);
        cbManageModifyBox = view.findViewById(R.id.cb_manage_and_modify_box);
        btnSave = view.findViewById(R.id.btn_save);

        TextView tvUserName = view.findViewById(R.id.tv_userName);

        tvUserName.setText(boxUser.getName());

        // A manager is shown with every box checked, whatever its stored permission says. The
        // status string must equal the enum constant's name exactly, and a null status throws
        // here.
        if (boxUser.getStatus().equals(BoxUserStatus.MANAGER.name())) {
            cbManageModifyBox.setChecked(true);
            cbDownloadFileReadMsg.setChecked(true);
            cbUploadFileWriteMsg.setChecked(true);
            cbDeleteFileOtherUserinBox.setChecked(true);
            cbAccessChat.setChecked(true);
            cbAccessDataroomJournal.setChecked(true);
            cbSeeOtherBoxMember.setChecked(true);
            cbManageModifyBox.setChecked(true);
        } else {

            // For any other member the manage box starts unchecked. A null permission leaves the
            // six single boxes at their layout defaults.
            cbManageModifyBox.setChecked(false);
            PermissionEntity permit = boxUser.getPermission();

            if (permit != null) {
                cbDownloadFileReadMsg.setChecked(permit.isFileR());
                cbUploadFileWriteMsg.setChecked(permit.isFileW());
                cbDeleteFileOtherUserinBox.setChecked(permit.isFileD());
                cbAccessChat.setChecked(permit.isChatRW());
                cbAccessDataroomJournal.setChecked(permit.isJournalR());
                cbSeeOtherBoxMember.setChecked(permit.isUserR());
            }
        }

        // Listeners are attached only after the initial states are set, so filling the boxes above
        // does not trigger the cascade in onCheckedChanged.
        cbDownloadFileReadMsg.setOnCheckedChangeListener(this);
        cbUploadFileWriteMsg.setOnCheckedChangeListener(this);
        cbDeleteFileOtherUserinBox.setOnCheckedChangeListener(this);
        cbAccessChat.setOnCheckedChangeListener(this);
        cbAccessDataroomJournal.setOnCheckedChangeListener(this);
        cbSeeOtherBoxMember.setOnCheckedChangeListener(this);
        cbManageModifyBox.setOnCheckedChangeListener(this);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyRights(context);
            }
        });
        // When BoxFlags.isGuestInUserRights accepts the member's flag, the manage box is disabled
        // but keeps the state it was given above.
        if (boxUser != null && BoxFlags.isGuestInUserRights(boxUser.getFlag())) {
            cbManageModifyBox.setEnabled(false);
        }
        // The journal box is enabled only for a member without that guest flag in a box whose
        // isDr() is true. Any exception in that check, such as a null boxMetaData, is caught and
        // only logged, and the box stays disabled from this line.
        cbAccessDataroomJournal.setEnabled(false);

        try {
            if (!BoxFlags.isGuestInUserRights(boxUser.getFlag()) && boxMetaData.isDr()) {
                cbAccessDataroomJournal.setEnabled(true);
            } else {
                cbAccessDataroomJournal.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Checking manage checks the five other rights, and the journal only while it is enabled;
        // each of those setChecked calls comes back here with true, so none of them unchecks
        // manage. Unchecking any single right unchecks manage, which comes back with false and
        // changes nothing more. Unchecking manage itself leaves the others as they are.
        switch (buttonView.getId()) {

            case R.id.cb_manage_and_modify_box:
                if (isChecked) {
                    cbDownloadFileReadMsg.setChecked(true);
                    cbUploadFileWriteMsg.setChecked(true);
                    cbDeleteFileOtherUserinBox.setChecked(true);
                    cbAccessChat.setChecked(true);
                    cbSeeOtherBoxMember.setChecked(true);
                    if (cbAccessDataroomJournal.isEnabled()) {
                        cbAccessDataroomJournal.setChecked(true);
                    }
                }
                break;
            case R.id.cb_download_file_read_message:
                if (!isChecked) {
                    cbManageModifyBox.setChecked(false);
                }
                break;
            case R.id.cb_upload_file_write_message:
                if (!isChecked) {
                    cbManageModifyBox.setChecked(false);
                }
                break;
            case R.id.cb_delete_file_other_user:
                if (!isChecked) {
                    cbManageModifyBox.setChecked(false);
                }
                break;
            case R.id.cb_access_chat_person:
                if (!isChecked) {
                    cbManageModifyBox.setChecked(false);
                }
                break;
            case R.id.cb_access_data_room_journal:
                if (!isChecked) {
                    cbManageModifyBox.setChecked(false);
                }
                break;
            case R.id.cb_see_other_box_member:
                if (!isChecked) {
                    cbManageModifyBox.setChecked(false);
                }
                break;
        }
    }

    /**
     * Sends the selected rights of the member to the server.
     */
    private void applyRights(Context context) {

        // Without box metadata nothing is sent and the dialog stays open.
        if (boxMetaData == null) {
            return;
        }
        // The entity starts with all six rights true and is handed to the MANAGER request;
        // setPermissions below later rewrites this same object with the boxes' states.
        PermissionEntity permissionEntity = new PermissionEntity();
        permissionEntity.setFileR(true);
        permissionEntity.setFileW(true);
        permissionEntity.setFileD(true);
        permissionEntity.setChatRW(true);
        permissionEntity.setUserR(true);
        permissionEntity.setJournalR(true);

        // Setting user rights
        IdgardServices.getIdgardServices(context)
                .setBoxMembersUserRights(context, boxMetaData.getId(), boxUser.getUid() + "",
                        "MANAGER", cbManageModifyBox.isChecked(), permissionEntity)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The MANAGER call closes the dialog on any outcome; a failure is shown.
                        // The user may have left the screen meanwhile.
                        if (!response.isSuccessful())
                            AppUtils.showSnack(context, R.string.toast_operation_failed, true);
                        if (isAdded()) MemberRightsDialogFragment.this.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        AppUtils.showSnack(context, R.string.toast_operation_failed, true);
                        if (isAdded()) MemberRightsDialogFragment.this.dismissAllowingStateLoss();
                    }
                });

        // If manager, then we are granting all the rights to manager.
        if (cbManageModifyBox.isChecked()) {
            // With manage checked only the MANAGER request is queued, and its callback alone
            // closes the dialog.
            return;
        }

        // Every request below carries this same entity object and differs only in its type string
        // and the boolean taken from one box. A failed one shows an error.
        setPermissions(permissionEntity);
        // A single callback instance serves all six requests. It never dismisses; closing is left
        // to the MANAGER callback or the delayed task below.
        Callback<ResponseBody> failureShown = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful())
                    AppUtils.showSnack(context, R.string.toast_operation_failed, true);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                AppUtils.showSnack(context, R.string.toast_operation_failed, true);
            }
        };

        // Setting user rights
        IdgardServices.getIdgardServices(context)
                .setBoxMembersUserRights(context, boxMetaData.getId(), boxUser.getUid() + "",
                        "USERVIEW", cbSeeOtherBoxMember.isChecked(), permissionEntity)
                .enqueue(failureShown);

        // The journal value is sent even when its box is disabled, carrying whatever state that
        // box was given in onCreateView.
        IdgardServices.getIdgardServices(context)
                .setBoxMembersUserRights(context, boxMetaData.getId(), boxUser.getUid() + "",
                        "JOURNAL", cbAccessDataroomJournal.isChecked(), permissionEntity)
                .enqueue(failureShown);

        // Setting user rights
        IdgardServices.getIdgardServices(context)
                .setBoxMembersUserRights(context, boxMetaData.getId(), boxUser.getUid() + "",
                        "CHAT", cbAccessChat.isChecked(), permissionEntity)
                .enqueue(failureShown);

        // Setting user rights
        IdgardServices.getIdgardServices(context)
                .setBoxMembersUserRights(context, boxMetaData.getId(), boxUser.getUid() + "",
                        "FILE", cbDeleteFileOtherUserinBox.isChecked(), permissionEntity)
                .enqueue(failureShown);

        // Setting user rights
        IdgardServices.getIdgardServices(context)
                .setBoxMembersUserRights(context, boxMetaData.getId(), boxUser.getUid() + "",
                        "FILE", cbUploadFileWriteMsg.isChecked(), permissionEntity)
                .enqueue(failureShown);

        // The three FILE requests share one type string and differ only in the boolean, taken from
        // the delete, upload and download boxes in that order. All requests are queued at once, so
        // this code does not fix the order in which they complete.
        IdgardServices.getIdgardServices(context)
                .setBoxMembersUserRights(context, boxMetaData.getId(), boxUser.getUid() + "",
                        "FILE", cbDownloadFileReadMsg.isChecked(), permissionEntity)
                .enqueue(failureShown);

        // The dialog closes 2000 ms after the requests are queued, whether or not they have
        // finished. The task runs on the main thread, also when the user has left the screen.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // The MANAGER callback may already have dismissed the dialog before the 2000 ms
                // pass; isAdded then skips a second dismiss.
                if (isAdded()) MemberRightsDialogFragment.this.dismissAllowingStateLoss();
            }
        }, 2000);
    }

    /**
     * Sets the value of permissions.
     *
     * @param permissionEntity Model object containing the user permissions.
     */
    public void setPermissions(PermissionEntity permissionEntity) {
        // The manage box has no field in the entity; it travels only as the MANAGER request's
        // boolean. Example: with only chat unchecked, chatRW becomes false and the other five stay
        // true.
        permissionEntity.setFileR(cbDownloadFileReadMsg.isChecked());
        permissionEntity.setFileW(cbUploadFileWriteMsg.isChecked());
        permissionEntity.setFileD(cbDeleteFileOtherUserinBox.isChecked());
        permissionEntity.setChatRW(cbAccessChat.isChecked());
        permissionEntity.setUserR(cbSeeOtherBoxMember.isChecked());
        permissionEntity.setJournalR(cbAccessDataroomJournal.isChecked());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // If the host is not a MemberlistActivity, or there is no activity, the cast or call
        // throws and is only logged, so the dismiss itself still completes.
        try {
            ((MemberlistActivity) getActivity()).refreshData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
