/*
 * Downloads an offline-marked box, folder, single file or note to local storage, one queued entry
 * at a time. sync() lists the target through loadFilesFromServer, whose parsed listing
 * processContent pushes into a size-ordered queue. serveNext then polls one entry at a time: it
 * descends into folders, downloads new or changed files and notes, and is called again from each
 * step's callback until the queue is empty or the run is stopped. syncFile instead handles boxes
 * synced before by asking the server for the latest sequence number and the notifications since
 * the stored one, fetching the listing behind each notification with getBoxContent, and queueing
 * only the matching files and notes. The synchronizing flag and the last sequence number are
 * persisted through BoxDataManager, and the listener receives progress and completion.
 */
package de.zalritro.idgard.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.BoxContentDTO;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.NotificationDTO;
import de.zalritro.idgard.dto.OfflineDTO;
import de.zalritro.idgard.dto.SyncProgressDTO;
import de.zalritro.idgard.dto.SyncType;
import de.zalritro.idgard.listeners.BoxSyncListener;
import de.zalritro.idgard.listeners.DownloadListener;
import de.zalritro.idgard.parsingutils.IDGGson;
import de.zalritro.idgard.parsingutils.IdgardPrasingUtil;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.FavFileDataManager;
import de.zalritro.idgard.utils.FileDownload;
import de.zalritro.idgard.utils.FileHandler;
import de.zalritro.idgard.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance serves one offline entry, oBox. Only the queue and the synchronized list are
 * cleared, in onSyncCompleted; the counters, pid list, content map and flags keep their values for
 * the life of the instance.
 */
public class BoxSyncManager {

    /**
     * Files and notes finished in this run. The progress methods sum their sizes, and the list is
     * handed to each SyncProgressDTO.
     */
    List<FileDTO> synchronizedFiles = new ArrayList<FileDTO>();

    private OfflineDTO oBox;

    /**
     * Entry most recently handed to processFile. The download and note callbacks add this field,
     * not their own argument, to synchronizedFiles.
     */
    private FileDTO syncFile;

    /**
     * Latest sequence number reported by the server during an incremental syncFile run. It stays 0
     * otherwise, so serveNext's checkpoint branch cannot fire on a full listing.
     */
    private long oBoxSeqNo;

    /**
     * Ordered by comparator, so poll in serveNext always yields the smallest remaining entry.
     */
    private Queue<FileDTO> syncQueue;

    private SyncProgressDTO progressDTO;

    /**
     * Starts false, so isSynchronizing reports true from construction until stopSync or
     * onSyncCompleted sets it. Nothing shown resets it.
     */
    private boolean isStopped;

    private Context context;

    /**
     * Set by syncFile when no sequence number is stored yet. It makes serveNext persist 1 once the
     * queue is empty, so the next syncFile call takes the incremental path.
     */
    boolean firstTimeSync = false;

    private BoxSyncListener listener;

    /**
     * Static, and overwritten with the class name by every constructor.
     */
    private static String TAG;

    /**
     * Holds the box id first, then each distinct notification pid in arrival order. getBoxContent
     * walks it using boxContentCounter.
     */
    List<String> pidList = new ArrayList<>();

    /**
     * Parsed listings keyed by the pidList entry they were fetched for. The box id key holds the
     * root listing.
     */
    Map<String, BoxContentDTO> boxContentMap = new HashMap<String, BoxContentDTO>();

    /**
     * Starts at -1 so the first increment in getBoxContent lands on index 0.
     */
    int boxContentCounter = -1;
    /**
     * When non-empty and equal to the entry's id, syncFile returns before making any request or
     * calling serveNext.
     */
    String _boxId;
    /**
     * Notifications left after filtering to types 11 and 31. addNotificationInQueue reads it, and
     * serveNext requires it to be non-null before writing the server's sequence number.
     */
    private ArrayList<NotificationDTO> notificationList;

    public BoxSyncManager(Context context, OfflineDTO oBox,
                          BoxSyncListener listener) {
        TAG = getClass().getName();
        this.context = context;
        this.listener = listener;
        this.oBox = oBox;
        // Initial capacity 50; the queue grows beyond that as needed.
        syncQueue = new PriorityQueue<>(50, comparator);
        // Refreshes oBox's sequence number from storage. serveNext later compares against this
        // in-memory value, which saveBoxLastSyncNumber does not update.
        setLastSequenceNumbertoBox();
    }

