/*
 * Drives Project Alpha's member list: opening it from the main screen, editing a member's rights,
 * removing and inviting members, and what is reported when the server refuses or the session is
 * gone. members opens the list through the box and the toolbar's members entry, rights opens the
 * rights dialog of one row, and member(list, name) finds a row by its name. Activities started
 * from a screen are built by started from a parcelled copy of the intent, and
 * InviteUsersActivity's results come back through receiveResult. The checks read box("1001")'s
 * member entries on StubServer.
 */
package de.zalritro.idgard.boxes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.InviteUsersActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.MemberlistActivity;
import de.zalritro.idgard.dto.BoxMetaData;
import stub.Data;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MembersTest extends BoxScreens {

    /** The row of the member list showing that name (the current user's own row comes first). */
    static View member(ListView list, String name) throws InterruptedException {
        // At least two rows, since the user's own row comes first and the others follow once
        // loaded.
        waitFor(() -> list.getChildCount() > 1);
        for (int i = list.getChildCount() - 1; i >= 0; i--)
            if (name.equals(text(list.getChildAt(i), R.id.tv_owner))) return list.getChildAt(i);
        throw new AssertionError("no member " + name);
    }

    /** Opens Project Alpha's member list from the main screen, which lists that many boxes; waits for its five rows. */
    static MemberlistActivity members(MainActivity main, int boxes) throws InterruptedException {
        // Opening the box first makes the members entry appear in the toolbar; tap waits for it.
        row(boxes(main, boxes), "Project Alpha").findViewById(R.id.ll_row_layout).performClick();
        tap(main, R.id.members);
        MemberlistActivity members = started(main, MemberlistActivity.class);
        // Project Alpha has five members, so five rows means the list has fully loaded.
        waitFor(() -> ((ListView) members.findViewById(R.id.lv_members)).getChildCount() == 5);
        return members;
    }

    /** Opens the rights dialog from that member's row of the list. */
    static DialogFragment rights(MemberlistActivity members, String name) throws InterruptedException {
        member(members.findViewById(R.id.lv_members), name).findViewById(R.id.tv_edit_user_rights).performClick();
        waitFor(() -> members.getSupportFragmentManager().findFragmentByTag("MEMBER_RIGHTS") != null);
        return (DialogFragment) members.getSupportFragmentManager().findFragmentByTag("MEMBER_RIGHTS");
    }

    @Test
    public void listInviteRemoveAndChangeRights() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        MemberlistActivity members = members(main, 4);
        ListView list = members.findViewById(R.id.lv_members);
        // Alice owns the box, and her own row comes first; Bob's row shows no role text.
        assertEquals(str(R.string.commons_owner), text(list.getChildAt(0), R.id.tv_role));
        assertNull(text(member(list, "Bob Berger"), R.id.tv_role));

        // rights: Dave may no longer upload
        DialogFragment rights = rights(members, "Dave Dorn");
        ((CheckBox) rights.getDialog().findViewById(R.id.cb_upload_file_write_message)).setChecked(false);
        rights.getDialog().findViewById(R.id.btn_save).performClick();
        Data.Member dave = member(box("1001"), 4);
        // Dave's server entry is uid 4; clearing the upload box must leave exactly this permission
        // value.
        waitFor(() -> dave.perm == 0x39);

        // The dialog closes after the save and the list loads again with five rows, before the
        // next step touches rows.
        waitFor(() -> rights.getDialog() == null && list.getChildCount() == 5);

        // remove Carol
        member(list, "Carol Cruz").findViewById(R.id.tv_delete_user).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes uid 3 (Carol) from 1001 on the server.
        waitFor(() -> member(box("1001"), 3) == null);

        // invite Erin
        members.findViewById(R.id.btn_invite_users).performClick();
        // Peeking leaves the intent queued for started, and also keeps the original request to
        // answer with receiveResult.
        Intent toInvite = shadowOf(members).peekNextStartedActivity();
        InviteUsersActivity invite = started(members, InviteUsersActivity.class);
        click(invite.findViewById(R.id.lv_users), "Erin Engel");
        shadowOf(invite).clickMenuItem(R.id.item_save);
        // The result is parcelled the way a device would deliver it before it reaches the member
        // list.
        shadowOf(members).receiveResult(toInvite, Activity.RESULT_OK, parcelled(shadowOf(invite).getResultIntent()));
        waitFor(() -> member(box("1001"), 5) != null);
        // Inviting Erin (uid 5) must not lower Bob's (uid 2) MANAGER status while the list is
        // saved.
        assertEquals("MANAGER", member(box("1001"), 2).status);
        waitFor(() -> shows(list, "Erin Engel"));
    }

    /** Saving the invite list keeps Bob a manager; a list the server does not take (the session ended) is reported, and
     *  then, without metadata, a result changes nothing and the invite screen has nothing to select. */
    @Test
    public void inviteKeepsManagersAndReportsUnsavedList() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        MemberlistActivity members = members(main, 4);
        members.findViewById(R.id.btn_invite_users).performClick();
        Intent toInvite = shadowOf(members).peekNextStartedActivity();
        InviteUsersActivity invite = started(members, InviteUsersActivity.class);
        // Saving with no one selected still returns the current members, so Bob's entry can be
        // checked.
        shadowOf(invite).clickMenuItem(R.id.item_save);
        Intent result = parcelled(shadowOf(invite).getResultIntent());
        // The users extra is read back as a list of member entries after the parcel copy; only uid
        // 2's status is checked.
        for (BoxMetaData.MembersEntity m : (ArrayList<BoxMetaData.MembersEntity>) result.getSerializableExtra("users"))
            if (m.getUid() == 2) assertEquals("MANAGER", m.getStatus());

        // With the server reset the session is gone, so saving the returned list fails; the two
        // messages below report it.
        StubServer.reset();
        shadowOf(members).receiveResult(toInvite, Activity.RESULT_OK, result);
        waitFor(() -> shows(members.getWindow().getDecorView(), str(R.string.toast_operation_failed)));
        waitFor(() -> shows(members.getWindow().getDecorView(), str(R.string.err_something_went_wrong)));
        // A second result, now without metadata, must change nothing; the test passes only if this
        // throws nothing.
        members.onActivityResult(MainActivity.REQUEST_JOIN_USER, Activity.RESULT_OK, result);
        members.findViewById(R.id.btn_invite_users).performClick();
        InviteUsersActivity empty = started(members, InviteUsersActivity.class);
        // The invite screen has nobody to list, so select-all and deselect-all run on an empty
        // list and must throw nothing.
        empty.findViewById(R.id.btn_select_all).performClick();
        empty.findViewById(R.id.btn_de_select_all).performClick();
    }

    /** The user leaves the app right after saving rights: the reply and the timed close find the screen stopped. */
    @Test
    public void rightsSavedThenAppLeft() throws Exception {
        MemberlistActivity members = members(login("alice", "alice-pw"), 4);
        DialogFragment rights = rights(members, "Dave Dorn");
        ((CheckBox) rights.getDialog().findViewById(R.id.cb_upload_file_write_message)).setChecked(false);
        // Save, pause and stop happen while this thread holds StubServer's class lock, so by the
        // test's aim the server's reply reaches an activity that is already stopped.
        synchronized (StubServer.class) {
            rights.getDialog().findViewById(R.id.btn_save).performClick();
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(members);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(members);
        }
        // The change is still stored on the server even though the screen has stopped.
        waitFor(() -> member(box("1001"), 4).perm == 0x39);
        // Moving the main looper on two seconds runs the timed close of the rights dialog on the
        // stopped screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> rights.getDialog() == null);
    }

    @Test
    public void refusedChangesAreReported() throws Exception {
        // Bob sees five boxes; he is a manager of Project Alpha at the time the list opens.
        MemberlistActivity members = members(login("bob", "bob-pw"), 5);
        ListView list = members.findViewById(R.id.lv_members);
        // Alice has made Bob a plain member meanwhile: the server refuses his changes
        member(box("1001"), 2).status = "IN";
        DialogFragment rights = rights(members, "Dave Dorn");
        ((CheckBox) rights.getDialog().findViewById(R.id.cb_upload_file_write_message)).setChecked(false);
        rights.getDialog().findViewById(R.id.btn_save).performClick();
        waitFor(() -> shows(members.getWindow().getDecorView(), str(R.string.toast_operation_failed)));
        // After the refusal the dialog closes and the list keeps all five members, both in the
        // adapter and on screen.
        waitFor(() -> rights.getDialog() == null && list.getAdapter().getCount() == 5 && list.getChildCount() == 5);
        member(list, "Carol Cruz").findViewById(R.id.tv_delete_user).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The refused removal of Carol leaves five entries in the adapter.
        assertEquals(5, list.getAdapter().getCount());
    }
}
