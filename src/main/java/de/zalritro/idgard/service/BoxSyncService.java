package de.zalritro.idgard.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.zalritro.idgard.dto.NotificationDTO;
import de.zalritro.idgard.dto.OfflineDTO;
import de.zalritro.idgard.dto.SyncProgressDTO;
import de.zalritro.idgard.listeners.BoxSyncListener;
import de.zalritro.idgard.listeners.SyncListener;
import de.zalritro.idgard.sync.SyncManager;
import de.zalritro.idgard.utils.BoxDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound by the screens that start or stop offline syncs, and started so a sync can outlive them.
 * Progress and per-box completion are broadcast to the box, file and progress screens.
 */
public class BoxSyncService extends Service implements SyncListener, BoxSyncListener {

    private final IBinder binder = new SyncBinder();
    private final SyncManager syncManager = new SyncManager(this, this, this);

    public class SyncBinder extends Binder {
        public BoxSyncService getService() {
            return BoxSyncService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Full sync of every offline entry; an empty list completes at once.
     */
    public void syncAllBoxes() {
        List<OfflineDTO> offlineList = BoxDataManager.getInstance(this).getOfflineBoxesList();
        syncManager.syncAll(offlineList != null ? offlineList : new ArrayList<OfflineDTO>());
    }

    /**
     * Boxes synced before only fetch the events since their stored sequence number.
     */
    public void syncIncrementalBoxes() {
        List<OfflineDTO> offlineList = BoxDataManager.getInstance(this).getOfflineBoxesList();
        if (offlineList != null) {
            for (OfflineDTO offlineDTO : offlineList) {
                syncManager.syncFile(offlineDTO, null);
            }
        }
    }

    public void sync(OfflineDTO offlineDTO) {
        syncManager.sync(offlineDTO);
    }

    /**
     * @param notificationDTO may be null
     */
    public void sync(OfflineDTO offlineDTO, NotificationDTO notificationDTO) {
        syncManager.syncFile(offlineDTO, notificationDTO);
    }

    public void stopSync() {
        syncManager.stopSync();
    }

    public void stopSync(String boxId) {
        syncManager.stopSync(boxId);
    }

    public void stopFolderSync(String boxId, String folderId) {
        syncManager.stopFolderSync(boxId, folderId);
    }

    @Override
    public void onSyncProgress(SyncProgressDTO syncProgressDTO) {
        sendBroadcast(new Intent("de.idgard.android.boxes.action.sync_progress")
                .putExtra("syncprogressdto", syncProgressDTO).setPackage(getPackageName()));
    }

    @Override
    public void onSyncCompleted(OfflineDTO offlineDTO) {
        SyncProgressDTO syncProgressDTO = new SyncProgressDTO();
        syncProgressDTO.setoBox(offlineDTO);
        sendBroadcast(new Intent("de.idgard.android.boxes.action.sync_complete")
                .putExtra("offlinedto", offlineDTO).putExtra("syncprogressdto", syncProgressDTO)
                .setPackage(getPackageName()));
    }

    /**
     * Nothing is left to sync: a started service ends; while bound it stays until unbound.
     */
    @Override
    public void onSyncComplete() {
        stopSelf();
    }
}