    private void setLastSequenceNumbertoBox() {
        try {
            BoxDataManager dataManager = BoxDataManager.getInstance(context);
            List<OfflineDTO> oList = dataManager.getOfflineBoxesList();
            if (oList != null) {
                for (OfflineDTO o : oList) {
                    // Only the first stored entry with the same id is used; an entry with no match
                    // keeps its own number.
                    if (o.getId().equals(oBox.getId())) {
                        oBox.setSyncSeqNumber(o.getSyncSeqNumber());
                        break;
                    }
                }
                // The list is written back as read, since this method changes only oBox.
                dataManager.saveOfflineJson(oList);
            }
        } catch (Exception e) {
            // Any failure, including a stored entry without an id, is only printed, and oBox keeps
            // the number it was built with.
            e.printStackTrace();
        }
    }

    public void setListener(BoxSyncListener listener) {
        this.listener = listener;
    }

    /**
     * Box entries list the box root, folder entries list their folder, note entries start nothing
     * and complete at once, and file entries download that single file.
     */
    public void sync() {
        if (oBox.getType().equals(SyncType.box.toString())) {
            LogUtils.LOGI(TAG, "Synchronizing favorites. Id:" + oBox.getName());
            sync(oBox.getId(), null);
        } else if (oBox.getType().equals(SyncType.folder.toString())) {
            sync(oBox.getFolderBoxID(), oBox.getFolderID());
        } else if (oBox.getType().equals(SyncType.note.toString())) {
            onSyncCompleted();
            return;
        } else if (oBox.getType().equals(SyncType.file.toString())) {
            FileDTO f = new FileDTO();
            f.setNodeId(oBox.getId());
            f.setName(oBox.getName());
            f.setSize(oBox.getSize());
            downloadFile(f);
        }
        // Note entries returned above, so only box, folder and file entries are marked
        // synchronizing here. The entry is matched by id, or by folder id when it has none.
        if (oBox.getId() != null) {
            updateOfflineBox(oBox.getId(), true);
        } else {
            updateOfflineBox(oBox.getFolderID(), true);
        }
    }

