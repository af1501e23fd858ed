/*
 * Walks a box's folder tree on the server and refreshes local copies of favourite files.
 * getBoxDetails fetches the top listing, stores its raw JSON, parses it and hands the folders and
 * files to parseFolderDetail. parseFolderDetail and getFolderDetail then call each other from
 * network callbacks, so each folder's listing is handled in its own asynchronous response. When a
 * favourite is downloaded, its stored record takes the server timestamp. The single shared
 * instance keeps no state between calls; context and box id travel as arguments.
 */
package de.zalritro.idgard.sync;

import android.content.Context;

import de.zalritro.idgard.dto.BoxContentDTO;
import de.zalritro.idgard.dto.FavFileDTO;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.listeners.DownloadListener;
import de.zalritro.idgard.parsingutils.IdgardPrasingUtil;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.FavFileDataManager;
import de.zalritro.idgard.utils.FileDownload;
import de.zalritro.idgard.utils.FileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class is used to download Favorite files in offline mode.
 */
public class FavFileSyncManager {
    /**
     * Eagerly created single instance; the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static final FavFileSyncManager favFileSyncManager = new FavFileSyncManager();

    public static FavFileSyncManager getInstance() {
        return favFileSyncManager;
    }

    private FavFileSyncManager() {

    }

    /**
     * Entry point of the walk. It passes null where getFolderDetail passes a node id, and it is
     * the only request whose raw listing is stored through BoxDataManager.
     */
    public void getBoxDetails(final Context context, final String boxID) {
        IdgardServices.getIdgardServices(context).getFiles(context, boxID, null).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String result = new String(response.body().bytes());
                    // The raw JSON is stored before parsing, so the listing is kept even when
                    // parsing yields null and the walk goes no further.
                    BoxDataManager.getInstance(context).saveBoxContentJson(boxID, result);
                    BoxContentDTO boxContentDTO = IdgardPrasingUtil.parseBoxContentResponse(context, boxID, result);
                    if (boxContentDTO != null) {

                        List<FileDTO> fileDataList = new ArrayList<>();

                        // Add Folder & file list to fileData List
                        fileDataList.addAll(boxContentDTO.getFolders());
                        // Folders are added before files, so the loop in parseFolderDetail
                        // enqueues the folder requests before it starts any downloads.
                        fileDataList.addAll(boxContentDTO.getFiles());

                        // An empty listing ends the walk at this level without calling
                        // parseFolderDetail.
                        if (fileDataList.size() > 0) {
                            parseFolderDetail(context, boxID, fileDataList);
                        }
                    }
                } catch (Exception exp) {
                    // Any failure while reading, saving or parsing ends the walk for this box with
                    // only a stack trace, for example a missing response body.
                    exp.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Folders are expanded through another listing request; favourite files without a local copy,
     * or changed on the server since their saved timestamp, are downloaded into their saved local
     * path.
     */
    private void parseFolderDetail(Context context, String boxId, List<FileDTO> fileDTOList) {
        for (FileDTO fileDTO : fileDTOList) {
            if (fileDTO.isFolder()) {
                getFolderDetail(context, boxId, fileDTO);

            } else {
                if (FavFileDataManager.getInstance(context).isFavourite(fileDTO)) {

                    FavFileDTO favFileDTO = FavFileDataManager.getInstance(context).getFavouriteFile(fileDTO);
                    if (favFileDTO != null) {
                        // Looks for the file under its generated name inside the favourite's saved
                        // local path; a null result means no local copy was found.
                        File file = FileHandler.getInstance().getFileByFileNameIfAvailable(context, FileHandler.getInstance().generateFileName(fileDTO),favFileDTO.getLocalPath());
                        // Example: saved ts 100 and server ts 150 leads to a download; equal
                        // timestamps with the file present skip it.
                        if (file == null || favFileDTO.getTs() < fileDTO.getTs()) {
                            FileDownload.viewOrDownloadFile(context, boxId, fileDTO, favFileDTO.getLocalPath(), new DownloadListener() {
                                @Override
                                public void onDownloadProgress(int progress) {
                                }

                                /**
                                 * The copy is current now: its server time is the one later checks compare.
                                 */
                                @Override
                                public void onDownloadComplete(FileDTO downloadedFile) {
                                    favFileDTO.setTs(downloadedFile.getTs());
                                    try {
                                        // Stores the favourite record again, now carrying the
                                        // server timestamp, so the next walk finds ts values that
                                        // compare equal.
                                        FavFileDataManager.getInstance(context).addToFavourite(favFileDTO);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onDownloadFailed(String msg) {
                                }
                            }, null);
                        }
                    }
                }else{
                    getFolderDetail(context, boxId, fileDTO);
                }

            }
        }


    }

    /**
     * Fetches one node's listing and feeds it back into parseFolderDetail, so the walk recurses
     * asynchronously, one request per folder, with no depth limit or visited set.
     */
    private void getFolderDetail(final Context context, final String boxId, final FileDTO fileDTO) {
        IdgardServices.getIdgardServices(context).getFiles(context, boxId, fileDTO.getNodeId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A missing response or body ends this branch of the walk silently.
                if (response == null || response.body() == null) return;
                try {
                    String result = new String(response.body().bytes());
                    BoxContentDTO boxContentDTO = IdgardPrasingUtil.parseBoxContentResponse(context, boxId, result);
                    if (boxContentDTO != null) {

                        List<FileDTO> fileDataList = new ArrayList<>();

                        // Add Folder & file list to fileData List
                        fileDataList.addAll(boxContentDTO.getFolders());
                        fileDataList.addAll(boxContentDTO.getFiles());

                        if (fileDataList.size() > 0) {

                            // Recursion point: each folder in this listing triggers its own
                            // request through parseFolderDetail.
                            parseFolderDetail(context, boxId, fileDataList);

                        }

                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

}
