/*
 * Declares one callback that receives a box summary and a default folder when switching fragments.
 */
package de.zalritro.idgard.listeners;

import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;

public interface FirstPageFragmentListener {
    void onSwitchToNextFragment(BoxSummary boxSummary, FileDTO defaultFolder);
}
