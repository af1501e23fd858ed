package de.zalritro.idgard.dto;

import java.io.Serializable;

/**
 * <code>JournalDTO</code> is a value object representing
 * journal entries. 
 *
 */
public class JournalDTO implements Serializable {

	/**
	 * Node, actor and box ids are ints here, while entryId and session are Strings.
	 */
	private String entryId;
	private String itemName;
	private String actorName;
	/**
	 * op and itemType are free strings; nothing here ties them to a fixed set of values.
	 */
	private String op;
	private String itemType;
	private String session;
	private int nodeId;
	private int actorId;
	private int boxId;
	/**
	 * date is kept as a raw long; no unit is enforced in this class.
	 */
	private long date;
	
	
	/**
	 * Leaves the Strings null and the numbers 0; fields are then filled through the setters.
	 */
	public JournalDTO(){
		
	}
	
	/**
	 * @param entryId
	 * @param itemName
	 * @param actorName
	 * @param op
	 * @param itemType
	 * @param session
	 * @param nodeId
	 * @param actorId
	 * @param boxId
	 * @param date
	 */
	public JournalDTO(String entryId, String itemName, String actorName,
			String op, String itemType, String session, int nodeId,
			int actorId, int boxId, long date) {
		// Stores all ten values as given, without validation.
		this.entryId = entryId;
		this.itemName = itemName;
		this.actorName = actorName;
		this.op = op;
		this.itemType = itemType;
		this.session = session;
		this.nodeId = nodeId;
		this.actorId = actorId;
		this.boxId = boxId;
		this.date = date;
	}

	/**
	 * @return the entryId
	 */
	public String getEntryId() {
		return entryId;
	}

	/**
	 * @param entryId the entryId to set
	 */
	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	/**
	 * @return the itemName
	 */
	public String getItemName() {
		return itemName;
	}

	/**
	 * @param itemName the itemName to set
	 */
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	/**
	 * @return the actorName
	 */
	public String getActorName() {
		return actorName;
	}

	/**
	 * @param actorName the actorName to set
	 */
	public void setActorName(String actorName) {
		this.actorName = actorName;
	}

	/**
	 * @return the op
	 */
	public String getOp() {
		return op;
	}

	/**
	 * @param op the op to set
	 */
	public void setOp(String op) {
		this.op = op;
	}

	/**
	 * @return the itemType
	 */
	public String getItemType() {
		return itemType;
	}

	/**
	 * @param itemType the itemType to set
	 */
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	/**
	 * @return the session
	 */
	public String getSession() {
		return session;
	}

	/**
	 * @param session the session to set
	 */
	public void setSession(String session) {
		this.session = session;
	}

	/**
	 * @return the nodeId
	 */
	public int getNodeId() {
		return nodeId;
	}

	/**
	 * @param nodeId the nodeId to set
	 */
	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * @return the actorId
	 */
	public int getActorId() {
		return actorId;
	}

	/**
	 * @param actorId the actorId to set
	 */
	public void setActorId(int actorId) {
		this.actorId = actorId;
	}

	/**
	 * @return the boxId
	 */
	public int getBoxId() {
		return boxId;
	}

	/**
	 * @param boxId the boxId to set
	 */
	public void setBoxId(int boxId) {
		this.boxId = boxId;
	}

	/**
	 * @return the date
	 */
	public long getDate() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(long date) {
		this.date = date;
	}
	
	
	
	
	
	
	
}
