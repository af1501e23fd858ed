/*
 * Robolectric tests of the app's offline mode, run against the in-process StubServer.
 * offlineReady() logs in online, keeps the box "Project Alpha" offline, sets an offline password
 * and logs out. The tests then cut the network with network(false) and enter through the login
 * screen's offline dialog. The second test saves a note, queues a picked file and writes a chat
 * message while offline. It then restores the network, logs in online and runs the uploader
 * services by hand until StubServer.data holds all three. State passes between steps only through
 * StubServer.data, the app's storage and the BoxDataManager singleton, so offlineReady() has to
 * run before any offline login.
 */
package de.zalritro.idgard.offline;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;

import de.zalritro.idgard.AppTest;
import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.LoginActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.CreateMessageActivity;
import de.zalritro.idgard.service.OfflineFileUploaderService;
import de.zalritro.idgard.transporter.FileUploaderService;
import de.zalritro.idgard.utils.BoxDataManager;
import stub.StubServer;
import de.zalritro.idgard.activity.SettingsActivity;

import static de.zalritro.idgard.offline.OfflineBoxTest.click;
import static de.zalritro.idgard.offline.OfflineBoxTest.file;
import static de.zalritro.idgard.offline.OfflineBoxTest.menu;
import static de.zalritro.idgard.offline.OfflineBoxTest.offline;
import static de.zalritro.idgard.offline.OfflineBoxTest.row;
import static de.zalritro.idgard.offline.OfflineBoxTest.synchronizing;
import static de.zalritro.idgard.offline.OfflineBoxTest.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of a listing is laid out. */
@Config(qualifiers = "w411dp-h2000dp")
public class OfflineWorkTest extends AppTest {


    @Test
    public void offlineLoginShowsOfflineBox() throws Exception {
        // Must come first: without the offline copy and password it stores, the offline dialog has
        // nothing to unlock.
        offlineReady();
        network(false);
        MainActivity offline = offlineLogin();
        // The click goes to the row's inner layout, which carries the listener, not to the row
        // itself; the box then opens from offline storage alone.
        row(offline, "Project Alpha").findViewById(R.id.ll_row_layout).performClick();
        file(offline, "readme.txt");
        file(offline, "Docs");
    }

