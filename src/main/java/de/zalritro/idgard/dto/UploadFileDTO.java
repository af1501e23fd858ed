/*
 * Describes one upload: file name and path, a status string, a long date, an upload token, box and
 * parent ids, an int upload option and an int progress, set by a constructor or by setters.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;

public class UploadFileDTO implements Serializable{
	
	/**
	 * This value is fixed so serialized instances stay compatible across compatible class changes.
	 * Altering it breaks reading older data with InvalidClassException.
	 */
	private static final long serialVersionUID = 8015437470272063245L;

	private int uploadProgress;
	private String name;
	private String path;
	private String status;
	private long date;
	private String uploadToken;
	private String boxid;
	private String parentid;
	private int uploadOption;
	
	/**
	 * Leaves every field at its default, null or 0, to be filled in through setters.
	 */
	public UploadFileDTO(){
		
	}

	public int getUploadProgress() {
		return uploadProgress;
	}

	public void setUploadProgress(int uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getUploadToken() {
		return uploadToken;
	}

	public void setUploadToken(String uploadToken) {
		this.uploadToken = uploadToken;
	}

	public String getBoxid() {
		return boxid;
	}

	public void setBoxid(String boxid) {
		this.boxid = boxid;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public int getUploadOption() {
		return uploadOption;
	}

	public void setUploadOption(int uploadOption) {
		this.uploadOption = uploadOption;
	}

	/**
	 * Sets every field except uploadProgress, which starts at 0. The super() call is the plain
	 * Object constructor.
	 */
	public UploadFileDTO(String name, String path, String status, long date,
			String uploadToken, String boxid, String parentid, int uploadOption) {
		super();
		this.name = name;
		this.path = path;
		this.status = status;
		this.date = date;
		this.uploadToken = uploadToken;
		this.boxid = boxid;
		this.parentid = parentid;
		this.uploadOption = uploadOption;
	}
	
	
	
}
