/*
 * Lists box members for selection, tinting selected rows and showing a mark on them. The member
 * list is sorted in place so members with status IN come first. The constructor sorts it, and
 * every notifyDataSetChanged call sorts it again before redrawing. Selection is a separate list of
 * the same member objects, changed by selectToggle, isSelectAll and setSelectedUsers and read back
 * through getSelectedUsers.
 */
package de.zalritro.idgard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.BoxMetaData;
import de.zalritro.idgard.dto.MemberStatus;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends ArrayAdapter<BoxMetaData.MembersEntity> {

    private LayoutInflater inflater;
    private ArrayList<BoxMetaData.MembersEntity> users;
    /**
     * Holds references to entries of users, and getView checks membership with contains.
     */
    private ArrayList<BoxMetaData.MembersEntity> selection = new ArrayList<>();
    private Context context;

    public UserListAdapter(Context context, int resource, ArrayList<BoxMetaData.MembersEntity> usersList) {
        super(context, resource, usersList);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.users = usersList;
        // Sorts the caller's list itself, which is also the list the base ArrayAdapter holds.
        sortByJoinedUser(usersList);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = inflater.inflate(R.layout.row_invite_user, parent, false);
        TextView userName = row.findViewById(R.id.tv_name);
        final ImageView userMark = row.findViewById(R.id.iv_mark);

        if (selection.contains(users.get(position))) {
            row.setBackgroundColor(context.getResources().getColor(R.color.selection_row));
            userMark.setVisibility(View.VISIBLE);
        } else {
            row.setBackgroundColor(Color.TRANSPARENT);
            // INVISIBLE rather than GONE keeps the mark's space, so selected and unselected rows
            // have the same layout.
            userMark.setVisibility(View.INVISIBLE);
        }

        userName.setText(users.get(position).getName());

        return row;
    }

    /**
     * The position is in the current sorted order. The given view's background changes at once,
     * and then the redraw sorts the list again and repaints every row.
     */
    public void selectToggle(int position, View item) {
        if (selection.contains(users.get(position))) {
            selection.remove(users.get(position));
            item.setBackgroundColor(Color.TRANSPARENT);
        } else {
            selection.add(users.get(position));
            item.setBackgroundColor(context.getResources().getColor(R.color.selection_row));
        }
        notifyDataSetChanged();
    }

    /**
     * With true every member is selected; with false the selection ends up empty.
     */
    public void isSelectAll(boolean selectAll) {
        selection.clear();

        for (BoxMetaData.MembersEntity user : users) {
            if (selectAll) {
                selection.add(user);
            }
        }

        notifyDataSetChanged();


    }

    public ArrayList<BoxMetaData.MembersEntity> getSelectedUsers() {
        // Returns the live selection list, not a copy, so changes made by the caller change what
        // the adapter highlights.
        return selection;
    }

    public ArrayList<BoxMetaData.MembersEntity> getUsers() {
        return users;
    }

    /**
     * Incoming members are matched by uid, and the adapter's own instance is stored so contains in
     * getView finds it even when items holds other objects. Duplicates are skipped, null is
     * ignored, and nothing is redrawn here.
     */
    public void setSelectedUsers(ArrayList<BoxMetaData.MembersEntity> items) {
        if (items != null) {
            for (BoxMetaData.MembersEntity user : items) {
                for (BoxMetaData.MembersEntity user_one : users) {
                    if (user_one.getUid() == user.getUid()) {
                        if (!selection.contains(user_one)) {
                            selection.add(user_one);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void notifyDataSetChanged() {
        sortByJoinedUser(users);
        super.notifyDataSetChanged();
    }

    /**
     * sort users list so that all users who have already joined the box are at the top of the list
     */
    private List<BoxMetaData.MembersEntity> sortByJoinedUser(List<BoxMetaData.MembersEntity> items) {
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            BoxMetaData.MembersEntity user = items.get(i);
            if (user.getStatus().equals(MemberStatus.IN.name())) {
                BoxMetaData.MembersEntity tempUser = items.get(index);
                items.set(index, user);
                items.set(i, tempUser);
                index++;
            }
        }
        return items;
    }
}
