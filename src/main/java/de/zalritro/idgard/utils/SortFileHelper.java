/*
 * Orders a FileDTO list for display by name, owner, date or type. Entries are split into unread
 * and read groups: folders by their own read flag, other items by AppUtils.isFileUnread on the
 * node id. Each group is sorted by the category, then partitioned so folders come before
 * non-folders while each part keeps its sorted order. In every category the unread group is placed
 * before the read group. The Context overload takes the category from the stored sort preference,
 * and the list overload writes the result back into the caller's list.
 */
package de.zalritro.idgard.utils;

import android.content.Context;
import android.text.TextUtils;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.FileSortCategoryTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortFileHelper {

    public static void sortFiles(Context context, List<FileDTO> finalFiles) {

        String preferenceFileSort = AppPref.get(context).getStringPreference(context.getString(R.string.key_file_sort), "");

        // Only a null preference falls back to SORT_NAME. An empty string is handed to
        // FileSortCategoryTypes.getValue like any other value.
        if (preferenceFileSort != null) {
            sortFiles(finalFiles, FileSortCategoryTypes.getValue(preferenceFileSort), false);
        } else {
            sortFiles(finalFiles, FileSortCategoryTypes.SORT_NAME, false);
        }
    }

    public static void sortFiles(List<FileDTO> finalFiles, FileSortCategoryTypes sortCategory, boolean isReverseSort) {

        ArrayList<FileDTO> unreadFiles = new ArrayList<>();
        ArrayList<FileDTO> readFiles = new ArrayList<>();
        if (finalFiles != null) {
            for (FileDTO file : finalFiles) {
                if (file.isFolder()) {
                    if (file.isHasRead() == false) {
                        unreadFiles.add(file);
                    } else {
                        readFiles.add(file);
                    }
                } else {
                    if (AppUtils.isFileUnread(file.getNodeId())) {
                        unreadFiles.add(file);
                    } else {
                        readFiles.add(file);
                    }
                }
            }

            // The caller's list is cleared and refilled rather than replaced, so it must be
            // mutable, and other references to it see the new order.
            finalFiles.clear();
            finalFiles.addAll(sortFiles(unreadFiles, readFiles, sortCategory, isReverseSort));

        }

    }

    /**
     * Builds and returns a new list, unread group first, and also reorders unreadFiles and
     * readFiles in place. A category that matches none of the four branches returns an empty list.
     */
    public static List<FileDTO> sortFiles(ArrayList<FileDTO> unreadFiles, ArrayList<FileDTO> readFiles, FileSortCategoryTypes sortCategory, boolean isReverseSort) {

        List<FileDTO> finalFiles = new ArrayList<FileDTO>();

        // Names compare case-insensitively and the following partition is stable. Each group
        // therefore becomes folders A to Z then files A to Z, or Z to A when reversed.
        if (sortCategory == FileSortCategoryTypes.SORT_NAME) {

            sort(unreadFiles, isReverseSort);
            sort(readFiles, isReverseSort);

            finalFiles.addAll(getSortedFileAndFolder(unreadFiles));
            finalFiles.addAll(getSortedFileAndFolder(readFiles));

        } else if (sortCategory == FileSortCategoryTypes.SORT_OWNER) {

            // Entries with a null or empty creator are set aside in their original order and
            // placed first. Only the rest go through sortAuthor, which calls compareToIgnoreCase
            // on the creator and needs it non-null.
            ArrayList<FileDTO> unArrangedFiles = new ArrayList<>();
            ArrayList<FileDTO> arrangedFiles = new ArrayList<>();
            for (FileDTO file : unreadFiles) {

                if (TextUtils.isEmpty(file.getCreator())) {
                    unArrangedFiles.add(file);
                } else {
                    arrangedFiles.add(file);
                }
            }

            unreadFiles.clear();
            unreadFiles.addAll(unArrangedFiles);
            sortAuthor(arrangedFiles, isReverseSort);
            unreadFiles.addAll(arrangedFiles);
            // Both helper lists are emptied so they can be reused for the read group.
            arrangedFiles.clear();
            unArrangedFiles.clear();

            for (FileDTO file : readFiles) {

                if (TextUtils.isEmpty(file.getCreator())) {
                    unArrangedFiles.add(file);
                } else {
                    arrangedFiles.add(file);
                }
            }
            readFiles.clear();
            readFiles.addAll(unArrangedFiles);
            sortAuthor(arrangedFiles, isReverseSort);
            readFiles.addAll(arrangedFiles);
            finalFiles.addAll(getSortedFileAndFolder(unreadFiles));
            finalFiles.addAll(getSortedFileAndFolder(readFiles));

        } else if (sortCategory == FileSortCategoryTypes.SORT_DATE) {

            // isReverseSort is passed on as isDateOtoR, so false gives descending text order of
            // the timestamp and true gives ascending.
            sortDates(unreadFiles, isReverseSort);
            sortDates(readFiles, isReverseSort);

            finalFiles.addAll(getSortedFileAndFolder(unreadFiles));
            finalFiles.addAll(getSortedFileAndFolder(readFiles));

        } else if (sortCategory == FileSortCategoryTypes.SORT_TYPE) {

            // Within each group, folders and notes are sorted by name without regard to
            // isReverseSort, and other files by extension. The group is then rebuilt as folders,
            // files, notes. Notes are non-folders, so the later partition keeps them after the
            // files.
            List<FileDTO> files = new ArrayList<>();
            List<FileDTO> folders = new ArrayList<>();
            List<FileDTO> notes = new ArrayList<>();
            for (int i = 0; i < unreadFiles.size(); i++) {
                FileDTO accountFile = unreadFiles.get(i);
                if (accountFile.isFolder()) {
                    folders.add(accountFile);
                } else if (accountFile.isNote()) {
                    notes.add(accountFile);
                } else {
                    files.add(accountFile);
                }
            }
            sort(folders, false);
            sort(notes, false);
            sortFileType(files);
            unreadFiles.clear();
            unreadFiles.addAll(folders);
            unreadFiles.addAll(files);
            unreadFiles.addAll(notes);

            // New lists keep the read group's buckets separate from the unread ones.
            files = new ArrayList<>();
            folders = new ArrayList<>();
            notes = new ArrayList<>();
            for (int i = 0; i < readFiles.size(); i++) {
                FileDTO accountFile = readFiles.get(i);
                if (accountFile.isFolder()) {
                    folders.add(accountFile);
                } else if (accountFile.isNote()) {
                    notes.add(accountFile);
                } else {
                    files.add(accountFile);
                }
            }
            sort(folders, false);
            sort(notes, false);
            sortFileType(files);
            readFiles.clear();
            readFiles.addAll(folders);
            readFiles.addAll(files);
            readFiles.addAll(notes);

            // Reversal covers the whole rebuilt group, and the partition below then moves the
            // folders back to the front. For example, [F1, F2, x.doc, y.pdf, N1] reverses to [N1,
            // y.pdf, x.doc, F2, F1] and ends as [F2, F1, N1, y.pdf, x.doc].
            if (isReverseSort) {
                Collections.reverse(unreadFiles);
                Collections.reverse(readFiles);
            }
            finalFiles.addAll(getSortedFileAndFolder(unreadFiles));
            finalFiles.addAll(getSortedFileAndFolder(readFiles));

        }

        return finalFiles;
    }

    /**
     * Splits the list stably into folders then everything else, each part in input order. For
     * example, [a.txt, folder B, c.txt, folder D] becomes [B, D, a.txt, c.txt].
     */
    public static List<FileDTO> getSortedFileAndFolder(List<FileDTO> files) {

        List<FileDTO> f = new ArrayList<>();
        List<FileDTO> folders = new ArrayList<>();
        List<FileDTO> resultantList = new ArrayList<>();

        for (int i = 0; i < files.size(); i++) {
            FileDTO accountFile = files.get(i);
            if (accountFile.isFolder()) {
                folders.add(accountFile);
            } else {
                f.add(accountFile);
            }
        }
        resultantList.addAll(folders);
        resultantList.addAll(f);
        return resultantList;
    }

    /**
     * Orders by extension only. Collections.sort is stable, so files with the same extension keep
     * the order they had in the group. Any exception while comparing, such as a null name, is
     * printed and the pair counts as equal.
     */
    private static void sortFileType(List<FileDTO> fileList) {

        Collections.sort(fileList, new Comparator<FileDTO>() {

            @Override
            public int compare(FileDTO accountFile1, FileDTO accountFile2) {

                int comp = 0;
                try {
                    // The extension includes the dot, and case is ignored, so "a.PDF" and "b.pdf"
                    // compare equal. A name without a dot has an empty extension and sorts first.
                    String startFileFormat = accountFile1.getName().lastIndexOf(".") < 0 ? "" : accountFile1.getName().substring(accountFile1.getName().lastIndexOf("."), accountFile1.getName().length());
                    String endFileFormat = accountFile2.getName().lastIndexOf(".") < 0 ? "" : accountFile2.getName().substring(accountFile2.getName().lastIndexOf("."), accountFile2.getName().length());
                    comp = startFileFormat.compareToIgnoreCase(endFileFormat);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return comp;
            }
        });

    }

    /**
     * Orders case-insensitively by creator, descending when isAuthorOtoR is true. Callers pass
     * only entries whose creator is non-empty.
     */
    private static void sortAuthor(ArrayList<FileDTO> fileList, boolean isAuthorOtoR) {

        Collections.sort(fileList, new Comparator<FileDTO>() {

            @Override
            public int compare(FileDTO accountFile1, FileDTO accountFile2) {

                int comp = 0;
                if (isAuthorOtoR == false) {
                    comp = accountFile1.getCreator().compareToIgnoreCase(accountFile2.getCreator());
                } else {
                    comp = accountFile2.getCreator().compareToIgnoreCase(accountFile1.getCreator());
                }

                return comp;
            }
        });

    }

    /**
     * getTs is turned into text by concatenation and compared as text, ascending when isDateOtoR
     * is true and descending otherwise.
     */
    private static void sortDates(ArrayList<FileDTO> fileList, boolean isDateOtoR) {

        Collections.sort(fileList, new Comparator<FileDTO>() {

            @Override
            public int compare(FileDTO accountFile1, FileDTO accountFile2) {

                String c1 = accountFile1.getTs() + "";
                String c2 = accountFile2.getTs() + "";

                int comp = 0;
                if (isDateOtoR) {
                    comp = c1.compareToIgnoreCase(c2);
                } else {
                    comp = c2.compareToIgnoreCase(c1);
                }

                return comp;
            }
        });

    }

    /**
     * Orders case-insensitively by name, and reverses by swapping the operands. The sort is
     * stable, so equal names keep their relative order.
     */
    private static void sort(List<FileDTO> list, final boolean isReverseSort) {

        Collections.sort(list, new Comparator<FileDTO>() {

            @Override
            public int compare(FileDTO accountFile1, FileDTO accountFile2) {

                int comp = 0;
                if (isReverseSort == false) {
                    comp = accountFile1.getName().compareToIgnoreCase(accountFile2.getName());
                } else {
                    comp = accountFile2.getName().compareToIgnoreCase(accountFile1.getName());
                }

                return comp;
            }
        });

    }
}
