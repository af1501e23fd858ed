package de.zalritro.idgard.dto;

import java.util.ArrayList;

public class FavouriteFiles {

    /**
     * Null until setFavouriteFiles; the list is stored and returned by reference, never copied.
     */
    private ArrayList<FileDTO> favourite_files;

    /**
     * @return the favourite_files
     */
    public ArrayList<FileDTO> getFavouriteFiles() {
        return favourite_files;
    }

    /**
     * @param list the files to set
     */
    public void setFavouriteFiles(ArrayList<FileDTO> list) {
        this.favourite_files = list;
    }
}
