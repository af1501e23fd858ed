/*
 * Shows feed posts in a RecyclerView, one row per post with a thumbnail, plain title, excerpt text
 * and formatted date, and hands a tapped post to the OnRSSFeedTapped listener. Two lists are kept:
 * list, the caller's list that rows are drawn from, and filteredFiles, a full copy filled by
 * setFileList. filter clears and refills the caller's list in place from that copy. setFileList
 * must therefore be given every post before filtering, or filtering empties the view.
 */
package de.zalritro.idgard.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.RssFeedDTO.PostsBean;
import de.zalritro.idgard.listeners.OnRSSFeedTapped;
import de.zalritro.idgard.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RSSFeedAdapter extends RecyclerView.Adapter<RSSFeedAdapter.Holder> {
    private Context context;
    private ArrayList<PostsBean> list;
    private OnRSSFeedTapped listenerItemTapped;
    /**
     * Holds the complete set of posts that filter draws from. It starts empty and is filled only
     * by setFileList.
     */
    public List<PostsBean> filteredFiles;

    public RSSFeedAdapter(Context context, ArrayList<PostsBean> list, OnRSSFeedTapped listenerItemTapped) {
        this.context = context;
        this.list = list;
        this.listenerItemTapped = listenerItemTapped;
        filteredFiles = new ArrayList<>();
    }

    /**
     * Copying matters when the caller passes the same list the adapter draws from, because filter
     * clears that list and the copy keeps every post. This does not redraw.
     */
    public void setFileList(List<PostsBean> files) {
        filteredFiles.clear();
        filteredFiles.addAll(files);
    }

    @Override
    public RSSFeedAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so its root layout params are not applied; they
        // are set next to full width and wrapped height.
        View view = LayoutInflater.from(context).inflate(R.layout.row_rss_feed,null,false);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.FILL_PARENT,RecyclerView.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final PostsBean rssFeed = list.get(position);
        holder.llRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, taps are ignored.
                if(listenerItemTapped != null)
                    listenerItemTapped.onClickRssFeed(rssFeed);
            }
        });
        if(rssFeed != null){
            // If the thumbnail fails to load, Glide shows ic_no_documents instead.
            Glide.with(context).load(rssFeed.getThumbnail()).error(R.drawable.ic_no_documents).into(holder.ivThumb);
            holder.tvTitle.setText(rssFeed.getTitle_plain());
            // The excerpt is HTML; converting it and calling toString drops both markup and
            // styling, leaving plain text.
            holder.tvDescription.setText(fromHtml(rssFeed.getExcerpt()).toString());
            try {
                // Any parse or formatting exception is swallowed, which leaves the date view with
                // whatever text it had before.
                Date newDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(rssFeed.getDate());
                String newDateString = AppUtils.getFormattedDateFromMillis(context, newDate.getTime());
                holder.tvDate.setText(newDateString);
            }catch (Exception e){}
        }

    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html) {
        Spanned result;
        // The single-argument Html.fromHtml is deprecated from API 24, where the flag form with
        // legacy mode takes its place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    public class Holder extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private TextView tvDescription;
        private TextView tvDate;
        private ImageView ivThumb;
        private LinearLayout llRowLayout;

        public Holder(final View itemView) {
            super(itemView);
            llRowLayout = itemView.findViewById(R.id.ll_row_layout);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDescription = itemView.findViewById(R.id.tv_description);
            tvDate = itemView.findViewById(R.id.tv_date);
            ivThumb = itemView.findViewById(R.id.iv_thumb);
        }
    }

    /**
     * Matching is a case-insensitive substring test on the plain title or the raw excerpt, so text
     * inside the excerpt's HTML can match too. For example, the query "App" keeps a post titled
     * "New app". A null or empty query restores every post.
     */
    public void filter(String query) {
        if (list != null) {
            list.clear();
            if (!TextUtils.isEmpty(query) && query.length() > 0) {
                for (PostsBean s : filteredFiles) {
                    String title = s.getTitle_plain().toLowerCase();
                    String excerpt = s.getExcerpt().toLowerCase();
                    if (title.contains(query.toLowerCase()) || excerpt.contains(query.toLowerCase())) {
                        list.add(s);
                    }
                }
            } else {
                list.addAll(filteredFiles);
            }
            notifyDataSetChanged();
        }
    }
}
