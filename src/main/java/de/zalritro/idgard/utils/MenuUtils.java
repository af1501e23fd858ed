/*
 * Builds the menu entries (icon, label, tag string) shown for a box, a single file, the
 * add-content options and a multi-file selection. Each builder clears one shared static list,
 * fills it in a fixed order, and returns that same list. The order and conditions come from box
 * flags, box permission, file state, user type and settings read through AppUtils, FileHandler and
 * FavFileDataManager. Because every call reuses the list, a result from one call is emptied and
 * refilled by the next, so callers must use or copy the entries before building another menu.
 */
package de.zalritro.idgard.utils;

import android.content.Context;

import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.dto.BoxFlags;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.FileExtensions;
import de.zalritro.idgard.dto.FileOption;
import de.zalritro.idgard.dto.MenuDTO;
import de.zalritro.idgard.dto.UserType;

import java.util.ArrayList;

public class MenuUtils {

    /**
     * Returned by reference from every builder; the clear at the start of each builder is what
     * keeps entries of an earlier menu out of the next one.
     */
    private static ArrayList<MenuDTO> menuList = new ArrayList<>();

    /**
     * Box entries in order: Edit, Delete, Share, Mark as read, then at most one offline toggle.
     */
    public static ArrayList<MenuDTO> getBoxContextMenu(Context mContext, BoxSummary summary) {
        menuList.clear();

        boolean canEdit = false;
        boolean canShare = false;
        boolean canMakeOffline = false;
        boolean canRemoveOffline = false;

        try {

            // Edit needs all three: user info loaded, a user type of ADMIN or EMPLOYEE, and an
            // owner or manager flag on the box. Any exception while reading these, such as a null
            // payload, is caught below and leaves canEdit false.
            canEdit = ((MainActivity.userinfo != null) && (MainActivity.userinfo.getPayload().getUserType()
                    .equals(UserType.ADMIN.toString())
                    || MainActivity.userinfo.getPayload().getUserType().equals(UserType.EMPLOYEE.toString())) &&
                    (BoxFlags.isOwner(summary.getFlag()) || BoxFlags.isManager(summary.getFlag())));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A contingent of 0 or less hides Share; for example 3 shows it and 0 does not.
        canShare = (summary.getContingent() > 0);


        // At most one offline flag becomes true: Remove if the box is already stored offline,
        // otherwise Make. With caching or offline mode off, both stay false and no offline entry
        // is added.
        if (AppUtils.isCaching(mContext) && AppUtils.isOfflineMode(mContext)) {
            if (AppUtils.isAvailableOffline(mContext, summary.getId())) {
                canRemoveOffline = true;
            } else {
                canMakeOffline = true;
            }
        }

        // Delete and Mark as read below are added for every box; only Edit, Share and the offline
        // entries depend on conditions.
        if (canEdit) {
            menuList.add(new MenuDTO(R.drawable.ic_edit, mContext.getString(R.string.commons_edit),mContext.getString(R.string.menu_tag_edit_box)));
        }

        //For deleting Box
        menuList.add(new MenuDTO(R.drawable.ic_delete, mContext.getString(R.string.commons_delete_box),mContext.getString(R.string.menu_tag_delete_box)));

        if (canShare) {
            menuList.add(new MenuDTO(R.drawable.ic_link_share, mContext.getString(R.string.menu_share_this_box),mContext.getString(R.string.menu_tag_share_box)));
        }
        //mark as read
        menuList.add(new MenuDTO(R.drawable.ic_mark_all_as_read, mContext.getString(R.string.commons_mark_this_box_as_read),mContext.getString(R.string.menu_tag_mark_read_box)));

        // Both offline entries use the box tags, which the folder case of the file menu also uses.
        if (canMakeOffline && AppUtils.isOfflineMode(mContext)) {
            menuList.add(new MenuDTO(R.drawable.ic_download, mContext.getString(R.string.commons_available_offline),mContext.getString(R.string.menu_tag_available_offline_box)));
        }
        if (canRemoveOffline && AppUtils.isOfflineMode(mContext)) {
            menuList.add(new MenuDTO(R.drawable.ic_remove_from_offline, mContext.getString(R.string.commons_remove_from_offline),mContext.getString(R.string.menu_tag_remove_offline_box)));
        }
        return menuList;
    }

    /**
     * Entries for one file or folder, each added only if its rule below holds; isHideOfflineOption
     * suppresses the folder offline toggles.
     */
    public static ArrayList<MenuDTO> getFileContextMenu(Context mContext, BoxSummary summary, FileDTO fileDTO, boolean isHideOfflineOption) {
        menuList.clear();

        // Move and Delete come as a pair. They are granted by the FileD right of the box
        // permission when one is set, by owning the file, or by an owner or manager flag on the
        // box. The null check keeps a box without permission data from failing here.
        if ((((summary.getPermission() != null) && summary.getPermission().isFileD())) || fileDTO.isOwn() || (BoxFlags.isOwner(summary.getFlag()) || BoxFlags.isManager(summary.getFlag()))) {
            //For Moving File
            menuList.add(new MenuDTO(R.drawable.ic_move, mContext.getString(R.string.commons_move), mContext.getString(R.string.menu_tag_move_file)));

            //For deleting File
            menuList.add(new MenuDTO(R.drawable.ic_delete, mContext.getString(R.string.commons_delete), mContext.getString(R.string.menu_tag_delete_file)));
        }

        //For renaming file
        if (BoxFlags.isOwner(summary.getFlag()) || BoxFlags.isManager(summary.getFlag()) || fileDTO.isOwn()) {
            // Rename needs owner, manager or own-file rights, and is offered for folders and for
            // any item that is not a note.
            if (fileDTO.isFolder() || !fileDTO.isNote()) {
                menuList.add(new MenuDTO(R.drawable.ic_edit, mContext.getString(R.string.commons_rename), mContext.getString(R.string.menu_tag_rename_file)));
            }
        }

        // A null extension skips the data room entry below, and the comparison with the PDF
        // extension ignores case.
        String extension = FileExtensions.getFileExtensionFromFileName(fileDTO.getName());

        // Data room options need all three: a data room box, a PDF file name, and owner, manager
        // or own-file rights.
        if (BoxFlags.isDataRoom(summary.getFlag()) && (extension != null && (extension.equalsIgnoreCase(FileExtensions.PDF.getExtension()))) && (BoxFlags.isOwner(summary.getFlag()) || BoxFlags.isManager(summary.getFlag()) || fileDTO.isOwn())) {
            if (!fileDTO.isFolder() || !fileDTO.isNote()) {
                menuList.add(new MenuDTO(R.drawable.ic_upload_option, mContext.getString(R.string.cap_dataroom_options), mContext.getString(R.string.menu_tag_data_room_option)));
            }
        }

        // Exactly one of Mark as read or Mark as unread is added on every call. Folders always get
        // Mark as read; files get it when AppUtils reports them unread, and get Mark as unread
        // otherwise.
        if (AppUtils.isFileUnread(fileDTO.getNodeId()) || fileDTO.isFolder()) {
            menuList.add(new MenuDTO(R.drawable.ic_mark_all_as_read, mContext.getString(R.string.menu_mark_as_read), mContext.getString(R.string.menu_tag_mark_read_file)));
        } else {
            menuList.add(new MenuDTO(R.drawable.ic_mark_all_as_read, mContext.getString(R.string.menu_mark_as_unread), mContext.getString(R.string.menu_tag_mark_un_read_file)));
        }

        // Lock entries apply only to items that are neither folders nor notes. A lock held by the
        // current user can always be released; releasing someone else's lock or taking a free one
        // needs owner, manager or own-file rights. Lock and Unlock share menu_tag_lock_file, so
        // the tag alone does not say which action was chosen.
        if (!fileDTO.isFolder() && !fileDTO.isNote()) {
            if (fileDTO.getLock() != null) {
                if (fileDTO.getLock().isSelf()) {
                    menuList.add(new MenuDTO(R.drawable.ic_lock, mContext.getString(R.string.commons_unlock), mContext.getString(R.string.menu_tag_lock_file)));
                } else {
                    if (BoxFlags.isOwner(summary.getFlag()) || BoxFlags.isManager(summary.getFlag()) || fileDTO.isOwn()) {
                        menuList.add(new MenuDTO(R.drawable.ic_lock, mContext.getString(R.string.commons_unlock), mContext.getString(R.string.menu_tag_lock_file)));
                    }
                }
            } else {
                if (BoxFlags.isOwner(summary.getFlag()) || BoxFlags.isManager(summary.getFlag()) || fileDTO.isOwn()) {
                    menuList.add(new MenuDTO(R.drawable.ic_lock, mContext.getString(R.string.commons_lock), mContext.getString(R.string.menu_tag_lock_file)));
                }
            }
        }

        // Share is offered only when the storage option preference is 0 and only for plain files.
        // In a data room it is also withheld when the file's data room option is READONLY; a file
        // with no data room status stays shareable.
        if (FileHandler.getInstance().getStorageOptionPref(mContext) == 0) {
            if (!fileDTO.isFolder() && !fileDTO.isNote()) {
                // Checking if box is data room and file has permission to share
                if (!BoxFlags.isDataRoom(summary.getFlag()) || fileDTO.getDrStat() == null || !fileDTO.getDrStat().getOption().equalsIgnoreCase(FileOption.READONLY.toString())) {
                    menuList.add(new MenuDTO(R.drawable.ic_share_file, mContext.getString(R.string.commons_share), mContext.getString(R.string.menu_tag_share_file)));
                }
            }
        }

        //For HIgh security, Favourite functionality is Disabled
        if (!fileDTO.isNote() && !fileDTO.isFolder() && AppUtils.SERVER_SECURITY_LEVEL != AppUtils.SECURITY_LEVEL_HIGH && AppUtils.isCaching(mContext)) {
            // Exactly one of Favourite or Unfavourite, chosen from the stored favourite state; the
            // check above limits this to plain files with caching on and a server security level
            // other than high.
            if (FavFileDataManager.getInstance(mContext).isFavourite(fileDTO)) {
                menuList.add(new MenuDTO(R.drawable.ic_unfavourite, mContext.getString(R.string.menu_un_favourite), mContext.getString(R.string.menu_tag_un_favourite_file)));
            } else {
                menuList.add(new MenuDTO(R.drawable.ic_favourite, mContext.getString(R.string.menu_favourite), mContext.getString(R.string.menu_tag_favourite_file)));
            }
        }

        // Folders get the same offline toggle as boxes, keyed by the folder's node id and using
        // the box tags, unless the caller passes isHideOfflineOption as true.
        if (fileDTO.isFolder()) {

            boolean canMakeOffline = false;
            boolean canRemoveOffline = false;

            if (AppUtils.isCaching(mContext) && AppUtils.isOfflineMode(mContext)) {
                if (AppUtils.isAvailableOffline(mContext, fileDTO.getNodeId())) {
                    canRemoveOffline = true;
                } else {
                    canMakeOffline = true;
                }
            }
            if (!isHideOfflineOption) {
                if (canMakeOffline) {
                    menuList.add(new MenuDTO(R.drawable.ic_download, mContext.getString(R.string.commons_available_offline),mContext.getString(R.string.menu_tag_available_offline_box)));
                }
                if (canRemoveOffline) {
                    menuList.add(new MenuDTO(R.drawable.ic_remove_from_offline, mContext.getString(R.string.commons_remove_from_offline),mContext.getString(R.string.menu_tag_remove_offline_box)));
                }
            }

        }



        return menuList;
    }


    /**
     * Fixed add-content entries in this order: new folder, new message, capture photo, capture
     * video, choose photo, choose file, record voice message. No condition applies, so each call
     * returns the same seven entries.
     */
    public static ArrayList<MenuDTO> getFileOptionMenu(Context mContext) {
        menuList.clear();

        //Add folder menu
        menuList.add(new MenuDTO(R.drawable.ic_new_folder, mContext.getString(R.string.commons_new_folder),mContext.getString(R.string.menu_tag_new_folder)));


        menuList.add(new MenuDTO(R.drawable.ic_new_message, mContext.getString(R.string.commons_new_message),mContext.getString(R.string.menu_tag_new_message)));


        menuList.add(new MenuDTO(R.drawable.ic_capture_image, mContext.getString(R.string.menu_capture_photo),mContext.getString(R.string.menu_tag_capture_image)));

        menuList.add(new MenuDTO(R.drawable.ic_capture_video, mContext.getString(R.string.menu_capture_video), mContext.getString(R.string.menu_tag_capture_video)));
        menuList.add(new MenuDTO(R.drawable.ic_upload_picture, mContext.getString(R.string.menu_choose_photo),mContext.getString(R.string.menu_tag_upload_picture)));

        menuList.add(new MenuDTO(R.drawable.ic_upload_file, mContext.getString(R.string.menu_choose_file),mContext.getString(R.string.menu_tag_upload_file)));


        menuList.add(new MenuDTO(R.drawable.ic_record, mContext.getString(R.string.menu_record_voice_message),mContext.getString(R.string.menu_tag_record_voice_msg)));

        return menuList;
    }


    /**
     * Most flags are true if any selected file qualifies. canMoveAll works the other way and stays
     * true only if every file may be moved. For example, a selection with one locked and one
     * unlocked file offers both Unlock and Lock. An empty selection offers only Delete and Move.
     */
    public static ArrayList<MenuDTO> getFileOperationBottomMenu(Context mContext, boolean isCanDoPdfOptions, BoxSummary summary, ArrayList<FileDTO> fileDTOArrayList) {
        //For hold file information
        boolean containsUnlockFile = false, containsLockedFile = false;
        boolean containsUnFavouriteFile = false, containsFavouriteFile = false;
        boolean containsUnreadFile = false, containsReadFile = false;

        //True while every selected file may be moved
        boolean canMoveAll = true;

        //True if the data room option applies to the selection
        boolean isSelectedPdf = true;

        //This is the variable for storing extension found in Data room option
        String extension = null;

        //For containing all switch and files
        for (FileDTO file : fileDTOArrayList) {
            // Lock flags look only at items that are not folders, and a null lock counts as
            // unlocked. Notes are included here, unlike in the single-file menu.
            if (!file.isFolder() && file.getLock() == null)
                containsUnlockFile = true;

            if (!file.isFolder() && (file.getLock() != null))
                containsLockedFile = true;

            // Folders count as unread from their own hasRead flag and files from AppUtils; either
            // one sets containsUnreadFile.
            if (file.isFolder() && !file.isHasRead())
                containsUnreadFile = true;

            if (!file.isFolder() && AppUtils.isFileUnread(file.getNodeId()))
                containsUnreadFile = true;

            if (file.isFolder() && !file.isHasRead())
                containsReadFile = false;

            // Only files, not folders, can set containsReadFile to true, so a selection of folders
            // alone never offers Mark as unread.
            if (!file.isFolder() && !AppUtils.isFileUnread(file.getNodeId()))
                containsReadFile = true;

            // Favourite state is looked up file by file and skips folders and notes, so a
            // selection without plain files offers neither favourite entry.
            if (!file.isFolder() && !file.isNote() && FavFileDataManager.getInstance(mContext).isFavourite(file))
                containsFavouriteFile = true;

            if (!file.isFolder() && !file.isNote() && !FavFileDataManager.getInstance(mContext).isFavourite(file))
                containsUnFavouriteFile = true;

            // Same Move rule as the single-file menu; one file that fails it clears canMoveAll for
            // the whole selection.
            if (!(((summary.getPermission() != null) && summary.getPermission().isFileD()) ||
                    file.isOwn() ||
                    (BoxFlags.isOwner(summary.getFlag()) || BoxFlags.isManager(summary.getFlag()))))
                canMoveAll = false;

        }

        // Entries are added in this fixed order: Unfavourite, Delete, Favourite, Mark unread,
        // Move, Mark read, Unlock, Data room options, Lock.
        menuList.clear();


        //Check if any selected file is of type pdf
        if (isCanDoPdfOptions) {
            // With PDF options allowed, the flag turns true at the first selected name with a PDF
            // extension; for example, selecting a.txt and then b.pdf sets it on the second file
            // and stops the loop.
            isSelectedPdf = false;
            for (FileDTO file : fileDTOArrayList) {
                extension = FileExtensions.getFileExtensionFromFileName(file.getName());
                if ((extension != null) && (extension.equalsIgnoreCase(FileExtensions.PDF.getExtension()))) {
                    isSelectedPdf = true;
                    break;
                }

            }
        } else {
            // Without PDF options the data room entry is never shown, whatever the selection
            // holds.
            isSelectedPdf = false;
        }


        //Unfavourite file
        if (containsFavouriteFile && AppUtils.SERVER_SECURITY_LEVEL != AppUtils.SECURITY_LEVEL_HIGH) {
            // Unfavourite needs only a security level other than high, while Favourite below also
            // needs caching.
            menuList.add(new MenuDTO(R.drawable.ic_unfavourite, mContext.getString(R.string.menu_un_favourite), mContext.getString(R.string.menu_tag_un_favourite)));
        }

        //Delete file
        menuList.add(new MenuDTO(R.drawable.ic_delete, mContext.getString(R.string.commons_delete), mContext.getString(R.string.menu_tag_delete_file)));

        //Favourite file
        if (containsUnFavouriteFile && AppUtils.SERVER_SECURITY_LEVEL != AppUtils.SECURITY_LEVEL_HIGH && AppUtils.isCaching(mContext)) {
            menuList.add(new MenuDTO(R.drawable.ic_favourite, mContext.getString(R.string.menu_favourite), mContext.getString(R.string.menu_tag_favourite)));
        }

        //Mark UnRead
        if (containsReadFile) {
            menuList.add(new MenuDTO(R.drawable.ic_mark_all_un_read, mContext.getString(R.string.menu_mark_as_unread), mContext.getString(R.string.menu_tag_un_read)));
        }

        //Move File
        if (canMoveAll) {
            menuList.add(new MenuDTO(R.drawable.ic_move, mContext.getString(R.string.commons_move), mContext.getString(R.string.menu_tag_move_file)));
        }

        //Mark read
        if (containsUnreadFile) {
            menuList.add(new MenuDTO(R.drawable.ic_mark_all_as_read, mContext.getString(R.string.menu_mark_as_read), mContext.getString(R.string.menu_tag_read)));

        }

        //Unlock File
        if (containsLockedFile) {
            // Unlock appears if any selected file is locked, with no check of who holds the lock
            // or of the user's rights, unlike the single-file menu.
            menuList.add(new MenuDTO(R.drawable.ic_unlock, mContext.getString(R.string.commons_unlock), mContext.getString(R.string.menu_tag_un_lock)));
        }


        //DataRoom Options
        if (isCanDoPdfOptions && isSelectedPdf) {
            menuList.add(new MenuDTO(R.drawable.ic_upload_option, mContext.getString(R.string.cap_dataroom_options), mContext.getString(R.string.menu_tag_data_room_option)));

        }
        // Lock appears if any selected item that is not a folder is unlocked, again without a
        // rights check.
        if (containsUnlockFile) {
            menuList.add(new MenuDTO(R.drawable.ic_lock, mContext.getString(R.string.commons_lock), mContext.getString(R.string.menu_tag_lock)));
        }
        return menuList;
    }
}