    /**
     * An exception while starting the request is only printed. No serveNext follows, so in that
     * case neither completion nor the listener is triggered.
     */
    private void sync(String boxId, String folderId) {
        try {
            loadFilesFromServer(boxId, folderId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders entries by ascending size, so with sizes 500 and 20 the 20-byte entry is served
     * first. Folders are ordered by their reported size too. Equal sizes, or an exception while
     * reading a size, compare as 0.
     */
    public static Comparator<FileDTO> comparator = new Comparator<FileDTO>() {

        @Override
        public int compare(FileDTO d1, FileDTO d2) {
            try {
                return Long.compare(d1.getSize(), d2.getSize());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    };

    /**
     * First marks the entry synchronizing, then chooses one of three paths. Folder entries are
     * listed directly. Entries with a stored sequence number of 0 or less get a full box listing
     * and set firstTimeSync. All others take the incremental notification path.
     */
    public void syncFile(final OfflineDTO offlineDTO, NotificationDTO notificationDTO) {
        if (offlineDTO.getId() != null) {
            updateOfflineBox(offlineDTO.getId(), true);
        } else {
            updateOfflineBox(offlineDTO.getFolderID(), true);
        }
        if (!TextUtils.isEmpty(offlineDTO.getFolderID())) {
            sync(offlineDTO.getFolderBoxID(), offlineDTO.getFolderID());
        } else {
            if (offlineDTO.getSyncSeqNumber() <= 0) {
                firstTimeSync = true;
                sync(offlineDTO.getId(), null);
            } else {
                if (!TextUtils.isEmpty(_boxId)) {
                    if (_boxId.equals(offlineDTO.getId())) {
                        return;
                    }
                }
                // The session id is read from the stored cookie. Without one, serveNext runs on an
                // empty queue and so ends the run at once.
                String jsessionId = "";
                if (AppPref.get(context)
                        .getIDGardCookie() != null
                        && AppPref.get(context)
                        .getIDGardCookie()
                        .getJsessionId() != null) {
                    jsessionId = AppPref.get(context).getIDGardCookie()
                            .getJsessionId();
                }
                if (TextUtils.isEmpty(jsessionId)) {
                    serveNext();
                    return;
                }
                final String finalJSessionID = jsessionId;
                IdgardServices.getIdgardServices(context).getLatestBoxSequenceNumber(
                        "my.sync.example", offlineDTO.getId(), jsessionId).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A missing body ends the run the same way, because nothing has been
                        // queued on this path.
                        if (response == null || response.body() == null) {
                            serveNext();
                            return;
                        }
                        String res;
                        try {
                            res = response.body().string();
                            // Quotes are stripped before parsing, so a body of "45" with quotes
                            // becomes 45. A non-numeric body makes parseLong throw, and the run
                            // ends through serveNext.
                            oBoxSeqNo = Long.parseLong(res.replace("\"", ""));
                        } catch (Exception e) {
                            serveNext();
                            return;
                        }
                        if (!TextUtils.isEmpty(res)) {
                            long lastSeq = offlineDTO.getSyncSeqNumber();
                            long latestSeq = Long.parseLong(res.replace("\"", ""));
                            // With a stored 40 and a latest 45, diffSeq is 5, and the request
                            // passes 5 together with 40.
                            long diffSeq = latestSeq - lastSeq;
                            IdgardServices.getIdgardServices(context).getLatestNotification(
                                    "my.sync.example", offlineDTO.getId(), finalJSessionID,
                                    diffSeq, lastSeq).enqueue(new Callback<ResponseBody>() {

                                @Override
                                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                                    // Parsing and the follow-up listing requests run in a
                                    // background task instead of inside the network callback.
                                    new AsyncTask<Void, Void, Void>() {

                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            Type notificationListType = new TypeToken<List<NotificationDTO>>() {
                                            }
                                                    .getType();
                                            try {
                                                // A missing body or malformed JSON throws here and
                                                // is only printed, leaving notificationList as it
                                                // was, which is null on the first run.
                                                notificationList = IDGGson.gson().fromJson(response
                                                        .body().string(), notificationListType);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // When the list is null or empty, serveNext ends the
                                            // sync.
                                            if (notificationList != null && notificationList.size() > 0) {
                                                for (Iterator<NotificationDTO> iterator = notificationList.iterator(); iterator.hasNext(); ) {
                                                    NotificationDTO notificationDTO = iterator.next();
                                                    // Only types 11 and 31 are kept, because those are
                                                    // the only types addNotificationInQueue matches.
                                                    // Removing through the iterator avoids a concurrent
                                                    // modification error while looping.
                                                    if (notificationDTO.getNe() == 31 || notificationDTO.getNe() == 11) {
                                                        LogUtils.LOGE(getClass().getName(), "Notification Added");
                                                    } else {
                                                        iterator.remove();
                                                    }
                                                }
                                                if (notificationList.size() > 0) {
                                                    processNotifications(notificationList);
                                                } else {
                                                    serveNext();
                                                }
                                            } else {
                                                serveNext();
                                            }
                                            return null;
                                        }
                                    }.execute();
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    // A failed notification request ends the run, since nothing is
                                    // queued yet.
                                    serveNext();
                                }
                            });
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        serveNext();
                    }
                });

            }
        }
    }

    /**
     * The box id goes first so that index 0 fetches the root listing. It is added even when it is
     * already present from an earlier call on this instance.
     */
    private void processNotifications(ArrayList<NotificationDTO> notificationList) {
        pidList.add(oBox.getId());
        for (NotificationDTO notification : notificationList) {
            if (!pidList.contains(notification.getPid())) {
                pidList.add(notification.getPid());
            }
        }
        getBoxContent(pidList);
    }

    /**
     * Fetches one listing per pidList entry, one request at a time. Each callback, including empty
     * and failed ones, recurses to advance the counter. For the list [box, p1, p2], counters 0, 1
     * and 2 fetch the root, p1 and p2, and counter 3 hands over to addNotificationInQueue.
     */
    public void getBoxContent(final List<String> pidList) {
        boxContentCounter = boxContentCounter + 1;
        if (boxContentCounter >= pidList.size()) {
            addNotificationInQueue();
            return;
        }
        // The box's own id is sent as a null pid, which requests the box root.
        String pid = pidList.get(boxContentCounter).equals(oBox.getId()) ? null : pidList.get(boxContentCounter);
        IdgardServices.getIdgardServices(context).getFiles(context, oBox.getId(), pid).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response == null || response.body() == null) {
                    getBoxContent(pidList);
                    return;
                }
                try {
                    String json = response.body().string();
                    // The counter bounds check keeps the pidList lookups below in range.
                    if (!TextUtils.isEmpty(json) && boxContentCounter >= 0 && boxContentCounter <= pidList.size() - 1) {

                        // Saving the data into caching
                        if (AppUtils.isCaching(context)) {
                            // Cached under the pid, falling back to the box id when the pid entry
                            // is null.
                            BoxDataManager.getInstance(context).saveFileJson(pidList.get(boxContentCounter) != null ? pidList.get(boxContentCounter) : oBox.getId(), json);
                        }
                        BoxContentDTO boxContentDTO = IdgardPrasingUtil.parseBoxContentResponse(context, true, oBox.getId(), json);
                        // Keyed by the pidList entry itself, which is what addNotificationInQueue
                        // looks up by notification pid.
                        boxContentMap.put(pidList.get(boxContentCounter), boxContentDTO);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                getBoxContent(pidList);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                getBoxContent(pidList);
            }
        });
    }

