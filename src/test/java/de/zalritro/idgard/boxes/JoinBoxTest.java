/*
 * Logs users in through an ACTION_VIEW intent carrying a box key and checks the result on
 * StubServer's boxes: an open join, a passcode prompt that repeats after a wrong code, and a
 * refused expired link. loginWithLink builds that intent, opens waits until the fragment tagged
 * BOX is a FileFragment for the expected box, passcodeAsked waits for the passcode dialog, and
 * enter fills it in and confirms it.
 */
package de.zalritro.idgard.boxes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.fragment.FileFragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** A box link opens the launcher activity (ACTION_VIEW); after the login the box is joined and opened. */
public class JoinBoxTest extends BoxScreens {

    static MainActivity loginWithLink(String user, String key) throws InterruptedException {
        // Passwords follow the user + "-pw" pattern; the key travels as the link's key query
        // parameter.
        return login(user, user + "-pw", new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/join?key=" + key)));
    }

    static void opens(MainActivity main, String boxId) throws InterruptedException {
        // Both checks sit in one poll, since the BOX tag counts only once it holds a FileFragment
        // for this exact box id.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("BOX") instanceof FileFragment
                && boxId.equals(((FileFragment) main.getSupportFragmentManager().findFragmentByTag("BOX")).getBox().getId()));
    }

    static Dialog passcodeAsked() throws InterruptedException {
        waitFor(() -> dialogShows(str(R.string.passcode)));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * find walks the dialog's views depth-first and takes the first EditText; the positive button
     * then submits the code.
     */
    static void enter(Dialog d, String code) {
        ((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(code);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void joinOpenBoxByLink() throws Exception {
        MainActivity main = loginWithLink("carol", "k-team");
        opens(main, "1003");
        // The join shows on the server as a member entry for uid 3 in 1003.
        assertNotNull(member(box("1003"), 3));
    }

    /** Code 8 asks for the passcode, again after a wrong one. */
    @Test
    public void joinBoxWithPasscode() throws Exception {
        MainActivity main = loginWithLink("alice", "k-vault");
        Dialog first = passcodeAsked();
        enter(first, "1111");
        // Without this wait, passcodeAsked could return the first dialog again before the second
        // prompt replaces it.
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        Dialog second = passcodeAsked();
        // The wrong code must not have added Alice (uid 1) to 1004.
        assertNull(member(box("1004"), 1));
        enter(second, "4711");
        opens(main, "1004");
        assertNotNull(member(box("1004"), 1));
    }

    /** Code 64: the link has expired. */
    @Test
    public void expiredLinkIsRefused() throws Exception {
        loginWithLink("carol", "k-old");
        waitFor(() -> dialogShows(str(R.string.info_box_link_expired)));
        // The refusal dialog alone is not enough: uid 3 must also still be missing from 1005.
        assertNull(member(box("1005"), 3));
    }
}
