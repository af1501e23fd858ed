/*
 * Sync targets. The constants are lowercase, so name() yields, for example, "box".
 */
package de.zalritro.idgard.dto;

public enum SyncType {
	box,
	folder,
    file,
	note,
	favourite;
}
