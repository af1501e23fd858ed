/*
 * Lets the user pick a destination inside a box, either to move one file or to upload content
 * shared from another app. In move mode, the launching intent carries "extrabox" and "extrafile";
 * the activity shows a MoveFilesFragment and returns the chosen folder through setResult. In share
 * mode (ACTION_SEND or ACTION_SEND_MULTIPLE), it starts with a ShareFilesFragment, and each box or
 * folder opened afterwards replaces the fragment tagged "FILEFRAGMOVE", which the upload, chat and
 * move buttons read. Shared Uris are resolved to local paths, and paths inside the app's data
 * directory are rejected; the rest are queued for FileUploaderService, or stored as offline
 * uploads when MainActivity.isOfflineMode is set. In a data room where no shared file is a
 * non-PDF, the user first picks a read-only, watermark or no option.
 */
package de.zalritro.idgard.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dialog.ShareLinkDialogFrag;
import de.zalritro.idgard.dto.BoxFlags;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.DataRoomStat;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.FileOption;
import de.zalritro.idgard.dto.PermissionEntity;
import de.zalritro.idgard.dto.UploadFileDTO;
import de.zalritro.idgard.dto.UploadFileStatus;
import de.zalritro.idgard.fragment.MoveFilesFragment;
import de.zalritro.idgard.fragment.ShareFilesFragment;
import de.zalritro.idgard.listeners.FileUploadListener;
import de.zalritro.idgard.transporter.FileUploaderService;
import de.zalritro.idgard.utils.AppDefaults;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.UploadFileDataManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static de.zalritro.idgard.dto.FileExtensions.PDF;
import static de.zalritro.idgard.dto.FileExtensions.getFileExtensionFromFileName;
import static de.zalritro.idgard.utils.LogUtils.LOGE;
import static de.zalritro.idgard.utils.LogUtils.LOGI;

/**
 * The MoveActivity class lets the user choose a destination folder, either for
 * moving a file or for uploading shared files, notes and chat messages into a box.
 */
public class MoveActivity extends BaseActivity implements FileUploadListener {

    /**
     * Shared content Uris. This stays null when ACTION_SEND has no EXTRA_STREAM, and then
     * uploadItem uploads nothing and shows no message.
     */
    private ArrayList<Uri> uris;
    /**
     * Set only in share mode. addFileFragment uses it to decide whether the box view goes on the
     * back stack.
     */
    private boolean isShare = false;
    private String action;
    /**
     * Text shared through EXTRA_TEXT. When it is non-empty, the upload button opens the note
     * dialog instead of uploading files, and the chat button is shown.
     */
    private String noteText;
    private FileDTO fileDTO;    // This is file which to be moved.
    /**
     * Holds the most recently created instance. getMoveActivity, uploadFile, the option dialog and
     * the snackbars use it as their context.
     */
    private static Activity activity;
    /**
     * Option picked in the data-room dialog. getPath's background copy also reads it, so a copied
     * file uses whatever was picked before.
     */
    private int dataroomSelectedOption;
    /**
     * Becomes true once the dialog is confirmed, so later uploadItem calls reuse
     * dataroomSelectedOption without asking. onUploadSuccess clears it.
     */
    private boolean dataroomOptionApplyAll;

    public static Activity getMoveActivity() {
        return activity;
    }

