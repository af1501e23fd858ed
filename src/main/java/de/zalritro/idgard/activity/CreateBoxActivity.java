/*
 * Lets the user create a new box or edit an existing one, then sends the form values to the
 * server. onCreate picks the mode from the intent action: create mode first fetches fresh box
 * metadata into boxMetaData, and both modes then load box info into editBox through loadBoxInfo,
 * which fills the form only in edit mode. buildGUI wires the switches and checkboxes to one
 * another, and several of them toggle others, so setting a switch in code can run more listeners.
 * saveBox validates the form, copies the widget state into whichever object the mode uses, and
 * enqueues a create or edit call that closes the screen on HTTP 200. joinedMembers is shared by
 * setupForEditBox, the invite-screen result and saveBox.
 */
package de.zalritro.idgard.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.BoxMetaData;
import de.zalritro.idgard.dto.MemberStatus;
import de.zalritro.idgard.dto.PermissionEntity;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.LogUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen holding the box form; its mode, the two loaded box objects and the chosen members are
 * kept in fields and read by the listeners and by saveBox.
 */
public class CreateBoxActivity extends BaseActivity {

    private EditText           etBoxName;
    private Button             btnInviteUsers;
    private EditText           etAccessContigent;
    private EditText           etPasscode;
    private EditText           etCTAMessage;
    private TextView           tvBoxLink;
    private Button             btnRandomPass;
    private TextView           tvBoxTypeDesc;
    private CheckBox           cbCTA;
    private TextView           tvCTA;
    private TextView           tvTempBoxDesc;

    private CheckBox           cbJournalNotification;
    private EditText           etTempBoxDuration;
    private CheckBox           cbDownloadFileReadMsg;
    private CheckBox           cbUploadFileWriteMsg;
    private CheckBox           cbDeleteFileOtherUserinBox;
    private CheckBox           cbAccessChat;
    private CheckBox           cbAccessDataroomJournal;
    private CheckBox           cbSeeOtherBoxMember;
    private EditText           etNoOfDownloads;
    private EditText           etEveryMinutes;

    private LinearLayout       llDataRoomSettings;
    private LinearLayout       llTempBoxDuration;
    private LinearLayout       llDataroomLayout;
    private LinearLayout       llBoxType;
    private LinearLayout       llGenerateLink;
    private TableLayout        tlNotifiationBulkSetting;

    private LinearLayout       llPasscode;
    private TextInputLayout    tibBoxname;
    private String             action;
    private CheckBox           cbBoxType;
    private TextView           tvJoinedUser;
    private SwitchCompat       switchUsePasscode;
    private SwitchCompat       switchTempBox;
    private SwitchCompat       switchDataRoomSetting;
    private SwitchCompat       switchGenerateLink;

    private ArrayList<BoxMetaData.MembersEntity> users;

    /**
     * Box loaded by loadBoxInfo; it fills the form in edit mode, and its key drives the link
     * section in both modes.
     */
    private BoxMetaData editBox;

