/*
 * Shows the user's boxes in a RecyclerView. Each load first fills the list from cached JSON
 * through BoxDataManager, then replaces it with the list returned by IdgardServices.getBoxes();
 * onStart and pull-to-refresh both start that load. Menu items sort by box type, creation date,
 * owner or name; the chosen category is stored in AppPref, and one direction flag per category
 * decides the order. performSorting applies the stored category again after each reload. Search
 * text filters the adapter, and tapping a box stacks a ChatViewFragment on top of this list.
 */
package de.zalritro.idgard.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.SettingsActivity;
import de.zalritro.idgard.adapter.BoxAdapter;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.parsingutils.IdgardPrasingUtil;
import de.zalritro.idgard.preference.UserPreference;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.BoxSortCategoryTypes;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.utils.SortHelper;
import de.zalritro.idgard.view.EmptyView;
import de.zalritro.idgard.view.RecyclerSpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatFragment extends Fragment implements onItemTapped, SearchView.OnQueryTextListener {
    /**
     * Cleared and refilled in place on every load, then handed to the adapter through its
     * constructor and setFileList.
     */
    private ArrayList<BoxSummary> filesList = new ArrayList<>();
    private Context context;
    private SwipeRefreshLayout srlPulltoRefresh;
    private RecyclerView rcvFiles;
    private EmptyView emptyView;
    private BoxAdapter filesListAdapter;
    /**
     * Each direction flag is passed to the sort when its menu item is tapped and then flipped, so
     * repeated taps alternate the order. Tapping one category sets the other three flags to false.
     */
    private boolean isAtoZ = true;
    private boolean isCreatedOld = true;
    private boolean isOwnerAtoZ = true;
    private boolean isBoxCtoO = true;
    private SearchView searchView;

    public ChatFragment() {
        // Required empty public constructor
    }

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        getBoxList();
    }

    private void setSortFlags() {
        BoxSortCategoryTypes sortCategories = BoxSortCategoryTypes.getValue(AppPref.get(context)
                .getStringPreference(getString(R.string.key_box_sort), ""));

        if (sortCategories == BoxSortCategoryTypes.SORT_BOX_TYPE)
            isBoxCtoO = true;
        else if (sortCategories == BoxSortCategoryTypes.SORT_CREATE_DATE)
            isCreatedOld = true;
        else if (sortCategories == BoxSortCategoryTypes.SORT_OWNER)
            isOwnerAtoZ = true;
        else
            isAtoZ = true;
    }

    /* -------- SORT THE FILES LIST------- */

    private void performSorting() {
        // Reads the stored category. Anything other than the first three categories, including
        // whatever getValue returns when nothing is stored, is sorted by name.
        try {
            BoxSortCategoryTypes sortCategories = BoxSortCategoryTypes.getValue(AppPref.get(context)
                    .getStringPreference(getString(R.string.key_box_sort), ""));
            if (sortCategories == BoxSortCategoryTypes.SORT_BOX_TYPE) {
                // The flag is negated because the menu handler flipped it after its last sort, so
                // the negation gives the value last used. Example: isBoxCtoO starts true, a
                // box-type tap sorts with true and sets it to false, and a reload then sorts with
                // !false = true, so the order stays the same.
                SortHelper.sortBoxes(true, filesList, sortCategories, !isBoxCtoO);
            } else if (sortCategories == BoxSortCategoryTypes.SORT_CREATE_DATE) {
                SortHelper.sortBoxes(true, filesList, sortCategories, !isCreatedOld);
            } else if (sortCategories == BoxSortCategoryTypes.SORT_OWNER) {
                SortHelper.sortBoxes(true, filesList, sortCategories, !isOwnerAtoZ);
            } else {
                SortHelper.sortBoxes(true, filesList, sortCategories, !isAtoZ);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onPrepareOptionsMenu and onOptionsItemSelected would not be called
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        emptyView = view.findViewById(R.id.cust_empty_view);
        // The loading message stays until getBoxList or setEmptyView replaces it.
        emptyView.showEmptyView(getString(R.string.info_gettting_chats));

        rcvFiles = view.findViewById(R.id.rcv_files);

        srlPulltoRefresh = view.findViewById(R.id.swipe_refresh_layout);

        filesListAdapter = new BoxAdapter(getActivity(), true, filesList, this);
        rcvFiles.setAdapter(filesListAdapter);
        rcvFiles.addItemDecoration(new RecyclerSpaceItemDecoration(context));

        srlPulltoRefresh.setColorSchemeResources(R.color.colorPrimary);
        // The spinner is stopped in the request callbacks, not here.
        srlPulltoRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getBoxList();
            }
        });
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu before inflating stops each prepare from adding the items again.
        menu.clear();
        ((AppCompatActivity) context).getMenuInflater().inflate(R.menu.menu_box_fragment, menu);
        try {
            searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Replaces the icon of the collapsed search button. This lookup is outside the try above.
        ImageView btnSearch = (ImageView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search))
                .findViewById(R.id.search_button);
        btnSearch.setImageResource(R.drawable.ic_action_search);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In offline-authorized mode every menu item is consumed without doing anything.
        if (AppUtils.isOfflineAuthorized) {
            return true;
        }
        // Each sort branch sorts both the full list and the filtered list, so the order holds
        // whether or not a search is active. It then stores the category and flips that category's
        // flag.
        if (item.getItemId() == R.id.item_sort_box_type) {

            isOwnerAtoZ = false;
            isCreatedOld = false;
            isAtoZ = false;
            LogUtils.LOGE(getClass().getName(), "reverse:" + isBoxCtoO);
            SortHelper.sortBoxes(true, filesListAdapter.list, BoxSortCategoryTypes.SORT_BOX_TYPE, isBoxCtoO);
            SortHelper.sortBoxes(true, filesListAdapter.filteredBoxes, BoxSortCategoryTypes.SORT_BOX_TYPE, isBoxCtoO);
            AppPref.get(context).savePreference(getString(R.string.key_box_sort), BoxSortCategoryTypes.SORT_BOX_TYPE.getType());
            isBoxCtoO = !isBoxCtoO;
            filesListAdapter.notifyDataSetChanged();
            return true;

        } else if (item.getItemId() == R.id.item_sort_date) {
            isOwnerAtoZ = false;
            isBoxCtoO = false;
            isAtoZ = false;
            SortHelper.sortBoxes(true, filesListAdapter.list, BoxSortCategoryTypes.SORT_CREATE_DATE, isCreatedOld);
            SortHelper.sortBoxes(true, filesListAdapter.filteredBoxes, BoxSortCategoryTypes.SORT_CREATE_DATE, isCreatedOld);
            AppPref.get(context).savePreference(getString(R.string.key_box_sort), BoxSortCategoryTypes.SORT_CREATE_DATE.getType());
            isCreatedOld = !isCreatedOld;
            filesListAdapter.notifyDataSetChanged();
            return true;

        } else if (item.getItemId() == R.id.item_sort_owner) {
            isCreatedOld = false;
            isBoxCtoO = false;
            isAtoZ = false;
            SortHelper.sortBoxes(true, filesListAdapter.list, BoxSortCategoryTypes.SORT_OWNER, isOwnerAtoZ);
            SortHelper.sortBoxes(true, filesListAdapter.filteredBoxes, BoxSortCategoryTypes.SORT_OWNER, isOwnerAtoZ);
            AppPref.get(context).savePreference(getString(R.string.key_box_sort), BoxSortCategoryTypes.SORT_OWNER.getType());
            isOwnerAtoZ = !isOwnerAtoZ;
            filesListAdapter.notifyDataSetChanged();
            return true;

        } else if (item.getItemId() == R.id.item_sort_name) {
            isCreatedOld = false;
            isBoxCtoO = false;
            isOwnerAtoZ = false;
            SortHelper.sortBoxes(true, filesListAdapter.list, BoxSortCategoryTypes.SORT_NAME, isAtoZ);
            SortHelper.sortBoxes(true, filesListAdapter.filteredBoxes, BoxSortCategoryTypes.SORT_NAME, isAtoZ);
            AppPref.get(context).savePreference(getString(R.string.key_box_sort), BoxSortCategoryTypes.SORT_NAME.getType());
            isAtoZ = !isAtoZ;
            filesListAdapter.notifyDataSetChanged();
            return true;

        } else if (item.getItemId() == R.id.item_setting) {
            // Settings and logout below do not touch the sort state.
            Intent intent = new Intent(context, SettingsActivity.class);
            startActivity(intent);
            return true;
        }else if (item.getItemId() == R.id.item_logout) {
            ((MainActivity) context).logout();
            return true;
        } else if(item.getItemId() == R.id.mark_all_as_read) {
            markallBoxRead();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses the message from connectivity and list size. Offline with no boxes shows
     * no-connection and stops the spinner; online with no boxes shows no-boxes; any box hides the
     * view.
     */
    private void setEmptyView() {
        if (!AppUtils.isOnline(context)) {
            if (filesList.size() == 0) {
                srlPulltoRefresh.setRefreshing(false);
                emptyView.showEmptyView(R.drawable.ic_no_connection,
                        getString(R.string.no_internet_connection));
            } else {
                emptyView.hideEmptyView();
            }
        } else {
            if (filesList.size() == 0) {
                emptyView.showEmptyView(R.drawable.ic_no_documents,
                        getString(R.string.commons_no_box));
            } else {
                emptyView.hideEmptyView();
            }
        }
        // Runs after the checks above, so offline-authorized mode always clears the list and shows
        // the offline message, whatever was chosen before.
        if (AppUtils.isOfflineAuthorized) {
            filesList.clear();
            filesListAdapter.setFileList(filesList);
            filesListAdapter.notifyDataSetChanged();
            emptyView.showEmptyView(R.drawable.ic_no_connection, getString(R.string.commons_offline));
        }
    }


    /* -------- GET BOXES FROM SERVER------- */
    public void getBoxList() {
        // The cached list, keyed by user name, is shown at once while the server request runs.
        filesList.clear();
        String response = BoxDataManager.getInstance(context).getBoxJson(UserPreference
                .getInstance(context).getUserName());
        ArrayList<BoxSummary> boxList = IdgardPrasingUtil.parseBoxesSummary(response);
        filesList.addAll(boxList);

        performSorting();
        filesListAdapter.setFileList(filesList);
        filesListAdapter.notifyDataSetChanged();
        // "Please wait" is shown only when the cache has no boxes.
        if(filesList.size()==0){
            emptyView.showEmptyView(getString(R.string.please_wait));
        }
        IdgardServices.getIdgardServices(context)
                .getBoxes()
                .enqueue(new Callback<List<BoxSummary>>() {
                    @Override
                    public void onResponse(Call<List<BoxSummary>> call, Response<List<BoxSummary>> response) {
                        srlPulltoRefresh.setRefreshing(false);
                        // A 401 opens the session-expired dialog, unless the app is in
                        // offline-authorized mode, in which case the offline view is shown
                        // instead.
                        if (response.code() == 401) {
                            LogUtils.LOGE("-----***** CHAT FRGMENT","I am Sure");
                            if(!AppUtils.isOfflineAuthorized)
                                ((MainActivity) context).showSessionExpiredDialog();
                            else
                                setEmptyView();
                            return;
                        }
                        // Retrofit gives a null body for unsuccessful responses. The cached list
                        // then stays on screen.
                        if (response.body() == null) {
                            return;
                        }
                        // Server data replaces the cached entries in the same filesList instance,
                        // which is then sorted again.
                        List<BoxSummary> boxList = new ArrayList<>();
                        boxList.addAll(response.body());
                        filesList.clear();
                        filesList.addAll(boxList);

                        performSorting();
                        filesListAdapter.setFileList(filesList);
                        // Called only after the list has been filled, so the empty checks use the
                        // server's count.
                        setEmptyView();
                        filesListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<List<BoxSummary>> call, Throwable t) {
                        // On a network failure only the spinner stops, and the cached list
                        // remains.
                        srlPulltoRefresh.setRefreshing(false);
                    }
                });
    }

    /* --------------SEARCH VIEWS ------------*/
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The first setIconified(true) clears any query text; the second collapses the SearchView.
        searchView.setIconified(true);
        searchView.setIconified(true);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Skipped when there is no adapter yet or its filteredBoxes list is empty.
        if (filesListAdapter != null && filesListAdapter.filteredBoxes.size() > 0) {
            try {
                filesListAdapter.filter(newText);
                // When the filter matches nothing, the no-results message replaces the list.
                if (filesListAdapter.getItemCount() <= 0) {
                    emptyView.showEmptyView(R.drawable.ic_no_documents,
                            getString(R.string.info_no_search_files));
                } else {
                    emptyView.hideEmptyView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void onPrepareBottomSheet(int position, BoxSummary bxSummary, FileDTO file) {

    }

    /**
     * add, not replace, keeps this list fragment alive under the chat. The "CHAT" back-stack entry
     * lets Back return to the list.
     */
    @Override
    public void onClickListItem(int position, BoxSummary bxSummary, FileDTO file) {

        FragmentTransaction ft = MainActivity.frgManager.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out);
        ft.add(R.id.chats_container, ChatViewFragment.newInstance(bxSummary), "CHAT")
                .addToBackStack("CHAT").commit();
        // Called twice: the first clears the query and the second collapses the search view.
        searchView.setIconified(true);
        searchView.setIconified(true);
    }


    /**
     * Null-safe, because searchView exists only after the options menu has been prepared.
     */
    public void resetSearch() {
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.setIconified(true);
        }
    }

    /**
     * Sorts again in place by the stored category. Does nothing while the list is empty.
     */
    public void notifyData() {
        if (filesListAdapter != null && filesList != null && filesList.size() > 0) {
            performSorting();
            filesListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * onResponse runs for any HTTP status, so unread counts are reloaded even when the server
     * rejects the request. Only a network failure shows the snackbar.
     */
    private void markallBoxRead() {
        IdgardServices.getIdgardServices(context).markAllBoxRead(context)
                .enqueue(new Callback<ResponseBody>() {
                    @Override public void onResponse(Call<ResponseBody> call,
                            Response<ResponseBody> response) {
                        ((MainActivity) context).loadUnreadItems();
                    }

                    @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
                        AppUtils.showSnack(context,getString(R.string.toast_operation_failed),true);

                    }
                });
    }
}