    static {
        // Runs once when the class loads, before any instance exists, so vector drawables in this
        // activity's resources work on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Sets up the view either for sharing into a box or for moving a file.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LOGI(this.getClass().getName(), "Move Activity");
        // Stored first so that every helper reading the static field sees this instance.
        activity = this;
        setTitle(getString(R.string.commons_choose_destination));
        setContentView(R.layout.activity_move_item);
        Intent intent = getIntent();
        action = intent.getAction();
        noteText = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Null in share mode, because only the move caller passes "extrafile".
        fileDTO = (FileDTO) getIntent().getSerializableExtra("extrafile");
        if (TextUtils.isEmpty(noteText))
            findViewById(R.id.btn_chat).setVisibility(View.GONE);
        else
            findViewById(R.id.btn_chat).setVisibility(View.VISIBLE);

        // A null action, as from a plain launch, falls through to move mode.
        if (action != null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))) {
            isShare = true;
            findViewById(R.id.btn_upload).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_move).setVisibility(View.GONE);

            if (action.equals(Intent.ACTION_SEND)) {
                Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (u != null) {
                    uris = new ArrayList<>();
                    uris.add(u);
                }
            } else {
                // May be null if the sender put no stream list.
                uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }
            // Share mode starts at the list of boxes rather than inside a box.
            addBoxFragment();
        } else {
            findViewById(R.id.btn_upload).setVisibility(View.GONE);
            findViewById(R.id.btn_move).setVisibility(View.VISIBLE);
            //Box summary
            BoxSummary box = (BoxSummary) getIntent().getExtras().getSerializable("extrabox");
            addFileFragment(box);
        }
        // Copies the current window attributes so that only the height changes to full screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    /**
     * This method helps to go back to previous activity or fragment.
     */
    @Override
    public void onBackPressed() {
        // Before going back, the visible folder fragment receives its box and the file being
        // moved.
        MoveFilesFragment fragment = (MoveFilesFragment) getSupportFragmentManager()
                .findFragmentByTag("FILEFRAGMOVE");
        if (fragment != null && fragment.isVisible()) {
            fragment.setFilePathtoBoxSummary(fragment.getBox(), fileDTO, true);
        }
        // Checks the framework fragment manager's back stack; otherwise the default back handling
        // runs.
        if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }

    /**
     * Closes this activity.
     */
    public void closeDialog(View v) {
        finish();
    }

    /**
     * Destroy activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the chosen target folder for the current file (defined in onCreate method) as result.
     */
    public void moveItem(View v) {
        // Acts only while a folder view is visible; otherwise the tap is ignored.
        MoveFilesFragment f = (MoveFilesFragment) getSupportFragmentManager().findFragmentByTag("FILEFRAGMOVE");
        if (f != null && f.isVisible()) {
            String targetID = f.getID();
            LOGI(this.getClass().getName(), "Target = " + targetID);
            Intent data = new Intent();
            // BOXID carries the current folder's id from the fragment, not the box id, together
            // with the box's offline path and the moved file.
            data.putExtra("BOXID", f.getID());
            data.putExtra("CURRENT_OFFLINE_PATH", f.getBox().getOfflineFilePath());
            data.putExtra("extrafile", fileDTO);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Upload the currently chosen File
     */
    public void uploadItem(View v) {
        // First check for read external permission

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // The request's outcome arrives in onRequestPermissionsResult, which calls this method
            // again once the permission is granted.
            checkPermission(MoveActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            MoveFilesFragment f = (MoveFilesFragment) getSupportFragmentManager().findFragmentByTag("FILEFRAGMOVE");
            if (f != null && f.isVisible()) {
                BoxSummary box = f.getBox();
                // Handle if note is added by user for URL
                if (!TextUtils.isEmpty(noteText)) {
                    // Blocked only when the box is read-only and the user is neither owner nor
                    // manager. For example, a read-only box owned by the user still allows the
                    // note.
                    if (!(BoxFlags.isReadOnly(box.getFlag())
                            && !BoxFlags.isOwner(box.getFlag())
                            && !BoxFlags.isManager(box.getFlag()))) {
                        ShareLinkDialogFrag dialog = new ShareLinkDialogFrag();
                        Bundle args = new Bundle();
                        // BOX_ID is the box's id, and BOXID is the id of the folder currently
                        // shown.
                        args.putString("ACTION", "NOTE");
                        args.putString("BOXLINK", noteText);
                        args.putString("BOX_ID", box.getId());
                        args.putString("BOXID", f.getID());
                        dialog.setArguments(args);
                        dialog.show(getSupportFragmentManager(), "");
                    } else {
                        // Displays error toast when user tries to upload it in readonly box
                        Toast.makeText(this, getResources().getString(R.string.toast_upload_failed), Toast.LENGTH_LONG).show();
                    }
                }
                // Upload file if found.
                else {
                    if (uris != null) {
                        if (!(BoxFlags.isReadOnly(box.getFlag()) && !BoxFlags.isOwner(box.getFlag()) && !BoxFlags.isManager(box.getFlag()))) {
                            List<String> paths = new ArrayList<>();
                            for (Uri uri : uris) {
                                LOGI(this.getClass().getName(), "Uri:" + uri);
                                String temp = uri.toString().replace("#protected", "");
                                String fileName = temp.substring(temp.lastIndexOf("/") + 1, temp.length());
                                // Returns null for files inside the app's data directory and for
                                // content without a path. In the second case, the copy thread
                                // uploads the file on its own.
                                String path = getPath(uri, f.getBox().getId(), f.getID(), fileName);

                                LOGI(this.getClass().getName(), "URI Path:" + path);

                                // Only resolved paths are kept, and only while the fragment has a
                                // folder id.
                                if (uri != null && path != null && f.getID() != null) {
                                    paths.add(path);
                                }
                            }
                            try {

                                if (paths.size() > 0) {

                                    // Outside data rooms, or when any file is not a PDF, files go
                                    // up with no option. Otherwise the user is asked once, and the
                                    // answer is reused for this activity's later uploads.
                                    if (!BoxFlags.isDataRoom(box.getFlag()) || isContainsNonPDFFiles(paths)) {
                                        uploadFile(paths, f.getBox().getId(), f.getID(), this, FileOption.NONE.value);
                                    } else {
                                        if (!dataroomOptionApplyAll) {
                                            showUploadOptionDialog(f, paths);
                                        } else {
                                            uploadFile(paths, f.getBox().getId(), f.getID(), this, dataroomSelectedOption);
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Displays error toast when user tries to upload it in readonly box
                            Toast.makeText(this, getResources().getString(R.string.toast_upload_failed), Toast.LENGTH_LONG).show();
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as one path has an extension other than pdf, compared
     * case-insensitively. A path whose extension comes back null does not count. For example,
     * ["a.pdf", "b.PDF"] gives false, while ["a.pdf", "c.docx"] gives true.
     */
    private boolean isContainsNonPDFFiles(List<String> filePaths) {
        for (String filePath : filePaths) {
            String extension = getFileExtensionFromFileName(filePath);
            if (extension != null && !extension.equalsIgnoreCase(PDF.getExtension())) {
                return true;
            }
        }
        return false;
    }

    private void showUploadOptionDialog(MoveFilesFragment f, List<String> paths) {
        // Index 2 preselects the third entry, which the click handler maps to NONE.
        int checkItem = 2;  // Default is none option is selected.

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.cap_dataroom_options));

        builder.setSingleChoiceItems(R.array.upload_options, checkItem, null);
        builder.setPositiveButton(R.string.commons_upload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 maps to READONLY and position 1 to WATERMARK. Any other position,
                // including -1 when nothing is checked, maps to NONE.
                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                // Set before the check below, so the option is always remembered for later
                // uploads.
                dataroomOptionApplyAll = true;
                int option;
                if (selectedPosition == 0) {
                    option = FileOption.READONLY.value;
                } else if (selectedPosition == 1) {
                    option = FileOption.WATERMARK.value;
                } else {
                    option = FileOption.NONE.value;
                }

                if (dataroomOptionApplyAll)
                    dataroomSelectedOption = option;

                // The option is applied only to PDF paths inside uploadFile.
                uploadFile(paths, f.getBox().getId(), f.getID(), MoveActivity.this, option);
            }
        });
        // Cancel just closes the dialog: nothing is uploaded and dataroomApplyAll stays false.
        builder.setNegativeButton(R.string.commons_cancel, null);
        builder.create().show();
    }

    /**
     * Send chat message while sharing URL.
     */
    public void chatMessage(View v) {
        // Unlike uploadItem, this does not require the fragment to be visible, but it needs the
        // fragment's box to be non-null.
        MoveFilesFragment f = (MoveFilesFragment) getSupportFragmentManager().findFragmentByTag("FILEFRAGMOVE");
        if (f != null && f.getBox().getId() != null) {
            BoxSummary box = f.getBox();
            // Same permission rule as the note upload, but a blocked chat gives no toast.
            if (!(BoxFlags.isReadOnly(box.getFlag()) && !BoxFlags.isOwner(box.getFlag()) && !BoxFlags.isManager(box.getFlag()))) {
                ShareLinkDialogFrag dialog = new ShareLinkDialogFrag();
                Bundle args = new Bundle();
                args.putString("ACTION", "CHAT");
                args.putString("BOXLINK", noteText);
                args.putString("BOX_ID", box.getId());
                args.putString("BOXID", f.getID());
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * This method gets the local file path of the given uri. Content without a path
     * is copied into the app's files directory and uploaded in the background.
     */
    private String getPath(final Uri uri, final String boxID, final String folderID, final String fileName) {
        try {
            // A file: Uri already names a local file and goes straight to the data-directory
            // check.
            if (uri.toString().startsWith("file:")) {
                return outsideAppDataPath(new File(uri.getPath()));
            }

            // For content Uris this is the Uri's path part, which may be a document id rather than
            // a real file path.
            String sdCardDir = uri.getPath();
            if (sdCardDir == null) {
                // With no path, the content is streamed in 1024-byte chunks into
                // getFilesDir()/fileName on a background thread and uploaded from there. This
                // method then reaches the last return, where new File(null) throws, so the catch
                // returns null.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ContentResolver resolver = getContentResolver();
                            InputStream input = resolver.openInputStream(uri);
                            String copyPath = getFilesDir().getPath() + File.separatorChar + fileName;
                            Uri uri1 = Uri.fromFile(new File(copyPath));
                            OutputStream output = resolver.openOutputStream(uri1);

                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = input.read(buf)) > 0) {
                                output.write(buf, 0, len);
                            }
                            List<String> paths = new ArrayList<>();
                            paths.add(copyPath);

                            // Uploads only the copied file, using the data-room option remembered
                            // so far.
                            uploadFile(paths, boxID, folderID, MoveActivity.this, dataroomSelectedOption);
                            input.close();
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else if (sdCardDir.contains(":")) {
                // A document id like "/document/primary:Download/a.pdf" splits into
                // "/document/primary" and "Download/a.pdf", which resolve against external storage
                // to give <external>/Download/a.pdf. With any other prefix, the root is null and
                // the part after the colon is used as it stands.
                if (sdCardDir.split(":").length > 1) {
                    // the shared storage's document id "primary:<path>" is relative to its root
                    File root = sdCardDir.split(":")[0].endsWith("/primary") ? Environment.getExternalStorageDirectory() : null;
                    return outsideAppDataPath(new File(root, sdCardDir.split(":")[1]));
                }
            }
            // Any other path, including one with a colon but nothing after it, is treated as a
            // file path directly.
            return outsideAppDataPath(new File(sdCardDir));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the absolute path of the given file, or null if it lies within the app's data directory.
     */
    private String outsideAppDataPath(File file) throws IOException {
        // Canonical paths resolve symlinks and ".." segments. This means a path like
        // "/sdcard/../data/data/<pkg>/x" is still recognised as being inside the data directory.
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        // Adding the separator keeps a sibling such as "<dataDir>2/file" from matching a prefix of
        // dataDir.
        if (target.equals(dataDir) || target.startsWith(dataDir + File.separator)) {
            LOGE(this.getClass().getName(), "Shared file is located in the app data directory");
            return null;
        }
        // The absolute path is returned, not the canonical one used for the check.
        return file.getAbsolutePath();
    }

    /**
     * This function is used to add Box Fragment.
     */
    private void addBoxFragment() {
        // All buttons are enabled while browsing boxes. Permission limits apply once a box is
        // opened in addFileFragment.
        findViewById(R.id.btn_upload).setEnabled(true);
        findViewById(R.id.btn_move).setEnabled(true);
        findViewById(R.id.btn_chat).setEnabled(true);

        ShareFilesFragment fragment = new ShareFilesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replaces the content without adding to the back stack, so this box list is the bottom of
        // share navigation.
        ft.replace(R.id.fl_files, fragment, "BOXFRAGSHARE").commit();
    }

    /**
     * This function is used to show the files of the given box.
     */
    public void addFileFragment(BoxSummary box) {
        findViewById(R.id.btn_upload).setEnabled(true);
        findViewById(R.id.btn_move).setEnabled(true);
        findViewById(R.id.btn_chat).setEnabled(true);

        PermissionEntity p1 = box.getPermission();

        // With no permission entity, all three buttons stay enabled.
        if (p1 != null) {
            // Without file write permission, both upload and move are disabled. Chat depends only
            // on chat read/write permission.
            if (!p1.isFileW()) {
                findViewById(R.id.btn_upload).setEnabled(false);
                findViewById(R.id.btn_move).setEnabled(false);
            }
            if (!box.getPermission().isChatRW()) {
                findViewById(R.id.btn_chat).setEnabled(false);
            }
        }
        MoveFilesFragment fragment = new MoveFilesFragment();
        Bundle args = new Bundle();
        args.putSerializable("extrabox", box);
        fragment.setArguments(args);

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.fl_files, fragment, "FILEFRAGMOVE");
        // In share mode, back returns from the box to the box list. In move mode, the box view is
        // the first screen and is not stacked.
        if (isShare) {
            trans.addToBackStack(null);
        }
        trans.commit();

    }

    /**
     * This function is used to show the content of the given folder.
     */
    public void addFolderFragment(FileDTO node, BoxSummary boxSummary, String boxIdPassed) {
        MoveFilesFragment fragment = new MoveFilesFragment();
        Bundle args = new Bundle();
        args.putSerializable("extrafile", node);
        args.putSerializable("extrabox", boxSummary);
        args.putString("extraboxid", boxIdPassed);
        fragment.setArguments(args);
        // Each folder is pushed under the same tag, so tag lookups always find the folder opened
        // most recently, while back returns to its parent.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.fl_files, fragment, "FILEFRAGMOVE").addToBackStack("trans").commit();
    }

    @Override
    public void onUploadSuccess(UploadFileDTO dto) {
        // Clears the remembered data-room choice before closing. The dto argument is not read, and
        // the offline path passes null.
        dataroomOptionApplyAll = false;
        finish();
    }

    @Override
    public void onUploadFailed(UploadFileDTO dto) {
        Toast.makeText(MoveActivity.this,
                getString(R.string.toast_upload_failed), Toast.LENGTH_LONG)
                .show();
        finish();
    }

    /**
     * Copies the note's box, node, name and content into a new FileDTO marked as a note. It is
     * labelled as waiting to upload, timestamped now, and stored under the node id until it can be
     * sent.
     */
    private void saveNoteToOfflineUpload(FileDTO node) {
        FileDTO newfile = new FileDTO();
        newfile.setBoxId(node.getBoxId());
        newfile.setNodeId(node.getNodeId());
        newfile.setName(node.getName());
        newfile.setContent(node.getContent());
        newfile.setHasRead(true);
        newfile.setCreator(getResources().getString(R.string.cap_waiting_to_upload));
        newfile.setNote(true);
        newfile.setTs(System.currentTimeMillis());
        BoxDataManager.getInstance(this).addFileToOfflineUpload(node.getNodeId(), newfile);

        finish();
    }


    /**
     * Adds note to current folder.
     *
     * @param node FileDTO to be added as note.
     */
    public void addNote(FileDTO node) {

        // Offline, the note is stored locally and no request is made.
        if (MainActivity.isOfflineMode) {
            saveNoteToOfflineUpload(node);
            return;
        }

        showProgressDialog(R.string.pd_note_creating);
        // request is a field this class does not declare. The callback always finishes the
        // activity, whatever the outcome.
        request.createNote(node).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    dismissProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A response with no body, such as an error status, throws here. The catch
                    // skips the toast, and the activity still finishes.
                    FileDTO fileDTO = new Gson().fromJson(response.body().string(), FileDTO.class);
                    // Success is judged by whether the returned node has a name.
                    if (fileDTO != null && fileDTO.getName() != null)
                        Toast.makeText(MoveActivity.this, getString(R.string.toast_note_created), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(MoveActivity.this, getString(R.string.toast_operation_failed), Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();

                Toast.makeText(MoveActivity.this, getString(R.string.toast_operation_failed), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * Builds an offline entry with the file's current size and a data-room status. The status
     * names the option and marks conversion as "SUCCESS".
     */
    private void saveFileToOfflineUpload(String path, String boxId, String parentId, int option) {
        File file = new File(path);
        FileDTO offlineFileDTO = new FileDTO();
        offlineFileDTO.setBoxId(boxId);
        offlineFileDTO.setNodeId(parentId);
        offlineFileDTO.setPath(path);
        offlineFileDTO.setTs(System.currentTimeMillis());
        offlineFileDTO.setSize(file.length());
        offlineFileDTO.setCreator(getString(R.string.cap_waiting_to_upload));
        offlineFileDTO.setHasRead(true);
        offlineFileDTO.setName(file.getName());
        offlineFileDTO.setOwn(true);
        DataRoomStat drStat = new DataRoomStat();
        // Any value other than WATERMARK or READONLY is stored as NONE.
        if (option == FileOption.WATERMARK.value) {
            drStat.setOption(FileOption.WATERMARK.toString());
        } else if (option == FileOption.READONLY.value) {
            drStat.setOption(FileOption.READONLY.toString());
        } else {
            drStat.setOption(FileOption.NONE.toString());
        }
        drStat.setConvert("SUCCESS");
        offlineFileDTO.setDrStat(drStat);
        BoxDataManager.getInstance(activity).addFileToOfflineUpload(parentId, offlineFileDTO);
        // Each offline file saved this way finishes the activity through onUploadSuccess.
        onUploadSuccess(null);
    }


    /**
     * Queues the files for upload and starts FileUploaderService; in offline mode it keeps them
     * among the offline uploads instead.
     *
     * @param paths List of paths of file to be uploaded.
     * @param boxId BoxID in which file to be uploaded.
     */
    public void uploadFile(final List<String> paths, String boxId, String parentId, FileUploadListener listener, int selectedOption) {


        // The option is worked out per file: only PDFs take selectedOption, and every other file
        // is uploaded with NONE.
        int option = FileOption.NONE.value;

        //first check for invalid file length
        for (String path : new ArrayList<>(paths)) {
            // The loop runs over a copy of the list so that paths.remove below does not disturb
            // the iteration.
            File file = new File(path);

            option = FileOption.NONE.value;
            String extension = getFileExtensionFromFileName(file.getName());
            if (extension != null && extension.equalsIgnoreCase(PDF.getExtension())) {
                option = selectedOption;
            }

            // A file larger than AppDefaults.UPLOAD_LIMIT is dropped with a snackbar, and the
            // other files continue. A missing file has length 0, so it passes this check.
            if (file.length() > AppDefaults.UPLOAD_LIMIT) {
                AppUtils.showSnack(activity, R.string.toast_upload_limit_exceed, true);
                paths.remove(path);
            } else if (MainActivity.isOfflineMode) {
                saveFileToOfflineUpload(path, boxId, parentId, option);
            }

        }
        // offline, the files wait in the offline uploads and are not queued as well
        if (MainActivity.isOfflineMode)
            return;

        try {
            // Each remaining path becomes an entry marked UPLOADING and timestamped now, with its
            // own option.
            ArrayList<UploadFileDTO> uploadFileDTOs = new ArrayList<>();
            for (String path : paths) {
                File file = new File(path);
                option = FileOption.NONE.value;
                String extension = getFileExtensionFromFileName(file.getName());
                if (extension != null && extension.equalsIgnoreCase(PDF.getExtension())) {
                    option = selectedOption;
                }
                uploadFileDTOs.add(new UploadFileDTO(file.getName(), path, UploadFileStatus.UPLOADING.toString(), System.currentTimeMillis(), null, boxId, parentId, option));
            }
            final Intent serviceIntent = new Intent(activity, FileUploaderService.class);

            try {
                for (UploadFileDTO uploadFileDTO : uploadFileDTOs) {
                    // Entries are saved before the service starts, so the service can find them.
                    // addToUploadFile can throw JSONException, which skips the service start.
                    UploadFileDataManager.getInstance(activity).addToUploadFile(uploadFileDTO);
                }
                // If the first start returns null, the start is tried again with the
                // foreground-start action set.
                if (activity.startService(serviceIntent) == null) {
                    serviceIntent.setAction("de.idgard.android.boxes.service.action_start_foreground");
                    activity.startService(serviceIntent);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even when every path was removed for size, so the activity still closes.
            Toast.makeText(activity, R.string.commons_uploading,
                    Toast.LENGTH_LONG).show();
            finish();

        } catch (Exception e) {
            e.printStackTrace();
            LOGE(this.getClass().getName(), "Uploading failed");
            try {
                AppUtils.showSnack(activity, R.string.toast_upload_failed, true);
            } catch (Exception ex) {
            }
        }
    }

    // Show Explanation
    private void checkPermission(final Context context, final String permission) {
        // If a rationale should be shown, the request waits until the user taps OK on an
        // indefinite snackbar. Otherwise a short notice is shown and the request is made at once.
        if (shouldShowRequestPermissionRationale(permission)) {
            Snackbar.make(activity.findViewById(R.id.snackbarPosition), getString(R.string.commons_apps_need_permission),
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.commons_ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 0 matches the case handled in onRequestPermissionsResult.
                    requestPermissions(new String[]{permission}, 0);
                }
            }).show();
        } else {
            Snackbar.make(activity.findViewById(R.id.snackbarPosition), getString(R.string.commons_permission_not_granted),
                    Snackbar.LENGTH_SHORT).show();
            requestPermissions(new String[]{permission}, 0);
        }
    }

    /**
     * Handles the result of the storage permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            case 0:
                // Each returned permission is checked with its own result. Granting read storage
                // repeats uploadItem, whose view argument is not used, and denying it closes the
                // activity.
                for (int i = 0; i < permissions.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            // permission was granted
                            uploadItem(null);
                        }

                    } else {
                        if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            // permission denied
                            finish();
                        }
                    }
                }
                break;
            default:
                // Results for other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
