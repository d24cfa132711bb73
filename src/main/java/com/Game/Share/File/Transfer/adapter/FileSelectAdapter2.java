/*
 * Lists files with their name, a type label, size and thumbnail, and lets each row delete its file
 * after confirmation. The thumbnail source depends on the file type: video and image paths go to
 * Glide directly, audio goes through AudioCoverModel, and APKs go through PathUtils.getThumbnail.
 * Other files get a fixed icon, and missing paths or directories get a different one. Glide
 * requests, non-English labels and the dialog all need the StorageFullPanel's activity, so rows
 * bound while it is absent get no thumbnail request for typed files. A successful delete removes
 * the item and calls updateState on the panel.
 */
package com.Game.Share.File.Transfer.adapter;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.glide.audio.AudioCoverModel;
import com.Game.Share.File.Transfer.view.StorageFullPanel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.Locale;

import app.transfer.FileTypeUtil;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;

public class FileSelectAdapter2 extends BaseRecyclerAdapter<FileItem> {
    String TAG = "_File_Select_adapter_";
    /**
     * Supplies the activity for Glide, string resources and the delete dialog, and receives
     * updateState after a deletion.
     */
    public StorageFullPanel listener;
    public FileSelectAdapter2(StorageFullPanel listener) {
        this.listener = listener;
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
        final FileItem item = getItem(position);
        holder.findTextView(R.id.oi).setText(item.getName());
        holder.findTextView(R.id.ew).setText(getTypeLabel(item.getPath()));
        // The size comes from File.length(), which returns 0 for a path that does not exist.
        holder.findTextView(R.id.mi).setText(SizeFormatter.format(new File(item.getPath()).length()));
        ImageView imageView = holder.findImageView(R.id.cu);

        File file = new File(item.getPath());
        // Anything missing or a directory goes to the else branch and shows the ay icon instead of
        // a thumbnail.
        if(file.exists()&&!file.isDirectory()) {
            // Type checks run in the order video, image, audio, apk, and the first match decides
            // the loader.
            if (FileTypeUtil.isVideo(item.getPath())) {
                if (listener.getActivity()!=null) {
                    Log.d(TAG, "mo17827a: file "+ Uri.fromFile(file));
                    Glide.with(listener.getActivity())
                            .load(Uri.fromFile(file))
                            .apply(new RequestOptions().placeholder(R.mipmap.am))
                            .centerCrop()
                            .apply(new RequestOptions().error(R.mipmap.am))
                            .into(imageView);
                }
            } else if (FileTypeUtil.isImage(item.getPath())) {
                if (listener.getActivity()!=null) {
                    Glide.with(listener.getActivity())
                            .load(item.getPath())
                            .apply(new RequestOptions().placeholder(R.drawable.e6))
                            .centerCrop()
                            .into(imageView);
                }
            } else if (FileTypeUtil.isAudio(item.getPath())) {
                if (listener.getActivity()!=null) {
                    Glide.with(listener.getActivity())
                            .load(new AudioCoverModel(item.getPath()))
                            .apply(new RequestOptions().placeholder(R.mipmap.b8))
                            .centerCrop()
                            .into(imageView);
                }
            } else if (FileTypeUtil.isApk(item.getPath())) {
                if (listener.getActivity()!=null) {
                    Log.d(TAG, "mo17827a: var "+item.getPath());
                    Glide.with(listener.getActivity())
                            .load(PathUtils.getThumbnail(item.getPath()))
                            .apply(new RequestOptions().error(R.mipmap.ap))
                            .centerCrop()
                            .into(holder.findImageView(R.id.cu));
                }
            } else {
                // The pending Glide request is cleared first so a load started for a recycled row
                // cannot overwrite the fixed icon set next.
                Glide.with(imageView).clear(imageView);
                imageView.setImageResource(R.mipmap.ax);
            }
        }else{
            Glide.with(imageView).clear(imageView);
            imageView.setImageResource(R.mipmap.ay);
        }

        // The listener captures this bind's item, so it is set again on every bind to follow view
        // recycling.
        holder.findView(R.id.dd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(item);
            }
        });
    }

    /**
     * Returns a fixed English word when the default language is en. Otherwise it returns the
     * type's string resource read from the panel's activity, or an empty string when there is no
     * activity. Types are checked as apk, video, audio, image, then a generic file label.
     */
    private String getTypeLabel(String path) {
        int labelRes;
        if (FileTypeUtil.isApk(path)) {
            if (isEnglish()) {
                return "App";
            }
            if (this.listener.getActivity() != null) {
                labelRes = R.string.ar;
            } else {
                return "";
            }
        } else if (FileTypeUtil.isVideo(path)) {
            if (isEnglish()) {
                return "Video";
            }
            if (this.listener.getActivity() != null) {
                labelRes = R.string.j6;
            } else {
                return "";
            }
        } else if (FileTypeUtil.isAudio(path)) {
            if (isEnglish()) {
                return "Song";
            }
            if (this.listener.getActivity() != null) {
                labelRes = R.string.id;
            } else {
                return "";
            }
        } else if (FileTypeUtil.isImage(path)) {
            if (isEnglish()) {
                return "Photo";
            }
            if (this.listener.getActivity() != null) {
                labelRes = R.string.ge;
            } else {
                return "";
            }
        } else if (isEnglish()) {
            return "File";
        } else {
            if (this.listener.getActivity() != null) {
                labelRes = R.string.cz;
            } else {
                return "";
            }
        }
        return this.listener.getActivity().getString(labelRes);
    }

    private boolean isEnglish() {
        String language = Locale.getDefault().getLanguage();
        // Only the language code is compared, so regional variants such as en-GB also count as
        // English.
        return language != null && language.equals(new Locale("en").getLanguage());
    }

    public void showDeleteDialog(final FileItem item) {
        // Without an activity no dialog is shown. The negative button has no listener, so it only
        // dismisses.
        if (listener.getActivity()!=null) {
            new AlertDialog.Builder(this.listener.getActivity()).setTitle(R.string.cd).setMessage(R.string.cb).setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list, adapter and panel change only when deleteFile reports success. On
                    // failure the row stays as it is.
                    if (SizeFormatter.deleteFile(new File(item.getPath()))) {
                        // The path is passed to the media scanner so the media store can update
                        // its entry for the removed file.
                        MediaScannerConnection.scanFile(App.getContext(), new String[]{item.getPath()}, null, null);
                        getItems2().remove(item);
                        notifyDataSetChanged();
                        listener.updateState();
                    }
                }
            }).setNegativeButton(R.string.b2, null).show();
        }
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ck, parent, false));
    }
}
