package de.zalritro.idgard.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.CreateBoxActivity;
import de.zalritro.idgard.activity.CreateMessageActivity;
import de.zalritro.idgard.activity.DocViewerActivity;
import de.zalritro.idgard.activity.JournalActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.MemberlistActivity;
import de.zalritro.idgard.activity.MoveActivity;
import de.zalritro.idgard.activity.ViewMessageActivity;
import de.zalritro.idgard.adapter.FileAdapter;
import de.zalritro.idgard.dialog.CreateFolderDialogFragment;
import de.zalritro.idgard.dialog.DownloadProgressDialogFrg;
import de.zalritro.idgard.dialog.FolderRenameDialog;
import de.zalritro.idgard.dialog.RecorderDialog;
import de.zalritro.idgard.dto.BoxContentDTO;
import de.zalritro.idgard.dto.BoxFlags;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.DataRoomStat;
import de.zalritro.idgard.dto.FavFileDTO;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.FileExtensions;
import de.zalritro.idgard.dto.FileOption;
import de.zalritro.idgard.dto.FileSortCategoryTypes;
import de.zalritro.idgard.dto.MenuDTO;
import de.zalritro.idgard.dto.NotificationDTO;
import de.zalritro.idgard.dto.PermissionEntity;
import de.zalritro.idgard.dto.PermissionFlag;
import de.zalritro.idgard.dto.SyncProgressDTO;
import de.zalritro.idgard.dto.UploadFileDTO;
import de.zalritro.idgard.dto.UploadFileStatus;
import de.zalritro.idgard.dto.UserType;
import de.zalritro.idgard.listeners.DownloadListener;
import de.zalritro.idgard.listeners.FileUploadListener;
import de.zalritro.idgard.listeners.ItemSelectionListener;
import de.zalritro.idgard.listeners.OnMenuItemTapped;
import de.zalritro.idgard.listeners.UploadAgainListener;
import de.zalritro.idgard.parsingutils.IdgardPermissionUtils;
import de.zalritro.idgard.parsingutils.IdgardPrasingUtil;
import de.zalritro.idgard.parsingutils.NotificationRouteFinder;
import de.zalritro.idgard.preference.UserPreference;
import de.zalritro.idgard.transporter.FileUploaderService;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.FavFileDataManager;
import de.zalritro.idgard.utils.FileDownload;
import de.zalritro.idgard.utils.FileHandler;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.utils.MarkFileUtils;
import de.zalritro.idgard.utils.MenuUtils;
import de.zalritro.idgard.utils.RecentFileDataManager;
import de.zalritro.idgard.utils.SortFileHelper;
import de.zalritro.idgard.utils.UploadFileDataManager;
import de.zalritro.idgard.view.BottomMenu;
import de.zalritro.idgard.view.EmptyView;
import de.zalritro.idgard.view.FullScreenUploadActivityBottomSheet;
import de.zalritro.idgard.view.RecyclerSpaceItemDecoration;

import imagepicker.util.Picker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter and the dialogs call back into this fragment through the implemented listener
 * interfaces; several flows also look it up by the fragment tag "BOX" instead of using the
 * instance at hand.
 */
public class FileFragment extends Fragment implements onItemTapped, SearchView.OnQueryTextListener, UploadAgainListener
{
	/**
	 * Request codes for startActivityForResult, and for the recorder dialog's target fragment,
	 * matched in onActivityResult. REQUEST_UPLOAD_FILE comes back from the FilePickerActivity used
	 * up to Android 10, and REQUEST_UPLOAD_FILE_R comes back from the system document picker used
	 * above it; both end in startFileUploadQueue.
	 */
	public static final int REQUEST_CAPTURE_IMAGE = 28;
	public static final int REQUEST_CAPTURE_VIDEO = 27;
	public static final int REQUEST_MOVE_FILE = 22;
	public static final int REQUEST_RECORD_FILE = 25;
	public static final int REQUEST_UPLOAD_FILE = 1;
	public static final int REQUEST_UPLOAD_FILE_R = 3791;

