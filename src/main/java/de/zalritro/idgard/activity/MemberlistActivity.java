/*
 * Lists the members of one box with the signed-in user first, and lets owners and managers open
 * the invite screen. Each load is a chain: getBoxMetaData fetches the box metadata and collects
 * the members whose status is IN, then getBoxMembers fetches the member list and rebuilds the
 * adapter with both results. The metadata is kept because the invite screen receives it, and the
 * updated member list is written back through it when that screen returns. Offline, no request is
 * made and the empty view shows the missing connection.
 */
package de.zalritro.idgard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.adapter.MemberAdapter;
import de.zalritro.idgard.dto.BoxFlags;
import de.zalritro.idgard.dto.BoxMembers;
import de.zalritro.idgard.dto.BoxMetaData;
import de.zalritro.idgard.dto.BoxMetaData.MembersEntity;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.BoxUser;
import de.zalritro.idgard.dto.MemberStatus;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.view.EmptyView;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberlistActivity extends BaseActivity {

    ListView lv_Member_Listview;
    Button btnInviteUsers;
    private EmptyView emptyView;
    MemberAdapter memberAdapter;
    ArrayList<BoxUser> members;
    /**
     * Box id from the "extraboxid" extra, used by every request and passed to the invite screen.
     */
    String boxId;
    private BoxSummary box;
    private BoxMembers boxMembers;
    /**
     * Latest metadata reply. It is null until the reply arrives or after a load without a body,
     * and while it is null onActivityResult refuses to save.
     */
    private BoxMetaData boxMetaData;
    private ArrayList<MembersEntity> users;
    /**
     * Members with status IN from the last metadata load, later replaced by the list returned from
     * the invite screen.
     */
    ArrayList<MembersEntity> joinedMembers = new ArrayList<>();

    /**
     * Always true here; passed to the invite screen as IS_MEMBERS.
     */
    private Boolean action_members = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.members_activity);
        setTitle(getString(R.string.commons_member));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lv_Member_Listview = findViewById(R.id.lv_members);
        btnInviteUsers = findViewById(R.id.btn_invite_users);
        emptyView = findViewById(R.id.cust_empty_view);
        lv_Member_Listview.setEmptyView(emptyView);
        members = new ArrayList<>();
        Intent intent = getIntent();
        boxId = intent.getStringExtra("extraboxid");
        box = (BoxSummary) intent.getSerializableExtra("extrabox");
        // Requires both extras: the id for the requests, and the BoxSummary for the role check and
        // the adapter.
        getBoxMetaData();

        btnInviteUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MemberlistActivity.this, InviteUsersActivity.class);
                intent.putExtra("boxMetaData", boxMetaData);
                intent.putExtra("extraboxid",  boxId);
                intent.putExtra("IS_MEMBERS", action_members);
                startActivityForResult(intent, MainActivity.REQUEST_JOIN_USER);
            }
        });

        // Only owners and managers see the invite button.
        if (BoxFlags.isOwner(box.getFlag()) || BoxFlags.isManager(box.getFlag())) {
            btnInviteUsers.setVisibility(View.VISIBLE);
        } else {
            btnInviteUsers.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after onCreate and again each time the screen returns, so the list is reloaded at those
     * points. Offline, the no-connection view is shown instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (MainActivity.isOfflineMode) {
            emptyView.showEmptyView(R.drawable.ic_no_connection, getString(R.string.no_internet_connection));
        } else {
            getBoxMetaData();
        }
    }

    private void getBoxMetaData() {
        if (!MainActivity.isOfflineMode) {
            // Failures are ignored, leaving whatever list was already shown.
            IdgardServices.getIdgardServices(this).editPrivacyBoxMetaData(this, boxId).enqueue(new Callback<BoxMetaData>() {
                @Override
                public void onResponse(Call<BoxMetaData> call, Response<BoxMetaData> response) {
                    boxMetaData = response.body();
                    if (boxMetaData != null && boxMetaData.getMembers() != null) {
                        users = boxMetaData.getMembers();
                        joinedMembers.clear();
                        for (MembersEntity member : users) {
                            if (member.getStatus().equals(MemberStatus.IN.name())) {
                                joinedMembers.add(member);
                            }
                        }
                    }
                    // Members are fetched even when the metadata is missing; the adapter then
                    // receives a null metadata object.
                    getBoxMembers();
                }

                @Override
                public void onFailure(Call<BoxMetaData> call, Throwable t) {
                }
            });
        }
    }

    private void getBoxMembers() {
        IdgardServices.getIdgardServices(this).getBoxMembers(boxId).enqueue(new Callback<BoxMembers>() {
            @Override
            public void onResponse(Call<BoxMembers> call, Response<BoxMembers> response) {
                // The current user is marked as "me" and placed before the other users, and the
                // adapter is replaced on each reply rather than updated.
                boxMembers = response.body();
                members.clear();
                if (boxMembers != null && boxMembers.getCurrentUser()!= null){
                        BoxUser currentUser = boxMembers.getCurrentUser();
                        currentUser.setIsMe(true);
                        members.add(currentUser);
                        members.addAll(boxMembers.getUsers());
                    LogUtils.LOGI("Size", "" + members.size());
                    memberAdapter = new MemberAdapter(MemberlistActivity.this, R.layout.member_item, members, box, boxMetaData);
                    lv_Member_Listview.setAdapter(memberAdapter);
                    if (members.size() == 0) {
                        emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.no_member));
                    } else {
                        emptyView.hideEmptyView();
                    }
                }else{
                    // A missing body or current user shows an error in the empty view.
                    emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.err_something_went_wrong));
                }
            }

            @Override
            public void onFailure(Call<BoxMembers> call, Throwable t) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Save and home both leave the screen, and the item is still passed to the superclass.
        if(id == R.id.item_save){
            finish();
        }else if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the invite screen. Its "users" list replaces the box members and
        // is sent to the server, and every reply reloads the list through onStart; a failed save
        // is reported. In offline mode only the local metadata changes. Without metadata (the
        // screen was recreated meanwhile, or the load failed) the list cannot be sent.
        if (resultCode == RESULT_OK && requestCode == MainActivity.REQUEST_JOIN_USER && boxMetaData == null) {
            AppUtils.showSnack(this, R.string.toast_operation_failed, true);
        } else if (resultCode == RESULT_OK && requestCode == MainActivity.REQUEST_JOIN_USER) {
            joinedMembers = (ArrayList<MembersEntity>) data.getSerializableExtra("users");
            LogUtils.LOGI("Joined new:", "size:" + joinedMembers.size());
            boxMetaData.getMembers().clear();
            boxMetaData.setMembers(joinedMembers);
            if (!MainActivity.isOfflineMode) {
                IdgardServices.getIdgardServices(this).editPrivacyBox(boxMetaData).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (!response.isSuccessful()) {
                                AppUtils.showSnack(MemberlistActivity.this, R.string.toast_operation_failed, true);
                            }
                            onStart();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        AppUtils.showSnack(MemberlistActivity.this, R.string.toast_operation_failed, true);
                        onStart();
                    }
                });
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * memberAdapter exists only after a members reply with a current user has arrived, so this
     * must not be called earlier.
     */
    public void refreshData() {
        memberAdapter.refreshMembers();
    }
}
