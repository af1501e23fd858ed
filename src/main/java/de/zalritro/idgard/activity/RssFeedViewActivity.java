/*
 * Shows one RSS post passed in the "RSS_FEED" extra, with its thumbnail, title, HTML body with
 * tappable links, and a formatted date. onCreate reads the extra and fills the views through
 * fillData, or finishes at once when no post arrived.
 */
package de.zalritro.idgard.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.RssFeedDTO;
import de.zalritro.idgard.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RssFeedViewActivity extends AppCompatActivity {

    private ImageView ivThumb;
    private TextView tvDate,tvTitle,tvDescription;
    private RssFeedDTO.PostsBean rssFeed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_feed_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tvDate = findViewById(R.id.tv_date);
        tvTitle = findViewById(R.id.tv_title);
        tvDescription = findViewById(R.id.tv_description);
        ivThumb = findViewById(R.id.iv_thumb);

        // With no extras or no "RSS_FEED" entry, rssFeed stays null and the activity finishes.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            rssFeed = (RssFeedDTO.PostsBean) data.getSerializable("RSS_FEED");

        }
        if (rssFeed != null)
        {
            setTitle(rssFeed.getTitle_plain());
            fillData();
        }
        else
        {
            finish();
            return;
        }


    }

    private void fillData() {

        // Glide loads the thumbnail asynchronously and shows the no-documents drawable if loading
        // fails.
        Glide.with(this).load(rssFeed.getThumbnail())
                .error(R.drawable.ic_no_documents)
                .into(ivThumb);

        tvTitle.setText(rssFeed.getTitle_plain());
        // Html.fromHtml turns the post markup into styled text. LinkMovementMethod makes the links
        // in it respond to taps.
        tvDescription.setText(Html.fromHtml(rssFeed.getContent()));
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());

        try {
            // The date must match "yyyy-MM-dd HH:mm:ss" and is read in the device's default time
            // zone. A parse failure or a null date is swallowed and leaves tvDate unchanged.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = sdf.parse(rssFeed.getDate());
            long timestamp = date.getTime();
            String dateFormatted = AppUtils.getFormattedDateFromMillis(RssFeedViewActivity.this,timestamp);
            tvDate.setText(dateFormatted);
        }
        catch (Exception e)
        {

        }

    }

    /**
     * The Up arrow is handled like the back button, and the call still falls through to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