    /**
     * True only when the intent action is the edit-box action; it picks which box object the
     * invite launch, the invite result and saveBox use.
     */
    boolean edit = false;
    /**
     * Holds the create or edit call built in saveBox, which is enqueued right after it is chosen.
     */
    Call<ResponseBody> saveRequest = null;
    /**
     * Metadata fetched in create mode; it becomes the body of the create request and is null until
     * that fetch answers.
     */
    private BoxMetaData boxMetaData;
    /**
     * Members to send with the box; it starts empty and is replaced by the loaded box members in
     * setupForEditBox or by the invite screen result.
     */
    private ArrayList<BoxMetaData.MembersEntity> joinedMembers = new ArrayList<>();
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_box);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Id of the box to edit; when it is absent, loadBoxInfo below is called with "0".
        String boxId = getIntent().getStringExtra("BOX_ID");
        action = getIntent().getAction();
        // Views and listeners must exist before either network callback touches them, so the GUI
        // is built before any request starts.
        buildGUI();

        // Edit mode is marked here; its form is filled only once loadBoxInfo gets its response.
        if (action != null && action.equals(getString(R.string.action_edit_box))) {
            edit = true;
            setTitle(R.string.commons_edit);

        } else {
            setTitle(R.string.cap_create_box);
            // Create mode needs the metadata fetch, so without a connection the screen closes at
            // once.
            if (!AppUtils.isOnline(this)) {
                finish();
                return;
            }
            IdgardServices.getIdgardServices(CreateBoxActivity.this).getBoxMetadata().enqueue(new Callback<BoxMetaData>() {
                @Override
                public void onResponse(Call<BoxMetaData> call, Response<BoxMetaData> response) {
                    // An empty or failed body leaves boxMetaData null, and saveBox in create mode
                    // then has no object to fill.
                    boxMetaData = response.body();

                    if (boxMetaData != null && boxMetaData.getConfig() != null) {
                        // The dataroom switch stays usable only when the server config allows
                        // datarooms.
                        switchDataRoomSetting.setEnabled(boxMetaData.getConfig().isDrable());
                    }

                }

                @Override
                public void onFailure(Call<BoxMetaData> call, Throwable t) {
                    finish();
                }
            });
        }

        // Keeps the temporary-box duration between 1 and 90 days as the user types: 120 becomes
        // "90", 0 becomes "01", and text that does not parse is cleared.
        etTempBoxDuration.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = etTempBoxDuration.getText().toString();
                if (!TextUtils.isEmpty(input)) {
                    try {
                        int value = Integer.parseInt(input);
                        // setText below runs this watcher again; "90" then parses to 90 and passes
                        // both checks, so the rewrite stops after one round.
                        if (value > 90) {
                            etTempBoxDuration.setText("90");
                            etTempBoxDuration.setSelection(0, 2);
                        }
                        // "01" parses to 1, so the second pass leaves it unchanged; the selection
                        // spans both characters so that the next key press replaces them.
                        if (value <= 0) {
                            etTempBoxDuration.setText("01");
                            etTempBoxDuration.setSelection(0, 2);
                        }
                    } catch (Exception e) {
                        // Input that cannot be parsed as an int, such as a number too large for an
                        // int, empties the field.
                        etTempBoxDuration.setText(null);
                    }
                }
            }
        });

        // Box info is loaded in both modes; with no BOX_ID extra the id "0" is sent.
        if (boxId != null) {
            loadBoxInfo(boxId);
        } else {
            loadBoxInfo("0");
        }


    }

    /**
     * Copies editBox into the form; it runs from the loadBoxInfo callback, and some setChecked
     * calls here fire the listeners set in buildGUI, which update the dependent views.
     */
    private void setupForEditBox() {
        setTitle(getString(R.string.commons_edit));

        if(editBox != null) {
            if(editBox.getName() != null) etBoxName.setText(editBox.getName());
            // A contingent of 0 stands for a sealed box, which is handled below.
            etAccessContigent.setText(editBox.getConfig().getContingent() + "");

            // Counts members whose status is IN or MANAGER, ignoring case; with 3 such members the
            // label reads "3" followed by the plural invite text.
            int joinedUser = 0;
            // The loaded members become the list sent on save unless the invite screen later
            // replaces them.
            joinedMembers = editBox.getMembers();
            for (BoxMetaData.MembersEntity member : editBox.getMembers()) {
                if (member.getStatus().equalsIgnoreCase(MemberStatus.IN.name()) || (member.getStatus().equalsIgnoreCase(MemberStatus.MANAGER.name())))
                    joinedUser++;
            }

            if (joinedUser == 0) {
                tvJoinedUser.setText(null);
            } else if (joinedUser == 1) {
                tvJoinedUser.setText(joinedUser + " " + getString(R.string.commons_user_will_be_invited));
            } else if (joinedUser > 1) {
                tvJoinedUser.setText(joinedUser + " " + getString(R.string.commons_users_will_be_invited));
            }
            // Contingent 0 shows the sealed-box texts and locks the field at 0; the checkbox keeps
            // the checked state set in buildGUI.
            if (editBox.getConfig().getContingent() == 0) {
                LogUtils.LOGI("cont ", "0");
                cbBoxType.setText(getString(R.string.tv_Seal_box_text));
                tvBoxTypeDesc.setText(getString(R.string.desc_tv_seal_box));
                etAccessContigent.setText("0");
                etAccessContigent.setEnabled(false);
            } else {
                LogUtils.LOGI("cont ", "Non zeros");
                cbBoxType.setText(R.string.tv_open_box_text);
                // Unchecking fires the box-type listener, which shows the open-box section and
                // sets the field to the loaded contingent, or 150 if it is 0.
                cbBoxType.setChecked(false);
                tvBoxTypeDesc.setText(getString(R.string.desc_tv_open_box));
                etAccessContigent.setEnabled(true);
            }

            // A join code from the server turns the passcode switch on and shows the code;
            // setChecked does not fire the switch's click listener, so no random code replaces it.
            if (editBox.getConfig().getJoinCode() != null) {
                etPasscode.setText(editBox.getConfig().getJoinCode());
                switchUsePasscode.setChecked(true);
                llPasscode.setVisibility(View.VISIBLE);
                btnRandomPass.setEnabled(true);
                etPasscode.setEnabled(true);
            } else {
                etPasscode.setText("");
                switchUsePasscode.setChecked(false);
                llPasscode.setVisibility(View.GONE);
                btnRandomPass.setEnabled(false);
                etPasscode.setEnabled(false);
            }

            // Checking the dataroom switch fires its listener, which turns the temporary-box
            // switch off and shows the dataroom settings.
            switchDataRoomSetting.setChecked(editBox.isDr());
            // A dataroom box cannot also be temporary, so the temporary switch is disabled as well
            // as unchecked.
            if (editBox.isDr()) {
                switchTempBox.setEnabled(false);
                switchTempBox.setChecked(false);
                llTempBoxDuration.setVisibility(View.GONE);
                llDataRoomSettings.setVisibility(View.VISIBLE);
            } else {
                llDataRoomSettings.setVisibility(View.GONE);
            }

            // Journal alert, download count, minutes and call-to-action values come from the
            // dataroom config when the server sends one.
            if (editBox.getConfig().getDrConfig() != null) {
                cbJournalNotification.setChecked(editBox.getConfig().getDrConfig().isAlertOn());
                if (editBox.getConfig().getDrConfig().isAlertOn()) {
                    tlNotifiationBulkSetting.setVisibility(View.VISIBLE);
                } else {
                    tlNotifiationBulkSetting.setVisibility(View.GONE);
                }
                etNoOfDownloads.setText(editBox.getConfig().getDrConfig().getDownloads() + "");
                etEveryMinutes.setText(editBox.getConfig().getDrConfig().getMins() + "");
                // The call-to-action checkbox and text are set only when the saved config has it
                // on; otherwise they keep their layout defaults.
                if (editBox.getConfig().getDrConfig().isCtaOn()) {
                    cbCTA.setChecked(editBox.getConfig().getDrConfig().isCtaOn());
                    etCTAMessage.setText(editBox.getConfig().getDrConfig().getCtaText());
                }
            }

            // An auto-deletion date on a non-dataroom box shows the temporary switch as on, with
            // the days left as the duration.
            if (!editBox.isDr() && editBox.getConfig() != null && editBox.getConfig().getAutoDeletionConfig() != null) {
                switchTempBox.setChecked(true);
                // Checking the switch above has already put getDateDiffrence into the field; this
                // sets it again, and a null result becomes the text "null", which the duration
                // watcher clears.
                etTempBoxDuration.setText(getDateDiffrence() + "");

            }
            // Each permission checkbox mirrors one flag of the loaded permission object; with no
            // permission object they keep their layout state.
            PermissionEntity permission = editBox.getPermission();
            if (permission != null) {
                cbDownloadFileReadMsg.setChecked(permission.isFileR());
                cbUploadFileWriteMsg.setChecked(permission.isFileW());
                cbDeleteFileOtherUserinBox.setChecked(permission.isFileD());
                cbAccessChat.setChecked(permission.isChatRW());
                cbAccessDataroomJournal.setChecked(permission.isJournalR());
                cbSeeOtherBoxMember.setChecked(permission.isUserR());

            }

        }
    }

    /**
     * Difference in days between today and the box auto delete time
     */

    private String getDateDiffrence() {
        try {

            // Today at local midnight, down to the minute: seconds, hours and minutes are zeroed,
            // milliseconds are left as they are.
            Date date = new Date();
            date.setSeconds(0);
            date.setHours(0);
            date.setMinutes(0);

            // Any missing link from editBox to the auto-delete time throws here and ends in the
            // null return below.
            Date endDate = new Date(editBox.getConfig().getAutoDeletionConfig().getAutoDelete());
            long difference = endDate.getTime() - date.getTime();
            // Whole days are taken by truncation: an end 10 days and 15 hours after midnight gives
            // "10".
            return TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS) + "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Callers treat null as no saved date; the temporary switch listener then shows 90.
        return null;
    }

    /**
     * Formats today's local midnight plus the given number of days as a date without time, for the
     * temporary-box description; any failure gives an empty string.
     */
    private String getDateTempBox(int days) {
        try {

            Date date = new Date();
            date.setSeconds(0);
            date.setHours(0);
            date.setMinutes(0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Adding to DAY_OF_YEAR rolls into the next year as needed, so 90 days from late
            // December lands in March.
            calendar.add(Calendar.DAY_OF_YEAR, days);
            return AppUtils.getFormattedDateFromMillisNoTime(CreateBoxActivity.this, calendar.getTime().getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }


    /**
     * Fetches box data for the given id into editBox; in edit mode it fills the form, and in both
     * modes it decides whether the link section is shown.
     */
    private void loadBoxInfo(String boxId) {
        showProgressDialog(null);
        // A null id is sent as "0" with mode NEW; any other id, "0" included, is sent with mode
        // EDIT.
        String inviteMode = "EDIT";
        if (boxId == null) {
            inviteMode = "NEW";
            boxId = "0";
        }
        // Both callbacks dismiss the progress dialog shown above.
        IdgardServices.getIdgardServices(this).editPrivacyBoxMetaData(boxId, inviteMode).enqueue(new Callback<BoxMetaData>() {
            @Override
            public void onResponse(Call<BoxMetaData> call, Response<BoxMetaData> response) {
                dismissProgressDialog();
                try {
                    editBox = response.body();
                    // A null body or config throws here; the catch below keeps the screen open but
                    // skips setupForEditBox.
                    switchDataRoomSetting.setEnabled(editBox.getConfig().isDrable());
                    if (edit) {
                        setupForEditBox();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The link section appears only when the box has a non-empty key; when editBox
                    // or its config is missing the visibility stays unchanged.
                    if (!TextUtils.isEmpty(editBox.getConfig().getKey())) {
                        llGenerateLink.setVisibility(View.VISIBLE);
                    } else {
                        llGenerateLink.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BoxMetaData> call, Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Adds the save action to the toolbar, which onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; save runs saveBox only after the trimmed name is non-empty and
        // accepted by AppUtils.validateName.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.item_save) {
            if (!TextUtils.isEmpty(etBoxName.getText().toString().trim())) {
                if (AppUtils.validateName(etBoxName.getText().toString().trim())) {
                    saveBox();
                } else {
                    etBoxName.requestFocus();
                    // A name refused by validation gets one of two messages, depending on whether
                    // AppUtils.nameContainsListofChars finds listed characters in it.
                    if(AppUtils.nameContainsListofChars(etBoxName.getText().toString().trim())) {
                        AppUtils.showSnack(this, getString(R.string.err_create_box_failed_sign_invalid), true);
                    } else {
                        AppUtils.showSnack(this, getString(R.string.err_create_box_failed_name_invalid), true);
                    }
                }
            } else {
                // A name of spaces only is cleared so the field shows empty when focused.
                etBoxName.setText(null);
                etBoxName.requestFocus();
                AppUtils.showSnack(this, getString(R.string.err_empty_box_name), true);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the member list chosen in the invite screen and updates the invite label from the
     * count it returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MainActivity.REQUEST_JOIN_USER && (edit ? editBox : boxMetaData) != null) {
                // Request code 2 matches the invite-users launch. The returned list replaces the
                // members of whichever box object the current mode uses. Without a loaded box (the
                // screen was recreated meanwhile, or the load failed) there is none to take it.
                joinedMembers = (ArrayList<BoxMetaData.MembersEntity>) data.getSerializableExtra("users");
                if (edit) {
                    editBox.getMembers().clear();
                    editBox.setMembers(joinedMembers);
                } else {
                    boxMetaData.getMembers().clear();
                    boxMetaData.setMembers(joinedMembers);
                }
                // The label uses the count the invite screen returns, not the list size: 0 clears
                // it, 1 uses the singular text, and more uses the plural.
                if (data.getIntExtra("selected_users_count", 0) == 0) {
                    tvJoinedUser.setText(null);
                } else if (data.getIntExtra("selected_users_count", 0) == 1) {
                    tvJoinedUser.setText(data.getIntExtra("selected_users_count", 0) + " " + getString(R.string.commons_user_will_be_invited));
                } else {
                    tvJoinedUser.setText(data.getIntExtra("selected_users_count", 0) + " " + getString(R.string.commons_users_will_be_invited));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Finds every view and installs the listeners that keep dependent sections, texts and switches
     * in step.
     */
    private void buildGUI() {
        etBoxName = findViewById(R.id.et_box_name);
        btnInviteUsers = findViewById(R.id.btn_invite_users);
        etAccessContigent = findViewById(R.id.et_access_contigent);
        etPasscode = findViewById(R.id.et_passcode);
        tvBoxLink = findViewById(R.id.tv_box_link);
        btnRandomPass = findViewById(R.id.btn_random_passcode);
        tvBoxTypeDesc = findViewById(R.id.tv_box_type_desc);
        cbCTA = findViewById(R.id.cb_enable_cta);
        tvCTA = findViewById(R.id.tv_cap_cta);

        tvTempBoxDesc = findViewById(R.id.tv_temp_box_desc);
        cbJournalNotification = findViewById(R.id.cb_journal_notification);
        etNoOfDownloads = findViewById(R.id.et_no_of_downloads);
        etCTAMessage = findViewById(R.id.et_cta_message);
        etEveryMinutes = findViewById(R.id.et_every_minutes);
        llDataRoomSettings = findViewById(R.id.ll_dataroom_settings);
        llBoxType = findViewById(R.id.ll_box_type);
        llGenerateLink = findViewById(R.id.ll_generate_link);
        tlNotifiationBulkSetting = findViewById(R.id.tl_notifiation_bulk_setting);
        llPasscode = findViewById(R.id.ll_passcode);
        tibBoxname = findViewById(R.id.tib_boxname);
        cbDownloadFileReadMsg = findViewById(R.id.cb_download_file_read_message);
        cbUploadFileWriteMsg = findViewById(R.id.cb_upload_file_write_message);
        cbDeleteFileOtherUserinBox = findViewById(R.id.cb_delete_file_other_user);
        cbAccessChat = findViewById(R.id.cb_access_chat_person);
        cbAccessDataroomJournal = findViewById(R.id.cb_access_data_room_journal);
        cbSeeOtherBoxMember = findViewById(R.id.cb_see_other_box_member);


        btnRandomPass.setTypeface(AppUtils.getTypeface(this));

        cbBoxType = findViewById(R.id.cb_box_type);
        switchUsePasscode = findViewById(R.id.switch_use_passcode);
        switchDataRoomSetting = findViewById(R.id.switch_dataroom_settings);
        switchGenerateLink = findViewById(R.id.switch_generate_link);

        tvJoinedUser = findViewById(R.id.tv_joined_user);
        etTempBoxDuration = findViewById(R.id.et_temp_box_duration);

        llDataroomLayout = findViewById(R.id.ll_dataroom_layout);
        llTempBoxDuration = findViewById(R.id.ll_temp_box_duration);
        switchTempBox = findViewById(R.id.switch_temp_box);
        etTempBoxDuration = findViewById(R.id.et_temp_box_duration);

        // Turning the temporary box on shows the duration, turns the dataroom switch off and
        // prefills the days; the two features exclude each other.
        switchTempBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    llTempBoxDuration.setVisibility(View.VISIBLE);
                    // Unchecking the dataroom switch runs its listener, which hides the dataroom
                    // settings and unchecks the journal notification.
                    switchDataRoomSetting.setChecked(false);
                    // The description starts with the date 90 days from today, whatever duration
                    // is filled in below.
                    tvTempBoxDesc.setText(getString(R.string.tv_temporary_box_date_info, getDateTempBox(90)));
                    // The saved number of days left is reused when editBox has an auto-delete
                    // date; otherwise getDateDiffrence returns null and 90 is used.
                    if (!TextUtils.isEmpty(getDateDiffrence())) {
                        etTempBoxDuration.setText(getDateDiffrence());
                    } else {
                        etTempBoxDuration.setText("90");
                    }

                    // Each time the switch is turned on, this registers another watcher alongside
                    // any earlier ones; it refreshes the deletion date on every keystroke, so
                    // typing 30 shows the date 30 days from today.
                    etTempBoxDuration.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String input = etTempBoxDuration.getText().toString();
                            if (!TextUtils.isEmpty(input)) {
                                try {
                                    int number = Integer.parseInt(input);
                                    tvTempBoxDesc.setText(getString(R.string.tv_temporary_box_date_info, getDateTempBox(number)));
                                } catch (Exception e) {
                                    // Text that is not an int clears the description instead of
                                    // showing a date.
                                    tvTempBoxDesc.setText("");
                                }
                            } else {
                                tvTempBoxDesc.setText("");
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                } else {
                    // Turning the temporary box off shows the dataroom layout again.
                    llTempBoxDuration.setVisibility(View.GONE);
                    llDataroomLayout.setVisibility(View.VISIBLE);
                }
            }
        });


        // The box starts out sealed; this is set before the listener, so it fires nothing.
        cbBoxType.setChecked(true);
        cbBoxType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means sealed: contingent fixed at 0 and the open-box section hidden;
                // unchecked means open with an editable contingent.
                if (isChecked) {
                    llBoxType.setVisibility(View.GONE);
                    cbBoxType.setText(getString(R.string.tv_Seal_box_text));
                    tvBoxTypeDesc.setText(getString(R.string.desc_tv_seal_box));
                    etAccessContigent.setText("0");
                    etAccessContigent.setEnabled(false);

                } else {
                    llBoxType.setVisibility(View.VISIBLE);
                    cbBoxType.setText(R.string.tv_open_box_text);
                    tvBoxTypeDesc.setText(getString(R.string.desc_tv_open_box));
                    etAccessContigent.setEnabled(true);
                    // An open box starts at 150 unless the loaded box already has a non-zero
                    // contingent, which is kept.
                    if (editBox != null && editBox.getConfig() != null) {
                        if (editBox.getConfig().getContingent() == 0) {
                            etAccessContigent.setText("150");
                        } else {
                            etAccessContigent.setText(String.valueOf(editBox.getConfig().getContingent()));
                        }
                    } else {
                        etAccessContigent.setText("150");
                    }
                }
            }
        });

        btnInviteUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateBoxActivity.this, InviteUsersActivity.class);
                // The invite screen gets the box object of the current mode, which may still be
                // null if its request has not answered.
                if (edit) {
                    intent.putExtra("boxMetaData", editBox);
                } else {
                    intent.putExtra("boxMetaData", boxMetaData);
                }
                startActivityForResult(intent, MainActivity.REQUEST_JOIN_USER);
            }
        });
        // buildGUI runs from onCreate while joinedMembers is still the empty initial list, so this
        // clears the label.
        if (joinedMembers.size() == 0) {
            tvJoinedUser.setText(null);
        } else if (joinedMembers.size() == 1) {
            tvJoinedUser.setText(joinedMembers.size() + " " + getString(R.string.commons_user_will_be_invited));
        } else if (joinedMembers.size() > 1) {
            tvJoinedUser.setText(joinedMembers.size() + " " + getString(R.string.commons_users_will_be_invited));
        }

        // A click listener, not a change listener, so setChecked in setupForEditBox does not run
        // it; when it runs the switch has already toggled.
        switchUsePasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchUsePasscode.isChecked()) {
                    switchUsePasscode.setChecked(true);
                    etPasscode.setText("");
                    btnRandomPass.setEnabled(true);
                    etPasscode.setEnabled(true);
                    llPasscode.setVisibility(View.VISIBLE);
                    // Turning passcodes on fills the field with a new random code through the
                    // random-code button.
                    btnRandomPass.performClick();
                } else {
                    etPasscode.setText("");
                    switchUsePasscode.setChecked(false);
                    btnRandomPass.setEnabled(false);
                    etPasscode.setEnabled(false);
                    llPasscode.setVisibility(View.GONE);
                }
            }
        });

        btnRandomPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // six-digit random passcode
                SecureRandom rand = new SecureRandom();
                // nextInt(900000) gives 0 to 899999; adding 100000 gives 100000 to 999999, so the
                // code has exactly six digits with no leading zero.
                long passcode = rand.nextInt(900000) + 100000L;
                etPasscode.setText("" + passcode);
            }
        });

        // Shows the share link built from editBox's key; when editBox or its config is null the
        // exception is caught and the link text is not set.
        switchGenerateLink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tvBoxLink.setVisibility(View.VISIBLE);
                    try {
                        tvBoxLink.setText(AppUtils.getBoxLink(CreateBoxActivity.this, editBox.getConfig().getKey()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    tvBoxLink.setVisibility(View.GONE);
                }
            }
        });
        // Tapping the link hands it to AppUtils.shareBoxLink; only a missing share target is
        // caught here.
        tvBoxLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppUtils.shareBoxLink(CreateBoxActivity.this, editBox.getConfig().getKey());
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });


        // The dataroom and temporary-box switches exclude each other: turning the dataroom on
        // turns the temporary box off.
        switchDataRoomSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switchTempBox.setChecked(false);
                    cbAccessDataroomJournal.setVisibility(View.VISIBLE);
                    llDataRoomSettings.setVisibility(View.VISIBLE);
                } else {
                    cbAccessDataroomJournal.setVisibility(View.GONE);
                    llDataRoomSettings.setVisibility(View.GONE);
                    // Unchecking the journal notification fires its listener, which disables the
                    // download and minute fields.
                    cbJournalNotification.setChecked(false);
                    tlNotifiationBulkSetting.setVisibility(View.GONE);
                }
            }
        });

        // The call-to-action text field and its caption are shown only while the checkbox is on.
        cbCTA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etCTAMessage.setVisibility(View.VISIBLE);
                    tvCTA.setVisibility(View.VISIBLE);
                } else {
                    etCTAMessage.setVisibility(View.GONE);
                    tvCTA.setVisibility(View.GONE);
                }
            }
        });
        cbJournalNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Download and minute thresholds can be edited only while journal notifications
                // are on.
                etEveryMinutes.setEnabled(isChecked);
                etNoOfDownloads.setEnabled(isChecked);
                if (isChecked) {
                    tlNotifiationBulkSetting.setVisibility(View.VISIBLE);
                } else {
                    tlNotifiationBulkSetting.setVisibility(View.GONE);
                }
            }
        });

    }


    /**
     * Checks the form, writes the widget state into editBox or boxMetaData by mode, and enqueues
     * the matching create or edit call.
     */
    private void saveBox() {
        // Offline, the save is dropped without a message.
        if (!AppUtils.isOnline(this)) {
            return;
        }
        String boxname = etBoxName.getText().toString().trim();
        String accessContigent = etAccessContigent.getText().toString();
        String passCode = etPasscode.getText().toString();

        boolean usePassCode = switchUsePasscode.isChecked();

        // Passes when the box is sealed, when passcodes are off, or when an open box has a
        // non-empty passcode; an open box with passcodes on and an empty field ends in the
        // passcode error at the bottom.
        if (cbBoxType.isChecked() || !usePassCode || (!cbBoxType.isChecked() && usePassCode && !TextUtils.isEmpty(passCode))) {

            // Only the first failing check below shows its message; a dataroom with the
            // call-to-action on needs non-blank text.
            if (switchDataRoomSetting.isChecked() && cbCTA.isChecked() && TextUtils.isEmpty(etCTAMessage.getText().toString().trim())) {
                etCTAMessage.requestFocus();
                AppUtils.showSnack(this, getString(R.string.err_cta_text_required), true);
            } else if (switchDataRoomSetting.isChecked() && cbJournalNotification.isChecked() && !TextUtils.isEmpty(etEveryMinutes.getText().toString()) && Long.parseLong(etEveryMinutes.getText().toString()) < 2) {
                AppUtils.showSnack(this, getString(R.string.cap_every_minutes_notification) + " " + getString(R.string.err_must_bigger_then) + " 1", true);
                etEveryMinutes.requestFocus();
            } else if (switchDataRoomSetting.isChecked() && cbJournalNotification.isChecked() && !TextUtils.isEmpty(etNoOfDownloads.getText().toString()) && Long.parseLong(etNoOfDownloads.getText().toString()) < 2) {
                AppUtils.showSnack(this, getString(R.string.cap_number_of_downloads) + " " + getString(R.string.err_must_bigger_then) + " 1", true);
                etNoOfDownloads.requestFocus();
            } else if (switchTempBox.isChecked() && TextUtils.isEmpty(etTempBoxDuration.getText().toString())) {
                AppUtils.showSnack(this, getString(R.string.err_field_cant_empty), true);
                etTempBoxDuration.requestFocus();
            }

            else if (!TextUtils.isEmpty(accessContigent)) {
                // This branch is reached only with a non-empty contingent; an empty contingent
                // saves nothing and shows no message.
                if (action != null && action.equals(getString(R.string.action_edit_box))) {
                    // When the server forces a code on an open box that has none, clicking the
                    // switch turns passcodes on and fills a random code into the field, which is
                    // read again so that the generated code is the one sent.
                    if (!cbBoxType.isChecked() && editBox.getConfig().isForceCode() && TextUtils.isEmpty(passCode) && !switchUsePasscode.isChecked()) {
                        switchUsePasscode.performClick();
                        passCode = etPasscode.getText().toString();
                    }
                    // The dialog is dismissed in either callback of the save request.
                    showProgressDialog(getString(R.string.pd_box_editing));

                    editBox.setName(boxname.trim());
                    editBox.getConfig().setJoinCode(passCode);
                    // The contingent is the field's text as an int: 0 for a sealed box, for
                    // example 150 for an open one.
                    editBox.getConfig().setContingent(Integer.parseInt(accessContigent));

                    // The members sent are those loaded with the box, or those last returned by
                    // the invite screen.
                    editBox.setMembers(joinedMembers);
                    editBox.getPermission().setFileR(cbDownloadFileReadMsg.isChecked());
                    editBox.getPermission().setFileW(cbUploadFileWriteMsg.isChecked());
                    editBox.getPermission().setFileD(cbDeleteFileOtherUserinBox.isChecked());
                    editBox.getPermission().setChatRW(cbAccessChat.isChecked());
                    editBox.getPermission().setJournalR(cbAccessDataroomJournal.isChecked());
                    editBox.getPermission().setUserR(cbSeeOtherBoxMember.isChecked());
                    editBox.setDr(switchDataRoomSetting.isChecked());
                    // Dataroom settings are written only when the loaded config has a dataroom
                    // block; empty number fields keep the loaded values.
                    if (editBox.getConfig().getDrConfig() != null) {
                        editBox.getConfig().getDrConfig().setAlertOn(cbJournalNotification.isChecked());
                        if (!TextUtils.isEmpty(etNoOfDownloads.getText().toString())) {
                            editBox.getConfig().getDrConfig().setDownloads(Long.parseLong(etNoOfDownloads.getText().toString()));
                        }
                        if (!TextUtils.isEmpty(etEveryMinutes.getText().toString())) {
                            editBox.getConfig().getDrConfig().setMins(Long.parseLong(etEveryMinutes.getText().toString()));
                        }
                        editBox.getConfig().getDrConfig().setCtaOn(cbCTA.isChecked());
                        if (cbCTA.isChecked()) {
                            editBox.getConfig().getDrConfig().setCtaText(etCTAMessage.getText().toString().trim());
                        }
                    }
                    // Auto-deletion is set to now plus the days, keeping the current time of day:
                    // 30 entered today gives the same clock time 30 days on; with the switch off
                    // it is removed.
                    if (switchTempBox.isChecked()) {
                        int days = Integer.parseInt(etTempBoxDuration.getText().toString());
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, days);
                        BoxMetaData.AutoDeletionConfigBean autoDeletionConfigBean = new BoxMetaData.AutoDeletionConfigBean();
                        autoDeletionConfigBean.setAutoDelete(calendar.getTimeInMillis());
                        editBox.getConfig().setAutoDeletionConfig(autoDeletionConfigBean);
                    } else {
                        editBox.getConfig().setAutoDeletionConfig(null);
                    }
                    // An edit sends the whole updated editBox object.
                    saveRequest = IdgardServices.getIdgardServices(CreateBoxActivity.this).editPrivacyBox(editBox);
                } else {

                    // In create mode a forced code with an empty field clicks the passcode switch
                    // and reads the field again so the generated code is sent.
                    if (boxMetaData.getConfig().isForceCode() && TextUtils.isEmpty(passCode)) {
                        switchUsePasscode.performClick();
                        passCode = etPasscode.getText().toString();
                    }

                    showProgressDialog(getString(R.string.pd_box_creating));

                    boxMetaData.setName(boxname.trim());
                    boxMetaData.getConfig().setJoinCode(passCode);
                    boxMetaData.getConfig().setContingent(Integer.parseInt(accessContigent));

                    boxMetaData.setMembers(joinedMembers);
                    boxMetaData.getPermission().setFileR(cbDownloadFileReadMsg.isChecked());
                    boxMetaData.getPermission().setFileW(cbUploadFileWriteMsg.isChecked());
                    boxMetaData.getPermission().setFileD(cbDeleteFileOtherUserinBox.isChecked());
                    boxMetaData.getPermission().setChatRW(cbAccessChat.isChecked());
                    boxMetaData.getPermission().setJournalR(cbAccessDataroomJournal.isChecked());
                    boxMetaData.getPermission().setUserR(cbSeeOtherBoxMember.isChecked());
                    // Dataroom state is written only when the temporary box is off; with it on,
                    // the flag and settings from the fetched metadata are sent unchanged.
                    if (!switchTempBox.isChecked()) {
                        boxMetaData.setDr(switchDataRoomSetting.isChecked());
                        if (switchDataRoomSetting.isChecked() && boxMetaData.getConfig().getDrConfig() != null) {
                            boxMetaData.getConfig().getDrConfig().setAlertOn(cbJournalNotification.isChecked());
                            if (!TextUtils.isEmpty(etNoOfDownloads.getText().toString())) {
                                boxMetaData.getConfig().getDrConfig().setDownloads(Long.parseLong(etNoOfDownloads.getText().toString()));
                            }
                            if (!TextUtils.isEmpty(etEveryMinutes.getText().toString())) {
                                boxMetaData.getConfig().getDrConfig().setMins(Long.parseLong(etEveryMinutes.getText().toString()));
                            }
                            boxMetaData.getConfig().getDrConfig().setCtaOn(cbCTA.isChecked());
                            if (cbCTA.isChecked()) {
                                boxMetaData.getConfig().getDrConfig().setCtaText(etCTAMessage.getText().toString().trim());
                            }
                        }
                    }
                    // Same deletion date rule as in edit mode: now plus the entered days, or no
                    // auto-deletion when the switch is off.
                    if (switchTempBox.isChecked()) {
                        int days = Integer.parseInt(etTempBoxDuration.getText().toString());
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, days);
                        BoxMetaData.AutoDeletionConfigBean autoDeletionConfigBean = new BoxMetaData.AutoDeletionConfigBean();
                        autoDeletionConfigBean.setAutoDelete(calendar.getTimeInMillis());
                        boxMetaData.getConfig().setAutoDeletionConfig(autoDeletionConfigBean);
                    } else {
                        boxMetaData.getConfig().setAutoDeletionConfig(null);
                    }
                    // A new box is sent as the filled boxMetaData object.
                    saveRequest = IdgardServices.getIdgardServices(CreateBoxActivity.this).createPrivacyBox(boxMetaData);
                }
                saveRequest.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        dismissProgressDialog();
                        LogUtils.LOGE("Response", response.message());
                        // Only HTTP 200 counts as success; it shows the created or updated message
                        // and closes the screen, while any other code keeps the form open for
                        // another try.
                        if (response != null && response.code() == 200) {
                            if (action != null && action.equals(getString(R.string.action_edit_box))) {
                                AppUtils.showSnack(CreateBoxActivity.this, R.string.toast_box_updated, false);
                            } else {
                                AppUtils.showSnack(CreateBoxActivity.this, R.string.toast_box_created, false);
                            }
                            finish();
                        } else
                            AppUtils.showSnack(CreateBoxActivity.this, R.string.toast_operation_failed, true);
                    }

                    // A network failure also keeps the form open with the failure message.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        dismissProgressDialog();
                        AppUtils.showSnack(CreateBoxActivity.this, R.string.toast_operation_failed, true);
                    }
                });
            }
        } else {
            // Reached for an open box with passcodes on and an empty passcode.
            etPasscode.requestFocus();
            AppUtils.showSnack(this, getString(R.string.err_required_passcode), true);
        }
    }

}
