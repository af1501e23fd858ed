package de.zalritro.idgard.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.dialog.SyncProgressDialog;
import de.zalritro.idgard.dto.BoxFlags;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.BoxType;
import de.zalritro.idgard.dto.OfflineDTO;
import de.zalritro.idgard.dto.SyncType;
import de.zalritro.idgard.fragment.onItemTapped;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.FileDownload;
import de.zalritro.idgard.utils.FileHandler;
import de.zalritro.idgard.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * This class is use to create boxes list in Main Activity.
 */

public class BoxAdapter extends RecyclerView.Adapter<BoxAdapter.Holder> {


    public ArrayList<BoxSummary> list;

    private onItemTapped listenerItemTapped;

    private Context context;

    private boolean isChatTab = false;
    /**
     * filteredBoxes holds the full box set and list holds only the rows on screen. filter()
     * rebuilds list from filteredBoxes, and getItemCount() and binding read list.
     */
    public List<BoxSummary> filteredBoxes;


    public BoxAdapter(Context context, boolean isChatTab, ArrayList<BoxSummary> list, onItemTapped listenerItemTapped) {
        this.context = context;
        this.list = list;
        this.listenerItemTapped = listenerItemTapped;
        this.isChatTab = isChatTab;
        filteredBoxes = new ArrayList<>();
    }

