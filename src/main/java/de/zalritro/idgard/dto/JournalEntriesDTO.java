package de.zalritro.idgard.dto;

import java.util.List;

/**
 * One journal page: the total count and the entries.
 */
public class JournalEntriesDTO {

    private int count;
    private List<JournalDTO> entries;

    public int getCount() {
        return count;
    }

    public List<JournalDTO> getEntries() {
        return entries;
    }
}
