/*
 * Drives the chat tab against the stub server. Each test logs in, opens a conversation through
 * openChat, acts on its views, then waits for the list's adapter or the stub's data to change. The
 * stub's box data is read and changed directly, both to check what a send or delete stored and to
 * take rights away, so the server's answers change without the app being told.
 */
package de.zalritro.idgard.content;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.fragment.ChatFragment;
import stub.Data;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends ContentTest {

    /** J37: the chat tab's box list, a conversation with paging, send, delete all. */
    @Test
    public void chat() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        View view = openChat(main, "Project Alpha");
        RecyclerView list = view.findViewById(R.id.rcv_chats);
        // The first page holds 20 rows. The seeded conversation has 25 messages, since the sent
        // one lands at index 25 of the stub's list.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertNotNull(text(list, "Last message of the seed."));
        // Showing the last row of the first page makes the list fetch the next page, which takes
        // the count from 20 to 25.
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        list.scrollToPosition(24);
        // Position 24 is the last of the 25 seeded rows, at the far end from the newest messages.
        waitFor(() -> text(list, "Hi all, the project space is ready.") != null);

        ((EditText) view.findViewById(R.id.etChatMessage)).setText("See you at ten");
        view.findViewById(R.id.tvSendMsg).performClick();
        // The stub's message list is held by reference, so the later checks see what the server
        // stored after the send and after the delete.
        List<Data.Msg> chat = StubServer.data.boxes.get(0).chat;
        waitFor(() -> list.getAdapter().getItemCount() == 26);
        assertEquals("See you at ten", chat.get(25).text);
        // The newest message sits at position 0, so the list is scrolled back to the top to find
        // the sent text.
        list.scrollToPosition(0);
        waitFor(() -> text(list, "See you at ten") != null);

        // Delete all asks first, and only the confirmation dialog's positive button carries it
        // out.
        shadowOf(main).clickMenuItem(R.id.menu_delete_chat);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, chat.size());
    }

    /** Without chat rights, or in a read-only box, the input is locked and no messages load. */
    @Test
    public void chatLockedWithoutRights() throws Exception {
        // Clears the bits 0x28 from the member with uid 1 in the stub box at index 2 before login,
        // so the conversation opens without them.
        for (Data.Member m : StubServer.data.boxes.get(2).members) if (m.uid == 1) m.perm &= ~0x28;
        MainActivity main = login("alice", "alice-pw");
        for (String box : new String[]{"Team Chat", "Archive"}) {
            View view = openChat(main, box);
            waitText(main, main.getString(R.string.commons_no_access));
            assertEquals(View.GONE, view.findViewById(R.id.ll_send_msg).getVisibility());
            assertFalse(view.findViewById(R.id.etChatMessage).isEnabled());
            assertEquals(0, ((RecyclerView) view.findViewById(R.id.rcv_chats)).getAdapter().getItemCount());
            // Waiting for the CHAT fragment to go keeps the next openChat from picking up the
            // previous conversation.
            view.findViewById(R.id.tv_header).performClick();
            waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("CHAT") == null);
        }
    }

    /** A message the server refuses (the rights were just taken) goes back into the input. */
    @Test
    public void refusedMessageStaysInInput() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        View view = openChat(main, "Team Chat");
        waitFor(() -> ((RecyclerView) view.findViewById(R.id.rcv_chats)).getAdapter().getItemCount() == 3);
        // Three rows were loaded while the rights still held, so the refusal comes from the send
        // alone.
        for (Data.Member m : StubServer.data.boxes.get(2).members) if (m.uid == 1) m.perm &= ~0x28;
        EditText input = view.findViewById(R.id.etChatMessage);
        input.setText("Still there?");
        view.findViewById(R.id.tvSendMsg).performClick();
        waitFor(() -> "Still there?".equals(input.getText().toString()));
    }

    /** Back on a conversation with a message queued offline, the newest page shows again below it. */
    @Test
    public void restartWithQueuedMessage() throws Exception {
        MainActivity main = login("alice", "alice-pw");
        View view = openChat(main, "Project Alpha");
        waitFor(() -> ((RecyclerView) view.findViewById(R.id.rcv_chats)).getAdapter().getItemCount() == 20);
        // The static offline flag is set only around the click, so the message is taken offline
        // and the reload below runs online.
        MainActivity.isOfflineMode = true;
        ((EditText) view.findViewById(R.id.etChatMessage)).setText("Sent from the train");
        view.findViewById(R.id.tvSendMsg).performClick();
        MainActivity.isOfflineMode = false;
        Fragment chat = main.getSupportFragmentManager().findFragmentByTag("CHAT");
        // Detach and attach with commitNow rebuild the fragment's view at once. The old view is
        // gone, so the list is looked up again on the new one.
        main.getSupportFragmentManager().beginTransaction().detach(chat).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(chat).commitNow();
        RecyclerView list = chat.getView().findViewById(R.id.rcv_chats);
        reveal(list, "Sent from the train");
        reveal(list, "Last message of the seed.");
    }

    /** Opens a box from the chat tab; returns the conversation's view. */
    private static View openChat(MainActivity main, String box) throws InterruptedException {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // A one-element array lets the lambda hand back the view it found, because a lambda can
        // capture only effectively final locals.
        View[] tab = new View[1];
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof ChatFragment) tab[0] = f.getView();
            return tab[0] != null;
        });
        // The box list in the chat tab uses the rcv_files id. Tapping a box's name opens its
        // conversation as the CHAT fragment.
        tap(tab[0].findViewById(R.id.rcv_files), box);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("CHAT") != null
                && main.getSupportFragmentManager().findFragmentByTag("CHAT").getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag("CHAT").getView();
    }
}
