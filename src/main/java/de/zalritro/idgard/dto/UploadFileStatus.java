/*
 * Status values for an upload, whose ordinal() values run 0 to 3 in declaration order.
 */
package de.zalritro.idgard.dto;

public enum UploadFileStatus {

	UPLOADING, SUCCESS, FAILED, CANCELED
	
}
