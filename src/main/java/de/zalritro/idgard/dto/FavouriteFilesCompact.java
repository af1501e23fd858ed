package de.zalritro.idgard.dto;

import java.util.ArrayList;

public class FavouriteFilesCompact {
    /**
     * Null until setFavouriteFiles; the list is stored and returned by reference, never copied.
     */
    private ArrayList<FavFileDTO> favourite_files;

    /**
     * @return the compact files
     */
    public ArrayList<FavFileDTO> getFavouriteFiles() {
        return favourite_files;
    }

    /**
     * @param list the files to set
     */
    public void setFavouriteFiles(ArrayList<FavFileDTO> list) {
        this.favourite_files = list;
    }
}
