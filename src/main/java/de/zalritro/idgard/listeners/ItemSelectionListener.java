/*
 * Declares one callback that receives a FileDTO and whether it is now selected.
 */
package de.zalritro.idgard.listeners;

import de.zalritro.idgard.dto.FileDTO;

public interface ItemSelectionListener {
    void onItemSelected(FileDTO fileDTO, boolean isSelected);
}
