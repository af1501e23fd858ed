/*
 * Drives the main screen's box list, logged in against StubServer's data, through ordering,
 * case-blind search, the sort menu, pull-to-refresh, per-row icons and unread counters. Each test
 * logs in with login, then waits on boxes(main, n) until both the adapter and the laid-out rows
 * reach n before reading row texts. A test changes the server side by editing StubServer.data or a
 * box(...) entry before a pull, so the next load must show the change. text returns null for a
 * hidden view, so a null reading means that badge or label is not shown.
 */
package de.zalritro.idgard.boxes;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import org.junit.Test;

import java.util.Arrays;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import stub.Data;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BoxListTest extends BoxScreens {

    @Test
    public void listSearchSortAndRefresh() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        // Waiting on both counts matters: reading names before the rows are laid out would compare
        // against a partial list.
        RecyclerView list = boxes(main, 4);
        // by name, boxes with unread files or notes first
        assertEquals(Arrays.asList("Project Alpha", "Archive", "Data Room", "Team Chat"), names(list));

        SearchView search = (SearchView) item(main, R.id.action_search).getActionView();
        // The upper-case query still matches "Project Alpha", so the filter ignores case.
        search.setQuery("ALPHA", false);
        assertEquals(Arrays.asList("Project Alpha"), names(boxes(main, 1)));
        search.setQuery("", false);
        // Clearing the query must bring all four rows back before sorting, or the sort checks
        // would see a filtered list.
        boxes(main, 4);

        // by date: the first tap asks for the reverse order (oldest first), as the other criteria's first taps do
        tap(main, R.id.item_sort_date);
        // Project Alpha stays first in every order because its unread file and note put it ahead;
        // the oldest-first order of the other three here happens to match the name order.
        assertEquals(Arrays.asList("Project Alpha", "Archive", "Data Room", "Team Chat"), names(list));
        tap(main, R.id.item_sort_date);
        // The second date tap flips only the three boxes below Project Alpha.
        assertEquals(Arrays.asList("Project Alpha", "Team Chat", "Data Room", "Archive"), names(list));
        tap(main, R.id.item_sort_owner);
        assertEquals(Arrays.asList("Project Alpha", "Data Room", "Archive", "Team Chat"), names(list));

        // The box is renamed on the server only, so the new name can show up only through the
        // reload that the pull starts.
        box("1003").name = "Team Room";
        pull(tab(main, 0));
        waitFor(() -> names(list).contains("Team Room"));
    }

    /** A reply without a body (here a server error) leaves the cached list in place. */
    @Test
    public void failedReloadKeepsCachedList() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        RecyclerView list = boxes(main, 4);
        Data.Box broken = new Data.Box();
        broken.id = "1099";
        // Reusing Alice's member entry of 1001 puts the nameless box into her list, so the reload
        // really asks the server about it.
        broken.members.add(member(box("1001"), 1));
        StubServer.data.boxes.add(broken);

        SwipeRefreshLayout refresh = tab(main, 0).getView().findViewById(R.id.swipe_refresh_layout);
        pull(tab(main, 0));
        // Once the spinner stops, the reload is over, and the list must still hold the four cached
        // rows.
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(4, list.getChildCount());
    }

    @Test
    public void expiredSessionAsksToLogInAgain() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        boxes(main, 4);
        // Resetting the server ends the session the app holds, so the next refresh has to end in
        // the session dialog.
        StubServer.reset();
        pull(tab(main, 0));
        waitFor(() -> dialogShows(str(R.string.dialog_title_session)));
    }

    /** Bob: manager of 1001, member of the data room 1002, owner of 1003 (link), 1004 (temporary, link) and 1005. */
    @Test
    public void rowsShowRolesAndBoxTypes() throws Exception {
        RecyclerView list = boxes(login("bob", "bob-pw"), 5);
        String[][] icons = {
                {"Project Alpha", "h", "a", "c"}, {"Data Room", "f", "b", "c"}, {"Team Chat", "g", "a", "d"},
                {"Private Vault", "g", "q", "d"}, {"Archive", "g", "a", "c"}};
        for (String[] b : icons) {
            // The box name is the assertion message, so a failure names the row; the three cells
            // hold icon letters for rights, data room and link.
            assertEquals(b[0], b[1], text(row(list, b[0]), R.id.tv_read_write));
            assertEquals(b[0], b[2], text(row(list, b[0]), R.id.tv_dataroom));
            assertEquals(b[0], b[3], text(row(list, b[0]), R.id.tv_link));
            assertEquals(b[0], "e", text(row(list, b[0]), R.id.tv_box_role));
        }
    }

    /** Alice starts with a file and a note unread in 1001 and a chat message in 1003. */
    @Test
    public void unreadCountsPerBoxAndMarkRead() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        // Tab 1 is the chats page, which lists the same four boxes but counts only chat messages.
        RecyclerView list = boxes(main, 4), chats = list(main, 1);
        waitFor(() -> chats.getChildCount() == 4);
        // The boxes tab counts Alice's unread file and note in Project Alpha as 2, and shows no
        // badge for the chat-only unread of Team Chat.
        assertEquals("2", text(row(list, "Project Alpha"), R.id.tv_notification));
        assertNull(text(row(list, "Team Chat"), R.id.tv_notification));
        assertEquals("1", text(row(chats, "Team Chat"), R.id.tv_notification));
        assertNull(text(row(chats, "Project Alpha"), R.id.tv_notification));

        menu(main, list, "Project Alpha", R.string.commons_mark_this_box_as_read);
        waitFor(() -> text(row(list, "Project Alpha"), R.id.tv_notification) == null);
        // Marking read must also clear the server's unread entries of uid 1 for 1001, not just the
        // badge.
        assertTrue(StubServer.data.unreads.stream().noneMatch(u -> u.uid == 1 && u.bid.equals("1001")));
        // Marking one box read leaves the chat counter of another box untouched.
        assertEquals("1", text(row(chats, "Team Chat"), R.id.tv_notification));

        tap(main, R.id.mark_all_as_read);
        waitFor(() -> text(row(chats, "Team Chat"), R.id.tv_notification) == null);
        // The toolbar action clears every unread entry of uid 1 on the server.
        assertTrue(StubServer.data.unreads.stream().noneMatch(u -> u.uid == 1));
    }
}
