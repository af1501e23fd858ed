package de.zalritro.idgard.offline;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import de.zalritro.idgard.AppTest;
import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.dialog.SyncProgressDialog;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.view.BottomMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfflineBoxTest extends AppTest {

    @Test
    public void boxAvailableOffline() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        wifi(true);
        menu(main, row(main, "Project Alpha"), R.string.commons_available_offline);
        waitFor(() -> row(main, "Project Alpha").findViewById(R.id.pb_sync).isShown());
        row(main, "Project Alpha").findViewById(R.id.pb_sync).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("SYNC_PROGRESS") != null);
        View dialog = main.getSupportFragmentManager().findFragmentByTag("SYNC_PROGRESS").getView();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("SYNC_PROGRESS") == null
                && !row(main, "Project Alpha").findViewById(R.id.pb_sync).isShown());
        // what the row and the dialog showed last while the sync ran
        assertTrue(((TextView) row(main, "Project Alpha").findViewById(R.id.tv_sync_percentage)).getText().toString().matches("[1-9][0-9]?%"));
        assertEquals("spec.txt", ((TextView) dialog.findViewById(R.id.tv_current_syncfile)).getText().toString());
        for (String f : new String[]{"2002/2003/2004_spec.txt", "2002/2005_minutes.txt", "2007_readme.txt", "2008_budget.csv"})
            assertTrue(f, offline("1001/" + f).length() > 0);
        assertTrue(BoxDataManager.getInstance(main).getNoteJson("2010").contains("room 2.14"));

        menu(main, row(main, "Project Alpha"), R.string.commons_remove_from_offline);
        waitFor(() -> !offline("1001").exists() && !AppUtils.isAvailableOffline(main, "1001"));
    }

    static View row(MainActivity main, String name) {
        return row(main.findViewById(android.R.id.content), R.id.tv_box_name, name);
    }

    /** The file list's row of that name in the open box. */
    static View file(MainActivity main, String name) throws InterruptedException {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("BOX") != null);
        return row(main.getSupportFragmentManager().findFragmentByTag("BOX").getView(), R.id.tv_file_name, name);
    }

    /** The row of the first list under root whose name view shows the given name. */
    static View row(View root, int nameId, String name) {
        View[] found = new View[1];
        try {
            waitFor(() -> {
                RecyclerView list = root.findViewById(R.id.rcv_files);
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    TextView t = list.getChildAt(i).findViewById(nameId);
                    if (t != null && name.equals(t.getText().toString())) found[0] = list.getChildAt(i);
                }
                return found[0] != null;
            });
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return found[0];
    }

    @Test
    public void folderAvailableOffline() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        wifi(true);
        row(main, "Project Alpha").findViewById(R.id.ll_row_layout).performClick();
        menu(main, file(main, "Docs"), R.string.commons_available_offline);
        waitFor(() -> offline("1001/2002/2003/2004_spec.txt").length() > 0 && offline("1001/2002/2005_minutes.txt").length() > 0
                && !BoxDataManager.getInstance(main).getOfflineBoxesList().get(0).isSynchronizing());
        assertEquals("2002", BoxDataManager.getInstance(main).getOfflineBoxesList().get(0).getFolderID());
        assertFalse(offline("1001/2007_readme.txt").exists());

        menu(main, file(main, "Docs"), R.string.commons_remove_from_offline);
        waitFor(() -> !offline("1001/2002").exists() && !AppUtils.isAvailableOffline(main, "2002"));
    }

    /** Long-presses the row and taps the bottom menu entry with the given title. */
    static void menu(MainActivity main, View row, int title) throws InterruptedException {
        row.findViewById(R.id.ll_row_layout).performLongClick();
        String text = main.getString(title);
        View[] item = new View[1];
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (!(f instanceof BottomMenu) || f.getView() == null) continue;
                RecyclerView list = f.getView().findViewById(R.id.rcv_menu_list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView t = list.getChildAt(i).findViewById(R.id.tv_menu_title);
                    if (text.equals(t.getText().toString())) item[0] = list.getChildAt(i);
                }
            }
            return item[0] != null;
        });
        item[0].performClick();
    }

    /** Free space on the data partition (Robolectric reports none unless told). */
    @Before
    public void space() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** Wi-Fi on and the active network, or off with the mobile network active. */
    static void wifi(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
        int type = on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, on ? info : null);
        cm.setActiveNetworkInfo(info);
    }

    static File offline(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/" + path);
    }
}
