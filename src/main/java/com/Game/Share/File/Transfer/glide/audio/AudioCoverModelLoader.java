package com.Game.Share.File.Transfer.glide.audio;

import android.media.MediaMetadataRetriever;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Loads the picture embedded in an audio file (ID3 APIC and the like) through
 * MediaMetadataRetriever; Glide decodes the image bytes. A file without one fails the load, so
 * the request's placeholder or error image stays.
 */
public class AudioCoverModelLoader implements ModelLoader<AudioCoverModel, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull AudioCoverModel model, int width, int height, @NonNull Options options) {
        return new LoadData<>(new ObjectKey(model), new AudioCoverFetcher(model.getPath()));
    }

    @Override
    public boolean handles(@NonNull AudioCoverModel model) {
        return model.getPath() != null;
    }

    static class AudioCoverFetcher implements DataFetcher<InputStream> {
        private final String path;

        AudioCoverFetcher(String path) {
            this.path = path;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            byte[] picture = null;
            try {
                retriever.setDataSource(path);
                picture = retriever.getEmbeddedPicture();
            } catch (Exception e) {
                callback.onLoadFailed(e);
                return;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            if (picture == null) {
                callback.onLoadFailed(new FileNotFoundException("no cover art: " + path));
            } else {
                callback.onDataReady(new ByteArrayInputStream(picture));
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }

    public static class Factory implements ModelLoaderFactory<AudioCoverModel, InputStream> {
        @NonNull
        @Override
        public ModelLoader<AudioCoverModel, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new AudioCoverModelLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