	/**
	 * Parsed content of the level on screen; it is null until pushDataTuUI or getFilesList parses
	 * a response. getID prefers its id over the folder's node id, and createFolder and deleteItems
	 * read its id as the parent at the box root, where fileDTO is null.
	 */
	private BoxContentDTO boxContentDTO;
	private EmptyView emptyView;
	/**
	 * Rows of the current level, refilled in place by pushDataTuUI in the order folders, files,
	 * notes, then queued offline uploads, and then sorted. Adapter positions index into it
	 * (updateSingleView and the read and unread context menu items), and SyncReceiver scans it for
	 * folder progress.
	 */
	private ArrayList<FileDTO> filesList = new ArrayList<>();
	private FileAdapter filesListAdapter;
	private LinearLayout llActionMode;
	private TextView tvSelectedItem,tvFileOptions, tvCancel,tvHeader;
	private ImageView ivSelectAllFiles;
	/**
	 * Created once, registered in each onStart for the sync complete and sync progress actions,
	 * and unregistered in onStop, so progress reaches the list only while the fragment is started.
	 */
	private SyncReceiver syncRececiver;
	private SwipeRefreshLayout srlPulltoRefresh;
	private RecyclerView rcvFiles;
	private SearchView searchView;
	/**
	 * Holds the current multi-selection. The operation menu, move, delete, data room options and
	 * batch read marking all read its selected list, and each of them clears it when done.
	 */
	private ItemMultiChoiceListener multiChoiceListener;
	private FloatingActionButton fabFileOprations, fabUploadProgress;
	/**
	 * Direction flag per sort category. The sortBy methods sort with their flag, then flip it so
	 * the next tap on the same item reverses the order, and set the other three flags to false.
	 * performSorting passes the negated flag to repeat the last order: isAtoZ starts false, a name
	 * tap sorts with false and leaves it true, and a later refresh sorts with !true, which is
	 * false again.
	 */
	private boolean isOwnerAtoZ , isAtoZ, isDateOtoR, isExtAtoZ;
	/**
	 * editAndUploadReceiver follows the re-upload of one edited file started from the list, and
	 * uploadFileReceiver follows newly queued uploads and reloads the list. Both listen for the
	 * same two FileUploaderService actions, so one broadcast can reach both.
	 */
	BroadcastReceiver editAndUploadReceiver, uploadFileReceiver;
	/**
	 * State of the edited-file re-upload in flight, stored by lockAndUploadFile and read by
	 * editAndUploadReceiver: the row to refresh, the file to unlock or drop from the edit-upload
	 * list, and whether the server lock was taken only for this upload and must be released
	 * afterwards.
	 */
	private int curUploadFilePosition =-1;
	private FileDTO curUploadfileDTO;
	private boolean curIsLockAfterUpload = false;
	private BoxSummary box;
	private FileDTO fileDTO;
	private Context context;
	private LinearLayout llFileOpt;
	/**
	 * Remembers the data room option chosen in showUploadOptionDialog, so further all-PDF picks in
	 * a data room skip the dialog and use dataroomSelectedOption. The online branches of both
	 * uploadFile overloads set the flag back to false after queuing; the offline branches leave it
	 * set.
	 */
	private boolean dataroomOptionApplyAll;
	private int dataroomSelectedOption;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		this.context = context;
	}

	/**
	 * Returns the BoxSummary shared by every level of this box; its offline path changes as
	 * folders open and close, so callers see the path of the current level.
	 */
	public BoxSummary getBox()
	{
		return box;
	}

	/**
	 * Packs the box, the folder to show (null for the box root) and whether an ancestor is
	 * available offline; onCreate reads them back. The FileDTO decides which level getFilesList
	 * requests and which cache key is used.
	 */
	public static FileFragment newInstance(BoxSummary box, FileDTO fileDTO, boolean isParentOffline)
	{
		FileFragment fragment = new FileFragment();
		Bundle args = new Bundle();
		args.putSerializable("Box", box);
		args.putSerializable("File", fileDTO);
		args.putSerializable("isParentOffline", isParentOffline);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shows the chat of the same box in chats_container with a fade and puts it on the back stack
	 * under "CHAT", so back returns to the file list.
	 */
	public void addChatFragmentWhenSwipe()
	{
		FragmentTransaction fragmentTransaction =  MainActivity.frgManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in,
				android.R.anim.fade_out);
		fragmentTransaction.replace(R.id.chats_container, ChatViewFragment.newInstance(box), "CHAT")
				.addToBackStack("CHAT")
				.commit();
	}

	/**
	 * Turns the stored sort category into one direction flag set to true; an empty or unknown key
	 * falls to the name flag. The other flags are left as they are.
	 */
	private void setSortFlags()
	{
		String sortingKey = AppPref.get(context).getStringPreference(getString(R.string.key_file_sort),"");
		FileSortCategoryTypes fileSortCategoryType = FileSortCategoryTypes.getValue(sortingKey);

		if (fileSortCategoryType == FileSortCategoryTypes.SORT_TYPE)
		{
			isExtAtoZ = true;
		}
		else if(fileSortCategoryType == FileSortCategoryTypes.SORT_DATE)
		{
			isDateOtoR = true;
		}
		else if(fileSortCategoryType == FileSortCategoryTypes.SORT_OWNER)
		{
			isOwnerAtoZ = true;
		}
		else
		{
			isAtoZ = true;
		}
	}

	/**
	 * Reapplies the stored sort category to filesList after a reload, using the negated flag to
	 * repeat the direction last shown. Only filesList is sorted here; a failure in the helper is
	 * printed and the list keeps its order.
	 */
	private void performSorting()
	{
		try
		{
			FileSortCategoryTypes value = FileSortCategoryTypes.getValue(AppPref.get(context).getStringPreference(getString(R.string.key_file_sort),""));

			if (value == FileSortCategoryTypes.SORT_TYPE)
			{
				SortFileHelper.sortFiles(filesList, value, !isExtAtoZ);
			}
			else if(value == FileSortCategoryTypes.SORT_DATE)
			{
				SortFileHelper.sortFiles(filesList, value, !isDateOtoR);
			}
			else if(value == FileSortCategoryTypes.SORT_OWNER)
			{
				SortFileHelper.sortFiles(filesList, value, !isOwnerAtoZ);
			}
			else
			{
				SortFileHelper.sortFiles(filesList, value, !isAtoZ);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the arguments written by newInstance. setHasOptionsMenu makes the host call
	 * onCreateOptionsMenu and onOptionsItemSelected for this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			box = (BoxSummary) getArguments().getSerializable("Box");
			fileDTO = (FileDTO) getArguments().getSerializable("File");
			isParentOffline = getArguments().getBoolean("isParentOffline");
		}
		setHasOptionsMenu(true);

	}

	/**
	 * Shows cached content first when caching is on, then always asks the server, so a list
	 * appears at once and is replaced if the server copy differs. It also resets any selection,
	 * registers the sync receiver for this started period, and on a high server security level
	 * calls FileHandler.deleteAllFiles each time the fragment starts.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (AppUtils.isCaching(context))
		{
			// Cache key: the folder's node id, or the box id at the root. getFilesList saves under
			// the same key.
			String path = getFolderID() != null ? fileDTO.getNodeId() : box.getId();
			String content = BoxDataManager.getInstance(context).getFileJson(path);
			pushDataTuUI(content);
		}
		getFilesList();
		// tvCancel is null until onCreateView has run; clicking it clears selection, search and
		// any open menu.
		if(tvCancel != null)
			tvCancel.performClick();
		IntentFilter intentFilter = new IntentFilter("de.idgard.android.boxes.action.sync_complete");
		intentFilter.addAction("de.idgard.android.boxes.action.sync_progress");
		if(syncRececiver == null)
			syncRececiver = new SyncReceiver();
		// The same receiver object is reused, and onStop unregisters it, so each start adds one
		// registration.
		context.registerReceiver(syncRececiver, intentFilter);

		if(AppUtils.SERVER_SECURITY_LEVEL == AppUtils.SECURITY_LEVEL_HIGH)
		{
			FileHandler.getInstance().deleteAllFiles(context);
		}

		// Closes a progress dialog that an earlier action left open in MainActivity.
		if(((MainActivity) context).isProgressDialogVisible())
			((MainActivity) context).dismissProgressDialog();
	}

	@Override
	public void onStop()
	{
		// Unregistering a receiver that is not registered throws IllegalArgumentException; the
		// catch keeps onStop from failing in that case.
		if (syncRececiver != null) 
    	{
    		try 
    		{
    			context.unregisterReceiver(syncRececiver);
    		} 
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    		}
    	}
		super.onStop();	
	}

	@Override
	public void onDestroy()
	{
		// Only the upload receiver is released here; editAndUploadReceiver unregisters itself
		// after its first broadcast.
		unregisterUploadFileReceiver();
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Temporary files are removed each time the fragment returns to the front, and the upload
		// progress button is matched to the current queue.
		FileHandler.getInstance().deleteTempFiles(context);
		checkForUploadActivityButton();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// The loading message stays until the first answer calls setEmptyView with progress off.
		View view = inflater.inflate(R.layout.fragment_files, container, false);
		emptyView = view.findViewById(R.id.cust_empty_view);
		srlPulltoRefresh = view.findViewById(R.id.swipe_refresh_layout);
		emptyView.showEmptyView(getString(R.string.info_gettting_documents));
		rcvFiles = view.findViewById(R.id.rcv_files);
		tvHeader = view.findViewById(R.id.tv_header);
		llActionMode = view.findViewById(R.id.ll_action_mode);
		fabFileOprations = view.findViewById(R.id.fab_file_oprations);
		fabUploadProgress = view.findViewById(R.id.fab_upload_progress);
		llFileOpt = view.findViewById(R.id.ll_file_option);
		tvCancel = view.findViewById(R.id.tv_cancel);
		tvFileOptions = view.findViewById(R.id.tv_file_option);
		ivSelectAllFiles = view.findViewById(R.id.iv_select_all_file);
		tvSelectedItem = view.findViewById(R.id.tv_selection_count);
		tvCancel.setTypeface(AppUtils.getTypeface(context));
		tvFileOptions.setTypeface(AppUtils.getTypeface(context));

		// Header text is the folder name, or the box name at the root.
		if(fileDTO != null)
			tvHeader.setText(fileDTO.getName());
		else
			tvHeader.setText(box.getName());

		tvHeader.setSelected(true);

		ivSelectAllFiles.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Tag "0" means not everything is selected, so a tap selects all;
				// ItemMultiChoiceListener sets "1" once every selectable row is selected, and any
				// other tag clears the selection.
				if (ivSelectAllFiles.getTag().toString().equals("0"))
					filesListAdapter.selectAll();
				else
					filesListAdapter.clearSlection();
			}
		});
		// This fragment is passed three times, in its roles as host and listener, together with
		// filesList; isParentOffline is passed as it stands when the view is built.
		filesListAdapter = new FileAdapter(getActivity(), this, box, filesList, false, this, this, isParentOffline);
		rcvFiles.setAdapter(filesListAdapter);
		multiChoiceListener = new ItemMultiChoiceListener();
		// Selection changes reported by the adapter arrive in multiChoiceListener, which drives
		// the action bar and the select-all icon.
		filesListAdapter.setItemSelectionListener(multiChoiceListener);
		registerForContextMenu(rcvFiles);
		rcvFiles.addItemDecoration(new RecyclerSpaceItemDecoration(context));

		tvHeader.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The header carries a back arrow and pops a level through MainActivity only when
				// the shared back stack has entries; at the root with an empty stack the tap does
				// nothing.
				if(MainActivity.frgManager.getBackStackEntryCount() > 0)
				{
					((MainActivity) context).onBackPressed();
				}
			}
		});

		// tvCancel is the common reset: other methods call performClick on it after delete, lock,
		// favourite, share, data room changes and reloads, so the selection, action bar, search
		// field and operation menu return to their idle state.
		tvCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(searchView != null)
				{
					searchView.setIconified(true);
					searchView.setIconified(true);// called twice: first clears the query, then collapses
				}
				filesListAdapter.clearSlection();
				// Hiding the action bar before setFabFileOprationsPermission matters: that method
				// shows the create button only while the bar is not visible.
				llActionMode.setVisibility(View.GONE);
				setFabFileOprationsPermission();
				multiChoiceListener.selected.clear();
				if(menuopt != null && menuopt.isVisible())
					menuopt.dismiss();
			}
		});

		srlPulltoRefresh.setColorSchemeResources(R.color.colorPrimary);
		srlPulltoRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				getFilesList();
			}
		});


		// The operation menu for the selection is refused with a snackbar while offline
		// authorization is active.
		llFileOpt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(AppUtils.isOfflineAuthorized){
					AppUtils.showSnack(context,getString(R.string.commons_offline),false);
					return;
				}
				openFileOperation();
			}
		});

		setFabFileOprationsPermission();
		fabUploadProgress.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Shows a snapshot of the upload queue; if the stored queue cannot be parsed, the
				// sheet opens with an empty list.
				ArrayList<UploadFileDTO> uploadFiles = new ArrayList<>();
				try
				{
					uploadFiles.addAll(UploadFileDataManager.getInstance(context).getUploadFiles());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				FullScreenUploadActivityBottomSheet sheet = FullScreenUploadActivityBottomSheet.newInstance(uploadFiles);
				sheet.show(((AppCompatActivity)context).getSupportFragmentManager(), getClass().getName());
			}
		});

		fabFileOprations.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(AppUtils.isOfflineAuthorized){
					AppUtils.showSnack(context,getString(R.string.commons_offline),false);
					return;
				}
				// Create-and-upload menu; each tapped tag below either starts its action or first
				// asks for the runtime permission it needs.
				BottomMenu menu = BottomMenu.newInstance(MenuUtils.getFileOptionMenu(context),"",true);
				menu.show(((AppCompatActivity)context).getSupportFragmentManager(),getClass().getName());
				menu.setMenuTapListener(new OnMenuItemTapped()
				{
					@Override
					public void onClickMenuItem(MenuDTO menu)
					{
						// A tap can arrive after the fragment has left the screen; it is dropped
						// then rather than run against a detached fragment.
						if(!isVisible() || !isAdded())
							return;

						if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_new_folder)))
						{
							createFolderFragmentDialog();
						}
						else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_new_message)))
						{
							addNoteFragment();
						}
						else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_upload_file)))
						{
							// Storage read permission is asked only on Android 6 to 10; above
							// that, pickFileForUpload uses the system document picker, which needs
							// none.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
							{
								if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
								{
									checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
								}
								else
								{
									pickFileForUpload();
								}
							}
							else
							{
								pickFileForUpload();
							}
						}
						else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_upload_picture)))
						{
							// Picture upload checks the read permission on every version from
							// Android 6 up, with no upper bound as there is for file upload.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
								if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
								{
									checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
								}
								else
								{
									pickPictureForUpload();
								}
							}
							else
							{
								pickPictureForUpload();
							}
						}
						else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_record_voice_msg)))
						{
							// On a grant, onRequestPermissionsResult opens the recorder through
							// its RECORD_AUDIO case.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
								if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
									checkPermission(context, Manifest.permission.RECORD_AUDIO);
								else
									showAudioRecordDialog();
							}
							else
							{
								showAudioRecordDialog();
							}
						}
						else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_capture_video)))
						{
							// PERMISSION_TAG is set before any request so that a later
							// WRITE_EXTERNAL_STORAGE grant resumes video capture. Above Android 10
							// the output goes to the app cache, so no storage permission is
							// checked.
							PERMISSION_TAG = 1;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
							{
								if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
								{
									checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
								}
								else
								{
									videoCapture();
								}
							}
							else
							{
								videoCapture();
							}

						}
						else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_capture_image)))
						{
							// Same scheme as video capture, with tag 2 resuming imageCapture after
							// the grant.
							PERMISSION_TAG = 2;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
							{
								if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
								{
									checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
								}
								else
								{
									imageCapture();
								}
							}
							else
							{
								imageCapture();
							}
						}
					}
				});
			}
		});
		// The files tab badge adds the file and note notifications of this box; chats have their
		// own count.
		int fileNotice = AppUtils.getBoxNotification("file", box.getId()) + AppUtils.getBoxNotification("note", box.getId());
		int chatNotice = AppUtils.getBoxNotification("chat", box.getId());

		((MainActivity)context).updateTab(fileNotice, chatNotice);

		// Back arrow on the header, matching its click handler, which pops the fragment back
		// stack.
		Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_header_back);
		tvHeader.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

		return view;
	}

	/**
	 * Shows the upload progress button exactly when the stored upload queue has entries; a queue
	 * that cannot be read hides it.
	 */
	private void checkForUploadActivityButton()
	{
		try
		{
			if (UploadFileDataManager.getInstance(context).getUploadFiles().size()>0){
				fabUploadProgress.show();
			}else {
				fabUploadProgress.hide();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			fabUploadProgress.hide();
		}
	}

	/**
	 * Builds the operation menu for the current selection; MenuUtils gets the data room flag, the
	 * box and the selected items to decide the entries. The menu is kept in menuopt so tvCancel
	 * can dismiss it.
	 */
	private void openFileOperation(){
		if(multiChoiceListener != null)
		{
			menuopt =  BottomMenu.newInstance(MenuUtils.getFileOperationBottomMenu(context,BoxFlags.isDataRoom(box.getFlag()),box,multiChoiceListener.selected),"", true);
			menuopt.show(((AppCompatActivity)context).getSupportFragmentManager(),getClass().getName());
			menuopt.setMenuTapListener(new OnMenuItemTapped() {
				@Override
				public void onClickMenuItem(MenuDTO menu) {
					if(!isVisible() || !isAdded())
						return;

					if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_move_file)))
					{
						moveFile();
					}
					else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_delete_file)))
					{
						showDeleteFileDialog();
					}
					else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_favourite)))
					{
						// Position -1 tells favouriteFile not to refresh a single row; the whole
						// list is redrawn after the reset instead.
						for(FileDTO f:multiChoiceListener.selected)
						{
							favouriteFile(-1,true,f);
						}

						tvCancel.performClick();
						filesListAdapter.notifyDataSetChanged();

					}
					else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_un_favourite)))
					{
						for(FileDTO f:multiChoiceListener.selected)
						{
							favouriteFile(-1,false,f);
						}
						tvCancel.performClick();
						filesListAdapter.notifyDataSetChanged();

					}
					else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_read)))
					{
						// A null file switches markAsRead to batch mode over the selection.
						markAsRead(null,true);
					}
					else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_un_read)))
					{
						markAsRead(null,false);
					}
					else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_lock)))
					{
						for (FileDTO file : multiChoiceListener.selected)
						{
							// files that are already locked are left as they are
							if (file.getLock() != null)
								continue;

							// Owners and managers of the box may lock any unlocked file, other
							// members only files they own; the rest are skipped without a message.
							if(BoxFlags.isOwner(box.getFlag()) || BoxFlags.isManager(box.getFlag()))
							{
								lockFile(file,true);
							}
							else if(file.isOwn())
							{
								lockFile(file,true);
							}
						}

						tvCancel.performClick();
					}
					else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_un_lock)))
					{
						// A locked file is unlocked when the lock is the user's own, the user owns
						// or manages the box, or the user owns the file; other locks stay. Each
						// lockFile call reloads the list once the server answers.
						for(FileDTO file : multiChoiceListener.selected)
						{
							if(file.getLock() != null)
							{
								if(file.getLock().isSelf())
									lockFile(file,false);
								else if(BoxFlags.isOwner(box.getFlag()) || BoxFlags.isManager(box.getFlag()))
									lockFile(file,false);
								else if(file.isOwn())
									lockFile(file,false);
							}
						}
						tvCancel.performClick();
					}
					else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_data_room_option)))
					{
						// Opens the data room option dialog for the whole selection.
						onDROptionClick();
					}
				}
			});
		}
	}

	/**
	 * Last operation menu opened; tvCancel dismisses it while it is still visible.
	 */
	private  BottomMenu menuopt = null;

	/**
	 * Not a Fragment callback: it undoes the push made when this level opened, removing the last
	 * segment of the shared box offline path, then sets isParentOffline to true if any remaining
	 * segment is available offline, stopping at the first hit. Example: leaving folder F2 turns
	 * .../B/F1/F2 into .../B/F1, and if F1 is marked offline the flag becomes true.
	 */
	public void onBackPressed()
	{
		try {
			setFilePathtoBoxSummary(box, fileDTO, true);
			isParentOffline = false;
			if (!TextUtils.isEmpty(box.getOfflineFilePath()) && box.getOfflineFilePath().length() > 0) {
				String[] folderLogicalStructureArray = box.getOfflineFilePath().split("/");
				for (String logicalId : folderLogicalStructureArray) {
					if (AppUtils.isAvailableOffline(context, logicalId)) {
						isParentOffline = true;
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Which action a WRITE_EXTERNAL_STORAGE grant resumes; set just before each request and left
	 * at its last value afterwards.
	 */
	int PERMISSION_TAG = -1;
	/**
	 * True when this level or an ancestor is marked available offline; it feeds the adapter and
	 * the context menu, and is recomputed when a folder opens or this level is left.
	 */
	private boolean isParentOffline = false;
	/**
	 * Target file of the last camera request; onActivityResult uploads it on success, so only one
	 * capture can be pending at a time.
	 */
	File mediaFile;
	private void imageCapture()
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Up to Android 10 the photo goes to the public DCIM folder under a millisecond timestamp
		// name; above it, to a subfolder of the app cache, where no storage permission is needed.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			mediaFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/"+System.currentTimeMillis()+".jpg");
		}
		else{
			mediaFile = new File(requireActivity().getCacheDir().getAbsoluteFile()+"/idgard_cache/IMG_"+System.currentTimeMillis()+".jpg");
			// mkdirs creates the whole path including a directory with the file's own name, and
			// delete removes just that last directory, leaving the parent folders in place so the
			// camera app can create the file.
			mediaFile.mkdirs();
			mediaFile.delete();
		}
		// The FileProvider authority comes from a string resource. Read and write access to the
		// URI is granted to every app that can handle the capture intent, so whichever camera the
		// user picks can write the output.
		Uri photoUri = FileProvider.getUriForFile(context, getString(R.string.authorities), mediaFile);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resInfoList = pm.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : resInfoList) {
			String packageName = info.activityInfo.packageName;
			context.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		startActivityForResult(takePictureIntent,REQUEST_CAPTURE_IMAGE);
	}

	private void videoCapture()
	{
		// Same steps as imageCapture, with an mp4 name and REQUEST_CAPTURE_VIDEO.
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			mediaFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + System.currentTimeMillis() + ".mp4");
		}
		else{
			mediaFile = new File(requireActivity().getCacheDir().getAbsoluteFile()+"/idgard_cache/VID_"+System.currentTimeMillis()+".mp4");
			mediaFile.mkdirs();
			mediaFile.delete();
		}
		Uri photoUri = FileProvider.getUriForFile(context, getString(R.string.authorities), mediaFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resInfoList =
				pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : resInfoList) {
			String packageName = info.activityInfo.packageName;
			context.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		startActivityForResult(intent, REQUEST_CAPTURE_VIDEO);
	}

	/**
	 * Opens the image picker library; picked paths go straight to startFileUploadQueue and a
	 * cancel does nothing. Any error while building or starting the picker is printed and nothing
	 * opens.
	 */
	private void pickPictureForUpload()
	{
		Picker picker = null;
		try
		{
			picker = new Picker.Builder(context, new Picker.PickListener()
			{
				@Override
				public void onPickedSuccessfully(String[] paths)
				{
					startFileUploadQueue(Arrays.asList(paths));
				}
				@Override
				public void onCancel()
				{
				}
			}).limit(-1).build();
			picker.startActivity();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private void pickFileForUpload()
    {
        // Up to Android 10 the bundled FilePickerActivity browses from /mnt in file mode, allows
        // several files and no new folders, and answers with REQUEST_UPLOAD_FILE. Above that, the
        // system document picker opens any MIME type and answers with content URIs under
        // REQUEST_UPLOAD_FILE_R.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(context, FilePickerActivity.class);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
            intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(FilePickerActivity.EXTRA_START_PATH, "/mnt");
            startActivityForResult(intent, REQUEST_UPLOAD_FILE);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_UPLOAD_FILE_R);
        }
    }

	/**
	 * Hiding is unconditional; showing still goes through the write and action bar checks, so
	 * passing true may leave the button hidden.
	 */
	public void setFabButtonVisibility(boolean visible){
		if(visible)
			setFabFileOprationsPermission();
		else
			fabFileOprations.hide();

	}
	private void setFabFileOprationsPermission(){
		// The create button is hidden for boxes that are not writable, and stays hidden while the
		// selection bar is visible.
		if (!IdgardPermissionUtils.isBoxWritable(box))
		{
			fabFileOprations.hide();
		}
		else
		{
			if (llActionMode.getVisibility() != View.VISIBLE)
				fabFileOprations.show();
		}
	}

	/**
	 * Entry point for all picked paths. In a read-only box only owners and managers may upload,
	 * and null paths are dropped. In a data room, a batch of PDFs only gets the option dialog
	 * unless a choice is remembered; any other batch uploads with option NONE. Example: [a.pdf,
	 * b.docx] in a data room uploads both with NONE and no dialog.
	 */
	private void startFileUploadQueue(List<String> paths)
	{
		if(BoxFlags.isReadOnly(box.getFlag()) && (!BoxFlags.isOwner(box.getFlag()) && !BoxFlags.isManager(box.getFlag())))
		{
			AppUtils.showSnack(context, R.string.toast_upload_failed, true);
			return;
		}
		List<String> files = new ArrayList<>();
		for(String s : paths)
		{
			LogUtils.LOGI(getClass().getName(),"Path:"+s);
			if(s!=null)
				files.add(s);
		}
		if (files.size() > 0)
		{
			try {
				// The condition holds only when every path is a PDF or has no extension at all.
				if (BoxFlags.isDataRoom(box.getFlag()) && !isContainsNonPDFFiles(files)) {
					if (!dataroomOptionApplyAll) {
						showUploadOptionDialog(files);
					}else {
						uploadFile(files, box.getId(), getID(), null,dataroomSelectedOption);
					}
				}
				else
				{
					uploadFile(files, box.getId(), getID(), null, FileOption.NONE.value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true at the first path whose extension is known and is not the PDF extension,
	 * compared without case; paths with no extension are skipped, and an empty list gives false.
	 */
	private boolean isContainsNonPDFFiles(List<String> paths){
		for (String path : paths) {
			String fileExtension = FileExtensions.getFileExtensionFromFileName(path);
			if(fileExtension != null){
				if (!fileExtension.equalsIgnoreCase(FileExtensions.PDF.getExtension())) {
					return true;
				}
			}
		}
		return false;
	}

	private void onDROptionClick(){
		// Single-choice dialog over upload_options, where position 0 is read-only, 1 watermark and
		// 2 none. For one selected item the file's current option is preselected, none when it has
		// no data room stat; for several items nothing is checked.
		AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AlertDialogTheme);
		builder.setTitle(getString(R.string.cap_dataroom_options));
		if(multiChoiceListener.selected.size() == 1) {
			// preselect the current option of the file
			int optionValue	= 2;
			DataRoomStat dataStat = multiChoiceListener.selected.get(0).getDrStat();
			if (dataStat != null) {
				if (dataStat.getOption().equalsIgnoreCase(FileOption.READONLY.toString())) {
					optionValue = 0;
				}
				else if (dataStat.getOption().equalsIgnoreCase(FileOption.WATERMARK.toString())) {
					optionValue = 1;
				}
			}
			builder.setSingleChoiceItems(R.array.upload_options, optionValue, null);
		}else
			builder.setSingleChoiceItems(R.array.upload_options, -1, null);

		builder.setPositiveButton(R.string.commons_save, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int i)
			{
				AlertDialog dialog = (AlertDialog) di;
				// Position -1 means no choice was made; the dialog then only resets the selection.
				int pos = dialog.getListView().getCheckedItemPosition();
				if (pos == -1) {
					tvCancel.performClick();
					return;
				}
				// The enum name, not its numeric value, goes to the server as the option.
				String option = "";
				if(pos == 0)
					option = FileOption.READONLY.name();
				else if(pos == 1)
					option = FileOption.WATERMARK.name();
				else
					option = FileOption.NONE.name();

				// Only PDF files, never folders or notes, go into the id array sent to the server.
				// For every selected file that is not a folder or note, PDF or not, the local copy
				// under the box offline path is deleted.
				JSONArray array = new JSONArray();
				for (FileDTO fileDTO : multiChoiceListener.selected)
				{
					if (!fileDTO.isFolder() && !fileDTO.isNote())
					{
						String extension = FileExtensions.getFileExtensionFromFileName(fileDTO.getName());
						if(extension != null){
							if (extension.equalsIgnoreCase(FileExtensions.PDF.getExtension())) {
								array.put(fileDTO.getNodeId());
							}
						}

						// Local copies live at download folder, then box offline path, then
						// generated name; deleteItems, moveItem and lockAndUploadFile build the
						// same path.
						String localPath = FileHandler.getInstance().getDownloadFolder(FileHandler.getInstance().getStorageOptionPref(context), context).getAbsolutePath() + File.separator + box.getOfflineFilePath() + File.separator ;
						File file = new File(localPath + FileHandler.getInstance().generateFileName(fileDTO));
						FileHandler.getInstance().deleteAllFiles(file);
					}
				}
				String data = array.toString();
				// The selection is cleared before the request, since its ids were already copied
				// into the array.
				if(multiChoiceListener != null)
				{
					filesListAdapter.clearSlection();
					llActionMode.setVisibility(View.GONE);
					multiChoiceListener.selected.clear();
				}
				// The body is the JSON array of node ids, e.g. ["n1","n2"] for two PDFs. A reply
				// of any status reloads the list and resets; a failed call only resets the
				// selection.
				IdgardServices.getIdgardServices(context).updatePDFOptionForDataroomFiles(RequestBody.create(MediaType.parse("application/json"), data),box.getId(),option).enqueue(new Callback<ResponseBody>()
				{
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
					{
						getFilesList();
						tvCancel.performClick();
					}
					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t)
					{
						tvCancel.performClick();
					}
				});
			}
		});

		// Cancel clears the selection too, so a dialog opened from the single-item menu does not
		// leave that item selected.
		builder.setNegativeButton(R.string.commons_cancel,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				if(multiChoiceListener != null)
				{
					filesListAdapter.clearSlection();
					llActionMode.setVisibility(View.GONE);
					multiChoiceListener.selected.clear();
				}
				tvCancel.performClick();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Option dialog for a new data room upload, preselected at position 2, none. Upload takes the
	 * checked position, remembers it for later batches and starts the upload; cancel drops the
	 * picked files.
	 */
	private void showUploadOptionDialog(final List<String> path){

		AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AlertDialogTheme);
		builder.setTitle(getString(R.string.cap_dataroom_options));
		builder.setSingleChoiceItems(R.array.upload_options, 2, null);

		builder.setPositiveButton(R.string.commons_upload, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int i)
			{
				AlertDialog dialog = (AlertDialog) di;
				int pos = dialog.getListView().getCheckedItemPosition();
				int option;
				// Set to true before the check below, so that check always passes and the choice
				// is always stored.
				dataroomOptionApplyAll = true ;

				// With a default preselected, the checked position is 0, 1 or 2; anything but 0 or
				// 1 maps to NONE.
				if(pos == 0) {
					option = FileOption.READONLY.value;
				}
				else if(pos == 1) {
					option = FileOption.WATERMARK.value;
				} else {
					option = FileOption.NONE.value;
				}
				if (dataroomOptionApplyAll) {
					dataroomSelectedOption = option;
				}
				uploadFile(path, box.getId(), getID(), null, option);
			}
		});

		builder.setNegativeButton(R.string.commons_cancel,null);

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first leaves only this fragment's entries before its own menu is inflated.
		menu.clear();
		inflater.inflate(R.menu.menu_file_fragment, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The search view may be absent from the action item; then no query listener is set.
		searchView = (SearchView) searchItem.getActionView();
		if(searchView != null)
			searchView.setOnQueryTextListener(this);

		// The members entry follows IdgardPermissionUtils.ismemberVisible for this box.
		boolean isMenuVisible = IdgardPermissionUtils.ismemberVisible(box);

		MenuItem shareMember = menu.findItem(R.id.members);
		if(shareMember != null)
			shareMember.setVisible(isMenuVisible);

		MenuItem journal = menu.findItem(R.id.journal);

		// Journal: hidden with no user info or for customer users; shown in a data room to its
		// owner when not offline-authorized, or to anyone holding journal read permission; hidden
		// otherwise. The owner match compares the stored user id with the box owner as text.
		if(MainActivity.userinfo == null || MainActivity.userinfo.getPayload().getUserType().equals(UserType.CUSTOMER.toString()))
		{
			journal.setVisible(false);
		} else if (!AppUtils.isOfflineAuthorized && BoxFlags.isDataRoom(box.getFlag()) && UserPreference.getInstance(context).getUserId().equals("" + this.box.getOwner())) {
			journal.setVisible(true);
		} else if (BoxFlags.isDataRoom(box.getFlag()) && this.box.getPermission() != null && this.box.getPermission().isJournalR()) {
			journal.setVisible(true);
		}
		else
		{
			journal.setVisible(false);
		}

		// show edit menu to admins and employees who own or manage the box
		boolean visible = false;
		// Edit is made visible for admins and employees who own or manage the box; this method
		// never hides it, so in every other case its visibility is whatever the menu resource
		// gives.
		try
		{
			if(MainActivity.userinfo != null && (MainActivity.userinfo.getPayload().getUserType().equals(UserType.ADMIN.toString()) || MainActivity.userinfo.getPayload().getUserType().equals(UserType.EMPLOYEE.toString())) && (BoxFlags.isOwner(box.getFlag()) || BoxFlags.isManager(box.getFlag())))
			{
				visible = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		MenuItem editBox = menu.findItem(R.id.edit_box);
		if (visible)
		{
			editBox.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Sort items pass true, so a repeated tap on the same item reverses the order.
		if (item.getItemId() == R.id.sort_name)
		{
			sortByName(true);
			return true;
		}
		else if (item.getItemId() == R.id.sort_owner)
		{
			sortByOwner(true);
			return true;
		} 
		else if (item.getItemId() == R.id.sort_date)
		{
			sortByDate(true);
			return true;
		}
		else if (item.getItemId() == R.id.sort_extention)
		{
			sortByExtention(true);
			return true;
		}
		else if (item.getItemId() == R.id.members)
		{
			// Members, journal and edit need the server and are refused with a snackbar under
			// offline authorization. Only the sort and members items return true here; journal and
			// edit fall through to the superclass result.
			if(!AppUtils.isOfflineAuthorized) {
				Intent intent = new Intent(context, MemberlistActivity.class);
				intent.putExtra("extraboxid", box.getId());
				intent.putExtra("extrabox", box);
				startActivity(intent);
			}else{
				AppUtils.showSnack(context,R.string.commons_offline,false);
			}
			return true;
		}
		else if (item.getItemId() == R.id.journal)
		{
			if(!AppUtils.isOfflineAuthorized) {
				Intent intent = new Intent(context, JournalActivity.class);
				intent.putExtra("extrabox", box);
				startActivity(intent);
			}else{
				AppUtils.showSnack(context,R.string.commons_offline,false);
			}
		}
		else if (item.getItemId() == R.id.edit_box)
		{
			if(!AppUtils.isOfflineAuthorized) {
				Intent intent = new Intent(context, CreateBoxActivity.class);
				if (box != null) {
					intent.putExtra("BOX_ID", box.getId());
				}
				intent.setAction(context.getString(R.string.action_edit_box));
				context.startActivity(intent);
			}else{
				AppUtils.showSnack(context,R.string.commons_offline,false);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	private void sortByExtention(boolean shouldToggle) 
	{
		// Sorts both the full list and the adapter's filtered list, so an active search shows the
		// same order, stores the category, then flips the flag for the next tap. Example:
		// isExtAtoZ false sorts with false, then becomes true.
		isDateOtoR = false;
		isOwnerAtoZ = false;
		isAtoZ = false;
		SortFileHelper.sortFiles(filesList, FileSortCategoryTypes.SORT_TYPE, isExtAtoZ);
		SortFileHelper.sortFiles(filesListAdapter.filteredFiles, FileSortCategoryTypes.SORT_TYPE, isExtAtoZ);
		AppPref.get(context).savePreference(getString(R.string.key_file_sort),FileSortCategoryTypes.SORT_TYPE.getType());
		if(shouldToggle)
			isExtAtoZ = !isExtAtoZ;

		filesListAdapter.notifyDataSetChanged();
	}

	private void sortByDate(boolean sholdToggle)
	{
		// Same pattern as sortByExtention, for the date category.
		isExtAtoZ = false;
		isOwnerAtoZ = false;
		isAtoZ = false;
		SortFileHelper.sortFiles(filesList, FileSortCategoryTypes.SORT_DATE, isDateOtoR);
		SortFileHelper.sortFiles(filesListAdapter.filteredFiles, FileSortCategoryTypes.SORT_DATE, isDateOtoR);
		AppPref.get(context).savePreference(getString(R.string.key_file_sort),FileSortCategoryTypes.SORT_DATE.getType());
		if(sholdToggle)
			isDateOtoR = !isDateOtoR;

		filesListAdapter.notifyDataSetChanged();
	}

	private void sortByOwner(boolean sholdToggle)
	{
		// Same pattern as sortByExtention, for the owner category.
		isExtAtoZ = false;
		isDateOtoR = false;
		isAtoZ = false;
		SortFileHelper.sortFiles(filesList, FileSortCategoryTypes.SORT_OWNER, isOwnerAtoZ);
		SortFileHelper.sortFiles(filesListAdapter.filteredFiles, FileSortCategoryTypes.SORT_OWNER, isOwnerAtoZ);
		AppPref.get(context).savePreference(getString(R.string.key_file_sort),FileSortCategoryTypes.SORT_OWNER.getType());
		if(sholdToggle)
			isOwnerAtoZ = !isOwnerAtoZ;

		filesListAdapter.notifyDataSetChanged();
	}

	private void sortByName(boolean sholdToggle)
	{
		// Same pattern as sortByExtention, for the name category.
		isExtAtoZ = false;
		isDateOtoR = false;
		isOwnerAtoZ = false;
		SortFileHelper.sortFiles(filesList, FileSortCategoryTypes.SORT_NAME, isAtoZ);
		SortFileHelper.sortFiles(filesListAdapter.filteredFiles, FileSortCategoryTypes.SORT_NAME, isAtoZ);
		AppPref.get(context).savePreference(getString(R.string.key_file_sort),FileSortCategoryTypes.SORT_NAME.getType());
		if(sholdToggle)
			isAtoZ= !isAtoZ;
		filesListAdapter.notifyDataSetChanged();
	}

	/**
	 * At the box root a FileDTO named after the box content is passed instead; the fileDTO field
	 * stays null.
	 */
	private void addNoteFragment()
	{
		// The note is created for the current level, with getID as its parent and the box summary
		// passed along.
		Intent intent = new Intent(context, CreateMessageActivity.class);
		intent.putExtra("BOX_ID", box.getId());
		intent.putExtra("EXTRA_BOX_ID",getID());
		intent.putExtra("EXTRA_BOX_SUMMARY",box);
		if(fileDTO != null)
		{
			intent.putExtra("extrafile", fileDTO);
		}
		else
		{
			FileDTO title = new FileDTO();
			title.setName(boxContentDTO.getName());
			intent.putExtra("extrafile", title);
		}
		startActivity(intent);
	}

	public String getID()
	{
		// Parent id for new notes and uploads at this level: the parsed content id when present,
		// else the folder's node id, else null, as at the box root before the first response.
		if(boxContentDTO != null)
			return boxContentDTO.getId();
		else if(fileDTO != null)
			return fileDTO.getNodeId();
		return null;
	}

	private void showAudioRecordDialog(){
		// The recorder targets this fragment with REQUEST_RECORD_FILE, so its result arrives in
		// onActivityResult with the recorded File in the "REC_FILE" extra.
		RecorderDialog dialog = new RecorderDialog();
		dialog.setTargetFragment(this,REQUEST_RECORD_FILE);
		dialog.show(getFragmentManager(), "REC");
	}

	private void checkPermission(Context context,String permission)
	{
		// Asks for one runtime permission with request code 0. When the platform says a rationale
		// should be shown, an indefinite snackbar explains and its OK button makes the request;
		// otherwise a short notice shows and the request goes out at once. Both snackbars anchor
		// to the activity's snackbarPosition view.
		if (shouldShowRequestPermissionRationale(permission))
		{

			Snackbar.make(((AppCompatActivity) context).findViewById(R.id.snackbarPosition), getString(R.string.commons_apps_need_permission), Snackbar.LENGTH_INDEFINITE)
					.setAction(R.string.commons_ok, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							requestPermissions(new String[]{permission}, 0);
						}
					}).show();
		}
		else
		{
			Snackbar.make(((AppCompatActivity) context).findViewById(R.id.snackbarPosition), getString(R.string.commons_permission_not_granted), Snackbar.LENGTH_SHORT).show();
			requestPermissions(new String[]{permission}, 0);
		}
	}

	/**
	 * Every request uses code 0, so the granted permission name decides what resumes.
	 * WRITE_EXTERNAL_STORAGE follows PERMISSION_TAG: 0 for download or view, 1 for video capture,
	 * 2 for image capture, 3 for share, 4 for folder offline. READ_EXTERNAL_STORAGE always resumes
	 * pickFileForUpload, whichever menu item asked for it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Code 0 is the only code this fragment requests with; any other code goes to the
		// superclass.
		if (requestCode == 0)
		{
			for (int i = 0; i < permissions.length; i++)
			{
				// A denied permission does nothing, so the pending action is dropped until the
				// user starts it again.
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
				{
					switch (permissions[i])
					{
						case Manifest.permission.WRITE_EXTERNAL_STORAGE:
							if(PERMISSION_TAG == 0)
								downloadOrViewFile(tmp_pos,tmp_box,tmp_fileDTO);
							else if(PERMISSION_TAG == 1)
								videoCapture();
							else if(PERMISSION_TAG == 2)
								imageCapture();
							else if(PERMISSION_TAG == 3)
								shareFile(tmp_fileDTO);
							else if(PERMISSION_TAG == 4)
								folderAvailableOffline(tmp_box, tmp_fileDTO);
							break;
						case Manifest.permission.RECORD_AUDIO:
							showAudioRecordDialog();
							break;
						case Manifest.permission.READ_EXTERNAL_STORAGE:
							pickFileForUpload();
							break;
					}
				}
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each branch below needs RESULT_OK, so a cancelled result only runs the selection reset
		// at the end.
		LogUtils.LOGE(getClass().getName(), "called " + requestCode + " " + resultCode);
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_RECORD_FILE)
		{
			// Recorded audio is uploaded as a single file with option NONE to the current level.
			File file = (File) data.getExtras().get("REC_FILE");
			uploadFile(file.getAbsolutePath(), box.getId(), getID(), FileOption.NONE.value);

		}
		else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAPTURE_VIDEO)
		{
			// Both camera results upload mediaFile, the target set before the camera started; the
			// returned intent data is not read.
			if(mediaFile != null)
				uploadFile(mediaFile.getAbsolutePath(), box.getId(), getID(), FileOption.NONE.value);
		}
		else if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAPTURE_IMAGE )
		{
			if(mediaFile != null)
				uploadFile(mediaFile.getAbsolutePath(), box.getId(), getID(), FileOption.NONE.value);
		}
		else if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_UPLOAD_FILE_R)
		{


			// The document picker returns several picks in ClipData and a single pick in getData.
			// Content URIs are kept as strings, and the list uploadFile later resolves their size
			// and display name through the content resolver.
			ClipData clipData = data.getClipData();
			List<Uri> files = new ArrayList<Uri>();

			if(clipData != null)
			{
				for (int i = 0; i < clipData.getItemCount(); i++)
				{
					Uri uri = clipData.getItemAt(i).getUri();
					files.add(uri);
				}
			}
			else
			{
				Uri uri = data.getData();
				files.add(uri);
			}


			if (files.size() > 0)
			{
				startFileUploadQueue(FileHandler.urisToString(files));
			}
		}
		else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_UPLOAD_FILE)
		{
			// The extra read back from the result decides between ClipData for several picks on
			// Android 4.1 and up, the picker's path list extra on older versions, and the single
			// getData URI. All three are turned into file paths by uristoPaths before queuing.
			Boolean isMultiPicked = data.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

			if (isMultiPicked)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					ClipData clipData = data.getClipData();
					if (clipData != null)
					{
						List<Uri> files = new ArrayList<>();
						for (int i = 0; i < clipData.getItemCount(); i++)
						{
							Uri uri = clipData.getItemAt(i).getUri();
							files.add(uri);
						}
						if (files.size() > 0)
						{
							startFileUploadQueue(FileHandler.uristoPaths(context, files));
						}
					}
				}
				else
				{
					ArrayList<String> paths = data.getStringArrayListExtra(FilePickerActivity.EXTRA_PATHS);
					List<Uri> files = new ArrayList<>();
					if (paths != null)
					{
						for (String path : paths)
						{
							files.add(Uri.parse(path));
						}
						if (files.size() > 0)
						{
							startFileUploadQueue(FileHandler.uristoPaths(context, files));
						}
					}
				}
			}
			else
			{
				List<Uri> files = new ArrayList<>();
				files.add(data.getData());

				if (files.size() > 0)
				{
					startFileUploadQueue(FileHandler.uristoPaths(context, files));
				}
			}
		}
		else if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_MOVE_FILE)
		{
			// Each selected item is moved to the chosen destination; moveItem keeps a favourite
			// entry, with the new local path.
			String destinationId = data.getStringExtra("BOXID");
			// MoveActivity returns the destination id and its offline path; each item's own parent
			// node id is used as the source.
			String offlinePath = data.getStringExtra("CURRENT_OFFLINE_PATH");
			for (int i = 0; i < multiChoiceListener.selected.size(); i++)
			{
				moveItem(multiChoiceListener.selected.get(i).getParentNodeId(), multiChoiceListener.selected.get(i).getNodeId(), destinationId, multiChoiceListener.selected.get(i),offlinePath);
			}
		}
		// Runs for every request code and result, including a cancel, so no selection outlives a
		// returned activity.
		if(multiChoiceListener != null)
		{
			filesListAdapter.clearSlection();
			llActionMode.setVisibility(View.GONE);
			multiChoiceListener.selected.clear();
			tvCancel.performClick();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void moveItem(String from, String fileToMove, String destinationId, FileDTO fileDTO,String destinationOfflinePath)
	{
		// Moves one item on the server, then mirrors the move in local storage. Nothing happens in
		// offline mode, or when the destination is the item's own parent.
		if(MainActivity.isOfflineMode)
		{
			return;
		}
		if (!destinationId.equals(from))
		{
			IdgardServices.getIdgardServices(context).moveItem(context, box.getId(), fileToMove, destinationId).enqueue(new Callback<ResponseBody>()
			{
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
				{
					// On any server reply the local copy is copied from the current offline path
					// to the destination path and the source deleted, but only when no file exists
					// at the destination yet; createNewFile makes the empty target first. The list
					// is then reloaded.
					String localPath = FileHandler.getInstance().getDownloadFolder(FileHandler.getInstance().getStorageOptionPref(context), context).getAbsolutePath() + File.separator + box.getOfflineFilePath() + File.separator;
					File sourceFile = new File(localPath + FileHandler.getInstance().generateFileName(fileDTO));

					String localPathMovingTo = FileHandler.getInstance().getDownloadFolder(FileHandler.getInstance().getStorageOptionPref(context), context).getAbsolutePath() + File.separator + destinationOfflinePath + File.separator;
					File fileMovingTo = new File(localPathMovingTo + FileHandler.getInstance().generateFileName(fileDTO));

					if (!fileMovingTo.exists()) {
						try {
							fileMovingTo.createNewFile();
							FileHandler.getInstance().copyFile(sourceFile,fileMovingTo);
							FileHandler.getInstance().deleteAllFiles(sourceFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					getFilesList();
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t)
				{
					if (context != null)
						AppUtils.showSnack(context, R.string.toast_move_error, true);
				}
			});

			// The favourite entry is rewritten right after the request is sent, without waiting
			// for the reply: removed, given the destination path as local path, added again, and
			// downloaded there when no copy is stored at that path.
			if(FavFileDataManager.getInstance(context).isFavourite(fileDTO))
			{
				try
				{
					FavFileDataManager.getInstance(context).removeFromFavourite(fileDTO.getNodeId());
					fileDTO.setLocalPath(destinationOfflinePath);
					FavFileDTO favFileDTO = new FavFileDTO(fileDTO.getBoxId(),this.fileDTO != null ? this.fileDTO.getNodeId() : null,fileDTO.getNodeId(), fileDTO.getTs(), fileDTO.getLocalPath());
					FavFileDataManager.getInstance(context).addToFavourite(favFileDTO);
					boolean availableOffline = FileHandler.getInstance().isFileavailableOfflineStorage(context,fileDTO, destinationOfflinePath);
					if (!availableOffline)
						FileDownload.viewOrDownloadFile(context, box, fileDTO, destinationOfflinePath,null, null);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void createFolderFragmentDialog()
	{
		// Shows the dialog that asks for a new folder name.
		CreateFolderDialogFragment createFolderDialogFragment = new CreateFolderDialogFragment();
		createFolderDialogFragment.show(getFragmentManager(), "createFolderFrag");
	}
	private String getBoxID()
	{
		if(box != null)
		return box.getId();
		return null;
	}

	private String getFolderID(){
		// Null at the box root; the value also selects the folder in requests and serves as the
		// cache key.
		if(fileDTO != null)
			return fileDTO.getNodeId();
		return null;
	}
	private void pushDataTuUI(String response){
		// Rebuilds filesList in place from a JSON response or a cached copy: folders, files,
		// notes, then the locally queued uploads of this level sorted by SortFileHelper. A null
		// parse result empties the list. Edited flags are then recomputed, unread markers come
		// from the same JSON, and the stored sort is reapplied before the redraw.
		boxContentDTO = IdgardPrasingUtil.parseBoxContentResponse(context, box.getId(), response);
		if (boxContentDTO != null)
		{
			filesList.clear();
			filesList.addAll(boxContentDTO.getFolders());
			filesList.addAll(boxContentDTO.getFiles());
			filesList.addAll(boxContentDTO.getNotes());
			try {
				filesList.addAll(SortFileHelper.getSortedFileAndFolder(BoxDataManager.getInstance(context).getOfflineUploadFiles(getID())));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Edited flags of all files on the edit list are first set to false and then set again
			// below only where the local copy changed, so they follow the state on disk.
			removeEditOfflineFile();
			ArrayList<FileDTO> fileDTOArrayList = BoxDataManager.getInstance(context).getEditedFiles();
			if(filesList.size() > 0)
			{
				// A file counts as edited when its local copy exists and its lastModified differs
				// from the value stored with the edit entry; e.g. stored 1000 and 2000 on disk
				// marks it, while equal values or a missing copy leave it unmarked. Rows match by
				// node id.
				for(FileDTO editFile : fileDTOArrayList){
					File file = new File(editFile.getPath());
					if(file.exists())
						if(editFile.getLastModified() != file.lastModified())
							for(FileDTO favFile : filesList)
							{
								if(favFile.getNodeId().equals(editFile.getNodeId()))
									favFile.setEditedFile(true);
							}
				}
			}
			NotificationRouteFinder notificationRouteFinder = new NotificationRouteFinder();
			// Unread state of folders is derived from the same response JSON.
			notificationRouteFinder.processFoldersForUnread(filesList, response);
			try
			{
				// The list is handed to the adapter before sorting; a failure in these steps is
				// printed and leaves the empty view as it was.
				filesListAdapter.setFileList(filesList);
				performSorting();
				filesListAdapter.notifyDataSetChanged();
				setEmptyView(false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			filesList.clear();
			filesListAdapter.notifyDataSetChanged();
			setEmptyView(false);
		}

	}

	private void removeEditOfflineFile(){
		ArrayList<FileDTO> fileDTOList = BoxDataManager.getInstance(context).getEditedFiles();
		if(fileDTOList != null){
			for (FileDTO fileDTO : fileDTOList) {
				for (FileDTO listedFile : filesList)
					if(listedFile.getNodeId().equals(fileDTO.getNodeId())){
						listedFile.setEditedFile(false);
					}
			}
		}

	}

	private void setEmptyView(boolean progressActive){
		/*
		 * Check progressActive flag to decide displaying refreshing view or not
		 * it should be false when called from inside onSuccess or onFailure methods
		 */
		try
		{
			// Chooses the placeholder for the current list. With progress on, it shows the loading
			// message or nothing; with progress off, the no-files or no-rights message when empty.
			// Without network an empty list shows the connection message and stops the refresh
			// spinner. Under offline authorization an empty list ends with the offline message,
			// since that check runs last. Any exception is ignored.
			if (AppUtils.isOnline(context))
			{
				/*
				 * if there is internet connection then these four cases
				 * 1. true and data exist---no reloading view
				 * 2. true and no data exist-----display the reloading view
				 * 3. false and data exist ------display data already exist
				 * 4. false and no data ----no data message
				 * */
				if (progressActive)
				{
					if (filesList.size() == 0)
					{
						emptyView.showEmptyView(getString(R.string.info_gettting_documents));
					}
					else
					{
						emptyView.hideEmptyView();
					}
				}
				else
				{
					if (filesList.size() == 0)
					{
						// An empty box the user cannot write to shows the no-rights text instead
						// of the no-files text.
						if (!IdgardPermissionUtils.isBoxWritable(box))
						{
							emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.info_no_rights));
						}
						else
						{
							emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.info_no_files));
						}

					}
					else
					{
						emptyView.hideEmptyView();
					}
				}
			} // if connecton is not there
			else
			{
				if (filesList.size() == 0)
				{
					srlPulltoRefresh.setRefreshing(false);
					emptyView.showEmptyView(R.drawable.ic_no_connection, getString(R.string.no_internet_connection));
				}
				else
					emptyView.hideEmptyView();
			}

			if (AppUtils.isOfflineAuthorized){
				if (filesList.size() == 0)
				{
					emptyView.showEmptyView(R.drawable.ic_no_connection, getString(R.string.commons_offline));
				}
			}
		}
		catch (Exception e){

		}
	}

	public void getFilesList()
	{
		// Loads the current level from the server; pull-to-refresh, permission changes and most
		// actions call it again. The loading view shows first and is replaced once any answer or
		// failure arrives.
		setEmptyView(true);
		IdgardServices.getIdgardServices(context).getFiles(context, getBoxID(), getFolderID()).enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				srlPulltoRefresh.setRefreshing(false);
				setEmptyView(false);
				((MainActivity)context).loadUnreadItems();
				// 401 means the session ended: MainActivity shows its dialog, except under offline
				// authorization, where only the empty view is refreshed.
				if (response.code() == 401)
				{
					LogUtils.LOGE("-----***** File Fragment", "I am Sure");
					if(!AppUtils.isOfflineAuthorized)
					((MainActivity) context).showSessionExpiredDialog();
					else
						setEmptyView(false);
					return;
				}

				if (response.body() == null)
				{

					try
					{
						// An empty body carries the reason in the X-IDG_ERR header, and
						// "cta-required" opens the confirmation dialog. When the header is absent,
						// error is null and the equals call throws into the catch, so nothing is
						// shown.
						String error = response.headers().get("X-IDG_ERR");
						if(error.equals("cta-required"))
						{
							showCTAMessage(getBoxID(), getFolderID());
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}

					return;
				}

				try
				{
					// The body is read once into a string with the platform default charset. At
					// the box root the raw JSON also goes to the adapter and is saved as box
					// content.
					String body = new String(response.body().bytes());
					if(fileDTO == null) {
						filesListAdapter.setBoxContentResponse(body);
						BoxDataManager.getInstance(context).saveBoxContentJson(getBoxID(), body);
					}

					LogUtils.LOGE(getClass().getName(), "" + body);
					boxContentDTO = IdgardPrasingUtil.parseBoxContentResponse(context, box.getId(), body);
					String path = getFolderID() != null ? fileDTO.getNodeId() : box.getId();
					String content = BoxDataManager.getInstance(context).getFileJson(path);
					// The parsed result, serialized by the same Gson, is compared with the cached
					// copy; when they are equal the method stops before touching the selection or
					// the list.
					if (!TextUtils.isEmpty(content) && AppUtils.getGson().toJson(boxContentDTO).equals(content)){
						return;
					}

					// From here the content differs from the cache: the selection is reset, the
					// cache is updated when caching is on, and the raw body is pushed to the list.
					tvCancel.performClick();
					if (AppUtils.isCaching(context)){
						BoxDataManager.getInstance(context).saveFileJson(getFolderID() != null ? getFolderID() : getBoxID() , AppUtils.getGson().toJson(boxContentDTO));
					}
					if (boxContentDTO == null) {
						return;
					}

					pushDataTuUI(body);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				srlPulltoRefresh.setRefreshing(false);
				setEmptyView(false);
			}
		});
	}

	private void showCTAMessage(final String finalBoxId, final String finalFolderId)
	{
		// Fetches the confirmation text for the box and shows it in a dialog that back and outside
		// taps cannot close. Agree sends TRUE for this box and folder and reloads on a 204 reply;
		// disagree takes MainActivity home and sends FALSE, ignoring the answer. Read or JSON
		// errors are printed and no dialog appears.
		IdgardServices.getIdgardServices(context).CTAMessage(finalBoxId).enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				if(response == null || response.body() == null)
					return;
				try
				{
					String body = response.body().string();
					// The reply is a JSON object whose "message" field is the text shown.
					JSONObject jsonObject = new JSONObject(body);
					AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AlertDialogTheme);
					builder.setMessage(jsonObject.getString("message"));

					builder.setPositiveButton(context.getString(R.string.commons_agree), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							IdgardServices.getIdgardServices(context).CTAMessage(finalBoxId, finalFolderId, "TRUE").enqueue(new Callback<ResponseBody>()
							{
								@Override
								public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
								{
									if (response.code() == 204)
									{
										getFilesList();
									}
								}

								@Override
								public void onFailure(Call<ResponseBody> call, Throwable t)
								{

								}
							});
						}
					});

					builder.setNegativeButton(context.getString(R.string.commons_dis_agree), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							((MainActivity) context).performHomeButtonClick();
							IdgardServices.getIdgardServices(context).CTAMessage(finalBoxId, finalFolderId, "FALSE").enqueue(new Callback<ResponseBody>()
							{
								@Override
								public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
								{

								}

								@Override
								public void onFailure(Call<ResponseBody> call, Throwable t)
								{

								}
							});
						}
					});
					builder.setCancelable(false);
					AlertDialog dialog = builder.create();
					dialog.show();

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{

			}
		});
	}

	/**
	 * Recomputes the tab badges the way onCreateView does: file plus note notifications, and chat
	 * notifications, for this box.
	 */
	public void setupTabNotification()
	{
		((MainActivity) context).updateTab(AppUtils.getBoxNotification("file", box.getId()) + AppUtils.getBoxNotification("note", box.getId()), AppUtils.getBoxNotification("chat", box.getId()));
	}

	public void getPermissionUpdate(final NotificationDTO notification)
	{
		//it is to check that it has to be permission update and is evoked for same box for which the fragment was created.
		if(notification.getBid().equals(box.getId()) && notification.getNe() == 0)
		{
			// The same permission string is parsed as an int for each of the six rights, and
			// PermissionFlag maps it to upload, chat, delete, download, journal and member view on
			// the box's PermissionEntity, changed in place. The refresh is posted to the UI
			// thread, so this method may be called from another thread.
			box.getPermission().setFileW(PermissionFlag.isUpload(Integer.parseInt(notification.getCr().getPermission())));
			box.getPermission().setChatRW(PermissionFlag.isChat(Integer.parseInt(notification.getCr().getPermission())));
			box.getPermission().setFileD(PermissionFlag.isDeleteFile(Integer.parseInt(notification.getCr().getPermission())));
			box.getPermission().setFileR(PermissionFlag.isDownload(Integer.parseInt(notification.getCr().getPermission())));
			box.getPermission().setJournalR(PermissionFlag.isJournal(Integer.parseInt(notification.getCr().getPermission())));
			box.getPermission().setUserR(PermissionFlag.isViewMember(Integer.parseInt(notification.getCr().getPermission())));

			((Activity)context).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					setFabFileOprationsPermission();
					getFilesList();
				}
			});

		}
	}
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Submitting collapses the search; returning false leaves the default handling to the
		// SearchView.
		searchView.setIconified(true);
		searchView.setIconified(true);// called twice: first clears the query, then collapses
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Filters through the adapter only while its filtered list has items; an empty result
		// shows the no-results view. Returning true marks the change as handled.
		if (filesListAdapter != null && filesListAdapter.filteredFiles.size() > 0)
		{
			try
			{
				filesListAdapter.filter(newText);
				if (filesListAdapter.getItemCount() <= 0)
					emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.info_no_search_files));
				else
					emptyView.hideEmptyView();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return true;
	}

	public void createFolder(String name)
	{
		// Creates a folder at the current level, with the folder's node id or, at the root, the
		// parsed content id as parent. In offline mode the folder is queued locally under getID
		// and no request is sent. Any server reply, whatever its status, shows the created message
		// and reloads; a failed call is silent.
		String box_id = null;
		if(box != null)
		{
			box_id = box.getId();
		}

		String box_parent_id = null;
		if(fileDTO != null)
		{
			box_parent_id = fileDTO.getNodeId();
		}
		else
		{
			box_parent_id = boxContentDTO.getId();
		}
		if(MainActivity.isOfflineMode)
		{
			saveFolderToOfflineUpload(box_id, getID(),name);
			return;
		}

		IdgardServices.getIdgardServices(context).createFolder(context, box_id, box_parent_id, name).enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				AppUtils.showSnack(context, R.string.toast_folder_created, false);
				getFilesList();
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{

			}
		});
	}

	private void saveFolderToOfflineUpload(String box_id, String box_parent_id, String name)
	{
		// Queues a folder for later creation. The placeholder takes the parent id as its node id
		// and the waiting-to-upload caption as creator, which is how deleteItems recognizes queued
		// entries. With caching on, the list is redrawn from the cache so the placeholder shows at
		// once.
		FileDTO fileDTO = new FileDTO();
		fileDTO.setBoxId(box_id);
		fileDTO.setNodeId(box_parent_id);
		fileDTO.setName(name);
		fileDTO.setHasRead(true);
		fileDTO.setCreator(getResources().getString(R.string.cap_waiting_to_upload));
		fileDTO.setFolder(true);
		fileDTO.setTs(System.currentTimeMillis());
		BoxDataManager.getInstance(context).addFileToOfflineUpload(box_parent_id, fileDTO);

		if(AppUtils.isCaching(context))
		{
			String path = getFolderID() != null ? this.fileDTO.getNodeId() : box.getId();
			String content = BoxDataManager.getInstance(context).getFileJson(path);
			pushDataTuUI(content);
		}

	}

	public void deleteItems(ArrayList<FileDTO> selected)
	{
		// Deletes items on the server after local cleanup: each item's local copy is removed, and
		// entries whose creator is the waiting-to-upload caption are dropped from the offline
		// queue. The selection is reset before the request is sent.
		String boxId = null;
		if (box != null)
		{
			boxId = box.getId();
		}
		String parentId = null;
		if(fileDTO != null)
		{
			parentId = fileDTO.getNodeId();
		}
		else
		{
			parentId = boxContentDTO.getId();
		}
		// Node ids in selection order; their count is the reference for judging the reply.
		final String[] itemIds = new String[selected.size()];

		for(int i=0; i<selected.size(); i++)
		{
			itemIds[i] = selected.get(i).getNodeId();
			String localPath = FileHandler.getInstance().getDownloadFolder(FileHandler.getInstance().getStorageOptionPref(context), context).getAbsolutePath() + File.separator + box.getOfflineFilePath() + File.separator ;
			File file = new File(localPath + FileHandler.getInstance().generateFileName(selected.get(i)));
			FileHandler.getInstance().deleteAllFiles(file);
			if(selected.get(i).getCreator().equals(getResources().getString(R.string.cap_waiting_to_upload)))
			{
				BoxDataManager.getInstance(context).removeFileFromOfflineUpload(selected.get(i).getNodeId(), selected.get(i));
			}
		}

		tvCancel.performClick();
		final String finalBoxId = boxId;
		final String finalParentId = parentId;
		IdgardServices.getIdgardServices(context).deleteItems(context, finalBoxId, finalParentId, itemIds).enqueue(new Callback<ArrayList<String>>()
		{
			@Override
			public void onResponse(Call<ArrayList<String>> call, Response<ArrayList<String>> response)
			{
				if(response != null && response.isSuccessful())
				{
					// The reply lists what the server deleted; fewer entries than ids sent means a
					// partial failure, e.g. three sent and two returned. A successful reply with a
					// null body counts as full success. Either way the list reloads.
					if(response.body() != null && response.body().size() < itemIds.length)
						AppUtils.showSnack(context, R.string.toast_operation_failed, true);
					else
						AppUtils.showSnack(context, R.string.toast_deleted_successfully, false);

					getFilesList();
				}
				else
					AppUtils.showSnack(context, R.string.toast_operation_failed, true);
			}

			@Override
			public void onFailure(Call<ArrayList<String>> call, Throwable t)
			{
				tvCancel.performClick();
			}
		});
	}

	/**
	 * Tracks the selected rows and keeps the selection bar in step. Selecting adds the row and
	 * checks the select-all icon once the count equals both the total of selectable rows and the
	 * total of selectable rows in the current filter; deselecting always unchecks it. From one
	 * selected row on, the bar shows the count and hides the create button; at zero the bar hides
	 * and the button returns if allowed.
	 */
	class ItemMultiChoiceListener implements ItemSelectionListener
	{
		/**
		 * Selected rows in tap order; removal goes through ArrayList.remove, which compares by
		 * equals.
		 */
		public ArrayList<FileDTO> selected = new ArrayList<>();

		@Override
		public void onItemSelected(FileDTO fileDTO, boolean selected)
		{
			LogUtils.LOGI(getClass().getName(), "SELECTED: " + fileDTO.getName());
			if (selected)
			{
				LogUtils.LOGI("Size ",""+filesListAdapter.getItemCount());

				this.selected.add(fileDTO);
				if (this.selected.size() == filesListAdapter.getTotalSelecatbleFile() && this.selected.size() == filesListAdapter.getTotalSelecatbleFilterFile()) {
					ivSelectAllFiles.setImageResource(R.drawable.ic_cb_select_all);
					ivSelectAllFiles.setTag("1");
				}
			}
			else
			{
				this.selected.remove(fileDTO);
				ivSelectAllFiles.setTag("0");
				ivSelectAllFiles.setImageResource(R.drawable.ic_cb_unselect_all);
			}

			if (this.selected.size() <= 0)
			{
				llActionMode.setVisibility(View.GONE);
				setFabFileOprationsPermission();
			}
			else if (this.selected.size() >= 1)
			{
				llActionMode.setVisibility(View.VISIBLE);
				fabFileOprations.hide();
				tvSelectedItem.setText(this.selected.size() + " " + context.getString(R.string.commons_selected));
			}
		}
	}

	public void resetSearch()
	{
		// Collapses the search view from outside the fragment, with the same double setIconified
		// call as the other reset paths.
		if(searchView != null)
		{
			searchView.setIconified(true);
			searchView.setIconified(true);
		}
	}

	public void notifyData()
	{
		// Reapplies the stored sort and redraws, but only when the list already has rows.
		if(filesListAdapter != null && filesList != null && filesList.size() > 0)
		{
			performSorting();
			filesListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Follows folder sync broadcasts. Sync complete redraws the list and sets the progress of the
	 * row whose id equals the synced box id to zero. Sync progress finds the row whose node id
	 * equals the synced folder id and stores the new percentage, redrawing that row only when the
	 * value changed. Each search stops at its first match.
	 */
	class SyncReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			LogUtils.LOGE(getClass().getName(), "received complete event");
			if (intent.getAction().equals("de.idgard.android.boxes.action.sync_complete"))
			{
				filesListAdapter.notifyDataSetChanged();

				SyncProgressDTO syncProgressDTO = (SyncProgressDTO) intent.getSerializableExtra("syncprogressdto");
				if (syncProgressDTO != null)
				{
					for (int j = 0; j < filesList.size(); j++)
					{
						if (syncProgressDTO.getoBox().getId() != null && syncProgressDTO.getoBox().getId().equals(filesList.get(j).getId()))
						{
							filesList.get(j).setFolderSyncPer(0);
							return;
						}
					}
				}
			}
			else 
			{
				SyncProgressDTO syncProgressDTO = (SyncProgressDTO) intent.getSerializableExtra("syncprogressdto");
				// With no rows there is nothing to update.
				if (filesList == null || filesList.size() == 0)
				{
					return;
				}
				for (int j = 0; j < filesList.size(); j++)
				{
					if (filesList.get(j).getNodeId() != null && syncProgressDTO.getoBox().getFolderID() != null && filesList.get(j).getNodeId().equals(syncProgressDTO.getoBox().getFolderID()))
					{
						if (filesList.get(j).getFolderSyncPer() != syncProgressDTO.getBoxProgress())
						{
							filesList.get(j).setFolderSyncPer(syncProgressDTO.getBoxProgress());
							filesListAdapter.notifyItemChanged(j);
						}
						return;
					}
				}
			}
		}
	}

	private void showDownloadHint(int pos,BoxSummary box,FileDTO fileDTO){
		// Explains downloading before a download. Ticking the box stores false under the show-hint
		// preference, so onClickListItem skips this dialog later. OK continues with
		// downloadOrViewFile; closing the dialog any other way downloads nothing.
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_hint_download,null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AlertDialogTheme);
		builder.setView(view);
		builder.setPositiveButton(R.string.commons_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				CheckBox cb = view.findViewById(R.id.cb_dont_show_hint);
				if(cb.isChecked())
					AppPref.get(context).saveBooleanPreference(context.getString(R.string.key_show_download_hint),false);
				downloadOrViewFile(pos,box,fileDTO);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onPrepareBottomSheet(final int pos, final BoxSummary box, final FileDTO file)
	{
		// Builds the menu for one item from the box, the item and the offline state of this level.
		// It is refused under offline authorization, and a tapped entry is ignored in offline mode
		// or without network.
		if(AppUtils.isOfflineAuthorized){
			AppUtils.showSnack(context,getString(R.string.commons_offline),false);
			return;
		}
		BottomMenu menu = BottomMenu.newInstance(MenuUtils.getFileContextMenu(context, box, file,isParentOffline),file.getName(),false);
		menu.show(((AppCompatActivity)context).getSupportFragmentManager(),getClass().getName());
		menu.setMenuTapListener(new OnMenuItemTapped() {
			@Override
			public void onClickMenuItem(MenuDTO menu) {
				if(MainActivity.isOfflineMode || !AppUtils.isOnline(context))
				{
					return;
				}
				else {
					if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_rename_file))) {
						try {
							if (file.getLock() != null) {
								AppUtils.showSnack(context, R.string.toast_file_is_locked, true);
							} else {
								// Rename and delete go through the FileFragment registered under
								// "BOX", the tag opened folders are added with; if the lookup
								// fails the exception is printed and nothing happens. Any lock,
								// even the user's own, blocks renaming.
								FileFragment fileFragment = (FileFragment) MainActivity.frgManager.findFragmentByTag("BOX");
								fileFragment.showFolderRenameDialog(file);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_delete_file))) {
						// Delete is refused only for a file locked by someone else; after
						// confirmation the item goes through deleteItems as a list of one.
						if (file.getLock() != null && !file.getLock().isSelf()) {
							AppUtils.showSnack(context, R.string.toast_file_is_locked, true);
							return;
						}
						final AlertDialog dlg = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
								.setTitle(getString(R.string.info_delete) + " " + file.getName() + " ?")
								.setMessage(getString(R.string.dialog_msg_sync_warning))
								.setPositiveButton(context.getString(R.string.commons_ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											ArrayList<FileDTO> filesToDelete = new ArrayList<FileDTO>();
											filesToDelete.add(file);
											FileFragment fileFragment = (FileFragment) MainActivity.frgManager.findFragmentByTag("BOX");
											fileFragment.deleteItems(filesToDelete);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).setNegativeButton(context.getString(R.string.commons_cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();
						dlg.show();
					} else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_mark_read_file))) {
						markAsRead(file, true);
						// The row is updated locally right away, without waiting for the server
						// answer.
						filesList.get(pos).setHasRead(true);
						updateSingleView(pos);
					} else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_mark_un_read_file))) {
						markAsRead(file, false);
						filesList.get(pos).setHasRead(false);
						updateSingleView(pos);
					} else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_lock_file))) {
						// Toggles the lock with the same rules as the batch operations: unlock for
						// an own lock, a box owner or manager, or the file owner; lock for an
						// owner or manager, or the file owner. Anyone else gets no action.
						if (file.getLock() != null) {
							if (file.getLock().isSelf())
								lockFile(file, false);
							else if (BoxFlags.isOwner(box.getFlag()) || BoxFlags.isManager(box.getFlag()))
								lockFile(file, false);
							else if (file.isOwn())
								lockFile(file, false);
						} else {
							if (BoxFlags.isOwner(box.getFlag()) || BoxFlags.isManager(box.getFlag()))
								lockFile(file, true);
							else if (file.isOwn())
								lockFile(file, true);
						}
					} else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_share_file))) {
						// Write permission is asked on Android 6 and up only when the storage
						// option preference is not 1; the file is parked in tmp_fileDTO and tag 3
						// resumes sharing after the grant.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (FileHandler.getInstance().getStorageOptionPref(getActivity()) != 1) {
								if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
									PERMISSION_TAG = 3;
									tmp_fileDTO = file;
									checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
								} else {
									shareFile(file);
								}
							} else {
								shareFile(file);
							}
						} else {
							shareFile(file);
						}
					} else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_move_file))) {
						// The single item is made the whole selection, so the move result in
						// onActivityResult moves exactly this file.
						filesListAdapter.clearSlection();
						if (multiChoiceListener != null)
							multiChoiceListener.onItemSelected(file, true);
						moveFile();
					}
					else if(menu.getMenuTag().equals(context.getString(R.string.menu_tag_data_room_option)))
					{
						// Same step for the data room option dialog, which reads the selection.
						filesListAdapter.clearSlection();
						if(multiChoiceListener != null)
							multiChoiceListener.onItemSelected(file, true);
						onDROptionClick();
					}else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_available_offline_box))) {
						// Same permission scheme as sharing, with tag 4 and the box also parked
						// for the resumed call.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (FileHandler.getInstance().getStorageOptionPref(getActivity()) != 1) {
								if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
									PERMISSION_TAG = 4;
									tmp_box = box;
									tmp_fileDTO = file;
									checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
								} else {
									folderAvailableOffline(box, file);
								}
							} else {
								folderAvailableOffline(box, file);
							}
						} else {
							folderAvailableOffline(box, file);
						}
					} else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_remove_offline_box))) {
						try {
							// Drops the offline mark, asks MainActivity to stop syncing the
							// folder, and deletes the cached folder, named by its node id under
							// the box offline path.
							BoxDataManager.getInstance(context).removeFromOffline(file.getNodeId());
							AppUtils.showSnack(context, R.string.commons_remove_from_offline, false);
							if(context instanceof MainActivity) {
								((MainActivity) context).stopFolderSync(box.getId(), file.getNodeId());
							}
							filesListAdapter.notifyDataSetChanged();
							File cacheFile = new File(FileHandler.getInstance().getDownloadFolder(FileHandler.getInstance().getStorageOptionPref(context), context).getPath() + File.separator + box.getOfflineFilePath() + File.separator + file.getNodeId());
							FileHandler.getInstance().deleteAllFiles(cacheFile);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_favourite_file))){
						favouriteFile(pos,true,file);
					}
					else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_un_favourite_file))){
						favouriteFile(pos,false,file);
					}
				}
			}
		});
	}

	private void favouriteFile(int pos,boolean isFav,FileDTO fileDTO){
		// Adds or removes one favourite. Adding records the box id, the parent folder id (null at
		// the root), node id, timestamp and current offline path, and downloads the file when no
		// copy exists at that path; a file that is already a favourite is left alone. Removing
		// goes by node id. Position -1 skips the single-row refresh.
		fileDTO.setLocalPath(this.box.getOfflineFilePath());
		try{

			if(isFav) {
				if (this.box.getId() != null) {
					fileDTO.setBoxId(this.box.getId());
				}
				FavFileDTO favFileDTO = new FavFileDTO(fileDTO.getBoxId(), this.fileDTO != null ? this.fileDTO.getNodeId() : null, fileDTO.getNodeId(), fileDTO.getTs(), fileDTO.getLocalPath());
				if (!FavFileDataManager.getInstance(context).isFavourite(fileDTO)) {
					FavFileDataManager.getInstance(context).addToFavourite(favFileDTO);
					boolean availableOffline = FileHandler.getInstance().isFileavailableOfflineStorage(context, fileDTO, fileDTO.getLocalPath());
					if (!availableOffline)
						FileDownload.viewOrDownloadFile(context, box, fileDTO, box.getOfflineFilePath(), null, null);
				}
			}else {
				FavFileDataManager.getInstance(context).removeFromFavourite(fileDTO.getNodeId());
			}
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (pos != -1) {
			updateSingleView(pos);
		}
	}



	private void folderAvailableOffline(BoxSummary box, FileDTO fileDTO)
	{
		// Marks a folder for offline sync only when AppUtils reports both caching and offline mode
		// on; otherwise nothing happens and no message is shown. The cached folder is deleted
		// after the toggle.
		if (AppUtils.isCaching(context) && AppUtils.isOfflineMode(context))
		{
			AppUtils.showSnack(context, R.string.commons_available_offline, false);
			filesListAdapter.toggleFolderSync(box, fileDTO);

			File cacheFile = new File(FileHandler.getInstance().getDownloadFolder(FileHandler.getInstance().getStorageOptionPref(context), context).getPath() + File.separator + box.getOfflineFilePath() + File.separator + fileDTO.getNodeId());
			FileHandler.getInstance().deleteAllFiles(cacheFile);

		}
	}

	public void setParentOfflineState(boolean isParentOffline){
		// Sets the flag used by later item menus and folder navigation.
		this.isParentOffline = isParentOffline;
	}

	private void moveFile(){
		// Starts MoveActivity for the box. The selection must already be set, since
		// onActivityResult moves the selected items to the returned destination. Nothing opens in
		// offline mode.
		if(MainActivity.isOfflineMode)
		{
			return;
		}
		Intent intent = new Intent(context, MoveActivity.class);
		intent.putExtra("extrabox", box);
		startActivityForResult(intent, FileFragment.REQUEST_MOVE_FILE);
	}

	private void shareFile(final FileDTO fileDTO){
		File file = FileHandler.getInstance().getFileByFileNameIfAvailable(context, fileDTO, FileHandler.getInstance().generateFileName(fileDTO), box.getOfflineFilePath());

		// A local copy whose modification time is later than the server timestamp is shared
		// directly; otherwise the file is downloaded behind a progress dialog and shared once
		// complete. Both paths reset the selection on the UI thread afterwards.
		if (file != null && (fileDTO.getTs() < file.lastModified()))
		{
			try
			{
				context.startActivity(AppUtils.getShareFileIntent(context, fileDTO, file));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			((MainActivity) context).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(tvCancel != null)
						tvCancel.performClick();
				}
			});

		}
		else
		{
			((MainActivity)context).showProgressDialog(R.string.commons_downloading);
			FileDownload.shareFile(context, box, fileDTO, box.getOfflineFilePath(), new DownloadListener()
			{
				@Override
				public void onDownloadProgress(int progress)
				{
				}

				@Override
				public void onDownloadComplete(FileDTO fileDTO)
				{

					((MainActivity)context).dismissProgressDialog();

					((MainActivity) context).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(tvCancel != null)
								tvCancel.performClick();
						}
					});

					try
					{
						// The downloaded copy is looked up again by generated name under the same
						// offline path; if building or starting the share intent fails, a failure
						// snackbar is shown.
						File downloadedFile = FileHandler.getInstance().getFileByFileNameIfAvailable(context, fileDTO, FileHandler.getInstance().generateFileName(fileDTO), box.getOfflineFilePath());
						Intent intent = AppUtils.getShareFileIntent(context, fileDTO, downloadedFile);
						context.startActivity(intent);
					}
					catch (Exception e)
					{
						AppUtils.showSnack(context, context.getString(R.string.toast_operation_failed), true);
						e.printStackTrace();
					}
				}

				@Override
				public void onDownloadFailed(String error)
				{
					((MainActivity)context).dismissProgressDialog();

					((MainActivity) context).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(tvCancel != null)
								tvCancel.performClick();
						}
					});
				}
			});
		}
	}

	public void showDeleteFileDialog()
	{
		// Collects the deletable part of the selection: the user needs delete permission, file
		// ownership, or box ownership or management, and the file must be unlocked or locked by
		// the user. The title states how many will go and warns when some were left out; e.g.
		// three selected with one locked by someone else gives a title for 2 items plus the
		// notice.
		ArrayList<FileDTO> toBeDeletedFiles = new ArrayList<>();
		int count = 0;

		for (FileDTO file: multiChoiceListener.selected)
		{
			if ((box.getPermission() != null && box.getPermission().isFileD()) || file.isOwn() || BoxFlags.isOwner(box.getFlag()) || BoxFlags.isManager(box.getFlag()))
			{
				if (file.getLock() == null || (file.getLock() != null && file.getLock().isSelf()))
				{
					count++;
					toBeDeletedFiles.add(file);
				}
			}
		}
		String notice = "";
		if(count < multiChoiceListener.selected.size())
			notice = " "+getString(R.string.info_not_all_items_can_be_deleted);
		// Plural text only for more than one item; zero and one use the singular.
		String s = getString(count > 1 ? R.string.act_title_items : R.string.commons_item);
		String title = getString(R.string.commons_delete) + " "+ count +" " + s +" ?" + notice;
		String message = getString(R.string.dialog_msg_sync_warning);
		new AlertDialog.Builder(context,R.style.AlertDialogTheme)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(getString(R.string.commons_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// With nothing deletable, OK only resets the selection.
						if (toBeDeletedFiles.size() > 0)
						{
							deleteItems(toBeDeletedFiles);
						}
						filesListAdapter.clearSlection();
						llActionMode.setVisibility(View.GONE);
						setFabFileOprationsPermission();
						multiChoiceListener.selected.clear();
					}
				})
				.setNegativeButton(getString(R.string.commons_cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(multiChoiceListener != null)
						{
							filesListAdapter.clearSlection();
							llActionMode.setVisibility(View.GONE);
							setFabFileOprationsPermission();
							multiChoiceListener.selected.clear();
						}
						tvCancel.performClick();
						dialog.dismiss();
					}
				}).show();
	}

	public void showFolderRenameDialog(FileDTO fileDTO)
	{
		// Opens the rename dialog through MainActivity's fragment manager with the item in its
		// "FILE" argument.
		FragmentTransaction ft = MainActivity.frgManager.beginTransaction();
		FolderRenameDialog dialog = new FolderRenameDialog();
		Bundle bundle = new Bundle();
		bundle.putSerializable("FILE",fileDTO);
		dialog.setArguments(bundle);
		dialog.show(ft, "Folder_Rename_Dialog");
    }

    public void renameFolder(final FileDTO fileDTO, final String name, String fileId){
		// Renames a file or folder by id in this box. A reply that is not successful, or a failed
		// call, shows the failure snackbar; success shows the folder or file message and reloads.
		String boxID = null;
		if(box != null)
		{
			boxID = box.getId();
		}
		IdgardServices.getIdgardServices(context).renameFolder(context,boxID,fileId,name).enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				if(response == null || !response.isSuccessful()){
					AppUtils.showSnack(context, R.string.toast_operation_failed, true);
					return;
				}
				if(fileDTO.isFolder()) {
					AppUtils.showSnack(context, R.string.folder_rename, false);
				} else {
					AppUtils.showSnack(context, R.string.file_rename, false);
				}
				getFilesList();
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				AppUtils.showSnack(context, R.string.toast_operation_failed, true);
			}
		});
	}

	public void registerEditUploadFileReceiver()
	{
		// Creates a fresh receiver for the re-upload of one edited file. On success it releases
		// the lock taken for the upload, drops the file from the edit-upload list, refreshes its
		// row and clears temp files; on failure it only releases that lock. After its first
		// broadcast of either kind it unregisters itself.
		editAndUploadReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals(FileUploaderService.ACTION_UPLOAD_SUCESS))
				{
					AppUtils.showSnack(context, R.string.toast_upload_success, false);
					if(curIsLockAfterUpload)
						IdgardServices.getIdgardServices(context).lockFile(context,getBoxID(), curUploadfileDTO.getNodeId(), false).enqueue(new Callback<ResponseBody>()
						{
							@Override
							public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
							{
								updateSingleView(curUploadFilePosition);
							}

							@Override
							public void onFailure(Call<ResponseBody> call, Throwable t)
							{

							}
						});
					BoxDataManager.getInstance(context).removeFileFromEditUpload(curUploadfileDTO);
					updateSingleView(curUploadFilePosition);
					FileHandler.getInstance().deleteTempFiles(context);
				}
				else if(intent.getAction().equals(FileUploaderService.ACTION_UPLOAD_FAILED))
				{
					AppUtils.showSnack(context, R.string.toast_upload_failed, true);
					if(curIsLockAfterUpload)
						IdgardServices.getIdgardServices(context).lockFile(context,getBoxID(), curUploadfileDTO.getNodeId(), false).enqueue(new Callback<ResponseBody>()
						{
							@Override
							public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
							{

							}

							@Override
							public void onFailure(Call<ResponseBody> call, Throwable t)
							{

							}
						});
				}
				unregisterEditUploadReceiver();
			}
		};
		// One receiver object under two filters; a single unregisterReceiver call removes both
		// registrations.
		context.registerReceiver(editAndUploadReceiver, new IntentFilter(FileUploaderService.ACTION_UPLOAD_SUCESS));
		context.registerReceiver(editAndUploadReceiver, new IntentFilter(FileUploaderService.ACTION_UPLOAD_FAILED));
	}

	public void unregisterEditUploadReceiver()
	{
		// A second unregister throws IllegalArgumentException, which is caught; the field keeps
		// the old receiver.
		if (editAndUploadReceiver != null)
		{
			try
			{
				context.unregisterReceiver(editAndUploadReceiver);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * One receiver at a time: each uploadFile call replaces the earlier one. It stays registered
	 * while files are queued, and is released at destroy.
	 */
	public void registerUploadFileReceiver()
	{
		// The earlier receiver is dropped first, since each call creates a new object and only one
		// should listen.
		unregisterUploadFileReceiver();
		uploadFileReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Each finished upload, success or failure, updates the progress button; success
				// also reloads the list.
				if (intent.getAction().equals(FileUploaderService.ACTION_UPLOAD_SUCESS))
				{
					AppUtils.showSnack(getActivity(), R.string.toast_upload_success, false);
					getFilesList();

				}
				else if(intent.getAction().equals(FileUploaderService.ACTION_UPLOAD_FAILED))
				{

					AppUtils.showSnack(getActivity(), R.string.toast_upload_failed, true);
				}
				checkForUploadActivityButton();
				// The queue is served before the broadcast: while files are still queued, the
				// receiver stays for them.
				try
				{
					// A queue that cannot be read falls through to the unregister below.
					if (UploadFileDataManager.getInstance(context).getUploadFiles().size() > 0)
						return;
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				unregisterUploadFileReceiver();
			}
		};

		context.registerReceiver(uploadFileReceiver, new IntentFilter(FileUploaderService.ACTION_UPLOAD_SUCESS));
		context.registerReceiver(uploadFileReceiver, new IntentFilter(FileUploaderService.ACTION_UPLOAD_FAILED));
	}

	public void unregisterUploadFileReceiver()
	{
		// The field is not cleared, so a later call tries again and its exception is caught.
		// Without a context nothing is done.
		if (uploadFileReceiver != null)
		{
			if (context != null)
			{
				try
				{
					context.unregisterReceiver(uploadFileReceiver);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	public void onUploadAgainClick(FileDTO file, int listPosition)
	{
		// Re-uploads a locally edited file; the receiver is registered before anything starts so
		// no broadcast is missed. A file that is already locked is uploaded with no unlock
		// afterwards. An unlocked file is refused when the box denies upload; otherwise it is
		// locked first and uploaded with unlock-after when the lock call got a reply, or without
		// it when the call failed.
		registerEditUploadFileReceiver();
		if(file.getLock() != null)
		{
			if(file.getLock().isSelf())
			{
				lockAndUploadFile(file, listPosition, false);
			}
			else
			{
				lockAndUploadFile(file, listPosition, false);
			}
		}
		else
		{
			if(box.getPermission() != null && !box.getPermission().isFileW() )
			{
				AppUtils.showSnack(context, R.string.toast_upload_failed, true);
				unregisterEditUploadReceiver();
				return;
			}
			IdgardServices.getIdgardServices(context).lockFile(context,getBoxID(), file.getNodeId(), true).enqueue(new Callback<ResponseBody>()
			{
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
				{
					lockAndUploadFile(file, listPosition, true);
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t)
				{
					lockAndUploadFile(file, listPosition, false);
				}
			});
		}
	}

	private void lockAndUploadFile(FileDTO fileDTO, int listPosition, boolean isLockAfterUpload)
	{
		// Remembers the upload for editAndUploadReceiver, then looks for the local copy at
		// download folder, offline path and generated name.
		curUploadfileDTO = fileDTO;
		curUploadFilePosition = listPosition;
		curIsLockAfterUpload = isLockAfterUpload;

		String offlineFilePath = FileHandler.getInstance().getDownloadFolder(FileHandler.getInstance().getStorageOptionPref(context), context).getAbsolutePath() + File.separator + box.getOfflineFilePath() + File.separator + FileHandler.getInstance().generateFileName(fileDTO);
		File curFile = new File(offlineFilePath);
		File tempFolder = FileHandler.getInstance().getTempFolder(context, FileHandler.getInstance().getStorageOptionPref(context));
		// A missing copy shows an error, releases the lock, drops the file from the edit-upload
		// list and refreshes its row; nothing is uploaded.
		if(!curFile.exists())
		{
			AppUtils.showSnack(context, R.string.err_file_not_found, true);
			IdgardServices.getIdgardServices(context).lockFile(context,curUploadfileDTO.getBoxId(),curUploadfileDTO.getNodeId(),false).enqueue(new Callback<ResponseBody>()
			{
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
				{

				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t)
				{

				}
			});
			BoxDataManager.getInstance(context).removeFileFromEditUpload(fileDTO);
			updateSingleView(listPosition);
			return;
		}

		// The local copy is moved into the temp folder under the file's display name, so the
		// upload carries the original name; it keeps the file's own data room option. If the
		// rename fails, nothing is uploaded and the cur* fields stay set.
		if(curFile.renameTo(new File(tempFolder, fileDTO.getName())))
		{
			// The option comes from the file's data room stat, e.g. "watermark" is upper-cased to
			// WATERMARK and sent as its value; no stat means NONE. The path points at the display
			// name the copy was renamed to in the temp folder.
			uploadFile(tempFolder.getAbsolutePath() + "/" + fileDTO.getName(), getBoxID(), getID(), fileDTO.getDrStat() != null ? FileOption.valueOf(fileDTO.getDrStat().getOption().toUpperCase()).value : FileOption.NONE.value);
		}
	}

	private void updateSingleView(int adapterPosition)
	{
		// Clears the edited mark at the same index in the full and the filtered list, then redraws
		// all rows.
		filesList.get(adapterPosition).setEditedFile(false);
		filesListAdapter.filteredFiles.get(adapterPosition).setEditedFile(false);
		filesListAdapter.notifyDataSetChanged();
	}

	public void uploadFile(String path, String box_id, String box_parent_id, int documentOption)
	{
		// Uploads one path. Files over 5,000,000,000 bytes are refused, File.length counting
		// bytes. Offline or without network the file is queued in BoxDataManager instead;
		// otherwise it is added to the stored upload queue and FileUploaderService is started.
		File file = new File(path);

		if (file.length() > 5000000000L)
		{
			AppUtils.showSnack(context, R.string.toast_upload_limit_exceed, true);
			return;
		}

		if (MainActivity.isOfflineMode || !AppUtils.isOnline(context))
		{
			saveFileToOfflineUpload(path, box_id, box_parent_id, documentOption);
		}
		else
		{
			LogUtils.LOGI(getClass().getName(), getString(R.string.commons_uploading));
			ArrayList<String> fileList = new ArrayList<>();
			fileList.add(path);

			ArrayList<UploadFileDTO> uploadingFiles = new ArrayList<>();
			UploadFileDTO uploadFileDTO = new UploadFileDTO();
			uploadFileDTO.setPath(path);
			uploadFileDTO.setName(file.getName());
			uploadFileDTO.setBoxid(box_id);
			uploadFileDTO.setParentid(box_parent_id);
			uploadFileDTO.setUploadOption(documentOption);
			uploadingFiles.add(uploadFileDTO);

			// Registered before the queue is written and the service started, so the result
			// broadcast cannot come first.
			registerUploadFileReceiver();
			Intent i = new Intent(context, FileUploaderService.class);

			try
			{
				for (UploadFileDTO uploadFile : uploadingFiles)
				{
					UploadFileDataManager.getInstance(context).addToUploadFile(uploadFile);
				}

				// startService returns null when the service cannot be found; the code then tries
				// once more with the foreground-start action on the same intent.
				ComponentName componentName = context.startService(i);
				if (componentName == null)
				{
					i.setAction("de.idgard.android.boxes.service.action_start_foreground");
					context.startService(i);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			checkForUploadActivityButton();
			AppUtils.showSnack(context,R.string.commons_uploading,false);
			dataroomOptionApplyAll = false;
		}
	}

	public void uploadFile(List<String> files, String box_id, String box_parent_id, FileUploadListener uploadFileListener, int documentOption)
	{
		// Uploads a batch with one option that applies only to PDFs; other files get NONE.
		// Example: WATERMARK with [a.pdf, b.jpg] sends a.pdf with WATERMARK and b.jpg with NONE.
		// Above Android 10 the paths are content URI strings, so names and extensions come from
		// the display name.
		int defaultDocumentOption = FileOption.NONE.value;
		if (MainActivity.isOfflineMode || !AppUtils.isOnline(context))
		{
			for (String path : files) {
				File file = new File(path);
				String fileExtensionFromFileName = null;
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
					fileExtensionFromFileName = FileExtensions.getFileExtensionFromFileName(file.getName());
				}else {
					fileExtensionFromFileName = FileExtensions.getFileExtensionFromFileName(FileExtensions.getDisplayFileName(context,Uri.parse(path)));
				}
				int option = defaultDocumentOption;
				if (fileExtensionFromFileName != null) {
					if (fileExtensionFromFileName.equalsIgnoreCase(FileExtensions.PDF.getExtension())) {
						option = documentOption;
					}
				}
				// Files of 5,000,000,000 bytes or more are skipped here without a message. For a
				// content URI string, new File(path).length() is 0, so such entries always pass.
				if(file.length() < 5000000000L)
					saveFileToOfflineUpload(path, box_id, box_parent_id, option);
			}
		}
		else // online
		{
			Iterator<String> iterator = files.iterator();
			while (iterator.hasNext()) {
				String path = iterator.next();
				// Size comes from the file system first; 0, as for a content URI string or an
				// empty file, triggers a lookup of the SIZE column through the content resolver.
				// Oversized entries are removed with a snackbar each; iterator.remove needs a
				// modifiable list, which startFileUploadQueue supplies.
				long fileSize = new File(path).length();
				if(fileSize == 0){
					Uri uri = Uri.parse(path);
					Cursor returnCursor = context.getContentResolver().
							query(uri, null, null, null, null);
					if (returnCursor != null) {
						returnCursor.moveToFirst();
						int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
						if(sizeIndex >= 0){
							fileSize = returnCursor.getLong(sizeIndex);
						}
						returnCursor.close();
					}
				}
				if (fileSize > 5000000000L) {
					AppUtils.showSnack(context, R.string.toast_upload_limit_exceed, true);
					iterator.remove();
				}
			}

			try {
				ArrayList<UploadFileDTO> uploadingFiles = new ArrayList<>();
				for (String path : files) {
					File file = new File(path);
					String fileExtensionFromFileName;
					String fileName;
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
						fileExtensionFromFileName = FileExtensions.getFileExtensionFromFileName(file.getName());
						fileName = file.getName();
					}else {
						fileExtensionFromFileName = FileExtensions.getFileExtensionFromFileName(FileExtensions.getDisplayFileName(context,Uri.parse(path)));
						fileName = FileExtensions.getDisplayFileName(context,Uri.parse(path));
					}
					int option = defaultDocumentOption;
					if (fileExtensionFromFileName != null) {
						if (fileExtensionFromFileName.equalsIgnoreCase(FileExtensions.PDF.getExtension())) {
							option = documentOption;
						}
					}

					// Each entry starts with UPLOADING status and the current time.
					UploadFileDTO uploadFileDTO = new UploadFileDTO(fileName, path, UploadFileStatus.UPLOADING.toString(), System.currentTimeMillis(), null, box_id, box_parent_id, option);
					uploadingFiles.add(uploadFileDTO);
				}

				// Registered before the queue is written and the service started, so no result
				// broadcast is missed.
				registerUploadFileReceiver();
				Intent i = new Intent(context, FileUploaderService.class);

				try
				{
					for (UploadFileDTO uploadFile : uploadingFiles)
					{
						UploadFileDataManager.getInstance(context).addToUploadFile(uploadFile);
					}

					ComponentName componentName = context.startService(i);
					if (componentName == null)
					{
						i.setAction("de.idgard.android.boxes.service.action_start_foreground");
						context.startService(i);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				checkForUploadActivityButton();
				AppUtils.showSnack(context,R.string.commons_uploading,false);
				dataroomOptionApplyAll = false;
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.LOGE(getClass().getName(), "Uploading failed");
				try {
					AppUtils.showSnack(context, R.string.toast_upload_failed, true);
				} catch (Exception ex) {

				}
			}
		}
	}

	private void saveFileToOfflineUpload(String path, String box_id, String box_parent_id, int option)
	{
		// Queues one file for later upload at this level. The placeholder uses the parent id as
		// node id, the waiting-to-upload caption as creator and the option as data room stat; its
		// conversion is set to "SUCCESS", which lets onClickListItem open a queued read-only file
		// in the document viewer. With caching on, the list is redrawn from the cache.
		File file = new File(path);
		FileDTO fileDTO = new FileDTO();

		fileDTO.setBoxId(box_id);
		fileDTO.setNodeId(box_parent_id);
		fileDTO.setPath(path);
		fileDTO.setTs(System.currentTimeMillis());
		fileDTO.setSize(file.length());
		fileDTO.setCreator(getString(R.string.cap_waiting_to_upload));
		fileDTO.setHasRead(true);
		fileDTO.setName(file.getName());
		fileDTO.setOwn(true);

		DataRoomStat dataRoomStat = new DataRoomStat();
		if(option == FileOption.WATERMARK.value) {
			dataRoomStat.setOption(FileOption.WATERMARK.toString());
		}else if(option == FileOption.READONLY.value) {
			dataRoomStat.setOption(FileOption.READONLY.toString());
		}else {
			dataRoomStat.setOption(FileOption.NONE.toString());
		}
		dataRoomStat.setConvert("SUCCESS");
		fileDTO.setDrStat(dataRoomStat);

		BoxDataManager.getInstance(context).addFileToOfflineUpload(box_parent_id, fileDTO);
		if(AppUtils.isCaching(context))
		{
			String cacheKey = getFolderID() != null ? this.fileDTO.getNodeId() : box.getId();
			String content = BoxDataManager.getInstance(context).getFileJson(cacheKey);
			pushDataTuUI(content);
		}
	}

	private void setFilePathtoBoxSummary(BoxSummary boxSummary, FileDTO fileDTO, boolean isPop)
	{
		// Pushes or pops a folder segment on the shared box offline path. Pushing folder F onto an
		// empty path builds the absolute form of boxId/F; onto a set path it appends F. Popping
		// takes the parent, e.g. .../B/F1/F2 becomes .../B/F1. A null fileDTO with pop also takes
		// the parent; a non-folder item changes nothing.
		if(fileDTO != null && fileDTO.isFolder())
		{
			if(!TextUtils.isEmpty(boxSummary.getOfflineFilePath()))
			{
				if(isPop)
				{
					File file = new File(boxSummary.getOfflineFilePath());
					boxSummary.setOfflineFilePath(file.getParent());
				}
				else
				{
					File file = new File(boxSummary.getOfflineFilePath(), fileDTO.getNodeId());
					boxSummary.setOfflineFilePath(file.getAbsolutePath());
				}
			}
			else
			{
				File file = new File(boxSummary.getId(), fileDTO.getNodeId());
				boxSummary.setOfflineFilePath(file.getAbsolutePath());
			}
			LogUtils.LOGE("FILE PATH", "" + boxSummary.getOfflineFilePath());
		}
		if (fileDTO == null && isPop)
		{
			try
			{
				File file = new File(boxSummary.getOfflineFilePath());
				boxSummary.setOfflineFilePath(file.getParent());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClickListItem(int pos,  BoxSummary box, FileDTO fileDTO)
	{
		// Handles a tap on a row. While a selection exists, taps toggle selection for items the
		// user may delete, owns or manages; otherwise the item opens: folders as a new fragment,
		// notes in the message viewer, read-only data room files in the document viewer, other
		// files from local storage or through a download.
		final DataRoomStat dataRoomStat = fileDTO.getDrStat();

		// The item is stamped with the box id and with the current level's id, or its own node id
		// when no content is parsed yet, before anything else reads it.
		fileDTO.setBoxId(box.getId());
		fileDTO.setId(boxContentDTO != null ? boxContentDTO.getId() : fileDTO.getNodeId());
		final PermissionEntity permission = box.getPermission();
		// Under offline authorization a file opens only when the whole folder chain above it is
		// available offline.
		if(AppUtils.isOfflineAuthorized && fileDTO != null  && !fileDTO.isFolder() ){
			if(!AppUtils.isFolderParentHierarchyOffline(context, box.getId(), box.getOfflineFilePath())) {
				AppUtils.showSnack(context, R.string.commons_offline, false);
				return;
			}
		}


		// The tap listener is detached while the tap is handled and attached again on every exit
		// below, so a second tap in between is ignored.
		filesListAdapter.setItemTapListener(null);
		if(multiChoiceListener != null && multiChoiceListener.selected.size() > 0)
		{
			if ((permission != null && permission.isFileD()) || fileDTO.isOwn() || BoxFlags.isOwner(box.getFlag()) || BoxFlags.isManager(box.getFlag()))
			{
				fileDTO.setSelected(!fileDTO.isSelected());
				multiChoiceListener.onItemSelected(fileDTO, fileDTO.isSelected());
				filesListAdapter.notifyItemChanged(pos);
			}
		}
		else
		{
			searchView.setIconified(true);
			searchView.setIconified(true);
			if (fileDTO.isFolder())
			{
				// A folder opens when online or when a cached copy of its content exists;
				// otherwise the tap is ignored. The folder's own offline mark sets isParentOffline
				// for the new fragment.
				if(AppUtils.isOnline(context) || !TextUtils.isEmpty(BoxDataManager.getInstance(context).getFileJson(fileDTO.getNodeId())))
				{
					if(AppUtils.isAvailableOffline(context, fileDTO.getNodeId()))
					{
						isParentOffline = true;
					}
					else
					{
						isParentOffline = false;
					}
					// The folder's node id is pushed onto the shared box's offline path only when it
					// opens. onBackPressed pops it again.
					setFilePathtoBoxSummary(box, fileDTO, false);
					// The new level replaces files_container under tag "BOX" and joins the back
					// stack, so back returns here.
					FragmentTransaction fragmentTransaction =  MainActivity.frgManager.beginTransaction();
					fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in,
							android.R.anim.fade_out);
					fragmentTransaction.replace(R.id.files_container, FileFragment.newInstance(box, fileDTO, isParentOffline), "BOX")
							.addToBackStack("BOX")
							.commit();
				}
				else
				{
					filesListAdapter.setItemTapListener(this);
					return;
				}
			}
			else if (fileDTO.isNote())
			{
				// Notes open when online or cached; each opened note is recorded as recent with
				// the current offline path.
				if(AppUtils.isOnline(context) || !TextUtils.isEmpty(BoxDataManager.getInstance(context).getNoteJson(fileDTO.getNodeId())))
				{
					if (!fileDTO.isHasRead())
					{
						fileDTO.setHasRead(true);
					}

					try
					{
						fileDTO.setLocalPath(box.getOfflineFilePath());
						RecentFileDataManager.getInstance(context).addToRecentFile(fileDTO);
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					Intent intent = new Intent(context, ViewMessageActivity.class);
					intent.putExtra("extrafile", fileDTO);
					intent.putExtra("extrabox", box);
					startActivity(intent);
				}
				else
				{
					filesListAdapter.setItemTapListener(this);
					return;
				}
			}
			else
			{
				if (!fileDTO.isHasRead())
				{
					fileDTO.setHasRead(true);
				}
				// Read-only data room files never download; they open in the viewer only after a
				// successful server conversion, otherwise an error snackbar appears.
				if (dataRoomStat != null && dataRoomStat.getOption().equalsIgnoreCase(FileOption.READONLY.toString()) ) {

					if(!TextUtils.isEmpty(dataRoomStat.getConvert()) && dataRoomStat.getConvert().equalsIgnoreCase("SUCCESS")){
						try
						{
							fileDTO.setLocalPath(box.getOfflineFilePath());
							RecentFileDataManager.getInstance(context).addToRecentFile(fileDTO);
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
						Intent intent = new Intent(context, DocViewerActivity.class);
						intent.putExtra("extrafile", fileDTO);
						startActivity(intent);
					}else {
						AppUtils.showSnack(context,R.string.toast_conversion_error,true);
					}
				} else {
						// MainActivity shows a local copy when one is available; only when it is
						// not, and offline mode is off, does the download path run. The arguments
						// are parked in the tmp_ fields with tag 0 so a storage grant can resume
						// it.
						if(!((MainActivity)context).viewFileIfAvailableOffline(context,fileDTO,box.getOfflineFilePath()) && !MainActivity.isOfflineMode)
						{
							PERMISSION_TAG = 0;
							tmp_pos = pos;
							tmp_box = box;
							tmp_fileDTO = fileDTO;

							// Storage option 0 on Android 6 and up needs write permission first; a
							// file locked by someone else is confirmed with the lock author's name
							// before downloading.
							if (FileHandler.getInstance().getStorageOptionPref(context) == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
									&& ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							{
								checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
							}
							else if(fileDTO.getLock() != null && !fileDTO.getLock().isSelf()){
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(context,R.style.AlertDialogTheme);
								alertDialog.setMessage(String.format(getString(R.string.dialog_msg_checkout),fileDTO.getLock().getAuthor()));
								alertDialog.setPositiveButton(R.string.commons_ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialogInterface, int i)
									{
										boolean isShowHint = AppPref.get(context).getBooleanPreference(context.getString(R.string.key_show_download_hint),true);
										if(isShowHint)
											showDownloadHint(pos, box, fileDTO);
										else
											downloadOrViewFile(pos, box, fileDTO);
									}
								});

								alertDialog.setNegativeButton(R.string.commons_cancel, null);
								AlertDialog alertDialogObject = alertDialog.create();
								alertDialogObject.show();
							} else{
								boolean isShowHint = AppPref.get(context).getBooleanPreference(context.getString(R.string.key_show_download_hint),true);
								if(isShowHint)
									showDownloadHint(pos, box, fileDTO);
								else
									downloadOrViewFile(pos, box, fileDTO);
							}
						}
				}
			}
		}
		filesListAdapter.setItemTapListener(this);
	}

	private void markAsRead(final FileDTO fileDTO,boolean markRead)
	{
		((MainActivity) context).showProgressDialog(R.string.please_wait);
		// Marks read or unread. With a file, one server call for its node id; on reply the list
		// reloads and the progress dialog closes. Without one, the selection is copied into a
		// Stack and passed to MarkFileUtils, and completion reloads, closes the dialog and resets
		// the selection.
		if(fileDTO == null)
		{
			if(multiChoiceListener != null && multiChoiceListener.selected.size() > 0)
			{
			    Stack<FileDTO> selected = new Stack<>();
			    selected.addAll(multiChoiceListener.selected);
        		MarkFileUtils.markFileRead(context, box.getId(), selected, markRead, new MarkFileUtils.MarkallFileListener()
				{
					@Override
					public void onComplete()
					{
						getFilesList();
						((MainActivity)context).dismissProgressDialog();
						tvCancel.performClick();
					}

					@Override
					public void onSingleFileComplete(FileDTO file)
					{

					}
				});
			}

		}
		else
		{
			IdgardServices.getIdgardServices(context).markAll(context, box.getId(), fileDTO.getNodeId(), markRead).enqueue(new Callback<ResponseBody>()
			{
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
				{
					getFilesList();
					((MainActivity)context).dismissProgressDialog();
					// An error status fails as onFailure does.
					if (!response.isSuccessful())
						AppUtils.showSnack(context, getString(R.string.toast_operation_failed), true);
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t)
				{
					((MainActivity)context).dismissProgressDialog();
					AppUtils.showSnack(context, getString(R.string.toast_operation_failed), true);
				}
			});
		}
	}

	private void lockFile(FileDTO file, boolean shouldLock)
	{
		// Locks or unlocks one file; any reply reloads the list so the lock state follows the
		// server, and a failed call shows the lock error.
		IdgardServices.getIdgardServices(context).lockFile(context, box.getId(), file.getNodeId(), shouldLock).enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				getFilesList();
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				AppUtils.showSnack(context, getString(R.string.err_file_lock_failed), true);
			}
		});
	}

	/**
	 * Pending arguments of an action waiting for a storage permission grant, read by
	 * onRequestPermissionsResult.
	 */
	BoxSummary tmp_box;
	FileDTO tmp_fileDTO;
	int tmp_pos;

	private void downloadOrViewFile(int pos, BoxSummary box, FileDTO fileDTO)
	{
		// Opens the download progress dialog with the file, its box and this fragment's box
		// offline path as the target folder; under offline authorization only a snackbar appears.
		if(!AppUtils.isOfflineAuthorized) {
			fileDTO.setBoxId(box.getId());
			Bundle args = new Bundle();
			args.putSerializable("extrafile", fileDTO);
			args.putSerializable("extrabox", box);
			args.putString("DOWNLOAD_PATH", this.box.getOfflineFilePath());
			DownloadProgressDialogFrg dialogFragment = new DownloadProgressDialogFrg();
			dialogFragment.setArguments(args);
			dialogFragment.show(getFragmentManager(), "Download Progress Dialog");
		}else{
			AppUtils.showSnack(context,getString(R.string.commons_offline),false);
		}
	}

}