    /**
     * Notifications with ne 11 are matched against files and those with ne 31 against notes, by
     * node id in the listing found under the notification's pid, or else the box root. Each match
     * carries the notification's sequence number, which serveNext later writes as the checkpoint.
     */
    private void addNotificationInQueue() {
        for (NotificationDTO notification : notificationList) {
            if (notification.getNe() == 11) {
                // A pid with no stored listing falls back to the root listing, which may itself be
                // absent if its request failed.
                BoxContentDTO boxContentDTO = boxContentMap.containsKey(notification.getPid()) ? boxContentMap.get(notification.getPid()) : boxContentMap.get(oBox.getId());
                if (boxContentDTO != null && boxContentDTO.getFiles() != null && boxContentDTO.getFiles().size() > 0) {
                    List<FileDTO> fileDTOList = boxContentDTO.getFiles();
                    if (fileDTOList != null) {
                        for (FileDTO fileDTO : fileDTOList) {
                            if (fileDTO.getNodeId() != null && fileDTO.getNodeId().equals(notification.getNid())) {
                                // The container id is the id of the listing the match was found
                                // in, and the entry keeps the notification's box id.
                                fileDTO.setBoxId(notification.getBid());
                                fileDTO.setContainerId(boxContentDTO.getNodeId());
                                fileDTO.setLastSyncSeqNo(notification.getSeq());
                                syncQueue.add(fileDTO);
                            }
                        }
                    }
                }
            }
            if (notification.getNe() == 31) {
                BoxContentDTO boxContentDTO = boxContentMap.containsKey(notification.getPid()) ? boxContentMap.get(notification.getPid()) : boxContentMap.get(oBox.getId());
                if (boxContentDTO != null && boxContentDTO.getNotes() != null && boxContentDTO.getNotes().size() > 0) {
                    List<FileDTO> fileDTOList = boxContentDTO.getNotes();
                    if (fileDTOList != null) {
                        for (FileDTO fileDTO : fileDTOList) {
                            if (fileDTO.getNodeId() != null && fileDTO.getNodeId().equals(notification.getNid())) {
                                fileDTO.setBoxId(notification.getBid());
                                fileDTO.setContainerId(boxContentDTO.getNodeId());
                                fileDTO.setLastSyncSeqNo(notification.getSeq());
                                syncQueue.add(fileDTO);
                            }
                        }
                    }
                }
            }
        }
        // If nothing matched, the queue is empty, so serveNext writes the checkpoint and
        // completes.
        serveNext();
    }

    public boolean isSynchronizing() {
        return !isStopped;
    }

    public void stopSync() {
        stopSync(oBox.getId());
    }

    /**
     * With entries still queued, the step in progress finishes first; its callback then reaches
     * serveNext, which sees isStopped and completes. With an empty queue, completion happens here.
     */
    public void stopSync(String boxId) {
        LogUtils.LOGI(TAG, "Stopping Synchronization");
        isStopped = true;
        updateOfflineBox(boxId, false);
        if (syncQueue.isEmpty()) {
            onSyncCompleted();
        }
    }

    /**
     * The listener is told before state is cleared. Clearing the queue and marking the entry not
     * synchronizing makes any later serveNext on this instance complete again at once.
     */
    public void onSyncCompleted() {
        LogUtils.LOGI(getClass().getName(), "Box Sync completed");
        if (listener != null) {
            listener.onSyncCompleted(oBox);
        }
        isStopped = true;
        syncQueue.clear();
        synchronizedFiles.clear();
        if (oBox.getId() != null) {
            updateOfflineBox(oBox.getId(), false);
        } else {
            updateOfflineBox(oBox.getFolderID(), false);
        }
    }

