/*
 * Holds six boolean permission flags (chatRW, fileR, fileW, fileD, userR, journalR) set through
 * setters. With no declared constructor each starts false, and nothing links one flag to another,
 * so any combination can be stored.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;

public class PermissionEntity implements Serializable{
	
	private boolean chatRW;
	private boolean fileR;
	private boolean userR;
	private boolean journalR;
	private boolean fileD;
	private boolean fileW;
	public void setChatRW(boolean chatRW) {
		this.chatRW = chatRW;
	}
	public void setFileR(boolean fileR) {
		this.fileR = fileR;
	}
	public void setUserR(boolean userR) {
		this.userR = userR;
	}
	public void setJournalR(boolean journalR) {
		this.journalR = journalR;
	}
	public void setFileD(boolean fileD) {
		this.fileD = fileD;
	}
	public void setFileW(boolean fileW) {
		this.fileW = fileW;
	}
	public boolean isChatRW() {
		return chatRW;
	}
	public boolean isFileR() {
		return fileR;
	}
	public boolean isUserR() {
		return userR;
	}
	public boolean isJournalR() {
		return journalR;
	}
	public boolean isFileD() {
		return fileD;
	}
	public boolean isFileW() {
		return fileW;
	}

}
