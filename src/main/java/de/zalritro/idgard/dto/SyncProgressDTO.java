/*
 * Snapshot of a synchronization run: an overall progress int, a separate boxProgress int, the
 * files already synchronized, the file in progress and an OfflineDTO, all in serializable form.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;
import java.util.List;

public class SyncProgressDTO implements Serializable{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the class changes
	 * compatibly. Changing it makes older streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -7251334325907708281L;
	
	private int progress;
	private int boxProgress;
	private List<FileDTO> synchronizedFiles;
	private FileDTO synchronizingFile;
	private OfflineDTO oBox;
	public SyncProgressDTO() {
		
	}
	/**
	 * boxProgress is not a parameter, so it stays 0 until setBoxProgress is called.
	 */
	public SyncProgressDTO(List<FileDTO> synchronizedFiles,
			FileDTO synchronizingFile, int progress, OfflineDTO oBox) {
		super();
		// The list is stored as passed, not copied, so later changes by the caller show through.
		this.synchronizedFiles = synchronizedFiles;
		this.synchronizingFile = synchronizingFile;
		this.progress = progress;
		this.oBox = oBox;
	}

	
	/**
	 * @return the synchronizedFiles
	 */
	public List<FileDTO> getSynchronizedFiles() {
		return synchronizedFiles;
	}

	/**
	 * @param synchronizedFiles the synchronizedFiles to set
	 */
	public void setSynchronizedFiles(List<FileDTO> synchronizedFiles) {
		this.synchronizedFiles = synchronizedFiles;
	}

	/**
	 * @return the synchronizingFile
	 */
	public FileDTO getSynchronizingFile() {
		return synchronizingFile;
	}

	/**
	 * @param synchronizingFile the synchronizingFile to set
	 */
	public void setSynchronizingFile(FileDTO synchronizingFile) {
		this.synchronizingFile = synchronizingFile;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public OfflineDTO getoBox() {
		return oBox;
	}
	public void setoBox(OfflineDTO oBox) {
		this.oBox = oBox;
	}
	public int getBoxProgress() {
		return boxProgress;
	}
	public void setBoxProgress(int boxProgress) {
		this.boxProgress = boxProgress;
	}
	
	
	
}
