package de.zalritro.idgard.boxes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import de.zalritro.idgard.AppTest;
import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.view.BottomMenu;
import stub.Data;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The box screens' tests, on a screen tall enough for every box row: list rows, their menu, dialogs, the server's boxes. */
@Config(qualifiers = "w360dp-h900dp")
abstract class BoxScreens extends AppTest {

    static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Page i of the main screen's pager: 0 boxes, 1 chats. */
    static Fragment tab(MainActivity main, int i) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + i);
    }

    /** Taps an entry of the main screen's toolbar menu. */
    static void tap(MainActivity main, int item) throws InterruptedException {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        waitFor(() -> menu.findItem(item) != null);
        menu.performIdentifierAction(item, 0);
        waitFor(() -> true);
    }

    static MenuItem item(MainActivity main, int item) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(item);
    }

    static RecyclerView list(MainActivity main, int tab) {
        return tab(main, tab).getView().findViewById(R.id.rcv_files);
    }

    /** The box list once it shows n rows. */
    static RecyclerView boxes(MainActivity main, int n) throws InterruptedException {
        RecyclerView list = list(main, 0);
        waitFor(() -> list.getAdapter().getItemCount() == n && list.getChildCount() == n);
        return list;
    }

    static String text(View v, int id) {
        TextView t = v.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /** The row showing that box name. */
    static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(text(list.getChildAt(i), R.id.tv_box_name))) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    static List<String> names(RecyclerView list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) l.add(text(list.getChildAt(i), R.id.tv_box_name));
        return l;
    }

    /** Long-presses the row and taps the entry of its menu with that title. */
    static void menu(MainActivity main, RecyclerView list, String box, int title) throws InterruptedException {
        row(list, box).findViewById(R.id.ll_row_layout).performLongClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("de.zalritro.idgard.fragment.BoxFragment") instanceof BottomMenu);
        RecyclerView entries = ((BottomMenu) main.getSupportFragmentManager()
                .findFragmentByTag("de.zalritro.idgard.fragment.BoxFragment")).getDialog().findViewById(R.id.rcv_menu_list);
        waitFor(() -> entries.getChildCount() > 0);
        for (int i = 0; i < entries.getChildCount(); i++)
            if (str(title).equals(text(entries.getChildAt(i), R.id.tv_menu_title))) {
                entries.getChildAt(i).performClick();
                waitFor(() -> true);
                return;
            }
        throw new AssertionError("no menu entry " + str(title));
    }

    /** Pulls the list down as a user does to refresh it. */
    static void pull(Fragment f) throws Exception {
        Field l = SwipeRefreshLayout.class.getDeclaredField("mListener");
        l.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) l.get(f.getView().findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    /** Whether the latest dialog is showing and shows the text somewhere. */
    static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), text);
    }

    /** The first view from v down that matches. */
    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View x = find(((ViewGroup) v).getChildAt(i), p);
            if (x != null) return x;
        }
        return null;
    }

    /** Builds the activity that the one given started last. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, parcelled(i)).setup().get();
    }

    /** The intent as the receiving activity gets it on a device: a copy, its extras passed through a parcel. */
    static Intent parcelled(Intent i) {
        Parcel p = Parcel.obtain();
        try {
            i.writeToParcel(p, 0);
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    /** Taps the list row that shows that text. */
    static void click(ListView list, String text) throws InterruptedException {
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        throw new AssertionError("no row " + text);
    }

    static Data.Box box(String id) {
        for (Data.Box b : StubServer.data.boxes) if (b.id.equals(id)) return b;
        return null;
    }

    static Data.User user(String login) {
        for (Data.User u : StubServer.data.users) if (u.login.equals(login)) return u;
        return null;
    }

    static Data.Member member(Data.Box b, int uid) {
        for (Data.Member m : b.members) if (m.uid == uid) return m;
        return null;
    }
}
