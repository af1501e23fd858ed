/*
 * Lists the recently opened files kept by RecentFileDataManager. The user can search them, select
 * several to remove from the list, or open one. The list is reloaded on every onStart and on
 * pull-to-refresh, and each reload first clicks the cancel control to drop any selection. The
 * inner ItemMultiChoiceListener keeps the selected files; its list drives the bottom action bar
 * and the delete dialog. A tap while something is selected toggles the item. Otherwise it opens a
 * note, a converted read-only file, or a local copy, or it starts a download after a storage
 * permission check that the tmp_ fields carry across.
 */
package de.zalritro.idgard.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.adapter.FavFileAdapter;
import de.zalritro.idgard.dialog.DownloadProgressDialogFrg;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.DataRoomStat;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.FileOption;
import de.zalritro.idgard.fragment.onItemTapped;
import de.zalritro.idgard.listeners.ItemSelectionListener;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.FileHandler;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.utils.RecentFileDataManager;
import de.zalritro.idgard.view.EmptyView;
import de.zalritro.idgard.view.RecyclerSpaceItemDecoration;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

public class RecentDocActivity extends BaseActivity implements onItemTapped, SearchView.OnQueryTextListener{

    private ArrayList<FileDTO> recentFiles = new ArrayList<>();
    private FavFileAdapter adapter;
    private RecyclerView rcvRecentFiles;
    private EmptyView emptyView;
    private SearchView searchView;

    /**
     * Bottom selection bar. Only the delete action is used here; cut and the data-room option are
     * hidden in onCreate.
     */
    private LinearLayout llCut, llDelete, llDROption, llActionMode;
    private TextView tvCancel,tvSelectedItem, tvCut,tvDelete,tvDROption;

    /**
     * Shared selection state, read by the adapter callbacks, the cancel handler, the delete dialog
     * and onClickListItem.
     */
    private ItemMultiChoiceListener multiChoiceListener;
    private SwipeRefreshLayout srlPulltoRefresh;

