package de.zalritro.idgard.listeners;

import de.zalritro.idgard.dto.FileDTO;

/**
 * Listener interface for file download progress and result
 */

public interface DownloadListener {
    /**
     * The interface fixes no range or unit for progress; the caller sets them.
     */
    void onDownloadProgress(int progress);
    void onDownloadComplete(FileDTO mfileDTO);
    /**
     * A failure carries only a message string, not the FileDTO.
     */
    void onDownloadFailed(String msg);
}
