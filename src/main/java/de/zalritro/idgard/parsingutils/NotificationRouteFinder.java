package de.zalritro.idgard.parsingutils;

import java.util.Arrays;
import java.util.List;

import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.UnreadItemsDTO;

/**
 * Marks the folders of a listing unread when an unread item lies below them, i.e. when the folder
 * is one of the ancestors in the item's dotted pathId.
 */
public class NotificationRouteFinder {

    public void processFoldersForUnread(List<FileDTO> items, String listingJson) {
        List<UnreadItemsDTO> unreadItems = MainActivity.unreadItemsList;
        for (FileDTO item : items) {
            if (item.isFolder()) {
                item.setHasRead(!hasUnreadBelow(unreadItems, item.getNodeId()));
            }
        }
    }

    private boolean hasUnreadBelow(List<UnreadItemsDTO> unreadItems, String folderId) {
        if (unreadItems == null || folderId == null)
            return false;
        for (UnreadItemsDTO unread : unreadItems) {
            if (unread.getPathId() != null && Arrays.asList(unread.getPathId().split("\\.")).contains(folderId))
                return true;
        }
        return false;
    }
}
