/*
 * Robolectric tests that drive the document viewer and the news feed against the stub server. Each
 * viewer test logs in, opens contract.pdf from the Data Room through openViewer, and then polls
 * with waitFor until the page label, the page image or a failure message reaches the expected
 * state. Some tests change the stub server's data or reroute a server call before the viewer asks
 * for it. The viewer then meets a document with no pages, a node the server no longer holds, or a
 * reply of the wrong kind. The news test goes from the drawer into the feed list and opens one
 * post.
 */
package de.zalritro.idgard.content;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.DocViewerActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.RSSFeedActivity;
import de.zalritro.idgard.activity.RssFeedViewActivity;
import de.zalritro.idgard.fragment.FileFragment;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewerNewsTest extends ContentTest {

    /** J42: a read-only PDF shows as page images, with next and previous. */
    @Test
    public void docViewer() throws Exception {
        // openViewer returns the controller after setup(), so the activity is already created,
        // started and resumed; get() hands back that live instance.
        DocViewerActivity doc = openViewer(login("alice", "alice-pw")).get();
        TextView page = doc.findViewById(R.id.tv_page_number);
        ImageView image = doc.findViewById(R.id.iv_doc);
        // Both conditions are polled together, because the label can read "1/3" before the first
        // page's image is set; "1/3" means page one of the three pages the server counts.
        waitFor(() -> "1/3".equals(page.getText().toString()) && image.getDrawable() != null);
        shadowOf(doc).clickMenuItem(R.id.item_next);
        waitFor(() -> "2/3".equals(page.getText().toString()));
        shadowOf(doc).clickMenuItem(R.id.item_previous);
        waitFor(() -> "1/3".equals(page.getText().toString()));
        // Previous on the first page must leave the label at 1/3 and keep the viewer open, so this
        // is asserted at once rather than waited for.
        shadowOf(doc).clickMenuItem(R.id.item_previous);
        assertEquals("1/3", page.getText().toString());
        assertFalse(doc.isFinishing());
    }

    /** A document the server counts no pages in closes the viewer. */
    @Test
    public void docWithoutPagesClosesViewer() throws Exception {
        // The replaced bytes form a page tree with an empty Kids array and Count 0. The server
        // therefore counts no pages for this node, and the change is made before the viewer is
        // opened.
        StubServer.find("1002", "contract.pdf").data = ("%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type/Pages/Kids[]/Count 0>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
        DocViewerActivity doc = openViewer(login("alice", "alice-pw")).get();
        // The viewer finishes and shows the toast asynchronously, so each is awaited rather than
        // asserted.
        waitFor(doc::isFinishing);
        waitFor(() -> doc.getString(R.string.toast_operation_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A document removed from the server meanwhile (the read-only id answers 404) closes the viewer with the failure. */
    @Test
    public void goneDocClosesViewer() throws Exception {
        // The runnable removes the node from the root of the second stub box after the listing has
        // shown contract.pdf but before the tap. The row can still be tapped while the server no
        // longer has the file.
        DocViewerActivity doc = openViewer(login("alice", "alice-pw"),
                () -> StubServer.data.boxes.get(1).root.items.remove(StubServer.find("1002", "contract.pdf"))).get();
        waitFor(doc::isFinishing);
        waitFor(() -> doc.getString(R.string.toast_operation_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** After the screen turns, the next page shows on the new screen. */
    @Test
    public void nextPageAfterRotation() throws Exception {
        ActivityController<DocViewerActivity> c = openViewer(login("alice", "alice-pw"));
        // The test waits for the first page before recreate(), so the rotation happens while page
        // 1 is already shown.
        waitFor(() -> "1/3".equals(((TextView) c.get().findViewById(R.id.tv_page_number)).getText().toString()));
        // recreate() tears down and rebuilds the activity as a configuration change does; views
        // are looked up again on the new instance, since the old ones belong to the destroyed one.
        DocViewerActivity doc = c.recreate().get();
        shadowOf(doc).clickMenuItem(R.id.item_next);
        ImageView image = doc.findViewById(R.id.iv_doc);
        waitFor(() -> "2/3".equals(((TextView) doc.findViewById(R.id.tv_page_number)).getText().toString()) && image.getDrawable() != null);
    }

    /** A page reply that is no page (here the page count) fails the page; the viewer stays usable. */
    @Test
    public void pageReplyThatIsNoPage() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        // Every getDocPage call is answered with the getDocPageCount reply for the same two
        // arguments, so the viewer receives a body that is not a page image.
        reroute("getDocPage", (s, a) -> s.getDocPageCount((String) a[0], (String) a[1]));
        DocViewerActivity doc = openViewer(main).get();
        // The failure text is searched for in the window's view tree, as shows does, rather than
        // read from the latest toast.
        waitFor(() -> shows(doc.getWindow().getDecorView(), doc.getString(R.string.toast_operation_failed)));
        // A progress bar that is GONE shows that the failed page load ended its waiting state,
        // which leaves the viewer usable.
        assertEquals(View.GONE, doc.findViewById(R.id.pb).getVisibility());
    }

    /** J43: the news feed lists the posts; a post opens with its text. */
    @Test
    public void news() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        // drawer picks the feed entry in the navigation drawer; started then returns the
        // RSSFeedActivity that the main screen launched.
        drawer(main, R.id.menu_rss_feed);
        RSSFeedActivity feed = started(main, RSSFeedActivity.class);
        RecyclerView list = feed.findViewById(R.id.rcv_rss_feed);
        // The stub feed holds three posts, which load asynchronously.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        tap(list, "Data rooms with agreements");
        RssFeedViewActivity post = started(feed, RssFeedViewActivity.class);
        assertEquals("Data rooms with agreements", ((TextView) post.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Data room owners can now require an agreement before members open the box.",
                ((TextView) post.findViewById(R.id.tv_description)).getText().toString().trim());
        // Only the year is checked, so the assertion does not rest on the shown date format.
        assertTrue(((TextView) post.findViewById(R.id.tv_date)).getText().toString().contains("2024"));
    }

    /** Opens contract.pdf from the Data Room's file screen; meanwhile runs after the listing, before the tap. */
    private static ActivityController<DocViewerActivity> openViewer(MainActivity main, Runnable... meanwhile) throws InterruptedException {
        // openBox returns once the box's listing shows contract.pdf, so any meanwhile step runs
        // against a screen that already holds the row.
        FileFragment files = openBox(main, "Data Room", "contract.pdf");
        for (Runnable r : meanwhile) r.run();
        tap(files.getView().findViewById(R.id.rcv_files), "contract.pdf");
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity then takes it,
        // so the viewer is built from the very intent the tap produced.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(DocViewerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }
}
