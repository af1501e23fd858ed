/*
 * Static bit tests on an int flag value; each simple check masks one constant, e.g. isReadOnly(12)
 * is true since 12 & 4 is 4.
 */
package de.zalritro.idgard.dto;

public class BoxFlags {
    private static final int GUEST_FLAG = 1;
    private static final int OWNER_FLAG = 2;
    private static final int RO_FLAG = 4;
    private static final int DR_FLAG = 8;
    private static final int DR_PRIVATE_FLAG = 16;
    /**
     * Value 3 spans two bits, so isManager(3) is true and isManager(2) false.
     */
    private static final int MANAGER_FLAG = 3;

    public static boolean isGuestInUserRights(int flags) {
        // Masking keeps four digits at most, so padding and substring never fail; the first two
        // digits are the bits of value 8 and 4: 13 gives "1101", then "11", 3, true.
        String binaryFlags = Integer.toBinaryString(flags & 0xF);
        binaryFlags = String.format("%4s", binaryFlags).replace(' ', '0');
        binaryFlags = binaryFlags.substring(0, 2);
        int correctInt = Integer.parseInt(binaryFlags, 2);

        return ((correctInt & 3) == MANAGER_FLAG);
    }

    public static boolean isOwnerInUserRights(int flags) {
        String binaryFlags = Integer.toBinaryString(flags & 0xF);
        binaryFlags = String.format("%4s", binaryFlags).replace(' ', '0');
        // Keeps only the last digit, the bit of value 1: 6 ("0110") gives false.
        binaryFlags = binaryFlags.substring(3, 4);
        int correctInt = Integer.parseInt(binaryFlags, 2);

        return ((correctInt & 1) == GUEST_FLAG);
    }

    public static boolean isDataRoom(int flags) { return ((flags & DR_FLAG) == DR_FLAG); }

    public static boolean isGuest(int flags) { return ((flags & GUEST_FLAG) == GUEST_FLAG); }

    public static boolean isJournalPrivate(int flags) { return ((flags & DR_PRIVATE_FLAG) == DR_PRIVATE_FLAG); }

    public static boolean isManager(int flags) { return ((flags & MANAGER_FLAG) == MANAGER_FLAG); }

    public static boolean isOwner(int flags) { return ((flags & OWNER_FLAG) == OWNER_FLAG); }

    public static boolean isReadOnly(int flags) { return ((flags & RO_FLAG) == RO_FLAG); }
}
