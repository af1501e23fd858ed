package de.zalritro.idgard.boxes;

import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.utils.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends BoxScreens {

    static String badge(MainActivity main, int tab) {
        return text(((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).getCustomView(), R.id.tab_badge);
    }

    @Test
    public void shellShowsUserLastLoginPolicyKeyAndBadges() throws Exception {
        Map<String, Object> policy = new LinkedHashMap<>();
        policy.put("apply", true);
        policy.put("verifyServerCertificate", false);
        policy.put("storageOption", "AVAIL_OFFLINE");
        policy.put("cacheOption", "DELETE_ON_LOGOUT");
        policy.put("sessionOption", "NOT_REMEMBER");
        user("alice").policy = policy;
        prefs().edit().putString(str(R.string.key_default_tab), "1").commit();
        AppUtils.LIVE_ENC_KEY = "";

        MainActivity main = login("alice", "alice-pw");
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        waitFor(() -> "1".equals(badge(main, 1)) && str(R.string.user_type_admin).equals(text(header, R.id.tv_user_type))
                && !text(header, R.id.tv_last_login_time).isEmpty() && "ck-alice-7f3a".equals(AppUtils.LIVE_ENC_KEY)
                && !prefs().getBoolean(str(R.string.key_always_logged_in), true));

        assertEquals("Alice Adler", text(header, R.id.tv_user_name));
        assertEquals("A", text(header, R.id.tv_name_single_char));
        assertEquals(str(R.string.cap_your_last_login) + " " + AppUtils.getFormattedDateFromMillis(main, 1735549200000L),
                text(header, R.id.tv_last_login_time));
        assertEquals("2", badge(main, 0));
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertTrue(prefs().getBoolean(str(R.string.key_delete_data_after_logout), false));
        assertFalse(prefs().getBoolean(str(R.string.key_check_certificate), true));

        // a sync entry of the drawer flips its switch and the setting
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_sync_on_wifi));
        assertFalse(prefs().getBoolean(str(R.string.key_sync_wifi), true));
    }
}
