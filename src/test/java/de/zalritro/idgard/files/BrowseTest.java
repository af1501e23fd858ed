/*
 * Robolectric tests of the file screen, built on the FilesBase helpers. Each test logs in as one
 * of the stub users, opens a box from the box list, and drives rows, long-press sheets, dialogs
 * and sort menu items. It then checks both the rows the screen's adapter binds and the stub
 * server's data. Some tests seed the stub data before login, such as a lock or an extra file, so
 * the first listing already contains it. Others change server data during the test and bring it in
 * by a refresh or a pushed event. Because the app answers asynchronously, most checks are waitFor
 * polls.
 */
package de.zalritro.idgard.files;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import de.zalritro.idgard.R;
import stub.Data;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19-J22: browse, create a folder, rename, delete; the name, lock, selection and sort rules. */
public class BrowseTest extends FilesBase {

    /**
     * Covers the info line, opening a folder, the search filter and pull-to-refresh picking up a
     * name changed on the server.
     */
    @Test
    public void browseFolderSearchAndRefresh() throws Exception {
        open("alice", "Project Alpha");
        // The root of Project Alpha holds six items in the stub data.
        waitFor(() -> list().getAdapter().getItemCount() == 6);
        String info = ((TextView) file("readme.txt").findViewById(R.id.tv_file_info)).getText().toString();
        // The size must appear as the server's exact byte count, framed by ", " on both sides, so
        // it sits between other fields of the info line.
        assertTrue(info, info.contains(", " + StubServer.find("1001", "readme.txt").data.length + " bytes, "));
        click("Docs");
        waitFor(() -> file("minutes.txt") != null && list().getAdapter().getItemCount() == 2);
        // The query filters the open folder's rows: "min" leaves only minutes.txt, and the empty
        // query brings both rows back before the refresh.
        files().onQueryTextChange("min");
        assertEquals(1, list().getAdapter().getItemCount());
        files().onQueryTextChange("");
        // The name is changed directly in the stub data, so only a reload from the server can show
        // the new name.
        StubServer.find("1001", "minutes.txt").name = "minutes-v2.txt";
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reflection fetches
        // it so that onRefresh runs as a swipe would, without a touch gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(files().getView().findViewById(R.id.swipe_refresh_layout))).onRefresh();
        waitFile("minutes-v2.txt");
    }

    @Test
    public void dataRoomAgreementOpensTheBox() throws Exception {
        // This user must accept the box's agreement first; press(OK) accepts it, and the listing
        // with contract.pdf appears only after that.
        open("carol", "Data Room");
        press(OK);
        waitFile("contract.pdf");
        // Acceptance is recorded on the server's entry for the third member of the second box, as
        // cta 1.
        assertEquals(1, StubServer.data.boxes.get(1).members.get(2).cta);
    }

    @Test
    public void sortOrders() throws Exception {
        open("alice", "Project Alpha");
        waitFor(() -> list().getAdapter().getItemCount() == 6);
        // unread items (Docs holds minutes.txt, Kickoff) stay in front, folders before the rest
        shadowOf(main).clickMenuItem(R.id.sort_name);
        // First tap, ascending by name with case ignored: budget.csv, readme.txt, Welcome. The
        // unread Docs and Kickoff stay in front and the folder Images comes next.
        assertEquals(Arrays.asList("Docs", "Kickoff", "Images", "budget.csv", "readme.txt", "Welcome"), names(list()));
        shadowOf(main).clickMenuItem(R.id.sort_name);
        // A second tap on the same entry reverses only the rest of the list, giving Welcome,
        // readme.txt, budget.csv; the unread and folder rows keep their places.
        assertEquals(Arrays.asList("Docs", "Kickoff", "Images", "Welcome", "readme.txt", "budget.csv"), names(list()));
        shadowOf(main).clickMenuItem(R.id.sort_owner);
        // The owner sort puts budget.csv last, and its reverse moves it to index 3, just after the
        // three rows that keep the front.
        assertEquals("budget.csv", names(list()).get(5));
        shadowOf(main).clickMenuItem(R.id.sort_owner);
        assertEquals("budget.csv", names(list()).get(3));
    }

    @Test
    public void typeSortPutsANameWithoutExtensionFirst() throws Exception {
        // A file named LICENSE with no extension and empty content is added to the first box's
        // root before login, so the first listing has seven rows.
        Data.Node license = new Data.Node();
        license.nodeId = "2099";
        license.name = "LICENSE";
        license.kind = "file";
        license.data = new byte[0];
        license.creator = 1;
        StubServer.data.boxes.get(0).root.items.add(license);
        open("alice", "Project Alpha");
        waitFor(() -> list().getAdapter().getItemCount() == 7);
        // Name is tapped twice before the type sort, so the type order is applied after the
        // descending name order.
        shadowOf(main).clickMenuItem(R.id.sort_name);
        shadowOf(main).clickMenuItem(R.id.sort_name);
        shadowOf(main).clickMenuItem(R.id.sort_extention);
        // The name with no extension sorts before the csv and txt files, while the three front
        // rows stay where they were.
        assertEquals(Arrays.asList("Docs", "Kickoff", "Images", "LICENSE", "budget.csv", "readme.txt", "Welcome"), names(list()));
    }

    @Test
    public void createFolderAfterANoteAtTheRoot() throws Exception {
        open("alice", "Project Alpha");
        waitFile("readme.txt");
        menu(R.string.commons_new_message);
        // Choosing the new message entry starts another activity; taking that intent off the queue
        // leaves the file screen in front for the folder dialog.
        shadowOf(main).getNextStartedActivity();
        menu(R.string.commons_new_folder);
        android.view.View d = fragment("createFolderFrag");
        ((EditText) d.findViewById(R.id.et_folder_name)).setText("Plans");
        d.findViewById(R.id.btn_create_folder).performClick();
        waitFile("Plans");
        // The server must record the new node as a folder, not just show a row with that name.
        assertEquals("folder", StubServer.find("1001", "Plans").kind);
    }

