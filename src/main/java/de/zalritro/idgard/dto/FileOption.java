package de.zalritro.idgard.dto;

/**
 * this Enum represents the different options from the server that may be
 * associated with a file. A file may have none, some or all of these Options.
 * This enum is intended to be used in combination with a powerset / bitmask.
 *
 */
public enum FileOption {
    /**
     * Combine with bitwise OR, e.g. READONLY|WATERMARK = 3. NONE is 0, so test it with mask == 0,
     * not with &.
     */
    READONLY(2),  // 0b010
    WATERMARK(1), // 0b001
    NONE(0);      // 0b000

    public int value;
    FileOption(int value){
        this.value = value;
    }
}
