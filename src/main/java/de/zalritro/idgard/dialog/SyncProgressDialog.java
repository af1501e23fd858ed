/*
 * Shows the sync progress of one box, passed as the extrabox argument, by listening for broadcasts
 * sent during sync. SyncProgressReceiver is registered in onStart and unregistered in onStop, so
 * updates arrive only while the dialog is started. A progress broadcast updates the current file
 * name, its bar and the list of finished files, and a completion broadcast for the same box closes
 * the dialog. Broadcasts for other boxes are ignored by comparing box ids.
 */
package de.zalritro.idgard.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.OfflineDTO;
import de.zalritro.idgard.dto.SyncProgressDTO;

import java.util.List;

public class SyncProgressDialog extends DialogFragment {

    View root;
    private TextView tvCurrentFile;
    private TextView tvPastFiles;
    private ProgressBar pb, pbi;
    private BoxSummary box;
    SyncProgressReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        box = (BoxSummary) getArguments().getSerializable("extrabox");
        receiver = new SyncProgressReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.dialog_sync_progress, container, false);
        tvCurrentFile = root.findViewById(R.id.tv_current_syncfile);
        tvPastFiles = root.findViewById(R.id.tv_past_syncfile);
        pb = root.findViewById(R.id.pb_sync_file_progress);
        pbi = root.findViewById(R.id.pb);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("de.idgard.android.boxes.action.sync_progress");
        filter.addAction("de.idgard.android.boxes.action.sync_complete");
        // From API 33 a receiver needs an export flag, and RECEIVER_NOT_EXPORTED limits it to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Errors from unregistering, for example when registration never happened, are only
            // printed.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onSyncProgress(OfflineDTO box, SyncProgressDTO syncState) {
        try {
            if (this.box.getId().equals(box.getId())) {
                // The indeterminate spinner is hidden once the first update for this box arrives.
                pbi.setVisibility(View.GONE);
                tvCurrentFile.setText(syncState.getSynchronizingFile().getName());
                int pbValue = syncState.getProgress();

                pb.setProgress(pbValue);
                // A value of 100 or more resets the bar to 0, so the next file starts from an
                // empty bar.
                if (pbValue >= 100)
                    pb.setProgress(0);

                List<FileDTO> syncedFiles = syncState.getSynchronizedFiles();
                if (syncedFiles.size() > 0) {
                    tvPastFiles.setText("");
                    // The list is rebuilt in full on each update and walked backwards, so the most
                    // recently synced file appears first.
                    for (int i = syncedFiles.size() - 1; i >= 0; i--) {
                        String CHECK = "<font color='#5DA629'>" + getString(R.string.commons_check_mark) + "</font>";
                        // Names are HTML-encoded, so markup characters in a file name show as
                        // text, and only the check mark is coloured.
                        tvPastFiles.append(Html.fromHtml(CHECK + "  " + TextUtils.htmlEncode(String.valueOf(syncedFiles.get(i).getName())) + "<br>"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSyncComplete(OfflineDTO offlineDTO) {
        try {
            // A box without an id never matches, so the dialog then stays open.
            if (box.getId() != null && box.getId().equals(offlineDTO.getId())) {
                dismiss();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    class SyncProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action other than sync_complete is treated as progress, and the progress
            // payload carries its own box through getoBox.
            if (intent.getAction().equals("de.idgard.android.boxes.action.sync_complete")) {
                OfflineDTO box = (OfflineDTO) intent.getSerializableExtra("offlinedto");
                onSyncComplete(box);
            } else {
                SyncProgressDTO syncStatus = (SyncProgressDTO) intent.getSerializableExtra("syncprogressdto");
                onSyncProgress(syncStatus.getoBox(), syncStatus);
            }
        }
    }
}
