/*
 * Displays the given upload entries in a bottom sheet that opens at full height and snaps back
 * when dragged, with a close icon that dismisses it. newInstance stores the list in the arguments,
 * onCreate reads it back, and onCreateView hands it to BottomSheetUploadStatusAdapter along with
 * this fragment. The show listener sizes the window by tablet or phone and then pins the sheet
 * open.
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
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.adapter.BottomSheetUploadStatusAdapter;
import de.zalritro.idgard.dto.UploadFileDTO;
import de.zalritro.idgard.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FullScreenUploadActivityBottomSheet extends BottomSheetDialogFragment {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private List<UploadFileDTO> uploadList;
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for the tablet check in the show listener and for the adapter built in
        // onCreateView.
        this.context = context;
    }

    public static FullScreenUploadActivityBottomSheet newInstance(ArrayList<UploadFileDTO> uploadList) {
        Bundle args = new Bundle();
        // The list travels under the "MENU_LIST" key, which onCreate reads back by the same name,
        // so both must change together.
        args.putSerializable("MENU_LIST", uploadList);

        FullScreenUploadActivityBottomSheet uploadBottomSheetDialog = new FullScreenUploadActivityBottomSheet();
        uploadBottomSheetDialog.setArguments(args);
        return uploadBottomSheetDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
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

                // Minimum and peek heights are both set to 5000 pixels before expanding, so the
                // sheet starts at that height rather than a short peek.
                bottomSheet.setMinimumHeight(5000);
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(5000);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);

                final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // keep the sheet expanded when the user tries to drag it
                behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // Resetting to expanded as soon as a drag starts makes the sheet snap back
                        // instead of collapsing or hiding.
                        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments the list stays null and is passed to the adapter as such.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.uploadList = (List<UploadFileDTO>) bundle.getSerializable("MENU_LIST");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_upload_status_list, container, false);
        ImageView ivClose = rootView.findViewById(R.id.ic_close);
        // The close icon is the visible way out, since drags are undone by the sheet callback.
        ivClose.setOnClickListener(view -> {
            dismiss();
        });
        RecyclerView recyclerView = rootView.findViewById(R.id.rcv_upload_files);
        recyclerView.setClickable(false);
        BottomSheetUploadStatusAdapter uploadStatusAdapter = new BottomSheetUploadStatusAdapter(context, FullScreenUploadActivityBottomSheet.this, uploadList);
        recyclerView.setAdapter(uploadStatusAdapter);

        return rootView;
    }
}
