package de.zalritro.idgard.content;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.FavouriteActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.RecentDocActivity;
import de.zalritro.idgard.activity.ViewMessageActivity;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.fragment.FileFragment;
import de.zalritro.idgard.utils.FavFileDataManager;
import de.zalritro.idgard.utils.FileHandler;
import de.zalritro.idgard.utils.RecentFileDataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileListTest extends ContentTest {

    /** The managers are process-wide singletons: start each test with empty favourites and recent files. */
    @Before
    public void clearLists() {
        RecentFileDataManager.getInstance(RuntimeEnvironment.getApplication()).clearAllData();
    }

    /** J40: favourites made on the file screen are listed, searched, opened and removed. */
    @Test
    public void favourites() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        FileFragment files = openBox(main, "Project Alpha", "readme.txt");
        for (String name : new String[]{"readme.txt", "budget.csv"}) {
            View v = reveal(files.getView().findViewById(R.id.rcv_files), name);
            while (!v.isLongClickable()) v = (View) v.getParent();
            v.performLongClick();
            bottomMenu(main, main.getString(R.string.menu_favourite));
        }
        File local = new File(FileHandler.getInstance().getDownloadFolder(1, main), "1001/2007_readme.txt");
        waitFor(local::exists);
        drawer(main, R.id.menu_favourite);
        FavouriteActivity fav = started(main, FavouriteActivity.class);
        RecyclerView list = fav.findViewById(R.id.rcv_files);
        assertEquals(2, list.getAdapter().getItemCount());
        search(fav, "READ");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        search(fav, "");
        tap(list, "readme.txt");
        Intent view = shadowOf(fav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("readme.txt"));
        removeAll(fav, list, "readme.txt", "budget.csv");
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, FavFileDataManager.getInstance(fav).getFavouriteFiles().size());
    }

    /** J41: notes read on the file screen are listed newest first (the first one too), searched, opened and removed. */
    @Test
    public void recentFiles() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        FileFragment files = openBox(main, "Project Alpha", "Welcome");
        for (String note : new String[]{"Welcome", "Kickoff"}) {
            tap(files.getView(), note);
            assertNotNull(shadowOf(main).getNextStartedActivity());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        drawer(main, R.id.menu_recent);
        RecentDocActivity recent = started(main, RecentDocActivity.class);
        RecyclerView list = recent.findViewById(R.id.rcv_files);
        waitFor(() -> list.getChildCount() == 2);
        assertNotNull(text(list.getChildAt(0), "Kickoff"));
        assertNotNull(text(list.getChildAt(1), "Welcome"));
        search(recent, "wel");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        search(recent, "");
        tap(list, "Welcome");
        started(recent, ViewMessageActivity.class);
        removeAll(recent, list, "Kickoff");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Welcome", RecentFileDataManager.getInstance(recent).getRecentFiles().get(0).getName());
    }

    /** At most 50 recent files are kept, the oldest dropped first; they are listed newest first. */
    @Test
    public void recentFilesCappedNewestFirst() throws Exception {
        RecentFileDataManager recent = RecentFileDataManager.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 55; i++) {
            FileDTO f = new FileDTO();
            f.setNodeId("n" + i);
            recent.addToRecentFile(f);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(2);
        }
        ArrayList<FileDTO> files = recent.getRecentFiles();
        assertEquals(50, files.size());
        for (int i = 0; i < 50; i++) assertEquals("n" + (54 - i), files.get(i).getNodeId());
    }

    private static void search(android.app.Activity a, String query) {
        ((SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
    }

    /** Marks the rows with those names and removes them with the trash action. */
    private static void removeAll(android.app.Activity a, RecyclerView list, String... names) throws InterruptedException {
        for (String name : names) {
            View row = text(list, name);
            while (row.getParent() != list) row = (View) row.getParent();
            row.findViewById(R.id.cb_file_mark).performClick();
        }
        a.findViewById(R.id.ll_trash).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
