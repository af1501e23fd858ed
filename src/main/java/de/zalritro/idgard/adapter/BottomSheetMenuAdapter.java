/*
 * Feeds MenuDTO entries into a RecyclerView shown inside a BottomMenu. The constructor fixes the
 * layout mode, entries and listener for the adapter's lifetime. onCreateViewHolder inflates one
 * shared row layout and reorients it in code only for list mode, so both modes keep the view ids
 * that Holder looks up. onBindViewHolder fills the icon and title and installs a click handler
 * that reports the entry first and then dismisses the sheet through the stored BottomMenu.
 */
package de.zalritro.idgard.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.MenuDTO;
import de.zalritro.idgard.listeners.OnMenuItemTapped;
import de.zalritro.idgard.view.BottomMenu;

import java.util.List;

/**
 * Entries of a BottomMenu: icon above the title in the grid, beside it in the list. A tap reports
 * the entry and closes the sheet.
 */
public class BottomSheetMenuAdapter extends RecyclerView.Adapter<BottomSheetMenuAdapter.Holder> {

    private Context context;
    private BottomMenu bottomMenu;
    private boolean isGrid;
    private List<MenuDTO> listMenu;
    private OnMenuItemTapped listener;

    public BottomSheetMenuAdapter(Context context, BottomMenu bottomMenu, boolean isGrid,
                                  List<MenuDTO> listMenu, OnMenuItemTapped listener) {
        this.context = context;
        this.bottomMenu = bottomMenu;
        this.isGrid = isGrid;
        this.listMenu = listMenu;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_bottom_sheet_menu, parent, false);
        // If the row root is not a LinearLayout, list mode keeps the layout's own arrangement
        // instead of failing on the cast.
        if (!isGrid && itemView instanceof LinearLayout) {
            ((LinearLayout) itemView).setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout) itemView).setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Final so the click handler keeps the entry of this bind; a recycled row gets a new
        // handler on its next bind.
        final MenuDTO menu = listMenu.get(position);
        holder.ivMenuIcon.setImageResource(menu.getMenuIcon());
        holder.tvMenuTitle.setText(menu.getMenuTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClickMenuItem(menu);
                }
                // Runs with or without a listener, after the listener has returned.
                bottomMenu.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows, so onBindViewHolder never reads from it.
        return listMenu != null ? listMenu.size() : 0;
    }

    public class Holder extends RecyclerView.ViewHolder {
        private ImageView ivMenuIcon;
        private TextView tvMenuTitle;

        public Holder(View itemView) {
            super(itemView);
            ivMenuIcon = itemView.findViewById(R.id.iv_menu_icon);
            tvMenuTitle = itemView.findViewById(R.id.tv_menu_title);
        }
    }
}
