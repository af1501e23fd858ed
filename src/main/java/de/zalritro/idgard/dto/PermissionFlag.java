/*
 * Tests an int permission mask against fixed bit values. Each check returns true only when every
 * bit of its constant is set in the mask.
 */
package de.zalritro.idgard.dto;

public class PermissionFlag {
	private static final int DOWNLOAD = 0x01;
	private static final int UPLOAD = 0x02;
	private static final int DELETE_FILE = 0x04;
	
	private static final int VIEW_MEMBER = 0x10;
	
	/**
	 * 0x28 spans two bits, 0x20 and 0x08, so isChat needs both; 0x08 alone gives false.
	 */
	private static final int CHAT 	= 0x28;
	
	private static final int JOURNAL = 0x00;
	
	/**
	 * These combine to 0x3F, so isManager is true for 0x3F but false for 0x37, which lacks 0x08.
	 */
	private static final int MANAGER = DOWNLOAD | UPLOAD | DELETE_FILE | VIEW_MEMBER | CHAT | JOURNAL;
	
	
	
	public static boolean isDownload(int perm) {
		return (perm & DOWNLOAD) == DOWNLOAD;
	} 
	
	public static boolean isUpload(int perm) {
		return (perm & UPLOAD) == UPLOAD;
	}
	
	public static boolean isChat(int perm) {
		return (perm & CHAT) == CHAT;
	}
	
	public static boolean isJournal(int perm) {
		return (perm & JOURNAL) == JOURNAL;
	}
	
	public static boolean isViewMember(int perm) {
		return (perm & VIEW_MEMBER) == VIEW_MEMBER;
	}
	
	public static boolean isDeleteFile(int perm) {
		return (perm & DELETE_FILE) == DELETE_FILE;
	}
	
	public static boolean isManager(int perm) {
		return (perm & MANAGER) == MANAGER;
	}
}
