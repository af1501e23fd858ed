package de.zalritro.idgard.utils;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;

public class FloatingButtonUtils {

    /**
     * The cast throws ClassCastException if the button's parent is not a CoordinatorLayout.
     */
    public static void disableBehaviour(FloatingActionButton floatingActionButton) {
        // Remove the CoordinatorLayout.LayoutParams Behavior of the FloatingActionButton so that
        // the position of the floating action button is always the same
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) floatingActionButton.getLayoutParams();
        // With no behavior, the button neither avoids Snackbars nor hides on scroll.
        params.setBehavior(null);
        // The behavior change only takes effect at the next layout pass, so one is requested here.
        floatingActionButton.requestLayout();
    }

    public static void enableBehaviour(FloatingActionButton floatingActionButton) {
        // Enable the hide / show behaviour of the FloatingActionButton that hides
        // the button when the content scrolls down and re-shows it again
        // if the content scrolls up
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) floatingActionButton.getLayoutParams();
        // A new behavior instance is attached on each call.
        params.setBehavior(new FloatingActionButtonBehavior());
        floatingActionButton.requestLayout();
    }
}
