package app.transfer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Media type of a path by its extension, with the codes the engine uses to pick the receive
 * folder: 1 video, 2 audio, 3 image, 4 app, 5 document, 0 any other file.
 */
public class MediaTypeUtils {
    private static final Set<String> VIDEO = new HashSet<>(Arrays.asList("mp4", "3gp", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v", "ts", "mpg", "mpeg", "rmvb", "rm"));
    private static final Set<String> AUDIO = new HashSet<>(Arrays.asList("mp3", "wav", "aac", "m4a", "ogg", "flac", "amr", "wma", "mid", "midi", "opus"));
    private static final Set<String> IMAGE = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif"));
    private static final Set<String> APP = new HashSet<>(Arrays.asList("apk", "xapk", "apks"));
    private static final Set<String> DOCUMENT = new HashSet<>(Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "csv", "epub", "html", "htm", "xml", "json"));

    public static int getMediaType(String path) {
        String ext = SizeFormatter.getExtension(path);
        if (ext == null) return 0;
        ext = ext.toLowerCase(Locale.US);
        if (VIDEO.contains(ext)) return 1;
        if (AUDIO.contains(ext)) return 2;
        if (IMAGE.contains(ext)) return 3;
        if (APP.contains(ext)) return 4;
        if (DOCUMENT.contains(ext)) return 5;
        return 0;
    }
}
