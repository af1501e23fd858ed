/*
 * Drives uploads end to end on Robolectric against the stub server. Each test opens a box through
 * the FilesBase helpers and feeds a file in through one of these routes: the document picker, the
 * photo picker, a camera intent or the recorder dialog. It then runs the queued uploads and checks
 * the copy that arrived at the stub server. Receiver, service and permission checks go through
 * Robolectric's shadows of the application and the main activity. Where a test touches StubServer
 * state that an upload may be using, it holds the StubServer class lock. Two tests read private
 * RecorderDialog fields by reflection, so renaming those fields breaks them.
 */
package de.zalritro.idgard.files;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dialog.RecorderDialog;
import de.zalritro.idgard.fragment.FileFragment;
import java.time.Duration;
import de.zalritro.idgard.transporter.FileUploaderService;
import imagepicker.util.PickerActivity;
import stub.StubServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J23, J24: uploads through the queue service, from the pickers, the camera and the recorder; the size limit. */
public class UploadTest extends FilesBase {
    /**
     * The Robolectric application shared by every test here; its shadow records registered
     * receivers, granted permissions and started activities, which the assertions inspect.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates any missing parent directories before writing, so callers can target cache or
     * media-store paths that do not exist yet; returns the same file so the caller can keep its
     * name.
     */
    File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return f;
    }

    @Test
    public void uploadChosenFileWithProgressSheet() throws Exception {
        open("alice", "Project Alpha");
        waitFile("readme.txt");
        Uri doc = document("plan.txt", "the plan");
        menu(R.string.menu_choose_file);
        // The menu action starts the picker for a result; taking that intent here both checks its
        // action and gives the exact intent that receiveResult must hand back.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
        View progress = files().getView().findViewById(R.id.fab_upload_progress);
        waitFor(() -> progress.getVisibility() == View.VISIBLE);
        Intent percent = new Intent(FileUploaderService.ACTION_UPLOAD_PROGRESS);
        // Counts the progress receivers before the sheet opens, so the last assertion checks that
        // the sheet removed its own receiver rather than expecting a count of zero.
        int listening = shadowOf(app).getReceiversForIntent(percent).size();
        progress.performClick();
        // The file name may be drawn either in the activity's own view tree or in a separate
        // dialog window, so both are polled.
        waitFor(() -> shows(main.getWindow().getDecorView(), "plan.txt") || dialogShows("plan.txt"));
        Dialog sheet = dialog();
        runUploads();
        arrived("1001", "plan.txt", "the plan");
        waitFile("plan.txt");
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        // the closed sheet listens no more
        sheet.findViewById(R.id.ic_close).performClick();
        waitFor(() -> true);
        assertEquals(listening, shadowOf(app).getReceiversForIntent(percent).size());
    }

    @Test
    public void uploadResumesWhenNetworkReturns() throws Exception {
        open("alice", "Project Alpha");
        waitFile("readme.txt");
        chooseFile("plan.txt", "the plan");
        // A one-element array lets the lambdas below store the start intent while the captured
        // variable stays effectively final.
        Intent[] start = new Intent[1];
        waitFor(() -> (start[0] = uploaderStart()) != null);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main); // the user has left the app
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        synchronized (StubServer.class) { // the upload is still under way when the network drops and returns
            Robolectric.buildService(FileUploaderService.class, start[0]).create().startCommand(0, 1);
            // With the start intent captured, the service is run by hand, and the null network
            // followed by CONNECTIVITY_ACTION broadcasts plays a connection that drops and then
            // comes back.
            shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor(() -> true);
            shadowOf(cm).setActiveNetworkInfo(net);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Once the network returns, the app must start the uploader again; the fresh start
            // intent replaces the first one for the run below.
            waitFor(() -> (start[0] = uploaderStart()) != null);
        }
        // Runs after the StubServer lock is released, so the resumed request can reach the stub
        // server.
        Robolectric.buildService(FileUploaderService.class, start[0]).create().startCommand(0, 1);
        arrived("1001", "plan.txt", "the plan");
        settle();
        // the request the network loss stopped sent nothing: the file went up once
        synchronized (StubServer.class) {
            // Counts CREATE journal entries for plan.txt in the first box; a count of 2 would mean
            // the interrupted request also reached the server.
            assertEquals(1, StubServer.data.boxes.get(0).journal.stream().filter(e -> e.op.equals("CREATE") && e.itemName.equals("plan.txt")).count());
        }
    }

    boolean dialogShows(String text) {
        // dialog() is checked for null first because no dialog may be open yet while the caller
        // polls.
        return dialog() != null && shows(dialog().getWindow().getDecorView(), text);
    }

    /** The file screen's receivers of the upload broadcasts. */
    long uploadReceivers() {
        // Filtering by enclosing class keeps only receivers declared inside FileFragment, and
        // distinct() counts each receiver object once even if it is listed more than once.
        return shadowOf(app).getReceiversForIntent(new Intent(FileUploaderService.ACTION_UPLOAD_SUCESS)).stream()
                .filter(r -> r.getClass().getEnclosingClass() == FileFragment.class).distinct().count();
    }

    @Test
    public void uploadsInSuccessionThenLeave() throws Exception {
        open("alice", "Project Alpha");
        waitFile("readme.txt");
        chooseFile("a.txt", "a");
        chooseFile("b.txt", "b");
        runUploads();
        arrived("1001", "b.txt", "b");
        // After both uploads the two files are listed, and the fragment must have dropped its
        // upload receivers once the queue drained.
        waitFor(() -> file("a.txt") != null && file("b.txt") != null && uploadReceivers() == 0);
        // A third upload is queued and the screen is left at once; the fragment must still release
        // its receivers when it is destroyed in the middle of an upload.
        chooseFile("c.txt", "c");
        main.onBackPressed();
        waitFor(() -> files() == null);
        assertEquals(0, uploadReceivers());
    }

    @Test
    public void uploadPdfToDataRoomAsReadOnly() throws Exception {
        open("alice", "Data Room");
        waitFile("contract.pdf");
        chooseFile("deck.pdf", "%PDF deck");
        // Choosing a PDF for this box opens an AlertDialog list of options; its first item is
        // clicked and checked, and the final assertion expects that choice to reach the server as
        // READONLY.
        waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        ListView options = ((AlertDialog) dialog()).getListView();
        options.performItemClick(options.getChildAt(0), 0, 0);
        options.setItemChecked(0, true);
        press(OK);
        runUploads();
        arrived("1002", "deck.pdf", "%PDF deck");
        assertEquals("READONLY", StubServer.find("1002", "deck.pdf").option);
    }

    @Test
    public void uploadFromPhotoPickerAndCamera() throws Exception {
        // Granted before the box opens so that the photo picker may read the media store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open("alice", "Project Alpha");
        waitFile("readme.txt");
        menu(R.string.menu_choose_photo);
        // the device's media store holds one image
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
        image.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        // Inserting a row into Robolectric's media store yields an entry whose DATA column gives
        // the path where the test then writes the image bytes.
        Uri entry = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        File photo;
        try (Cursor c = app.getContentResolver().query(entry, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            photo = write(new File(c.getString(0)), "jpeg beach");
        }
        // The photo menu starts the picker with a plain startActivity rather than for a result, so
        // the picker is built directly from that intent.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The picker layout is reached by child index: child 1 is the list whose first row gets
        // checked and child 0 confirms the choice, so reordering that layout breaks these lookups.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) root.getChildAt(1)).setItemChecked(0, true);
        root.getChildAt(0).performClick();
        waitFor(() -> true);
        runUploads();
        arrived("1001", photo.getName(), "jpeg beach");

        menu(R.string.menu_capture_photo);
        capture(MediaStore.ACTION_IMAGE_CAPTURE, "jpeg shot");
        menu(R.string.menu_capture_video);
        capture(MediaStore.ACTION_VIDEO_CAPTURE, "mp4 clip");
    }

    /** Plays the camera app: writes to the offered file, returns OK; the app uploads it. */
    void capture(String action, String content) throws Exception {
        Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(action, shot.getAction());
        // Only the last path segment of the offered EXTRA_OUTPUT uri is used. The content is
        // written under the cache's idgard_cache folder with that name, and the result carries no
        // data intent, so the app must take the file it offered.
        String name = ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        write(new File(app.getCacheDir(), "idgard_cache/" + name), content);
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);
        waitFor(() -> true);
        runUploads();
        arrived("1001", name, content);
    }

    @Test
    public void filesOverTheLimitAreRefused() throws Exception {
        open("alice", "Project Alpha");
        waitFile("readme.txt");
        menu(R.string.menu_capture_video);
        Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        String name = ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // Sets the length just past five billion bytes without writing any content, which gives
        // the size check an oversized file cheaply.
        try (RandomAccessFile f = new RandomAccessFile(new File(app.getCacheDir(), "idgard_cache/" + name), "rw")) {
            f.setLength(5000000001L);
        }
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);
        waitFor(() -> shows(R.string.toast_upload_limit_exceed));
        // Refusal means no uploader start was queued and the stub server holds no file of that
        // name.
        assertNull(uploaderStart());
        assertNull(StubServer.find("1001", name));
    }

    @Test
    public void closingTheRecorderDuringPlaybackStopsItsTimer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every media source reports a duration of 60000 ms, so playback has a length and the
        // dialog's timer has something to tick through.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        open("alice", "Project Alpha");
        waitFile("readme.txt");
        menu(R.string.menu_record_voice_message);
        View rec = fragment("REC");
        RecorderDialog recorder = (RecorderDialog) main.getSupportFragmentManager().findFragmentByTag("REC");
        // The first click starts recording and the second stops it; play then starts playback, and
        // cancel closes the dialog while it is still playing.
        rec.findViewById(R.id.ll_start_rec).performClick();
        rec.findViewById(R.id.ll_start_rec).performClick();
        rec.findViewById(R.id.ll_play_rec).performClick();
        rec.findViewById(R.id.btn_cancel).performClick();
        // Advancing the main looper two seconds lets any tick still scheduled show up as a pending
        // callback on the handler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The private fields handler and update_runnable are read by reflection; that handler must
        // hold no pending post of that runnable after the close.
        Field ticks = RecorderDialog.class.getDeclaredField("handler"), tick = RecorderDialog.class.getDeclaredField("update_runnable");
        ticks.setAccessible(true);
        tick.setAccessible(true);
        assertFalse(((Handler) ticks.get(recorder)).hasCallbacks((Runnable) tick.get(recorder)));
    }

    @Test
    public void recordAndUploadVoiceNote() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open("alice", "Project Alpha");
        waitFile("readme.txt");
        menu(R.string.menu_record_voice_message);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("REC") != null);
        RecorderDialog rec = (RecorderDialog) main.getSupportFragmentManager().findFragmentByTag("REC");
        rec.getView().findViewById(R.id.ll_start_rec).performClick();
        // recordFile is read after the first click, once recording has begun and the dialog has
        // chosen its target file.
        Field f = RecorderDialog.class.getDeclaredField("recordFile");
        f.setAccessible(true);
        File voice = (File) f.get(rec);
        write(voice, "3gp voice");   // what the microphone recorded
        // The second click stops the recording before the upload button hands the file to the
        // queue.
        rec.getView().findViewById(R.id.ll_start_rec).performClick();
        rec.getView().findViewById(R.id.btn_upload).performClick();
        waitFor(() -> true);
        runUploads();
        arrived("1001", voice.getName(), "3gp voice");
    }
}
