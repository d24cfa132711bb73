package com.Game.Share.File.Transfer.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.Game.Share.File.Transfer.glide.audio.AudioCoverModel;
import com.Game.Share.File.Transfer.glide.audio.AudioCoverModelLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import java.io.InputStream;

/**
 * Registers the app's Glide models (no annotation processing, so no generated AppGlideModule):
 * App.onCreate calls register once, after which Glide.with(...).load(new ApkIconModel(path)) and
 * load(new AudioCoverModel(path)) work.
 */
public final class GlideModels {
    private GlideModels() {
    }

    public static void register(Context context) {
        Registry registry = Glide.get(context).getRegistry();
        registry.prepend(ApkIconModel.class, Bitmap.class, new ApkIconModelLoader.Factory(context));
        registry.prepend(AudioCoverModel.class, InputStream.class, new AudioCoverModelLoader.Factory());
    }
}
