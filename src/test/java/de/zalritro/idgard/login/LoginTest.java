package de.zalritro.idgard.login;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import de.zalritro.idgard.AppTest;
import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;

import static org.junit.Assert.assertEquals;

public class LoginTest extends AppTest {

    @Test
    public void loginOpensBoxList() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.rcv_files);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 4;
        });
    }
}
