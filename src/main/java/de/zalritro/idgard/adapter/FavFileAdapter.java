/*
 * Shows FileDTO rows in a RecyclerView. Each row has a name, an info line, a coloured type badge,
 * a mode glyph and a selection checkbox. Two lists work together: filteredFiles holds the full set
 * supplied through setFileList, and list holds the rows actually counted and bound. filter
 * rebuilds list from filteredFiles by a case-insensitive name match. Row taps go to the
 * onItemTapped listener, while checkbox taps, selectAll and clearSlection report each affected
 * file to the ItemSelectionListener and store the flag on the FileDTO itself, so selection
 * survives view recycling. setFileList must run before filter, or filtering empties every row.
 */
package de.zalritro.idgard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.DataRoomStat;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.FileExtensions;
import de.zalritro.idgard.dto.FileOption;
import de.zalritro.idgard.fragment.onItemTapped;
import de.zalritro.idgard.listeners.ItemSelectionListener;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.FileFormatter;
import de.zalritro.idgard.utils.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FavFileAdapter extends RecyclerView.Adapter<FavFileAdapter.Holder> {

    /**
     * Rows currently shown; getItemCount and onBindViewHolder read only this list. It is the
     * caller's own ArrayList object, so filter's clear and add calls change that object too.
     */
    private ArrayList<FileDTO> list;
    /**
     * May be null; the row click handler checks it before forwarding a tap.
     */
    private onItemTapped listenerItemTapped;
    private Context context;
    /**
     * Chooses the info line format in setFileInfo: relative modification time when true, creator
     * and date details otherwise.
     */
    private boolean isRecentFile;
    /**
     * Full unfiltered set that filter draws from; it stays empty until setFileList is called.
     */
    public List<FileDTO> filteredFiles;

    /**
     * Optional; every selection path null-checks it before reporting a change.
     */
    private ItemSelectionListener itemSelectionListener;

    public FavFileAdapter(Context context,boolean isRecentFile, ArrayList<FileDTO> list,onItemTapped listenerItemTapped) {
        this.context = context;
        this.list = list;
        this.isRecentFile = isRecentFile;
        this.listenerItemTapped = listenerItemTapped;
        filteredFiles = new ArrayList<>();
    }

    /**
     * Replaces the tap listener; rows bound earlier read the field on each click, so they pick up
     * the new one.
     */
    public void setItemTapListener(onItemTapped listenerItemTapped){
        this.listenerItemTapped =listenerItemTapped;
    }

    /**
     * Copies the given references into the master set only; it neither changes list nor notifies
     * the view, so nothing on screen changes until the next filter call.
     */
    public void setFileList(List<FileDTO> fileList){
        filteredFiles.clear();
        filteredFiles.addAll(fileList);
    }
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the root's layout params, so the next line sets them
        // explicitly to make each row fill the width and wrap its height.
        View view = LayoutInflater.from(context).inflate(R.layout.row_files, null, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    public void setItemSelectionListener(ItemSelectionListener itemSelectionListener) {
        this.itemSelectionListener = itemSelectionListener;
    }

    /**
     * Walks list, so only rows visible under the current filter are reported as deselected and
     * cleared, then all rows are redrawn once.
     */
    public void clearSlection(){
        //deselect checked item
        for(FileDTO file : list){
            if(itemSelectionListener != null) {
                itemSelectionListener.onItemSelected(file, false);
            }
            file.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Like clearSlection, this covers only the filtered rows, while getTotalSelecatbleFilterFile
     * counts the full set.
     */
    public void selectAll(){
        for(FileDTO file : list){
            if(itemSelectionListener != null) {
                itemSelectionListener.onItemSelected(file, true);
            }
            file.setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Size of the unfiltered set, not of list; for example, with 10 files loaded and a filter
     * showing 3, this returns 10.
     */
    public int getTotalSelecatbleFilterFile(){
        return filteredFiles.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        final FileDTO file =  list.get(position);
        // A tap forwards the position captured at bind time, a null second argument and the file;
        // nothing happens when no tap listener is set.
        holder.llRowLayout.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      if(listenerItemTapped != null){
                                                          listenerItemTapped.onClickListItem(position,null,file);
                                                      }
                                                  }
                                              });

        holder.cbMark.setEnabled(true);

        // This is a click listener, not a checked-change listener, so the setChecked call further
        // down never fires it. Only a user tap reports the change, stores the flag and recolours
        // the row in place without a rebind.
        holder.cbMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = ((CheckBox)view).isChecked();
                if(itemSelectionListener != null){
                    itemSelectionListener.onItemSelected(file,isChecked);
                }
                file.setSelected(isChecked);
                if(isChecked) {
                    holder.llRow.setBackgroundColor(ContextCompat.getColor(context,R.color.selection_row));
                }else{
                    holder.llRow.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });

        // Restore the checkbox and highlight from the stored flag, because a recycled holder may
        // still show the previous file's state.
        holder.cbMark.setChecked(file.isSelected());
        if(file.isSelected()){
            holder.llRow.setBackgroundColor(context.getResources().getColor(R.color.selection_row));
        }else{
            holder.llRow.setBackgroundColor(Color.TRANSPARENT);
        }
        // Concatenating with an empty string turns a null name into the text "null" rather than
        // passing null.
        holder.tvName.setText(""+file.getName());
        setFileInfo(isRecentFile,file,holder);
        // The extension is upper-cased with the default locale before the badge lookup. The
        // comparisons there ignore case, so upper-casing only changes the text shown.
        String ext = FileExtensions.getFileExtensionFromFileName(file.getName());
        setFileTypeImage(holder.tvFileExt,ext.toUpperCase(Locale.getDefault()),file.isNote(),file.isFolder());
        // Selected text views can run a marquee when their layout uses marquee ellipsizing.
        holder.tvName.setSelected(true);
        holder.tvFileExt.setSelected(true);
        holder.tvFileInfo.setSelected(true);
        holder.tvName.requestFocus();
        // Mode glyph, for a non-folder with a DataRoomStat: READONLY gives fm_eye and WATERMARK
        // gives fm_droplet when convert equals SUCCESS in any case. Either option with an empty or
        // other convert value gives fm_warning. Any other option, a folder or a missing stat
        // clears the text, so a recycled row keeps no old glyph.
        final DataRoomStat drStat = file.getDrStat();
        if(drStat != null && !file.isFolder()) {
            if (drStat.getOption().equalsIgnoreCase(FileOption.READONLY.toString())) {
                if(!TextUtils.isEmpty(drStat.getConvert()) && drStat.getConvert().equalsIgnoreCase("SUCCESS")) {
                    holder.tvFileMode.setText(context.getString(R.string.fm_eye));
                }else{
                    holder.tvFileMode.setText(context.getString(R.string.fm_warning));
                }
            } else if (drStat.getOption().equalsIgnoreCase(FileOption.WATERMARK.toString())) {
                if(!TextUtils.isEmpty(drStat.getConvert()) && drStat.getConvert().equalsIgnoreCase("SUCCESS")) {
                    holder.tvFileMode.setText(context.getString(R.string.fm_droplet));
                }else{
                    holder.tvFileMode.setText(context.getString(R.string.fm_warning));
                }
            } else {
                holder.tvFileMode.setText("");
            }
        }else {
            holder.tvFileMode.setText("");
        }

        // Hidden on every bind; nothing in this adapter ever makes the sync block or the favourite
        // icon visible.
        holder.llFolderSync.setVisibility(View.GONE);
        holder.ivFav.setVisibility(View.GONE);


    }

    /**
     * Sets tvFileInfo in every branch. In recent mode it shows the span from getLastModified to
     * now at second resolution; a file changed 300000 ms ago reads like "5 minutes ago". Otherwise
     * folders and notes show creator and the getTs date, and plain files put the formatted size
     * between them.
     */
    private void setFileInfo(boolean isRecentFile,FileDTO file,Holder holder){
        String fileInfo="";
        if(isRecentFile){
            //set relative time

            holder.tvFileInfo.setText(DateUtils.getRelativeTimeSpanString(file.getLastModified(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS));
        }
        else {
            if (file.isFolder()) {
                if (file.getCreator() != null) {
                    fileInfo += file.getCreator() + ", " + AppUtils.getFormattedDateFromMillis(context, file.getTs());
                } else {
                    fileInfo += ", " + AppUtils.getFormattedDateFromMillis(context, file.getTs());
                }
                holder.tvFileInfo.setText(fileInfo);
            }else if(file.isNote()) {
                fileInfo = file.getCreator() + ", " + AppUtils.getFormattedDateFromMillis(context, file.getTs());
                holder.tvFileInfo.setText(fileInfo);
            } else {
                // getSize reaches the formatter as a string built by concatenation, e.g. a size of
                // 2048 is passed as "2048".
                fileInfo = file.getCreator() + ", " + FileFormatter.formatFileSize("" + file.getSize()) + ", " + AppUtils.getFormattedDateFromMillis(context, file.getTs());
                holder.tvFileInfo.setText(fileInfo);
            }
        }

    }

    /**
     * Folder and note are checked first, so they win over any extension. A known extension shows
     * its own text on a category colour; JPG, JPEG, PNG, GIF, BMP and PSD all share
     * file_type_images, and RAR shares file_type_zip with ZIP. An empty extension shows
     * fm_file_empty, and an unlisted one shows its own text; both use file_type_default.
     */
    private void setFileTypeImage(TextView ivFile,String extension,boolean isNote,boolean isFolder){
        if(isFolder){
            ivFile.setText(context.getString(R.string.fm_folder));
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_folder));
        }
        else if(isNote){
            ivFile.setText(context.getString(R.string.fm_envelop));
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_note));
        }
        else if(extension.equalsIgnoreCase(FileExtensions.AVI.getExtension())) {
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_video));
        } else if(extension.equalsIgnoreCase(FileExtensions.BMP.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_images));
        }else if(extension.equalsIgnoreCase(FileExtensions.C.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_cpp));
        }else if(extension.equalsIgnoreCase(FileExtensions.CPP.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_cpp));
        }else if(extension.equalsIgnoreCase(FileExtensions.CSS.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_css));
        }else if(extension.equalsIgnoreCase(FileExtensions.DOC.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_doc));
        }else if(extension.equalsIgnoreCase(FileExtensions.DOCX.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_doc));
        }else if(extension.equalsIgnoreCase(FileExtensions.EXE.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_exe));
        }else if(extension.equalsIgnoreCase(FileExtensions.FLV.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_video));
        }else if(extension.equalsIgnoreCase(FileExtensions.GIF.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_images));
        }else if(extension.equalsIgnoreCase(FileExtensions.HTML.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_html));
        }else if(extension.equalsIgnoreCase(FileExtensions.JAVA.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_java));
        }else if(extension.equalsIgnoreCase(FileExtensions.JPEG.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_images));
        }else if(extension.equalsIgnoreCase(FileExtensions.JPG.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_images));
        }else if(extension.equalsIgnoreCase(FileExtensions.JS.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_js));
        }else if(extension.equalsIgnoreCase(FileExtensions.MP3.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_music));
        }else if(extension.equalsIgnoreCase(FileExtensions.MP4.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_video));
        }else if(extension.equalsIgnoreCase(FileExtensions.MPG.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_video));
        }else if(extension.equalsIgnoreCase(FileExtensions.PPT.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_ppt));
        }else if(extension.equalsIgnoreCase(FileExtensions.PPTX.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_ppt));
        }else if(extension.equalsIgnoreCase(FileExtensions.PDF.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_pdf));
        }else if(extension.equalsIgnoreCase(FileExtensions.PNG.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_images));
        }else if(extension.equalsIgnoreCase(FileExtensions.PSD.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_images));
        }else if(extension.equalsIgnoreCase(FileExtensions.RAR.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_zip));
        }else if(extension.equalsIgnoreCase(FileExtensions.TXT.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_txt));
        }else if(extension.equalsIgnoreCase(FileExtensions.WAV.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_music));
        }else if(extension.equalsIgnoreCase(FileExtensions.XLS.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_xls));
        }else if(extension.equalsIgnoreCase(FileExtensions.XLSX.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_xls));
        }else if(extension.equalsIgnoreCase(FileExtensions.XML.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_xml));
        }else if(extension.equalsIgnoreCase(FileExtensions.ZIP.getExtension())){
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_zip));
        }
        else if(TextUtils.isEmpty(extension)){
            ivFile.setText(context.getString(R.string.fm_file_empty));
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_default));
        }else{
            ivFile.setText(extension);
            ivFile.setBackgroundColor(context.getResources().getColor(R.color.file_type_default));
        }
    }

    @Override
    public int getItemCount() {
        // Counts list, so after filter it is the number of matching rows, not the size of
        // filteredFiles.
        return list.size();
    }

    /**
     * Looks up a row's views once per inflated row. It is an inner class so it can use the
     * adapter's context for typefaces.
     */
    public class Holder extends RecyclerView.ViewHolder {

        private TextView tvName,tvFileInfo,tvUploadAgain;
        private LinearLayout llRowLayout,llRow;
        private ImageView ivFav;
        private TextView tvFileMode;
        private CheckBox cbMark;
        private TextView tvFileExt;

        private LinearLayout llFolderSync;
        private TextView tvFolderSync;
        private ImageView ivNotification;

        public Holder(View itemView) {
            super(itemView);

            llRowLayout = itemView.findViewById(R.id.ll_row_layout);
            tvName = itemView.findViewById(R.id.tv_file_name);
            tvFileInfo = itemView.findViewById(R.id.tv_file_info);
            cbMark = itemView.findViewById(R.id.cb_file_mark);
            tvFileMode = itemView.findViewById(R.id.tv_file_mode);
            // tvFileMode and tvFileExt take the AppUtils typeface, so the fm_ strings set at bind
            // time are drawn in that face.
            tvFileMode.setTypeface(AppUtils.getTypeface(context));
            tvUploadAgain = itemView.findViewById(R.id.tv_upload_again);
            tvFolderSync = itemView.findViewById(R.id.tv_folder_sync);
            llRow = itemView.findViewById(R.id.ll_row);
            llFolderSync = itemView.findViewById(R.id.ll_folder_sync);
            // Only tvUploadAgain is null-checked. tvFileMode and tvFileExt are used directly and
            // must exist in row_files.
            if(tvUploadAgain !=null) {
                tvUploadAgain.setTypeface(AppUtils.getBoxIconTypeface(context));
            }
            ivNotification = itemView.findViewById(R.id.iv_notification);
            ivFav = itemView.findViewById(R.id.iv_fav);
            tvFileExt = itemView.findViewById(R.id.tv_file_ext);

            tvFileExt.setTypeface(AppUtils.getTypeface(context));

        }
    }

    /**
     * An empty or null query restores every file from filteredFiles. Otherwise a file is kept when
     * its lower-cased name contains the lower-cased query; for example, "Rep" keeps
     * "Annual_Report.pdf".
     */
    public void filter(String arg) {

        LogUtils.LOGI(getClass().getName(), "Doing Filtering");
        if (list != null) {
            // list is emptied first, so with an empty filteredFiles every row disappears.
            list.clear();

            if (TextUtils.isEmpty(arg) || arg.length() <= 0) {
                list.addAll(filteredFiles);
            } else {
                for (FileDTO file : filteredFiles) {
                    String fileName = file.getName().toLowerCase();
                    LogUtils.LOGE(getClass().getName(), "File name:" + fileName);
                    if (fileName.contains(arg.toLowerCase())) {
                        list.add(file);
                    }
                }
            }
            // One full refresh after rebuilding; no per-item change events are sent.
            notifyDataSetChanged();
        }
    }

}
