package de.zalritro.idgard.sync;

import android.content.Context;
import android.text.TextUtils;

import de.zalritro.idgard.dto.NotificationDTO;
import de.zalritro.idgard.dto.OfflineDTO;
import de.zalritro.idgard.dto.SyncProgressDTO;
import de.zalritro.idgard.listeners.BoxSyncListener;
import de.zalritro.idgard.listeners.SyncListener;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs one BoxSyncManager per offline box or folder and reports overall completion once none is
 * left.
 */
public class SyncManager implements BoxSyncListener {
    /**
     * Static, so every SyncManager shares it. Keyed by box id, or by folder id when the box id is
     * null. An existing entry means that item is already being synced.
     */
    public static ConcurrentHashMap<String, BoxSyncManager> syncmap = new ConcurrentHashMap<>();

    private Context context;
    private SyncListener listener;
    private BoxSyncListener boxSyncListener;

    public SyncManager(final Context context, final SyncListener listener, final BoxSyncListener boxSyncListener) {
        this.context = context;
        this.listener = listener;
        this.boxSyncListener = boxSyncListener;
    }

    /**
     * An empty list reports completion at once and clears the map. Items that already have an
     * entry are skipped, not restarted.
     */
    public synchronized void syncAll(final List<OfflineDTO> offlineDTOList) {
        if (offlineDTOList.size() <= 0) {
            onSyncCompleted();
            return;
        }
        BoxSyncManager boxSyncManager;
        for (final OfflineDTO offlineDTO : offlineDTOList) {
            if (offlineDTO.getId() != null) {
                 boxSyncManager = syncmap.get(offlineDTO.getId());
            } else {
                boxSyncManager = syncmap.get(offlineDTO.getFolderID());
            }
            if (boxSyncManager  == null) {
                boxSyncManager = new BoxSyncManager(context, offlineDTO, this);
                if (offlineDTO.getId() != null) {
                    syncmap.put(offlineDTO.getId(), boxSyncManager);
                } else {
                    syncmap.put(offlineDTO.getFolderID(), boxSyncManager);
                }
                // The entry is stored before sync() starts, so a completion callback can find and
                // remove it. Those callbacks are synchronized on this instance too: from the same
                // thread they re-enter, and from another thread they wait until this loop ends.
                boxSyncManager.sync();
            }
        }
    }

    public synchronized void sync(final OfflineDTO offlineDTO) {
        BoxSyncManager boxSyncManager;
        if (offlineDTO.getId() != null) {
            boxSyncManager = syncmap.get(offlineDTO.getId());
        } else {
            boxSyncManager = syncmap.get(offlineDTO.getFolderID());
        }

        if (boxSyncManager  == null) {
            boxSyncManager = new BoxSyncManager(context, offlineDTO, this);
            if (offlineDTO.getId() != null) {
                syncmap.put(offlineDTO.getId(), boxSyncManager);
            } else {
                syncmap.put(offlineDTO.getFolderID(), boxSyncManager);
            }
            boxSyncManager.sync();
        }
    }

    /**
     * Manually synchronize the file for given boxId and file id.
     */
    public synchronized void syncFile(final OfflineDTO offlineDTO, final NotificationDTO notificationDTO) {
        // Unlike sync(), an existing manager is reused and always asked to sync the file. Keys are
        // chosen with isEmpty here, so an empty box id falls back to the folder id. If both are
        // empty, the manager runs but is never stored.
        BoxSyncManager boxSyncManager = null;
        if (!TextUtils.isEmpty(offlineDTO.getId())) {
            boxSyncManager = syncmap.get(offlineDTO.getId());
        }else if (!TextUtils.isEmpty(offlineDTO.getFolderID())) {
            boxSyncManager = syncmap.get(offlineDTO.getFolderID());
        }
        if (boxSyncManager == null) {
            boxSyncManager = new BoxSyncManager(context, offlineDTO, this);
        }
        if (!TextUtils.isEmpty(offlineDTO.getId())) {
            syncmap.put(offlineDTO.getId(), boxSyncManager);
        }else if (!TextUtils.isEmpty(offlineDTO.getFolderID())) {
            syncmap.put(offlineDTO.getFolderID(), boxSyncManager);
        }
        boxSyncManager.syncFile(offlineDTO, notificationDTO);
    }

    /**
     * After the completion of synchronization process, notify the listener and clear the sync map.
     */
    public synchronized void onSyncCompleted() {
        // Clears every entry, including ones whose managers have not reported yet.
        if (listener != null)
            listener.onSyncComplete();
        syncmap.clear();
    }

    @Override
    public void onSyncProgress(final SyncProgressDTO syncProgressDTO) {
        if (listener != null) {
            listener.onSyncProgress(syncProgressDTO);
        }
    }

