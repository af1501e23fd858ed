package de.zalritro.idgard.listeners;

import de.zalritro.idgard.dto.SyncProgressDTO;

/**
 * Listener interface for sync between local storage of app and cloud storage
 */

public interface SyncListener {

    /**
     * Unlike BoxSyncListener, completion carries no data; progress uses the same DTO.
     */
    void onSyncComplete();

    void onSyncProgress(SyncProgressDTO syncProgressDTO);
}
