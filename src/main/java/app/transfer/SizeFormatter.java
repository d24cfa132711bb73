package app.transfer;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File-size formatting and the small file helpers (callers also named it FileUtils,
 * FileSizeFormatter).
 */
public class SizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** Size in the largest unit below 1024, e.g. "1.5 MB". */
    public static String format(long size) {
        if (size <= 0) return "0 B";
        int unit = 0;
        double value = size;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#.##").format(value) + " " + UNITS[unit];
    }

    /** A media duration in milliseconds as "m:ss", or "h:mm:ss" from an hour up. */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** Exact byte count with grouping, e.g. "1,572,864 B". */
    public static String formatSizeDetail(long size) {
        return String.format(Locale.US, "%,d B", size);
    }

    /** Deletes a file, or a folder with all it holds. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) return false;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /** Extension without the dot, or null when the name has none. */
    public static String getExtension(String path) {
        if (path == null) return null;
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) return null;
        return name.substring(dot + 1);
    }

    /** The name or path without its extension. */
    public static String removeExtension(String path) {
        if (path == null) return null;
        int dot = path.lastIndexOf('.');
        int sep = path.lastIndexOf('/');
        if (dot <= sep + 1) return path;
        return path.substring(0, dot);
    }

    /** Bytes of a file, or of every file under a folder. */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    public static long getFolderSize(String path) {
        return path == null ? 0 : getFolderSize(new File(path));
    }

    /** Every folder and file under a folder, depth first, parents before children. */
    public static List<String> listChildPaths(String path) {
        List<String> list = new ArrayList<>();
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                list.add(child.getAbsolutePath());
                if (child.isDirectory()) {
                    list.addAll(listChildPaths(child.getAbsolutePath()));
                }
            }
        }
        return list;
    }



    /** True when the path or one of its folders starts with a dot. */
    public static boolean isHidden(String path) {
        return path != null && (path.contains("/.") || path.startsWith("."));
    }
}
