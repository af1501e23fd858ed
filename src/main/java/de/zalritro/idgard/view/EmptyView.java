/*
 * Placeholder view for empty lists, in one of two states: a progress bar with text, or an icon
 * with text. Every constructor inflates the same layout and adds it as the only child. The two
 * showEmptyView overloads switch between the progress and icon states, while hideEmptyView removes
 * the whole view from layout.
 */
package de.zalritro.idgard.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalritro.idgard.R;

public class EmptyView extends FrameLayout {
    private ImageView ivEmpty;
    private ProgressBar pbEmpty;
    private TextView tvEmpty;

    public EmptyView(@NonNull Context context) {
        super(context);
        initView();
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Inflated without a parent and then added, so the child views exist before any show call
        // uses the cached references.
        View rootView = View.inflate(getContext(), R.layout.list_empty_view, null);
        ivEmpty = rootView.findViewById(R.id.iv_empty);
        pbEmpty = rootView.findViewById(R.id.pb_empty);
        tvEmpty = rootView.findViewById(R.id.tv_empty);
        addView(rootView);
    }

    public void hideEmptyView() {
        setVisibility(GONE);
    }

    /**
     * Text-only variant: the progress bar is shown and the icon hidden.
     */
    public void showEmptyView(@NonNull String emptyText) {
        setVisibility(View.VISIBLE);
        pbEmpty.setVisibility(VISIBLE);
        ivEmpty.setVisibility(GONE);
        tvEmpty.setText(emptyText);
    }

    public void showEmptyView(int iconRes, @NonNull String emptyText) {
        setVisibility(VISIBLE);
        pbEmpty.setVisibility(GONE);
        ivEmpty.setVisibility(VISIBLE);
        ivEmpty.setImageResource(iconRes);
        tvEmpty.setText(emptyText);
    }
}