    /**
     * Reloading on every start makes entries added while another screen was in front (for example
     * by onClickListItem) appear on return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadRecentFiles();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.menu_recent));


        rcvRecentFiles =  findViewById(R.id.rcv_files);
        emptyView = findViewById(R.id.cust_empty_view);
        srlPulltoRefresh = findViewById(R.id.swipe_refresh_layout);

        llCut = findViewById(R.id.ll_cut);
        llDelete = findViewById(R.id.ll_trash);
        llDROption = findViewById(R.id.ll_dr_option);
        tvDelete = findViewById(R.id.tv_trash);
        tvCancel = findViewById(R.id.tv_cancel);
        tvCut = findViewById(R.id.tv_cut);
        tvDROption = findViewById(R.id.tv_dr_option);
        tvSelectedItem = findViewById(R.id.tv_selection_count);
        llActionMode = findViewById(R.id.ll_action_mode);

        tvDROption.setTypeface(AppUtils.getTypeface(this));
        tvCut.setTypeface(AppUtils.getTypeface(this));
        tvCancel.setTypeface(AppUtils.getTypeface(this));
        tvDelete.setTypeface(AppUtils.getTypeface(this));

        llCut.setVisibility(View.GONE);
        llDROption.setVisibility(View.GONE);


        // The adapter receives the recentFiles list, and this activity as the onItemTapped
        // listener.
        adapter = new FavFileAdapter(this,true,recentFiles,this);
        rcvRecentFiles.setAdapter(adapter);

        multiChoiceListener  = new ItemMultiChoiceListener();
        // The adapter reports selection changes to multiChoiceListener, which keeps the selected
        // list and the action bar in step.
        adapter.setItemSelectionListener(multiChoiceListener);
        adapter.clearSlection();
        rcvRecentFiles.addItemDecoration(new RecyclerSpaceItemDecoration(RecentDocActivity.this));

        srlPulltoRefresh.setColorSchemeResources(R.color.colorPrimary);


        srlPulltoRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                loadRecentFiles();

            }
        });

        // Ends selection mode: collapses the search view, clears the adapter's marks, hides the
        // bar and empties the selected list. Other methods call performClick on this view to reuse
        // the same reset.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(searchView !=null) {
                    // Called twice because with a non-empty query the first call can only clear
                    // the text; the second one then collapses the view.
                    searchView.setIconified(true);
                    searchView.setIconified(true);
                }

                adapter.clearSlection();
                llActionMode.setVisibility(View.GONE);
                multiChoiceListener.selected.clear();

            }
        });


        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteFileDialog();
            }
        });



    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_fav_activity, menu);
        // Kept so that other handlers can collapse it; typed text is delivered to
        // onQueryTextChange.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        if (null != searchView) {
            searchView.setOnQueryTextListener(this);
        }

        return super.onCreateOptionsMenu(menu);


    }



    /**
     * Rebuilds recentFiles from the stored recent list and refreshes the adapter, showing the
     * empty view when nothing is stored. If reading the store throws JSONException, the exception
     * is printed and the adapter is not refreshed.
     */
    private void loadRecentFiles()
    {
        try {

            // Clears the selection before the rebuild, so the selected list does not keep FileDTO
            // objects that are no longer in recentFiles.
            tvCancel.performClick();
            srlPulltoRefresh.setRefreshing(false);
            recentFiles.clear();
            recentFiles.addAll(RecentFileDataManager.getInstance(this).getRecentFiles());
            adapter.setFileList(recentFiles);
            adapter.notifyDataSetChanged();

            if (recentFiles.size() > 0)
                emptyView.hideEmptyView();
            else
                emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.info_no_documents));

        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }
    }

    public void showDeleteFileDialog()
    {

        // The count picks the message: with 3 selected, the plural text gets "3"; any count up to
        // 1 uses the single-item text with "1".
        int count = multiChoiceListener.selected.size();

        String alertMsg = "";
        if(count > 1)
            alertMsg = getString(R.string.info_remove_multile_from_recent,""+count);
        else
            alertMsg = getString(R.string.info_remove_one_from_recent,"1");

        AlertDialog builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(alertMsg)
                .setPositiveButton(getString(R.string.commons_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deleteItems already resets the selection through loadRecentFiles and
                        // tvCancel; the lines after it repeat that reset.
                        if (multiChoiceListener != null)
                            deleteItems(multiChoiceListener.selected);

                        adapter.clearSlection();
                        llActionMode.setVisibility(View.GONE);
                        multiChoiceListener.selected.clear();
                    }

                })
                .setNegativeButton(getString(R.string.commons_cancel), new DialogInterface.OnClickListener() {
                    // Cancel only drops the selection and leaves the recent list unchanged.
                    public void onClick(DialogInterface dialog, int which) {
                        if (multiChoiceListener != null) {
                            adapter.clearSlection();
                            llActionMode.setVisibility(View.GONE);
                            multiChoiceListener.selected.clear();

                        }
                        tvCancel.performClick();
                        dialog.dismiss();

                    }

                })
                .show();

    }



    /**
     * Removes each selected entry by node id, then reloads the list. A JSONException for one entry
     * is printed and the loop goes on with the next. The list passed in is only cleared after the
     * loop, so iterating it here is not disturbed.
     */
    public void deleteItems(ArrayList<FileDTO> selected)
    {
        for (int index = 0; index < selected.size(); index++)
        {
            try {

                RecentFileDataManager.getInstance(this).removeFromRecentFile(selected.get(index).getNodeId());

            }
            catch (JSONException je)
            {
                je.printStackTrace();
            }
        }

        loadRecentFiles();
        tvCancel.performClick();
    }





    /**
     * Recent items have no bottom sheet, so this callback does nothing.
     */
    @Override
    public void onPrepareBottomSheet(int position, BoxSummary box, FileDTO fileDTO) { }




    @Override
    public void onClickListItem(int Position, BoxSummary box, FileDTO fileDTO) {

        // Selection mode is on whenever selected is non-empty. A tap then toggles the item instead
        // of opening it, and notifyItemChanged redraws only that row.
        if(multiChoiceListener !=null && multiChoiceListener.selected.size()>0)
        {
            fileDTO.setSelected(!fileDTO.isSelected());
            multiChoiceListener.onItemSelected(fileDTO, fileDTO.isSelected());
            adapter.notifyItemChanged(Position);

        }
        else
        {
            // Collapses the search before leaving the screen, using the same double call as the
            // cancel handler.
            searchView.setIconified(true);
            searchView.setIconified(true);


            DataRoomStat drStat = fileDTO.getDrStat();

            if (fileDTO.isNote()) {
                // When offline with no cached note JSON, the tap is ignored.
                if(!AppUtils.isOnline(this) && TextUtils.isEmpty(BoxDataManager.getInstance(this).getNoteJson(fileDTO.getNodeId())))
                {
                    return;
                }

                if (!fileDTO.isHasRead()) {
                    fileDTO.setHasRead(true);
                }


                // Re-adds the note to the recent list, now with its read flag set.
                try {
                    fileDTO.setLocalPath(fileDTO.getLocalPath());
                    RecentFileDataManager.getInstance(this).addToRecentFile(fileDTO);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(RecentDocActivity.this, ViewMessageActivity.class);
                intent.putExtra("extrafile", fileDTO);
                intent.putExtra("extrabox", box);
                startActivity(intent);
            } else {

                // Read-only data-room files are shown only through the server conversion. Only a
                // convert status of "SUCCESS" (any case) opens DocViewerActivity; any other status
                // shows a snackbar.
                if (drStat !=null && drStat.getOption().equalsIgnoreCase(FileOption.READONLY.toString())) {
                    if(!TextUtils.isEmpty(drStat.getConvert()) && drStat.getConvert().equalsIgnoreCase("SUCCESS")) {
                        Intent intent = new Intent(RecentDocActivity.this, DocViewerActivity.class);
                        intent.putExtra("extrafile", fileDTO);
                        startActivity(intent);
                    }
                    else
                    {
                        AppUtils.showSnack(this, R.string.toast_conversion_error, true);
                    }
                } else {
                    // Other files open from a local copy when one is usable. Otherwise they are
                    // downloaded, but only when MainActivity.isOfflineMode is false; in offline
                    // mode nothing happens.
                    if (!viewFileIfAvailableOffline(fileDTO, fileDTO.getLocalPath()))
                        if (!MainActivity.isOfflineMode) {
                            // The tapped item is saved so that onRequestPermissionsResult can
                            // resume after the permission dialog; this box carries only the file's
                            // box id.
                            tmp_box = new BoxSummary();
                            tmp_box.setId(fileDTO.getBoxId());

                            tmp_pos = Position;
                            tmp_fileDTO = fileDTO;

                            int pref = FileHandler.getInstance().getStorageOptionPref(RecentDocActivity.this);
                            // A runtime permission check is needed only when the storage
                            // preference is 0 and the API level is 23 or higher. For example, pref
                            // 0 on API 22 downloads straight away.
                            if (pref == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                                    checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                else
                                    downloadOrViewFile(Position, box, fileDTO);
                            } else
                                downloadOrViewFile(Position, box, fileDTO);

                        }
                }
            }

        }

}

    /**
     * Packs the file, the box and the file's local path into arguments and shows
     * DownloadProgressDialogFrg. A null box is replaced by one holding just the file's box id.
     */
    private void downloadOrViewFile(int pos, BoxSummary boxSummary, FileDTO fileDTO)
    {
        Bundle data = new Bundle();
        data.putSerializable("extrafile", fileDTO);
        if (boxSummary == null) {
            boxSummary = new BoxSummary();
            boxSummary.setId(fileDTO.getBoxId());
        }

        data.putSerializable("extrabox", boxSummary);
        data.putString("DOWNLOAD_PATH", fileDTO.getLocalPath());
        DownloadProgressDialogFrg progressFrag = new DownloadProgressDialogFrg();
        progressFrag.setArguments(data);
        progressFrag.show(getSupportFragmentManager(), "Download Progress Dialog");

    }


    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Drops any selection before the activity closes.
        tvCancel.performClick();
        super.onBackPressed();

    }

    /**
     * Set only in onClickListItem, just before the permission check, and read back in
     * onRequestPermissionsResult.
     */
    BoxSummary tmp_box;
    FileDTO tmp_fileDTO;
    int tmp_pos;

    /**
     * When a rationale should be shown, an indefinite snackbar waits for OK before requesting.
     * Otherwise a short snackbar is shown and the request is made at once. Request code 0 matches
     * the case handled in onRequestPermissionsResult.
     */
    private void checkPermission(final Context context, final String permission) {
        if (shouldShowRequestPermissionRationale(permission)) {
            Snackbar.make(((AppCompatActivity) context).findViewById(R.id.snackbarPosition), getString(R.string.commons_apps_need_permission), Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.commons_ok, new View.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onClick(View v) {

                            requestPermissions(new String[]{permission}, 0);
                        }
                    })
                    .show();

        } else {
            Snackbar.make(((AppCompatActivity) context).findViewById(R.id.snackbarPosition), getString(R.string.commons_permission_not_granted), Snackbar.LENGTH_SHORT)
                    .show();
            requestPermissions(new String[]{permission}, 0);

        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // For every granted WRITE_EXTERNAL_STORAGE entry, the download resumes with the
                // saved tmp_ values. A denial does nothing.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        String permission = permissions[i];
                        switch (permission) {
                            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                downloadOrViewFile(tmp_pos, tmp_box, tmp_fileDTO);
                                break;
                        }
                    }
                }
                break;
            }
            default: {

                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
    }



    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting collapses the search; returning false leaves the default handling to
        // SearchView.
        searchView.setIconified(true);
        searchView.setIconified(true);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        if(adapter!=null) {

            // Filtering runs only while adapter.filteredFiles is non-empty. When the filter leaves
            // no items, the empty view shows the no-files text.
            if(adapter.filteredFiles.size() > 0)
            {
                try
                {
                    adapter.filter(newText);
                    if (adapter.getItemCount() <= 0) {
                        emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.info_no_files));

                    } else
                        emptyView.hideEmptyView();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        }


        // Returns true to mark the text change as handled. Any exception from filtering is only
        // printed.
        return true;
    }


    /**
     * Adds or removes the file on each change and updates the bar. At 0 selected the bar is
     * hidden; at 2 it shows "2 " followed by the selected label.
     */
    class ItemMultiChoiceListener implements ItemSelectionListener {

        public ArrayList<FileDTO> selected = new ArrayList<FileDTO>();



        @Override
        public void onItemSelected(FileDTO file, boolean checked) {
            LogUtils.LOGI(getClass().getName(), "SELECTED: " + file.getName());
            if (checked) {
                LogUtils.LOGI("Size ",""+adapter.getItemCount());
                selected.add(file);

            } else {
                // ArrayList.remove drops the first entry that equals the file, as judged by
                // FileDTO's equals.
                selected.remove(file);

            }

            if(selected.size() <=0)
            {
                llActionMode.setVisibility(View.GONE);
            }
            else if(selected.size() >=1)
            {
                llActionMode.setVisibility(View.VISIBLE);
                tvSelectedItem.setText(selected.size() + " "+RecentDocActivity.this.getString(R.string.commons_selected) );
            }

        }
    }



    /**
     * Returns true only when a local file exists, is newer than the entry's timestamp, and its
     * viewer intent starts without an exception. For example, ts 1000 with lastModified 2000 opens
     * the file, while equal values return false so the caller downloads it again.
     */
    public boolean viewFileIfAvailableOffline(FileDTO fileDTO, String localPath) {

        File file = FileHandler.getInstance().getFileByFileNameIfAvailable(this, FileHandler.getInstance().generateFileName(fileDTO), localPath);

        if (file == null)
            return false;
        else {
            Intent intent;
            if (fileDTO.getTs() < file.lastModified()) {
                try {
                    intent = AppUtils.getFileViewerIntent(RecentDocActivity.this, file, fileDTO);
                    startActivity(intent);
                } catch (Exception ex) {
                    return false;
                }

                return true;
            } else
                return false;
        }

    }







}
