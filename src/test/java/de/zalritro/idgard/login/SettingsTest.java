/*
 * Drives the settings screens of a logged-in app under Robolectric and checks what each setting
 * changes: the default tab and the always-logged-in switch at the next start, emptying the cache
 * and going back to offline mode, sync now, the offline password rules and the app language. It
 * also checks how the main screen reacts to network loss and an expired session, and that the
 * manage-space screen closes at once. The helpers at the end share one path. openSettingsScreen
 * opens settings from the navigation drawer and waits for the fragment tagged SET,
 * openDataAndStorage moves on to the fragment tagged DATA_STORAGE, and tap and choose act on
 * preference rows as a user would. setOfflinePassword chains these so a test can set the offline
 * password before it starts.
 */
package de.zalritro.idgard.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.DialogPreference;
import android.view.View;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import de.zalritro.idgard.AppTest;
import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.LoginActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.SettingsActivity;
import de.zalritro.idgard.dialog.OfflineLoginPasswordDialogFragment;
import de.zalritro.idgard.service.BoxSyncService;
import de.zalritro.idgard.service.SessionService;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import stub.StubServer;

import static de.zalritro.idgard.login.LoginTest.boxes;
import static de.zalritro.idgard.login.LoginTest.logout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login, waitFor, press, shows and mainScreen are inherited from AppTest; the helpers here are
 * static, so they can be called without an instance of this class.
 */
public class SettingsTest extends AppTest {