    /**
     * After the completion of synchronization of current box, notify the listener and remove the box from the sync map.
     */
    @Override
    public synchronized void onSyncCompleted(final OfflineDTO offlineDTO) {
        LogUtils.LOGI(this.getClass().getName(), "Sync completec of box: " + offlineDTO.getName());

        if (boxSyncListener != null) {
            boxSyncListener.onSyncCompleted(offlineDTO);
        }
        // Removes by the key the entry was stored under: box id when set, otherwise folder id.
        if (!TextUtils.isEmpty(offlineDTO.getId()))
            syncmap.remove(offlineDTO.getId());
        else
            syncmap.remove(offlineDTO.getFolderID());

        // The last box to finish triggers the overall completion and the listener call.
        if (syncmap.size() <= 0) {
            onSyncCompleted();
        }
    }

    /**
     * Stop all the downloads which is handled by SyncManager
     */
    public synchronized void stopSync() {
        // ConcurrentHashMap iteration is weakly consistent, so this loop never throws
        // ConcurrentModificationException. The map holds no null values, so the else branch runs
        // only if a key vanished after the iterator returned it.
        BoxSyncManager boxSyncManager;
        for (Map.Entry<String, BoxSyncManager> entry : syncmap.entrySet()) {
            boxSyncManager =  syncmap.get(entry.getKey());
            if (boxSyncManager != null) {
                boxSyncManager.stopSync();
            }else {
                // Change the boolean value in json array for Box IDs.
                updateOfflineBox(entry.getKey(), false);
                // Change the boolean value in json array for Files like external files.
                updateOfflineFiles(null,entry.getKey(), false);
            }
        }
    }

    /**
     * Stop Box Download.
     *
     * @param boxId
     *       boxId for which downloading is to be stopped.
     */
    public synchronized void stopSync(final String boxId) {
        // Without a running manager for this id, only the stored offline flag is cleared.
        BoxSyncManager boxSyncManager = syncmap.get(boxId);
        if (boxSyncManager != null) {
            boxSyncManager.stopSync();
        }else {
            updateOfflineBox(boxId, false);
        }
    }

    /**
     * Stop the downloading of a folder.
     *
     * @param folderId
     *      Folder id for which downloading is to be stopped.
     */
    public synchronized void stopFolderSync(final String boxId, final String folderId) {
        // Folder syncs are keyed by folder id, so this lookup must use it rather than the box id.
        BoxSyncManager boxSyncManager = syncmap.get(folderId);
        if (boxSyncManager != null) {
            boxSyncManager.stopSync();
        }else {
            updateOfflineFiles(boxId, folderId, false);
        }
    }

    /**
     * check the  Box synchronizing is going on from SyncManager class.
     *
     * @return
     *  return true if the downloading is going on.
     */
    public synchronized boolean isSynchronizing() {
        // An entry alone does not count; its manager must report that it is still synchronizing.
        BoxSyncManager boxSyncManager;
        for (Map.Entry<String, BoxSyncManager> entry : syncmap.entrySet()) {
            boxSyncManager =  syncmap.get(entry.getKey());
            if (boxSyncManager != null && boxSyncManager.isSynchronizing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Change the synchronization value for offline box.
     *
     * @param boxId
     *      Id of the Box.
     * @param isSynchronizing
     *      true or false value.
     */
    public void updateOfflineBox(final String boxId, boolean isSynchronizing) {
        // Marks the first stored entry whose box id matches. The whole list is written back even
        // when nothing matched, and storage errors are only logged.
        try{

            BoxDataManager boxDataManager = BoxDataManager.getInstance(context);
            List<OfflineDTO> offlineDTOList = boxDataManager.getOfflineBoxesList();
            if (offlineDTOList != null) {
                for (OfflineDTO offlineDTO: offlineDTOList) {
                    if (offlineDTO.getId() != null && offlineDTO.getId().equals(boxId)) {
                        offlineDTO.setSynchronizing(isSynchronizing);
                        break;
                    }
                }
                boxDataManager.saveOfflineJson(offlineDTOList);
            }
        }catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Change the synchronization value for offline Files.
     *
     * @param boxId
     *      boxId for offline folders
     * @param folderId
     *      Folder Id to update the synchronization state.
     * @param isSynchronizing
     *      true or false value.
     */
    public void updateOfflineFiles(String boxId, final String folderId, boolean isSynchronizing) {
        // Matches on folder id only, and the first match wins. The list is saved back whether or
        // not an entry changed.
        try{

            BoxDataManager boxDataManager = BoxDataManager.getInstance(context);
            List<OfflineDTO> offlineDTOList = boxDataManager.getOfflineBoxesList();
            if (offlineDTOList != null) {
                for (OfflineDTO offlineDTO: offlineDTOList) {
                    if (offlineDTO.getFolderID() != null && offlineDTO.getFolderID().equals(folderId)) {
                        offlineDTO.setSynchronizing(isSynchronizing);
                        break;
                    }
                }
                boxDataManager.saveOfflineJson(offlineDTOList);
            }
        }catch (Exception exp) {
            exp.printStackTrace();
        }
    }


}
