package de.zalritro.idgard.dto;

import java.util.ArrayList;

public class UploadPendingFiles {
	/**
	 * Null until setUploadFiles; the list is stored and returned by reference, never copied.
	 */
	private ArrayList<UploadFileDTO> upload_files;

	/**
	 * @return the upload files
	 */
	public ArrayList<UploadFileDTO> getUploadFiles() {
		return upload_files;
	}

	/**
	 * @param list
	 *            the upload files to set
	 */
	public void setUploadFiles(ArrayList<UploadFileDTO> list) {
		this.upload_files = list;
	}
}
