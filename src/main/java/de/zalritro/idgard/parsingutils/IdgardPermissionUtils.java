/*
 * Answers permission questions for a box from its BoxSummary. The inputs are its PermissionEntity
 * and BoxFlags, the static user info on MainActivity and the user name stored in UserPreference.
 * Each method is static and keeps no state of its own.
 */
package de.zalritro.idgard.parsingutils;

import android.content.Context;
import android.text.TextUtils;

import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.dto.BoxFlags;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.PermissionEntity;
import de.zalritro.idgard.dto.UserType;
import de.zalritro.idgard.preference.UserPreference;

public class IdgardPermissionUtils {

    /**
     * A box with no permission entity counts as writable; otherwise its fileW flag decides.
     */
    public static boolean isBoxWritable(BoxSummary summary){
        return summary.getPermission() == null || summary.getPermission().isFileW();
    }
    /**
     * True only when user info, its payload and a non-empty user type all exist and that type
     * equals ADMIN or EMPLOYEE; any missing piece yields false.
     */
    public static boolean isCreateBox (){
        return MainActivity.userinfo != null && MainActivity.userinfo.getPayload() != null &&
                !TextUtils.isEmpty(MainActivity.userinfo.getPayload().getUserType()) &&
                (MainActivity.userinfo.getPayload().getUserType().equals(UserType.ADMIN.toString()) || MainActivity.userinfo.getPayload().getUserType().equals(UserType.EMPLOYEE.toString()));
    }
    public static boolean ismemberVisible(BoxSummary boxSummary) {

        boolean isVisible = !BoxFlags.isReadOnly(boxSummary.getFlag()) || BoxFlags.isOwner(boxSummary.getFlag()) || BoxFlags.isManager(boxSummary.getFlag());
        boolean permissionVisible;
        // With a permission entity only userR counts, so a read-only box owned by the user but
        // lacking userR is hidden; without one the flag-based result is returned.
        if(boxSummary.getPermission()!=null){
            permissionVisible = boxSummary.getPermission().isUserR() ;
        } else {
            permissionVisible = isVisible;
        }
        return permissionVisible;
    }

    public static boolean isDeleteChatVisible(Context con, BoxSummary boxSummary) {

        boolean permissionVisible = !BoxFlags.isReadOnly(boxSummary.getFlag()) || BoxFlags.isOwner(boxSummary.getFlag()) || BoxFlags.isManager(boxSummary.getFlag());

        // Requires the box owner's name to equal the stored user name; getOwnerName must not be
        // null or this call throws.
        permissionVisible = boxSummary.getOwnerName().equals(UserPreference.getInstance(con).getUserName());


        PermissionEntity permissionEntity = boxSummary.getPermission();
        // An explicit permission entity can only revoke visibility: lacking either chatRW or userR
        // forces false.
        if (permissionEntity != null) {

                if (!permissionEntity.isChatRW()) {
                    permissionVisible = false;
                }

                if (!permissionEntity.isUserR()) {
                    permissionVisible = false;
                }

        }

        return permissionVisible;
    }

}
