/*
 * Callbacks by which list adapters report a row tap and a bottom-sheet request.
 */
package de.zalritro.idgard.fragment;

import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;

public interface onItemTapped {
     void onClickListItem(int pos, BoxSummary box, FileDTO file);

    void onPrepareBottomSheet(int pos,BoxSummary box, FileDTO file);
}
