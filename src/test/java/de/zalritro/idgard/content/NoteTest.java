/*
 * Tests notes in a box against the stub server: creating one from the file screen's action button
 * and bottom menu, reading one and replying, and both actions refused once the box is read-only.
 * Each check looks both at the screen (a toast text, whether the activity is finishing) and at the
 * stub, found through StubServer.find.
 */
package de.zalritro.idgard.content;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.CreateMessageActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.ViewMessageActivity;
import de.zalritro.idgard.fragment.FileFragment;
import stub.Data;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NoteTest extends ContentTest {

    /** J35, and a note without subject is refused. */
    @Test
    public void newNoteNeedsSubject() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        FileFragment files = openBox(main, "Project Alpha", "Welcome");
        files.getView().findViewById(R.id.fab_file_oprations).performClick();
        bottomMenu(main, main.getString(R.string.commons_new_message));
        CreateMessageActivity note = started(main, CreateMessageActivity.class);
        ((EditText) note.findViewById(R.id.et_content_newnote)).setText("Step one");
        // With content but no title, saving shows the subject warning and the activity does not
        // finish.
        note.findViewById(R.id.btn_save_newnote).performClick();
        waitText(note, note.getString(R.string.toast_enter_subject));
        assertFalse(note.isFinishing());
        ((EditText) note.findViewById(R.id.et_title_newnote)).setText("Plan");
        note.findViewById(R.id.btn_save_newnote).performClick();
        waitFor(note::isFinishing);
        Data.Node n = StubServer.find("1001", "Plan");
        assertEquals("Step one", n.content);
        // The note is stored under the root items of the stub box at index 0.
        assertTrue(StubServer.data.boxes.get(0).root.items.contains(n));
    }

    /** J36 */
    @Test
    public void readNoteAndReply() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        FileFragment files = openBox(main, "Project Alpha", "Welcome");
        tap(files.getView(), "Welcome");
        ViewMessageActivity view = started(main, ViewMessageActivity.class);
        waitText(view, "Welcome to Project Alpha. Please read readme.txt first.");
        assertEquals("Welcome", ((TextView) view.findViewById(R.id.tv_msg_subject)).getText().toString());
        view.findViewById(R.id.btn_reply).performClick();
        // The first reply click only shows the reply field, and nothing is stored until the
        // second.
        assertEquals(View.VISIBLE, view.findViewById(R.id.et_reply).getVisibility());
        assertNull(StubServer.find("1001", "Re: Welcome"));
        ((EditText) view.findViewById(R.id.et_reply)).setText("Done, thanks");
        view.findViewById(R.id.btn_reply).performClick();
        waitFor(view::isFinishing);
        String reply = StubServer.find("1001", "Re: Welcome").content;
        // The reply's content is the typed text, a line break, then the quoted note ending with
        // its text. The reply itself is the failure message.
        assertTrue(reply, reply.startsWith("Done, thanks\n") && reply.endsWith("\nWelcome to Project Alpha. Please read readme.txt first."));
    }

    /** The box turned read-only meanwhile: the server refuses a new note and a reply (403); each screen stays and tells of it. */
    @Test
    public void refusedNoteAndReplyStay() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        FileFragment files = openBox(main, "Team Chat", "Agenda");
        // The box turns read-only only after it was opened, so the file screen is reached while it
        // is still writable.
        StubServer.data.boxes.get(2).ro = true;
        files.getView().findViewById(R.id.fab_file_oprations).performClick();
        bottomMenu(main, main.getString(R.string.commons_new_message));
        CreateMessageActivity note = started(main, CreateMessageActivity.class);
        ((EditText) note.findViewById(R.id.et_title_newnote)).setText("Plan");
        note.findViewById(R.id.btn_save_newnote).performClick();
        waitText(note, note.getString(R.string.toast_operation_failed));
        assertFalse(note.isFinishing());
        // The file screen of the main activity is still up behind the note screen, so the note can
        // be tapped there.
        tap(files.getView(), "Agenda");
        ViewMessageActivity view = started(main, ViewMessageActivity.class);
        waitText(view, "1. Status\n2. Planning");
        view.findViewById(R.id.btn_reply).performClick();
        ((EditText) view.findViewById(R.id.et_reply)).setText("Fine");
        view.findViewById(R.id.btn_reply).performClick();
        // Both the new note and the reply get the same failure text, and neither screen closes.
        waitText(view, view.getString(R.string.toast_operation_failed));
        assertFalse(view.isFinishing());
    }
}
