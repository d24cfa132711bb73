/*
 * Binds a mixed list in which FileInfo2 entries get a thumbnail, name, size and open control, and
 * any other object gets a separate layout of view type 1. The thumbnail is chosen in this order:
 * directory, image, video, audio, non-APK file, and then APK. Glide loads start only while the
 * fragment is active. The open control sends a missing file to a toast. A directory with
 * extra1Flag goes to openApks with all its children, and any other directory opens
 * OpenDirActivity. An APK goes to openApk, and any other file goes to FileOpener.
 */
package com.Game.Share.File.Transfer.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.Game.Share.File.Transfer.OpenDirActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.fragment.CompleteFragment;
import com.Game.Share.File.Transfer.glide.ApkIconModel;
import com.Game.Share.File.Transfer.glide.audio.AudioCoverModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;

import app.transfer.FileOpener;
import app.transfer.FileTypeUtil;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;

public class CompleteFileAdapter extends BaseRecyclerAdapter<Object> {
    /**
     * Supplies the Glide lifecycle, strings, activity launches and the transfer helper for each
     * bind and click.
     */
    CompleteFragment fragment;

    public CompleteFileAdapter(CompleteFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void bindViewHolder(CommonViewHolder commonViewHolder, int position) {
        Object item = getItem(position);
        if (item instanceof FileInfo2) {
            FileInfo2 fileInfo = (FileInfo2) item;
            ImageView imageView = commonViewHolder.findImageView(R.id.cu);
            // The directory check reads the filesystem on every bind and comes before the
            // extension checks, so a directory is never treated as an image, video or APK.
            if (new File(fileInfo.path).isDirectory()) {
                if (!fileInfo.extra1Flag) {
                    // Clearing cancels any pending Glide load left from an earlier binding of this
                    // recycled view, which could otherwise replace the static icon when it
                    // finished.
                    Glide.with(imageView).clear(imageView);
                    imageView.setImageResource(R.mipmap.ay);
                } else if (this.fragment.isFragmentActive()) {
                    // a split APK directory shows the icon of its base.apk
                    Glide.with(this.fragment).load(new ApkIconModel(fileInfo.path + "/base.apk")).apply(new RequestOptions().placeholder(R.mipmap.ap).error(R.drawable.e6)).centerCrop().into(commonViewHolder.findImageView(R.id.cu));
                }
            } else if (FileTypeUtil.isImage(fileInfo.path)) {
                // If the fragment is not active, no load starts and the view keeps whatever image
                // it showed before.
                if (this.fragment.isFragmentActive()) {
                    Glide.with(this.fragment)
                            .load(Uri.fromFile(new File(fileInfo.path)))
                            .apply(new RequestOptions().placeholder(R.mipmap.am))
                            .centerCrop().into(imageView);
                }
            } else if (FileTypeUtil.isVideo(fileInfo.path)) {
                if (this.fragment.isFragmentActive()) {
                    // The video is loaded from its plain path string, with a drawable placeholder
                    // while it decodes.
                    Glide.with(this.fragment).load(fileInfo.path)
                            .apply(new RequestOptions().placeholder(R.drawable.e6))
                            .centerCrop().into(imageView);
                }
            } else if (FileTypeUtil.isAudio(fileInfo.path)) {
                if (this.fragment.isFragmentActive()) {
                    Glide.with(this.fragment).load(new AudioCoverModel(fileInfo.path))
                            .apply(new RequestOptions().placeholder(R.mipmap.b8))
                            .centerCrop().into(imageView);
                }
            } else if (!FileTypeUtil.isApk(fileInfo.path)) {
                // The view is cleared for the same reason as the directory icon: a stale load must
                // not overwrite the generic icon.
                Glide.with(imageView).clear(imageView);
                imageView.setImageResource(R.mipmap.ax);

            } else if (this.fragment.isFragmentActive()) {
                // Reached only for APK files while the fragment is active; the path goes through
                // PathUtils.resolve before loading.
                Glide.with(this.fragment).load(PathUtils.resolve(fileInfo.path)).apply(new RequestOptions().placeholder(R.mipmap.ap))
                        .centerCrop().into(commonViewHolder.findImageView(R.id.cu));
            }
            if (fileInfo.hasExtra2) {
                // For example, the name "a.apk" is shown as "a.apk (…)", with the string d4 inside
                // the parentheses.
                commonViewHolder.findTextView(R.id.oi).setText(fileInfo.name + String.format(" (%s)", this.fragment.getString(R.string.d4)));
            } else {
                commonViewHolder.findTextView(R.id.oi).setText(fileInfo.name);
            }
            commonViewHolder.findTextView(R.id.mi).setText(SizeFormatter.format(fileInfo.size));
            View openView = commonViewHolder.findView(R.id.im);
            // State 1 hides the open control, and the view dw is shown exactly then, so the two
            // are never visible together.
            openView.setVisibility(fileInfo.state == 1 ? View.GONE : View.VISIBLE);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The file is checked again at click time because it may have been deleted
                    // after the row was bound.
                    File file = new File(fileInfo.path);
                    if (!file.exists()) {
                        Toast.makeText(CompleteFileAdapter.this.fragment.getActivity(), CompleteFileAdapter.this.fragment.getString(R.string.cy), Toast.LENGTH_SHORT).show();
                    } else if (file.isDirectory()) {
                        if (fileInfo.extra1Flag) {
                            ArrayList<String> paths = new ArrayList<>();
                            // listFiles returns null on an I/O error, in which case the click does
                            // nothing and shows no message.
                            File[] children = file.listFiles();
                            if (children != null) {
                                int length = children.length;
                                for (int i = 0; i < length; i++) {
                                    paths.add(children[i].getAbsolutePath());
                                }
                                // Every child path is passed, unfiltered by type.
                                CompleteFileAdapter.this.fragment.getTransferHelper().openApks(paths);
                            }
                        } else {
                            CompleteFileAdapter.this.fragment.startActivity(new Intent(CompleteFileAdapter.this.fragment.getActivity(),
                                    OpenDirActivity.class).putExtra("path", file.getAbsolutePath()));
                        }
                    } else if (FileTypeUtil.isApk(file.getAbsolutePath())) {
                        CompleteFileAdapter.this.fragment.getTransferHelper().openApk(file.getAbsolutePath());
                    } else {
                        FileOpener.openFile(view.getContext(), file);
                    }
                }
            };
            // A fresh listener is set on each bind, replacing the one from the row's previous item
            // so clicks act on this position's fileInfo.
            openView.setOnClickListener(clickListener);
            commonViewHolder.findView(R.id.dw).setVisibility(fileInfo.state == 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 rows hold non-FileInfo2 items, which bindViewHolder leaves untouched.
        if (viewType == 1) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fq, parent, false));
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dd, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof FileInfo2 ? super.getItemViewType(position) : 1;
    }
}
