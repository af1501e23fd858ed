/*
 * Holds a file lock's state: an int user id, an author string, a long timestamp and a self flag,
 * filled in through setters.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;

public class FileLock implements Serializable {
	
	/**
	 * With no declared constructor, the fields start at 0, null and false until they are set.
	 */
	private int uid;
    private String author;
    private long ts;
    private boolean self;
    
	public void setUid(int uid) {
		this.uid = uid;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setTs(long ts) {
		this.ts = ts;
	}
	public void setSelf(boolean self) {
		this.self = self;
	}
	public int getUid() {
		return uid;
	}
	public String getAuthor() {
		return author;
	}
	public long getTs() {
		return ts;
	}
	public boolean isSelf() {
		return self;
	}

}
