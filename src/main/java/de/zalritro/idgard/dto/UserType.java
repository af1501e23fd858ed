package de.zalritro.idgard.dto;

/**
 * A <code>UserType</code> is the type of a user.
 * <ul>
 *   <li><code>ADMIN</code>: A system administrator</li>
 *   <li><code>CUSTOMER</code>: A customer using the system</li>
 *   <li><code>EMPLOYEE</code>: An employee of a customer organization</li>
 *   <li><code>PRIVATE</code>: A private user</li>
 *   <li><code>OWNER</code>: An owner of a data room</li>
 *   <li><code>MANAGER</code>: A manager of a data room</li>
 * </ul>
 *
 */
public enum UserType {

	/**
	 * A system administrator.
	 */
	ADMIN,
	
	/**
	 * A customer using the system.
	 */
	CUSTOMER,
	
	/**
	 * An employee of a customer organization.
	 */
	EMPLOYEE,
	
	/**
	 * A private user.
	 */
	PRIVATE,
	
	/**
	 * An owner of a data room.
	 */
	OWNER,
	
	/**
	 * A manager of a data room.
	 */
	MANAGER
	
}
