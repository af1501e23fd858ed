/*
 * Backs a RecyclerView list of a box's folders, notes and files, and starts or stops offline sync
 * for folders. It keeps two lists: a full copy, filled by setFileList, and the rows actually
 * shown, which filter rebuilds from that copy by a name search. Each bind styles a row from the
 * FileDTO and from data kept elsewhere (offline cache, read state, favourites, sync state). Taps,
 * long presses, checkbox ticks and upload-again clicks are passed to the listeners given at
 * construction or through the setters. Folder sync goes through MainActivity and BoxDataManager,
 * and the adapter redraws once the request is made.
 */
package de.zalritro.idgard.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.DataRoomStat;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.FileExtensions;
import de.zalritro.idgard.dto.FileOption;
import de.zalritro.idgard.dto.OfflineDTO;
import de.zalritro.idgard.dto.SyncType;
import de.zalritro.idgard.fragment.FileFragment;
import de.zalritro.idgard.fragment.onItemTapped;
import de.zalritro.idgard.listeners.ItemSelectionListener;
import de.zalritro.idgard.listeners.UploadAgainListener;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.FavFileDataManager;
import de.zalritro.idgard.utils.FileFormatter;
import de.zalritro.idgard.utils.FileHandler;
import de.zalritro.idgard.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.Holder> {

  private Context context;
  /**
   * Rows currently shown; getItemCount and onBindViewHolder read it. The constructor stores the
   * caller's list object, and filter clears and refills it, so the caller's list changes as well.
   */
  private ArrayList<FileDTO> list;
  private onItemTapped listenerItemTapped;
  private BoxSummary box;
  boolean isMoveFragment;
  private ItemSelectionListener itemSelectionListener;
  private UploadAgainListener listener;
  private boolean isParentOffline;
  private FileFragment fragment;

  /**
   * Full set of entries that filter searches, despite the name. It is only filled by setFileList,
   * so filter shows nothing until setFileList has run.
   */
  public List<FileDTO> filteredFiles;
  private String boxContentRes;

  public void setItemTapListener(onItemTapped listenerItemTapped) {
		this.listenerItemTapped = listenerItemTapped;
  }

  /**
   * Replaces the full set, then passes the new entries and the box's offline file path to
   * FileHandler.deleteFilesIfNoMoreExists. The shown rows and the view are not refreshed here;
   * they change only when filter is called afterwards.
   */
  public void setFileList(List<FileDTO> filteredFiles){
    this.filteredFiles.clear();
    this.filteredFiles.addAll(filteredFiles);
	  FileHandler.getInstance().deleteFilesIfNoMoreExists(context, filteredFiles, box.getOfflineFilePath());
  }

	public void setBoxContentResponse(String boxContentRes) {
		this.boxContentRes = boxContentRes;
	}

  /**
   * The box, move flag and parent-offline flag decide how every row is bound. With isMoveFragment
   * true, long press is not wired and checkboxes and unread markers are not shown. The full set
   * starts empty, as a new list owned by the adapter.
   */
  public FileAdapter(Context context, FileFragment fragment, BoxSummary box, ArrayList<FileDTO> list, boolean isMoveFragment,
                     onItemTapped listenerItemTapped, UploadAgainListener listener,
	                   boolean isParentOffline) {
    this.context = context;
    this.list = list;
		this.listenerItemTapped = listenerItemTapped;
    this.box = box;
    this.isMoveFragment = isMoveFragment;
		this.listener = listener;
		this.isParentOffline = isParentOffline;
		this.fragment = fragment;

    filteredFiles = new ArrayList<>();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating without a parent drops the root layout params from XML, so width MATCH_PARENT
		// and height WRAP_CONTENT are set by hand on the next line.
		View view = LayoutInflater.from(context).inflate(R.layout.row_files, null, false);
		view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new Holder(view);
	}

	public void setItemSelectionListener(ItemSelectionListener listener) {
		this.itemSelectionListener = listener;
	}

	/**
	 * Goes over the shown rows only and reports each one as deselected, even rows that were not
	 * selected. Entries hidden by a filter keep their selection.
	 */
	public void clearSlection() {
		for (FileDTO dto : list) {
			if (itemSelectionListener != null) {
				itemSelectionListener.onItemSelected(dto, false);
			}
			dto.setSelected(false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Marks every shown row as selected; only rows not yet selected are reported.
	 */
	public void selectAll() {
		for (FileDTO dto : list) {
			// The listener hears only about rows whose state really changes, but every shown row
			// ends up selected.
			if (!dto.isSelected() && itemSelectionListener != null) {
				itemSelectionListener.onItemSelected(dto, true);
			}
			dto.setSelected(true);
		}
		notifyDataSetChanged();
	}

	/**
	 * Counts the shown rows by iteration and returns -1 instead of 0 when there are none. Example:
	 * 3 rows give 3, and an empty list gives -1.
	 */
	public int getTotalSelecatbleFile() {
		int size = 0;
		for (FileDTO dto : list) {
			size++;
		}

		if (size == 0) {
			return -1;
		}
		return size;
	}

	/**
	 * Same count over the full set, also -1 when it is empty.
	 */
	public int getTotalSelecatbleFilterFile() {
		int size = 0;
		for (FileDTO dto : filteredFiles) {
			size++;
		}
		if (size == 0) {
			return -1;
		}
		return size;
	}


	@Override
	public void onBindViewHolder(Holder holder, final int position) {

    // Holders are reused, so every listener below is set again on each bind. Each one captures
    // this position and this file.
    final FileDTO file = list.get(position);

    holder.llRowLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listenerItemTapped != null) {
          listenerItemTapped.onClickListItem(position, box, file);
        }
      }
    });

    // Long press opens the bottom sheet through the tap listener, but only outside the move
    // screen. There it returns true, so the press is consumed.
    if (!isMoveFragment) {
      holder.llRowLayout.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
        	if (listenerItemTapped != null) {
		        listenerItemTapped.onPrepareBottomSheet(position, box, file);
	        }
	        return true;
        }
      });
    }

    // The unread marker is optional in the layout, hence the null check. Folders use their own
    // read flag, while files ask AppUtils.isFileUnread with the node id.
    if (holder.ivNotification != null && !isMoveFragment) {
      boolean isUnread = false;

      if (file.isFolder()) {
        isUnread = !file.isHasRead();
      } else {
        isUnread = AppUtils.isFileUnread(file.getNodeId());
      }

      if (isUnread) {
        holder.ivNotification.setVisibility(View.VISIBLE);
      } else {
        holder.ivNotification.setVisibility(View.GONE);
      }
    }


    if (isMoveFragment) {
      holder.cbMark.setVisibility(View.GONE);
    }

		// Ticking the box reports the change, stores it on the FileDTO and recolours the row at
		// once. The setChecked call below does not fire this click listener, so rebinding never
		// reports a selection.
		holder.cbMark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				boolean isChecked = checkBox.isChecked();
				if (itemSelectionListener != null) {
					itemSelectionListener.onItemSelected(file, isChecked);
				}
				file.setSelected(isChecked);

				if (isChecked) {
					holder.llRow.setBackgroundColor(ContextCompat.getColor(context, R.color.selection_row));
				} else {
					holder.llRow.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		});

		// Checkbox and background are restored from the FileDTO, so a reused holder does not show
		// the previous row's selection.
		holder.cbMark.setChecked(file.isSelected());

		if (file.isSelected()) {
			holder.llRow.setBackgroundColor(context.getResources().getColor(R.color.selection_row));
		} else {
			holder.llRow.setBackgroundColor(Color.TRANSPARENT);
		}

    holder.tvName.setText("" + file.getName());
    setFileInfo(file, holder);

    // The extension is upper-cased with the default locale before the type badge is chosen.
    // Folders and notes ignore it.
    String extension = FileExtensions.getFileExtensionFromFileName(file.getName());
    setFileTypeImage(holder.tvFileExt, extension.toUpperCase(Locale.getDefault()), file.isNote(), file.isFolder());

    holder.tvName.setSelected(true);
    holder.tvFileExt.setSelected(true);
    holder.tvFileInfo.setSelected(true);
    holder.tvName.requestFocus();

    // Progress from 1 to 99 replaces the info line, for example the downloading label followed by
    // "42%". At 0 or 100 and above, the normal info line from setFileInfo is shown again.
    if(file.getDownloadProgress() != 0 && file.getDownloadProgress() < 100) {
      String fileDownloading = context.getString(R.string.commons_downloading)
          + file.getDownloadProgress() +"%";
      holder.tvFileInfo.setText(fileDownloading);
    } else{
      setFileInfo(file, holder);
    }

    // In offline mode a row is greyed if it is locked, if it is a folder or note with no cached
    // JSON in BoxDataManager, or if it is a plain file that FileHandler cannot find under its path
    // id. Online, only locked rows are greyed.
    if(MainActivity.isOfflineMode){
      if(file.getLock() != null){
        holder.tvName.setTextColor(Color.GRAY);
        holder.tvFileInfo.setTextColor(Color.GRAY);
      } else if(file.isFolder() && TextUtils.isEmpty(BoxDataManager.getInstance(context).getFileJson(file.getNodeId()))){
        holder.tvName.setTextColor(Color.GRAY);
        holder.tvFileInfo.setTextColor(Color.GRAY);
      } else if(file.isNote() && TextUtils.isEmpty(BoxDataManager.getInstance(context).getNoteJson(file.getNodeId()))){
        holder.tvName.setTextColor(Color.GRAY);
        holder.tvFileInfo.setTextColor(Color.GRAY);
      } else if(!file.isFolder() && !file.isNote() && !FileHandler.getInstance().isFileExist(context, file, file.getPathId())){
        holder.tvName.setTextColor(Color.GRAY);
        holder.tvFileInfo.setTextColor(Color.GRAY);
      } else {
        holder.tvName.setTextColor(Color.BLACK);
        holder.tvFileInfo.setTextColor(Color.parseColor("#727272"));
      }
    } else{
      if(file.getLock() != null){
        holder.tvName.setTextColor(Color.GRAY);
        holder.tvFileInfo.setTextColor(Color.GRAY);
      } else{
        holder.tvName.setTextColor(Color.BLACK);
        holder.tvFileInfo.setTextColor(Color.parseColor("#727272"));
      }
    }

    // Folders and rows without data-room status get an empty mode label.
    DataRoomStat dataRoomStat = file.getDrStat();
	  if (dataRoomStat == null || file.isFolder()) {
      holder.tvFileMode.setText("");
    } else {
      // READONLY and WATERMARK each get their own icon only when the conversion status is
      // "SUCCESS", compared without case. Any other conversion status gets the warning icon, and
      // other options get no label.
      if (dataRoomStat.getOption().equalsIgnoreCase(FileOption.READONLY.toString())) {
        if (!TextUtils.isEmpty(dataRoomStat.getConvert()) && dataRoomStat.getConvert().equalsIgnoreCase("SUCCESS")) {
          holder.tvFileMode.setText(context.getString(R.string.fm_eye));
        } else {
          holder.tvFileMode.setText(context.getString(R.string.fm_warning));
        }
      } else if (dataRoomStat.getOption().equalsIgnoreCase(FileOption.WATERMARK.toString())) {
        if (!TextUtils.isEmpty(dataRoomStat.getConvert()) && dataRoomStat.getConvert().equalsIgnoreCase("SUCCESS")) {
          holder.tvFileMode.setText(context.getString(R.string.fm_droplet));
        } else {
          holder.tvFileMode.setText(context.getString(R.string.fm_warning));
        }
      } else {
        holder.tvFileMode.setText("");
      }
    }

    if (holder.tvUploadAgain != null) {
      // The upload-again control is shown only for edited files, and only while the storage option
      // preference is 0.
      if (file.isEditedFile() && FileHandler.getInstance().getStorageOptionPref(context) == 0) {
        holder.tvUploadAgain.setVisibility(View.VISIBLE);
      } else {
        holder.tvUploadAgain.setVisibility(View.GONE);
      }
    }

    // The click goes to the UploadAgainListener with the bound file and position.
    if (holder.tvUploadAgain != null) {
      holder.tvUploadAgain.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onUploadAgainClick(file, position);
        }
      });
    }

    // While the parent counts as offline, the first folder bound that is itself available offline
    // clears the flag for the rest of this adapter's life and tells the fragment. Folders bound
    // after that are tinted only if they are available offline themselves.
    if (isParentOffline && file.isFolder() && AppUtils.isAvailableOffline(context, file.getNodeId())) {
	    isParentOffline = false;
	    if (fragment != null) {
		    fragment.setParentOfflineState(false);
	    }
    }

    // Tints the folder badge dark grey when the folder, or its parent per the flag above, is
    // available offline. Otherwise the badge is white.
    if (file.isFolder() && (AppUtils.isAvailableOffline(context, file.getNodeId()) || isParentOffline)) {
      holder.tvFileExt.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
    } else {
      holder.tvFileExt.setTextColor(ContextCompat.getColor(context, android.R.color.white));
    }

		// Sync Icon
		if (file.isFolder()) {
			if (isSynchronizing(file.getNodeId())) {
				holder.llFolderSync.setVisibility(View.VISIBLE);
				// The percentage is written only below 99, so at 99 or above the label keeps the
				// last text set on this holder.
				if (file.getFolderSyncPer() < 99) {
					holder.tvFolderSync.setText(file.getFolderSyncPer() + "%");
				}
			} else {
				holder.llFolderSync.setVisibility(View.GONE);
			}
		} else {
			holder.llFolderSync.setVisibility(View.GONE);
		}

		// The favourite star can only appear on plain files that FavFileDataManager reports as
		// favourites.
		if (file.isNote() || file.isFolder()) {
			holder.ivFav.setVisibility(View.GONE);
		} else if (FavFileDataManager.getInstance(context).isFavourite(file)) {
			holder.ivFav.setVisibility(View.VISIBLE);
			holder.ivFav.setImageResource(R.drawable.ic_favourite);
		} else {
			holder.ivFav.setVisibility(View.GONE);
		}
	}

  /**
   * Builds the grey info line as creator, then size for plain files only, then the date from the
   * item's timestamp, all joined with ", ". A folder without a creator gets the date with only the
   * separator before it.
   */
  private void setFileInfo(FileDTO file, Holder holder){
    if(file.isFolder()){
      if(file.getCreator()!= null){
        holder.tvFileInfo.setText(file.getCreator() + ", " + AppUtils.getFormattedDateFromMillis(context, file.getTs()));
      }else{
        holder.tvFileInfo.setText(", " +  AppUtils.getFormattedDateFromMillis(context, file.getTs()));
      }
    }else if(file.isNote()){
      holder.tvFileInfo.setText(file.getCreator() + ", " + AppUtils.getFormattedDateFromMillis(context, file.getTs()));
    }else{
      // The size goes to FileFormatter.formatFileSize as a string, not a number.
      holder.tvFileInfo.setText(file.getCreator() + ", "
          + FileFormatter.formatFileSize("" + file.getSize()) + ", " + AppUtils
          .getFormattedDateFromMillis(context, file.getTs()));
    }
  }

  /**
   * Chooses the badge text and colour. Folder wins over note, and note wins over extension.
   * Extensions are compared to FileExtensions constants without case, and several map to one
   * colour group; for example, "JPEG", "JPG", "PNG", "GIF", "BMP" and "PSD" all use the images
   * colour.
   */
  private void setFileTypeImage(TextView view, String extension, boolean isNote, boolean isFolder) {

    if(isFolder){
      view.setText(context.getString(R.string.fm_folder));
      view.setBackgroundColor(context.getResources().getColor(R.color.file_type_folder));
    }else if(isNote){
      view.setText(context.getString(R.string.fm_envelop));
      view.setBackgroundColor(context.getResources().getColor(R.color.file_type_note));
    }else{
      // For known extensions the badge text is the given upper-cased extension itself.
      if (extension.equalsIgnoreCase(FileExtensions.AVI.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_video));
      } else if (extension.equalsIgnoreCase(FileExtensions.BMP.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_images));
      } else if (extension.equalsIgnoreCase(FileExtensions.C.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_cpp));
      } else if (extension.equalsIgnoreCase(FileExtensions.CPP.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_cpp));
      } else if (extension.equalsIgnoreCase(FileExtensions.CSS.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_css));
      } else if (extension.equalsIgnoreCase(FileExtensions.DOC.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_doc));
      } else if (extension.equalsIgnoreCase(FileExtensions.DOCX.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_doc));
      } else if (extension.equalsIgnoreCase(FileExtensions.EXE.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_exe));
      } else if (extension.equalsIgnoreCase(FileExtensions.FLV.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_video));
      } else if (extension.equalsIgnoreCase(FileExtensions.GIF.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_images));
      } else if (extension.equalsIgnoreCase(FileExtensions.HTML.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_html));
      } else if (extension.equalsIgnoreCase(FileExtensions.JAVA.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_java));
      } else if (extension.equalsIgnoreCase(FileExtensions.JPEG.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_images));
      } else if (extension.equalsIgnoreCase(FileExtensions.JPG.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_images));
      } else if (extension.equalsIgnoreCase(FileExtensions.JS.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_js));
      } else if (extension.equalsIgnoreCase(FileExtensions.MP3.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_music));
      } else if (extension.equalsIgnoreCase(FileExtensions.MP4.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_video));
      } else if (extension.equalsIgnoreCase(FileExtensions.MPG.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_video));
      } else if (extension.equalsIgnoreCase(FileExtensions.PPT.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_ppt));
      } else if (extension.equalsIgnoreCase(FileExtensions.PPTX.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_ppt));
      } else if (extension.equalsIgnoreCase(FileExtensions.PDF.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_pdf));
      } else if (extension.equalsIgnoreCase(FileExtensions.PNG.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_images));
      } else if (extension.equalsIgnoreCase(FileExtensions.PSD.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_images));
      } else if (extension.equalsIgnoreCase(FileExtensions.RAR.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_zip));
      } else if (extension.equalsIgnoreCase(FileExtensions.TXT.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_txt));
      } else if (extension.equalsIgnoreCase(FileExtensions.WAV.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_music));
      } else if (extension.equalsIgnoreCase(FileExtensions.XLS.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_xls));
      } else if (extension.equalsIgnoreCase(FileExtensions.XLSX.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_xls));
      } else if (extension.equalsIgnoreCase(FileExtensions.XML.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_xml));
      } else if (extension.equalsIgnoreCase(FileExtensions.ZIP.getExtension())) {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_zip));
      } else if(TextUtils.isEmpty(extension)){
        view.setText(context.getString(R.string.fm_file_empty));
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_default));
      } else {
        view.setText(extension);
        view.setBackgroundColor(context.getResources().getColor(R.color.file_type_default));
      }
    }
  }

  /**
   * Inner class, so it uses the adapter's context to set typefaces while binding views from
   * row_files.
   */
  public class Holder extends RecyclerView.ViewHolder {
    private TextView tvName, tvFileInfo;
    private LinearLayout llRowLayout, llRow;
    private CheckBox cbMark;
    private ImageView ivNotification;
    private TextView tvFileMode, tvUploadAgain, tvFolderSync;
    private TextView tvFileExt;
	  private LinearLayout llFolderSync;

	  private ImageView ivFav;


    public Holder(View view) {
      super(view);
      llRowLayout = view.findViewById(R.id.ll_row_layout);
      tvName = view.findViewById(R.id.tv_file_name);
      tvFileInfo = view.findViewById(R.id.tv_file_info);
      cbMark = view.findViewById(R.id.cb_file_mark);
      tvFileMode = view.findViewById(R.id.tv_file_mode);
      // The mode label and the type badge show the fm_ strings, so both are drawn with
      // AppUtils.getTypeface.
      tvFileMode.setTypeface(AppUtils.getTypeface(context));
      tvUploadAgain = view.findViewById(R.id.tv_upload_again);
	    tvFolderSync= view.findViewById(R.id.tv_folder_sync);
      llRow = view.findViewById(R.id.ll_row);
	    llFolderSync = view.findViewById(R.id.ll_folder_sync);
      // The upload-again view may be absent from the layout. Binding checks for null in the same
      // way, and also for the notification icon.
      if(tvUploadAgain != null){
        tvUploadAgain.setTypeface(AppUtils.getBoxIconTypeface(context));
      }
      ivNotification = view.findViewById(R.id.iv_notification);
      ivFav = view.findViewById(R.id.iv_fav);
      tvFileExt = view.findViewById(R.id.tv_file_ext);
      tvFileExt.setTypeface(AppUtils.getTypeface(context));
    }
  }

	@Override
	public int getItemCount() {
		// Counts only the shown, possibly filtered, rows.
		return list.size();
	}

	/**
	 * Stops the folder's sync if BoxDataManager marks it as synchronizing, or else asks to start
	 * it. Either way happens only when the context is a MainActivity, and the redraw after
	 * stopping is done right away.
	 */
	public void toggleFolderSync(BoxSummary box, FileDTO folderDTO) {
		if (isSynchronizing(folderDTO.getNodeId())) {
			LogUtils.LOGE(getClass().getName(), "stopping sync");
			if (context instanceof MainActivity) {
				((MainActivity) context).stopFolderSync(box.getId(), folderDTO.getNodeId());
				notifyDataSetChanged();
			}
		} else {
			if (context instanceof MainActivity) {
				processFolderSync(box, folderDTO);
			}
		}
	}

	/**
	 * Starts offline sync for one folder. It depends on two default preferences, offline mode and
	 * Wi-Fi only, and casts the context to MainActivity without a check, so callers other than
	 * toggleFolderSync must pass a MainActivity context.
	 */
	public void processFolderSync(BoxSummary box, FileDTO fileDTO) {
		boolean isWifiOnly = AppPref.getDefaultSP(context).getBoolean(context.getResources()
				.getString(R.string.key_sync_wifi), false);
		boolean isOfflineMode = AppPref.getDefaultSP(context).getBoolean(context.getResources().getString(R.string.key_offline_mode), false);

		// With offline mode off in preferences, nothing is registered and no dialog is shown.
		if (!isOfflineMode) {
			return;
		}

		// With Wi-Fi-only set and Wi-Fi off, the user is asked first. Yes runs the same steps as
		// the else branch, and No just closes the dialog.
		if (isWifiOnly && !AppUtils.isWifiON(context)) {
			new AlertDialog.Builder(context, R.style.AlertDialogTheme)
					.setMessage(context.getResources().getString(R.string.commons_wifi_alert))
					.setPositiveButton(context.getResources().getString(R.string.dialog_btn_yes),
							new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int arg1) {
									try {
										// The offline target path is the node id below the box's
										// offline path.
										BoxDataManager
												.getInstance(context)
												.addToOffline(
														new OfflineDTO(box.getId(), fileDTO.getNodeId(), new File(box.getOfflineFilePath(), fileDTO.getNodeId()).getPath(),
																SyncType.folder.toString(), box.getName(), box.getBytes()));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									((MainActivity) context).syncBoxIfFileNotAvailable(
											new OfflineDTO(box.getId(), fileDTO.getNodeId(), new File(box.getOfflineFilePath(), fileDTO.getNodeId()).getPath(),
													SyncType.folder.toString(), box.getName(), box.getBytes()), null);
									notifyDataSetChanged();
								}
							}
					)
					.setNegativeButton(context.getResources().getString(R.string.dialog_btn_no), new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		} else {
			// Records the folder as an offline entry of type folder, with box id, name and bytes.
			// Its target path is the node id under the box's offline path; for example,
			// "/data/box1" and "n7" give "/data/box1/n7". Then a sync is requested for it and the
			// list redrawn.
			try {
				BoxDataManager.getInstance(context)
						.addToOffline(
								new OfflineDTO(box.getId(), fileDTO.getNodeId(), new File(box.getOfflineFilePath(), fileDTO.getNodeId()).getPath(),
										SyncType.folder.toString(), box.getName(), box.getBytes()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			((MainActivity) context).syncBoxIfFileNotAvailable(new OfflineDTO(box.getId(), fileDTO.getNodeId(),
					new File(box.getOfflineFilePath(), fileDTO.getNodeId()).getPath(), SyncType.folder.toString(), box.getName(), box.getBytes()), null);
			notifyDataSetChanged();
		}
	}


	/**
	 * Reads the offline list from BoxDataManager on every call, and every bound folder calls it.
	 * It returns the flag of the first entry with this folder id. A null list or no match gives
	 * false.
	 */
	private boolean isSynchronizing(String folderNodeId) {
		List<OfflineDTO> offlineBoxes = BoxDataManager.getInstance(context).getOfflineBoxesList();

		if (offlineBoxes != null) {
			for (OfflineDTO offlineDTO : offlineBoxes) {
				if (offlineDTO.getFolderID() != null && offlineDTO.getFolderID().equals(folderNodeId)) {
					return offlineDTO.isSynchronizing();
				}
			}
		}
		return false;
	}


	/**
	 * Rebuilds the shown rows from the full set and redraws. If the shown list is null, nothing
	 * happens.
	 */
	public void filter(String query) {
		LogUtils.LOGI(getClass().getName(), "Doing Filtering");
		if (list != null) {
			list.clear();
			// Matching is a substring test with both sides in lower case. For example, "Rep"
			// matches "Annual_Report.pdf". A null or empty query restores every entry of the full
			// set.
			if (!TextUtils.isEmpty(query) && query.length() > 0) {
				for (FileDTO file : filteredFiles) {
					String fileName = file.getName();
					fileName = fileName.toLowerCase();
					LogUtils.LOGE(getClass().getName(), "File name:" + fileName);
					if (fileName.contains(query.toLowerCase())) {
						list.add(file);
					}
				}
			} else {
				list.addAll(filteredFiles);
			}
			notifyDataSetChanged();
		}
	}
}
