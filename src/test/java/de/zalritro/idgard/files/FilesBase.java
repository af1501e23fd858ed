package de.zalritro.idgard.files;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.zalritro.idgard.AppTest;
import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.fragment.FileFragment;
import de.zalritro.idgard.transporter.FileUploaderService;
import de.zalritro.idgard.view.BottomMenu;

import stub.StubServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the file-screen tests: open a box from the box list, tap rows, sheets and dialogs. */
abstract class FilesBase extends AppTest {
    MainActivity main;

    /** Logs in and taps the box in the box list; returns once its file screen is shown. */
    FileFragment open(String user, String box) throws InterruptedException {
        main = login(user, user + "-pw");
        return openBox(box);
    }

    FileFragment openBox(String box) throws InterruptedException {
        RecyclerView boxes = main.findViewById(R.id.rcv_files);
        waitFor(() -> row(boxes, R.id.tv_box_name, box) != null);
        row(boxes, R.id.tv_box_name, box).findViewById(R.id.ll_row_layout).performClick();
        waitFor(() -> files() != null && files().getView() != null);
        return files();
    }

    /** The next start of the upload queue service (other services the app starts are passed over), or null. */
    static Intent uploaderStart() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(FileUploaderService.class.getName())) return i;
        return null;
    }

    /** Waits for the app to start the queue service, then runs it. */
    static void runUploads() throws InterruptedException {
        Intent[] start = new Intent[1];
        waitFor(() -> (start[0] = uploaderStart()) != null);
        Robolectric.buildService(FileUploaderService.class, start[0]).create().startCommand(0, 1);
    }

    /** The file a URI of the app's FileProvider stands for. */
    static File behind(Uri uri) {
        Context app = RuntimeEnvironment.getApplication();
        List<String> p = uri.getPathSegments();
        File root = p.get(0).equals("cache") ? app.getCacheDir() : p.get(0).equals("files") ? app.getFilesDir()
                : p.get(0).equals("external") ? Environment.getExternalStorageDirectory() : app.getExternalFilesDir(null);
        return new File(root, TextUtils.join("/", p.subList(1, p.size())));
    }

    /** A document of the device's documents provider, as the system picker hands it over. */
    static Uri document(String name, String text) {
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + name);
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(text.getBytes(UTF_8)));
        RoboCursor c = new RoboCursor();
        c.setColumnNames(Arrays.asList(OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME));
        c.setResults(new Object[][]{{(long) text.length(), name}});
        resolver.setCursor(uri, c);
        return uri;
    }

    /** The server holds the file with that text, once it has arrived. */
    static void arrived(String box, String name, String text) throws InterruptedException {
        waitFor(() -> StubServer.find(box, name) != null && StubServer.find(box, name).data != null);
        assertArrayEquals(text.getBytes(UTF_8), StubServer.find(box, name).data);
    }

    /** Uploads that document through the add menu's file picker. */
    void chooseFile(String name, String text) throws InterruptedException {
        Uri doc = document(name, text);
        menu(R.string.menu_choose_file);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(doc));
        waitFor(() -> true);
    }

    Intent started(String action) {
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction())) return i;
        return null;
    }

    /** A viewer app was asked to show the file, with the box's bytes. */
    void viewed(String box, String name) throws Exception {
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = started(Intent.ACTION_VIEW);
        assertArrayEquals(StubServer.find(box, name).data, Files.readAllBytes(behind(view.getData()).toPath()));
    }

    FileFragment files() {
        return (FileFragment) main.getSupportFragmentManager().findFragmentByTag("BOX");
    }

    RecyclerView list() {
        return files().getView().findViewById(R.id.rcv_files);
    }

    /** The row showing that name, bound by the screen's own adapter. */
    View file(String name) {
        return row(list(), R.id.tv_file_name, name);
    }

    void waitFile(String name) throws InterruptedException {
        waitFor(() -> file(name) != null);
    }

    void click(String name) throws InterruptedException {
        waitFile(name);
        file(name).findViewById(R.id.ll_row_layout).performClick();
        waitFor(() -> true);
    }

    /** Long-press on a row, then the entry of its menu. */
    void longPress(String name, int entry) throws InterruptedException {
        waitFile(name);
        file(name).findViewById(R.id.ll_row_layout).performLongClick();
        tap(entry);
    }

    /** Ticks rows: a selection begins. */
    void select(String... names) throws InterruptedException {
        for (String n : names) {
            waitFile(n);
            file(n).findViewById(R.id.cb_file_mark).performClick();
        }
        waitFor(() -> true);
    }

    /** Taps an entry of the bottom sheet on top. */
    void tap(int entry) throws InterruptedException {
        String title = main.getString(entry);
        waitFor(() -> sheet() != null && sheet().getView() != null && row(sheet().getView().findViewById(R.id.rcv_menu_list), R.id.tv_menu_title, title) != null);
        row(sheet().getView().findViewById(R.id.rcv_menu_list), R.id.tv_menu_title, title).performClick();
        waitFor(() -> true);
    }

    /** Opens the file screen's add menu and taps that entry. */
    void menu(int entry) throws InterruptedException {
        files().getView().findViewById(R.id.fab_file_oprations).performClick();
        tap(entry);
    }

    /** The view of the dialog fragment with that tag, once it is shown. */
    View fragment(String tag) throws InterruptedException {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    boolean offered(int entry) throws InterruptedException {
        waitFor(() -> sheet() != null && sheet().getView() != null);
        boolean has = row(sheet().getView().findViewById(R.id.rcv_menu_list), R.id.tv_menu_title, main.getString(entry)) != null;
        sheet().dismiss();
        waitFor(() -> sheet() == null);
        return has;
    }

    /** The bottom sheet on top (their tags differ: some are named after an anonymous class). */
    BottomMenu sheet() {
        BottomMenu m = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof BottomMenu && !f.isRemoving()) m = (BottomMenu) f;
        return m;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** A view in the activity's window shows that text (snackbars included). */
    boolean shows(int text) {
        return shows(main.getWindow().getDecorView(), main.getString(text));
    }

    static List<String> names(RecyclerView rv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) l.add(((TextView) holder(rv, i).findViewById(R.id.tv_file_name)).getText().toString());
        return l;
    }

    @SuppressWarnings("unchecked")
    static View holder(RecyclerView rv, int i) {
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
        a.bindViewHolder(h, i);
        return h.itemView;
    }

    static View row(RecyclerView rv, int textId, String text) {
        if (rv == null || rv.getAdapter() == null) return null;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = holder(rv, i);
            TextView t = v.findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) return v;
        }
        return null;
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;
}
