/*
 * Tests the journal screen of the box "Data Room" against the stub server: paging, a date filter
 * and the CSV export, including two ways the export fails. openJournal brings the activity up with
 * the first 20 rows loaded. scrollToEnd then asks for the next page the way a finished scroll
 * does. The stub's journal list for the box at index 1 is read to compute expected counts and
 * changed to alter what the server returns.
 */
package de.zalritro.idgard.content;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.JournalActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.FileHandler;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import stub.Data;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JournalTest extends ContentTest {

    /** J39: pages of the journal, a date filter, the CSV export into the download folder. */
    @Test
    public void journal() throws Exception {
        JournalActivity journal = openJournal();
        ListView list = journal.findViewById(R.id.lv_journal);
        scrollToEnd(list);
        // The stub's journal for this box has 22 entries: a first page of 20, then 2 more.
        waitFor(() -> list.getCount() == 22);

        shadowOf(journal).clickMenuItem(R.id.item_filter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        pickDate(filter.findViewById(R.id.et_from_date), 1);
        pickDate(filter.findViewById(R.id.et_to_date), 2);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both bounds are local midnight, on January 1 and January 2 of 2025, and an entry counts
        // only if its date lies between those instants, inclusive.
        long from = new GregorianCalendar(2025, 0, 1).getTimeInMillis(), to = new GregorianCalendar(2025, 0, 2).getTimeInMillis();
        int inRange = 0;
        for (Data.Entry e : StubServer.data.boxes.get(1).journal) if (e.date >= from && e.date <= to) inRange++;
        int expected = inRange;
        waitFor(() -> list.getCount() == expected);
        // The range must hold some rows but fewer than one page of 20, so a match of the count
        // shows the filter narrowed the list.
        assertTrue(expected > 0 && expected < 20);

        shadowOf(journal).clickMenuItem(R.id.item_export);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitText(journal, journal.getString(R.string.toast_export_success));
        File csv = new File(FileHandler.getInstance().getDownloadFolder(0, journal), "journal(Data Room).csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("date,user,action,type,item", lines.get(0));
        // One header line plus 22 rows gives 23 lines.
        assertEquals(23, lines.size());
    }

    /** The export's download link fails (the box was deleted meanwhile): the failure is shown. */
    @Test
    public void exportFailureShown() throws Exception {
        JournalActivity journal = openJournal();
        shadowOf(journal).clickMenuItem(R.id.item_export);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the link is answered while its callback waits on the main looper; then the box goes
        OkHttpClient http = ReflectionHelpers.getStaticField(IdgardServices.class, "okHttpClient");
        // Polls up to 500 times 20 ms for the HTTP client to have no running calls. After that the
        // box is removed, so the download the link leads to fails.
        for (int i = 0; i < 500 && http.dispatcher().runningCallsCount() > 0; i++) Thread.sleep(20);
        StubServer.data.boxes.remove(1);
        waitText(journal, journal.getString(R.string.toast_export_failed));
    }

    /** The export request fails (no connection): the failure is shown, and the export can be asked for again. */
    @Test
    public void exportRequestFailureShown() throws Exception {
        JournalActivity journal = openJournal();
        // The rerouted export call is cancelled before it is returned, so running it fails as a
        // lost connection does.
        reroute("exportJournalAsCSV", (s, a) -> {
            Call<ResponseBody> c = s.exportJournalAsCSV((String) a[0]);
            c.cancel();
            return c;
        });
        shadowOf(journal).clickMenuItem(R.id.item_export);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitText(journal, journal.getString(R.string.toast_export_failed));
        shadowOf(journal).clickMenuItem(R.id.item_export);
        // After the failure, asking again shows a new confirmation dialog rather than the old one.
        assertNotSame(ask, ShadowDialog.getLatestDialog());
    }

    /** Paging stops once the rows the server counted are loaded, though more rows may appear meanwhile. */
    @Test
    public void journalPagingStopsAtCount() throws Exception {
        JournalActivity journal = openJournal();
        ListView list = journal.findViewById(R.id.lv_journal);
        scrollToEnd(list);
        waitFor(() -> list.getCount() == 22);
        Data.Entry old = new Data.Entry();
        old.entryId = "4000";
        old.itemName = old.actorName = old.op = old.itemType = "x";
        // An entry added to the stub after paging ended would show up only if the list asked for
        // another page.
        StubServer.data.boxes.get(1).journal.add(0, old);
        scrollToEnd(list);
        // Waits 1.5 s, then idles the main looper so any reply posted to it is handled before the
        // count is checked.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22, list.getCount());
    }

    private static JournalActivity openJournal() throws InterruptedException {
        MainActivity main = login("alice", "alice-pw");
        openBox(main, "Data Room", "contract.pdf");
        shadowOf(main).clickMenuItem(R.id.journal);
        JournalActivity journal = started(main, JournalActivity.class);
        ListView list = journal.findViewById(R.id.lv_journal);
        // The first page is 20 rows. Opening the box "Data Room" first makes the journal menu item
        // act on that box.
        waitFor(() -> list.getCount() == 20);
        return journal;
    }

    /** Shows the last row and lets the scroll come to rest, as a fling to the end does. */
    private static void scrollToEnd(ListView list) throws InterruptedException {
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        // setSelection reports no scroll state, so the scroll listener set on the list is called
        // with SCROLL_STATE_IDLE, which is how the next page is asked for.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "mOnScrollListener")
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Taps the date field and picks that day of January 2025. */
    private static void pickDate(View field, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from 0, so month 0 is January.
        picker.updateDate(2025, 0, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
