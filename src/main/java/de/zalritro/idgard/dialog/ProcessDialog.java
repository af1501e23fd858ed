package de.zalritro.idgard.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalritro.idgard.R;

/**
 * A dialog used to denoted the proceeding of some process to the user.
 * <p/>
 * You can register a listener to react on the cancelling of the dialog.
 * <p/>
 */
public class ProcessDialog extends AppCompatDialogFragment {

    /**
     * Text to represent the title of the dialog box.
     */
    private String title;

    /**
     * Model for animation progress.
     */
    private ImageView ivProgressImg;

    /**
     * Model for progress text.
     */
    private TextView tvProgressText;

    /**
     * Listener for cancel operation.
     */
    private DialogInterface.OnCancelListener listener;

    /**
     * Generate and returns the ProcessDialog object.
     *
     * @param title Denotes title of the dialog.
     * @return ProcessDialog Object of the process dialog.
     */
    public static ProcessDialog get(String title) {
        ProcessDialog dialog = new ProcessDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Generates and shows the fragment on the UI. For dismissing the dialog
     * use
     * <p/>
     * {@link AppCompatDialogFragment#dismiss()}.
     *
     * @param tag Not used; the fragment is added without a tag.
     */
    public static ProcessDialog show(AppCompatActivity activity,
                                     String tag, String title) {
        ProcessDialog dialog = get(title);

        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        // The fragment is added with a null tag, so it cannot be found by tag. Callers must keep
        // the returned instance to dismiss it.
        fragmentTransaction.add(dialog, null);

        // Allowing state loss lets this run after the activity has saved its state. In that case
        // the dialog is not restored if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();

        return dialog;
    }

    /**
     * Life cycle method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style must be set before super.onCreate(), since the dialog window is built from it.
        setStyle(STYLE_NO_FRAME, R.style.progress_theme);

        Bundle bundle = getArguments();
        // The bundle is null when the dialog is created without get(). The title then stays null
        // and the text view shows nothing.
        if (bundle != null) {
            title = bundle.getString("title");
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * To check if this instance of the process dialog, is being shown right now or not.
     *
     * @return True if shown, false otherwise.
     */
    public boolean isShowing() {
        // Returns false until the view is attached and visible, for example right after show(),
        // because the commit runs later.
        return isVisible();
    }

    /**
     * Life cycle method
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cust_undetermine_dialog, container);

        tvProgressText = view.findViewById(R.id.tv_progress_text);
        tvProgressText.setText(title);
        ivProgressImg = view.findViewById(R.id.iv_progress_image);
        Animation animRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_rotate_progress);
        ivProgressImg.startAnimation(animRotate);
        // Keep the dialog open when touching outside of it
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    /**
     * Sets the listener.
     *
     * @param listener Cancel listener for the dialog.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        // The listener lives only in this field, so a recreated fragment has none.
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    public void onCancel(DialogInterface dialogInterface) {
        // This runs only on a cancel, such as the back key, not on dismiss(). The caller's
        // listener is notified before the base class handles the cancel.
        if (listener != null) {
            listener.onCancel(dialogInterface);
        }
        super.onCancel(dialogInterface);
    }
}
