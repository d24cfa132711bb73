package com.Game.Share.File.Transfer.glide.audio;

import androidx.annotation.NonNull;

/**
 * Glide model for the cover art embedded in the audio file at path; AudioCoverModelLoader reads
 * it.
 */
public class AudioCoverModel {
    private final String path;

    public AudioCoverModel(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioCoverModel)) return false;
        AudioCoverModel other = (AudioCoverModel) o;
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
        return "AudioCoverModel{" + path + "}";
    }
}
