/*
 * Shows a list of RSS posts fetched through a Retrofit call, and opens a detail screen when one is
 * tapped. onCreate wires the adapter to the rssList field and starts the first fetch. The
 * pull-to-refresh gesture reruns the same getRssFeed method. Each fetch first shows a waiting
 * message. A non-empty response then replaces the list contents and refreshes the adapter, and any
 * other outcome shows an error in the empty view. A tap comes back through onClickRssFeed, which
 * hands the post to RssFeedViewActivity.
 */
package de.zalritro.idgard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import de.zalritro.idgard.R;
import de.zalritro.idgard.adapter.RSSFeedAdapter;
import de.zalritro.idgard.dto.RssFeedDTO;
import de.zalritro.idgard.listeners.OnRSSFeedTapped;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.view.EmptyView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class RSSFeedActivity extends AppCompatActivity implements OnRSSFeedTapped {
    private RSSFeedAdapter rssAdapter;
    /**
     * Always the same list object: a successful fetch clears and refills it rather than assigning
     * a new list.
     */
    private ArrayList<RssFeedDTO.PostsBean> rssList = new ArrayList<RssFeedDTO.PostsBean>();
    private RecyclerView rcvFiles;
    private EmptyView emptyView;
    private SwipeRefreshLayout srlPulltoRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rssfeed);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("RSS Feed");

        rcvFiles = findViewById(R.id.rcv_rss_feed);
        // The activity is passed as the context and also as the OnRSSFeedTapped listener, so taps
        // on a row arrive at onClickRssFeed.
        rssAdapter = new RSSFeedAdapter(this, rssList,this);
        rcvFiles.setAdapter(rssAdapter);

        emptyView = findViewById(R.id.cust_empty_view);
        srlPulltoRefresh = findViewById(R.id.swipe_refresh_layout);
        srlPulltoRefresh.setColorSchemeResources(R.color.colorPrimary);


        // The refresh gesture reuses getRssFeed, so the first load and every later refresh follow
        // the same path.
        srlPulltoRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                getRssFeed();

            }
        });


        getRssFeed();
    }

    private void getRssFeed()
    {
        // The spinner is switched on and a waiting text shown before the call starts; both
        // callbacks below switch the spinner off again.
        srlPulltoRefresh.setRefreshing(true);
        emptyView.showEmptyView(getString(R.string.please_wait));
        // The feed URL comes from AppUtils.getRSSUrl. enqueue runs the request asynchronously and
        // reports back through the callback.
        Call<RssFeedDTO> call = IdgardServices.getIdgardServices(this).getRssFeed(AppUtils.getRSSUrl(this));
        call.enqueue(new retrofit2.Callback<RssFeedDTO>() {
            @Override
            public void onResponse(Call<RssFeedDTO> call, Response<RssFeedDTO> response) {
                srlPulltoRefresh.setRefreshing(false);

                // Only a response with at least one post counts as success. A null body, null
                // posts or an empty list all fall to the error branch, which leaves the earlier
                // posts in rssList untouched.
                if (response != null && response.body() != null  && response.body().getPosts() != null && response.body().getPosts().size() > 0) {
                    emptyView.hideEmptyView();
                    rssList.clear();
                    rssList.addAll(response.body().getPosts());
                    // The adapter is also given the response list directly, in addition to the
                    // refilled rssList.
                    rssAdapter.setFileList(response.body().getPosts());
                    rssAdapter.notifyDataSetChanged();


                } else {
                    emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.err_something_went_wrong));
                }
            }

            @Override
            public void onFailure(Call<RssFeedDTO> call, Throwable t) {
                srlPulltoRefresh.setRefreshing(false);
                // A network or parse failure shows the same error as an empty response.
                emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.err_something_went_wrong));

            }
        });



    }


    /**
     * The Up arrow in the action bar is handled like the back button, and the call still falls
     * through to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClickRssFeed(RssFeedDTO.PostsBean rssFeed) {
            Intent intent = new Intent(RSSFeedActivity.this, RssFeedViewActivity.class);
            // The post travels as an extra under "RSS_FEED", the key RssFeedViewActivity reads it
            // back from.
            intent.putExtra("RSS_FEED", rssFeed);
            startActivity(intent);

    }
}
