package de.zalritro.idgard.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import de.zalritro.idgard.BuildConfig;
import de.zalritro.idgard.R;
import de.zalritro.idgard.activity.LoginActivity;
import de.zalritro.idgard.activity.MainActivity;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.OfflineDTO;
import de.zalritro.idgard.dto.UnreadItemsDTO;
import de.zalritro.idgard.encryption.IDS;
import de.zalritro.idgard.service.OfflineFileUploaderService;
import de.zalritro.idgard.service.SessionService;
import de.zalritro.idgard.transporter.FileUploaderService;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * App-wide helpers: network state, messages, preferences, offline and unread state, identity,
 * file viewer and share intents.
 */
public class AppUtils {

    /** No local storage. */
    public static final int SECURITY_LEVEL_HIGH = 3;
    /** Local copies with remote encryption, no offline mode. */
    public static final int SECURITY_LEVEL_MEDIUM = 2;
    /** Offline mode allowed. */
    public static final int SECURITY_LEVEL_LOW = 1;

    public static int SERVER_SECURITY_LEVEL = SECURITY_LEVEL_LOW;

    /** True while the app works from the local cache after an offline login. */
    public static boolean isOfflineAuthorized;

    /** Client key from /settings/clientKey; part of the key of downloaded files. */
    public static String LIVE_ENC_KEY = "";

    private static final String FORBIDDEN_NAME_CHARS = "\\/:*?\"<>|";
    private static final String BOX_LINK = "https://portal.example/join?key=";
    private static final String RSS_URL = "https://portal.example/news/feed.json?lang=";

    private static Typeface iconTypeface;
    private static Gson gson;

    public interface FileViewerIntentReceived {
        void onFileViewIntentReceive(Intent intent);
    }

    public interface iAppUtilsSyncOperationCallback {
        void performSyncOperation(Object object);
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Wi-Fi is switched on and connected.
     */
    public static boolean isWifiON(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isWifiEnabled() && info != null && info.isConnected();
    }

    public static void showSnack(Context context, int resId, boolean isError) {
        if (context != null)
            showSnack(context, context.getString(resId), isError);
    }

