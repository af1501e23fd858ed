/*
 * Checks offline copies of boxes, folders and favourites against a stub server. It covers marking
 * a box or folder available offline, watching its sync, syncing again from the row or from
 * settings, stopping a sync, the Wi-Fi-only question, a policy that forbids local storage, and
 * keeping favourites current. Most reads and writes of the stub server's static data happen in
 * blocks synchronized on StubServer.class. Rows and bottom-menu entries are found by their text in
 * RecyclerViews and looked up anew on each check, because lists rebind their views, and menu
 * drives the long-press menu through them. Offline copies are checked as files under the app's
 * downloads directory, each named by its box and folder ids, then its node id and name joined by
 * an underscore.
 */
package de.zalritro.idgard.offline;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import de.zalritro.idgard.AppTest;
import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.SettingsActivity;
import de.zalritro.idgard.sync.SyncManager;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.view.BottomMenu;
import stub.Data;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of a listing is laid out. */
@Config(qualifiers = "w411dp-h2000dp")
public class OfflineBoxTest extends AppTest {

    /**
     * Marks the box available offline from its row menu, then follows the sync through the
     * progress dialog until both the dialog and the row's progress bar are gone, collecting each
     * percentage the row showed.
     */
    @Test
    public void boxAvailableOffline() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        wifi(true);
        menu(main, row(main, "Project Alpha"), R.string.commons_available_offline);
        // The row's progress bar appearing shows that the sync has started, and clicking it opens
        // the progress dialog tagged SYNC_PROGRESS.
        waitFor(() -> row(main, "Project Alpha").findViewById(R.id.pb_sync).isShown());
        row(main, "Project Alpha").findViewById(R.id.pb_sync).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("SYNC_PROGRESS") != null);
        // The dialog's view is kept so its last file name can still be read after the fragment has
        // gone.
        View dialog = main.getSupportFragmentManager().findFragmentByTag("SYNC_PROGRESS").getView();
        // a message at a time, so that each state the row shows is seen (a sync's steps may all land within one idle)
        Set<String> shown = new HashSet<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop ends only when the dialog fragment is gone and the row no longer shows its
        // progress bar; the deadline turns a stuck sync into a failure after 30 seconds.
        for (long end = System.currentTimeMillis() + 30_000; main.getSupportFragmentManager().findFragmentByTag("SYNC_PROGRESS") != null
                || shownIn(main, R.id.pb_sync) != null; ) {
            assertTrue("sync still running after 30 s", System.currentTimeMillis() < end);
            // Background work keeps running while the looper is idle, so a short sleep waits for
            // it to post its next message instead of spinning.
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
            TextView per = shownIn(main, R.id.tv_sync_percentage);
            if (per != null) shown.add(per.getText().toString());
        }
        // what the row showed while the sync ran (or last), and the dialog's last file
        shown.add(((TextView) row(main, "Project Alpha").findViewById(R.id.tv_sync_percentage)).getText().toString());
        // The pattern accepts 1% to 99%, so a row that only ever showed 0% or 100% fails, and the
        // set of texts seen is printed on failure.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("[1-9][0-9]?%")));
        assertEquals("spec.txt", ((TextView) dialog.findViewById(R.id.tv_current_syncfile)).getText().toString());
        // Each path is the box id, then its folder ids, then the node id and name joined by an
        // underscore; a length above zero means content was written.
        for (String f : new String[]{"2002/2003/2004_spec.txt", "2002/2005_minutes.txt", "2007_readme.txt", "2008_budget.csv"})
            assertTrue(f, offline("1001/" + f).length() > 0);
        // The note fetched during the sync is read back from BoxDataManager by its node id.
        assertTrue(BoxDataManager.getInstance(main).getNoteJson("2010").contains("room 2.14"));

        menu(main, row(main, "Project Alpha"), R.string.commons_remove_from_offline);
        // Removing the box deletes its whole directory and clears its offline flag.
        waitFor(() -> !offline("1001").exists() && !AppUtils.isAvailableOffline(main, "1001"));
    }

    /**
     * Page 0 of the main ViewPager is found by the tag a FragmentPagerAdapter gives its pages, and
     * its view is read anew on each check.
     */
    static View row(MainActivity main, String name) {
        return row(() -> main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0").getView(), R.id.tv_box_name, name);
    }

    /** That view of the Project Alpha row if it is shown; looks without running the main looper. */
    static <T extends View> T shownIn(MainActivity main, int id) {
        // Only the children the RecyclerView has laid out are searched, which is why the class
        // asks for a tall screen; a match needs the view to be shown and its row to carry the
        // Project Alpha name.
        View page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0").getView();
        RecyclerView list = page.findViewById(R.id.rcv_files);
        for (int i = 0; i < list.getChildCount(); i++) {
            T v = list.getChildAt(i).findViewById(id);
            if (v != null && v.isShown() && "Project Alpha".equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_box_name)).getText().toString()))
                return v;
        }
        // null means the row is not laid out or the view is hidden, which the sync loop reads as
        // that state being over.
        return null;
    }

    /** The file list's row of that name in the open box. */
    static View file(MainActivity main, String name) throws InterruptedException {
        // The open box's file list sits in the fragment tagged BOX, which exists only after a box
        // row has been clicked.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("BOX") != null);
        return row(() -> main.getSupportFragmentManager().findFragmentByTag("BOX").getView(), R.id.tv_file_name, name);
    }

    /** The row of the first list under root whose name view shows the given name (root looked up anew: pages get new views). */
    static View row(Supplier<View> root, int nameId, String name) {
        // A one-element array lets the lambda record the row, since captured locals must be
        // effectively final; when several rows match, the last one wins.
        View[] found = new View[1];
        // Each attempt is one waitFor. An AssertionError or interrupt on the first two attempts is
        // swallowed and the search runs again, and the third failure is rethrown as an
        // AssertionError.
        for (int attempt = 1; found[0] == null; attempt++) // up to 30 s on a busy machine
            try {
                waitFor(() -> {
                    // root.get() can be null while the page has no view yet; the check then just
                    // returns false and is tried again.
                    RecyclerView list = root.get() == null ? null : root.get().findViewById(R.id.rcv_files);
                    for (int i = 0; list != null && i < list.getChildCount(); i++) {
                        TextView t = list.getChildAt(i).findViewById(nameId);
                        if (t != null && name.equals(t.getText().toString())) found[0] = list.getChildAt(i);
                    }
                    return found[0] != null;
                });
            } catch (AssertionError | InterruptedException e) {
                if (attempt == 3) throw new AssertionError(e);
            }
        return found[0];
    }

    /**
     * Opening the box and marking only its Docs folder must download that folder's files and
     * nothing outside it, and the offline entry must record the folder.
     */
    @Test
    public void folderAvailableOffline() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        wifi(true);
        row(main, "Project Alpha").findViewById(R.id.ll_row_layout).performClick();
        menu(main, file(main, "Docs"), R.string.commons_available_offline);
        waitFor(() -> offline("1001/2002/2003/2004_spec.txt").length() > 0 && offline("1001/2002/2005_minutes.txt").length() > 0
                && !BoxDataManager.getInstance(main).getOfflineBoxesList().get(0).isSynchronizing());
        // The offline entry records the node id of the marked folder, not that of the box.
        assertEquals("2002", BoxDataManager.getInstance(main).getOfflineBoxesList().get(0).getFolderID());
        // The readme lies directly in the box, outside Docs, so it must not be fetched.
        assertFalse(offline("1001/2007_readme.txt").exists());

        menu(main, file(main, "Docs"), R.string.commons_remove_from_offline);
        // Removal deletes the folder's directory and clears the folder's offline flag.
        waitFor(() -> !offline("1001/2002").exists() && !AppUtils.isAvailableOffline(main, "2002"));
    }

    /**
     * After the folder is synced, a file added on the server must reach the device through the
     * Sync now entry of settings.
     */
    @Test
    public void syncNowFromSettings() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        wifi(true);
        row(main, "Project Alpha").findViewById(R.id.ll_row_layout).performClick();
        menu(main, file(main, "Docs"), R.string.commons_available_offline);
        waitFor(() -> offline("1001/2002/2005_minutes.txt").length() > 0
                && !BoxDataManager.getInstance(main).getOfflineBoxesList().get(0).isSynchronizing());
        String nid = serverFile("Docs", "agenda.txt");

        // The drawer item is handed straight to onNavigationItemSelected, and the settings screen
        // is built from the intent this starts.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_setting));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        click(settings, "SET", R.string.key_offline_category);
        // Once the sync is confirmed, the new file must land in the Docs folder, named with the id
        // serverFile returned.
        click(settings, "DATA_STORAGE", R.string.key_sync);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> offline("1001/2002/" + nid + "_agenda.txt").length() > 0);
    }

    /**
     * A sync started from the row fetches only what server events report, so a copy deleted on the
     * device is not restored, while a file added on the server arrives.
     */
    @Test
    public void incrementalSyncBringsNewFile() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        wifi(true);
        menu(main, row(main, "Project Alpha"), R.string.commons_available_offline);
        waitFor(() -> offline("1001/2002/2003/2004_spec.txt").length() > 0 && !synchronizing(main));
        // Deleting a copy on the device, with no server event for it, shows whether a later sync
        // downloads the whole box again.
        assertTrue(offline("1001/2007_readme.txt").delete());
        // nothing new on the server: the sync ends
        row(main, "Project Alpha").findViewById(R.id.tv_sync).performClick();
        // The sync state is already set right after the row's sync button is clicked, before any
        // server answer is awaited.
        assertTrue(synchronizing(main));
        waitFor(() -> !synchronizing(main));

        // serverFile sets both the event's and the box's sequence number to 42, and the saved sync
        // sequence number must equal that at the end.
        String nid = serverFile("Docs", "agenda.txt");
        row(main, "Project Alpha").findViewById(R.id.tv_sync).performClick();
        waitFor(() -> offline("1001/2002/" + nid + "_agenda.txt").length() > 0 && !synchronizing(main));
        // The deleted readme is still missing after the second sync.
        assertFalse(offline("1001/2007_readme.txt").exists());
        // the next sync starts after the latest notification
        assertEquals(42, BoxDataManager.getInstance(main).getOfflineBoxesList().get(0).getSyncSeqNumber());
    }

    /**
     * A note the server refuses with 503 during the first sync must be fetched by a later sync,
     * once the server answers normally again.
     */
    @Test
    public void noteTheServerFailedIsFetchedLater() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        wifi(true);
        synchronized (StubServer.class) {
            // The status is set under the stub's lock before the first sync and put back to 0
            // after it, so only that sync sees the 503.
            StubServer.find("1001", "Kickoff").status = 503;
        }
        menu(main, row(main, "Project Alpha"), R.string.commons_available_offline);
        waitFor(() -> offline("1001/2002/2003/2004_spec.txt").length() > 0 && !synchronizing(main));
        synchronized (StubServer.class) {
            StubServer.find("1001", "Kickoff").status = 0;
        }
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_setting));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        click(settings, "SET", R.string.key_offline_category);
        click(settings, "DATA_STORAGE", R.string.key_sync);
        press(DialogInterface.BUTTON_POSITIVE);
        // String.valueOf turns a missing note into the text null, so the check keeps failing
        // instead of throwing until the note is stored.
        waitFor(() -> String.valueOf(BoxDataManager.getInstance(main).getNoteJson("2010")).contains("room 2.14"));
    }

    /**
     * Clicking the row's sync button while the box is syncing stops the sync, yet the box stays
     * marked available offline.
     */
    @Test
    public void stopSync() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        wifi(true);
        menu(main, row(main, "Project Alpha"), R.string.commons_available_offline);
        // The test waits for the budget copy and later expects the spec copy never to appear, so
        // it relies on the budget file being fetched before the spec file.
        waitFor(() -> offline("1001/2008_budget.csv").length() > 0);
        assertTrue(new SyncManager(main, null, null).isSynchronizing());
        row(main, "Project Alpha").findViewById(R.id.tv_sync).performClick();
        waitFor(() -> !synchronizing(main) && !new SyncManager(main, null, null).isSynchronizing());
        // Fifty more waits give any late download the chance to appear before the spec copy is
        // checked.
        for (int i = 0; i < 50; i++) waitFor(() -> true);
        assertFalse(offline("1001/2002/2003/2004_spec.txt").exists());
        assertTrue(AppUtils.isAvailableOffline(main, "1001"));
    }

    /**
     * On mobile data with the Wi-Fi-only setting on, marking a box asks first: declining leaves it
     * not offline, and accepting starts the download anyway.
     */
    @Test
    public void wifiOnlyRuleAsksFirst() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        wifi(false);
        // The Wi-Fi-only setting must already be on by default, or no question would be asked.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(main.getString(R.string.key_sync_wifi), false));
        menu(main, row(main, "Project Alpha"), R.string.commons_available_offline);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AppUtils.isAvailableOffline(main, "1001"));
        menu(main, row(main, "Project Alpha"), R.string.commons_available_offline);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> offline("1001/2007_readme.txt").length() > 0
                && !BoxDataManager.getInstance(main).getOfflineBoxesList().get(0).isSynchronizing());
    }

    /**
     * A policy with storageOption NO_LOCAL must hide both the available-offline menu entry and the
     * row's sync button.
     */
    @Test
    public void noLocalStorageLevelOffersNoOfflineCopy() throws Exception {
        Map<String, Object> policy = new HashMap<>();
        policy.put("apply", true);
        policy.put("verifyServerCertificate", true);
        policy.put("storageOption", "NO_LOCAL");
        policy.put("cacheOption", "KEEP_ON_LOGOUT");
        policy.put("sessionOption", "REMEMBER");
        // The policy is attached to the stub user before login, so the login already receives it.
        for (Data.User u : StubServer.data.users) if (u.login.equals("alice")) u.policy = policy;
        MainActivity main = login("alice", "alice-pw");
        // Caching is waited out first, so the row and the menu reflect the policy.
        waitFor(() -> !AppUtils.isCaching(main));
        row(main, "Project Alpha").findViewById(R.id.ll_row_layout).performLongClick();
        // The mark-as-read entry shows that the menu is open, so a missing offline entry is not
        // just a menu still loading.
        waitFor(() -> menuTitles(main).containsKey(main.getString(R.string.commons_mark_this_box_as_read)));
        assertFalse(menuTitles(main).containsKey(main.getString(R.string.commons_available_offline)));
        assertFalse(row(main, "Project Alpha").findViewById(R.id.tv_sync).isShown());
    }

    /**
     * A favourite's copy is fetched right away, and a server change announced by a pushed event
     * replaces it.
     */
    @Test
    public void favouriteKeptCurrent() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        row(main, "Project Alpha").findViewById(R.id.ll_row_layout).performClick();
        menu(main, file(main, "readme.txt"), R.string.menu_favourite);
        File copy = offline("1001/2007_readme.txt");
        waitFor(() -> copy.length() > 0);
        long before = copy.length();
        synchronized (StubServer.class) {
            Data.Node readme = StubServer.find("1001", "readme.txt");
            // The new content is longer than the first copy, because the test compares file
            // lengths only.
            readme.data = "Project Alpha: shared space for the team and its guests, replaced by Bob.\n".getBytes();
            readme.ts = System.currentTimeMillis();
        }
        // push is retried until it returns a count above zero; the event names the readme's node
        // in box 1001.
        waitFor(() -> StubServer.push("{\"ne\":19,\"bid\":\"1001\",\"nid\":\"2007\",\"pid\":\"2001\",\"seq\":7}") > 0);
        waitFor(() -> copy.length() > before);
    }

    /**
     * Each new main screen checks favourites against the server and downloads only those whose
     * server time changed; downloads are counted as OPEN entries in the box journal.
     */
    @Test
    public void currentFavouriteNotFetchedAgain() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        row(main, "Project Alpha").findViewById(R.id.ll_row_layout).performClick();
        menu(main, file(main, "readme.txt"), R.string.menu_favourite);
        waitFor(() -> offline("1001/2007_readme.txt").length() > 0);
        // The first extra login after favouriting sets the baseline, and settle runs after every
        // login before anything is counted.
        login("alice", "alice-pw"); // each new main screen checks the favourites against the server
        settle();
        long opened = opens("readme.txt");
        login("alice", "alice-pw");
        settle();
        // An unchanged favourite adds no OPEN entry on the next start.
        assertEquals(opened, opens("readme.txt"));
        // changed on the server: the next start fetches it, the one after that not again
        synchronized (StubServer.class) {
            // Only the server timestamp changes, and that alone must make the next start fetch the
            // file again.
            StubServer.find("1001", "readme.txt").ts = System.currentTimeMillis();
        }
        login("alice", "alice-pw");
        settle();
        long fetched = opens("readme.txt");
        assertTrue(fetched > opened);
        login("alice", "alice-pw");
        settle();
        assertEquals(fetched, opens("readme.txt"));
    }

    /** Downloads of that file of box 1001 in its journal. */
    static long opens(String name) {
        // Counting under the stub's lock keeps the journal from changing during the stream; the
        // first box of the stub data is the one these tests use.
        synchronized (StubServer.class) {
            return StubServer.data.boxes.get(0).journal.stream().filter(e -> e.op.equals("OPEN") && e.itemName.equals(name)).count();
        }
    }

    static boolean synchronizing(MainActivity main) {
        // Looks at the first offline entry only, so one must exist; with none, get(0) throws.
        return BoxDataManager.getInstance(main).getOfflineBoxesList().get(0).isSynchronizing();
    }

    /** Adds a file under the named folder of box 1001, as another member would; its event is past the app's first checkpoint. */
    static String serverFile(String folder, String name) {
        // The new node and its event are both built under the stub's lock, so a concurrent sync
        // never sees one without the other.
        synchronized (StubServer.class) {
            Data.Node parent = StubServer.find("1001", folder), n = new Data.Node();
            // The node id comes from the stub's running counter, which is advanced for the next
            // caller.
            n.nodeId = "" + StubServer.data.next++;
            n.kind = "file";
            n.name = name;
            n.creator = 2;
            n.ts = System.currentTimeMillis();
            n.data = "new agenda\n".getBytes();
            parent.items.add(n);
            Data.Box b = StubServer.data.boxes.get(0);
            Data.Event e = new Data.Event();
            e.ne = 11;
            e.bid = b.id;
            e.nid = n.nodeId;
            e.pid = parent.nodeId;
            // 42 is set on both the event and the box, and incrementalSyncBringsNewFile expects it
            // afterwards as the saved sync sequence number.
            e.seq = b.seq = 42;
            b.events.add(e);
            // The id is returned because the offline copy's file name starts with it.
            return n.nodeId;
        }
    }

    /** Clicks a preference of the settings screen's fragment with that tag. */
    static void click(SettingsActivity settings, String tag, int key) throws InterruptedException {
        // Unlike tap in SettingsTest, this calls the preference's click listener directly,
        // bypassing the list rows, so the preference must have a listener set.
        waitFor(() -> settings.getFragmentManager().findFragmentByTag(tag) != null);
        Preference p = ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag(tag)).findPreference(settings.getString(key));
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        waitFor(() -> true);
    }

    /** Long-presses the row and taps the bottom menu entry with the given title (the row found again if the list was redrawn meanwhile). */
    static void menu(MainActivity main, View row, int title) throws InterruptedException {
        String text = main.getString(title);
        // Tries up to three long-presses. Between tries the row is looked up again by its box
        // name, or by its file name if it has none, since the old view may meanwhile have been
        // rebound to another item.
        for (int attempt = 1; ; attempt++) {
            row.findViewById(R.id.ll_row_layout).performLongClick();
            try {
                waitFor(() -> menuTitles(main).containsKey(text));
                break;
            } catch (AssertionError e) {
                if (attempt == 3) throw e;
                TextView box = row.findViewById(R.id.tv_box_name);
                row = box != null ? row(main, box.getText().toString()) : file(main, ((TextView) row.findViewById(R.id.tv_file_name)).getText().toString());
            }
        }
        // The entry is clicked from a fresh lookup, after the wait has confirmed that the title is
        // there.
        menuTitles(main).get(text).performClick();
    }

    /** The entries of the bottom menu on screen by title. */
    static Map<String, View> menuTitles(MainActivity main) {
        // Entries of each BottomMenu fragment that has a view are merged, counting only laid-out
        // rows; a title that appears twice keeps the last row seen.
        Map<String, View> items = new HashMap<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof BottomMenu) || f.getView() == null) continue;
            RecyclerView list = f.getView().findViewById(R.id.rcv_menu_list);
            for (int i = 0; i < list.getChildCount(); i++)
                items.put(((TextView) list.getChildAt(i).findViewById(R.id.tv_menu_title)).getText().toString(), list.getChildAt(i));
        }
        return items;
    }


    /** Wi-Fi on and the active network, or off with the mobile network active. */
    static void wifi(boolean on) {
        // The active network is always set to a connected one, so the app never sees no network;
        // only its type switches between Wi-Fi and mobile, and the Wi-Fi slot is emptied when
        // Wi-Fi is off.
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
        int type = on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, on ? info : null);
        cm.setActiveNetworkInfo(info);
    }

    /**
     * Offline copies live under downloads in the app's files directory, and the path given is
     * relative to that directory.
     */
    static File offline(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/" + path);
    }
}