    /**
     * Persists into the stored entry with oBox's id. When oBox has no id, nothing matches, but the
     * list is still saved unchanged.
     */
    private void saveBoxLastSyncNumber(long number) {
        try {
            BoxDataManager dataManager = BoxDataManager.getInstance(context);
            List<OfflineDTO> oList = dataManager.getOfflineBoxesList();
            if (oList != null) {
                for (OfflineDTO o : oList) {
                    if (o.getId() != null && o.getId().equals(oBox.getId())) {
                        o.setSyncSeqNumber(number);
                        break;
                    }
                }
                dataManager.saveOfflineJson(oList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on either id or folder id, so one method serves both box and folder entries. Only
     * the first match is changed.
     */
    public void updateOfflineBox(String offlineBoxId, boolean isSynchronizing) {
        try {
            BoxDataManager dataManager = BoxDataManager.getInstance(context);
            List<OfflineDTO> oList = dataManager.getOfflineBoxesList();
            if (oList != null) {
                for (OfflineDTO o : oList) {
                    if ((o.getId() != null && o.getId().equals(offlineBoxId))
                            || (o.getFolderID() != null && o.getFolderID().equals(offlineBoxId))) {
                        o.setSynchronizing(isSynchronizing);
                        break;
                    }
                }
                dataManager.saveOfflineJson(oList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A null folderId requests the box root, which is why the root listing is also saved as box
     * content below.
     */
    public void loadFilesFromServer(final String boxId,
                                    final String folderId) throws JSONException {

        Call<ResponseBody> call = IdgardServices
                .getIdgardServices(context)
                .getFiles(context,
                        boxId,
                        folderId);

        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response == null || response.body() == null) {
                    serveNext();
                    return;
                }
                try {
                    // The body is decoded with the platform's default charset.
                    String json = new String(response.body().bytes());

                    // An empty body queues nothing and goes on with serveNext.
                    if (!TextUtils.isEmpty(json)) {
                        // Saving the data into caching
                        if (AppUtils.isCaching(context)) {
                            // Cached under the folder id, or the box id for a root listing.
                            BoxDataManager
                                    .getInstance(context)
                                    .saveFileJson(
                                            folderId != null ? folderId
                                                    : boxId,
                                            json);
                            if (folderId == null) {
                                BoxDataManager.getInstance(context)
                                        .saveBoxContentJson(boxId, json);
                            }

                        }

                        final BoxContentDTO content = IdgardPrasingUtil
                                .parseBoxContentResponse(context, true, boxId,
                                        json);

                        // Queueing runs on a new thread, and serveNext continues on that thread
                        // through the callback.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                processContent(boxId, content,
                                        new OnParsingContent() {

                                            @Override
                                            public void onParsingFinish() {
                                                serveNext();
                                            }
                                        });

                            }
                        }).start();

                    } else {
                        serveNext();
                    }
                } catch (IOException e) {
                    // After a read failure, the run continues with whatever is already queued.
                    e.printStackTrace();
                    serveNext();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                serveNext();
            }

        });
    }

    /**
     * Stamps each listed entry with the box id and a container id, then queues it. For favourite
     * entries, files are filtered through the favourites store, while folders and notes are queued
     * as listed. The callback runs even when content is null, so the serve chain never stalls
     * here.
     */
    private void processContent(String boxId, BoxContentDTO content,
                                OnParsingContent callback) {
        if (content != null) {
            LogUtils.LOGD(TAG, "process content of :" + content.getName());
            List<FileDTO> fileList = content.getFiles();
            if (fileList != null) {
                for (FileDTO f : fileList) {
                    f.setBoxId(boxId);
                    f.setContainerId(content.getNodeId());
                    if (oBox != null
                            && oBox.getType().equals(
                            SyncType.favourite.toString())) {
                        if (FavFileDataManager.getInstance(context)
                                .isFavourite(f)) {
                            syncQueue.add(f);
                        }
                    } else {
                        syncQueue.add(f);
                    }
                }
            }
            List<FileDTO> folderList = content.getFolders();
            if (folderList != null) {
                for (FileDTO f : folderList) {
                    f.setBoxId(boxId);
                    f.setContainerId(content.getNodeId());
                    syncQueue.add(f);
                }
            }
            List<FileDTO> noteList = content.getNotes();
            if (noteList != null) {
                for (FileDTO f : noteList) {
                    f.setBoxId(boxId);
                    // Notes use their own node id as container, unlike files and folders, which
                    // use the listing's node id.
                    f.setContainerId(f.getNodeId());
                    syncQueue.add(f);
                }
            }
        }
        if (callback != null) {
            callback.onParsingFinish();
        }
        LogUtils.LOGI(getClass().getName(), "Queue Size:" + syncQueue.size());
    }

    private void setPathForSync(String json, FileDTO file) {
        Pattern p = Pattern.compile("([^{]*)\"nodeId\":\"" + file.getNodeId()
                + "([^}]*)");
        boolean isRootSyncFolder = false;
        Matcher m = p.matcher(json);
        if (!m.find()) {
            if (file.getPathId().split("\\.").length > 1) {
                p = Pattern.compile("([^{]*)\"nodeId\":\""
                        + file.getPathId().split("\\.")[1] + "([^}]*)");
            } else {
                p = Pattern.compile("([^{]*)\"nodeId\":\""
                        + file.getPathId().split("\\.")[0] + "([^}]*)");
            }
            isRootSyncFolder = true;
        }
        m = p.matcher(json);
        if (m.find()) {
            LogUtils.LOGE(getClass().getName() + "JSON PATTERN ", m.group(1));
            String matchedChild = m.group(1);
            String pathId = matchedChild.substring(
                    matchedChild.lastIndexOf("\"pathId\""),
                    matchedChild.length());
            Pattern pathIdPattern = Pattern.compile("\"pathId\":\"([^ \",]*)\"");
            Matcher pathIdMatcher = pathIdPattern.matcher(pathId);
            if (pathIdMatcher.find()) {
                String[] split = pathIdMatcher.group(1).split("\\.");
                if (split != null && split.length > 0) {
                    // Rebuild the path from the dotted id, skipping the second segment
                    String _pathId = "";
                    for (int i = 0; i < split.length; i++) {
                        if (i != 1) {
                            _pathId = _pathId + "/" + split[i];
                        }
                    }
                    if (isRootSyncFolder) {
                        _pathId = _pathId + "/"
                                + file.getPathId().split("\\.")[1];
                    }
                    file.setPathId(_pathId);
                }
            } else {
                LogUtils.LOGE(getClass().getName(), "No match");
            }

        } else {
            LogUtils.LOGE(getClass().getName(), "No match");
        }

    }

    /**
     * Invoked once at the end of each processContent.
     */
    public interface OnParsingContent {

        public void onParsingFinish();
    }

    /**
     * Every step ends here, whether it succeeded, failed or was skipped, so this is the single
     * point where the chain continues or ends. The checkpoint writes happen before the stop and
     * empty check, so they precede onSyncCompleted.
     */
    private void serveNext() {
        // Runs on every empty-queue visit of a first-time run, even after a stop.
        if (firstTimeSync && syncQueue.isEmpty()) {
            saveBoxLastSyncNumber(1);
        }
        // An incremental sync that fetched its notifications and worked through them stores the
        // latest sequence number, so the next sync asks only for newer ones.
        if (!isStopped && notificationList != null && syncQueue.isEmpty()
                && oBoxSeqNo > oBox.getSyncSeqNumber()) {
            // With a stored 40 and a server value of 45, 45 is written only once the queue has
            // drained without a stop.
            saveBoxLastSyncNumber(oBoxSeqNo);
        }
        if (isStopped || syncQueue.isEmpty()) {
            onSyncCompleted();
            return;
        }
        // Removes the smallest remaining entry by size.
        FileDTO file = syncQueue.poll();
        try {
            // The entry's offline record is dropped before it is processed again. A failure is
            // only printed.
            BoxDataManager.getInstance(context).removeFromOffline(file.getNodeId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.LOGI(TAG, "File Synchronizing: " + file.getLastSyncSeqNo() + " - " + file.getName());
        // Writes the entry's sequence number minus one before work starts. A run stopped during
        // this entry therefore leaves a checkpoint from which the next incremental sync asks for
        // it again.
        saveBoxLastSyncNumber(file.getLastSyncSeqNo() - 1);
        if (file != null) {
            if (!file.isFolder()) {
                processFile(file);
            } else {
                // A folder is descended into only while free internal memory exceeds the whole
                // entry's size. Otherwise the run ends, and a toast is posted on the main looper
                // because serveNext may be running on a worker thread.
                if (AppUtils.getAvailableInternalMemorySize() > oBox.getSize()) {
                    processFolder(file);
                } else {
                    onSyncCompleted();
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(
                                    context.getApplicationContext(),
                                    context.getString(R.string.info_there_is_no_enough_space),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Both paths are canonicalized so that ".." segments and symbolic links resolve before the
     * prefix test. The trailing separator stops a sibling such as "/dl2" from passing for the base
     * "/dl". A path like "a/../../x" resolves outside the base and returns false. A null path
     * counts as the base itself, and an IOException returns false.
     */
    private boolean isInsideDownloadFolder(String pathId) {
        if (pathId == null) {
            return true;
        }
        try {
            File base = new File(String.valueOf(FileHandler.getInstance().getDownloadFolder(
                    FileHandler.getInstance().getStorageOptionPref(context),
                    context))).getCanonicalFile();
            File target = new File(base, pathId).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.equals(base) || target.getPath().startsWith(basePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates the local directory and then lists the folder. That listing's callback queues the
     * children and calls serveNext, so the chain continues from there. A rejected path skips to
     * the next entry.
     */
    private void processFolder(FileDTO file) {
        if (!isInsideDownloadFolder(file.getPathId())) {
            LogUtils.LOGE(TAG, "Invalid folder path: " + file.getName());
            serveNext();
            return;
        }
        File offlineDir = new File(FileHandler.getInstance().getDownloadFolder(
                FileHandler.getInstance().getStorageOptionPref(context),
                context)
                + File.separator + file.getPathId());
        if (!offlineDir.exists()) {
            offlineDir.mkdirs();
        }
        try {
            loadFilesFromServer(file.getBoxId(), file.getNodeId());
        } catch (JSONException e) {
            // A JSONException is only printed and does not call serveNext.
            e.printStackTrace();
        }
    }

    /**
     * Reports progress 0 for the entry before any work, as a folder-relative or box-relative
     * percentage. A note is fetched when it has no cached JSON or its cached timestamp differs. A
     * file is downloaded when it is missing locally, has no cached metadata, or its timestamp
     * differs.
     */
    private void processFile(final FileDTO file) {
        syncFile = file;
        if (listener != null) {
            progressDTO = new SyncProgressDTO(synchronizedFiles, file, 0, oBox);
            if (!TextUtils.isEmpty(oBox.getFolderID())) {
                progressDTO.setBoxProgress((int) calculateFolderSyncPercentage(file, 0));
            } else {
                progressDTO.setBoxProgress((int) calculateBoxSyncPercentage(file, 0));
            }
            listener.onSyncProgress(progressDTO);
        }

        if (file.isNote()) {
            String noteJson = BoxDataManager.getInstance(context).getNoteJson(
                    file.getNodeId());
            if (TextUtils.isEmpty(noteJson)) {
                LogUtils.LOGI(TAG, "Saving note: " + file.getName());
                loadNoteContent(file.getBoxId(), file.getContainerId(),file.getNodeId());
            } else {
                FileDTO fDTO = IDGGson.gson().fromJson(noteJson,
                        FileDTO.class);
                if (fDTO != null) {
                    // Timestamps are compared as formatted date strings, so two values that format
                    // to the same string count as unchanged.
                    if (!AppUtils.getFormattedDateFromMillis(
                            context, fDTO.getTs()).equals(
                            AppUtils.getFormattedDateFromMillis(
                                    context, file.getTs()))) {
                        LogUtils.LOGI(TAG, "Saving note: " + file.getName());
                        loadNoteContent(file.getBoxId(), file.getContainerId(),file.getNodeId());
                    } else {
                        serveNext();
                    }
                } else {
                    // Cached note JSON that parses to null is skipped without refetching.
                    serveNext();
                }
            }
        } else {
            boolean localFileExist = FileHandler
                    .getInstance()
                    .isFileExist(context, file, file.getPathId());
            // Metadata is looked up by node id, or by box id when the node id is null.
            String json = BoxDataManager
                    .getInstance(context)
                    .getFileJson(
                            file.getNodeId() != null ? file.getNodeId()
                                    : file.getBoxId());
            if (localFileExist && !TextUtils.isEmpty(json)) {
                try {
                    FileDTO fModel = IDGGson.gson().fromJson(json,
                            FileDTO.class);
                    if (!AppUtils.getFormattedDateFromMillis(
                            context, fModel.getTs()).equals(
                            AppUtils.getFormattedDateFromMillis(
                                    context, file.getTs()))) {
                        LogUtils.LOGI(TAG, "Downloading file: " + file.getName());
                        downloadFile(file);
                    } else {
                        serveNext();
                    }
                } catch (Exception e) {
                    // Unreadable cached metadata, including JSON that parses to null, skips the
                    // file instead of downloading it.
                    serveNext();
                }
            } else {
                LogUtils.LOGI(TAG, "Downloading file: " + file.getName());
                downloadFile(file);
            }
        }
    }

    /**
     * Path-checked first. The file's metadata is cached before the download starts, which gives
     * processFile a timestamp to compare against on the next run.
     */
    private void downloadFile(final FileDTO file) {
        if (!isInsideDownloadFolder(file.getPathId())) {
            LogUtils.LOGE(TAG, "Invalid file path: " + file.getName());
            serveNext();
            return;
        }
        if (AppUtils.isCaching(context)) {
            BoxDataManager.getInstance(context).saveFileJson(
                    file.getNodeId(),
                    IDGGson.gson().toJson(file));
        }
        BoxSummary s = new BoxSummary();
        s.setId(file.getBoxId());
        FileDownload.viewOrDownloadFile(context, s, file, file.getPathId(),
                new DownloadListener() {

                    @Override
                    public void onDownloadProgress(int progress) {
                        if (listener != null && progressDTO != null) {
                            // Progress is throttled to jumps of at least 15 points: with 0 last
                            // reported, 15 is sent, 20 is not, and 30 is.
                            if (progress >= progressDTO.getProgress() + 15) {
                                progressDTO.setProgress(progress);
                                if (!TextUtils.isEmpty(oBox.getFolderID())) {
                                    progressDTO.setBoxProgress((int) calculateFolderSyncPercentage(file, progress));
                                } else {
                                    progressDTO.setBoxProgress((int) calculateBoxSyncPercentage(file, progress));
                                }
                                listener.onSyncProgress(progressDTO);
                            }
                        }
                    }

                    @Override
                    public void onDownloadComplete(FileDTO downloadFile) {
                        synchronizedFiles.add(syncFile);
                        serveNext();
                    }

                    @Override
                    public void onDownloadFailed(String message) {
                        // A failed download is not added to synchronizedFiles, and the run moves
                        // on to the next entry.
                        serveNext();
                    }
                }, null);

    }

    /**
     * Counts finished file sizes plus the downloaded share of the current file against the entry's
     * total size. For a box of 1000 with 300 finished and a 200-byte file at 50%, the result is
     * (300 + 100) × 100 / 1000 = 40. It is capped at 99 and is 0 when the box size is not
     * positive.
     */
    private long calculateBoxSyncPercentage(FileDTO file, int progress) {
        long selectedBoxSize = oBox.getSize();
        long syncFileProgress = (file.getSize() * progress) / 100;
        long syncedFileSize = 0;
        for (FileDTO f : this.synchronizedFiles) {
            syncedFileSize += f.getSize();
        }
        long percentage;
        long totalSize = syncedFileSize + syncFileProgress;
        if (selectedBoxSize > 0) {
            percentage = (100 * totalSize) / selectedBoxSize;
            LogUtils.LOGE("BoxSync Per", percentage + "");
            if (percentage >= 99) {
                percentage = 99;
            }
        } else {
            return 0;
        }
        return percentage;
    }

    /**
     * The total is what remains queued plus what is done, including the downloaded share of the
     * current file, which serveNext has already polled. With 600 queued, 200 finished and a
     * 200-byte file at 50%, the result is 300 × 100 / 900 = 33. It is capped at 99 and is 0 for an
     * empty total.
     */
    private long calculateFolderSyncPercentage(FileDTO file, int progress) {
        long selectedFolderSize = 0;
        for (FileDTO f : this.syncQueue) {
            selectedFolderSize += f.getSize();
        }
        long syncFileProgress = (file.getSize() * progress) / 100;
        long syncedFileSize = 0;
        for (FileDTO f : this.synchronizedFiles) {
            syncedFileSize += f.getSize();
        }
        syncedFileSize += syncFileProgress;
        long percentage;
        long totalSize = selectedFolderSize + syncedFileSize;
        if (totalSize > 0) {
            percentage = (100 * syncedFileSize) / totalSize;
            LogUtils.LOGE("FolderSync Per", percentage + "");
            if (percentage >= 99) {
                percentage = 99;
            }
        } else {
            return 0;
        }
        return percentage;
    }

    /**
     * Fetches one note by box, container and node id. The result goes to the note cache, not to a
     * file on disk.
     */
    private void loadNoteContent(String boxId, String containerId,
                                 final String nodeId) {
        IdgardServices
                .getIdgardServices(context)
                .viewNote(boxId, containerId, nodeId).enqueue(new Callback<FileDTO>() {

            // Only a response with a body is cached and counts the note as synchronized; an error
            // status or a transport failure skips it, so a later sync fetches it again.
            @Override
            public void onResponse(Call<FileDTO> call, Response<FileDTO> response) {
                if (response.body() != null) {
                    if (AppUtils.isCaching(context)) {
                        BoxDataManager
                                .getInstance(context)
                                .saveNoteJson(nodeId, new Gson().toJson(response.body()));
                    }
                    synchronizedFiles.add(syncFile);
                }
                serveNext();
            }

            @Override
            public void onFailure(Call<FileDTO> call, Throwable t) {
                serveNext();
            }
        });
    }

}
