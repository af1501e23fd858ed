/*
 * Robolectric tests for content shared into the app from another app. Each test builds an
 * ACTION_SEND or ACTION_SEND_MULTIPLE intent carrying file URIs or text, logs in, and starts
 * MoveActivity with it. Through receive it picks the target box and possibly a folder, then taps
 * upload or chat. The test starts the upload service itself with runUploads and checks the bytes
 * that arrive on the stub server. Failure cases reroute a server call to a cancelled call, strip a
 * member's rights on the server, switch on offline mode, or use a read-only box.
 */
package de.zalritro.idgard.files;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.MoveActivity;
import de.zalritro.idgard.utils.BoxDataManager;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import stub.Data;
import stub.StubServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J34: files and text shared into the app from another app; a read-only box refuses them. */
public class ShareInTest extends FilesBase {
    /**
     * TemporaryFolder creates a fresh directory for each test and deletes it afterwards; the
     * shared files are written there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    MoveActivity move;

    Uri shared(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return Uri.fromFile(f);
    }

    /**
     * Returns null while the fragment or its view does not exist yet, so it can be polled in
     * waitFor; row itself returns null for a null list.
     */
    RecyclerView rows(String tag) {
        Fragment f = move.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.rcv_files);
    }

    /** Logs in, receives the share, picks the box and, unless null, a folder in it; waits for a row shown there. */
    void receive(Intent share, String box, String folder, String shown) throws Exception {
        main = login("alice", "alice-pw");
        // Read permission for external storage is granted so the activity may open the shared
        // URIs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        move = Robolectric.buildActivity(MoveActivity.class, share).setup().get();
        // BOXFRAGSHARE lists the boxes; once a box is chosen, FILEFRAGMOVE lists its files.
        waitFor(() -> row(rows("BOXFRAGSHARE"), R.id.tv_box_name, box) != null);
        row(rows("BOXFRAGSHARE"), R.id.tv_box_name, box).findViewById(R.id.ll_row_layout).performClick();
        if (folder != null) {
            waitFor(() -> row(rows("FILEFRAGMOVE"), R.id.tv_file_name, folder) != null);
            row(rows("FILEFRAGMOVE"), R.id.tv_file_name, folder).findViewById(R.id.ll_row_layout).performClick();
        }
        // The shown name is a row known to be in the target folder, which proves the intended
        // folder is open before any tap on upload.
        waitFor(() -> row(rows("FILEFRAGMOVE"), R.id.tv_file_name, shown) != null);
    }

    @Test
    public void shareOneFile() throws Exception {
        receive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared("offer.txt", "the offer")),
                "Project Alpha", null, "readme.txt");
        move.findViewById(R.id.btn_upload).performClick();
        // runUploads waits for the app to start the upload service and then runs it directly.
        runUploads();
        arrived("1001", "offer.txt", "the offer");
    }

    @Test
    public void shareSeveralFilesIntoAFolder() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(shared("a.txt", "aaa"), shared("table-of-contents.txt", "bbb")));
        receive(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris),
                "Project Alpha", "Docs", "minutes.txt");
        move.findViewById(R.id.btn_upload).performClick();
        runUploads();
        // The second file is awaited before both are checked, so the earlier upload has finished
        // too.
        waitFor(() -> StubServer.find("1001", "table-of-contents.txt") != null);
        assertArrayEquals("aaa".getBytes(UTF_8), StubServer.find("1001", "a.txt").data);
        // Exactly the two shared names are among the items of Docs, so both landed in the chosen
        // folder and not at the root.
        assertEquals(2, StubServer.find("1001", "Docs").items.stream().filter(n -> n.name.matches("a\\.txt|table-of-contents\\.txt")).count());
    }

    /** A file shared by the storage's document provider (id "primary:<path>") is read below the storage's root. */
    @Test
    public void shareStorageDocument() throws Exception {
        // The document id in the URI, percent-encoded, is primary:Download/offer.txt; the file is
        // placed at that relative path below the external storage root.
        File f = new File(Environment.getExternalStorageDirectory(), "Download/offer.txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "the offer".getBytes(UTF_8));
        receive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Foffer.txt")), "Project Alpha", null, "readme.txt");
        move.findViewById(R.id.btn_upload).performClick();
        runUploads();
        arrived("1001", "offer.txt", "the offer");
    }

    /** In offline mode a shared file waits among the offline uploads and is not queued for upload as well; one over
     *  the size limit is not kept. */
    @Test
    public void shareOfflineWaits() throws Exception {
        File big = tmp.newFile("big.mp4");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // setLength sizes the file to 5000000001 bytes without writing content, which puts it
            // over the size limit.
            f.setLength(5000000001L);
        }
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(shared("offer.txt", "the offer"), Uri.fromFile(big)));
        receive(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris),
                "Project Alpha", null, "readme.txt");
        // Offline mode is switched on only after receive, so login and the listings still ran
        // online.
        MainActivity.isOfflineMode = true;
        move.findViewById(R.id.btn_upload).performClick();
        // Only offer.txt is kept as an offline upload; the oversized file is dropped.
        assertEquals(1, BoxDataManager.getInstance(move).getAllOfflineUploadFiles().size());
        // No start of the upload service may be queued, so nothing is uploaded twice.
        assertNull(uploaderStart());
    }

    @Test
    public void shareTextAsNote() throws Exception {
        receive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/offer"),
                "Project Alpha", null, "readme.txt");
        move.findViewById(R.id.btn_upload).performClick();
        // The dialog for the note title is registered under the empty tag.
        waitFor(() -> move.getSupportFragmentManager().findFragmentByTag("") != null);
        android.view.View d = move.getSupportFragmentManager().findFragmentByTag("").getView();
        ((EditText) d.findViewById(R.id.et_box_title)).setText("Offer link");
        d.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> StubServer.find("1001", "Offer link") != null);
        // The note's content is the shared text, and its name is the title entered.
        assertEquals("https://example.org/offer", StubServer.find("1001", "Offer link").content);
    }

    /** A box list that fails to load, as without a connection, says so instead of waiting on. */
    @Test
    public void failedBoxListSaysSo() throws Exception {
        main = login("alice", "alice-pw");
        // getBoxes is answered by a call cancelled before it runs, so the request fails as it
        // would without a connection.
        reroute("getBoxes", (s, a) -> {
            Call<?> c = s.getBoxes();
            c.cancel();
            return c;
        });
        // receive is not used here, since the box list never loads; the activity is built directly
        // from a text share.
        move = Robolectric.buildActivity(MoveActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "note")).setup().get();
        waitFor(() -> shows(move.getWindow().getDecorView(), app.getString(R.string.server_connection_failed)));
    }

    @Test
    public void shareTextAsChatMessage() throws Exception {
        receive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/offer"),
                "Team Chat", null, "Agenda");
        // Bob has taken Alice's chat right away meanwhile: the server refuses the message
        Data.Member alice = StubServer.data.boxes.get(2).members.get(1);
        // The 0x28 bits of this member's rights are cleared on the server, so the send is refused;
        // they are set again further down.
        alice.perm &= ~0x28;
        move.findViewById(R.id.btn_chat).performClick();
        waitFor(() -> move.getSupportFragmentManager().findFragmentByTag("") != null);
        android.view.View d = move.getSupportFragmentManager().findFragmentByTag("").getView();
        d.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> shows(move.getWindow().getDecorView(), app.getString(R.string.toast_operation_failed)));
        // After the refusal the activity stays open, so the user can try again.
        assertFalse(move.isFinishing());
        // given back; the user stops waiting and closes the dialog before the answer comes
        alice.perm |= 0x28;
        // The send is repeated, then the waiting dialog is cancelled and the text dialog closed
        // before the answer arrives.
        d.findViewById(R.id.btn_ok).performClick();
        ShadowDialog.getLatestDialog().cancel();
        d.findViewById(R.id.btn_cancel).performClick();
        List<Data.Msg> chat = StubServer.data.boxes.get(2).chat;
        // The chat starts with three messages, so the shared text becomes the fourth.
        waitFor(() -> chat.size() == 4);
        // The pause and the extra poll give the late answer time to be handled after the dialogs
        // are gone, before the stored text is checked.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals("https://example.org/offer", chat.get(3).text);
        // sent again; the user stops waiting and leaves the app before the answer comes
        move.findViewById(R.id.btn_chat).performClick();
        waitFor(() -> move.getSupportFragmentManager().findFragmentByTag("") != null);
        // All four steps run while the test holds the StubServer class monitor, so any code that
        // locks the same monitor waits until the activity has been paused and stopped.
        synchronized (StubServer.class) {
            move.getSupportFragmentManager().findFragmentByTag("").getView().findViewById(R.id.btn_ok).performClick();
            ShadowDialog.getLatestDialog().cancel();
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(move);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(move);
        }
        // The fifth message is stored and the activity finishes, even though it was stopped before
        // the answer came.
        waitFor(() -> chat.size() == 5 && move.isFinishing());
    }

    /** The message cannot be sent (no connection): the wait ends with the failure shown. */
    @Test
    public void chatMessageWithoutConnection() throws Exception {
        receive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/offer"),
                "Team Chat", null, "Agenda");
        // sendMessage is answered by an already cancelled call, so the send fails as it would
        // without a connection.
        reroute("sendMessage", (s, a) -> {
            Call<ResponseBody> c = s.sendMessage((String) a[0], (RequestBody) a[1]);
            c.cancel();
            return c;
        });
        move.findViewById(R.id.btn_chat).performClick();
        waitFor(() -> move.getSupportFragmentManager().findFragmentByTag("") != null);
        move.getSupportFragmentManager().findFragmentByTag("").getView().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> shows(move.getWindow().getDecorView(), app.getString(R.string.toast_operation_failed)));
        // After the failure the waiting dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void readOnlyBoxRefusesUploads() throws Exception {
        // The Archive box is read-only; its folder 2023 holds report-2023.txt.
        receive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared("offer.txt", "the offer")),
                "Archive", "2023", "report-2023.txt");
        move.findViewById(R.id.btn_upload).performClick();
        // The refusal comes at once as a toast, with no upload service started.
        assertEquals(app.getString(R.string.toast_upload_failed), ShadowToast.getTextOfLatestToast());
        assertNull(uploaderStart());
    }
}
