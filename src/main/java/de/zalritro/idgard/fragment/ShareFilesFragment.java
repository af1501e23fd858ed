/*
 * Lists the user's boxes in the move flow so the user can pick which box to browse; tapping a row
 * asks MoveActivity to open that box's file list. onStart and pull-to-refresh both run
 * loadBoxesFromServer, which does nothing in offline mode. A reply is sorted by SortHelper into
 * boxes and passed to the adapter, and the empty view shows a wait text, a no-box or no-files
 * message, or a connection error depending on the outcome. A 401 reply logs the user out and opens
 * the login screen.
 */
package de.zalritro.idgard.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.LoginActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.MoveActivity;
import de.zalritro.idgard.adapter.BoxAdapter;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.SortHelper;
import de.zalritro.idgard.view.EmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShareFilesFragment extends Fragment {
    /**
     * Host context, later cast to MoveActivity for row taps and to MainActivity for logout.
     */
    private Context activity;
    private BoxAdapter adapter;
    private SwipeRefreshLayout pullToRefreshView;
    private RecyclerView rcvPrivacyBox;
    /**
     * Sorted copy of the last server reply; it is refilled in place, so the list the adapter was
     * built with stays the same object, and row taps look up boxes here by position.
     */
    private ArrayList<BoxSummary> boxes = new ArrayList<>();
    private EmptyView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_boxes, container,
                false);
        pullToRefreshView = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_refresh_layout);
        rcvPrivacyBox = rootView.findViewById(R.id.rcv_files);


        // A row tap opens the file list of the box at that position in boxes.
        adapter = new BoxAdapter(activity, false, boxes, new onItemTapped() {
            @Override
            public void onClickListItem(int pos, BoxSummary box, FileDTO file) {
                ((MoveActivity) activity).addFileFragment(boxes.get(pos));
            }

            @Override
            public void onPrepareBottomSheet(int pos, BoxSummary box, FileDTO file) {

            }
        });
        rcvPrivacyBox.setAdapter(adapter);
        emptyView = rootView.findViewById(R.id.cust_empty_view);

        //Hide the fab button from Move Activity
        rootView.findViewById(R.id.fab_create_box).setVisibility(View.GONE);

        pullToRefreshView.setColorSchemeResources(R.color.colorPrimary);
        pullToRefreshView
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        if (activity != null) {
                            try {
                                loadBoxesFromServer();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        return rootView;
    }

    /**
     * Boxes are fetched again each time the fragment starts.
     */
    @Override
    public void onStart() {
        try {
            loadBoxesFromServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStart();
    }

    /**
     * Loads BOXES from server
     *
     * @throws Exception
     */
    public void loadBoxesFromServer() throws Exception {

        if (MainActivity.isOfflineMode) {
            return; //nothing to load from server in offline mode
        }
        // The wait text stays until a response or a failure arrives.
        emptyView.showEmptyView(getString(R.string.please_wait));
        IdgardServices retroInterface = IdgardServices
                .getIdgardServices(activity);
        retroInterface.getBoxes().enqueue(new Callback<List<BoxSummary>>() {

            @Override
            public void onResponse(Call<List<BoxSummary>> call,
                                   Response<List<BoxSummary>> response) {
                // The refresh spinner stops for every reply, including error statuses.
                pullToRefreshView.setRefreshing(false);
                try {
                    // The no-box text is set as the default state of each reply before the
                    // branches below.
                    setEmptyBoxText();
                    // Rejected session: MainActivity.logout runs and LoginActivity starts with
                    // CLEAR_TOP and SINGLE_TOP; the method carries on, and since Retrofit leaves
                    // an error body null, the connection-failed text follows.
                    if (response.code() == 401) {
                        ((MainActivity) activity).logout();
                        Intent logoutIntent = new Intent();
                        logoutIntent.setClass(activity, LoginActivity.class);
                        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(logoutIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null body covers every non-success status.
                if (response.body() == null) {
                    emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.server_connection_failed));
                    return;
                }

                // The reply is copied and sorted before boxes is cleared and refilled.
                List<BoxSummary> conditionList = new ArrayList<BoxSummary>();
                conditionList.addAll(response.body());

                SortHelper.sortBoxes(activity, conditionList, false);

                boxes.clear();
                boxes.addAll(conditionList);

                adapter.setFileList(response.body());

                // An empty list is a valid reply and leads to the no-files message.
                if (response.body().size() > 0) {
                    emptyView.hideEmptyView();
                } else {
                    emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.info_no_files));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<BoxSummary>> call, Throwable t) {
                pullToRefreshView.setRefreshing(false);
                // A transport failure shows the connection-failed text with the no-documents icon.
                emptyView.showEmptyView(R.drawable.ic_no_documents, activity.getString(R.string.server_connection_failed));
            }
        });

    }

    private void sort(List<BoxSummary> lsBox) {
        /**
         * Sort Boxes in Alphabetical order
         */
        Collections.sort(lsBox, new Comparator<BoxSummary>() {
            public int compare(BoxSummary s1, BoxSummary s2) {
                return s1.getName().compareToIgnoreCase(s2.getName());
            }
        });
    }

    /**
     * Shows the no-box message with the no-documents icon.
     */
    public void setEmptyBoxText() {
        emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.commons_no_box));
    }


}
