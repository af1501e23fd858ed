/*
 * Formats values for display: it turns a byte count given as a string into a size with units, and
 * maps a file name's extension to a MIME type or an upper-cased extension.
 */
package de.zalritro.idgard.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class FileFormatter {
    /**
     * Throws NumberFormatException for non-numeric text and NullPointerException for null, from
     * Double.parseDouble. Examples: "500" gives "500 bytes", "1536" gives "1.5 KB" and "1048576"
     * gives "1.0 MB".
     */
    public static String formatFileSize(String size) {
        String hrSize = null;

        String[] units = new String[] { "bytes", "KB", "MB",
                "GB" };
        double fileSize = Double.parseDouble(size);
        final int UNIT_LIMIT = 1024;

        if (fileSize < UNIT_LIMIT) {
            hrSize = String.format("%s %s", (long) fileSize, units[0]);
        } else {
            int u = 0;
            // Divides by 1024 until the value drops below 1024 or GB is reached, so larger sizes
            // stay in GB, for example "2048.0 GB".
            while (fileSize >= UNIT_LIMIT && u + 1 < units.length) {
                fileSize /= UNIT_LIMIT;
                ++u;
            }

            // Math.round(x*100)/100 keeps at most two decimals, for example 1.23456 becomes 1.23.
            // The double is printed through %s, so whole values show ".0".
            hrSize = String.format("%s %s", (double) Math.round(fileSize * 100) / 100, units[u]);
        }

        return hrSize;
    }

    /**
     * Returns the MIME type when Android's MimeTypeMap knows the extension, otherwise the
     * extension upper-cased. For example "data.xyz" gives "XYZ" if xyz is not mapped.
     */
    public static String getFileExtension(String name) {
        String fileType = "";
        try {
            int i = name.lastIndexOf(".");
            // A name with no dot, or whose only dot is the first character (such as ".profile"),
            // has no extension and yields "".
            if (i < 1) {
                return fileType;
            }

            fileType = name.substring(i + 1);
            String result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
            if (result != null) {
                fileType = result;
            } else {
                fileType = fileType.toUpperCase(Locale.UK);
            }

        } catch (Exception e) {
            // Covers a null name as well: the NullPointerException is printed and "" is returned.
            e.printStackTrace();
        }
        return fileType;
    }
}
