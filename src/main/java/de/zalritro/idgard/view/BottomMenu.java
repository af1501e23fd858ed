/*
 * Shows a list or three-column grid of menu entries in a bottom sheet dialog that opens fully
 * expanded. newInstance packs the entries, title and grid flag into the fragment arguments;
 * onCreate unpacks them and onCreateView builds the title label and the RecyclerView adapter from
 * them. The tap listener is held only in a field, not in the arguments, and the adapter gets
 * whatever it holds when onCreateView runs.
 */
package de.zalritro.idgard.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.adapter.BottomSheetMenuAdapter;
import de.zalritro.idgard.dto.MenuDTO;
import de.zalritro.idgard.listeners.OnMenuItemTapped;
import de.zalritro.idgard.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class BottomMenu extends BottomSheetDialogFragment {

    static {
        // Runs once when the class loads and lets AppCompat load vector drawables from resources
        // on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private List<MenuDTO> menuList;
    private Context context;
    private String title;
    private boolean isGrid;
    private OnMenuItemTapped menuTapListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the tablet check in the show listener, which runs after attachment.
        this.context = context;
    }

    public void setMenuTapListener(OnMenuItemTapped menuTapListener) {
        this.menuTapListener = menuTapListener;
    }

    public static BottomMenu newInstance(ArrayList<MenuDTO> menuList, String title, boolean isGrid) {
        Bundle args = new Bundle();
        args.putSerializable("MENU_LIST", menuList);
        args.putString("MENU_TITLE", title);
        args.putBoolean("IS_GRID", isGrid);

        BottomMenu menuBottomSheetDialog = new BottomMenu();
        menuBottomSheetDialog.setArguments(args);
        return menuBottomSheetDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Layout changes are made on show, when the dialog window and the sheet view exist:
        // tablets get a content-wide, full-height window, phones a full-screen one, and the sheet
        // is forced into the expanded state instead of its peek height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (AppUtils.isTablet(context)) {
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
                } else {
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                }

                BottomSheetDialog d = (BottomSheetDialog) dialog;

                FrameLayout bottomSheet = d.findViewById(android.support.design.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Arguments are read before super.onCreate; without them the title and list stay null and
        // the grid flag stays false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.title = bundle.getString("MENU_TITLE");
            this.menuList = (List<MenuDTO>) bundle.getSerializable("MENU_LIST");
            this.isGrid = bundle.getBoolean("IS_GRID");
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_menu_list, container, false);
        TextView tvLable = rootView.findViewById(R.id.tv_dialog_lable);
        tvLable.setText(title);
        // Setting the text size to zero collapses the label when there is no title, instead of
        // leaving an empty line of height.
        if (TextUtils.isEmpty(title)) {
            tvLable.setTextSize(0);
        }
        RecyclerView recyclerView = rootView.findViewById(R.id.rcv_menu_list);
        // Only grid mode sets a layout manager here, with three items per row.
        if (isGrid) {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        }

        recyclerView.setAdapter(new BottomSheetMenuAdapter(getContext(), BottomMenu.this,
                isGrid, menuList, menuTapListener));

        return rootView;
    }
}
