/*
 * Shows the signed-in user's boxes as a list, manages them from the options menu and a per-box
 * bottom menu, and opens a box in a FileFragment when tapped. getFilesList first fills the shared
 * filesList from the cached box JSON, then replaces it with the server response. Every list change
 * goes through performSorting, using the saved sort preference and the direction flags, before the
 * adapter is notified. The adapter holds both the full list and a filtered copy for search, and
 * sort, delete and search update it. onAttach must run first because most code casts the stored
 * context to the host activity, and onStart registers a sync broadcast receiver that onStop
 * unregisters.
 */
package de.zalritro.idgard.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.BaseActivity;
import de.zalritro.idgard.activity.CreateBoxActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.SettingsActivity;
import de.zalritro.idgard.adapter.BoxAdapter;
import de.zalritro.idgard.dto.BoxMetaData;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.MenuDTO;
import de.zalritro.idgard.dto.SyncProgressDTO;
import de.zalritro.idgard.listeners.OnMenuItemTapped;
import de.zalritro.idgard.parsingutils.IdgardPermissionUtils;
import de.zalritro.idgard.parsingutils.IdgardPrasingUtil;
import de.zalritro.idgard.preference.UserPreference;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.BoxSortCategoryTypes;
import de.zalritro.idgard.utils.FileHandler;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.utils.MenuUtils;
import de.zalritro.idgard.utils.SortHelper;
import de.zalritro.idgard.view.BottomMenu;
import de.zalritro.idgard.view.EmptyView;
import de.zalritro.idgard.view.RecyclerSpaceItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static de.zalritro.idgard.utils.BoxSortCategoryTypes.SORT_BOX_TYPE;
import static de.zalritro.idgard.utils.BoxSortCategoryTypes.SORT_CREATE_DATE;
import static de.zalritro.idgard.utils.BoxSortCategoryTypes.SORT_NAME;
import static de.zalritro.idgard.utils.BoxSortCategoryTypes.SORT_OWNER;

/**
 * Class: BoxFragment - holding all the boxes and their contents
 */
public class BoxFragment extends Fragment implements onItemTapped, SearchView.OnQueryTextListener {

    /**
     * Backing list passed to BoxAdapter in onCreateView and again through setFileList, so clearing
     * or refilling it here changes what the adapter shows once it is notified.
     */
    private ArrayList<BoxSummary> filesList = new ArrayList<>();

    private BoxAdapter filesListAdapter;

    private SwipeRefreshLayout srlPulltoRefresh;

    private RecyclerView rcvFiles;

    private EmptyView emptyView;

    private FloatingActionButton fabCreateBox;

    private Context context;

    private SearchView searchView;

    private Menu menu;

    /**
     * Box waiting for the storage permission result; onRequestPermissionsResult makes this box
     * available offline once WRITE_EXTERNAL_STORAGE is granted.
     */
    private BoxSummary boxOffline;
    /**
     * * sort a to z flag and value
     */
    private boolean isAtoZ = true;


    /**
     * Like isAtoZ, each flag holds the direction the next tap on its sort item will use, and is
     * flipped after that sort; switching to another sort item sets the other three flags to false.
     */
    private boolean isCreatedOld = true;

    private boolean isOwnerAtoZ = true;

    private boolean isBoxCtoO = true;

    /**
     * Created once and reused, so the instance registered in onStart is the same one that onStop
     * unregisters.
     */
    private SyncReceiver syncRececiver;

    /**
     * The stored context is later cast to MainActivity, BaseActivity or AppCompatActivity, so the
     * host activity must be of those types.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static BoxFragment newInstance() {
        BoxFragment fragment = new BoxFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onCreateView has already built filesListAdapter and emptyView by this point in the fragment
     * lifecycle, which getFilesList needs. The list therefore reloads each time the fragment
     * becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        getFilesList();

        // These two action strings must match the ones SyncReceiver compares against, otherwise
        // its branches never fire.
        IntentFilter filter = new IntentFilter("de.idgard.android.boxes.action.sync_complete");
        filter.addAction("de.idgard.android.boxes.action.sync_progress");

        if (syncRececiver == null) {
            syncRececiver = new SyncReceiver();
        }
        context.registerReceiver(syncRececiver, filter);
    }

    /**
     * Reads the saved sort category and sets only the matching direction flag back to true,
     * falling back to isAtoZ for any other value; the other flags keep their values.
     */
    private void setSortFlags() {
        BoxSortCategoryTypes sortCategoryType = BoxSortCategoryTypes.
                getValue(AppPref.get(context).getStringPreference
                        (getString(R.string.key_box_sort), ""));

        if (sortCategoryType == SORT_BOX_TYPE) {
            isBoxCtoO = true;
        } else if (sortCategoryType == SORT_CREATE_DATE) {
            isCreatedOld = true;
        } else if (sortCategoryType == SORT_OWNER) {
            isOwnerAtoZ = true;
        } else {
            isAtoZ = true;
        }
    }