    @Test
    public void invalidOrEmptyNamesAreRefused() throws Exception {
        open("alice", "Project Alpha");
        menu(R.string.commons_new_folder);
        android.view.View d = fragment("createFolderFrag");
        ((EditText) d.findViewById(R.id.et_folder_name)).setText("a/b");
        // A name containing a slash turns the create button off.
        assertFalse(d.findViewById(R.id.btn_create_folder).isEnabled());
        // the keyboard's Done key does not pass the turned-off button by
        ((EditText) d.findViewById(R.id.et_folder_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> true);
        // The dialog is still registered after the Done action, which shows the keyboard action
        // neither created a folder nor closed the dialog.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("createFolderFrag"));
        d.findViewById(R.id.btn_close_dialog).performClick();
        longPress("readme.txt", R.string.commons_rename);
        android.view.View r = fragment("Folder_Rename_Dialog");
        ((EditText) r.findViewById(R.id.et_folder_name)).setText(" ");
        assertFalse(r.findViewById(R.id.btn_create_folder).isEnabled());
        ((EditText) r.findViewById(R.id.et_folder_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> true);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Folder_Rename_Dialog"));
    }

    @Test
    public void renameFile() throws Exception {
        open("alice", "Project Alpha");
        longPress("readme.txt", R.string.commons_rename);
        android.view.View r = fragment("Folder_Rename_Dialog");
        ((EditText) r.findViewById(R.id.et_folder_name)).setText("intro.txt");
        r.findViewById(R.id.btn_create_folder).performClick();
        waitFile("intro.txt");
        // The renamed node keeps its id 2007, so renaming changes the existing node rather than
        // creating a new one.
        assertEquals("2007", StubServer.find("1001", "intro.txt").nodeId);
    }

    @Test
    public void deleteOneThenASelection() throws Exception {
        open("alice", "Project Alpha");
        longPress("budget.csv", R.string.commons_delete);
        // The delete is only carried out after the confirmation dialog's positive button.
        press(OK);
        waitFor(() -> file("budget.csv") == null);
        assertNull(StubServer.find("1001", "budget.csv"));
        // Ticking the two rows starts a selection; ll_file_option then opens the sheet that acts
        // on all selected rows.
        select("readme.txt", "Images");
        files().getView().findViewById(R.id.ll_file_option).performClick();
        tap(R.string.commons_delete);
        press(OK);
        waitFor(() -> file("readme.txt") == null && file("Images") == null);
        assertNull(StubServer.find("1001", "readme.txt"));
        assertNull(StubServer.find("1001", "Images"));
        // Docs was not selected, so it must survive the batch delete.
        assertNotNull(StubServer.find("1001", "Docs"));
    }

    @Test
    public void selectionBarCounts() throws Exception {
        open("alice", "Project Alpha");
        waitFor(() -> list().getAdapter().getItemCount() == 6);
        // The box's offline path is recorded before the selection so that it can be compared after
        // the folder tap.
        String path = files().getBox().getOfflineFilePath();
        // while a selection is active, a tap on a folder selects it; the local path stays the box's
        select("readme.txt");
        click("Docs");
        TextView count = files().getView().findViewById(R.id.tv_selection_count);
        // The count is 2 because the tap on Docs during the selection ticked it instead of opening
        // it.
        assertEquals("2 " + main.getString(R.string.commons_selected), count.getText().toString());
        assertEquals(path, files().getBox().getOfflineFilePath());
        files().getView().findViewById(R.id.iv_select_all_file).performClick();
        // Select-all ticks all six rows of the root.
        assertEquals("6 " + main.getString(R.string.commons_selected), count.getText().toString());
    }

    @Test
    public void fileLockedByAnotherUser() throws Exception {
        // The lock belongs to user id 2, not to the logged-in user, and is set before login so
        // that the first listing already shows it.
        Data.Lock lock = new Data.Lock();
        lock.uid = 2;
        lock.author = "Bob Berger";
        StubServer.find("1001", "readme.txt").lock = lock;
        open("alice", "Project Alpha");
        longPress("readme.txt", R.string.commons_rename);
        // Rename is refused with the locked message, and no rename dialog is added.
        waitFor(() -> shows(R.string.toast_file_is_locked));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Folder_Rename_Dialog"));
        click("readme.txt");
        // Opening the locked file shows a dialog whose message has the lock's author name put into
        // dialog_msg_checkout.
        waitFor(() -> shows(dialog().getWindow().getDecorView(), main.getString(R.string.dialog_msg_checkout, "Bob Berger")));
    }

    @Test
    public void liveRightsUpdate() throws Exception {
        open("carol", "Project Alpha");
        // Before the push, this user's rights give no delete entry; offered also dismisses the
        // sheet so that the next long-press opens a fresh one.
        file("readme.txt").findViewById(R.id.ll_row_layout).performLongClick();
        assertFalse(offered(R.string.commons_delete));
        // upload and delete granted (PermissionFlag bits 2 and 4), download withdrawn
        waitFor(() -> StubServer.push("{\"ne\":0,\"bid\":\"1001\",\"cr\":{\"permission\":\"6\"}}") > 0);
        // The pushed rights reach the box's permission object asynchronously, so the test waits
        // for write rights before long-pressing again.
        waitFor(() -> files().getBox().getPermission().isFileW());
        file("readme.txt").findViewById(R.id.ll_row_layout).performLongClick();
        assertTrue(offered(R.string.commons_delete));
        // The same update took away read rights.
        assertFalse(files().getBox().getPermission().isFileR());
    }
}
