/*
 * Lets the user check or uncheck the members of a box, search them by name, and on save return the
 * member list with statuses updated to match the checks. The metadata arrives in the "boxMetaData"
 * extra; its members feed a filtered list shown by the adapter, with joined members pre-checked.
 * Saving compares the adapter's selected users against all members, not only the filtered ones.
 */
package de.zalritro.idgard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.adapter.UserListAdapter;
import de.zalritro.idgard.dto.BoxMetaData;
import de.zalritro.idgard.dto.MemberStatus;

import java.util.ArrayList;
import java.util.Locale;

public class InviteUsersActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private BoxMetaData boxMetaData;
    private ListView lvUsers;
    private UserListAdapter adapter;
    private EditText etSearch;
    private Button btnSelAll, btnDeSelAll;
    /**
     * All members from the metadata; it stays null when the extra or its member list is missing.
     */
    private ArrayList<BoxMetaData.MembersEntity> users;
    /**
     * Backs the adapter and is refilled in place by filter, so the adapter always sees the same
     * list object.
     */
    private ArrayList<BoxMetaData.MembersEntity> filteredUsers = new ArrayList<>();
    private ArrayList<BoxMetaData.MembersEntity> joinedUsers = new ArrayList<>();

    private Boolean action_members = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_users);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.commons_user));

        lvUsers = findViewById(R.id.lv_users);
        etSearch = findViewById(R.id.et_search_user);
        lvUsers.setEmptyView(findViewById(R.id.lv_empty));
        btnSelAll = findViewById(R.id.btn_select_all);
        btnDeSelAll = findViewById(R.id.btn_de_select_all);
        lvUsers.setOnItemClickListener(this);

        boxMetaData = (BoxMetaData) getIntent().getSerializableExtra("boxMetaData");
        if (boxMetaData != null) {
            users = boxMetaData.getMembers();
            if (users != null) {
                filteredUsers.addAll(users);

                // Both lists are filled only when the intent carries box metadata with members.
                // Otherwise no adapter is created, the select buttons do nothing and save just
                // closes.
                for (BoxMetaData.MembersEntity member : users) {
                    // Members with status IN or MANAGER, ignoring case, start out checked.
                    if (member.getStatus().equalsIgnoreCase(MemberStatus.IN.name()) ||
                            member.getStatus().equalsIgnoreCase(MemberStatus.MANAGER.name())) {
                        joinedUsers.add(member);
                    }
                }

                setAdapter();
            }
        }

        btnSelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    adapter.isSelectAll(true);
                }
            }
        });

        btnDeSelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    adapter.isSelectAll(false);
                }
            }
        });

        // Read with false as the default when the intent has no "IS_MEMBERS" extra.
        action_members = getIntent().getBooleanExtra("IS_MEMBERS", false);
    }

    private void setAdapter() {
        adapter = new UserListAdapter(this, android.R.layout.simple_list_item_1, filteredUsers);
        // If no member was pre-checked, the list is rebuilt from members whose status is IN.
        if (joinedUsers == null || joinedUsers.size() == 0){
            joinedUsers = new ArrayList<>();
            for (BoxMetaData.MembersEntity dto : users) {
                if (dto.getStatus().equalsIgnoreCase(MemberStatus.IN.name())) {
                    joinedUsers.add(dto);
                }
            }
        }
        adapter.setSelectedUsers(joinedUsers);
        lvUsers.setAdapter(adapter);

        etSearch.setVisibility(View.VISIBLE);
        // The search field is shown and wired only when an adapter exists, and every keystroke
        // re-runs the filter on the full text.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                searchEvent(etSearch.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void searchEvent(String text) {
        if (adapter != null) {
            filter(text);
        }
    }

    public void filter(String charText) {
        filteredUsers.clear();
        // Empty text restores every member; otherwise names are matched as substrings, ignoring
        // case under the default locale, so "an" matches both "Anna" and "Dan".
        if (TextUtils.isEmpty(charText) || charText.length() <= 0) {
            filteredUsers.addAll(users);
        }else {
            charText = charText.toLowerCase(Locale.getDefault());
            for (BoxMetaData.MembersEntity u : users) {
                if (u.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    filteredUsers.add(u);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position refers to the filtered list currently shown, not to the full member list.
        adapter.selectToggle(i, view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case  android.R.id.home:
                InviteUsersActivity.this.finish();
                break;
            case R.id.item_save:
                // Without an adapter nothing is returned to the caller, and the activity closes
                // without a result.
                if (this.adapter==null){
                    InviteUsersActivity.this.finish();
                    return false;
                }else {
                    Intent intent = new Intent();

                    // Every unchecked member is set to OUT, an unchecked MANAGER too, and the
                    // checked ones that were OUT are set to IN; checked members keep their status.
                    for (BoxMetaData.MembersEntity user : boxMetaData.getMembers()){
                        // Membership is tested with equals on MembersEntity, so this relies on the
                        // selected entries being the same objects or equal to them.
                        if (!adapter.getSelectedUsers().contains(user)) {
                            user.setStatus(MemberStatus.OUT.name());
                        }
                    }

                    // For each member, every selected entry is checked by uid, and only a member
                    // whose status is OUT is set to IN; for example, a checked member with uid 7
                    // and status OUT becomes IN, while a checked MANAGER stays MANAGER.
                    for (int i = 0; i< boxMetaData.getMembers().size(); i++ ){
                        for (BoxMetaData.MembersEntity dto : adapter.getSelectedUsers()){
                            BoxMetaData.MembersEntity member = boxMetaData.getMembers().get(i);
                            if (member.getUid() == dto.getUid() && member.getStatus().equalsIgnoreCase(MemberStatus.OUT.name())) {
                                member.setStatus(MemberStatus.IN.name());
                            }
                        }
                    }
                    intent.putExtra("users", boxMetaData.getMembers());
                    // The count covers every checked member, including those hidden by the current
                    // search.
                    intent.putExtra("selected_users_count", adapter.getSelectedUsers().size());
                    // The caller gets the updated members and the checked count.
                    InviteUsersActivity.this.setResult(RESULT_OK, intent);
                    InviteUsersActivity.this.finish();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
