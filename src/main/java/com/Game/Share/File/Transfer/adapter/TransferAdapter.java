/*
 * Binds a mixed transfer list (ad slots, directory summaries, file groups, tasks and attachments)
 * into RecyclerView rows and wires their buttons to the owning ReceiveActivity and the task
 * service. Each item's getViewType picks the layout in onCreateViewHolder, and
 * bindViewHolderWithPayloads sends the item to bindTask or bindAttachment by its class. Both
 * binders refresh the progress bar and byte counter first. They then lay out the row's views from
 * the numeric state and attach click handlers. Those handlers change the state locally, notify the
 * adapter so the row rebinds, and then call the activity or start GameSyncService to do the
 * transfer work.
 */
package com.Game.Share.File.Transfer.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Game.Share.File.Transfer.OpenDirActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ReceiveActivity;
import com.Game.Share.File.Transfer.bean.AdItem;
import com.Game.Share.File.Transfer.bean.AttachmentHeaderItem;
import com.Game.Share.File.Transfer.bean.AttachmentFileItem;
import com.Game.Share.File.Transfer.bean.AttachmentFileItem2;
import com.Game.Share.File.Transfer.bean.AttachmentHeaderItem2;
import com.Game.Share.File.Transfer.bean.TaskFileItem;
import com.Game.Share.File.Transfer.bean.ApkItem;
import com.Game.Share.File.Transfer.bean.FileGroupItem;
import com.Game.Share.File.Transfer.bean.DirSummaryItem;
import com.Game.Share.File.Transfer.bean.ListItem;
import com.Game.Share.File.Transfer.glide.ApkIconModel;
import com.Game.Share.File.Transfer.glide.audio.AudioCoverModel;
import com.Game.Share.File.Transfer.ad.AdHelper;
import com.Game.Share.File.Transfer.server.GameSyncService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.transfer.Analytics;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;
import app.transfer.FileOpener;
import app.transfer.FileTypeUtil;
import app.transfer.ServiceStarter;

import xyz.alsanex.sharesdk.task.Attachment;
import xyz.alsanex.sharesdk.task.TaskTracker;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.Task;

/**
 * Holds no list of its own; items come from BaseRecyclerAdapter through getItem, so the row types
 * below depend on what the activity puts in the list.
 */
public class TransferAdapter extends BaseRecyclerAdapter<ListItem> {
    /**
     * Used for string lookups, as the Glide request owner, and as the target of cancel, resend and
     * QR-dialog calls from click handlers.
     */
    public ReceiveActivity activity;
    /**
     * Ad view that AdHelper.bindAd places into the AdItem row's container; the owner assigns it
     * before such a row binds.
     */
    public View adView;

