/*
 * Keeps favourite-file entries as one JSON document under the key favourite_files in a
 * SecurePreferences store, and rebuilds full file details for them from the JSON cached by
 * BoxDataManager. Every read parses the whole stored list again, and every change writes the whole
 * list back. The add and remove methods are synchronized on the single instance, so their
 * read-modify-write steps do not interleave with each other. getInstance has to run first, because
 * it is the only way to obtain the store and context that all other methods use.
 */
package de.zalritro.idgard.utils;

import android.content.Context;
import android.text.TextUtils;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.BoxContentDTO;
import de.zalritro.idgard.dto.FavFileDTO;
import de.zalritro.idgard.dto.FavouriteFilesCompact;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.parsingutils.IDGGson;
import de.zalritro.idgard.parsingutils.IdgardPrasingUtil;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Manager class for favourite files: compact entries in the same store as RecentFileDataManager,
 * file details come from the cached listings.
 */
public class FavFileDataManager {

    /**
     * Built with the context of the first getInstance call; contexts passed later are ignored.
     */
    private static FavFileDataManager INSTANCE = null;
    private SecurePreferences sp;
    private Context context;

    private FavFileDataManager(Context context) {
        sp = new SecurePreferences(context, context.getString(R.string.app_name), AppUtils.getIk(context), true);
        this.context = context;
    }

    public static synchronized FavFileDataManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FavFileDataManager(context);
        }
        return INSTANCE;
    }

    /**
     * Favourites whose details are known from a cached listing, with box id and local path of
     * the entry.
     */
    public ArrayList<FileDTO> getFavouriteFiles() throws JSONException {
        ArrayList<FileDTO> files = new ArrayList<>();
        // Entries whose details no cache knows are skipped, so the result can be shorter than the
        // stored list; it keeps the stored order.
        for (FavFileDTO fav : getEntries()) {
            FileDTO file = getFileDetailFromFav(fav);
            if (file != null) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Adds the entry, replacing one with the same node id.
     */
    public synchronized void addToFavourite(FavFileDTO favFileDTO) throws JSONException {
        ArrayList<FavFileDTO> entries = getEntries();
        FavFileDTO old = find(entries, favFileDTO.getNodeID());
        if (old != null) {
            entries.remove(old);
        }
        // A replaced entry is appended, so updating an existing favourite moves it to the end of
        // the list.
        entries.add(favFileDTO);
        save(entries);
    }

    public synchronized void removeFromFavourite(String nodeId) throws JSONException {
        ArrayList<FavFileDTO> entries = getEntries();
        FavFileDTO old = find(entries, nodeId);
        if (old != null) {
            // Saves only when something was removed; an unknown node id leaves the store
            // untouched.
            entries.remove(old);
            save(entries);
        }
    }

    public boolean isFavourite(FileDTO file) {
        return isFavourite(file.getNodeId());
    }

    public boolean isFavourite(String nodeId) {
        // Each check parses the stored JSON again and scans it linearly.
        return getFavouriteFile(nodeId) != null;
    }

    public FavFileDTO getFavouriteFile(FileDTO file) {
        return getFavouriteFile(file.getNodeId());
    }

    public FavFileDTO getFavouriteFile(String nodeId) {
        return find(getEntries(), nodeId);
    }

    /**
     * The file as listed in its parent's cached listing (the box root's without a parent), else
     * as cached by its own node id; null if neither knows it.
     */
    public FileDTO getFileDetailFromFav(FavFileDTO fav) {
        FileDTO file = null;
        // A root-level entry, such as one with no parent and box id b1, is looked up in the
        // listing cached under b1.
        String listingId = fav.getParentNodeID() != null ? fav.getParentNodeID() : fav.getBoxID();
        BoxContentDTO listing = IdgardPrasingUtil.parseBoxContentResponse(context, fav.getBoxID(),
                BoxDataManager.getInstance(context).getFileJson(listingId));
        if (listing != null) {
            for (FileDTO f : listing.getFiles()) {
                // The entry's node id must be non-null, since equals is called on it.
                if (fav.getNodeID().equals(f.getNodeId())) {
                    file = f;
                    break;
                }
            }
        }
        if (file == null) {
            try {
                // A parse failure is only logged and leaves the file null; a missing cache string
                // also gives null.
                file = IDGGson.gson().fromJson(BoxDataManager.getInstance(context).getFileJson(fav.getNodeID()), FileDTO.class);
            } catch (Exception e) {
                LogUtils.LOGE(getClass().getName(), "cannot parse cached file " + fav.getNodeID());
            }
        }
        if (file != null) {
            // Box id and local path always come from the entry, overriding whatever the cached
            // JSON held.
            file.setBoxId(fav.getBoxID());
            file.setLocalPath(fav.getLocalPath());
        }
        return file;
    }

    private FavFileDTO find(ArrayList<FavFileDTO> entries, String nodeId) {
        for (FavFileDTO entry : entries) {
            // Entries without a node id never match, and a null nodeId argument matches nothing.
            if (entry.getNodeID() != null && entry.getNodeID().equals(nodeId)) {
                return entry;
            }
        }
        return null;
    }

    private ArrayList<FavFileDTO> getEntries() {
        String json = sp.getString("favourite_files");
        // A missing or empty value means no favourites; malformed JSON is not caught here.
        FavouriteFilesCompact compact = TextUtils.isEmpty(json) ? null : IDGGson.gson().fromJson(json, FavouriteFilesCompact.class);
        // Always returns a list, freshly parsed on each call, so callers may change it before
        // passing it to save.
        return compact != null && compact.getFavouriteFiles() != null ? compact.getFavouriteFiles() : new ArrayList<FavFileDTO>();
    }

    private void save(ArrayList<FavFileDTO> entries) {
        FavouriteFilesCompact compact = new FavouriteFilesCompact();
        compact.setFavouriteFiles(entries);
        sp.put("favourite_files", IDGGson.gson().toJson(compact));
    }
}
