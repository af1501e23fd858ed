/*
 * Declares one callback that receives the MenuDTO of a tapped menu item.
 */
package de.zalritro.idgard.listeners;

import de.zalritro.idgard.dto.MenuDTO;

public interface OnMenuItemTapped {
    void onClickMenuItem(MenuDTO popupMenu);
}
