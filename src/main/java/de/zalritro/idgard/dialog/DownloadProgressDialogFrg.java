/*
 * Shows a non-cancelable progress dialog while one file of a box downloads to the path given in
 * the arguments. onCreate reads the file, box and path and retains the instance. onCreateView
 * fills the labels, may cache the file's JSON, starts the download at most once and wires the two
 * buttons. When the download completes while the dialog is still visible, it finds the saved file,
 * records it as recent and launches a viewer. A failure with code "400" also drops the file from
 * favourites and recents.
 */
package de.zalritro.idgard.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.listeners.DownloadListener;
import de.zalritro.idgard.parsingutils.IDGGson;
import de.zalritro.idgard.utils.AppPref;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.utils.FavFileDataManager;
import de.zalritro.idgard.utils.FileDownload;
import de.zalritro.idgard.utils.FileHandler;
import de.zalritro.idgard.utils.RecentFileDataManager;

import java.io.File;

import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Call;

/**
 * Starts the download when its view is first built, shows progress, and opens the file when the
 * download completes. FileDownload hands over the Retrofit call through RequestCallReady so Cancel
 * can abort it.
 */
public class DownloadProgressDialogFrg extends DialogFragment implements FileDownload.RequestCallReady {

    /**
     * Read from the "extrafile" argument; onCreateView needs it non-null for its name and node id.
     */
    private FileDTO file;
    BoxSummary box;
    private TextView tvFileName, tvFilePath;
    private ProgressBar pb;
    private Button btnCancel, btnRIB;
    /**
     * Null until FileDownload calls onRequestCallReady, so Cancel checks it before cancelling.
     */
    Call<ResponseBody> downloadRequest;
    /**
     * Kept from onAttach and used by the download callbacks, which can run after the view is
     * rebuilt.
     */
    private Context context;
    /**
     * Starts false in onCreate; while it is false, a finished download is opened in a viewer.
     */
    private boolean isViewHere;
    private String fileDownloadPath;
    // Set once the download has started: a retained fragment builds its view again after a
    // rotation, and the download it started goes on.
    private boolean isDownloadStarted;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The arguments must carry "extrafile", "extrabox" and "DOWNLOAD_PATH"; without a bundle
        // this line throws.
        Bundle bundle = getArguments();
        file = (FileDTO) bundle.getSerializable("extrafile");
        box = (BoxSummary) bundle.getSerializable("extrabox");
        fileDownloadPath = bundle.getString("DOWNLOAD_PATH");
        isViewHere = false;
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps file, box, downloadRequest and isDownloadStarted across
        // configuration changes.
        setRetainInstance(true);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cust_dialog_download_progress, container);
        tvFileName = view.findViewById(R.id.tv_file_name);
        tvFilePath = view.findViewById(R.id.tv_file_path);
        pb = view.findViewById(R.id.pb_downloading_file);
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnRIB = view.findViewById(R.id.btn_run_in_background);
        SharedPreferences sp = AppPref.getDefaultSP(context);
        // Defaults to true when the preference was never set. With caching off, the Run in
        // background button is hidden.
        boolean isCacheEnabled = sp.getBoolean(getString(R.string.key_caching), true);
        if (!isCacheEnabled) btnRIB.setVisibility(View.GONE);
        else btnRIB.setVisibility(View.VISIBLE);
        tvFileName.setText(getString(R.string.commons_downloading) + " " + file.getName());
        // Back presses and outside touches no longer close the dialog; only the buttons or the
        // download callbacks do.
        setCancelable(false);
        int prefStorageOption = FileHandler.getInstance().getStorageOptionPref(getActivity());
        // Storage option 1 shows "Private" in place of a folder path; any other option shows the
        // download folder's absolute path.
        if (prefStorageOption == 1) tvFilePath.setText("Private");
        else
            tvFilePath.setText(FileHandler.getInstance().getDownloadFolder(prefStorageOption, getActivity()).getAbsolutePath());

        if (AppUtils.isCaching(context)) {
            BoxDataManager.getInstance(context).saveFileJson(file.getNodeId(), IDGGson.gson().toJson(file));
        }
        // This guard keeps a rebuilt view from starting a second download. The fragment itself is
        // passed as the RequestCallReady receiver.
        if (!isDownloadStarted) FileDownload.viewOrDownloadFile(context, box, file, fileDownloadPath, new DownloadListener() {
            @Override
            public void onDownloadComplete(FileDTO file) {
                try {
                    // After Run in background or Cancel has dismissed the dialog it is no longer
                    // visible, so a later completion opens nothing.
                    if (isVisible()) {
                        // The saved file is found by the name FileHandler generates from the DTO
                        // within the download path; null means it was not found.
                        String fileName = FileHandler.getInstance().generateFileName(file);
                        File filePath = FileHandler.getInstance()
                                .getFileByFileNameIfAvailable(context, fileName, fileDownloadPath);
                        if (filePath != null) {
                            if (!isViewHere) {
                                try {
                                    // The local path is set before the recents entry is stored, so
                                    // that entry records where the file was saved.
                                    file.setLocalPath(fileDownloadPath);
                                    RecentFileDataManager.getInstance(context).addToRecentFile(file);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                context.startActivity(AppUtils.getFileViewerIntent(context, filePath, file));
                            }
                        } else {
                            AppUtils.showSnack(context, R.string.toast_can_not_open_this_file, true);
                        }
                        dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dismiss();
                    AppUtils.showSnack(context, R.string.toast_can_not_open_this_file, true);
                }
            }

            @Override
            public void onDownloadProgress(int progress) {
                pb.setProgress(progress);
            }

            @Override
            public void onDownloadFailed(String errorCode) {
                try {
                    // Only error code "400" clears the file from favourites and recents; every
                    // failure shows the download-failed message.
                    if (errorCode.equals("400")) {
                        FavFileDataManager.getInstance(context).removeFromFavourite(file.getNodeId());
                        RecentFileDataManager.getInstance(context).removeFromRecentFile(file.getNodeId());
                    }
                    AppUtils.showSnack(context, R.string.toast_download_failed, true);
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, this);
        // Set right after the call, so every later onCreateView of this retained instance skips
        // starting the download.
        isDownloadStarted = true;

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the Retrofit call stops the transfer before the dialog closes.
                if (downloadRequest != null) downloadRequest.cancel();
                dismiss();
            }
        });

        btnRIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; the call keeps running, and its completion is skipped
                // because the dialog is no longer visible.
                dismiss();
            }
        });

        return view;
    }

    /**
     * Called by FileDownload with the call it issued, so Cancel can abort it.
     */
    @Override
    public void onRequestCallReady(Call<ResponseBody> call) {
        this.downloadRequest = call;
    }
}
