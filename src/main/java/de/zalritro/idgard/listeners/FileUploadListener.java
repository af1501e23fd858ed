package de.zalritro.idgard.listeners;

import de.zalritro.idgard.dto.UploadFileDTO;

/**
 * Listener for file upload handling
 */
public interface FileUploadListener {

    /**
     * Both outcomes pass the UploadFileDTO, so callers can tell which upload ended.
     */
    void onUploadSuccess(UploadFileDTO uploadFile);
    void onUploadFailed(UploadFileDTO uploadFile);
}