    /**
     * Set Box item tap listener
     *
     * @param listenerItemTapped object of onItemTapped interface
     */
    public void setItemTapListener(onItemTapped listenerItemTapped) {
        this.listenerItemTapped = listenerItemTapped;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_box, parent, false);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(layoutParams);
        return new Holder(v);
    }


    /**
     * This replaces only the full set. The visible rows change once filter() runs, since nothing
     * here touches list or notifies the view.
     */
    public void setFileList(List<BoxSummary> fileList) {
        filteredBoxes.clear();
        filteredBoxes.addAll(fileList);
        FileHandler.getInstance().deleteBoxesIfNoMoreExists(context, fileList);
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final BoxSummary box = list.get(position);
        holder.llRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenerItemTapped != null) {
                    listenerItemTapped.onClickListItem(position, box, null);
                }
            }
        });
        holder.llRowLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listenerItemTapped != null) {
                    // prepare and show bottom sheet
                    listenerItemTapped.onPrepareBottomSheet(position, box, null);
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
        holder.tvBoxName.setText(box.getName());
        if (!isChatTab) {
            // Non-chat rows sum unread files and notes, e.g. 2 files and 3 notes show "5", and a
            // sum of 0 hides the badge. Chat rows count only chat items.
            int badgeFileCount,badgeNoteCount;
            badgeFileCount=AppUtils.getUnreadBoxItemsCount("file",box.getId());
            badgeNoteCount=AppUtils.getUnreadBoxItemsCount("note",box.getId());
            int totalCount=badgeFileCount+badgeNoteCount;
            if (totalCount != 0) {
                holder.tvNotification.setVisibility(View.VISIBLE);
                holder.tvNotification.setText(totalCount + "");
            } else {
                holder.tvNotification.setVisibility(View.GONE);
            }

        } else {
            int badgeCount = AppUtils.getUnreadBoxItemsCount("chat", box.getId());
            if (badgeCount != 0) {
                holder.tvNotification.setVisibility(View.VISIBLE);
                holder.tvNotification.setText(badgeCount + "");
            } else {
                holder.tvNotification.setVisibility(View.GONE);
            }
        }

        // set Box icon to holder's Box Icon
        String boxType = BoxType.getBoxType(box);
        setBoxTypeImage(box, boxType, holder.tvBoxRole, holder.tvDataRoom, holder.tvLink, holder.tvReadWrite);

        // Show box owner name
        if (AppPref.getDefaultSP(context).getBoolean(context.getString(R.string.key_show_box_owner), true)) {
            holder.tvAuthor.setText(box.getOwnerName());
        } else {
            holder.tvAuthor.setVisibility(View.GONE);
        }

        //Make box name marquee
        holder.tvBoxName.setSelected(true);
        holder.tvAuthor.setSelected(true);

        // set Marquee focus
        holder.tvBoxName.requestFocus();


        if (AppUtils.isAvailableOffline(context, box.getId()) && !isChatTab) {
            holder.tvBoxName.setTextColor(Color.BLACK);
            holder.tvBoxRole.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
            // Sync controls appear only when caching and the offline mode setting are both on and
            // the app is not itself running in offline mode.
            if (AppUtils.isCaching(context) && AppUtils.isOfflineMode(context) && !MainActivity.isOfflineMode) {// show sync
                holder.tvSync.setVisibility(View.VISIBLE);
                holder.tvSync.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSync(box);
                    }
                });
                holder.pbSync.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SyncProgressDialog syncProgressDialog = new SyncProgressDialog();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("extrabox", box);
                        syncProgressDialog.setArguments(bundle);
                        syncProgressDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "SYNC_PROGRESS");
                    }
                });

            } else {
                holder.tvSync.setVisibility(View.GONE);
                holder.pbSync.setVisibility(View.GONE);
                holder.tvFolderPer.setVisibility(View.GONE);
            }

        } else { //hide sync
            holder.tvBoxRole.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            holder.tvSync.setVisibility(View.GONE);
            holder.pbSync.setVisibility(View.GONE);
            holder.tvFolderPer.setVisibility(View.GONE);
        }
        // This runs after the offline branch above, so when offline authorization is set the sync
        // controls are hidden whatever that branch chose.
        if (AppUtils.isOfflineAuthorized) {
            holder.tvSync.setVisibility(View.GONE);
            holder.pbSync.setVisibility(View.GONE);
            holder.tvFolderPer.setVisibility(View.GONE);
        }

        // Sync state is read from the stored offline list on every bind. toggleSync() reads the
        // same flag, so the glyph shown here and the action of a tap stay in step.
        if (!isChatTab) {
            if (isSynchronizing(box.getId())) { // synchronizing
                holder.tvSync.setText(context.getString(R.string.fm_cross2));
                holder.pbSync.setVisibility(View.VISIBLE);

                // Below 99 the percentage is shown, e.g. 42 gives "42%". From 99 up this label is
                // left as it was.
                if (box.getBoxSyncProgress()<99) {
                    holder.tvFolderPer.setVisibility(View.VISIBLE);
                    holder.tvFolderPer.setText(box.getBoxSyncProgress() + "%");
                }

            } else {
                // hide sync percentage
                holder.tvFolderPer.setVisibility(View.GONE);
                // not synchronizing or done
                holder.tvSync.setText(context.getString(R.string.fm_spinner11));
                holder.pbSync.setVisibility(View.GONE);
            }
        }
        // Chat rows never show the metadata row.
        if (isChatTab) {
            holder.llMetaDataContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Each letter is drawn as an icon through the box icon typeface set in Holder, so these values
     * must match that font. Data room wins over auto delete, and manager wins over owner, which
     * wins over file permissions.
     */
    private void setBoxTypeImage(BoxSummary box, String boxType, TextView tvBoxRole, TextView tvDataRoom, TextView tvLink, TextView tvReadWrite) {

        // set Box type icon first
        if (isChatTab) {
            tvBoxRole.setText("p");
        } else {
            tvBoxRole.setText("e");
        }


        if (BoxFlags.isDataRoom(box.getFlag())) {
            tvDataRoom.setText("b");
        } else if (!TextUtils.isEmpty(box.getAutoDelete())) {
            tvDataRoom.setText("q");
        } else {
            tvDataRoom.setText("a");
        }

        if (boxType.equals(BoxType.Blue_Owner.getValue()) || boxType.equals(BoxType.Blue_Guest.getValue())) {
            tvLink.setText("d");
        } else {
            tvLink.setText("c");
        }


        if (BoxFlags.isManager(box.getFlag())) { // Show manager
            tvReadWrite.setText("h");
        } else if (BoxFlags.isOwner(box.getFlag())) { // Show owner
            tvReadWrite.setText("g");
        } else {
            if (box.getPermission() != null && !box.getPermission().isFileW() && !box.getPermission().isFileR()) {
                // no read or write permission
                tvReadWrite.setText("o");

            } else if (box.getPermission() != null && box.getPermission().isFileW() && !box.getPermission().isFileR()) {
                // write only
                tvReadWrite.setText("k");

            } else if (box.getPermission() != null && box.getPermission().isFileR() && !box.getPermission().isFileW()) {
                // read only
                tvReadWrite.setText("i");

            } else if (box.getPermission() != null && box.getPermission().isFileR() && box.getPermission().isFileW()) {
                // read and write
                tvReadWrite.setText("f");
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * This method use for toggle Box sync
     */
    public void toggleSync(BoxSummary box) {
        if (isSynchronizing(box.getId())) {
            LogUtils.LOGE(getClass().getName(), "stopping sync");
            // Stopping needs MainActivity, so with any other context the tap does nothing.
            if (context instanceof MainActivity) {
                ((MainActivity) context).stopSync(box.getId());
                // This cancels the running download only when it belongs to this box, so a
                // download for another box keeps going.
                if (FileDownload.boxSummary != null && FileDownload.downloadRequest != null && FileDownload.boxSummary.getId().equals(box.getId())) {
                    FileDownload.downloadRequest.cancel();
                }
                notifyDataSetChanged();
            }

        } else {
            // Starting is limited to MainActivity as well, because processBoxSync() casts the
            // context to it.
            if (context instanceof MainActivity)
                processBoxSync(box);
        }
    }

    /**
     * This method Iterate over Box sync if file is not available then sync it
     *
     * @param box Box object
     */
    public void processBoxSync(final BoxSummary box) {

        // check is shared preference for download over wifi
        boolean isWifiCheck = AppPref.getDefaultSP(context).getBoolean(context.getResources().getString(R.string.key_sync_wifi), false);

        // check is shared preference for offline mode
        boolean offlineMode = AppPref.getDefaultSP(context).getBoolean(context.getResources().getString(R.string.key_offline_mode), false);
        // Without the offline mode setting this returns without syncing or asking.
        if (!offlineMode) {
            return;
        }

        // check is wifi available
        else if (isWifiCheck && !AppUtils.isWifiON(context)) {
            // With the Wi-Fi only setting on and Wi-Fi off, the user decides. Yes runs the same
            // steps as the branch below, and no does nothing.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            alertDialogBuilder
                    .setMessage(context.getResources().getString(R.string.commons_wifi_alert))
                    .setPositiveButton(context.getResources().getString(R.string.dialog_btn_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // add box to Box list
                                    try {
                                        BoxDataManager.getInstance(context).addToOffline(new OfflineDTO(box.getId(), SyncType.box.toString(), box.getName(), box.getBytes()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    ((MainActivity) context).syncBoxIfFileNotAvailable(new OfflineDTO(box.getId(), SyncType.box.toString(), box.getName(), box.getBytes()), null);
                                    notifyDataSetChanged();
                                }
                            })
                    .setNegativeButton(context.getResources().getString(R.string.dialog_btn_no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
            alertDialogBuilder.show();

        } else {
            // add box to Box list
            try {
                // A JSONException while storing the box is only printed, and the sync below still
                // starts. The cast needs a MainActivity context, which toggleSync() checks but
                // direct callers must ensure.
                BoxDataManager.getInstance(context).addToOffline(new OfflineDTO(box.getId(), SyncType.box.toString(), box.getName(), box.getBytes()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((MainActivity) context).syncBoxIfFileNotAvailable(new OfflineDTO(box.getId(), SyncType.box.toString(), box.getName(), box.getBytes()), null);

            // Redraw so every row picks up the new sync state.
            notifyDataSetChanged();
        }
    }

    /**
     * This method is use to check Box is synchronizing or not
     *
     * @param boxId Box's unique id
     * @return true if Box is sync else not sync
     */
    private boolean isSynchronizing(String boxId) {
        // The first entry with this id decides. A null list, no match or any exception counts as
        // not synchronizing.
        List<OfflineDTO> offlineBoxesList;
        BoxDataManager boxDataManager = BoxDataManager.getInstance(context);
        try {
            offlineBoxesList = boxDataManager.getOfflineBoxesList();
            if (offlineBoxesList != null) {
                for (OfflineDTO offlineDTO : offlineBoxesList) {
                    if (offlineDTO.getId() != null && offlineDTO.getId().equals(boxId)) {
                        return offlineDTO.isSynchronizing();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    // Filter Class


    public void filter(String query) {
        LogUtils.LOGI(getClass().getName(), "Doing Filtering");
        if (list != null) {
            // list is the ArrayList passed to the constructor and is changed in place. Matching is
            // a case-insensitive substring test, and an empty or null query restores every box.
            list.clear();
            if (!TextUtils.isEmpty(query) && query.length() > 0) {
                for (BoxSummary box : filteredBoxes) {
                    String boxName = box.getName();
                    boxName = boxName.toLowerCase();
                    LogUtils.LOGE(getClass().getName(), "Box name:" + boxName);
                    if (boxName.contains(query.toLowerCase())) {
                        list.add(box);
                    }
                }
            } else {
                list.addAll(filteredBoxes);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * View holder class to hold single item
     */
    public class Holder extends RecyclerView.ViewHolder {
        private LinearLayout llRowLayout;
        private LinearLayout llMetaDataContainer;
        private TextView tvNotification;
        private TextView tvDataRoom;
        private TextView tvReadWrite;
        private TextView tvLink;
        private TextView tvBoxRole;
        private TextView tvAuthor;
        private TextView tvSync;
        private TextView tvFolderPer;
        private ProgressBar pbSync;
        private TextView tvBoxName;

        public Holder(View itemView) {
            super(itemView);
            llRowLayout = itemView.findViewById(R.id.ll_row_layout);
            llMetaDataContainer = itemView.findViewById(R.id.ll_metadata_container);
            tvAuthor = itemView.findViewById(R.id.tv_author);
            tvBoxName = itemView.findViewById(R.id.tv_box_name);
            tvBoxRole = itemView.findViewById(R.id.tv_box_role);
            tvNotification = itemView.findViewById(R.id.tv_notification);
            tvSync = itemView.findViewById(R.id.tv_sync);
            pbSync = itemView.findViewById(R.id.pb_sync);
            tvDataRoom = itemView.findViewById(R.id.tv_dataroom);
            tvLink = itemView.findViewById(R.id.tv_link);
            tvReadWrite = itemView.findViewById(R.id.tv_read_write);
            tvFolderPer = itemView.findViewById(R.id.tv_sync_percentage);
            // The row's icon views show single letters that only look like icons in these
            // typefaces.
            tvSync.setTypeface(AppUtils.getTypeface(context));
            tvBoxRole.setTypeface(AppUtils.getBoxIconTypeface(context));
            tvDataRoom.setTypeface(AppUtils.getBoxIconTypeface(context));
            tvLink.setTypeface(AppUtils.getBoxIconTypeface(context));
            tvReadWrite.setTypeface(AppUtils.getBoxIconTypeface(context));
        }
    }
}
