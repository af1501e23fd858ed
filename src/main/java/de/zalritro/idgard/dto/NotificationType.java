/*
 * Groups notifications into CHAT, FILE and NOTE, and holds the numeric notification type codes as
 * static int constants that are independent of the enum values themselves.
 */
package de.zalritro.idgard.dto;

public enum NotificationType {
    //Groups
    CHAT, FILE, NOTE;

    //Chat
    //Notification-TYPEs
    public static final int CHAT_ADD = 0x29; //41
    public static final int CHAT_DELETE = 0x2A; //42
    public static final int CHAT_DL_VIEW = 0x2B; //43

    //File
    //Notification-TYPEs
    public static final int PERMISSION = 0x00;
    /**
     * Folder codes occupy 0x00 to 0x05 and file codes 0x0A to 0x13, leaving 0x06 to 0x09 unused,
     * so a new code in either range must not reuse a taken value.
     */
    public static final int FOLDER_CREATE = 0x01;
    public static final int FOLDER_DELETE = 0x02;
    public static final int FOLDER_RENAME = 0x03;
    public static final int FOLDER_MOVE = 0x04;
    public static final int FOLDER_DL = 0x05;
    public static final int CHANGE_GENERIC = 0x0A;	
	public static final int FILE_CREATE = 0x0B;
	public static final int FILE_DELETE = 0x0C;
	public static final int FILE_RENAME = 0x0D;
	public static final int FILE_MOVE = 0x0E;
	public static final int FILE_LOCK = 0x0F;
	public static final int FILE_UNLOCK = 0x10;
	public static final int FILE_CHANGE_DR_OPT = 0x11;
	public static final int FILE_DL_VIEW = 0x12;
	/**
	 * FILE_REPLACE at 0x13 (19) ends the file range; the note codes start at 0x1F (31).
	 */
	public static final int FILE_REPLACE = 0x13;

    //Notes
    //Notification-TYPEs
    public static final int NOTE_CREATE = 0x1F; //31
    public static final int NOTE_DELETE = 0x20; //32
    public static final int NOTE_MOVE = 0x21; //33
    public static final int NOTE_RENAME = 0x22; //34
    public static final int NOTE_DL_VIEW = 0x23; //35

    //Journal
    public static final int JOURNAL_DL_VIEW = 0x37;


}
