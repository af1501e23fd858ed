/*
 * Checks the main activity shell against StubServer: the drawer header, tab badges, the default
 * tab and preferences set from the user's server policy, the back stack after the home icon, the
 * notification socket's life across activity instances, and live frames pushed to it.
 * StubServer.push returns a number that the tests compare with 1 and 2 as screens open and close,
 * the count of sockets the frame reached. Because push only counts once the app's socket is
 * connected, tests repeat it inside waitFor until the expected count shows. badge reads a tab's
 * badge text, or null when it is hidden.
 */
package de.zalritro.idgard.boxes;

import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.utils.AppUtils;
import stub.Data;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends BoxScreens {

    static String badge(MainActivity main, int tab) {
        return text(((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).getCustomView(), R.id.tab_badge);
    }

    @Test
    public void shellShowsUserLastLoginPolicyKeyAndBadges() throws Exception {
        // The policy has apply set to true, and the login must turn its options into local
        // preferences: NOT_REMEMBER clears always-logged-in, DELETE_ON_LOGOUT sets
        // delete-after-logout, and a false verifyServerCertificate clears the certificate check.
        Map<String, Object> policy = new LinkedHashMap<>();
        policy.put("apply", true);
        policy.put("verifyServerCertificate", false);
        policy.put("storageOption", "AVAIL_OFFLINE");
        policy.put("cacheOption", "DELETE_ON_LOGOUT");
        policy.put("sessionOption", "NOT_REMEMBER");
        user("alice").policy = policy;
        // Stored as the string "1", so the main screen should open on the chats tab, as checked
        // below.
        prefs().edit().putString(str(R.string.key_default_tab), "1").commit();
        // Emptying the key first means the poll below only passes once the login has set it again.
        AppUtils.LIVE_ENC_KEY = "";

        MainActivity main = login("alice", "alice-pw");
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // All these results come from separate asynchronous loads, so one poll waits for every one
        // of them before the plain assertions below.
        waitFor(() -> "1".equals(badge(main, 1)) && str(R.string.user_type_admin).equals(text(header, R.id.tv_user_type))
                && text(header, R.id.tv_last_login_time).startsWith(str(R.string.cap_your_last_login)) && "ck-alice-7f3a".equals(AppUtils.LIVE_ENC_KEY)
                && !prefs().getBoolean(str(R.string.key_always_logged_in), true));

        assertEquals("Alice Adler", text(header, R.id.tv_user_name));
        assertEquals("A", text(header, R.id.tv_name_single_char));
        // The expected text uses the app's own date formatter, so the check follows the test
        // machine's locale and time zone.
        assertEquals(str(R.string.cap_your_last_login) + " " + AppUtils.getFormattedDateFromMillis(main, 1735549200000L),
                text(header, R.id.tv_last_login_time));
        // Two for the unread file and note in Project Alpha; the chats tab shows 1 for the Team
        // Chat message.
        assertEquals("2", badge(main, 0));
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertTrue(prefs().getBoolean(str(R.string.key_delete_data_after_logout), false));
        assertFalse(prefs().getBoolean(str(R.string.key_check_certificate), true));

        // a sync entry of the drawer flips its switch and the setting
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calling the drawer handler directly; the default of true in the read below means only a
        // stored false passes.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_sync_on_wifi));
        assertFalse(prefs().getBoolean(str(R.string.key_sync_wifi), true));
    }

    /** After the home icon, the swipe to the chats opens one chat view for the open box. */
    @Test
    public void homeIconLeavesOnePageListener() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        // Tapping the home icon first sets up the case in which a second page listener could be
        // left attached.
        main.findViewById(R.id.iv_home).performClick();
        row(boxes(main, 4), "Project Alpha").findViewById(R.id.ll_row_layout).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("BOX") != null);
        // Entries counted after the box opens, so the check below sees only what the swipe to
        // chats adds.
        int entries = main.getSupportFragmentManager().getBackStackEntryCount();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        waitFor(() -> true);
        // Exactly one more entry means one chat view opened; a second listener still attached
        // would push another.
        assertEquals(entries + 1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** A main screen that is destroyed (a rotation brings up the next one) closes its notification socket. */
    @Test
    public void destroyedMainScreenClosesItsSocket() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        waitFor(() -> StubServer.push("{\"ne\":99,\"bid\":\"1003\"}") == 1);
        // A second main screen from the same intent, as a rotation creates, opens its own socket,
        // so a frame now reaches two.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        waitFor(() -> StubServer.push("{\"ne\":99,\"bid\":\"1003\"}") == 2);
        next.pause().stop().destroy();
        // After the second screen is destroyed, a frame reaches only one socket again, so the
        // destroyed screen has closed its own.
        waitFor(() -> StubServer.push("{\"ne\":99,\"bid\":\"1003\"}") == 1);
    }

    @Test
    public void liveNotificationsReachOpenChatBadgesAndRights() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        // the socket is open once a frame reaches it (this one only reloads the unread counts)
        waitFor(() -> StubServer.push("{\"ne\":99,\"bid\":\"1003\"}") > 0);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        // Page 1 holds the chats list, which shows four boxes once loaded.
        RecyclerView chats = list(main, 1);
        waitFor(() -> chats.getChildCount() == 4);
        row(chats, "Team Chat").findViewById(R.id.ll_row_layout).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("CHAT") != null);
        View chat = main.getSupportFragmentManager().findFragmentByTag("CHAT").getView();
        RecyclerView messages = chat.findViewById(R.id.rcv_chats);
        // Team Chat starts with three messages; the adapter may still be missing while the chat
        // view loads, hence the null check.
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 3);

        // bob writes
        Data.Msg m = new Data.Msg();
        m.id = "9500";
        m.text = "Live from Bob";
        m.authorId = 2;
        m.ts = System.currentTimeMillis();
        // The message is stored on the server first, so the app can fetch it when the frame names
        // its id 9500.
        box("1003").chat.add(m);
        StubServer.push("{\"ne\":41,\"bid\":\"1003\",\"nid\":\"9500\"}");
        // Both the count and the text are checked, so the new row must hold Bob's message rather
        // than some other reload.
        waitFor(() -> messages.getAdapter().getItemCount() == 4 && shows(messages, "Live from Bob"));

        // a new file in 1001 counts on the badge
        Data.Unread u = new Data.Unread();
        u.uid = 1;
        u.bid = "1001";
        // The unread entry points at readme.txt's node in 1001, so the badge of tab 0 should go
        // from 2 to 3.
        u.nid = StubServer.find("1001", "readme.txt").nodeId;
        u.type = "file";
        StubServer.data.unreads.add(u);
        // a frame that comes while the chat's unread reload is still out reloads nothing (one reload at a time): sent again
        waitFor(() -> StubServer.push("{\"ne\":11,\"bid\":\"1001\",\"nid\":\"" + u.nid + "\"}") > 0 && "3".equals(badge(main, 0)));

        // the chat right is taken away: the open chat closes its input
        StubServer.push("{\"ne\":0,\"bid\":\"1003\",\"cr\":{\"permission\":\"19\"}}");
        // The rights frame carries the new permission in its cr field; once the input row is gone,
        // the chat must also show the no-access text.
        waitFor(() -> chat.findViewById(R.id.ll_send_msg).getVisibility() == View.GONE);
        assertTrue(shows(chat, str(R.string.commons_no_access)));
    }
}