    /**
     * Re-applies the last menu sort: the menu handler flips a flag right after sorting with it, so
     * passing the negated flag repeats the direction last used. Example: isAtoZ true, tapping name
     * sorts with true and sets it false; a later refresh here passes !false = true, the same
     * order.
     */
    private void performSorting() {
        try {
            BoxSortCategoryTypes prefSort = BoxSortCategoryTypes.
                    getValue(AppPref.get(context).getStringPreference
                            (getString(R.string.key_box_sort), ""));
            if (prefSort == SORT_BOX_TYPE) {
                SortHelper.sortBoxes(false, filesList, prefSort, !isBoxCtoO);
            } else if (prefSort == SORT_CREATE_DATE) {
                SortHelper.sortBoxes(false, filesList, prefSort, !isCreatedOld);
            } else if (prefSort == SORT_OWNER) {
                SortHelper.sortBoxes(false, filesList, prefSort, !isOwnerAtoZ);
            } else {
                SortHelper.sortBoxes(false, filesList, prefSort, !isAtoZ);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boxes, container, false);
        emptyView = view.findViewById(R.id.cust_empty_view);
        srlPulltoRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // Placeholder until getFilesList fills the list and replaces it with the list or an
        // empty-state message.
        emptyView.showEmptyView(getString(R.string.please_wait));
        rcvFiles = view.findViewById(R.id.rcv_files);
        fabCreateBox = view.findViewById(R.id.fab_create_box);
        // The adapter gets filesList itself and this fragment as its tap listener, so
        // onClickListItem and onPrepareBottomSheet receive the taps.
        filesListAdapter = new BoxAdapter(getActivity(), false, filesList, this);
        rcvFiles.setAdapter(filesListAdapter);
        registerForContextMenu(rcvFiles);
        RecyclerSpaceItemDecoration spaceItemDecoration = new RecyclerSpaceItemDecoration(context);
        rcvFiles.addItemDecoration(spaceItemDecoration);
        // Shows or hides the create-box button from the user's create-box permission before any
        // click is possible.
        setFabBoxOprationsPermission();
        fabCreateBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline-authorized sessions cannot create boxes; a snackbar explains and no
                // activity starts.
                if (AppUtils.isOfflineAuthorized) {
                    AppUtils.showSnack(context, getString(R.string.commons_offline), false);
                    return;
                }
                Intent intent = new Intent(context, CreateBoxActivity.class);
                startActivity(intent);
            }
        });
        srlPulltoRefresh.setColorSchemeResources(R.color.colorPrimary);
        srlPulltoRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh runs the same cache-then-network load; the spinner is stopped in
                // that request's callbacks or in setEmptyView.
                getFilesList();
            }
        });

        // A VIEW intent carrying data is treated as a shared-box link; viewShareBox clears it so a
        // later onCreateView does not open it again.
        Intent intent = ((AppCompatActivity) context).getIntent();

        if (!TextUtils.isEmpty(intent.getDataString()) && !TextUtils.isEmpty(intent.getAction())
                && intent.getAction().equals(Intent.ACTION_VIEW)) {
            viewShareBox(intent.getDataString());
        }

        return view;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Saved so refreshPreference can later re-run this method without a menu argument.
        this.menu = menu;
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        ImageView searchViewIcon = searchView.findViewById(R.id.search_button);
        // Replaces the collapsed search view's button image with the app's own search icon.
        searchViewIcon.setImageResource(R.drawable.ic_action_search);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu before inflating, so this fragment's items are not
        // added a second time.
        menu.clear();

        inflater.inflate(R.menu.menu_box_fragment, menu);
        try {
            // The search view reference is kept for collapsing later in onClickListItem,
            // onQueryTextSubmit and resetSearch.
            searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setOnQueryTextListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each sort item resets the other three flags to false, sorts with its own flag, saves its
        // category and flips its flag. Example: after a name sort, tapping date sorts with
        // isCreatedOld false and then sets it true, so the next date tap reverses the order.
        if (item.getItemId() == R.id.item_sort_box_type) {
            isOwnerAtoZ = false;
            isCreatedOld = false;
            isAtoZ = false;
            LogUtils.LOGE(getClass().getName(), "reverse:" + isBoxCtoO);
            // Both the full and the filtered adapter lists are sorted, so an active search result
            // keeps the new order too.
            SortHelper.sortBoxes(false, filesListAdapter.list, SORT_BOX_TYPE, isBoxCtoO);
            SortHelper.sortBoxes(false, filesListAdapter.filteredBoxes, SORT_BOX_TYPE, isBoxCtoO);
            // Saving the category lets performSorting apply the same sort after the next reload.
            AppPref.get(context).savePreference(getString(R.string.key_box_sort), SORT_BOX_TYPE.getType());
            isBoxCtoO = !isBoxCtoO;

            filesListAdapter.notifyDataSetChanged();

            return true;
        }

        if (item.getItemId() == R.id.item_sort_date) {
            isOwnerAtoZ = false;
            isBoxCtoO = false;
            isAtoZ = false;
            SortHelper.sortBoxes(false, filesListAdapter.list, SORT_CREATE_DATE, isCreatedOld);
            SortHelper.sortBoxes(false, filesListAdapter.filteredBoxes, SORT_CREATE_DATE, isCreatedOld);
            AppPref.get(context).savePreference(getString(R.string.key_box_sort), SORT_CREATE_DATE.getType());
            isCreatedOld = !isCreatedOld;

            filesListAdapter.notifyDataSetChanged();
            return true;
        }


        if (item.getItemId() == R.id.item_sort_owner) {
            isCreatedOld = false;
            isBoxCtoO = false;
            isAtoZ = false;
            SortHelper.sortBoxes(false, filesListAdapter.list, SORT_OWNER, isOwnerAtoZ);
            SortHelper.sortBoxes(false, filesListAdapter.filteredBoxes, SORT_OWNER, isOwnerAtoZ);
            AppPref.get(context).savePreference(getString(R.string.key_box_sort), SORT_OWNER.getType());
            isOwnerAtoZ = !isOwnerAtoZ;

            filesListAdapter.notifyDataSetChanged();
            return true;
        }


        if (item.getItemId() == R.id.item_sort_name) {
            isCreatedOld = false;
            isBoxCtoO = false;
            isOwnerAtoZ = false;
            SortHelper.sortBoxes(false, filesListAdapter.list, SORT_NAME, isAtoZ);
            SortHelper.sortBoxes(false, filesListAdapter.filteredBoxes, SORT_NAME, isAtoZ);
            AppPref.get(context).savePreference(getString(R.string.key_box_sort), SORT_NAME.getType());
            isAtoZ = !isAtoZ;

            filesListAdapter.notifyDataSetChanged();
            return true;
        }

        // Offline-authorized sessions only get a snackbar; the request needs the server.
        if (item.getItemId() == R.id.mark_all_as_read) {
            if (AppUtils.isOfflineAuthorized) {
                AppUtils.showSnack(context, R.string.commons_offline, false);
                return true;
            }
            markallBoxRead();
            return true;
        }
        // Settings and logout are ignored in offline-authorized mode, but returning true still
        // marks the item as handled.
        if (item.getItemId() == R.id.item_setting) {
            // open setting activity
            if (AppUtils.isOfflineAuthorized)
                return true;


            Intent intent = new Intent(context, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.item_logout) {
            if (AppUtils.isOfflineAuthorized)
                return true;

            ((MainActivity) context).logout();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The first tab value joins the "file" and "note" notification results with +, and the second
     * tab gets the "chat" result.
     */
    public void setupTabNotification() {
        ((MainActivity) context).updateTab(AppUtils.getAllNotification("file") + AppUtils.getAllNotification("note"),
                AppUtils.getAllNotification("chat"));
    }


    /**
     * Any server response, whatever its status code, makes MainActivity reload unread items; only
     * a network failure shows the failure snackbar.
     */
    private void markallBoxRead() {
        IdgardServices.getIdgardServices(context).markAllBoxRead(context)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        ((MainActivity) context).loadUnreadItems();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        AppUtils.showSnack(context, getString(R.string.toast_operation_failed), true);
                    }
                });
    }

    /**
     * Picks the empty-state message from connectivity and list size: offline and empty shows
     * no-connection and stops the refresh spinner; online and empty shows no-box; a non-empty list
     * hides the view.
     */
    private void setEmptyView() {

        if (!AppUtils.isOnline(context)) {
            if (filesList.size() == 0) {
                srlPulltoRefresh.setRefreshing(false);
                emptyView.showEmptyView(R.drawable.ic_no_connection, getString(R.string.no_internet_connection));
            } else {
                emptyView.hideEmptyView();
            }
        } else if (filesList.size() == 0) {
            emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.commons_no_box));
        } else {
            emptyView.hideEmptyView();
        }

        // Runs after the checks above, so in offline-authorized mode an empty list always ends on
        // the offline message.
        if (AppUtils.isOfflineAuthorized && filesList.size() == 0)
            emptyView.showEmptyView(R.drawable.ic_no_connection, getString(R.string.commons_offline));
    }


    /**
     * Two-stage load: the cached JSON for the current user is parsed and shown at once, then the
     * box request is stored on MainActivity as boxListRequest and enqueued, and its response
     * replaces the cached list.
     */
    public void getFilesList() {

        filesList.clear();

        // The cache is keyed by user name, so another account's boxes are never shown from it.
        String cachedResponse = BoxDataManager.getInstance(context).getBoxJson(UserPreference.getInstance(context).getUserName());
        filesList.addAll(IdgardPrasingUtil.parseBoxesSummary(cachedResponse));

        performSorting();
        filesListAdapter.setFileList(filesList);
        filesListAdapter.notifyDataSetChanged();

        // An empty cache keeps the wait message up until the network callback decides the final
        // empty state.
        if (filesList.size() == 0) {
            emptyView.showEmptyView(getString(R.string.please_wait));
        } else {
            emptyView.hideEmptyView();
        }

        ((MainActivity) context).boxListRequest = IdgardServices.getIdgardServices(context).getBoxes();
        ((MainActivity) context).boxListRequest.enqueue(new Callback<List<BoxSummary>>() {
            // The spinner is stopped first so every branch below leaves it off.
            @Override
            public void onResponse(Call<List<BoxSummary>> call, Response<List<BoxSummary>> response) {
                srlPulltoRefresh.setRefreshing(false);
                // With a 401, the session-expired dialog appears unless the user is
                // offline-authorized, in which case only the empty state is updated; the list
                // shown from cache stays in place.
                if (response.code() == 401) {
                    if (!AppUtils.isOfflineAuthorized)
                        ((MainActivity) context).showSessionExpiredDialog();
                    else setEmptyView();

                    return;
                }
                ((MainActivity) context).loadUnreadItems();

                // A missing body keeps the cached list and only updates the empty state.
                if (response.body() == null) {
                    setEmptyView();
                    return;
                }
                // The response is written back to the cache only when caching is enabled; a
                // failure to save is printed and does not block showing the list.
                try {
                    if (AppUtils.isCaching(context))
                        BoxDataManager.getInstance(context).saveBoxJson(UserPreference.getInstance(context).getUserName(),
                                new Gson().toJson(response.body()));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The list is cleared and refilled in place rather than replaced, because the
                // adapter holds this same list object.
                filesList.clear();
                filesList.addAll(response.body());

                performSorting();

                filesListAdapter.setFileList(filesList);
                setEmptyView();
                filesListAdapter.notifyDataSetChanged();
            }

            // On a network failure the cached list stays and setEmptyView shows the no-connection
            // or offline message if it is empty.
            @Override
            public void onFailure(Call<List<BoxSummary>> call, Throwable t) {
                srlPulltoRefresh.setRefreshing(false);
                setEmptyView();
            }
        });
    }


    /**
     * Depends on menu having been stored by an earlier onPrepareOptionsMenu call.
     */
    public void refreshPreference() {
        onPrepareOptionsMenu(menu);
        setFabBoxOprationsPermission();
    }


    /**
     * Passing true does not force the button visible; the create-box permission check still
     * decides.
     */
    public void setFabButtonVisibility(boolean isVisible) {
        if (isVisible) {
            setFabBoxOprationsPermission();
        } else {
            fabCreateBox.hide();
        }
    }

    /**
     * Visibility follows only the permission check, with no offline check; offline clicks are
     * handled in the click listener.
     */
    public void setFabBoxOprationsPermission() {

        if (!IdgardPermissionUtils.isCreateBox()) {
            fabCreateBox.hide();
        } else {
            fabCreateBox.show();
        }
    }

    /**
     * Clears the activity intent's data and action before parsing, so the same link is not handled
     * twice. Any exception is printed and the link is ignored.
     */
    private void viewShareBox(String requestUri) {

        try {
            ((AppCompatActivity) context).getIntent().setData(null);
            ((AppCompatActivity) context).getIntent().setAction(null);

            String boxKey = requestUri.substring(requestUri.lastIndexOf("=") + 1, requestUri.length());

            if (!TextUtils.isEmpty(boxKey)) {
                showBoxContent(0, "", "", boxKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins a shared box and handles the server's reply; it calls itself again with a passcode or
     * an OTP code when the reply asks for one. The first call passes 0, an empty password and an
     * empty file name.
     */
    private void showBoxContent(int otpCode, String password, String fileName, final String boxKey) {
        IdgardServices.getIdgardServices(context).joinSharedBox(context, otpCode, password, fileName, boxKey)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        ((BaseActivity) context).dismissProgressDialog();
                        LogUtils.LOGE("Response", "" + response);
                        // A missing body ends the flow without dismissing the progress dialog.
                        if (response == null || response.body() == null)
                            return;

                        try {
                            // The reply must be JSON with string fields "value" and "key"; a
                            // missing field throws and falls to the catch, which dismisses the
                            // progress dialog.
                            JSONObject res = new JSONObject(response.body().string());
                            final String boxId = res.getString("value");
                            final String key = res.getString("key");
                            LogUtils.LOGE("Box ID", "" + boxId);
                            // Branches are checked in this order, so the "1024" and "64" branches
                            // are only reached when "value" is empty.
                            if (!TextUtils.isEmpty(boxId) && !key.equals("8")) {

                                // Refreshes this fragment's list so the joined box appears in it,
                                // then fetches the boxes again separately to find the joined box
                                // by id.
                                getFilesList();

                                IdgardServices.getIdgardServices(context).getBoxes()
                                        .enqueue(new Callback<List<BoxSummary>>() {
                                            @Override
                                            public void onResponse(Call<List<BoxSummary>> call, Response<List<BoxSummary>> response) {
                                                ((BaseActivity) context).dismissProgressDialog();
                                                if (response == null || response.body() == null) {
                                                    return;
                                                }

                                                // Only the first box whose id equals the returned
                                                // value is opened; if none matches, nothing opens.
                                                for (BoxSummary box : response.body()) {
                                                    if (box.getId().equals(boxId)) {
                                                        onClickListItem(0, box, null);
                                                        break;
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<List<BoxSummary>> call, Throwable t) {
                                                ((BaseActivity) context).dismissProgressDialog();
                                            }
                                        });
                            } else if (key.equals("8")) {

                                ((BaseActivity) context).dismissProgressDialog();

                                // For key "8" a masked numeric passcode dialog is shown; OK
                                // retries the join with the entered text, and Cancel just closes
                                // the dialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                                builder.setTitle(context.getResources().getString(R.string.passcode));
                                // Set up the input
                                final EditText input = new EditText(context);
                                // Numeric password input, masked
                                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

                                input.setTransformationMethod(PasswordTransformationMethod.getInstance());

                                LinearLayout container = new LinearLayout(context);
                                container.setOrientation(LinearLayout.VERTICAL);
                                // setPadding takes pixels, so the spacing around the input varies
                                // with screen density.
                                container.setPadding(20, 10, 20, 10);
                                container.addView(input);
                                builder.setView(container);
                                // Set up the buttons
                                builder.setPositiveButton(context.getResources().getString(R.string.commons_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String pass = input.getText().toString();
                                        ((BaseActivity) context).showProgressDialog(null);
                                        // The retry keeps the same otpCode and box key and changes
                                        // only the password, showing a progress dialog until the
                                        // next reply.
                                        showBoxContent(otpCode, pass, "", boxKey);
                                    }
                                });
                                builder.setNegativeButton(context.getResources().getString(R.string.commons_cancel), null);
                                builder.show();
                            } else if (key.equals("1024")) {
                                // Retries immediately with the key parsed as the OTP code, 1024,
                                // and the same password.
                                showBoxContent(Integer.parseInt(key), password, "", boxKey);
                            } else if (key.equals("64")) {
                                ((BaseActivity) context).dismissProgressDialog();
                                // For key "64" the progress dialog is dismissed and the
                                // info_box_link_expired message is shown with only an OK button.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                                builder.setMessage(getString(R.string.info_box_link_expired));
                                // Set up the buttons
                                builder.setPositiveButton(getString(R.string.commons_ok), null);
                                builder.show();
                            } else {
                                ((BaseActivity) context).dismissProgressDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ((BaseActivity) context).dismissProgressDialog();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        ((BaseActivity) context).dismissProgressDialog();
                    }
                });
    }

    /**
     * Opens a box's contents by adding a FileFragment on top of this list instead of replacing it.
     */
    @Override
    public void onClickListItem(int position, BoxSummary box, FileDTO file) {

        // In offline-authorized mode only boxes whose sub folder is available offline can be
        // opened.
        if (AppUtils.isOfflineAuthorized && !AppUtils.isBoxSubFolderOffline(context, box.getId())) {
            AppUtils.showSnack(context, R.string.commons_offline, false);
            return;
        }

        // The tap listener is cleared while the transaction is built and set again at the end of
        // this method.
        filesListAdapter.setItemTapListener(null);

        // The box's offline path starts at its id folder, e.g. id "abc" gives "abc/" with the
        // platform separator.
        box.setOfflineFilePath(box.getId() + File.separator);

        // Adding the fragment with back-stack name "BOX" lets the Back key pop it and return to
        // this list.
        FragmentTransaction transaction = MainActivity.frgManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.add(R.id.files_container, FileFragment.newInstance(box, null,
                AppUtils.isAvailableOffline(context, box.getId())), "BOX").addToBackStack("BOX").commit();

        // The first setIconified(true) clears any query text and the second collapses the search
        // view, so the filter does not stay applied.
        searchView.setIconified(true);
        searchView.setIconified(true);
        filesListAdapter.setItemTapListener(BoxFragment.this);
    }

    /**
     * Shows the per-box bottom menu and runs the chosen action, matched by comparing the item's
     * tag with the menu_tag string resources.
     */
    @Override
    public void onPrepareBottomSheet(int position, BoxSummary box, FileDTO file) {

        // All actions here need the server, so offline-authorized sessions only get a snackbar.
        if (AppUtils.isOfflineAuthorized) {
            AppUtils.showSnack(context, getString(R.string.commons_offline), false);
            return;
        }

        final BottomMenu bottomMenu = BottomMenu.newInstance(MenuUtils.getBoxContextMenu(context, box),
                box.getName(), false);
        bottomMenu.show(((AppCompatActivity) context).getSupportFragmentManager(), getClass().getName());
        bottomMenu.setMenuTapListener(new OnMenuItemTapped() {

            @Override
            public void onClickMenuItem(MenuDTO menu) {

                if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_edit_box))) {
                    Intent intent = new Intent(context, CreateBoxActivity.class);
                    if (box != null)
                        intent.putExtra("BOX_ID", box.getId());
                    intent.setAction(context.getString(R.string.action_edit_box));
                    context.startActivity(intent);
                } else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_delete_box))) {
                    deleteBox(box);
                } else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_share_box))) {
                    shareBoxLink(box);
                } else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_mark_read_box))) {
                    markAllRead(box);
                } else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_available_offline_box))) {
                    // On Android M and later, with a storage option other than 1 and no write
                    // permission yet, the box is kept in boxOffline and the permission is
                    // requested; onRequestPermissionsResult finishes the action.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FileHandler.getInstance().getStorageOptionPref(BoxFragment.this.getActivity()) != 1 &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                        boxOffline = box;
                        checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    } else {
                        boxAvailableOffline(box);
                    }
                } else if (menu.getMenuTag().equals(context.getString(R.string.menu_tag_remove_offline_box))) {

                    try {
                        AppUtils.showSnack(context, R.string.commons_remove_from_offline, false);
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).stopSync(box.getId());
                        }
                        // The local copy lives in a folder named by the box id under the download
                        // folder for the current storage option.
                        File offlineFolder = FileHandler.getInstance().getDownloadFolder(
                                FileHandler.getInstance().getStorageOptionPref(context), context);

                        File file = new File(offlineFolder.getPath() + File.separator + box.getId());

                        FileHandler.getInstance().deleteAllFiles(file);
                        // After the files are deleted, the box is removed from the offline record
                        // and the list is redrawn so its offline state updates.
                        BoxDataManager.getInstance(context).removeFromOffline(box.getId());
                        filesListAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Marks one box read on the server; any response reloads MainActivity's unread items, and only
     * a network failure shows the failure snackbar.
     */
    private void markAllRead(BoxSummary box) {
        IdgardServices.getIdgardServices(context).markAll(context, box.getId(), null, true).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ((MainActivity) context).loadUnreadItems();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                AppUtils.showSnack(context, getString(R.string.toast_operation_failed), true);
            }
        });
    }

    /**
     * Fetches the box's metadata and shares the link built from its config key; the progress
     * dialog is dismissed in both callbacks.
     */
    private void shareBoxLink(BoxSummary box) {

        ((BaseActivity) context).showProgressDialog(null);

        IdgardServices.getIdgardServices(context).editPrivacyBoxMetaData(context, box.getId()).enqueue(new Callback<BoxMetaData>() {
            @Override
            public void onResponse(Call<BoxMetaData> call, Response<BoxMetaData> response) {
                ((BaseActivity) context).dismissProgressDialog();
                if (response.body() != null) {
                    try {
                        // ActivityNotFoundException is caught so having no app to receive the
                        // share does not crash the fragment.
                        AppUtils.shareBoxLink(context, response.body().getConfig().getKey());
                    } catch (android.content.ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<BoxMetaData> call, Throwable t) {
                ((BaseActivity) context).dismissProgressDialog();
            }
        });
    }

    /**
     * Asks for confirmation with a sync warning before deleting; Cancel does nothing.
     */
    private void deleteBox(final BoxSummary boxDTO) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(context.getString(R.string.info_delete) + " " + boxDTO.getName() + " ?\n")
                .setMessage(context.getString(R.string.dialog_msg_sync_warning));


        builder.setPositiveButton(context.getString(R.string.commons_delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // In offline mode the confirm button closes the dialog without deleting.
                if (MainActivity.isOfflineMode)
                    return;

                ((BaseActivity) context).showProgressDialog(R.string.pd_box_deleting);
                LogUtils.LOGE("Box name", "" + boxDTO.getName());

                IdgardServices.getIdgardServices(context).deletePrivacyBox(context, boxDTO.getId())
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                ((BaseActivity) context).dismissProgressDialog();
                                // Only HTTP 200 counts as success; any other code shows the delete
                                // error and leaves the list unchanged.
                                if (response != null && response.code() == 200) {
                                    // The box is removed from both filesList and the adapter's
                                    // filtered list so it disappears even while a search is
                                    // active.
                                    filesList.remove(boxDTO);
                                    filesListAdapter.filteredBoxes.remove(boxDTO);
                                    filesListAdapter.notifyDataSetChanged();
                                    // The box's local offline folder is deleted as well, so no
                                    // files are left after a server delete.
                                    String offlineFolderPath = FileHandler.getInstance()
                                            .getDownloadFolder(FileHandler.getInstance().getStorageOptionPref(context), context)
                                            .getAbsolutePath() + File.separator + boxDTO.getId();

                                    File offlineFolder = new File(offlineFolderPath);
                                    FileHandler.getInstance().deleteAllFiles(offlineFolder);
                                    AppUtils.showSnack(context, R.string.toast_box_deleted, false);
                                } else {
                                    AppUtils.showSnack(context, R.string.err_delete_box, true);
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                ((BaseActivity) context).dismissProgressDialog();
                            }
                        });
            }
        }).setNegativeButton(context.getString(R.string.commons_cancel), null).show();
    }


    /**
     * Collapses the search view in two calls, as in onClickListItem; returning false leaves the
     * submit to SearchView's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.setIconified(true);
        searchView.setIconified(true);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering runs only while the adapter's filtered list has entries and is skipped before
        // the adapter exists; exceptions from the filter are printed.
        if (filesListAdapter != null && filesListAdapter.filteredBoxes.size() > 0) {
            try {
                filesListAdapter.filter(newText);
                // An empty result shows a no-search-results message in place of the list.
                if (filesListAdapter.getItemCount() <= 0) {
                    emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.info_no_search_files));
                } else {
                    emptyView.hideEmptyView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return true;
    }

    /**
     * If a rationale should be shown, the request waits for OK on an indefinite snackbar;
     * otherwise a short snackbar appears and the permission is requested at once.
     */
    private void checkPermission(Context context, final String permission) {
        if (shouldShowRequestPermissionRationale(permission)) {
            Snackbar
                    .make(((BaseActivity) context).findViewById(R.id.snackbarPosition),
                            getString(R.string.commons_apps_need_permission),
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.commons_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Request code 0 is the one onRequestPermissionsResult checks for.
                            requestPermissions(new String[]{permission}, 0);
                        }
                    })
                    .show();
        } else {
            Snackbar
                    .make(((BaseActivity) context).findViewById(R.id.snackbarPosition),
                            getString(R.string.commons_permission_not_granted),
                            Snackbar.LENGTH_SHORT)
                    .show();
            requestPermissions(new String[]{permission}, 0);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 0 is handled here; other codes go to the superclass.
        if (requestCode == 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:

                            // boxOffline is set in onPrepareBottomSheet before the request, and
                            // null means there is no pending box to make available offline.
                            if (boxOffline != null)
                                boxAvailableOffline(boxOffline);
                            break;
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Makes a box available offline by switching its sync on in the adapter and emptying any
     * existing local folder for it.
     */
    private void boxAvailableOffline(BoxSummary box) {

        // Both caching and offline mode must be enabled; otherwise the action silently does
        // nothing.
        if (!AppUtils.isCaching(context) || !AppUtils.isOfflineMode(context))
            return;

        AppUtils.showSnack(context, R.string.commons_available_offline, false);
        filesListAdapter.toggleSync(box);

        File offlineFolder = new File(FileHandler.getInstance()
                .getDownloadFolder(FileHandler.getInstance()
                        .getStorageOptionPref(context), context).getPath() + File.separator + box.getId());
        // Deletes what is already in the box's folder under the download folder, the same path the
        // remove-offline action uses.
        FileHandler.getInstance().deleteAllFiles(offlineFolder);
    }

    /**
     * Two setIconified(true) calls, as above: clear any query first, then collapse.
     */
    public void resetSearch() {
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.setIconified(true);
        }
    }

    /**
     * Skipped before the adapter exists or while the list is empty; otherwise re-sorts with the
     * saved preference and redraws.
     */
    public void notifyData() {
        if (filesListAdapter == null || filesList == null || filesList.size() <= 0)
            return;

        performSorting();

        filesListAdapter.notifyDataSetChanged();
    }


    /**
     * Unregistering is wrapped in try/catch, so a receiver that was never registered only prints
     * an exception.
     */
    @Override
    public void onStop() {

        if (syncRececiver != null) {
            try {
                context.unregisterReceiver(syncRececiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }

    /**
     * Updates each box's sync progress from the two broadcasts registered in onStart and redraws
     * the list.
     */
    class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.LOGE(getClass().getName(), "received complete event");
            // A sync-complete broadcast redraws the whole list and sets the finished box's
            // progress to 0.
            if (intent.getAction().equals("de.idgard.android.boxes.action.sync_complete")) {
                filesListAdapter.notifyDataSetChanged();
                SyncProgressDTO syncProgressDTO = (SyncProgressDTO)
                        intent.getSerializableExtra("syncprogressdto");
                // Only the first box with the same id is reset.
                if (syncProgressDTO != null) {
                    for (int i = 0; i < filesList.size(); i++) {
                        if (filesList.get(i).getId().equals(syncProgressDTO.getoBox().getId())) {
                            filesList.get(i).setBoxSyncProgress(0);
                            break;
                        }
                    }
                }

            } else {

                SyncProgressDTO syncProgressDTO = (SyncProgressDTO)
                        intent.getSerializableExtra("syncprogressdto");

                for (int i = 0; i < filesList.size(); i++) {
                    if (syncProgressDTO != null && syncProgressDTO.getoBox() != null &&
                            !TextUtils.isEmpty(syncProgressDTO.getoBox().getId()) &&
                            filesList.get(i).getId().equals(syncProgressDTO.getoBox().getId())) {


                        // A progress broadcast redraws only the matching row, and only when its
                        // value changed, so repeated updates with the same value do no redraw.
                        if (filesList.get(i).getBoxSyncProgress() != syncProgressDTO.getBoxProgress()) {
                            filesList.get(i).setBoxSyncProgress(syncProgressDTO.getBoxProgress());
                            filesListAdapter.notifyItemChanged(i);
                        }

                        break;
                    }
                }
            }
        }
    }
}
