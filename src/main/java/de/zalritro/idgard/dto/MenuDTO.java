/*
 * Describes one menu entry by an int icon, a title and a tag, with a ResolveInfo that can be
 * attached later.
 */
package de.zalritro.idgard.dto;

import android.content.pm.ResolveInfo;

import java.io.Serializable;

/**
 * <code>MenuDTO</code> is a value object representing
 * a menu item
 */
public class MenuDTO implements Serializable {

	/**
	 * The constructor does not set this, so it stays null until setResolveInfo is called, and
	 * callers reading it must handle null.
	 */
	private ResolveInfo resolveInfo;
	private int menuIcon;
	private String menuTitle;
	private String menuTag;

	public MenuDTO(int menuIcon, String menuTitle, String menuTag) {
		this.menuIcon = menuIcon;
		this.menuTitle = menuTitle;
		this.menuTag = menuTag;
	}

	public String getMenuTag() {
		return menuTag;
	}

	public void setMenuTag(String menuTag) {
		this.menuTag = menuTag;
	}

	public ResolveInfo getResolveInfo() {
		return resolveInfo;
	}

	public void setResolveInfo(ResolveInfo resolveInfo) {
		this.resolveInfo = resolveInfo;
	}

	public int getMenuIcon() {
		return menuIcon;
	}

	public void setMenuIcon(int menuIcon) {
		this.menuIcon = menuIcon;
	}

	public String getMenuTitle() {
		return menuTitle;
	}

	public void setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
	}

}
