/*
 * Shows the children of one box or folder as a list inside MoveActivity, so the user can walk down
 * into folders while picking a target. onStart first renders any cached JSON for the current node
 * through pushFileDataToUI. loadFilesFromServer then asks the server and redraws only when the
 * reply differs from what is shown, saving it to the cache when caching is on. Tapping a folder
 * extends the box's offline path through setFilePathtoBoxSummary and asks MoveActivity to push
 * another instance for that folder. The bottom sheet offers rename, delete, read state, lock and
 * move, each handed to another screen or a server call.
 */
package de.zalritro.idgard.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.MoveActivity;
import de.zalritro.idgard.adapter.FileAdapter;
import de.zalritro.idgard.dto.BoxContentDTO;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.MenuDTO;
import de.zalritro.idgard.listeners.OnMenuItemTapped;
import de.zalritro.idgard.parsingutils.IdgardPrasingUtil;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.utils.MenuUtils;
import de.zalritro.idgard.utils.SortFileHelper;
import de.zalritro.idgard.view.BottomMenu;
import de.zalritro.idgard.view.EmptyView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter reports row taps and bottom-sheet requests back through the onItemTapped methods
 * implemented here.
 */
public class MoveFilesFragment extends Fragment implements onItemTapped {

    /**
     * Last box-content JSON shown, from the cache or the server; pushFileDataToUI parses it, and
     * each new server reply is compared with it to skip redundant redraws.
     */
    private String localFileJson;
    private EmptyView emptyView;
    /**
     * Null when the fragment shows the top level of a box; otherwise the folder whose children are
     * listed.
     */
    private FileDTO folder;
    private BoxSummary box;

    private Activity activity;
    /**
     * Parsed form of localFileJson; stays null until the first render, which getID relies on.
     */
    private BoxContentDTO content;
    /**
     * Folders, files and notes merged in display order; the same list is handed to the adapter, so
     * adapter positions index into it.
     */
    private ArrayList<FileDTO> files = new ArrayList<>();
    private FileAdapter fileadapter;
    /**
     * Box the listed nodes belong to; read from the arguments, but buildUI replaces it with
     * box.getId() when no folder is given.
     */
    private String boxId;
    private RecyclerView rcvFiles;
    private SwipeRefreshLayout pullToRefreshView;
    private TextView tvHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Later code casts this to MoveActivity, MainActivity or AppCompatActivity depending on
        // the action, so the host must match the type each action expects.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The box argument is needed in every case; the folder is absent at a box's top level, and
        // then the passed box id is overwritten in buildUI.
        box = (BoxSummary) getArguments().getSerializable("extrabox");
        folder = (FileDTO) getArguments().getSerializable("extrafile");
        boxId = getArguments().getString("extraboxid");

