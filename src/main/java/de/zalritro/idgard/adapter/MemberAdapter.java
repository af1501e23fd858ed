/*
 * Shows each box member as a list row with their name, an optional Owner or Manager label, and
 * delete and edit-rights actions. Whether those actions show depends on the member's status, the
 * box flag and the status of the member marked as the viewing user. The member list is shared with
 * the base ArrayAdapter, and the constructor picks the viewing user from it once for getView to
 * read on every row. Deleting asks for confirmation, calls deleteMember and removes the row on
 * success; editing opens MemberRightsDialogFragment with the box metadata and the member.
 * refreshMembers reloads the whole list from getBoxMembers and puts the viewing user first.
 */
package de.zalritro.idgard.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dialog.MemberRightsDialogFragment;
import de.zalritro.idgard.dto.BoxFlags;
import de.zalritro.idgard.dto.BoxMembers;
import de.zalritro.idgard.dto.BoxMetaData;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.BoxUser;
import de.zalritro.idgard.dto.BoxUserStatus;
import de.zalritro.idgard.dto.UserType;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.LogUtils;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberAdapter extends ArrayAdapter<BoxUser> {

    private int resource;
    private LayoutInflater inflater;
    private List<BoxUser> memberlist;
    private BoxSummary boxDTO;
    /**
     * The member flagged isMe when the adapter was built, or null if none was; it is assigned only
     * in the constructor.
     */
    private BoxUser currentUser;
    private BoxMetaData boxMetaData;
    private Context context;

    public MemberAdapter(Context context, int resource, List<BoxUser> memberlist, BoxSummary boxDTO, BoxMetaData boxMetaData) {
        super(context, resource, memberlist);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.memberlist = memberlist;
        this.boxDTO = boxDTO;
        this.boxMetaData = boxMetaData;
        // Must come after memberlist is assigned, because getCurrentUser scans that field.
        currentUser = getCurrentUser();
        this.context = context;
    }

    /**
     * A fresh row is inflated on every call and convertView is never reused. Visibility is then
     * set in three passes, and later passes override earlier ones: first the row member's own
     * status, then the viewer's rights from the box flag, and last a rule that hides both actions
     * on the viewer's own row. Delete is never made visible here, so it shows only where the
     * inflated layout shows it and no pass hides it.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BoxUser user = memberlist.get(position);
        View row = inflater.inflate(resource, null);
        TextView tvName = row.findViewById(R.id.tv_owner);
        TextView tvRole = row.findViewById(R.id.tv_role);
        Spinner spRole = row.findViewById(R.id.sp_role);
        spRole.setVisibility(View.GONE);
        TextView tvDelete = row.findViewById(R.id.tv_delete_user);
        TextView tvEditRights = row.findViewById(R.id.tv_edit_user_rights);

        tvDelete.setTypeface(AppUtils.getTypeface(getContext()));
        tvEditRights.setTypeface(AppUtils.getTypeface(getContext()));


        tvName.setText(user.getName());

        // mark words to the right of member list rows ("Owner", "Manager")
        LogUtils.LOGE(this.getClass().getName(), "UserType: " + user.getStatus() + "Is Current User: " + user.isMe());

        // For an OWNER row the label reads Owner and both actions hide. A MANAGER gets the Manager
        // label only on the viewer's own row, so another manager's row shows no label.
        if (user.getStatus().equals(BoxUserStatus.OWNER.name())) {
            // user is the owner
            tvRole.setVisibility(View.VISIBLE);
            tvRole.setText(R.string.commons_owner);
            // do not allow aggressive things with the owner such as deleting or editing user rights
            tvDelete.setVisibility(View.GONE);
            tvEditRights.setVisibility(View.GONE);
        } else {
            if (user.getStatus().equals(BoxUserStatus.MANAGER.name()) && user.isMe()) {
                tvRole.setVisibility(View.VISIBLE);
                tvRole.setText(R.string.commons_manager);
                tvDelete.setVisibility(View.GONE);
                tvEditRights.setVisibility(View.GONE);
            } else {
                tvRole.setVisibility(View.GONE);
            }
        }

        // Compared against UserType names below, while the row member's status above is compared
        // against BoxUserStatus names.
        String currentUserStatus = currentUser.getStatus();
        if (BoxFlags.isOwner(boxDTO.getFlag()) || BoxFlags.isManager(boxDTO.getFlag())) {
            // user is either owner or manager and thus allowed to perform further actions other than leaving

            if (currentUserStatus.equals(UserType.CUSTOMER.name())) {
                // this is not allowed for customers, neither to delete a user nor edit user rights
                tvDelete.setVisibility(View.GONE);
                tvEditRights.setVisibility(View.GONE);
            } else {

                // the user is a manager or owner and can use these actions but apart from that...

                if (!BoxFlags.isOwnerInUserRights(user.getFlag())) {
                    if (currentUserStatus.equals(UserType.MANAGER.name()) || currentUserStatus.equals(UserType.OWNER.name())) {
                        //only the owner/manager of a box can edit the user rights and the owner cant be edited
                        tvEditRights.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // neither owner nor manager of the box: no deleting or editing user rights
            tvDelete.setVisibility(View.GONE);
            tvEditRights.setVisibility(View.GONE);
        }

        // take always precedence above other settings: deactivate deletion and editing user rights on own user
        if (user.isMe()) {
            tvDelete.setVisibility(View.GONE);
            tvEditRights.setVisibility(View.GONE);
        }

        // Both click handlers read memberlist.get(position) when tapped, using the position this
        // row was bound with.
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                alertBuilder.setMessage(String.format(getContext().getString(R.string.commons_delete_member), memberlist.get(position).getName()));
                alertBuilder.setPositiveButton(getContext().getString(R.string.commons_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ProgressDialog.show already displays the dialog, and each callback
                        // dismisses it only if it is still showing.
                        final ProgressDialog progressDlg = ProgressDialog.show(context, null,
                                context.getString(R.string.please_wait));
                        progressDlg.show();
                        // The uid becomes a path string by concatenation with an empty string, and
                        // the request runs asynchronously through enqueue.
                        IdgardServices.getIdgardServices(context).deleteMember(boxDTO.getId(), memberlist.get(position).getUid() + "").enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (progressDlg.isShowing())
                                    progressDlg.dismiss();
                                // The row goes only when the server deleted the member. On an
                                // error status or a failure the progress dialog closes and the row
                                // stays.
                                if (response.isSuccessful()) {
                                    // Removes the entry by object from the list the base
                                    // ArrayAdapter also holds, then redraws so the row disappears.
                                    memberlist.remove(memberlist.get(position));
                                    notifyDataSetChanged();
                                } else {
                                    AppUtils.showSnack(context, R.string.toast_operation_failed, true);
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                if (progressDlg.isShowing())
                                    progressDlg.dismiss();

                            }
                        });
                    }
                });
                // A null listener means Cancel just closes the dialog without calling the server.
                alertBuilder.setNegativeButton(getContext().getString(R.string.commons_cancel), null);
                alertBuilder.show();
            }
        });

        tvEditRights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("boxMetaData", boxMetaData);
                bundle.putSerializable("member", memberlist.get(position));
                MemberRightsDialogFragment memberRightsDialog = new MemberRightsDialogFragment();
                memberRightsDialog.setArguments(bundle);
                // The adapter's context must be an AppCompatActivity, or this cast throws
                // ClassCastException when the user taps.
                memberRightsDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "MEMBER_RIGHTS");
            }
        });
        return row;
    }

    /**
     * Returns the first member in list order that has isMe set, or null when none does.
     */
    private BoxUser getCurrentUser() {
        for (BoxUser user : memberlist) {
            if (user.isMe()) return user;
        }
        return null;
    }

    /**
     * Refresh member list from server
     */
    public void refreshMembers() {
        // Emptying and redrawing first leaves the list blank while the request runs. If the call
        // fails or returns no body, the list stays blank.
        memberlist.clear();
        notifyDataSetChanged();
        IdgardServices.getIdgardServices(context).getBoxMembers(boxDTO.getId()).enqueue(new Callback<BoxMembers>() {
            @Override
            public void onResponse(Call<BoxMembers> call, Response<BoxMembers> response) {
                if (response != null && response.body() != null) {
                    BoxMembers boxMembers = response.body();

                    // Cleared again right before refilling, so the list ends with only this
                    // response's members.
                    memberlist.clear();
                    BoxUser currentUser = boxMembers.getCurrentUser();
                    // The response gives the viewing user apart from the others. Flagging it isMe
                    // and adding it first is what getView relies on to hide actions on that user's
                    // own row.
                    currentUser.setIsMe(true);
                    memberlist.add(currentUser);
                    memberlist.addAll(boxMembers.getUsers());
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<BoxMembers> call, Throwable t) {
            }
        });
    }
}
