package de.zalritro.idgard.content;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.zalritro.idgard.AppTest;
import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.fragment.FileFragment;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.view.BottomMenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers that find and tap what a user sees on the screens of notes, chat, journal, file lists, viewer and news. */
abstract class ContentTest extends AppTest {

    /** AppPref keeps the last session's cookie in a static field: drop it as a logout does, so each login sends its own. */
    @Before
    public void dropCachedSession() {
        AppPref.get(RuntimeEnvironment.getApplication()).saveIDGardCookieDTO(null);
    }

    /** The first shown text view at or below root with that text, else null. */
    static View text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = text(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Waits for the text below root (scrolling down a list), then clicks the nearest clickable view at or above it. */
    static void tap(View root, String text) throws InterruptedException {
        View v = reveal(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Waits for the text below root; a list is scrolled on row by row until it shows. */
    static View reveal(View root, String text) throws InterruptedException {
        waitFor(() -> {
            if (text(root, text) != null) return true;
            if (root instanceof RecyclerView) {
                RecyclerView list = (RecyclerView) root;
                list.scrollToPosition(((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() + 1);
            }
            return false;
        });
        return text(root, text);
    }

    static void waitText(Activity a, String text) throws InterruptedException {
        waitFor(() -> text(a.getWindow().getDecorView(), text) != null);
    }

    /** Opens a box from the box list; returns its file screen once it lists the item. */
    static FileFragment openBox(MainActivity main, String box, String item) throws InterruptedException {
        tap(main.findViewById(R.id.rcv_files), box);
        waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("BOX");
            return f != null && f.getView() != null;
        });
        FileFragment files = (FileFragment) main.getSupportFragmentManager().findFragmentByTag("BOX");
        reveal(files.getView().findViewById(R.id.rcv_files), item);
        return files;
    }

    /** Taps an entry of the bottom menu open on the activity. */
    static void bottomMenu(FragmentActivity a, String title) throws InterruptedException {
        View[] item = new View[1];
        waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                if (f instanceof BottomMenu && ((BottomMenu) f).getDialog() != null)
                    item[0] = text(((BottomMenu) f).getDialog().getWindow().getDecorView(), title);
            return item[0] != null;
        });
        tap(item[0], title);
    }

    static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Builds the activity of that class that the given one started last. */
    static <T extends Activity> T started(Activity from, Class<T> c) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }
}