        try {
            // Keeps the options menu hidden until content has been shown; onStart and the server
            // reply turn it back on.
            setMenuVisibility(false);
        }catch (Error e){
            e.printStackTrace();
        }
        return buildUI(inflater, container);
    }

    private View buildUI(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.move_file_frg, container,
                false);
        emptyView = rootView.findViewById(R.id.cust_empty_view);
        tvHeader = rootView.findViewById(R.id.tv_header);
        pullToRefreshView= rootView.findViewById(R.id.swipyrefreshlayout);
        rcvFiles = rootView.findViewById(R.id.rcv_files);

        // The header acts as a back button; the back arrow drawable is attached at the end of this
        // method.
        tvHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        // The loading text stays until pushFileDataToUI hides it or a load path replaces it with a
        // message.
        emptyView.showEmptyView(getString(R.string.commons_loading_files));

        if (folder != null) {
            tvHeader.setText(folder.getName());
        } else {
            tvHeader.setText(box.getName());
            boxId = box.getId();
        }

        pullToRefreshView.setColorSchemeResources(R.color.colorPrimary);
        pullToRefreshView
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        if (activity != null) {
                            try {
                                loadFilesFromServer();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        Drawable drawableLeft = ContextCompat.getDrawable(activity, R.drawable.ic_header_back);
        tvHeader.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        return rootView;
    }

    @Override
    public void onStart() {
        try {
            // Cache key is the folder node id inside a folder and the box id at the top level, the
            // same key a server reply is saved under.
            String id = folder != null ? folder.getNodeId() : box.getId();
            // first we need  to show the local content if is there any .
            localFileJson = BoxDataManager.getInstance(activity).getFileJson(id);
            // Cached content is drawn at once and the menu enabled, while the server request below
            // still runs to refresh it.
            if (!TextUtils.isEmpty(localFileJson)) {
                pushFileDataToUI();
                //show the menu after getting the data
                try {
                    setMenuVisibility(true);
                }catch (Error e){
                    e.printStackTrace();
                }
            }
            loadFilesFromServer();
        } catch (JSONException e) {
            emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.info_no_files));
            e.printStackTrace();
        }
        super.onStart();
    }

    /**
     * Id of the node on screen: the parsed content's id once something was rendered, else the
     * folder's node id, and null at a box's top level before any content is parsed.
     */
    public String getID() {
        if (content != null) {
            return content.getId();
        } else if (folder != null) {
            return folder.getNodeId();
        }
        return null;
    }

    /**
     * Loads the files of a box or folder from server
     *
     * @throws JSONException
     */
    public void loadFilesFromServer(final String boxId, final String folderId) throws JSONException {
        if (MainActivity.isOfflineMode) {
            return; //nothing to load from server in offline mode
        }

        // Without cached content the no-files message stands in while the request runs; with
        // cached content the list stays visible.
        if (TextUtils.isEmpty(localFileJson)) {
            emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.info_no_files));
        }

        IdgardServices retroInterface = IdgardServices
                .getIdgardServices(activity);
        retroInterface.getFiles(activity, boxId, folderId).enqueue(
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call,
                                           Response<ResponseBody> response) {
                        try {
                            // Any reply enables the menu, even one with an error status or an
                            // empty body.
                            setMenuVisibility(true);
                        } catch (Error e) {
                            e.printStackTrace();
                        }

                        String fileJson = null;
                        try {
                            // Retrofit leaves the body null for non-success statuses, so fileJson
                            // stays null and nothing is cached or redrawn.
                            if (response.body() != null) {
                                fileJson = response.body().string();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        LogUtils.LOGE(getClass().getName(), "Files : " + fileJson);
                        if (activity != null) {
                            activity.setProgressBarIndeterminateVisibility(false);
                        }
                        // only refresh the UI when the content has changed
                        if (fileJson != null && !fileJson.equals(localFileJson)) {
                            // save file json if enable in settings
                            if (AppUtils.isCaching(activity)) {
                                BoxDataManager.getInstance(activity)
                                        .saveFileJson((folderId == null ? boxId : folderId),
                                                fileJson);
                            }
                            // Set before the redraw because pushFileDataToUI parses this field and
                            // the next reply is compared with it; for example, if the cached JSON
                            // from onStart equals the reply, nothing is saved or redrawn.
                            localFileJson = fileJson;
                            pushFileDataToUI();
                        }

                        pullToRefreshView.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        LogUtils.LOGE(getClass().getName(), t.getMessage());
                        if (activity != null) {
                            activity.setProgressBarIndeterminateVisibility(false);
                        }
                        // The exception's localized message is shown in the empty view with the
                        // no-documents icon.
                        emptyView.showEmptyView(R.drawable.ic_no_documents,
                                    t.getLocalizedMessage());
                        pullToRefreshView.setRefreshing(false);
                    }
                });
    }

    /**
     * Loads the node on screen, passing a null folder id at a box's top level so only the box id
     * identifies it.
     */
    public void loadFilesFromServer() throws JSONException {
        String folderId = null;
        if (folder != null) {
            folderId = folder.getNodeId();
        }
        loadFilesFromServer(boxId, folderId);
    }

    /**
     * Reads localFileJson, so callers must set it first; the merged list holds folders, then
     * files, then notes before SortFileHelper reorders it.
     */
    private void pushFileDataToUI() {
        emptyView.hideEmptyView();
        content = IdgardPrasingUtil.parseBoxContentResponse(activity, boxId, localFileJson);

        files.clear();
        files.addAll(content.getFolders());
        files.addAll(content.getFiles());
        files.addAll(content.getNotes());

        SortFileHelper.sortFiles(activity, files);

        if (activity != null) {
            if (files != null) {
                // A new adapter is built on every render instead of notifying the existing one.
                fileadapter = new FileAdapter(activity, null, box, files, true, this, null, false);
                rcvFiles.setAdapter(fileadapter);

                // An empty parse still installs an empty adapter and then shows the no-files
                // message over it.
                if(files.size() <= 0){
                    emptyView.showEmptyView(R.drawable.ic_no_documents, activity.getString(R.string.info_no_files));
                }
            } else {
                emptyView.showEmptyView(R.drawable.ic_no_documents,
                        activity.getString(R.string.info_no_files));
            }
        }
    }

    private List<FileDTO> getSortedFileAndFolder(List<FileDTO> lsFileDto) {
        List<FileDTO> tempFiles = new ArrayList<>();
        List<FileDTO> listFiles = new ArrayList<>();
        List<FileDTO> listFolders = new ArrayList<>();

        for (int i = 0; i < files.size(); i++) {
            FileDTO fileDTO = new FileDTO();
            fileDTO = files.get(i);
            if (fileDTO.isFolder()) {
                listFolders.add(fileDTO);
            } else {
                listFiles.add(fileDTO);
            }
        }

        sort(listFolders);
        sort(listFiles);

        tempFiles.addAll(listFolders);
        tempFiles.addAll(listFiles);
        return tempFiles;
    }

    private void sort(List<FileDTO> lsDto) {
        /**
         * Sort files by name, ignoring case
         */
        Collections.sort(lsDto, new Comparator<FileDTO>() {
            public int compare(FileDTO s1, FileDTO s2) {
                return s1.getName().compareToIgnoreCase(s2.getName());
            }
        });
    }

    public  BoxSummary getBox(){
        return box;
    }

    @Override
    public void onClickListItem(int position, BoxSummary box, FileDTO file) {
        // position indexes the files list given to the adapter, so it resolves to the tapped node.
        FileDTO currentFIle = files.get(position);
        // Runs for every tap; setFilePathtoBoxSummary leaves the path unchanged for entries that
        // are not folders.
        setFilePathtoBoxSummary(this.box,file,false);
            // Only folders open a new level: MoveActivity pushes another fragment carrying this
            // fragment's box id.
            if (currentFIle.isFolder()) {
                ((MoveActivity) activity).addFolderFragment(currentFIle, box,boxId);
            }
    }

    /**
     * Opens a bottom sheet with the context menu for one node and routes the chosen entry by
     * comparing its tag with string resources.
     */
    @Override
    public void onPrepareBottomSheet(int position,final BoxSummary box, final FileDTO file) {
        ((MainActivity)activity).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        BottomMenu bottomMenu = BottomMenu.newInstance(MenuUtils.getFileContextMenu(activity, box, file, true), file.getName(), false);
        bottomMenu.show(((AppCompatActivity) activity).getSupportFragmentManager(), getClass().getName());

        bottomMenu.setMenuTapListener(new OnMenuItemTapped() {
            // For the lock entry, a node with no lock, or with a lock whose isSelf() is false,
            // sends true; a lock whose isSelf() is true sends false.
            @Override
            public void onClickMenuItem(MenuDTO menuItem) {
                // Rename and delete are carried out by the FileFragment registered under the tag
                // "BOX" in MainActivity.frgManager; if that lookup or cast throws, the exception
                // is only printed.
                if (menuItem.getMenuTag().equals(activity.getString(R.string.menu_tag_rename_file))) {
                   //show rename
                    try {
                        ((FileFragment) MainActivity.frgManager.findFragmentByTag("BOX")).showFolderRenameDialog(file);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else if (menuItem.getMenuTag().equals(activity.getString(R.string.menu_tag_delete_file))) {
                    //show delete
                    new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                            .setMessage(getString(R.string.info_delete) + " " + file.getName() + " ?")
                            .setPositiveButton(activity.getString(R.string.commons_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        // deleteItems takes a list, so the single node is wrapped;
                                        // this local list hides the files field.
                                        ArrayList<FileDTO> files = new ArrayList<FileDTO>();
                                        files.add(file);
                                        ((FileFragment) MainActivity.frgManager.findFragmentByTag("BOX")).deleteItems(files);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }
                            })
                            .setNegativeButton(activity.getString(R.string.commons_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else if (menuItem.getMenuTag().equals(activity.getString(R.string.menu_tag_mark_read_file))) {
                    //show mark read
                    markAsRead(file, true);
                } else if (menuItem.getMenuTag().equals(activity.getString(R.string.menu_tag_mark_un_read_file))) {
                    //show mark unread
                    markAsRead(file, false);
                } else if (menuItem.getMenuTag().equals(activity.getString(R.string.menu_tag_lock_file))) {
                    //mark file as lock
                    if(file.getLock()!=null)
                        lockFile(file, !file.getLock().isSelf());
                    else
                        lockFile(file, true);

                } else if (menuItem.getMenuTag().equals(activity.getString(R.string.menu_tag_share_file))) {
                    //show share of file
                    shareFile(file);
                } else if (menuItem.getMenuTag().equals(activity.getString(R.string.menu_tag_move_file))) {
                    if (MainActivity.isOfflineMode) {
                        return; //no need to offline move files
                    }
                    //show move of file
                    Intent intent = new Intent(activity,MoveActivity.class);
                    // Starts another MoveActivity for the same box, and its result comes back
                    // under FileFragment.REQUEST_MOVE_FILE.
                    intent.putExtra("extrabox", box);
                    startActivityForResult(intent, FileFragment.REQUEST_MOVE_FILE);
                }
            }
        });
    }
    /**
     * Keeps box.getOfflineFilePath() on the folder being browsed by adding or dropping one node id
     * per step. Example: box id b with an empty path, tapping folder f1 gives b/f1 made absolute
     * against the working directory, tapping f2 then appends f2, and a move to parent with a
     * folder returns to the f1 path. Non-folder entries leave the path as it is.
     */
    public void setFilePathtoBoxSummary(BoxSummary box,FileDTO file,boolean isMoveToParent){
        if(file!=null && file.isFolder()) {
            if (!TextUtils.isEmpty(box.getOfflineFilePath())) {
                if (isMoveToParent) {
                    box.setOfflineFilePath(new File(box.getOfflineFilePath()).getParent());
                } else {
                    box.setOfflineFilePath(new File(box.getOfflineFilePath(), file.getNodeId()).getAbsolutePath());
                }
            } else {
                box.setOfflineFilePath(new File(box.getId(), file.getNodeId()).getAbsolutePath());
            }
            LogUtils.LOGE("FILE PATH", box.getOfflineFilePath() + "");
        }
        // With no file, a move to parent drops the last segment; new File(null) throws
        // NullPointerException when no path is set, which is caught and printed.
        if(file==null && isMoveToParent) {
            try {
                box.setOfflineFilePath(new File(box.getOfflineFilePath()).getParent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Asks the server to set or clear the lock on one node of this box; only a transport failure
     * is reported, as a snackbar.
     */
    private void lockFile(FileDTO file, boolean isLocked) {

        IdgardServices retroInterface = IdgardServices
                .getIdgardServices(activity);
        Call<ResponseBody> mBoxFileLock = retroInterface.lockFile(activity,
                box.getId(), file.getNodeId(), isLocked);
        mBoxFileLock.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                AppUtils.showSnack(activity, getString(R.string.err_file_lock_failed), true);
            }
        });
    }


    /**
     * Sets the read state of one node through markAll; after any reply, even an error status, the
     * host MainActivity reloads its unread items, and a transport failure shows a snackbar.
     */
    private void markAsRead(final FileDTO file, final boolean isChecked) {
        IdgardServices retroInterface = IdgardServices
                .getIdgardServices(activity);
        Call<ResponseBody> mBoxUnRead = retroInterface.markAll(activity, box.getId(), file.getNodeId(), isChecked);
        mBoxUnRead.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ((MainActivity) activity).loadUnreadItems();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                AppUtils.showSnack(activity, getString(R.string.toast_operation_failed), true);
            }
        });
    }


    private void shareFile(FileDTO file) {
    }




}
