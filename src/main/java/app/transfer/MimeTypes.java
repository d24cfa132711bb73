package app.transfer;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

public class MimeTypes {

    private final static String[][] mimeTable = {
            {"txt", "text/plain"},
            {"html", "text/html"},
            {"pdf", "application/pdf"},
            {"doc", "application/msword"},
            {"apk", "application/vnd.android.package-archive"},
            {"jar", "application/java-archive"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"tar", "application/x-tar"},
            {"xls", "application/vnd.ms-excel"},
            {"zip", "application/zip"}
    };

    /**
     * Matching ignores case, so "PDF" yields application/pdf; an empty or unlisted extension gives
     * null.
     */
    private static String findMimeInTable(String ext) {
        if (TextUtils.isEmpty(ext)) return null;

        for (String[] entry : mimeTable) {
            if (entry[0].equalsIgnoreCase(ext)) {
                return entry[1];
            }
        }
        return null;
    }

    public static String getMimeType(String path) {
        if (TextUtils.isEmpty(path)) return "*/*";
        if (FileTypeUtil.isVideo(path)) return "video/*";
        if (FileTypeUtil.isAudio(path)) return "audio/*";
        if (FileTypeUtil.isImage(path)) return "image/*";
        String ext = SizeFormatter.getExtension(path);
        String mime = MimeTypes.findMimeInTable(ext);
        if (mime != null) return mime;
        // Reached only for extensions missing from the table, so the table's entries take priority
        // over the platform map.
        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "*/*";
    }
}
