package de.zalritro.idgard.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.preference.UserPreference;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.Emoji;

import java.util.ArrayList;

/**
 * This class use for chat screen list
 */

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {

    private Context context;
    private ArrayList<FileDTO> list;
    private String userId;


    public ChatAdapter(Context context, ArrayList<FileDTO> list) {
        this.context = context;
        this.list = list;
        // The user id is read once here, and rows are split into own and other messages against
        // this value.
        userId = UserPreference.getInstance(context).getUserId();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the signed-in user's own messages, drawn on the right, and everything else
        // is type 1. onBindViewHolder casts the holder by this same value, so the two must agree.
        String authorId = list.get(position).getAuthorId();
        if (authorId.equals(userId))
            return 0;
        return 1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // create ViewHolder
        if (viewType == 0) {
            // The row is inflated without a parent, so it gets explicit layout params to fill the
            // list width.
            view = LayoutInflater.from(context).inflate(R.layout.chat_right_raw, null, false);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(layoutParams);
            return new VHRight(view);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.chat_left_raw, null, false);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(layoutParams);
            return new VHLeft(view);
        }
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        FileDTO file = list.get(position);
        String name = "";
        if (getItemViewType(position) == 0) { // right
            ((VHRight) holder).tvMessage.setText(Emoji.replaceInText(file.getText()));
            name = context.getString(R.string.commons_me) + ", ";
        } else { // Left
            ((VHLeft) holder).tvMessage.setText(Emoji.replaceInText(file.getText()));
            name = file.getAuthor() + ", ";
        }
        // The name is HTML-escaped before it goes into the markup, so an author name cannot add
        // tags. The date text is inserted as is.
        Spanned textHtml =
                Html.fromHtml("<font color='#34495e'><B>" + TextUtils.htmlEncode(name) + "</B></font>" +
                        "<font color='#888888'><I>" + AppUtils.getFormattedDateFromMillis(context, file.getTs()) + "<I></font>");
        if (getItemViewType(position) == 0) {  // Right
            ((VHRight) holder).tvUserInfo.setText(textHtml);
        } else { // Left
            ((VHLeft) holder).tvUserInfo.setText(textHtml);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * View holder class to hold single item
     */
    public class Holder extends RecyclerView.ViewHolder {

        public Holder(View itemView) {
            super(itemView);
        }
    }

    class VHLeft extends Holder {
        private TextView tvUserInfo;
        private TextView tvMessage;

        public VHLeft(View itemView) {
            super(itemView);
            tvUserInfo = itemView.findViewById(R.id.tv_UserInfo);
            tvMessage = itemView.findViewById(R.id.tv_Message);
        }
    }

    class VHRight extends Holder {
        private TextView tvUserInfo;
        private TextView tvMessage;

        public VHRight(View itemView) {
            super(itemView);
            tvUserInfo = itemView.findViewById(R.id.tv_UserInfo);
            tvMessage = itemView.findViewById(R.id.tv_Message);
        }
    }


}
