package com.Game.Share.File.Transfer.glide;

import androidx.annotation.NonNull;

/**
 * Glide model for the icon of the APK file at path (for an installed app's folder, its
 * base.apk); ApkIconModelLoader reads the icon from the archive.
 */
public class ApkIconModel {
    private final String path;

    public ApkIconModel(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApkIconModel)) return false;
        ApkIconModel other = (ApkIconModel) o;
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    /**
     * Glide's cache key is built from this text.
     */
    @NonNull
    @Override
    public String toString() {
        return "ApkIconModel{" + path + "}";
    }
}
