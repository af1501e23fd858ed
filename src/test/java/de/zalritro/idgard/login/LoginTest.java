/*
 * Runs the login screen's flows on Robolectric against the stub server: password and SMS-code
 * logins, a stored session, offline login, switching users, the screen's links, logout, and a
 * certificate fingerprint mismatch. Tests drive LoginActivity, then build MainActivity from the
 * intent it starts and poll its box count with waitFor. The user helper reads the stub server's
 * per-user counters (lastLogin, fails, smsSent), so tests can show whether a login request reached
 * the server. The OtherSha1 shadow swaps one resource array to make the fingerprint check fail.
 */
package de.zalritro.idgard.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;


import de.zalritro.idgard.AppTest;
import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.LoginActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.service.SessionService;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.BoxDataManager;
import stub.Data;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

public class LoginTest extends AppTest {

    @Test
    public void loginOpensBoxList() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        // boxes() returns -1 until the list and its adapter exist, so this wait passes only once
        // alice's four boxes are really shown.
        waitFor(() -> boxes(main) == 4);
    }

    /** J1 branches: empty fields do nothing, a wrong password (102) shows wrong_credentials, the IME action logs in. */
    @Test
    public void wrongPasswordAndEmptyFields() throws Exception {
        LoginActivity login = launch();
        // lastLogin is read before any attempt so the final assertion proves that the later IME
        // login reached the server.
        long before = user("alice").lastLogin;
        type(login, R.id.et_user_name, "alice");
        login.findViewById(R.id.btn_login).performClick();
        type(login, R.id.et_user_name, "");
        type(login, R.id.et_password, "alice-pw");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> true);
        // Neither a missing password nor a missing user name may open any dialog, so no request
        // was sent.
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.et_user_name, "alice");
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shows(login.getWindow().getDecorView(), login.getString(R.string.wrong_credentials)));
        // The wrong password was counted as exactly one failed attempt on the server side.
        assertEquals(1, user("alice").fails);

        type(login, R.id.et_password, "alice-pw");
        ((EditText) login.findViewById(R.id.et_password)).onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(user("alice").lastLogin > before);
    }

    /** J2: 103 asks for the SMS code; resend sends it again; the code completes the login on the new session. */
    @Test
    public void twoStepLoginWithResend() throws Exception {
        LoginActivity login = launch();
        type(login, R.id.et_user_name, "dave");
        type(login, R.id.et_password, "dave-pw");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
        // The code dialog's EditText is found by type; its parent LinearLayout holds the code
        // field at index 0 and the resend control at index 1.
        LinearLayout form = (LinearLayout) ((EditText) find(code.getWindow().getDecorView(), EditText.class)).getParent();
        // The first login step sent one SMS, so the resend below must raise the count to 2.
        assertEquals(1, user("dave").smsSent);
        form.getChildAt(1).performClick();
        waitFor(() -> user("dave").smsSent == 2);
        ((EditText) form.getChildAt(0)).setText("246810");
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The MainActivity built from the started intent must list dave's single box.
        waitFor(() -> boxes(main) == 1);
    }

    /** J3: a stored session opens the main screen at start without a login call; SessionService runs. */
    @Test
    public void storedSessionResumes() throws Exception {
        login("alice", "alice-pw");
        // service() drains the started-service queue, so this call also clears the login's starts
        // and the later check sees only starts made after the restart.
        assertTrue(service(true, SessionService.class));
        long last = user("alice").lastLogin;
        // Renaming on the server shows that the resumed screen loads current server data rather
        // than showing a stale list.
        StubServer.data.boxes.get(0).name = "Alpha renamed";
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a stored session, LoginActivity finishes itself at once and starts MainActivity
        // instead of showing the form.
        assertTrue(again.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        waitFor(() -> shows(main.findViewById(R.id.rcv_files), "Alpha renamed"));
        // An unchanged lastLogin proves the resume made no login call.
        assertEquals(last, user("alice").lastLogin);
        assertTrue(service(true, SessionService.class));
    }

    /** J4: with offline mode and an offline password, the login screen's offline link opens the cached boxes. */
    @Test
    public void offlineLogin() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        waitFor(() -> boxes(main) == 4);
        SettingsTest.setOfflinePassword(main, "offline-pw");
        LoginActivity login = logout(main);
        // After the stub server is reset, the four boxes shown offline must come from what the app
        // kept locally.
        StubServer.reset();
        View link = login.findViewById(R.id.txt_offline_mode);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("OfflinePWFrag") != null);
        Dialog dialog = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("OfflinePWFrag")).getDialog();
        EditText pw = dialog.findViewById(R.id.et_offline_password);
        pw.setText("wrong-pw");
        dialog.findViewById(R.id.btn_login_offline).performClick();
        // A wrong offline password sets the field's error text to err_enter_correct_password.
        assertEquals(login.getString(R.string.err_enter_correct_password), String.valueOf(pw.getError()));
        pw.setText("offline-pw");
        dialog.findViewById(R.id.btn_login_offline).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        // The started intent carries IS_OFFLINE_MODE as true, and the MainActivity built from it
        // must still show the four boxes.
        assertTrue(intent.getBooleanExtra("IS_OFFLINE_MODE", false));
        MainActivity offline = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> boxes(offline) == 4);
    }

    /** J5: another user wipes the local data and resets the form. */
    @Test
    public void loginAsAnotherUser() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        waitFor(() -> boxes(main) == 4);
        LoginActivity login = logout(main);
        EditText name = login.findViewById(R.id.et_user_name);
        // After logout the name field keeps the last user and is disabled, so only the
        // different-user link can change it.
        assertEquals("alice", name.getText().toString());
        assertFalse(name.isEnabled());
        login.findViewById(R.id.txt_login_with_deifferent_user).performClick();
        waitFor(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> name.isEnabled());
        assertEquals("", name.getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.txt_login_with_deifferent_user).getVisibility());
        // The wipe removed alice's cached box JSON, and the form is reset with the link hidden.
        assertNull(BoxDataManager.getInstance(login).getBoxJson("alice"));
        type(login, R.id.et_user_name, "bob");
        type(login, R.id.et_password, "bob-pw");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity bob = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // bob's five boxes show the new session belongs to bob and not to alice's wiped data.
        waitFor(() -> boxes(bob) == 5);
    }

    /** J6: forgot password, privacy and store open the browser; the version is shown. */
    @Test
    public void loginScreenLinks() throws Exception {
        LoginActivity login = launch();
        assertTrue(((TextView) login.findViewById(R.id.tv_app_version)).getText().toString().contains("5.6.0"));
        int[] links = {R.id.tv_forgot_password, R.id.tv_idgard_data_privacy, R.id.tv_go_to_play_store};
        String[] urls = {"https://portal.example/forgot-password", "https://portal.example/privacy",
                "market://details?id=de.zalritro.idgard.lite"};
        // links and urls are paired by index; each click must start an ACTION_VIEW intent whose
        // data is the matching address.
        for (int i = 0; i < links.length; i++) {
            login.findViewById(links[i]).performClick();
            Intent view = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
    }

    /** J7: logout from the drawer and from the box menu ends the session and returns to the login screen. */
    @Test
    public void logoutFromDrawerAndMenu() throws Exception {
        // Round 0 logs out from the drawer and round 1 from the options menu; each round logs in
        // again because the previous one ended the session.
        for (int way = 0; way < 2; way++) {
            MainActivity main = login("alice", "alice-pw");
            waitFor(() -> boxes(main) == 4);
            // Drains the stopped-service queue, so the later check counts only stops caused by
            // this logout.
            assertFalse(service(false, SessionService.class));
            if (way == 0) {
                ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_logout, 0);
            } else {
                shadowOf(main).clickMenuItem(R.id.item_logout);
            }
            waitFor(() -> main.isFinishing());
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            // FLAG_ACTIVITY_CLEAR_TASK clears the task, so going back cannot return to the main
            // screen.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            // The stored session cookie is cleared from preferences.
            assertNull(AppPref.get(main).getIDGardCookie());
            assertTrue(service(false, SessionService.class));
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            // With no session left, the new login screen stays open instead of forwarding to
            // MainActivity.
            assertFalse(login.isFinishing());
        }
    }

    /** The server's certificate fingerprint is not among VALID_SHA1: cert_error, no login call. */
    @Test
    @Config(shadows = OtherSha1.class)
    public void certificateMismatchStopsLogin() throws Exception {
        LoginActivity login = launch();
        long before = user("alice").lastLogin;
        type(login, R.id.et_user_name, "alice");
        type(login, R.id.et_password, "alice-pw");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), login.getString(R.string.cert_error)));
        // No activity started and an unchanged lastLogin show the login request never reached the
        // server.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(before, user("alice").lastLogin);
    }

    /** VALID_SHA1 as a build for another server would have it. */
    @Implements(Resources.class)
    public static class OtherSha1 extends ShadowResources {
        /**
         * The Resources object being shadowed, needed to reach its real implementation for every
         * other id.
         */
        @RealObject
        private Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // Only VALID_SHA1 is replaced. Every other id goes through the reflector to the real
            // method, which avoids calling back into this shadow.
            return id == R.array.VALID_SHA1 ? new String[]{"0123456789ABCDEF0123456789ABCDEF01234567"}
                    : reflector(ResourcesDirect.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface ResourcesDirect {
            @Direct
            String[] getStringArray(int id);
        }
    }

    /**
     * Builds LoginActivity and runs its setup lifecycle without a starting intent, as a fresh
     * launch.
     */
    static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Logs out from the drawer; returns the login screen it opens. */
    static LoginActivity logout(MainActivity main) throws InterruptedException {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_logout, 0);
        // peek leaves the intent queued so the next line can take it with getNextStartedActivity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Linear search of the stub users by login; returns null when none matches.
     */
    static Data.User user(String login) {
        for (Data.User u : StubServer.data.users) if (u.login.equals(login)) return u;
        return null;
    }

    static int boxes(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rcv_files);
        // Returns -1 rather than 0 when the list or its adapter is missing, so a wait for a box
        // count cannot pass before the list is built.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The service was started (or stopped) since the last call. */
    static boolean service(boolean started, Class<?> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean found = false;
        // Takes every queued start or stop intent, not just the first, so the next call sees only
        // later events; true when any of them names the given class.
        for (Intent i; (i = started ? app.getNextStartedService() : app.getNextStoppedService()) != null; )
            found |= i.getComponent().getClassName().equals(type.getName());
        return found;
    }

    /**
     * Depth-first search, the root included, that returns the first view of the given type or null
     * if none is found.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }
}