    public TransferAdapter(ReceiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps view types 0, 2, 3 and 5 to 9 to their own layouts; any other value, including 1
        // and 4, falls back to the default layout.
        int layout;
        switch (viewType) {
            case 0:
                layout = R.layout.d7;
                break;
            case 2:
                layout = R.layout.d8;
                break;
            case 3:
                layout = R.layout.d_;
                break;
            case 5:
                layout = R.layout.dc;
                break;
            case 6:
                layout = R.layout.ct;
                break;
            case 7:
                layout = R.layout.cs;
                break;
            case 8:
                layout = R.layout.cr;
                break;
            case 9:
                layout = R.layout.cq;
                break;
            default:
                layout = R.layout.db;
                break;
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the item itself, so onCreateViewHolder and the item classes
        // must agree on the same numbers.
        return getItem(position).getViewType();
    }

    @Override
    public void bindViewHolder(final CommonViewHolder holder, final int position) {

    }

    @Override
    public void bindViewHolderWithPayloads(final CommonViewHolder holder, final int position, List<Object> payloads) {
        // Checks run in order from most specific to the catch-all. Any item that matches none of
        // the earlier classes is cast to AttachmentHeaderItem, so every other ListItem type must
        // be one of the listed classes.
        Object item = getItem(position);
        if (item instanceof AdItem) {
            ViewGroup group = (ViewGroup) holder.findView(R.id.a4);
            AdHelper.bindAd(group, adView);
            return;

        } else if (item instanceof DirSummaryItem) {
            final DirSummaryItem summary = (DirSummaryItem) item;
            // Header text fills string a with the file count and the formatted total size.
            holder.findTextView(R.id.ge).setText(activity.getString(R.string.a, summary.count, SizeFormatter.format(summary.totalSize)));
            // The resume button shows only while the group has a task in state -2. Its listener is
            // set to null otherwise, so a recycled row cannot keep a stale click target.
            boolean showBtn = hasPausedTask(summary);
            holder.findView(R.id.kg).setVisibility(showBtn ? View.VISIBLE : View.GONE);
            holder.findView(R.id.kg).setOnClickListener(showBtn ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resumeGroup(summary.groupId);
                }
            } : null);

        } else if (item instanceof FileGroupItem) {
            FileGroupItem groupItem = (FileGroupItem) item;
            holder.findTextView(R.id.ge).setText(activity.getString(R.string.a, groupItem.count, SizeFormatter.format(groupItem.totalSize)));
        } else if (item instanceof TaskFileItem) {
            bindTask(((TaskFileItem) item).task, holder, position, payloads);
        } else if (item instanceof ApkItem) {
            bindTask(((ApkItem) item).task, holder, position, payloads);
        } else if (item instanceof AttachmentFileItem) {
            bindAttachment(((AttachmentFileItem) item).attachment, holder, position, payloads);
        } else if (item instanceof AttachmentHeaderItem2) {
            bindAttachment(((AttachmentHeaderItem2) item).attachment, holder, position, payloads);
        } else if (item instanceof AttachmentFileItem2) {
            bindAttachment(((AttachmentFileItem2) item).attachment, holder, position, payloads);
        } else {
            bindAttachment(((AttachmentHeaderItem) item).attachment, holder, position, payloads);
        }
    }

    public void startTask(Task task) {
        // State 3 is set before the service starts, so a rebind right after shows the queued
        // layout (queue text iq in bindAttachment) rather than the old state. The service receives
        // only the task id and looks the task up itself.
        task.setState(3);
        Intent intent = new Intent(activity, GameSyncService.class)
                .putExtra("task_id", task.getTaskId());
        new ServiceStarter().startService(activity, intent);
    }

    private void bindAttachment(final Attachment attachment, CommonViewHolder holder, final int position, List<Object> payloads) {
        ProgressBar progressBar = (ProgressBar) holder.findView(R.id.jc);
        // Sizes above 1024 bytes are scaled to KiB so they fit the bar's int range, and progress
        // is scaled the same way to keep the ratio. For example, a total of 5,000,000 and
        // 2,500,000 downloaded give max 4882 and progress 2441, while a total of 800 stays in
        // bytes.
        progressBar.setMax((int) (attachment.getTotalSize() > 1024 ? attachment.getTotalSize() / 1024 : attachment.getTotalSize()));
        progressBar.setProgress((int) (attachment.getTotalSize() > 1024 ? attachment.getDownloaded() / 1024 : attachment.getDownloaded()));
        holder.findTextView(R.id.mi).setText(SizeFormatter.format(attachment.getDownloaded()) + "/" + SizeFormatter.format(attachment.getTotalSize()));
        // A progress-only update of an unfinished transfer refreshes nothing else
        if ((attachment.getDownloaded() < attachment.getTotalSize()) && payloads != null && !payloads.isEmpty()) {
            // Once downloaded reaches the total, a payload update no longer returns here, so the
            // last tick also rebinds the state views and the title.
            return;
        }
        final TextView progressStatus = (TextView) holder.findView(R.id.bz);
        final View cancel = holder.findView(R.id.bx);
        // The local state changes to -1 and the row rebinds before the cancel command goes out, so
        // the row switches to the progressStatus layout at once. The command is "cancel:" followed
        // by the task id.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("Click_Transfer", "TransferClick_Cancel");
                //提前结束
                attachment.setState(-1);
                notifyItemChanged(position);
                activity.sendCommand("cancel:" + attachment.getTaskId());
            }
        });

        final ImageView icon = (ImageView) holder.findView(R.id.dw);
        final TextView status = (TextView) holder.findView(R.id.im);

        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In hotspot mode the QR dialog is shown instead, and the attachment state is left
                // as it was.
                if (activity.hotspotMode) {
                    activity.showQrDialog();
                    return;
                }
                activity.resendSingleTask(attachment);
                attachment.setState(1);
                notifyDataSetChanged();
            }
        });
        final View mask = holder.findView(R.id.kg);
        // The mask is visible only in state 5, so this restart handler can only be clicked from
        // that layout.
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartAttachment(attachment, position, v);
            }
        });

        View animContainer = holder.findView(R.id.ed);

        final View queueContainer = holder.findView(R.id.np);
        final ImageView queueImage = (ImageView) holder.findView(R.id.nn);
        final TextView queueText = holder.findTextView(R.id.nq);
        final View queueCount = holder.findView(R.id.no);
        // The mask and the queue views are hidden first, and only states 3, 4 and 5 set them
        // otherwise.
        mask.setVisibility(View.GONE);
        queueContainer.setVisibility(View.GONE);
        queueImage.setVisibility(View.GONE);
        // Each state shows one set of views. States -3 and -1 show progressStatus. State -2 shows
        // status for type 1 and the animation container otherwise. States 1 and 3 to 5 use their
        // own layouts. State 2 shows the done icon for type 1. Any value not listed, such as 0,
        // looks like state 1, with the progress bar and cancel.
        switch (attachment.getState()) {
            case -3:
            case -1:
                progressBar.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                progressStatus.setVisibility(View.VISIBLE);
                queueCount.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                animContainer.setVisibility(View.GONE);
                break;
            case -2:
                progressBar.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                progressStatus.setVisibility(View.GONE);
                queueCount.setVisibility(View.GONE);
                status.setVisibility(attachment.getType() == 1 ? View.VISIBLE : View.GONE);
                cancel.setVisibility(View.GONE);
                animContainer.setVisibility(attachment.getType() != 1 ? View.VISIBLE : View.GONE);
                break;
            case 1:
                progressBar.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                progressStatus.setVisibility(View.GONE);
                queueCount.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
                animContainer.setVisibility(View.GONE);
                break;
            case 2:
                progressBar.setVisibility(View.GONE);
                icon.setVisibility(attachment.getType() == 1 ? View.VISIBLE : View.GONE);
                icon.setImageResource(R.drawable.ce);
                status.setVisibility(View.GONE);
                progressStatus.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                queueCount.setVisibility(View.GONE);
                animContainer.setVisibility(View.GONE);
                break;
            case 3:
                progressBar.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                progressStatus.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                animContainer.setVisibility(View.GONE);
                queueCount.setVisibility(View.VISIBLE);
                queueText.setText(R.string.iq);
                queueContainer.setVisibility(View.VISIBLE);
                queueImage.setVisibility(View.GONE);
                mask.setVisibility(View.GONE);
                break;
            case 4:
                progressBar.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                progressStatus.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                animContainer.setVisibility(View.GONE);
                queueCount.setVisibility(View.VISIBLE);
                queueText.setText(R.string.ir);
                queueContainer.setVisibility(View.GONE);
                queueImage.setImageResource(R.drawable.kd);
                queueImage.setVisibility(View.VISIBLE);
                mask.setVisibility(View.GONE);
                break;
            case 5:
                progressBar.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                progressStatus.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                animContainer.setVisibility(View.GONE);
                queueCount.setVisibility(View.VISIBLE);
                queueText.setText(R.string.io);
                queueContainer.setVisibility(View.GONE);
                queueImage.setImageResource(R.drawable.d2);
                queueImage.setVisibility(View.VISIBLE);
                mask.setVisibility(View.VISIBLE);
                break;
            default:
                progressBar.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                progressStatus.setVisibility(View.GONE);
                animContainer.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
                queueCount.setVisibility(View.GONE);
        }
        ImageView iconImg = holder.findImageView(R.id.ap);
        // Without a task, the pending Glide request is cleared before the placeholder is set, so a
        // request started for an earlier item in this recycled row cannot later replace it.
        if (attachment.getTask() != null) {
            Glide.with(activity)
                    .load(PathUtils.resolve(attachment.getTask().getPath()))
                    .apply(new RequestOptions().placeholder(R.mipmap.ap))
                    .centerCrop()
                    .into(iconImg);
        } else {
            Glide.with(iconImg).clear(iconImg);
            iconImg.setImageResource(R.mipmap.ap);
        }

        // Attachments with a URL show the URL followed by string d4 in parentheses; the rest show
        // their file name.
        if (attachment.getUrl() != null) {
            holder.findTextView(R.id.oi).setText(attachment.getUrl() + String.format(" (%s)", activity.getString(R.string.d4)));
        } else {
            holder.findTextView(R.id.oi).setText(attachment.getFileName());
        }
    }

    public void restartAttachment(Attachment attachment, int position, View v) {
        // An Attachment is passed here as a Task, so restarting moves it to state 3 and starts the
        // service. It then rebinds only this row.
        startTask(attachment);
        notifyItemChanged(position);
    }

    public void resumeGroup(String groupId) {
        // In hotspot mode nothing is resumed; the QR dialog opens instead, as in the single-item
        // resend handlers.
        if (activity.hotspotMode) {
            activity.showQrDialog();
            return;
        }
        TaskGroup group = TaskTracker.getInstance().findGroup(groupId);
        if (group != null) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks != null) {
                // Only tasks in state -2 are moved to state 1 and resent, one at a time. The list
                // refreshes once after the loop, and a missing group or task list changes nothing.
                for (Task task : tasks) {
                    if (task.getState() == -2) {
                        task.setState(1);
                        activity.resendSingleTask(task);
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    private boolean hasPausedTask(final DirSummaryItem summary) {
        // A summary without a group id can never show the resume button.
        if (summary == null || summary.groupId == null) {
            return false;
        }
        TaskGroup group = TaskTracker.getInstance().findGroup(summary.groupId);
        if (group != null) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks != null) {
                for (Task task : tasks) {
                    // Returns on the first task in state -2; an empty or missing task list gives
                    // false.
                    if (task.getState() == -2) {
                        return true;
                    }
                }

            }
        }
        return false;
    }


    private void bindTask(final Task task, CommonViewHolder holder, final int position, List<Object> payloads) {
        ProgressBar progressBar = (ProgressBar) holder.findView(R.id.jc);
        // Uses the same KiB scaling and the same payload early return as bindAttachment.
        progressBar.setMax((int) (task.getTotalSize() > 1024 ? task.getTotalSize() / 1024 : task.getTotalSize()));
        progressBar.setProgress((int) (task.getTotalSize() > 1024 ? task.getDownloaded() / 1024 : task.getDownloaded()));
        holder.findTextView(R.id.mi).setText(SizeFormatter.format(task.getDownloaded()) + "/" + SizeFormatter.format(task.getTotalSize()));
        // A progress-only update of an unfinished transfer refreshes nothing else
        if ((task.getDownloaded() < task.getTotalSize()) && payloads != null && !payloads.isEmpty()) {
            return;
        }
        // The fl overlay shows for tasks of a type other than 1 that are not enabled.
        holder.findView(R.id.fl).setVisibility(task.getType() != 1 && !task.isEnabled() ? View.VISIBLE : View.GONE);
        ImageView iconImage = ((ImageView) holder.findView(R.id.dw));
        final TextView status = (TextView) holder.findView(R.id.im);
        // The File is built at bind time, but exists() is checked on each click, so a file deleted
        // after binding gets the cy toast instead of an open attempt.
        final File file = new File(task.getPath());
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!file.exists()) {
                    Toast.makeText(activity, activity.getString(R.string.cy), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A task in state -2 is resent rather than opened, unless hotspot mode redirects
                // to the QR dialog. Its state becomes 1 only after resendSingleTask is called.
                if (task.getState() == -2) {
                    if (activity.hotspotMode) {
                        activity.showQrDialog();
                        return;
                    }
                    activity.resendSingleTask(task);
                    task.setState(1);
                    notifyDataSetChanged();
                } else {
                    // A regular file opens as an APK install when FileTypeUtil says it is one, and
                    // through FileOpener otherwise.
                    if (file.isFile()) {
                        if (FileTypeUtil.isApk(file.getAbsolutePath())) {
                            activity.getSessionManager().openApk(file.getAbsolutePath());
                        } else {
                            FileOpener.openFile(v.getContext(), file);
                        }
                    } else {
                        // A directory task with a file list opens every entry of the directory
                        // together through openApks. If listFiles returns null, nothing opens.
                        // Without a file list, the directory opens in OpenDirActivity.
                        if (task.getFiles() != null) {
                            ArrayList<String> paths = new ArrayList<>();
                            File[] children = new File(task.getPath()).listFiles();
                            if (children != null) {
                                for (File child : children) {
                                    paths.add(child.getAbsolutePath());
                                }
                                activity.getSessionManager().openApks(paths);
                            }
                        } else {
                            v.getContext().startActivity(new Intent(v.getContext(), OpenDirActivity.class)
                                    .putExtra("path", task.getPath()));
                        }
                    }
                }
            }
        });
        final TextView progressStatus = (TextView) holder.findView(R.id.bz);
        final View cancel = holder.findView(R.id.bx);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //提前结束
                Analytics.logEvent("Click_Transfer", "TransferClick_Cancel");
                // As in bindAttachment, the row shows state -1 before the cancel command is sent.
                task.setState(-1);
                notifyItemChanged(position);
                activity.sendCommand("cancel:" + task.getTaskId());
            }
        });
        final View container = holder.findView(R.id.ed);
        // Here state -2 sets the status text gh and its colors for type 1 rows, while type 2 rows
        // in state 2 show text f3. The text and colors are set even when the view is hidden, so a
        // recycled row's old values are overwritten.
        switch (task.getState()) {
            case -2:
                container.setVisibility(task.getType() == 1 ? View.GONE : View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                iconImage.setVisibility(View.GONE);
                progressStatus.setVisibility(View.GONE);
                status.setVisibility(task.getType() == 1 ? View.VISIBLE : View.GONE);
                status.setText(R.string.gh);
                status.setTextColor(iconImage.getResources().getColor(R.color.ah));
                status.setBackgroundResource(R.drawable.ef);
                cancel.setVisibility(View.GONE);
                break;
            case -3:
            case -1:
                progressBar.setVisibility(View.GONE);
                iconImage.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                progressStatus.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                break;
            case 2:
                progressBar.setVisibility(View.GONE);
                iconImage.setVisibility(task.getType() == 1 ? View.VISIBLE : View.GONE);
                iconImage.setImageResource(R.drawable.ce);
                status.setVisibility(task.getType() == 2 ? View.VISIBLE : View.GONE);
                status.setText(R.string.f3);
                status.setTextColor(iconImage.getResources().getColor(R.color.ag));
                status.setBackgroundResource(R.drawable.ao);
                progressStatus.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                break;
            default:
                progressBar.setVisibility(View.VISIBLE);
                iconImage.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                progressStatus.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
        }
        ImageView iconImg = holder.findImageView(R.id.cu);
        // For transfer type 0, the media type picks the loader. A task of type 1, or one in state
        // 2, loads from the local file (Uri, path, audio cover or resolved path); other tasks load
        // the remote icon URL.
        if (task.getTransferType() == 0) {
            if (task.getMediaType() == 1) {
                // Glide refuses a destroyed activity, so no load starts while the activity is
                // inactive, and the row keeps whatever image it had.
                if (activity.isActive()) {
                    Glide.with(activity)
                            .load(task.getType() == 1 || task.getState() == 2 ? Uri.fromFile(file) : task.getIconUrl())
                            .apply(new RequestOptions()
                                    .error(R.mipmap.am))
                            .centerCrop()
                            .into(iconImg);
                }
            } else if (task.getMediaType() == 3) {
                if (activity.isActive()) {
                    Glide.with(activity)
                            .load(task.getType() == 1 || task.getState() == 2 ? task.getPath() : task.getIconUrl())
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.e6))
                            .centerCrop()
                            .into(iconImg);
                }
            } else if (task.getMediaType() == 2) {
                if (activity.isActive()) {
                    Glide.with(activity)
                            .load(task.getType() == 1 || task.getState() == 2 ? new AudioCoverModel(task.getPath()) : task.getIconUrl())
                            .apply(new RequestOptions()
                                    .placeholder(R.mipmap.b8))
                            .centerCrop()
                            .into(iconImg);
                }
            } else if (task.getMediaType() == 4) {
                if (activity.isActive()) {
                    Glide.with(activity)
                            .load(task.getType() == 1 || task.getState() == 2 ? PathUtils.resolve(task.getPath()) : task.getIconUrl())
                            .apply(new RequestOptions()
                                    .placeholder(R.mipmap.ap))
                            .centerCrop()
                            .into(iconImg);
                }
            } else {
                // Media types other than 1 to 4 get a fixed icon, with any pending request cleared
                // first.
                Glide.with(iconImg).clear(iconImg);
                iconImg.setImageResource(R.mipmap.ax);
            }
        } else if (task.getTransferType() == 3) {
            // For transfer type 3, a task of type 1 reads the APK icon from its path. A task in
            // state 2 reads it from base.apk inside its path, which is treated as a directory. Any
            // other task uses the remote icon URL.
            Object iconModel = task.getType() == 1 ? new ApkIconModel(task.getPath()) : task
                    .getState() == 2 ? new ApkIconModel(task.getPath() + "/base.apk") : task.getIconUrl();
            if (activity.isActive()) {
                Glide.with(activity)
                        .load(iconModel)
                        .apply(new RequestOptions()
                                .placeholder(R.mipmap.ap))
                        .centerCrop()
                        .into(iconImg);
            }

        } else {
            // Every other transfer type shows the fixed ay icon.
            Glide.with(iconImg).clear(iconImg);
            iconImg.setImageResource(R.mipmap.ay);
        }
        holder.findTextView(R.id.oi).setText(task.getFileName());
    }
}