    @Test
    public void workMadeOfflineIsSentLater() throws Exception {
        offlineReady();
        network(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the screen turned: the offline main screen is made anew
        MainActivity offline = Robolectric.buildActivity(MainActivity.class, offlinePassword(login)).setup().recreate().get();
        row(offline, "Project Alpha").findViewById(R.id.ll_row_layout).performClick();
        file(offline, "Docs");
        // The floating button of the fragment tagged "BOX" opens the file-operations menu, whose
        // entries appear asynchronously, hence the wait by title.
        offline.getSupportFragmentManager().findFragmentByTag("BOX").getView().findViewById(R.id.fab_file_oprations).performClick();
        waitFor(() -> OfflineBoxTest.menuTitles(offline).containsKey(offline.getString(R.string.commons_new_message)));
        OfflineBoxTest.menuTitles(offline).get(offline.getString(R.string.commons_new_message)).performClick();
        // Robolectric only records the started activity; the test builds CreateMessageActivity
        // itself from that recorded intent.
        waitFor(() -> shadowOf(offline).peekNextStartedActivity() != null);
        CreateMessageActivity note = Robolectric.buildActivity(CreateMessageActivity.class, shadowOf(offline).getNextStartedActivity()).setup().get();
        ((EditText) note.findViewById(R.id.et_title_newnote)).setText("Written offline");
        ((EditText) note.findViewById(R.id.et_content_newnote)).setText("on the train");
        note.findViewById(R.id.btn_save_newnote).performClick();
        waitFor(() -> note.isFinishing());
        // The note must not reach the server while offline: a server node with that title here
        // would mean it was sent at once, not queued.
        assertNull(StubServer.find("1001", "Written offline"));
        // and a file picked for upload
        Uri doc = Uri.parse("content://com.android.providers.downloads.documents/document/plan.txt");
        // Reading this content URI through the resolver yields the bytes of "the plan", standing
        // in for the chosen document.
        shadowOf(offline.getContentResolver()).registerInputStreamSupplier(doc, () -> new ByteArrayInputStream("the plan".getBytes()));
        offline.getSupportFragmentManager().findFragmentByTag("BOX").getView().findViewById(R.id.fab_file_oprations).performClick();
        waitFor(() -> OfflineBoxTest.menuTitles(offline).containsKey(offline.getString(R.string.menu_choose_file)));
        OfflineBoxTest.menuTitles(offline).get(offline.getString(R.string.menu_choose_file)).performClick();
        waitFor(() -> shadowOf(offline).peekNextStartedActivity() != null);
        // Hands the recorded chooser request back as a RESULT_OK result carrying the URI, as if
        // the user had picked the document.
        shadowOf(offline).receiveResult(shadowOf(offline).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(doc));
        // Two queued entries are awaited here, the saved note and the picked file; the check at
        // the end expects this list to be empty.
        waitFor(() -> BoxDataManager.getInstance(offline).getAllOfflineUploadFiles().size() == 2);
        ((TabLayout) offline.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor(() -> true);
        // "android:switcher:<container id>:1" is the tag FragmentPagerAdapter gives the page at
        // position 1. The view is fetched through a supplier, so it is looked up again while the
        // page is still being attached.
        row(() -> offline.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1").getView(), R.id.tv_box_name, "Project Alpha").findViewById(R.id.ll_row_layout).performClick();
        waitFor(() -> offline.getSupportFragmentManager().findFragmentByTag("CHAT") != null);
        View chat = offline.getSupportFragmentManager().findFragmentByTag("CHAT").getView();
        ((EditText) chat.findViewById(R.id.etChatMessage)).setText("Sent from the train");
        chat.findViewById(R.id.tvSendMsg).performClick();

        // the network returns; the next main screen hears of it and starts the sender
        network(true);
        MainActivity main = login("alice", "alice-pw");
        Intent sender;
        // Started services are drained until the offline uploader's intent turns up. If it never
        // does, the queue runs out, sender becomes null and the loop throws, failing the test.
        do sender = shadowOf(main).getNextStartedService();
        while (!sender.getComponent().getClassName().equals(OfflineFileUploaderService.class.getName()));
        // The intent must carry the BOXES extra for the uploader to know which boxes' queued work
        // to send.
        assertTrue(sender.hasExtra("BOXES"));
        // Robolectric does not run started services by itself, so the service is created and given
        // one start command with flags 0 and startId 1.
        Robolectric.buildService(OfflineFileUploaderService.class, sender).create().startCommand(0, 1);
        // The offline uploader in turn starts FileUploaderService for the queued file, which is
        // run the same way.
        do sender = shadowOf(main).getNextStartedService();
        while (!sender.getComponent().getClassName().equals(FileUploaderService.class.getName()));
        Robolectric.buildService(FileUploaderService.class, sender).create().startCommand(0, 1);
        // The node appears in the box before its bytes are set, so the wait also requires data to
        // be non-null.
        waitFor(() -> StubServer.find("1001", "plan.txt") != null && StubServer.find("1001", "plan.txt").data != null);
        assertEquals("the plan", new String(StubServer.find("1001", "plan.txt").data));
        waitFor(() -> StubServer.find("1001", "Written offline") != null && BoxDataManager.getInstance(main).getAllOfflineUploadFiles().isEmpty());
        assertEquals("on the train", StubServer.find("1001", "Written offline").content);
        // data.boxes.get(0) is the first box of the server's seed data; the test expects the
        // offline chat message there.
        waitFor(() -> StubServer.data.boxes.get(0).chat.stream().anyMatch(m -> "Sent from the train".equals(m.text)));
    }

    /** Logged in online: Project Alpha kept offline, an offline password set in data and storage. */
    static void offlineReady() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        // The offline copy is fetched over Wi-Fi, so Wi-Fi is switched on before the box is marked
        // available offline.
        wifi(true);
        menu(main, row(main, "Project Alpha"), R.string.commons_available_offline);
        // Done once a file deep in the box's offline copy has been written with content and no
        // sync is still running.
        waitFor(() -> offline("1001/2002/2003/2004_spec.txt").length() > 0 && !synchronizing(main));
        drawer(main, R.id.menu_setting);
        // The drawer only records the settings intent; the activity is built from it here.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        click(settings, "SET", R.string.key_offline_category);
        click(settings, "DATA_STORAGE", R.string.key_offline);
        // Settings uses the framework fragment manager, so this cast is to
        // android.app.DialogFragment, not the support class imported above.
        android.app.DialogFragment pw = (android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("OfflinePasswordFragment");
        ((EditText) pw.getDialog().findViewById(R.id.et_password)).setText("offline-pw-1");
        ((EditText) pw.getDialog().findViewById(R.id.et_reenter_password)).setText("offline-pw-1");
        pw.getDialog().findViewById(R.id.btn_submit).performClick();
        // The dialog fragment is removed once the password has been accepted; waiting for that
        // makes sure it is stored before logout.
        waitFor(() -> settings.getFragmentManager().findFragmentByTag("OfflinePasswordFragment") == null);
        drawer(main, R.id.menu_logout);
    }

    /** From the launcher activity: "offline mode", the offline password, then the main screen it opens. */
    static MainActivity offlineLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The main screen is built from the intent the offline dialog started, so it opens in
        // offline mode.
        return Robolectric.buildActivity(MainActivity.class, offlinePassword(login)).setup().get();
    }

    /** "offline mode" and the offline password on the login screen; returns the screen it opens. */
    static Intent offlinePassword(LoginActivity login) throws Exception {
        login.findViewById(R.id.txt_offline_mode).performClick();
        // The dialog is shown asynchronously after the tap, hence the wait before looking it up.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("OfflinePWFrag") != null);
        DialogFragment pw = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("OfflinePWFrag");
        ((EditText) pw.getDialog().findViewById(R.id.et_offline_password)).setText("offline-pw-1");
        pw.getDialog().findViewById(R.id.btn_login_offline).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    static void drawer(MainActivity main, int item) {
        // Calls the activity's navigation listener directly with the menu item, bypassing the
        // drawer's views.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    /** The network lost (no active network) or back (Wi-Fi), announced as the system does (sticky). */
    static void network(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // Off means no active network at all; on means Wi-Fi as set up by wifi(true).
        if (on) wifi(true);
        else shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A sticky broadcast is kept and handed to receivers registered later, so a main screen
        // built after this call still learns the state.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
