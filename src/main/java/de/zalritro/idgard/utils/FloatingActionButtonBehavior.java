package de.zalritro.idgard.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * The Floating Action Button Helper Class
 */
public class FloatingActionButtonBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    /**
     * The no-argument constructor is used when the behavior is attached in code, as
     * FloatingButtonUtils.enableBehaviour does.
     */
    public FloatingActionButtonBehavior() {
        super();
    }

    /**
     * CoordinatorLayout needs this two-argument constructor to create the behavior when it is
     * named in an XML layout attribute. The attributes are not read.
     */
    public FloatingActionButtonBehavior(Context context, AttributeSet attrs) {
        super();
    }

    /**
     * Called when the FloatingActionButton starts a nested scroll.
     *
     * @param coordinatorLayout
     * @param child
     * @param directTargetChild
     * @param target
     * @param nestedScrollAxes
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        boolean returnValue = false;

        // Only a purely vertical nested scroll is accepted. Any other axis value, including
        // vertical combined with horizontal, is passed to the default implementation.
        if (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) {
            returnValue = true;
        } else {
            returnValue = super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
        }

        return returnValue;
    }

    /**
     * Called when the nested scroll being performed by the view associated with this {@link Behavior} has progressed.
     * This method will be called after the view has consumed the scrolling offset.
     *
     * @param coordinatorLayout
     * @param child
     * @param target
     * @param dxConsumed
     * @param dyConsumed
     * @param dxUnconsumed
     * @param dyUnconsumed
     */
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // The button reacts to dyConsumed, the distance the content actually scrolled. Overscroll
        // at the ends is reported in dyUnconsumed and does not toggle the button.
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // Checking visibility first means hide() and show() only run on a state change, not on
        // every scroll step.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            // User scrolled down and the FAB is currently visible -> hide the FAB
            child.hide();
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            // User scrolled up and the FAB is currently not visible -> show the FAB
            child.show();
        }
    }

    /**
     * Called to determine if this {@link Behavior} is intending to depend on the
     * specified dependency view.
     * If this {@link Behavior} differs in positioning,
     * height or width
     * when the specified dependency view changes, then this {@link Behavior} should
     * return {@code true}.
     * <p/>
     * If this {@link Behavior} returned {@code true} for a dependency view
     * previously and still does, the {@link Behavior#onDependentViewChanged(CoordinatorLayout, View, View)}
     * method will still be called.
     *
     * @param parent
     * @param child  the child view
     * @param dependency
     * @return {@code true} if this {@link Behavior} is dependent on the specified dependency, {@code false} otherwise
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // Only a Snackbar layout moves the button. Every other sibling view is ignored.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    /**
     * Called when the dependent view being observed has changed.
     * <p/>
     * This method will also be called when first adding a {@link Behavior} to a
     * {@link CoordinatorLayout} with a given {@link Behavior#layoutDependsOn(CoordinatorLayout, View, View)}
     * method.
     *
     * @param parent
     * @param child      the child view
     * @param dependency
     * @return {@code true} if an update was made to the child view
     */
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // This lifts the button by however much of the Snackbar is on screen. For example, a 48px
        // Snackbar at translation 0 gives -48, so the button rises 48px. While the Snackbar slides
        // in at translation 48, the result is 0. Math.min keeps the value at or below 0, so the
        // button never goes below its resting position.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);

        // Returning true tells CoordinatorLayout that the child was moved on every call.
        return true;
    }
}
