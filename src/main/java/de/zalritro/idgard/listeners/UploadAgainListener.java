/*
 * Declares one callback that receives a FileDTO and an int view index to remove.
 */
package de.zalritro.idgard.listeners;

import de.zalritro.idgard.dto.FileDTO;

public interface UploadAgainListener {
    void onUploadAgainClick(FileDTO file, int viewToRemove);
}
