package de.zalritro.idgard.dto;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * This enum defines all known file extensions
 */
public enum FileExtensions {

    // Documents
    ODT("odt"), ODS("ods"), ODP("odp"),
    PDF("pdf"),
    DOC("doc"), DOCX("docx"),
    PPT("ppt"), PPTX("pptx"),
    XLS("xls"), XLSX("xlsx"),
    ACC("acc"),
    AI("ai"),
    AIFF("aiff"),
    AVI("avi"),
    BMP("bmp"),
    C("c"),
    CPP("cpp"),
    CSS("css"),
    DAT("dat"),
    DMG("dmg"),
    DOTX("dotx"),
    DWG("dwg"),
    DXF("dxf"),
    EPS("eps"),
    EXE("exe"),
    FLV("flv"),
    GIF("gif"),
    H("h"),
    HPP("hpp"),
    HTML("html"),
    ICS("ics"),
    ISO("iso"),
    JAVA("java"),
    JPEG("jpeg"),
    JPG("jpg"),
    JS("js"),
    KEY("key"),
    MID("mid"),
    MP3("mp3"),
    MP4("mp4"),
    MPG("mpg"),
    ODF("odf"),
    OTP("otp"),
    OTS("ots"),
    OTT("ott"),
    PHP("php"),
    PNG("png"),
    PSD("psd"),
    PY("py"),
    QT("qt"),
    RAR("rar"),
    RB("rb"),
    RTF("rtf"),
    SQL("sql"),
    TGA("tga"),
    TGZ("tgz"),
    TIFF("tiff"),
    TXT("txt"),
    WAV("wav"),
    XML("xml"),
    YAML("yaml"),
    ZIP("zip");

    /**
     * Lower-case extension without the leading dot, e.g. "pdf".
     */
    private String fileExt;

    FileExtensions(String fileExt) {
        this.fileExt = fileExt;
    }


    public String getExtension() {
        return this.fileExt;
    }

    /**
     * This method extracts the file extension from the given filename. If the extension can't
     * be extracted, or the filename does not contain any dot, an empty string is returned.
     *
     * @param fileName the filename of the file for which you want to query the extension
     * @return a String containing the extension of the file or an empty String
     */
    public static String getFileExtensionFromFileName(String fileName) {
        // Examples: "a.tar.gz" gives "gz", "notes." gives "", ".bashrc" gives "bashrc". Case is
        // kept, so "A.PDF" gives "PDF". A null fileName throws NullPointerException.
        String extension = "";
        if (fileName.contains(".")) {
            try {
                extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return extension;
    }

    /**
     * This method extracts the file name and its file extension from the given uri.
     * Falls back to the last path segment if the content resolver returns no cursor.
     *
     * @param context application context
     * @param uri     the uri to query
     * @return a String containing the file name (and it's extension) of the given uri
     */
    public static String getDisplayFileName(Context context, Uri uri) {
        // A null cursor means the resolver gave no answer, so the name is taken from the uri's
        // path instead.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            return getDisplayFileNameFromCursor(cursor);
        } else {
            return getDisplayFileNameFromUri(uri);
        }
    }

    private static String getDisplayFileNameFromCursor(Cursor cursor) {
        // Only the first row's display name is read.
        cursor.moveToFirst();
        String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        cursor.close();
        return displayName;
    }

    private static String getDisplayFileNameFromUri(Uri uri) {
        String uriPath = uri.getLastPathSegment();
        // Keeps the text after the last "/", e.g. segment "primary:Download/a.pdf" yields "a.pdf";
        // with no "/" the whole segment is returned.
        return uriPath.substring(uriPath.lastIndexOf("/") + 1);
    }
}
