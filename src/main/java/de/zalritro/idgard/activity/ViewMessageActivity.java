/*
 * Shows one note (message) from a box and lets the user answer it with a new note. On create it
 * reads the note summary and its box from the intent extras and fills the views from cached note
 * JSON held by BoxDataManager. When online, it then fetches the full note from the server, fills
 * the views again and, if caching is on, stores the returned JSON. The file field and strDate hold
 * the last loaded note and its formatted time; fillViews sets both and reply reads both, so
 * nothing can be sent before a note has loaded. Replying takes two taps: the first reveals the
 * input field, and the second builds the quoted message and posts it as a new note in the same
 * parent node, closing the screen on success.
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
import android.widget.TextView;

import com.google.gson.Gson;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.parsingutils.IdgardPermissionUtils;
import de.zalritro.idgard.parsingutils.IdgardPrasingUtil;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.utils.RecentFileDataManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// This activity is used to display the message content.
public class ViewMessageActivity extends BaseActivity {

    private TextView tvSubject, tvSenderNDate, tvMessage;
    private TextView btnReply;
    private EditText etReply;
    /**
     * fileDTO is the summary from the intent and supplies the box, parent and node ids for every
     * server call; file is the full note, parsed from cache or fetched, and is what the views and
     * the reply text use.
     */
    private FileDTO fileDTO, file;
    /**
     * Creation time of the loaded note as set by fillViews, quoted in the reply's separator line.
     */
    private String strDate;
    /**
     * Stays true until reply first runs while online with a note loaded; reply then sets it to
     * false, and every later call sends.
     */
    private boolean isSend = true;
    /**
     * Null when there are no extras; when set, onPrepareOptionsMenu hides the send item for a box
     * that is not writable.
     */
    private BoxSummary box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_view_message);
        setTitle("");
        // show back button on action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The extras carry the note summary under extrafile and its box under extrabox; the note
        // name serves as the title.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            fileDTO = (FileDTO) bundle.getSerializable("extrafile");
            box = (BoxSummary) bundle.getSerializable("extrabox");
            setTitle(fileDTO.getName());
        }
        tvSubject = findViewById(R.id.tv_msg_subject);
        tvSenderNDate = findViewById(R.id.tv_sender);
        tvMessage = findViewById(R.id.tv_message);
        btnReply = findViewById(R.id.btn_reply);
        etReply = findViewById(R.id.et_reply);

        // Cached JSON for this node is shown first, so the screen has content offline or before
        // the request returns; a null parse result leaves the views empty.
        String fileJson = BoxDataManager.getInstance(this).getNoteJson(fileDTO.getNodeId());
        if(!TextUtils.isEmpty(fileJson)) {
            file = IdgardPrasingUtil.parseNoteResponse(fileJson);
            if (file != null) {
                fillViews(file);
            }
        }
        // Runs even when the cache already filled the views; when online, the server response
        // replaces file and refills them.
        loadNoteContent();
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In offline-authorized mode the button does nothing, so the field never appears
                // and nothing is sent.
                if (!AppUtils.isOfflineAuthorized) {
                    btnReply.setText(R.string.commons_send);
                    etReply.setVisibility(View.VISIBLE);
                    etReply.requestFocus();
                    // On the first tap that reaches reply with a note loaded, reply only flips
                    // isSend; the label now reads Send and the field is visible, so the next tap
                    // sends.
                    reply();
                }
            }
        });
        // Java picks the TextView overload for tvMessage and the more specific EditText overload
        // for etReply.
        setLongClickForMessageView(tvMessage);
        setLongClickForMessageView(etReply);

    }

    /**
     * Returning false from onCreateActionMode stops an action mode from starting, so neither the
     * selection toolbar nor, from API 23 on, the insertion-cursor toolbar appears.
     */
    private void setLongClickForMessageView(TextView textView) {
        // Disable paste and other option on long click with copy
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setCustomInsertionActionModeCallback exists only from API 23, so older devices keep
            // the stock insertion menu.
            textView.setCustomInsertionActionModeCallback(new ActionMode.Callback() {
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
        // This callback is set on every API level and cancels selection action modes, so copy is
        // not offered either.
        textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    /**
     * Same handling as the TextView overload, applied to the reply input.
     */
    private void setLongClickForMessageView(EditText editText) {
        // Disable paste and other option on long click with copy
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editText.setCustomInsertionActionModeCallback(new ActionMode.Callback() {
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
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps items from piling up, since the menu is prepared again each time it
        // is shown.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_send, menu);
        // A box that is not writable gets an empty menu; with no box the send item stays.
        if (box != null && IdgardPermissionUtils.isBoxWritable(box) == false) {
            menu.clear();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_replay) {
            // The menu item goes through performClick, so it takes the same path as the button,
            // including the offline-authorized check and the two-step flag.
            btnReply.performClick();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when offline or before a note has loaded; isSend then stays true.
     */
    public void reply() {
        if ((AppUtils.isOnline(this)) && (file != null)) {
            // the first call only opens the reply field, the next one sends
            if (isSend) {
                isSend = !isSend;
                return;
            }

            // The subject is the subject_re string formatted with the original note's name.
            String subject = String.format(getString(R.string.subject_re), file.getName());

            // Empty or null text becomes an empty string, so the body never contains the word
            // null.
            String content = TextUtils.isEmpty(file.getContent()) ? "" : file.getContent();
            String contentNew = TextUtils.isEmpty(etReply.getText().toString()) ? "" : etReply.getText().toString();
            // For typed text Thanks and creator C, the body is Thanks, a blank line, the line - -
            // - - - strDate (C) - - - - -, and then the original content.
            String newMessage = contentNew +
                    "\n\n- - - - - " + strDate + " (" + file.getCreator() + ") - - - - -\n" +
                    content;
            sendReply(subject, newMessage);
        }
    }

    /**
     * @param file to fill views
     */
    private void fillViews(FileDTO file) {
        if (file == null) {
            try {
                RecentFileDataManager.getInstance(this).removeFromRecentFile(this.file.getNodeId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onBackPressed();
            return;
        }
        tvSubject.setText(file.getName());
        // The timestamp uses the device locale for the pattern; strDate is kept for the quote
        // header that reply builds.
        strDate = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(file.getTs());
        tvSenderNDate.setText(file.getCreator() + ", " + strDate);
        tvMessage.setText(file.getContent());
    }

    /**
     * @param subject subject of the reply
     * @param content body
     */
    private void sendReply(String subject, String content) {
        // When offline, this returns without showing the dialog or sending.
        if (!AppUtils.isOnline(this))
            return;
        FileDTO note = new FileDTO();
        note.setName(subject);
        note.setContent(content);
        // The reply is created as a note in the original note's parent node and box, so it sits
        // beside the message it answers.
        note.setNodeId(fileDTO.getParentNodeId());
        note.setBoxId(fileDTO.getBoxId());
        note.setNote(true);
        // Both callbacks dismiss this dialog, so it closes on success, on an error status and on a
        // transport failure.
        showProgressDialog(null);
        IdgardServices.getIdgardServices(this).createNote(note).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissProgressDialog();
                // An error status keeps the screen open with the typed reply and tells of the
                // failure, as a transport failure keeps it open too.
                if (!response.isSuccessful()) {
                    AppUtils.showSnack(ViewMessageActivity.this, R.string.toast_operation_failed, true);
                    return;
                }
                onBackPressed();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure only closes the dialog; no message is shown and the typed
                // reply stays in the field.
                dismissProgressDialog();
            }
        });
    }

    /**
     * Loads the complete note content and fills the views
     */
    private void loadNoteContent() {
        // When offline, the screen keeps whatever the cache showed and shows no error.
        if (!AppUtils.isOnline(this))
            return;

        IdgardServices.getIdgardServices(this).viewNote(fileDTO.getBoxId(), fileDTO.getParentNodeId(), fileDTO.getNodeId()).enqueue(new Callback<FileDTO>() {
            @Override
            public void onResponse(Call<FileDTO> call, Response<FileDTO> response) {
                // Retrofit gives no body for an error status, so such a response also takes the
                // else branch and shows the connection-failure message.
                if (response != null && response.body() != null) {
                    file = response.body();
                    fillViews(file);
                    // The note is stored only when caching is enabled, as Gson JSON under the node
                    // id, the form onCreate reads back through parseNoteResponse.
                    if (AppUtils.isCaching(ViewMessageActivity.this)) {
                        BoxDataManager.getInstance(ViewMessageActivity.this).saveNoteJson(fileDTO.getNodeId(), new Gson().toJson(response.body()));
                    }


                } else {
                    AppUtils.showSnack(ViewMessageActivity.this, R.string.server_connection_failed, true);
                }
            }

            @Override
            public void onFailure(Call<FileDTO> call, Throwable t) {
                // Transport failures are logged with the exception message and reported with the
                // same snack as an empty response.
                LogUtils.LOGE(getClass().getName(), t.getMessage());
                AppUtils.showSnack(ViewMessageActivity.this, R.string.server_connection_failed, true);
            }
        });
    }
}
