/*
 * Binds the upload queue to rows in a bottom sheet, each showing a file's name, its size and
 * whether it is uploading or waiting. The receiver built in the constructor reloads the whole list
 * from UploadFileDataManager on success or failure broadcasts. On progress broadcasts it stores
 * the current file name and percentage in shared fields and redraws the first row. Binding
 * compares each row's name with that stored name to choose between a percentage with a progress
 * bar and a waiting icon. The receiver is unregistered only through the attach-state listener, so
 * the adapter has to be set on a RecyclerView for that to happen.
 */
package de.zalritro.idgard.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.UploadFileDTO;
import de.zalritro.idgard.transporter.FileUploaderService;
import de.zalritro.idgard.utils.FileFormatter;
import de.zalritro.idgard.utils.UploadFileDataManager;
import de.zalritro.idgard.view.FullScreenUploadActivityBottomSheet;

import java.io.File;
import java.util.List;

import org.json.JSONException;

/**
 * Lists the upload queue in a bottom sheet. It listens for upload broadcasts through a receiver
 * registered on the given context when the adapter is built, until its list leaves the window.
 */
public class BottomSheetUploadStatusAdapter extends RecyclerView.Adapter<BottomSheetUploadStatusAdapter.Holder> {

    private FullScreenUploadActivityBottomSheet bottomMenu;
    private Context context;
    private List<UploadFileDTO> listMenu;
    /**
     * One receiver instance handles all three upload actions; it is registered once per action,
     * and a single unregister call removes all three registrations.
     */
    private BroadcastReceiver uploadPercentageReceiver;
    /**
     * Last progress report: the name of the file being uploaded and its percentage as text; both
     * stay null until the first progress broadcast.
     */
    private String fileName,percentage;

    public BottomSheetUploadStatusAdapter(Context context, FullScreenUploadActivityBottomSheet bottomDialog
            , List<UploadFileDTO> listMenu) {
        this.context = context;
        // The list is kept by reference and refilled in place by the receiver, so the caller's
        // list changes as well.
        this.listMenu = listMenu;
        this.bottomMenu = bottomDialog;


        uploadPercentageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(FileUploaderService.ACTION_UPLOAD_SUCESS)) {
                    try {
                        // Success and failure are handled alike: the rows are replaced with the
                        // stored queue and every row is redrawn.
                        listMenu.clear();
                        listMenu.addAll(UploadFileDataManager.getInstance(context).getUploadFiles());
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals(FileUploaderService.ACTION_UPLOAD_FAILED)) {
                    try {
                        listMenu.clear();
                        listMenu.addAll(UploadFileDataManager.getInstance(context).getUploadFiles());
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals(FileUploaderService.ACTION_UPLOAD_PROGRESS)) {
                    final Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // progress arrives as "fileName;percentage"
                        String message = bundle.getString("PROGRESS");

                        if (!TextUtils.isEmpty(message)) {
                            // For the message a.pdf;42, fileName becomes a.pdf and percentage 42;
                            // only row 0 is redrawn, so the upload in progress is taken to be the
                            // first entry.
                            fileName = message.split(";")[0];
                            percentage = message.split(";")[1];
                            notifyItemChanged(0);
                        }
                    }
                }
            }
        };

        context.registerReceiver(uploadPercentageReceiver, new IntentFilter(
                FileUploaderService.ACTION_UPLOAD_SUCESS));
        context.registerReceiver(uploadPercentageReceiver, new IntentFilter(
                FileUploaderService.ACTION_UPLOAD_FAILED));
        context.registerReceiver(uploadPercentageReceiver, new IntentFilter(
                FileUploaderService.ACTION_UPLOAD_PROGRESS));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The receiver is unregistered when the sheet's list leaves the window, as the sheet closes.
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Removes the receiver's registrations for all three actions at once.
                context.unregisterReceiver(uploadPercentageReceiver);
            }
        });
    }

    @Override
    public BottomSheetUploadStatusAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(
                R.layout.row_upload_item_bottom, null, false);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new BottomSheetUploadStatusAdapter.Holder(itemView);
    }

    @Override
    public void onBindViewHolder(BottomSheetUploadStatusAdapter.Holder holder, int position) {
        UploadFileDTO uploadFileDTO = listMenu.get(position);
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete icon only closes the sheet; it does not remove the entry from the
                // list.
                if (bottomMenu != null){
                    bottomMenu.dismiss();
                }
            }
        });
        // Every /root in the stored path is removed before the disk lookup, so /root/data/x
        // becomes /data/x; if no such file exists, the size text is not set.
        File uploadFile = new File(uploadFileDTO.getPath().replace("/root", ""));
        if (uploadFile.exists()) {
            // The length in bytes is passed as a string, the form FileFormatter.formatFileSize
            // takes.
            String fileSize = uploadFile.length() + "";
            holder.tvFileSize.setText(FileFormatter.formatFileSize(fileSize));
        }

        // Only the row whose name equals the latest progress file can show progress; a null
        // fileName matches no row.
        if (uploadFileDTO.getName().equals(this.fileName)) {
            try {
                // Up to 99 shows the percentage and the progress bar with the icon cleared, while
                // 100 shows the waiting icon again; a non-numeric percentage throws, is caught and
                // leaves these views as they were.
                if (Integer.parseInt(percentage) <= 99) {
                    holder.tvUploadPer.setText(percentage + "%");
                    holder.pbUpload.setVisibility(View.VISIBLE);
                    holder.icWaitingUpload.setImageResource(0);
                } else {
                    holder.tvUploadPer.setText("");
                    holder.pbUpload.setVisibility(View.INVISIBLE);
                    holder.icWaitingUpload.setImageResource(R.drawable.ic_waiting_upload);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.tvUploadPer.setText("");
            holder.pbUpload.setVisibility(View.INVISIBLE);
            holder.icWaitingUpload.setImageResource(R.drawable.ic_waiting_upload);
        }

        // Before any progress broadcast has set a percentage, row 0 shows as uploading with
        // FileUploaderService.prevPer as its percentage, overriding the waiting state set above.
        if (position == 0 && TextUtils.isEmpty(this.percentage)) {
            holder.tvUploadPer.setText(FileUploaderService.prevPer + "%");
            holder.pbUpload.setVisibility(View.VISIBLE);
            holder.icWaitingUpload.setImageResource(0);
        }

        holder.tvUploadTitle.setText(uploadFileDTO.getName());
    }

    @Override
    public int getItemCount() {
        return listMenu.size();
    }

    /**
     * Looks up each row's views once, so binding does not search the layout again.
     */
    public class Holder extends RecyclerView.ViewHolder {
        private TextView tvUploadTitle, tvUploadPer;
        private TextView tvFileSize;
        private LinearLayout llUploadLayout;
        private ProgressBar pbUpload;
        private ImageView icWaitingUpload;
        private AppCompatImageView ivDelete;

        public Holder(View itemView) {
            super(itemView);
            tvUploadTitle = itemView.findViewById(R.id.tv_file_name);
            tvUploadPer = itemView.findViewById(R.id.tv_upload_percentage);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            ivDelete = itemView.findViewById(R.id.iv_delete);
            llUploadLayout = itemView.findViewById(R.id.ll_upload_layout);
            pbUpload = itemView.findViewById(R.id.pb_upload);
            icWaitingUpload = itemView.findViewById(R.id.ic_waiting_upload);

        }
    }
}
