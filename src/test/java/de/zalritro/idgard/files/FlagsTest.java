/*
 * Robolectric tests of the per-file flags on the file screen: move, unread marks, lock, favourite
 * and the data-room PDF option. Each test opens a box through the FilesBase helpers, picks an
 * entry from a row's long-press sheet or the selection sheet, and then waits until both the stub
 * server's data and the row's views show the change. Failure cases remove a node from the stub
 * server after its row is shown, so the app's request names a file the server no longer has. The
 * move test builds the picker activity from the intent the main screen started and hands its
 * result back.
 */
package de.zalritro.idgard.files;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MoveActivity;
import de.zalritro.idgard.utils.FavFileDataManager;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27 move, J29 read / unread, J30 lock / unlock, J31 favourite, J32 data-room PDF option. */
public class FlagsTest extends FilesBase {

    /**
     * User id 1 is the logged-in user in these tests, as the lock test's uid check shows; this
     * checks the stub's unread entries for that user and node.
     */
    boolean unread(String nid) {
        return StubServer.data.unreads.stream().anyMatch(u -> u.uid == 1 && u.nid.equals(nid));
    }

    @Test
    public void moveFileIntoFolder() throws Exception {
        open("alice", "Project Alpha");
        // The file is made a favourite first, so the test can check afterwards that the mark
        // follows node 2007 through the move.
        longPress("readme.txt", R.string.menu_favourite);
        longPress("readme.txt", R.string.commons_move);
        // The move picker is started for a result; the test builds it from that intent, since
        // Robolectric does not launch it.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        MoveActivity move = Robolectric.buildActivity(MoveActivity.class, pick.intent).setup().get();
        // Waiting for Docs, tapping it, then waiting for minutes.txt confirms that the picker is
        // inside Docs before the move is confirmed.
        waitFor(() -> row(move.getSupportFragmentManager().findFragmentByTag("FILEFRAGMOVE").getView().findViewById(R.id.rcv_files), R.id.tv_file_name, "Docs") != null);
        row(move.getSupportFragmentManager().findFragmentByTag("FILEFRAGMOVE").getView().findViewById(R.id.rcv_files), R.id.tv_file_name, "Docs")
                .findViewById(R.id.ll_row_layout).performClick();
        waitFor(() -> row(move.getSupportFragmentManager().findFragmentByTag("FILEFRAGMOVE").getView().findViewById(R.id.rcv_files), R.id.tv_file_name, "minutes.txt") != null);
        move.findViewById(R.id.btn_move).performClick();
        assertTrue(move.isFinishing());
        // The picker's result is handed back to the main screen as the system would deliver it.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(move).getResultIntent());
        waitFor(() -> file("readme.txt") == null);
        // On the server the node is now among the items of Docs.
        assertTrue(StubServer.find("1001", "Docs").items.contains(StubServer.find("1001", "readme.txt")));
        // The favourite is kept by node id, which the move does not change.
        assertTrue(FavFileDataManager.getInstance(main).isFavourite("2007"));
    }

    @Test
    public void markUnreadAndRead() throws Exception {
        open("alice", "Project Alpha");
        longPress("budget.csv", R.string.menu_mark_as_unread);
        // Both the server's unread entry and the row's notification icon must change before the
        // read mark is tried.
        waitFor(() -> unread("2008") && file("budget.csv").findViewById(R.id.iv_notification).getVisibility() == View.VISIBLE);
        longPress("budget.csv", R.string.menu_mark_as_read);
        waitFor(() -> !unread("2008") && file("budget.csv").findViewById(R.id.iv_notification).getVisibility() != View.VISIBLE);
    }

    @Test
    public void markingAFileGoneFromTheServerFails() throws Exception {
        open("alice", "Project Alpha");
        select("readme.txt", "budget.csv");
        // budget.csv is removed from the server after it was selected, so the batch mark names a
        // node the server no longer knows.
        StubServer.data.boxes.get(0).root.items.remove(StubServer.find("1001", "budget.csv"));
        files().getView().findViewById(R.id.ll_file_option).performClick();
        tap(R.string.menu_mark_as_unread);
        waitFor(() -> shows(R.string.toast_operation_failed));
    }

    @Test
    public void markingOneFileGoneFromTheServerFails() throws Exception {
        open("alice", "Project Alpha");
        // The row is awaited first so that it is still listed after the server-side removal.
        waitFile("readme.txt");
        StubServer.data.boxes.get(0).root.items.remove(StubServer.find("1001", "readme.txt"));
        longPress("readme.txt", R.string.menu_mark_as_unread);
        waitFor(() -> shows(R.string.toast_operation_failed));
    }

    @Test
    public void lockAndUnlock() throws Exception {
        open("alice", "Project Alpha");
        longPress("readme.txt", R.string.commons_lock);
        // Locked by the user it shows in gray; after the unlock the name returns to black.
        waitFor(() -> StubServer.find("1001", "readme.txt").lock != null
                && ((TextView) file("readme.txt").findViewById(R.id.tv_file_name)).getCurrentTextColor() == Color.GRAY);
        assertEquals(1, StubServer.find("1001", "readme.txt").lock.uid);
        longPress("readme.txt", R.string.commons_unlock);
        waitFor(() -> StubServer.find("1001", "readme.txt").lock == null
                && ((TextView) file("readme.txt").findViewById(R.id.tv_file_name)).getCurrentTextColor() == Color.BLACK);
    }

    @Test
    public void favouriteKeepsFileOffline() throws Exception {
        open("alice", "Project Alpha");
        longPress("readme.txt", R.string.menu_favourite);
        // The offline copy lives under downloads/<box id>/<node id>_<name> in the app's files
        // directory.
        File kept = new File(main.getFilesDir(), "downloads/1001/2007_readme.txt");
        // kept encrypted: complete once past the plain size; it then opens without a download
        waitFor(() -> kept.length() > StubServer.find("1001", "readme.txt").data.length);
        // The favourite icon is checked only after the copy is complete.
        waitFor(() -> file("readme.txt").findViewById(R.id.iv_fav).getVisibility() == View.VISIBLE);
        click("readme.txt");
        viewed("1001", "readme.txt");
        longPress("readme.txt", R.string.menu_un_favourite);
        waitFor(() -> file("readme.txt").findViewById(R.id.iv_fav).getVisibility() != View.VISIBLE);
        // Un-favouriting clears the manager's record as well as the row's icon.
        assertFalse(FavFileDataManager.getInstance(main).isFavourite("2007"));
    }

    @Test
    public void dataRoomPdfOption() throws Exception {
        open("alice", "Data Room");
        longPress("contract.pdf", R.string.cap_dataroom_options);
        // The options appear in an AlertDialog list whose first entry is checked by default.
        waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        ListView options = ((AlertDialog) dialog()).getListView();
        assertEquals(0, options.getCheckedItemPosition());
        // Checking the second entry and confirming must store WATERMARK on the server and change
        // the row's mode label to fm_droplet.
        options.setItemChecked(1, true);
        press(OK);
        waitFor(() -> "WATERMARK".equals(StubServer.find("1002", "contract.pdf").option)
                && main.getString(R.string.fm_droplet).equals(((TextView) file("contract.pdf").findViewById(R.id.tv_file_mode)).getText().toString()));
    }
}
