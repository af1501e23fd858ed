/*
 * Adds a one-pixel gap between list rows with an inset divider painted in it, and extra space
 * below the final row taken from a dimension resource.
 */
package de.zalritro.idgard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.zalritro.idgard.R;

public class RecyclerSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space;
    private Context context;

    public RecyclerSpaceItemDecoration(Context context) {
        this.space = (int) context.getResources().getDimension(R.dimen.list_recycler_bottom_margin_last_element);
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example: with 10 items, position 9 gets the bottom space and no top gap, while each
        // other row gets a 1-pixel top offset that the divider fills.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.bottom = space;
            outRect.top = 0;
        } else {
            outRect.top = 1;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // The last attached child gets no divider; each divider is one pixel tall, placed right
        // under the child's bottom margin, and inset 25 pixels from the left edge and from the
        // right padding edge.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + 1;

            Drawable divider = new ColorDrawable(ContextCompat.getColor(context, R.color.colorListDivider));
            divider.setBounds(25, top, right - 25, bottom);
            divider.draw(c);
        }
    }
}
