/*
 * Parses box content JSON with Gson and flattens the entries of the tree into one list: the root's
 * files, notes and folders, then the files and notes of each top-level folder, then everything
 * below those folders. The list is neither returned nor stored; only its size is logged. The
 * private recursive helper appends to the caller's list in place.
 */
package de.zalritro.idgard.parsingutils;

import com.google.gson.Gson;

import de.zalritro.idgard.dto.BoxContentDTO2;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.utils.LogUtils;

import java.util.ArrayList;

public class FilePathUtils {
    public static void setPathForSync(String boxDetail){
        BoxContentDTO2 boxContentDTO2 = new Gson().fromJson(boxDetail,BoxContentDTO2.class);
        ArrayList<FileDTO> fileDTOList = new ArrayList<>();

        // A null parse result, which Gson gives for null or empty text, or a box without root
        // skips collection, so a size of 0 is logged.
        if (boxContentDTO2 != null && boxContentDTO2.getRoot() != null) {

            fileDTOList.addAll(boxContentDTO2.getRoot().getFiles());
            fileDTOList.addAll(boxContentDTO2.getRoot().getNotes());
            fileDTOList.addAll(boxContentDTO2.getRoot().getFolders());

            for (FileDTO folderDTO : boxContentDTO2.getRoot().getFolders()){
                fileDTOList.addAll(folderDTO.getFiles());
                fileDTOList.addAll(folderDTO.getNotes());
                fileDTOList.addAll(processFileDTO(fileDTOList,folderDTO));

            }
        }

        LogUtils.LOGE("Size",""+fileDTOList.size());

    }

    /**
     * Visits each folder below folderDTO, appending its notes, files and subfolders to the passed
     * list, then recurses into each subfolder. The returned reference is that same list, not a new
     * one.
     */
    private static ArrayList<FileDTO> processFileDTO(ArrayList<FileDTO> fileDTOList, FileDTO folderDTO){
        for (FileDTO folder : folderDTO.getFolders()){
            fileDTOList.addAll(folder.getNotes());
            fileDTOList.addAll(folder.getFiles());
            fileDTOList.addAll(folder.getFolders());

            for (FileDTO childFolder : folder.getFolders()){
                processFileDTO(fileDTOList,childFolder);
            }
        }

        return fileDTOList;

    }
}
