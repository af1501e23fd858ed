/*
 * Drives the box screens as a logged-in user would and checks the result in the server's data
 * (StubServer.data) as well as on screen. Creating and editing both use CreateBoxActivity:
 * openCreate or a box's menu opens it, type fills fields, and save presses the save item and waits
 * for a message or for the form to close. Refusals are checked by the message shown and by an
 * unchanged box count; deleting and sharing go through the box list's menu.
 */
package de.zalritro.idgard.boxes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.CreateBoxActivity;
import de.zalritro.idgard.activity.InviteUsersActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.dto.BoxMetaData;
import stub.Data;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BoxEditTest extends BoxScreens {

    /** The create form from the box list's button, once its template is loaded. */
    static CreateBoxActivity openCreate(MainActivity main) throws InterruptedException {
        // The list is loaded before the create button on the first tab is pressed.
        boxes(main, 4);
        tab(main, 0).getView().findViewById(R.id.fab_create_box).performClick();
        CreateBoxActivity create = started(main, CreateBoxActivity.class);
        // The form's fields are filled by its load, so it is used only once the progress dialog is
        // gone.
        waitFor(() -> !create.isProgressDialogVisible());
        return create;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static Data.Box named(String name) {
        // First box with that name, or null when none has it; names used in a test must therefore
        // be unique.
        for (Data.Box b : StubServer.data.boxes) if (name.equals(b.name)) return b;
        return null;
    }

    /** Saves the form and waits for the message it shows. */
    static void save(Activity form, String message) throws InterruptedException {
        // Presses save as the toolbar would. The wait also ends when the form finishes, so a save
        // that closes the form does not wait until the timeout.
        shadowOf(form).clickMenuItem(R.id.item_save);
        waitFor(() -> shows(form.getWindow().getDecorView(), message) || form.isFinishing());
    }

    @Test
    public void createBoxWithMembersPasscodeLinkAndDataRoom() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        CreateBoxActivity create = openCreate(main);
        type(create, R.id.et_box_name, "Board");

        create.findViewById(R.id.btn_invite_users).performClick();
        // Peeked, not taken, so the invite result can be delivered against this intent.
        Intent toInvite = shadowOf(create).peekNextStartedActivity();
        InviteUsersActivity invite = started(create, InviteUsersActivity.class);
        click(invite.findViewById(R.id.lv_users), "Bob Berger");
        click(invite.findViewById(R.id.lv_users), "Dave Dorn");
        shadowOf(invite).clickMenuItem(R.id.item_save);
        // The invite screen's result goes back to the form as if it had returned it; two picked
        // users give the "2" checked next.
        shadowOf(create).receiveResult(toInvite, Activity.RESULT_OK, parcelled(shadowOf(invite).getResultIntent()));
        assertEquals("2 " + str(R.string.commons_users_will_be_invited), text(create.getWindow().getDecorView(), R.id.tv_joined_user));

        create.findViewById(R.id.cb_box_type).performClick(); // open box: reachable by link
        create.findViewById(R.id.switch_use_passcode).performClick();
        // Turning the passcode on fills in a generated code of 6 characters; it is cleared to
        // check the refusal.
        assertEquals(6, ((EditText) create.findViewById(R.id.et_passcode)).getText().length());
        type(create, R.id.et_passcode, "");
        save(create, str(R.string.err_required_passcode));
        type(create, R.id.et_passcode, "4242");
        create.findViewById(R.id.switch_dataroom_settings).performClick();
        ((CheckBox) create.findViewById(R.id.cb_enable_cta)).setChecked(true);
        type(create, R.id.et_cta_message, "Keep it confidential.");
        // The open box, passcode and data room with its message are saved together.
        save(create, str(R.string.toast_box_created));
        waitFor(create::isFinishing);

        // The server's copy of the new box shows what the form sent.
        Data.Box b = named("Board");
        assertEquals("4242", b.joinCode);
        assertEquals(150, b.contingent);
        assertNotNull(b.key);
        assertTrue(b.dr && b.ctaOn);
        assertEquals("Keep it confidential.", b.cta);
        // Three members in all, among them those with ids 2 and 4.
        assertEquals(3, b.members.size());
        assertNotNull(member(b, 2));
        assertNotNull(member(b, 4));
    }

    /** Each refusal names what is wrong and sends nothing; a temporary box keeps 1..90 days; the form's default
     *  type is sealed. */
    @Test
    public void createFormRefusalsAndTemporaryBox() throws Exception {
        CreateBoxActivity create = openCreate(login("alice", "alice-pw"));
        // Box count before any save, to show at 791 that the refusals sent nothing.
        int boxes = StubServer.data.boxes.size();
        // Empty name is the first refusal.
        save(create, str(R.string.err_empty_box_name));

        type(create, R.id.et_box_name, "Board");
        create.findViewById(R.id.switch_dataroom_settings).performClick();
        ((CheckBox) create.findViewById(R.id.cb_enable_cta)).setChecked(true);
        // An enabled call-to-action with no text is refused.
        save(create, str(R.string.err_cta_text_required));

        type(create, R.id.et_cta_message, "Terms");
        ((CheckBox) create.findViewById(R.id.cb_journal_notification)).setChecked(true);
        type(create, R.id.et_every_minutes, "1");
        // 1 minute is refused as not bigger than 1; 2 passes, and then 1 download is refused the
        // same way.
        save(create, str(R.string.cap_every_minutes_notification) + " " + str(R.string.err_must_bigger_then) + " 1");
        type(create, R.id.et_every_minutes, "2");
        type(create, R.id.et_no_of_downloads, "1");
        save(create, str(R.string.cap_number_of_downloads) + " " + str(R.string.err_must_bigger_then) + " 1");
        assertEquals(boxes, StubServer.data.boxes.size());

        create.findViewById(R.id.switch_temp_box).performClick(); // turns the data room off
        EditText days = create.findViewById(R.id.et_temp_box_duration);
        // A temporary box starts at 90 days.
        assertEquals("90", days.getText().toString());
        days.setText("0");
        // The field rewrites 0 to 01 and 99 to 90, keeping it within 1..90.
        assertEquals("01", days.getText().toString());
        days.setText("99");
        assertEquals("90", days.getText().toString());
        save(create, str(R.string.toast_box_created));
        Data.Box b = named("Board");
        assertFalse(b.dr);
        // A temporary box is saved with the data room off and contingent 0.
        assertEquals(0, b.contingent);
        long left = b.autoDelete - System.currentTimeMillis();
        // 86400000 ms is one day; the window (89, 90] days leaves room for the time the test
        // itself takes.
        assertTrue(left > 89 * 86400000L && left <= 90 * 86400000L);
    }

    /** J12; the form keeps a temporary box to 90 days at most, also one that ends years away; the box's members go
     *  with the edit, though the invite screen was not opened. */
    @Test
    public void editBoxFromItsMenu() throws Exception {
        MainActivity main = login("bob", "bob-pw");
        ArrayList<BoxMetaData> sent = new ArrayList<>();
        // Records each BoxMetaData sent to editPrivacyBox, then forwards it to the real service,
        // so the server is still updated.
        reroute("editPrivacyBox", (s, a) -> {
            sent.add((BoxMetaData) a[0]);
            return s.editPrivacyBox((BoxMetaData) a[0]);
        });
        // Opens Private Vault's menu in bob's list of five boxes and picks Edit.
        menu(main, boxes(main, 5), "Private Vault", R.string.commons_edit);
        CreateBoxActivity edit = started(main, CreateBoxActivity.class);
        // Waits for the box's name to load into the form before typing, so the load cannot replace
        // the typed name.
        waitFor(() -> "Private Vault".equals(((EditText) edit.findViewById(R.id.et_box_name)).getText().toString()));
        type(edit, R.id.et_box_name, "Private Safe");
        save(edit, str(R.string.toast_box_updated));
        waitFor(() -> "Private Safe".equals(box("1004").name));
        // The passcode already on box 1004 stays as it was after the edit.
        assertEquals("4711", box("1004").joinCode);
        long left = box("1004").autoDelete - System.currentTimeMillis();
        assertTrue(left > 89 * 86400000L && left <= 90 * 86400000L);
        // The members sent with the edit are not empty, though the invite screen was never opened.
        assertFalse(sent.get(0).getMembers().isEmpty());
    }

    /** An open box without passcode where the server forces one gets the code the form generates; an invite result
     *  that reaches a form without its box (the session ended) changes nothing. */
    @Test
    public void editOpenBoxWhereServerForcesPasscode() throws Exception {
        // Set before login, so the server demands a passcode for bob's boxes.
        user("bob").forceCode = true;
        MainActivity main = login("bob", "bob-pw");
        menu(main, boxes(main, 5), "Team Chat", R.string.commons_edit);
        CreateBoxActivity edit = started(main, CreateBoxActivity.class);
        waitFor(() -> "Team Chat".equals(((EditText) edit.findViewById(R.id.et_box_name)).getText().toString()));
        // Saved with no changes: Team Chat has no passcode, so the form must add one.
        save(edit, str(R.string.toast_box_updated));
        waitFor(() -> box("1003").joinCode != null);
        assertEquals(6, box("1003").joinCode.length());

        // The reset ends the session, so the new form opened from the same intent cannot load its
        // box.
        StubServer.reset();
        CreateBoxActivity again = Robolectric.buildActivity(CreateBoxActivity.class, edit.getIntent()).setup().get();
        waitFor(() -> !again.isProgressDialogVisible());
        // No assertion follows: the test fails only if handling this result throws.
        again.onActivityResult(MainActivity.REQUEST_JOIN_USER, Activity.RESULT_OK, new Intent().putExtra("users", new ArrayList<>()));
    }

    @Test
    public void deleteBoxFromItsMenu() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        RecyclerView list = boxes(main, 4);
        // Data Room is box 1002; deleting it asks for confirmation first.
        menu(main, list, "Data Room", R.string.commons_delete_box);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list goes from four boxes to three, and the server no longer has box 1002.
        waitFor(() -> list.getChildCount() == 3);
        assertNull(box("1002"));
    }

    @Test
    public void shareBoxLinkFromItsMenu() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        // Sharing starts an ACTION_SEND whose text is the box's join link, built from the portal
        // host and the box's key.
        menu(main, boxes(main, 4), "Team Chat", R.string.menu_share_this_box);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://portal.example/join?key=k-team", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
