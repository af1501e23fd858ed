package de.zalritro.idgard.listeners;

import de.zalritro.idgard.dto.OfflineDTO;
import de.zalritro.idgard.dto.SyncProgressDTO;

/**
 * Listener interface for sync between local storage of app and cloud storage
 */

public interface BoxSyncListener {

    /**
     * Receives the offline box data produced by the finished sync.
     */
    void onSyncCompleted(OfflineDTO mBoxData);

    void onSyncProgress(SyncProgressDTO syncProgress);
}
