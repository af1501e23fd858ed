package de.zalritro.idgard.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;

/**
 * Local folders of the app: downloads (public for storage option 0, private for 1) with one folder
 * per box and below it one per folder node id, and a temp folder for plain copies.
 */
public class FileHandler {

    private static FileHandler INSTANCE;

    public static synchronized FileHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FileHandler();
        }
        return INSTANCE;
    }

    /**
     * @return 0 public (external) storage, 1 private storage
     */
    public int getStorageOptionPref(Context context) {
        return Integer.parseInt(AppPref.getDefaultSP(context).getString(context.getString(R.string.key_storage_option), "1"));
    }

    public File getDownloadFolder(int option, Context context) {
        File folder = option == 0
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), context.getString(R.string.app_name))
                : new File(context.getFilesDir(), "downloads");
        folder.mkdirs();
        return folder;
    }

    public File getTempFolder(Context context, int option) {
        File cache = option == 0 ? context.getExternalCacheDir() : null;
        File folder = new File(cache != null ? cache : context.getCacheDir(), "temp");
        folder.mkdirs();
        return folder;
    }

    /**
     * Stable per node and keeps the extension of the name.
     */
    public String generateFileName(FileDTO fileDTO) {
        return fileDTO.getNodeId() + "_" + fileDTO.getName();
    }

    /**
     * @return download folder/offlinePath/fileName if it exists, else null
     */
    public File getFileByFileNameIfAvailable(Context context, String fileName, String offlinePath) {
        File file = new File(getOfflineFolder(context, offlinePath), fileName);
        return file.exists() ? file : null;
    }

    public File getFileByFileNameIfAvailable(Context context, FileDTO fileDTO, String fileName, String offlinePath) {
        return getFileByFileNameIfAvailable(context, fileName, offlinePath);
    }

    public boolean isFileavailableOfflineStorage(Context context, FileDTO fileDTO, String offlinePath) {
        return getFileByFileNameIfAvailable(context, generateFileName(fileDTO), offlinePath) != null;
    }

    public boolean isFileExist(Context context, FileDTO fileDTO, String pathId) {
        return isFileavailableOfflineStorage(context, fileDTO, pathId);
    }

    public void copyFile(File source, File destination) throws IOException {
        FileUtils.copyFile(source, destination);
    }

    /**
     * Empties both download folders.
     */
    public void deleteAllFiles(Context context) {
        deleteContent(getDownloadFolder(0, context));
        deleteContent(getDownloadFolder(1, context));
    }

    /**
     * Deletes a file or a folder with everything below it.
     */
    public void deleteAllFiles(File file) {
        FileUtils.deleteQuietly(file);
    }

    public void deleteTempFiles(Context context) {
        deleteContent(getTempFolder(context, 0));
        deleteContent(getTempFolder(context, 1));
    }

    /**
     * Deletes the local copies below offlinePath whose file or folder is no longer in the listing.
     */
    public void deleteFilesIfNoMoreExists(Context context, List<FileDTO> files, String offlinePath) {
        File[] local = getOfflineFolder(context, offlinePath).listFiles();
        if (local == null || files.isEmpty())
            return;
        Set<String> names = new HashSet<>();
        for (FileDTO file : files) {
            names.add(file.isFolder() ? file.getNodeId() : generateFileName(file));
        }
        for (File file : local) {
            if (!names.contains(file.getName()))
                deleteAllFiles(file);
        }
    }

    /**
     * Deletes the box folders of boxes no longer listed; other files (journal exports) stay.
     */
    public void deleteBoxesIfNoMoreExists(Context context, List<BoxSummary> boxes) {
        File[] local = getDownloadFolder(getStorageOptionPref(context), context).listFiles();
        if (local == null || boxes.isEmpty())
            return;
        Set<String> ids = new HashSet<>();
        for (BoxSummary box : boxes) {
            ids.add(box.getId());
        }
        for (File file : local) {
            if (file.isDirectory() && !ids.contains(file.getName()))
                deleteAllFiles(file);
        }
    }

    public static List<String> urisToString(List<Uri> uris) {
        List<String> list = new ArrayList<>();
        for (Uri uri : uris) {
            list.add(uri != null ? uri.toString() : null);
        }
        return list;
    }

    /**
     * File paths of file URIs; other URIs stay as text, the upload reads them through the
     * content resolver.
     */
    public static List<String> uristoPaths(Context context, List<Uri> uris) {
        List<String> list = new ArrayList<>();
        for (Uri uri : uris) {
            if (uri == null)
                list.add(null);
            else if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
                list.add(uri.getPath());
            else
                list.add(uri.toString());
        }
        return list;
    }

    private File getOfflineFolder(Context context, String offlinePath) {
        return new File(getDownloadFolder(getStorageOptionPref(context), context), offlinePath != null ? offlinePath : "");
    }

    private void deleteContent(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteAllFiles(file);
            }
        }
    }
}