    /**
     * Shown on the main thread at R.id.snackbarPosition, else at the content view. Without a live
     * activity (no activity or already finishing) a Toast is shown instead.
     */
    public static void showSnack(final Context context, final String message, final boolean isError) {
        if (context == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = context instanceof Activity ? (Activity) context : null;
                if (activity == null || activity.isFinishing()) {
                    Toast.makeText(context.getApplicationContext(), message, isError ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    return;
                }
                View anchor = activity.findViewById(R.id.snackbarPosition);
                if (anchor == null)
                    anchor = activity.findViewById(android.R.id.content);
                Snackbar.make(anchor, message, isError ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks for confirmation; OK hands the target to the callback.
     */
    public static void showWarningMessage(Activity activity, final Object target, final iAppUtilsSyncOperationCallback callback) {
        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setMessage(activity.getString(R.string.dialog_msg_sync_warning))
                .setPositiveButton(activity.getString(R.string.commons_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.performSyncOperation(target);
                    }
                })
                .setNegativeButton(activity.getString(R.string.commons_cancel), null)
                .show();
    }

    /**
     * Icon font of the glyph strings (fm_*).
     */
    public static synchronized Typeface getTypeface(Context context) {
        if (iconTypeface == null)
            iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/icons.ttf");
        return iconTypeface;
    }

    /**
     * Box role and type icons; the same font holds their letters.
     */
    public static Typeface getBoxIconTypeface(Context context) {
        return getTypeface(context);
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Date and time in the device's format, to the minute.
     */
    public static String getFormattedDateFromMillis(Context context, long millis) {
        Date date = new Date(millis);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static String getFormattedDateFromMillisNoTime(Context context, long millis) {
        return DateFormat.getDateFormat(context).format(new Date(millis));
    }

    public static boolean isCaching(Context context) {
        return AppPref.getDefaultSP(context).getBoolean(context.getString(R.string.key_caching), AppDefaults.default_caching);
    }

    public static void setCachingFalse(Context context) {
        AppPref.getDefaultSP(context).edit().putBoolean(context.getString(R.string.key_caching), false).apply();
    }

    public static boolean isOfflineMode(Context context) {
        return AppPref.getDefaultSP(context).getBoolean(context.getString(R.string.key_offline_mode), AppDefaults.default_offline_mode);
    }

    /**
     * Copies are stored encrypted (files below an offline folder with a key that needs no server),
     * except in the Downloads folder (storage option 0), which holds plain copies; remote
     * encryption requires it everywhere.
     */
    public static boolean isEncryptionEnabled(Context context) {
        return AppDefaults.default_encryption && FileHandler.getInstance().getStorageOptionPref(context) != 0
                || AppPref.getDefaultSP(context).getBoolean(context.getString(R.string.key_remote_encryption), false);
    }

    public static boolean isBlackBerryDevice() {
        return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True once after the version code changed since the previous start; a first install is no
     * update.
     */
    public static boolean isAppInstallFromUpdate(Context context) {
        SharedPreferences sp = AppPref.getDefaultSP(context);
        int stored = sp.getInt("app_version_code", -1);
        if (stored != BuildConfig.VERSION_CODE)
            sp.edit().putInt("app_version_code", BuildConfig.VERSION_CODE).apply();
        return stored != -1 && stored != BuildConfig.VERSION_CODE;
    }

    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * The id is an offline box or an offline folder.
     */
    public static boolean isAvailableOffline(Context context, String id) {
        List<OfflineDTO> offline = BoxDataManager.getInstance(context).getOfflineBoxesList();
        if (id == null || offline == null)
            return false;
        for (OfflineDTO dto : offline) {
            if (id.equals(dto.getId()) || id.equals(dto.getFolderID()))
                return true;
        }
        return false;
    }

    /**
     * The box or any folder of it is offline.
     */
    public static boolean isBoxSubFolderOffline(Context context, String boxId) {
        List<OfflineDTO> offline = BoxDataManager.getInstance(context).getOfflineBoxesList();
        if (boxId == null || offline == null)
            return false;
        for (OfflineDTO dto : offline) {
            if (boxId.equals(dto.getId()) || boxId.equals(dto.getFolderBoxID()))
                return true;
        }
        return false;
    }

    public static boolean isFolderParentHierarchyOffline(Context context, String boxId, String offlinePath) {
        return isFolderParentOffline(context, boxId, offlinePath);
    }

    /**
     * The box is offline, or an offline folder of it lies on the path ("&lt;boxId&gt;/" at the root,
     * "/&lt;boxId&gt;/&lt;f1&gt;/…" below). Folders are matched by their node id among the path's
     * segments, so a leading part before the box id does not matter.
     */
    public static boolean isFolderParentOffline(Context context, String boxId, String offlinePath) {
        List<OfflineDTO> offline = BoxDataManager.getInstance(context).getOfflineBoxesList();
        if (boxId == null || offline == null)
            return false;
        String path = File.separator + offlinePath + File.separator;
        for (OfflineDTO dto : offline) {
            if (boxId.equals(dto.getId()))
                return true;
            if (boxId.equals(dto.getFolderBoxID()) && !TextUtils.isEmpty(dto.getFolderID())
                    && path.contains(File.separator + dto.getFolderID() + File.separator))
                return true;
        }
        return false;
    }

    /**
     * Unread items of a type ("file", "note", "chat") in a box, or in all boxes for a null box id.
     */
    public static int getUnreadBoxItemsCount(String type, String boxId) {
        int count = 0;
        if (MainActivity.unreadItemsList != null) {
            for (UnreadItemsDTO item : MainActivity.unreadItemsList) {
                if (TextUtils.equals(type, item.getType()) && (boxId == null || boxId.equals(item.getBid())))
                    count++;
            }
        }
        return count;
    }

    public static int getBoxNotification(String type, String boxId) {
        return getUnreadBoxItemsCount(type, boxId);
    }

    /**
     * Unread items of a type over all boxes.
     */
    public static int getAllNotification(String type) {
        return getUnreadBoxItemsCount(type, null);
    }

    public static boolean isFileUnread(String nodeId) {
        if (nodeId != null && MainActivity.unreadItemsList != null) {
            for (UnreadItemsDTO item : MainActivity.unreadItemsList) {
                if (nodeId.equals(item.getNid()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Passphrase of the local encryption (IDS/IES, SecurePreferences): fixed per app and device.
     */
    public static String getIk(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return context.getPackageName() + ":" + (androidId != null ? androidId : "");
    }

    public static String generateClientToken() {
        return UUID.randomUUID().toString();
    }

    public static int getVersionnumberForLogin() {
        return BuildConfig.VERSION_CODE;
    }

    public static String getAppAndVersionName() {
        return BuildConfig.APPLICATION_NAME + " " + BuildConfig.VERSION_NAME;
    }

    public static String getAppAndFullVersionName() {
        return getAppAndVersionName() + " (" + BuildConfig.VERSION_CODE + ")";
    }

    public static synchronized Gson getGson() {
        if (gson == null)
            gson = new Gson();
        return gson;
    }

    /**
     * "en" or "de" for the chosen entry 0 or 1 of key_default_app_language, "" if none is chosen.
     */
    public static String getDefaultLanguage(Context context) {
        String index = AppPref.getDefaultSP(context).getString(context.getString(R.string.key_default_app_language), "");
        return "0".equals(index) ? "en" : "1".equals(index) ? "de" : "";
    }

    public static Configuration getLanguageConfiguration(Context context) {
        return new Configuration(context.getResources().getConfiguration());
    }

    /**
     * ACTION_VIEW on a content URI of the file; an encrypted copy is first decrypted into the temp
     * folder under the file's name. A plain copy given to the viewer is recorded as edited with
     * its current time while "Upload edited files" is on, so a later change shows "upload again".
     */
    public static Intent getFileViewerIntent(Context context, File file, FileDTO fileDTO) {
        File readable = getReadableFile(context, file, fileDTO);
        if (!isEncryptionEnabled(context)
                && AppPref.getDefaultSP(context).getBoolean(context.getString(R.string.key_update_all_files), false)) {
            fileDTO.setPath(file.getAbsolutePath());
            fileDTO.setLastModified(file.lastModified());
            BoxDataManager.getInstance(context).addEditedFilesforUpload(fileDTO);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getContentUri(context, readable), getMimeType(readable.getName()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * As getFileViewerIntent, prepared off the main thread; the receiver is called on the main
     * thread, with null if the intent could not be made.
     */
    public static void getFileViewerIntentCallback(final Context context, final File file, final FileDTO fileDTO,
                                                   final FileViewerIntentReceived receiver) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = null;
                try {
                    intent = getFileViewerIntent(context, file, fileDTO);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Intent result = intent;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onFileViewIntentReceive(result);
                    }
                });
            }
        }).start();
    }

    public static Intent getShareFileIntent(Context context, FileDTO fileDTO, File file) {
        File readable = getReadableFile(context, file, fileDTO);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(readable.getName()));
        intent.putExtra(Intent.EXTRA_STREAM, getContentUri(context, readable));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Decrypts like FileDownload encrypts: key getIk + LIVE_ENC_KEY, or getIk twice below an
     * offline folder; the offline path is the file's folder relative to the download folder.
     */
    private static File getReadableFile(Context context, File file, FileDTO fileDTO) {
        if (!isEncryptionEnabled(context))
            return file;
        FileHandler fileHandler = FileHandler.getInstance();
        int option = fileHandler.getStorageOptionPref(context);
        String root = fileHandler.getDownloadFolder(option, context).getAbsolutePath();
        String parent = file.getAbsoluteFile().getParent();
        String offlinePath = parent.startsWith(root) ? parent.substring(root.length()) : parent;
        String key = isFolderParentOffline(context, fileDTO.getBoxId(), offlinePath) ? getIk(context) : LIVE_ENC_KEY;
        File plain = new File(fileHandler.getTempFolder(context, option), fileDTO.getName());
        new IDS().doIdd(getIk(context) + key, file, plain);
        return plain;
    }

    private static Uri getContentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getString(R.string.authorities), file);
    }

    private static String getMimeType(String name) {
        String type = FileFormatter.getFileExtension(name);
        return type.contains("/") ? type : "*/*";
    }

    /**
     * Join link of a box; the key is the text after the last "=".
     */
    public static String getBoxLink(Context context, String key) {
        return BOX_LINK + key;
    }

    public static void shareBoxLink(Context context, String key) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getBoxLink(context, key));
        context.startActivity(intent);
    }

    /**
     * News feed in the app language, else in the system language when it is German, else English.
     */
    public static String getRSSUrl(Context context) {
        String lang = getDefaultLanguage(context);
        if (lang.isEmpty())
            lang = "de".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? "de" : "en";
        return RSS_URL + lang;
    }

    /**
     * Not blank and free of the characters of nameContainsListofChars.
     */
    public static boolean validateName(String name) {
        return name != null && !TextUtils.isEmpty(name.trim()) && !nameContainsListofChars(name);
    }

    /**
     * The name holds one of \ / : * ? " &lt; &gt; |.
     */
    public static boolean nameContainsListofChars(String name) {
        for (int i = 0; name != null && i < name.length(); i++) {
            if (FORBIDDEN_NAME_CHARS.indexOf(name.charAt(i)) >= 0)
                return true;
        }
        return false;
    }

    /**
     * Ends the session locally (there is no server call): the cookie is dropped, the services stop,
     * local data is wiped if key_delete_data_after_logout or high security asks for it, and the
     * login screen starts a new task.
     */
    public static void logout(Activity activity) {
        AppPref.get(activity).saveIDGardCookieDTO(null);
        isOfflineAuthorized = false;
        activity.stopService(new Intent(activity, FileUploaderService.class));
        activity.stopService(new Intent(activity, OfflineFileUploaderService.class));
        activity.stopService(new Intent(activity, SessionService.class));
        if (AppDefaults.high_security || AppPref.getDefaultSP(activity)
                .getBoolean(activity.getString(R.string.key_delete_data_after_logout), false)) {
            FileHandler.getInstance().deleteAllFiles(activity);
            FileHandler.getInstance().deleteTempFiles(activity);
            BoxDataManager.getInstance(activity).clearAllData();
            UploadFileDataManager.getInstance(activity).clearAllData();
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Deletes the file of the data managers' SecurePreferences store (app_name); AppData stays.
     */
    public static void deleteXML(Context context) {
        new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"),
                context.getString(R.string.app_name) + ".xml").delete();
    }
}
