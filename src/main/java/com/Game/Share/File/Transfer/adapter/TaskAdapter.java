package com.Game.Share.File.Transfer.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.SizeFormatter;
import app.transfer.FileTypeUtil;

/**
 * Lists transfer items. A row's delete button removes its item from TaskManager.
 */
public class TaskAdapter extends BaseRecyclerAdapter<TransferItem> {
    private Context context;

    public TaskAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
        final TransferItem item = getItem(position);
        final File file = new File(item.getId());
        // A FileItem that is an app's data folder (FileSelectDialog sets info.fileInfo) shows the
        // app's name followed by the R.string.d4 text in parentheses; other items show their name.
        if (item instanceof FileItem && ((FileItem) item).info != null && ((FileItem) item).info.fileInfo != null) {
            TransferItem parent = ((FileItem) item).info.fileInfo;
            holder.findTextView(R.id.i9).setText(parent.getName() + String.format(" (%s)", context.getString(R.string.d4)));
        } else {
            holder.findTextView(R.id.i9).setText(item.getName());
        }
        TextView sizeView = holder.findTextView(R.id.mi);
        sizeView.setTag(null);
        TextView itemsView = holder.findTextView(R.id.ct);
        if (!(item instanceof FolderItem)) {
            itemsView.setText("");
            if (file.isFile()) {
                sizeView.setText(SizeFormatter.format(item.getSize()));
            } else {
                setSizeAsync(position, file, sizeView);
            }
        } else {
            FolderItem folder = (FolderItem) item;
            // Type 7 folders get their size measured on a background thread; others use
            // their stored size.
            if (folder.getType() == 7) {
                setSizeAsync(position, file, sizeView);
            } else {
                sizeView.setText(SizeFormatter.format(item.getSize()));
            }
            // Shows the child count, for example "(12)" for twelve children, or nothing
            // when children is null.
            itemsView.setText(folder.children != null ? "(" + folder.children.size() + ")" : "");
        }
        holder.findView(R.id.dd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener is set on every bind because holders are recycled and it
                // must capture this row's item. The row's delete button takes it out of the list.
                TaskManager.getInstance().remove(item);
                // The sheet lists a copy of TaskManager's items, so the row leaves it here too.
                getItems2().remove(item);
                notifyDataSetChanged();
            }
        });
        ImageView icon = holder.findImageView(R.id.cu);
        if (!file.isFile()) {
            Glide.with(icon).clear(icon);
            icon.setImageResource(R.mipmap.ay);
        } else if (FileTypeUtil.isImage(file.getAbsolutePath())) {
            Glide.with(context).load(Uri.fromFile(file)).apply(new RequestOptions().placeholder(R.mipmap.am)).centerCrop().into(icon);
        } else if (FileTypeUtil.isVideo(file.getAbsolutePath())) {
            Glide.with(context).load(file).apply(new RequestOptions().placeholder(R.drawable.e6)).centerCrop().into(icon);
        } else if (FileTypeUtil.isAudio(file.getAbsolutePath())) {
            Glide.with(context).load(file.getAbsolutePath()).apply(new RequestOptions().placeholder(R.mipmap.b8)).centerCrop().into(icon);
        } else if (FileTypeUtil.isDocument(file.getAbsolutePath())) {
            Glide.with(context).load(file.getAbsolutePath()).apply(new RequestOptions().placeholder(R.mipmap.ap)).centerCrop().into(icon);
        } else {
            Glide.with(icon).clear(icon);
            icon.setImageResource(R.mipmap.ax);
        }
    }

    // Computes the size off the main thread; the tag keeps a recycled view from showing a stale size
    private void setSizeAsync(final int index, final File file, final TextView textView) {
        textView.setTag(index);
        textView.setText("");
        App.getInstance().runInBackground(new Runnable() {
            public void run() {
                // Measuring a folder can be slow, so it runs on the background thread.
                final long size = SizeFormatter.getFolderSize(file.getAbsolutePath());
                // Views may only be changed on the main thread, so the result is posted back
                // there.
                App.getInstance().runOnMainThread(new Runnable() {
                    public void run() {
                        // The boxed index is compared with the tag. If the view was retagged for
                        // another position, the result is dropped.
                        if (Integer.valueOf(index).equals(textView.getTag())) {
                            textView.setText(SizeFormatter.format(size));
                        }
                    }
                });
            }
        });
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.f9, parent, false));
    }
}
