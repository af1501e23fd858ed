/*
 * Shows one box's chat in a RecyclerView, loads older messages page by page from the server, sends
 * new ones, and reacts to pushed chat and permission notifications. newInstance stores the
 * BoxSummary in the arguments, onCreate reads it back, and onCreateView builds the views and a
 * ChatAdapter over the shared chatList. onStart first shows any messages queued offline and then
 * requests a page, and scrolling to the list's end requests the next one. The host activity is
 * cast to MainActivity, which also receives getNewMessage and getPermissionUpdate calls. The
 * unsent input text is saved as a per-box draft when the view is destroyed and restored when it is
 * rebuilt.
 */
package de.zalritro.idgard.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.activity.MemberlistActivity;
import de.zalritro.idgard.activity.SettingsActivity;
import de.zalritro.idgard.adapter.ChatAdapter;
import de.zalritro.idgard.dto.BoxFlags;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.NotificationDTO;
import de.zalritro.idgard.dto.PermissionFlag;
import de.zalritro.idgard.parsingutils.IDGGson;
import de.zalritro.idgard.parsingutils.IdgardPermissionUtils;
import de.zalritro.idgard.preference.UserPreference;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.LogUtils;
import de.zalritro.idgard.view.EmptyView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatViewFragment extends Fragment {

    /**
     * Shared by reference with ChatAdapter, so every change must be followed by
     * notifyDataSetChanged. Sent and pushed messages go in at index 0, while fetched pages are
     * appended at the end.
     */
    private ArrayList<FileDTO> chatList = new ArrayList<>();
    private ChatAdapter chatListAdapter;
    private TextView tvSendMsg;
    private BoxSummary box;
    private ProgressBar pbLoading;
    private EditText etChatMessage;
    private EmptyView emptyView;
    private LinearLayout llSendMessage;

    /**
     * Number of page requests issued so far. It is incremented when each request is made, not when
     * it succeeds, and only pushDataToUI resets it to 0.
     */
    private int messageCount = 0;
    private Context context;
    private RecyclerView rcvChat;
    private int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Paging guard: the scroll listener clears it before requesting a page, and both callbacks in
     * getChatList set it again. This allows one scroll-triggered request at a time; onStart and
     * setRightsView call getChatList without checking it.
     */
    private boolean isChatLoadingComplete = true;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ChatViewFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the later casts to AppCompatActivity and MainActivity, so the host must be a
        // MainActivity.
        this.context = context;
    }

    public BoxSummary getBox() {
        return box;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The key must match the one newInstance writes. Every later method dereferences box,
            // so the arguments must carry it.
            box = (BoxSummary) getArguments().getSerializable("BoxSummary");
        }
        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    public static ChatViewFragment newInstance(BoxSummary box) {
        ChatViewFragment fragment = new ChatViewFragment();
        Bundle args = new Bundle();
        args.putSerializable("BoxSummary", box);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Offline entries are shown before a page is requested. If the queue is empty, the list
        // and counter survive, so a second onStart with 20 items and messageCount 1 requests
        // offset 20 and appends the next older page.
        pushDataToUI();
        getChatList();
    }

    private void pushDataToUI() {
        try {
            // Queued messages are stored per box id. A JSONException here is only printed and the
            // list stays as it was.
            ArrayList<FileDTO> fetchedChat = BoxDataManager.getInstance(context).getOfflineUploadFiles(box.getId());
            // The list is only replaced when the offline queue has entries, and paging then starts
            // again at the newest page. Entries without text are dropped. A null or empty queue
            // leaves the current list untouched.
            if (fetchedChat != null && fetchedChat.size() > 0) {
                chatList.clear();
                messageCount = 0;
                for (FileDTO dto : fetchedChat) {
                    if (dto.getText() != null)
                        chatList.add(dto);
                }
                // The adapter is created in onCreateView, which runs before onStart in the
                // fragment lifecycle.
                chatListAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_view, container, false);
        TextView tvheader = rootView.findViewById(R.id.tv_header);
        tvSendMsg = rootView.findViewById(R.id.tvSendMsg);
        etChatMessage = rootView.findViewById(R.id.etChatMessage);
        tvSendMsg.setTypeface(AppUtils.getTypeface(context));
        pbLoading = rootView.findViewById(R.id.pb_loading);
        emptyView = rootView.findViewById(R.id.cust_empty_view);
        llSendMessage = rootView.findViewById(R.id.ll_send_msg);
        // This placeholder stays until getChatList hides it or replaces it with an offline,
        // no-access or no-chat message.
        emptyView.showEmptyView(getString(R.string.info_gettting_chats));
        tvheader.setText(box.getName());
        rcvChat = rootView.findViewById(R.id.rcv_chats);
        chatListAdapter = new ChatAdapter(getActivity(), chatList);
        rcvChat.setAdapter(chatListAdapter);

        rcvChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // load the next page of older messages when scrolling up to the end
                if (dy <= 0) {
                    // These casts require the RecyclerView's layout manager to be a
                    // LinearLayoutManager. A dy of 0 also passes the check above, so a layout pass
                    // with no movement can trigger a load too.
                    visibleItemCount = ((LinearLayoutManager) rcvChat.getLayoutManager()).getChildCount();
                    totalItemCount = ((LinearLayoutManager) rcvChat.getLayoutManager()).getItemCount();
                    pastVisiblesItems = ((LinearLayoutManager) rcvChat.getLayoutManager()).findFirstVisibleItemPosition();

                    if (isChatLoadingComplete) {
                        // With first visible 15, 5 children and 20 items, 15 + 5 >= 20, so the
                        // next page is requested.
                        if ((pastVisiblesItems + visibleItemCount) >= totalItemCount) {
                            isChatLoadingComplete = false;
                            getChatList();
                        }
                    }
                }

            }
        });

        // Sending is turned off when a permission object exists and either chat is not read-write
        // or the box is read-only, unless the user is owner or manager. A null permission leaves
        // sending enabled. getChatList repeats the same test.
        if (box.getPermission() != null && (!box.getPermission().isChatRW() || BoxFlags.isReadOnly(box.getFlag()))
                && !BoxFlags.isOwner(box.getFlag())
                && !BoxFlags.isManager(box.getFlag())) {
            setNoRightsChatView();
        } else {
            tvSendMsg.setEnabled(true);
            etChatMessage.setEnabled(true);
        }

        // The header works as a back button: it runs the activity's back handling and then pops
        // the whole back stack.
        tvheader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppCompatActivity) context).onBackPressed();
                ((AppCompatActivity) context).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        tvSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is cleared before the check, and only a zero-length text is skipped,
                // so whitespace-only text is still sent.
                String msg = etChatMessage.getText().toString();
                etChatMessage.setText(null);
                if (!TextUtils.isEmpty(msg)) {
                    FileDTO dto = new FileDTO();
                    dto.setText(msg);
                    dto.setBoxId(box.getId());
                    // The local DTO gets an empty id and the current time. After a successful
                    // send, the DTO parsed from the server reply is displayed; this one is kept
                    // only when it is queued offline.
                    dto.setId("");
                    dto.setTs(System.currentTimeMillis());
                    dto.setAuthor(UserPreference.getInstance(context).getUserName());
                    dto.setAuthorId(UserPreference.getInstance(context).getUserId());
                    emptyView.hideEmptyView();
                    sendMessage(dto);
                }
            }
        });

        etChatMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button's background must be a GradientDrawable. It turns
                // primary-coloured while there is text and grey when the field is empty.
                if (etChatMessage.getText().toString().length() > 0) {
                    ((GradientDrawable) tvSendMsg.getBackground()).setColor(ContextCompat.getColor(context, R.color.colorPrimary));
                } else {
                    ((GradientDrawable) tvSendMsg.getBackground()).setColor(ContextCompat.getColor(context, R.color.grey));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Restores the draft that onDestroyView saved for this box id.
        String fetchedChatMsg = BoxDataManager.getInstance(context).getChatDraft(box.getId());
        etChatMessage.setText(fetchedChatMsg);

        tvheader.setSelected(true);
        tvheader.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_header_back),
                null, null, null);

        return rootView;
    }

    /**
     * Runs on the host's UI thread. It hides the input row, disables the controls and shows the
     * no-access view.
     */
    private void setNoRightsChatView() {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llSendMessage.setVisibility(View.GONE);
                tvSendMsg.setEnabled(false);
                etChatMessage.setEnabled(false);
                emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.commons_no_access));
            }
        });
    }

    /**
     * Re-enables the input and then requests a page. Because messageCount is not reset, the offset
     * continues from pages already loaded.
     */
    private void setRightsView() {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llSendMessage.setVisibility(View.VISIBLE);
                tvSendMsg.setEnabled(true);
                etChatMessage.setEnabled(true);
                getChatList();
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared before inflating so that repeated prepare calls do not duplicate the
        // items.
        menu.clear();
        ((AppCompatActivity) context).getMenuInflater().inflate(R.menu.menu_chat_fragment, menu);

        MenuItem memberItem = menu.findItem(R.id.members);
        MenuItem deleteChat = menu.findItem(R.id.menu_delete_chat);

        MenuItem menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) menuItem.setVisible(false);

        if (memberItem != null && deleteChat != null) {

            memberItem.setVisible(IdgardPermissionUtils.ismemberVisible(box));
            // The delete item is shown only for owner or manager. Otherwise its visibility stays
            // as the menu resource defines it.
            if (BoxFlags.isOwner(box.getFlag())
                    || BoxFlags.isManager(box.getFlag())) {
                deleteChat.setVisible(true);
            }
        } else {
            // The superclass is consulted only when either item is missing from the inflated menu.
            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.members) {
            Intent intent = new Intent(context, MemberlistActivity.class);
            intent.putExtra("extraboxid", box.getId());
            intent.putExtra("extrabox", box);
            startActivity(intent);
        } else if (id == R.id.menu_delete_chat) {
            // Members and delete fall through to the superclass result; only settings returns true
            // directly.
            deleteAllChats();
        } else if (item.getItemId() == R.id.item_setting) {
            Intent intent = new Intent(context, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deleteAllChats() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.info_delete_chat));
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any server response, including an error status, clears the local list and shows
                // the no-chat view. A network failure does nothing, and messageCount is left
                // unchanged.
                Call<ResponseBody> deleteChat = IdgardServices.getIdgardServices(context).deleteChat(box.getId());
                deleteChat.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            chatList.clear();
                            emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.commons_no_chat));
                            chatListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
            }
        });
        builder.setNegativeButton(getString(R.string.commons_cancel), null);

        builder.create().show();
    }

    public void getChatList() {
        // Checks run in order: offline-authorized mode disables input, and no connection with an
        // empty list shows the offline view. With no connection but messages already loaded, the
        // request is still attempted.
        if (AppUtils.isOfflineAuthorized) {
            emptyView.showEmptyView(R.drawable.ic_no_connection, getString(R.string.commons_offline));
            tvSendMsg.setEnabled(false);
            etChatMessage.setEnabled(false);
            return;
        }

        if (!AppUtils.isOnline(context) && chatList.size() == 0) {
            emptyView.showEmptyView(R.drawable.ic_no_connection, getString(R.string.no_internet_connection));
            return;
        }

        if (box.getPermission() != null && (!box.getPermission().isChatRW() || BoxFlags.isReadOnly(box.getFlag()))
                && !BoxFlags.isOwner(box.getFlag())
                && !BoxFlags.isManager(box.getFlag())) {
            emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.commons_no_access));
            return;
        } else emptyView.hideEmptyView();

        // The early returns above exit before this point, so the spinner is never shown for them.
        pbLoading.setVisibility(View.VISIBLE);
        // pages of 20 messages, offset by the number of pages already loaded
        Call<List<FileDTO>> call = IdgardServices.getIdgardServices(context).getPastChat(box.getId(), 20, messageCount++ * 20);
        call.enqueue(new Callback<List<FileDTO>>() {
            @Override
            public void onResponse(Call<List<FileDTO>> call, Response<List<FileDTO>> response) {
                pbLoading.setVisibility(View.GONE);
                isChatLoadingComplete = true;
                // isAdded prevents getString and list updates after the fragment has been
                // detached. loadUnreadItems runs whether or not a body arrived.
                if (response != null && response.body() != null && emptyView != null && isAdded()) {
                    chatList.addAll(response.body());
                    if (chatList.size() > 0) emptyView.hideEmptyView();
                    else
                        emptyView.showEmptyView(R.drawable.ic_no_documents, getString(R.string.commons_no_chat));
                    chatListAdapter.notifyDataSetChanged();
                }

                ((MainActivity) context).loadUnreadItems();
            }

            @Override
            public void onFailure(Call<List<FileDTO>> call, Throwable t) {
                pbLoading.setVisibility(View.GONE);
                isChatLoadingComplete = true;
            }
        });
    }

    private void sendMessage(FileDTO dto) {
        if (MainActivity.isOfflineMode) {
            saveChatMessageToOfflineUpload(dto);
            return;
        }

        IdgardServices.getIdgardServices(context).sendMessage(context, dto).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A null body is routed to onFailure with a null throwable, which that method
                    // never reads.
                    if (response.body() == null) {
                        onFailure(call, null);
                        return;
                    }
                    // The body can be read only once. Its JSON is parsed into the displayed
                    // message, and an empty body adds nothing.
                    String newMessage = response.body().string();
                    if (!TextUtils.isEmpty(newMessage)) {
                        FileDTO dto = IDGGson.gson().fromJson(newMessage, FileDTO.class);
                        if (dto != null) {
                            chatList.add(0, dto);
                            chatListAdapter.notifyDataSetChanged();
                            emptyView.hideEmptyView();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The unsent text goes back into the input, before anything typed since.
                etChatMessage.getText().insert(0, dto.getText());
                // The snackbar tells the user that the send failed after the text has been put
                // back.
                AppUtils.showSnack(context, R.string.toast_operation_failed, true);
            }
        });
    }

    public void getPermissionUpdate(NotificationDTO notification) {
        // Notifications for other boxes are ignored. getCr().getPermission() must be a decimal
        // integer string, or Integer.parseInt throws.
        if (notification.getBid().equals(box.getId())) {
            if (notification.getNe() == 0 && PermissionFlag.isChat(Integer.parseInt(notification.getCr().getPermission()))) {
                setRightsView();
            } else {
                setNoRightsChatView();
            }
        }
    }

    public void getNewMessage(NotificationDTO notification) {
        if (MainActivity.isOfflineMode) return;
        if (!notification.getBid().equals(box.getId())) {
            LogUtils.LOGI(getClass().getName(), "chat from different box");
            return;
        }
        // Fetches the single message named by the notification's box id and message id.
        IdgardServices.getIdgardServices(context).getSingleMessage(notification.getBid(), notification.getNid()).enqueue(new Callback<FileDTO>() {
            @Override
            public void onResponse(Call<FileDTO> call, Response<FileDTO> response) {
                try {
                    if (response.body() != null) {
                        if (chatListAdapter == null) return;

                        // The size is taken before insertion. With 20 items and the last visible
                        // position at 19 or 18, the list scrolls to the new last index 20.
                        int chatListSize = chatList.size();
                        // Skips a message whose id is already listed, so a repeated notification
                        // is not added twice.
                        if (isChatNotInList(chatList, notification.getNid())) {
                            chatList.add(0, response.body());
                            chatListAdapter.notifyDataSetChanged();

                            int lastVisiblePosition = ((LinearLayoutManager) rcvChat.getLayoutManager()).findLastVisibleItemPosition();

                            if (lastVisiblePosition == chatListSize - 1 || lastVisiblePosition == chatListSize - 2)
                                rcvChat.scrollToPosition(chatList.size() - 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<FileDTO> call, Throwable t) {
            }
        });
    }

    /**
     * Returns true when no item has the given id, including for an empty list.
     */
    private boolean isChatNotInList(ArrayList<FileDTO> list, String chatId) {
        for (FileDTO dto : list) {
            // Each listed item needs a non-null id; locally sent DTOs carry an empty string.
            if (dto.getId().equals(chatId)) {
                return false;
            }
        }

        return true;
    }

    public void setupTabNotification() {
        // File and note counts share one tab badge, and chat gets its own.
        int filesNoteCount = AppUtils.getBoxNotification("file", box.getId());
        filesNoteCount += AppUtils.getBoxNotification("note", box.getId());
        int chatCount = AppUtils.getBoxNotification("chat", box.getId());
        ((MainActivity) context).updateTab(filesNoteCount, chatCount);
    }

    private void saveChatMessageToOfflineUpload(FileDTO dto) {
        // The author field is replaced by the waiting-to-upload caption. The entry is not added to
        // chatList here; it appears the next time pushDataToUI reads the queue.
        dto.setAuthor(getString(R.string.cap_waiting_to_upload));
        BoxDataManager.getInstance(context).addFileToOfflineUpload(box.getId(), dto);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves the current input as this box's draft, and onCreateView restores it.
        BoxDataManager.getInstance(context).saveChatDraft(box.getId(), etChatMessage.getText().toString());
    }
}