    /** J44: version shown; the default tab applies at the next start; always-logged-in off stops SessionService
     *  and makes the next start ask for the login. */
    @Test
    public void settingsApplyAtNextStart() throws Exception {
        // Each test starts from a logged-in main screen, and the settings screen is then built
        // from the intent that screen starts.
        MainActivity main = login("alice", "alice-pw");
        SettingsActivity settings = openSettings(main);
        PreferenceFragment screen = fragment(settings, "SET");
        // The version row is read through its preference key; String.valueOf turns a null summary
        // into the text null, so a missing summary fails the check instead of throwing.
        assertTrue(String.valueOf(screen.findPreference(settings.getString(R.string.key_app_version)).getSummary()).contains("5.6.0"));
        // Index 1 is the second entry of the default-tab list, and the ViewPager check below
        // expects that same index as its current page.
        choose(screen, R.string.key_default_tab, 1);
        // The new login screen starts the main screen by itself, so the main screen is built from
        // the intent the login screen started, not by logging in again.
        LoginActivity start = LoginTest.launch();
        MainActivity chats = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ViewPager) chats.findViewById(R.id.container)).getCurrentItem());
        // The same session-service check reads false before the always-logged-in switch is tapped
        // and true after it, so the tap is what changes it.
        assertFalse(LoginTest.service(false, SessionService.class));
        tap(fragment(settings, "SET"), R.string.key_always_logged_in);
        assertTrue(LoginTest.service(false, SessionService.class));
        // With the switch off, the next login screen stays open instead of finishing and shows the
        // last user name in its field.
        LoginActivity again = LoginTest.launch();
        assertFalse(again.isFinishing());
        assertEquals("alice", ((EditText) again.findViewById(R.id.et_user_name)).getText().toString());
    }

    /** J45: empty cache drops the cached boxes; going back from remote encryption to offline mode stores the offline
     *  key where the login screen reads it (gaps §4 c). */
    @Test
    public void offlineModeSwitch() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        // The box list must be cached first, or the empty-cache step could pass without having
        // removed anything.
        waitFor(() -> BoxDataManager.getInstance(main).getBoxJson("alice") != null);
        PreferenceFragment data = openDataAndStorage(openSettings(main));
        tap(data, R.string.key_empty_cache);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> BoxDataManager.getInstance(main).getBoxJson("alice") == null);
        // Remote encryption is turned on first and offline mode second, and each change is
        // confirmed in its dialog; the second tap is the way back from remote encryption to
        // offline mode.
        for (int key : new int[]{R.string.key_remote_encryption, R.string.key_offline_mode}) {
            tap(data, key);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
        }
        assertEquals(AppUtils.SECURITY_LEVEL_LOW, AppUtils.SERVER_SECURITY_LEVEL);
        // After logout, the login screen offers the offline-mode link, and tapping it starts the
        // next screen with IS_OFFLINE_MODE set; the default of false makes a missing extra fail
        // the check.
        LoginActivity login = logout(main);
        assertEquals(View.VISIBLE, login.findViewById(R.id.txt_offline_mode).getVisibility());
        login.findViewById(R.id.txt_offline_mode).performClick();
        Intent offline = shadowOf(login).getNextStartedActivity();
        assertTrue(offline.getBooleanExtra("IS_OFFLINE_MODE", false));
    }

    /** J45: "sync now" confirmed before the sync service's binder has arrived leaves the screen running. */
    @Test
    public void syncNowBeforeServiceBound() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        // Declaring BoxSyncService unbindable makes the shadow application refuse binds to it, so
        // the settings screen never receives the sync service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(main, BoxSyncService.class));
        PreferenceFragment data = openDataAndStorage(openSettings(main));
        LoginTest.service(true, BoxSyncService.class);
        tap(data, R.string.key_sync);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE); // sync without Wi-Fi, too
        // Getting here at all shows that confirming the sync without a binder did not end the
        // screen.
        assertTrue(LoginTest.service(true, BoxSyncService.class));
    }

    /** J45: the offline password needs 8 characters and the same text twice. */
    @Test
    public void offlinePasswordRules() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        SettingsActivity settings = openSettings(main);
        tap(openDataAndStorage(settings), R.string.key_offline);
        // The offline-password dialog lives in the settings screen's framework fragment manager,
        // under the tag OfflinePasswordFragment.
        Dialog dialog = ((DialogFragment) settings.getFragmentManager().findFragmentByTag("OfflinePasswordFragment")).getDialog();
        EditText pw = dialog.findViewById(R.id.et_password), again = dialog.findViewById(R.id.et_reenter_password);
        // Seven characters fail the length rule even when both fields match, and the error lands
        // on the first field.
        pw.setText("1234567");
        again.setText("1234567");
        dialog.findViewById(R.id.btn_submit).performClick();
        assertEquals(settings.getString(R.string.err_minimum_character_required), String.valueOf(pw.getError()));
        // Eight characters pass the length rule, but the fields differ in their last digit, so the
        // mismatch error lands on the second field and the dialog stays open.
        pw.setText("12345678");
        again.setText("12345679");
        dialog.findViewById(R.id.btn_submit).performClick();
        assertEquals(settings.getString(R.string.err_fields_are_not_matched), String.valueOf(again.getError()));
        assertTrue(dialog.isShowing());
        // With the same 8 characters in both fields, the submit closes the dialog.
        again.setText("12345678");
        dialog.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /** J46: a chosen language restarts the app, which then starts in that language. */
    @Test
    public void appLanguage() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        SettingsActivity settings = openSettings(main);
        // Index 1 of the language list is the entry that later has to yield a German locale on the
        // restarted login screen.
        choose(fragment(settings, "SET"), R.string.key_default_app_language, 1);
        // Choosing a language opens a confirmation dialog, and its positive button triggers the
        // restart.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The current security manager is kept so the finally block can put it back; it is null
        // when none was installed.
        SecurityManager none = System.getSecurityManager();
        // This manager allows every permission, so the test keeps running and can later reset the
        // manager, but it turns System.exit into a SecurityException that carries the exit status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // If the confirm button never leads to System.exit, the code falls through to fail; a
        // requested exit lands in the catch instead.
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> false);
            fail("the app did not restart");
        } catch (SecurityException expected) {
            // Only a normal exit with status 0 counts as the restart.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restoring the previous manager keeps the exit trap from reaching later tests.
            System.setSecurityManager(none);
        }
        // Before exiting, the settings screen started the login screen, and building that screen
        // from the same intent shows whether the chosen language took effect.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        assertEquals("de", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(shows(login.findViewById(R.id.btn_login), "Anmelden"));
    }

    /** J47: losing the network offers to stay offline, which asks for the offline password. */
    @Test
    public void networkLossOffersOfflineMode() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        // An offline password is set first, because the offline login at the end must enter that
        // same password.
        setOfflinePassword(main, "offline-pw");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network together with the connectivity broadcast is how the main screen is
        // made to see the network as lost.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), main.getString(R.string.offline)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offline dialog adds the password fragment, tagged OfflinePWFrag, to the
        // support fragment manager.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("OfflinePWFrag") != null);
        Dialog pw = ((OfflineLoginPasswordDialogFragment) main.getSupportFragmentManager().findFragmentByTag("OfflinePWFrag")).getDialog();
        ((EditText) pw.findViewById(R.id.et_offline_password)).setText("offline-pw");
        pw.findViewById(R.id.btn_login_offline).performClick();
        waitFor(() -> !pw.isShowing());
        assertTrue(AppUtils.isOfflineAuthorized);
    }

    /** J47: a screen in the background does not react to the network; back in front it does again. */
    @Test
    public void stoppedScreenIgnoresNetworkLoss() throws Exception {
        ActivityController<MainActivity> c = mainScreen("alice", "alice-pw", null);
        // The check needs the latest dialog to be an AlertDialog that is showing and contains the
        // offline text, so an older or dismissed dialog does not count.
        BooleanSupplier offline = () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), c.get().getString(R.string.offline));
        // The screen is stopped before the network is lost, and the broadcast below must then
        // bring no offline dialog.
        c.pause().stop();
        shadowOf((ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        c.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        assertFalse(offline.getAsBoolean());
        // The network stays lost; once the screen is resumed, a second broadcast must bring the
        // offline dialog.
        c.restart().start().resume();
        c.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(offline);
    }

    /** J47: a 401 shows the session-expired dialog; its exit leads back to the login screen. */
    @Test
    public void expiredSessionLeadsToLogin() throws Exception {
        ActivityController<MainActivity> c = mainScreen("alice", "alice-pw", null);
        // Four boxes show that the main screen finished its first load from the stub server before
        // the reset.
        waitFor(() -> boxes(c.get()) == 4);
        StubServer.reset();
        // After the stub reset, the restart cycle makes the screen talk to the server again, and
        // the test expects this to end in the session dialog, matched by its title text.
        c.pause().stop().restart().start().resume();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), c.get().getString(R.string.dialog_title_session)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button is the dialog's exit; it must finish the main screen and start the
        // login screen.
        waitFor(() -> c.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** J48: the manifest's manage-space screen opens and closes at once. */
    @Test
    public void manageSpace() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // manageSpaceActivityName comes from the manifest's application entry and is null when
        // none is declared.
        String name = app.getApplicationInfo().manageSpaceActivityName;
        assertNotNull(name);
        // The class named there is loaded by name and must be an Activity, and it has to be
        // finishing once setup is done.
        Activity space = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        assertTrue(space.isFinishing());
    }

    /** Sets the offline password through settings, data and storage. */
    static void setOfflinePassword(MainActivity main, String password) throws InterruptedException {
        // The controller is kept, not just the activity, so the settings screen can be torn down
        // at the end.
        ActivityController<SettingsActivity> c = openSettingsScreen(main);
        SettingsActivity settings = c.get();
        tap(openDataAndStorage(settings), R.string.key_offline);
        Dialog dialog = ((DialogFragment) settings.getFragmentManager().findFragmentByTag("OfflinePasswordFragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.et_reenter_password)).setText(password);
        dialog.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> !dialog.isShowing());
        // Destroying the settings screen hands the caller back a main screen with no settings
        // screen still alive behind it.
        c.pause().stop().destroy();
    }

    public static SettingsActivity openSettings(MainActivity main) throws InterruptedException {
        return openSettingsScreen(main).get();
    }

    /**
     * Opens settings the way the drawer does: the menu action starts an intent, which must target
     * SettingsActivity, and the activity is built from it and set up through resume. It returns
     * only once the fragment tagged SET exists, so callers can look up preferences straight away.
     */
    static ActivityController<SettingsActivity> openSettingsScreen(MainActivity main) throws InterruptedException {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_setting, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(main, SettingsActivity.class), intent.getComponent());
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        waitFor(() -> fragment(c.get(), "SET") != null);
        return c;
    }

    /**
     * Taps the data-and-storage category in the main settings fragment and returns the fragment
     * tagged DATA_STORAGE that this opens.
     */
    static PreferenceFragment openDataAndStorage(SettingsActivity settings) throws InterruptedException {
        tap(fragment(settings, "SET"), R.string.key_offline_category);
        waitFor(() -> fragment(settings, "DATA_STORAGE") != null);
        return fragment(settings, "DATA_STORAGE");
    }

    /**
     * The settings fragments are framework fragments, so they are looked up in the activity's
     * framework fragment manager; the result is null while no fragment has the tag.
     */
    public static PreferenceFragment fragment(Activity a, String tag) {
        return (PreferenceFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

    /** Picks an entry of a list preference. */
    static void choose(PreferenceFragment f, int key, int index) throws InterruptedException {
        // tap opens the list's dialog, and the entry is then clicked by position, with the index
        // reused as the row id; index 0 is the first entry.
        tap(f, key);
        DialogPreference list = (DialogPreference) f.findPreference(f.getString(key));
        ((android.app.AlertDialog) list.getDialog()).getListView().performItemClick(null, index, index);
        waitFor(() -> true);
    }

    /** Taps the preference's row in the list, as a user does. */
    public static void tap(PreferenceFragment f, int key) throws InterruptedException {
        // The list view needs its adapter before any row can be clicked, so the helper waits for
        // it first.
        waitFor(() -> f.getListView().getAdapter() != null);
        PreferenceScreen screen = f.getPreferenceScreen();
        Preference p = f.findPreference(f.getString(key));
        // The root adapter's items are the preferences themselves, so the row is found by identity
        // with the looked-up preference.
        ListAdapter rows = screen.getRootAdapter();
        // Each row holding the preference is clicked; if the key is not on this screen, no row
        // matches and nothing is clicked.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == p) f.getListView().performItemClick(null, i, rows.getItemId(i));
        waitFor(() -> true);
    }
}
