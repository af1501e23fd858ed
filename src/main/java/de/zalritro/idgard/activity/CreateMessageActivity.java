/*
 * Lets the user write a note with a title and content inside a box folder. The save button or the
 * save menu item checks that the title is set, then calls createNote. In offline mode createNote
 * queues the note in BoxDataManager's offline upload list; otherwise it posts the note through the
 * createNote API behind a progress dialog, shows a snackbar and returns to the previous screen.
 * The box and parent ids read from the intent extras in onCreate feed both paths.
 */
package de.zalritro.idgard.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.LogUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class CreateMessageActivity extends BaseActivity {

    private Button btnSaveNote;
    private EditText etNoteTitle, etNoteContent;
    private String noteTitle, noteContent;
    /**
     * Both stay null when the intent carries no extras, and a note is then built without box or
     * parent ids.
     */
    private String boxId, parentId;
    private BoxSummary boxSummary;
    private FileDTO parentFileDTO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_create_message);
        setTitle(R.string.commons_new_message);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // "BOX_ID" gives the box, "EXTRA_BOX_ID" gives the parent node the note is created
            // under, and "extrafile" gives the parent file, whose name replaces the screen title.
            boxId = extras.getString("BOX_ID");
            parentId = extras.getString("EXTRA_BOX_ID");
            boxSummary = (BoxSummary) extras.getSerializable("EXTRA_BOX_SUMMARY");
            parentFileDTO = (FileDTO) extras.getSerializable("extrafile");
            if (parentFileDTO != null) {
                setTitle(parentFileDTO.getName());
            }
        }
        etNoteTitle = findViewById(R.id.et_title_newnote);
        etNoteContent = findViewById(R.id.et_content_newnote);
        btnSaveNote = findViewById(R.id.btn_save_newnote);
        btnSaveNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteTitle = etNoteTitle.getText().toString();
                noteContent = etNoteContent.getText().toString();

                // Only the title is required; empty content is saved as an empty string.
                if (TextUtils.isEmpty(noteTitle)) {
                    AppUtils.showSnack(CreateMessageActivity.this, R.string.toast_enter_subject, true);
                } else {
                    createNote();
                }
            }
        });

        setLongClickForMessageView(etNoteTitle);
        setLongClickForMessageView(etNoteContent);
    }

    /**
     * Each callback returns false from onCreateActionMode, which keeps the action mode from
     * starting, so the field shows no cut, copy or paste menu for a selection.
     */
    private void setLongClickForMessageView(EditText editMSg) {
        // Disable the Copy Paste features of edit box
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editMSg.setCustomInsertionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }
        editMSg.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on every prepare, so this screen shows only the
        // save item.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_save) {
            // Reuses the button's click handler, so the menu item runs the same title check.
            btnSaveNote.performClick();

        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a separate FileDTO from the activity's boxId and parentId plus the given name and
     * content. It marks the note as read, sets the creator to the waiting-to-upload label so lists
     * show it as pending, and stamps it with the current time in milliseconds. It is stored under
     * the given note's node id, which equals parentId.
     */
    private void saveNoteToOfflineUpload(FileDTO fileDTO) {
        FileDTO file = new FileDTO();
        file.setBoxId(boxId);
        file.setNodeId(parentId);
        file.setName(fileDTO.getName());
        file.setContent(fileDTO.getContent());
        file.setHasRead(true);

        file.setCreator(getResources().getString(R.string.cap_waiting_to_upload));
        file.setNote(true);
        file.setTs(System.currentTimeMillis());

        BoxDataManager.getInstance(CreateMessageActivity.this).addFileToOfflineUpload(fileDTO.getNodeId(), file);
        // go back to previous screen
        onBackPressed();
    }

    // Api call to create notes.
    private void createNote() {
        final FileDTO newNote = new FileDTO();
        newNote.setName(noteTitle);
        newNote.setContent(noteContent);
        newNote.setNodeId(parentId);
        newNote.setBoxId(boxId);
        newNote.setNote(true);

        //For offlineMode
        if (MainActivity.isOfflineMode) {
            saveNoteToOfflineUpload(newNote);
            return;
        }

        // The progress dialog shown here is dismissed by whichever callback runs first.
        showProgressDialog(getString(R.string.pd_note_creating));
        IdgardServices.getIdgardServices(this).createNote(newNote).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    dismissProgressDialog();
                    // A parsed reply with a name counts as success; any other parsed reply shows
                    // the failure snackbar, and both leave the screen.
                    FileDTO newNote = new Gson().fromJson(response.body().string(), FileDTO.class);
                    if (newNote != null && newNote.getName() != null) {
                        LogUtils.LOGE(this.getClass().getName(), "Note created");
                        AppUtils.showSnack(CreateMessageActivity.this, R.string.toast_note_created, false);

                    } else {
                        LogUtils.LOGE(this.getClass().getName(), getString(R.string.toast_operation_failed));
                        AppUtils.showSnack(CreateMessageActivity.this, R.string.toast_operation_failed, true);
                    }
                    //go back to previous screen
                    CreateMessageActivity.this.onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                    // an error status has no body: the screen stays with the note and tells of it
                    AppUtils.showSnack(CreateMessageActivity.this, R.string.toast_operation_failed, true);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The empty-string concatenation passes a String even when the message is null, in
                // which case the snackbar shows "null".
                AppUtils.showSnack(CreateMessageActivity.this, "" + t.getLocalizedMessage(), true);
                dismissProgressDialog();

            }
        });
    }

}
