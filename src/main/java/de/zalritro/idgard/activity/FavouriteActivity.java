/*
 * Shows the user's favourite files in a list that can be searched, refreshed and multi-selected so
 * that files can be taken off the favourites. Tapping a file either toggles its selection, opens a
 * converted read-only data room file in the document viewer, opens a newer local copy, or starts a
 * download dialog. When a download needs storage permission first, the tapped item is kept in the
 * tmp_ fields until the permission result arrives. The selected list in ItemMultiChoiceListener
 * drives the action bar and the delete dialog, and the cancel button clears it.
 */
package de.zalritro.idgard.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import de.zalritro.idgard.utils.FavFileDataManager;
import de.zalritro.idgard.utils.FileHandler;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.utils.RecentFileDataManager;
import de.zalritro.idgard.view.EmptyView;
import de.zalritro.idgard.view.RecyclerSpaceItemDecoration;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * This activity will manage all favourite files
 */
public class FavouriteActivity extends BaseActivity implements onItemTapped, SearchView.OnQueryTextListener{

    private RecyclerView rcvFavFiles;
    private TextView tvCancel, tvDelete, tvSelectedItem, tvCut, tvDROption;
    private EmptyView emptyView;
    private SearchView searchView;
    private SwipeRefreshLayout srlPulltoRefresh;
    private LinearLayout llDelete, llCut, llDROption, llActionMode;
    /**
     * Backing list handed to the adapter; it is cleared and refilled in place on every reload
     * rather than replaced.
     */
    private ArrayList<FileDTO> favFiles = new ArrayList<FileDTO>();
    private FavFileAdapter adapter;
    private ItemMultiChoiceListener multiChoiceListener;
    /**
     * Holds the tapped file's box, item and position while a storage permission request is
     * pending, so onRequestPermissionsResult can resume the download.
     */
    BoxSummary tmp_box;
    FileDTO tmp_fileDTO;
    int tmp_pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate the layout for this activity
        setContentView(R.layout.activity_favourite);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.menu_favourite));
        rcvFavFiles = findViewById(R.id.rcv_files);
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
        tvDROption.setTypeface(AppUtils.getTypeface(FavouriteActivity.this));
        tvCut.setTypeface(AppUtils.getTypeface(FavouriteActivity.this));
        tvCancel.setTypeface(AppUtils.getTypeface(FavouriteActivity.this));
        tvDelete.setTypeface(AppUtils.getTypeface(FavouriteActivity.this));
        llCut.setVisibility(View.GONE);
        llDROption.setVisibility(View.GONE);

        // Create the Adapter
        adapter = new FavFileAdapter(FavouriteActivity.this, false, favFiles, this);
        // The adapter must exist before this call because the reload pushes the list into it. The
        // cancel click listener is attached further down, so the click inside the reload does
        // nothing during onCreate.
        loadFavouriteFiles();
        rcvFavFiles.setAdapter(adapter);
        multiChoiceListener = new ItemMultiChoiceListener();
        adapter.setItemSelectionListener(multiChoiceListener);
        adapter.clearSlection();

        //Adding RecyclerView item decorator
        rcvFavFiles.addItemDecoration(new RecyclerSpaceItemDecoration(FavouriteActivity.this));

        //Swipe refresh layout
        srlPulltoRefresh.setColorSchemeResources(R.color.colorPrimary);
        srlPulltoRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload reads the favourites on this thread, so the spinner is stopped at its
                // start.
                loadFavouriteFiles();

            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchView != null) {
                    // Called twice because a SearchView with query text only clears the text on
                    // the first call and collapses on the second.
                    searchView.setIconified(true);
                    searchView.setIconified(true);
                }

                // Leaving selection mode means clearing the adapter's marks, hiding the action bar
                // and emptying the selected list, all three together.
                adapter.clearSlection();
                llActionMode.setVisibility(View.GONE);
                multiChoiceListener.selected.clear();
            }
        });

        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteFileDialog();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fav_activity, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Method to load favourite files
     */
    private void loadFavouriteFiles(){
        try {
            // Leaves selection mode and collapses search first, so stale selections never point at
            // items that the reload may drop.
            tvCancel.performClick();
            srlPulltoRefresh.setRefreshing(false);
            favFiles.clear();
            // If reading the stored favourites throws JSONException, the list stays cleared and
            // the empty view is not updated.
            favFiles.addAll(FavFileDataManager.getInstance(FavouriteActivity.this).getFavouriteFiles());
            adapter.setFileList(favFiles);
            adapter.notifyDataSetChanged();

            if (favFiles.size() > 0) {
                emptyView.hideEmptyView();
            } else {
                emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.info_no_documents));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void showDeleteFileDialog(){
        // A count of 0 or 1 uses the singular message with a fixed "1"; for example, 3 selected
        // gives the plural message with "3".
        int size = multiChoiceListener.selected.size();

        String message = size > 1 ? getString(R.string.info_remove_multile_from_favourite, ""+size) : getString(R.string.info_remove_one_from_favourite, "1");

        AlertDialog alertDialog = new AlertDialog.Builder(FavouriteActivity.this, R.style.AlertDialogTheme)
                .setMessage(message)
                .setPositiveButton(getString(R.string.commons_ok),new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        if (multiChoiceListener != null) {
                            // Removes the entries from storage and reloads the list before the
                            // selection is cleared.
                            deleteItems(multiChoiceListener.selected);
                        }
                        adapter.clearSlection();
                        llActionMode.setVisibility(View.GONE);
                        multiChoiceListener.selected.clear();
                    }
                })
                .setNegativeButton(getString(R.string.commons_cancel),new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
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

    public void deleteItems(ArrayList<FileDTO> files){
        // Each file is removed by node id on its own, so a JSONException on one entry is printed
        // and the loop goes on with the rest.
        for (int i = 0; i < files.size(); i++){
            try {
                FavFileDataManager.getInstance(FavouriteActivity.this).removeFromFavourite(files.get(i).getNodeId());
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        // The visible list is rebuilt from storage only once, after all removals.
        loadFavouriteFiles();
        tvCancel.performClick();
    }

    @Override
    public void onClickListItem(final int pos, BoxSummary box, FileDTO fileDTO) {

        //In selection mode, toggle the tapped item
        if (multiChoiceListener != null && multiChoiceListener.selected.size() > 0){
            fileDTO.setSelected(!fileDTO.isSelected());
            multiChoiceListener.onItemSelected(fileDTO, fileDTO.isSelected());
            adapter.notifyItemChanged(pos);
        }else {
            DataRoomStat drStat = fileDTO.getDrStat();
            // Read-only data room files open in the document viewer
            if (drStat != null && drStat.getOption().equalsIgnoreCase(FileOption.READONLY.toString())){
                if (!TextUtils.isEmpty(drStat.getConvert()) && drStat.getConvert().equalsIgnoreCase("SUCCESS")){
                    Intent viewer = new Intent(FavouriteActivity.this, DocViewerActivity.class);
                    viewer.putExtra("extrafile", fileDTO);
                    startActivity(viewer);
                }else {
                    AppUtils.showSnack(FavouriteActivity.this, R.string.toast_conversion_error ,true);
                }
            }else {
                searchView.setIconified(true);
                searchView.setIconified(true);
                // A download is attempted only when no newer local copy was opened and the app is
                // not in offline mode; otherwise the tap does nothing further.
                if (!viewFileIfAvailableOffline(fileDTO, fileDTO.getLocalPath()) && !MainActivity.isOfflineMode) {
                    tmp_box = new BoxSummary();
                    tmp_box.setId(fileDTO.getBoxId());
                    tmp_pos = pos;
                    tmp_fileDTO = fileDTO;
                    // Permission is requested only when storage option 0 is chosen and the device
                    // runs Android 6.0 (M) or later without WRITE_EXTERNAL_STORAGE granted; in
                    // every other case the download starts at once.
                    if (FileHandler.getInstance().getStorageOptionPref(FavouriteActivity.this) == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(FavouriteActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        checkPermission(FavouriteActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        downloadOrViewFile(pos, box, fileDTO);
                    }
                }
            }
        }
    }

    @Override
    public void onPrepareBottomSheet(int pos, BoxSummary box, FileDTO fileDTO) {

    }

    /**
     * Passes the file, its box and the local path to the progress dialog fragment, which carries
     * out the download or view.
     */
    private void downloadOrViewFile(int pos, BoxSummary box, FileDTO fileDTO){
        Bundle bundle = new Bundle();
        bundle.putSerializable("extrafile", fileDTO);

        // Builds a box holding only the file's box id when the caller has none.
        if (box == null){
            box = new BoxSummary();
            box.setId(fileDTO.getBoxId());
        }

        bundle.putSerializable("extrabox", box);
        bundle.putString("DOWNLOAD_PATH", fileDTO.getLocalPath());
        DownloadProgressDialogFrg dialog_download = new DownloadProgressDialogFrg();
        dialog_download.setArguments(bundle);
        dialog_download.show(getSupportFragmentManager(), "Download Progress Dialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Clears any selection and collapses search before the activity closes.
        tvCancel.performClick();
        super.onBackPressed();
    }


    /**
     * Keeps the selected files in tap order and shows or hides the action bar with a count; for
     * example, two selections show "2" followed by the "selected" text.
     */
    class ItemMultiChoiceListener implements ItemSelectionListener {
        public ArrayList<FileDTO> selected = new ArrayList<FileDTO>();

        /**
         * Called when an item is checked or unchecked during selection mode.
         *
         * @param file  The {@link FileDTO} object fired.
         * @param isSelected <code>true</code> if the item is now selected, <code>false</code>
         *                   if the item is now unselected.
         */
        @Override
        public void onItemSelected(FileDTO file, boolean isSelected) {
            LogUtils.LOGI(this.getClass().getName(), "SELECTED: " + file.getName());
            if (isSelected){
                LogUtils.LOGI("Size ", "" + adapter.getItemCount());
                selected.add(file);
            }
            else
                selected.remove(file);

            if (selected.size() <= 0 ){
                llActionMode.setVisibility(View.GONE);
            }else if (selected.size() >= 1 ){
                llActionMode.setVisibility(View.VISIBLE);
                tvSelectedItem.setText(selected.size()+" "+getString(R.string.commons_selected));
            }

        }
    }

    /**
     * If the user denied the permission before, an indefinite snackbar asks again only when OK is
     * pressed; otherwise a short notice is shown and the request is made at once. The context must
     * be an AppCompatActivity whose layout contains the snackbarPosition view.
     */
    private void checkPermission(Context ctx, final String permission) {

        if (shouldShowRequestPermissionRationale(permission)) {
            Snackbar.make(((AppCompatActivity) ctx).findViewById(R.id.snackbarPosition), getString(R.string.commons_apps_need_permission), Snackbar.LENGTH_INDEFINITE).setAction(R.string.commons_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavouriteActivity.this.requestPermissions(new String[]{
                            permission}, 0);
                }
            }).show();

        } else {
            Snackbar.make(((AppCompatActivity) ctx).findViewById(R.id.snackbarPosition), getString(R.string.commons_permission_not_granted),
                    Snackbar.LENGTH_SHORT).show();
            requestPermissions(new String[]{permission}, 0);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 is the storage request from checkPermission; a grant resumes the pending
        // download, and a denial does nothing.
        if (requestCode == 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            downloadOrViewFile(tmp_pos, tmp_box, tmp_fileDTO);
                            break;
                    }
                }

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.setIconified(true);
        searchView.setIconified(true);
        // Returning false lets the SearchView carry on with its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String searchText) {
        // Filtering runs only while the adapter's filtered list holds at least one file.
        if (adapter != null && adapter.filteredFiles.size() > 0) {
            try {

                adapter.filter(searchText);

                // An empty result shows the "no files" message, while the reload uses the "no
                // documents" message.
                if (adapter.getItemCount() <= 0) {
                    emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.info_no_files));
                }else {
                    emptyView.hideEmptyView();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Method to check local file exist and opens
     * @param fileDTO
     * @param localFilePath
     * @return true (opens the file), false (file not found)
     */
    public boolean viewFileIfAvailableOffline(FileDTO fileDTO, String localFilePath) {
        // open the local copy only if it is newer than the file's timestamp
        File fileCheck = FileHandler.getInstance().getFileByFileNameIfAvailable(FavouriteActivity.this, FileHandler.getInstance().generateFileName(fileDTO), localFilePath);

        // The local copy is used only when it was modified after the file's timestamp; for
        // example, a ts of 1000 and a lastModified of 2000 open it, and equal values do not.
        if (fileCheck != null && fileDTO.getTs() < fileCheck.lastModified()) {
            try {
                try {
                    // Storing the path and adding the file to recent files happen before viewing;
                    // a JSON failure there is printed and viewing still goes ahead.
                    fileDTO.setLocalPath(localFilePath);
                    RecentFileDataManager.getInstance(FavouriteActivity.this).addToRecentFile(fileDTO);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                Intent fileViewerIntent = AppUtils.getFileViewerIntent(FavouriteActivity.this, fileCheck, fileDTO);
                startActivity(fileViewerIntent);
                return true;
            }catch (Exception e){
                // Any failure while building or starting the viewer intent counts as not
                // available, so the caller may fall back to downloading.
                return false;
            }
        }
        return false;
    }
}
