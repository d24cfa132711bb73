/*
 * A RecyclerView adapter for the send screen that picks a layout from each ListItem's view type
 * and binds rows by the item's runtime class: ad slots, group summaries with count and total size,
 * and rows for Task and Attachment objects. For those rows the state number decides which
 * progress, action, cancel, delete and warning views show. Click handlers change a task's or
 * attachment's state, send it or a cancel command through the owning SendActivity, and redraw
 * rows. While activity.serverStopped is set, restart actions only record a pending task and show
 * the activity's progress dialog. A full rebind happens only on a bind without payloads or once
 * downloaded reaches total; payload binds touch just the progress bar and size text.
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
import com.Game.Share.File.Transfer.SendActivity;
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

public class TransferListAdapter extends BaseRecyclerAdapter<ListItem> {

    /**
     * Passed to AdHelper.bindAd together with the ad container when an AdItem row binds. It is
     * public and never assigned in this class, so it stays null unless a caller sets it.
     */
    public View footerView;
    /**
     * Supplies strings, the serverStopped flag, sendSingleTask, sendCommand, the pending-task and
     * dialog calls, and the Glide context used for row icons.
     */
    private SendActivity activity;

    public TransferListAdapter(SendActivity activity) {
        this.activity = activity;
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from getItemViewType, so each item's getViewType must pick the layout
        // holding the ids its bind branch looks up. Types not listed here, such as 1 or 4, fall to
        // the default layout.
        int layout;
        switch (viewType) {
            case 3:
                layout = R.layout.d_;
                break;
            case 2:
                layout = R.layout.d8;
                break;
            case 5:
                layout = R.layout.dc;
                break;
            case 0:
                layout = R.layout.d7;
                break;
            case 9:
                layout = R.layout.cq;
                break;
            case 8:
                layout = R.layout.cr;
                break;
            case 7:
                layout = R.layout.cs;
                break;
            case 6:
                layout = R.layout.ct;
                break;
            default:
                layout = R.layout.db;
        }
        // Inflated with attachToRoot false because the RecyclerView attaches the row view itself.
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the item, so the same ListItem class can map to different
        // layouts if its getViewType varies.
        return getItem(position).getViewType();
    }

    /**
     * Left empty; all binding in this class is done in bindViewHolderWithPayloads, which also
     * receives the payload list used to choose between a full and a progress-only bind.
     */
    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {

    }

    @Override
    public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        // Dispatch is by runtime class. Any item that matches none of the earlier checks must be
        // an AttachmentHeaderItem, otherwise the cast in the final branch throws
        // ClassCastException.
        Object item = getItem(position);
        if (item instanceof AdItem) {
            AdHelper.bindAd((ViewGroup) holder.findView(R.id.a4), footerView);
        } else if (item instanceof DirSummaryItem) {
            DirSummaryItem dir = (DirSummaryItem) item;
            // The summary text formats R.string.a with the item's count and its total size passed
            // through SizeFormatter.
            holder.findTextView(R.id.ge).setText(activity.getString(R.string.a, dir.count, SizeFormatter.format(dir.totalSize)));
            // The kg view is shown and clickable only while the group still holds a task in state
            // -2. Setting a null listener otherwise stops a recycled row from keeping a handler
            // for another group.
            boolean failed = hasFailedTask(dir);
            holder.findView(R.id.kg).setVisibility(failed ? View.VISIBLE : View.GONE);
            holder.findView(R.id.kg).setOnClickListener(failed ? v -> onGroupClick(dir, v) : null);
        } else if (item instanceof FileGroupItem) {
            final FileGroupItem header = (FileGroupItem) item;
            holder.findTextView(R.id.ge).setText(activity.getString(R.string.a, header.count, SizeFormatter.format(header.totalSize)));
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

    /**
     * The tapped view is ignored; only the item's groupId is used.
     */
    void onGroupClick(DirSummaryItem item, View v) {
        resumeGroup(item.groupId);
    }

    /**
     * With the link down (server stopped) this only opens the reconnect dialog and restarts
     * nothing.
     */
    private void resumeGroup(String groupId) {
        if (activity.serverStopped) {
            // Null is passed, so no single task is recorded as pending when the dialog opens for a
            // whole group.
            activity.setPendingTask(null);
            activity.showProgressDialog();
        } else {
            TaskGroup group = TaskTracker.getInstance().findGroup(groupId);
            if (group != null) {
                ArrayList<Task> tasks = group.getTasks();
                if (tasks != null) {
                    // Only tasks in state -2 are touched. Each is set to 1 and then sent with its
                    // own sendSingleTask call. The full redraw afterwards rebinds this summary,
                    // whose kg view hides once no task in the group is left in -2.
                    for (Task task : tasks) {
                        if (task.getState() == -2) {
                            task.setState(1);
                            activity.sendSingleTask(task);
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns true as soon as any task in the group is in state -2. A null item, a null groupId,
     * an unknown group or a null task list all give false.
     */
    private boolean hasFailedTask(DirSummaryItem item) {
        if (item != null && item.groupId != null) {
            TaskGroup group = TaskTracker.getInstance().findGroup(item.groupId);
            if (group != null) {
                ArrayList<Task> tasks = group.getTasks();
                if (tasks != null) {
                    for (Task task : tasks) {
                        if (task.getState() == -2) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void startSync(Task task) {
        // The state is set before the service starts, so a redraw right after the call, as in
        // onAttachmentStartClick, already shows the state 3 layout. The service gets the task id
        // under the extra key "task_id". Attachments are passed here as Task values.
        task.setState(3);
        new ServiceStarter().startService(activity, new Intent(activity, GameSyncService.class).putExtra("task_id", task.getTaskId()));
    }

    private void bindAttachment(Attachment item, CommonViewHolder holder, int position, List<Object> payloads) {
        ProgressBar progressBar = (ProgressBar) holder.findView(R.id.jc);
        // sizes above 1 KB are shown in kilobytes so they fit the int range of the progress bar
        progressBar.setMax((int) (item.getTotalSize() > 1024 ? item.getTotalSize() / 1024 : item.getTotalSize()));
        // Worked example: total 5,000,000 bytes and downloaded 2,500,000 give max 4882 and
        // progress 2441. A total of exactly 1024 is not above the limit, so it stays in bytes with
        // max 1024.
        progressBar.setProgress((int) (item.getTotalSize() > 1024 ? item.getDownloaded() / 1024 : item.getDownloaded()));
        holder.findTextView(R.id.mi).setText(SizeFormatter.format(item.getDownloaded()) + "/" + SizeFormatter.format(item.getTotalSize()));
        // Binds that carry payloads while the transfer is still running stop here, so progress
        // ticks skip the view lookups, listeners and icon loads below. A completed item is always
        // rebound in full.
        if (item.getDownloaded() >= item.getTotalSize() || payloads == null || payloads.isEmpty()) {
            TextView progressStatus = (TextView) holder.findView(R.id.bz);
            View progressCancel = holder.findView(R.id.bx);
            // The click lambdas capture the bind-time position, which the cancel and start
            // handlers pass to notifyItemChanged.
            progressCancel.setOnClickListener(v -> onAttachmentCancelClick(item, position, v));
            ImageView progressStart = (ImageView) holder.findView(R.id.dw);
            TextView progressAction = (TextView) holder.findView(R.id.im);
            progressAction.setOnClickListener(v -> onAttachmentActionClick(item, v));
            View progressDownload = holder.findView(R.id.kg);
            progressDownload.setOnClickListener(v -> onAttachmentStartClick(item, position, v));
            View progressDelete = holder.findView(R.id.ed);
            View warnContainer = holder.findView(R.id.np);
            ImageView warnIcon = (ImageView) holder.findView(R.id.nn);
            TextView warnText = holder.findTextView(R.id.nq);
            View warnParent = holder.findView(R.id.no);
            // Each case sets the visibility of every progress and action view and of warnParent,
            // because a recycled holder may still show another state's views. warnContainer and
            // warnIcon are set only in the cases that show warnParent.
            switch (item.getState()) {
                // State 4 hides every control and shows the warning row with text ir and icon kd,
                // leaving nothing clickable.
                case 0x4:
                    progressBar.setVisibility(View.GONE);
                    progressStart.setVisibility(View.GONE);
                    progressStatus.setVisibility(View.GONE);
                    progressAction.setVisibility(View.GONE);
                    progressCancel.setVisibility(View.GONE);
                    progressDelete.setVisibility(View.GONE);
                    progressDownload.setVisibility(View.GONE);
                    warnParent.setVisibility(View.VISIBLE);
                    warnText.setText(R.string.ir);
                    warnContainer.setVisibility(View.GONE);
                    warnIcon.setVisibility(View.VISIBLE);
                    warnIcon.setImageResource(R.drawable.kd);
                    break;
                // Like state 4 but with text io, icon d2 and the kg view visible. That view is
                // wired to onAttachmentStartClick, which moves the attachment to state 3 through
                // startSync.
                case 0x5:
                    progressBar.setVisibility(View.GONE);
                    progressStart.setVisibility(View.GONE);
                    progressStatus.setVisibility(View.GONE);
                    progressAction.setVisibility(View.GONE);
                    progressCancel.setVisibility(View.GONE);
                    progressDelete.setVisibility(View.GONE);
                    warnParent.setVisibility(View.VISIBLE);
                    warnText.setText(R.string.io);
                    warnContainer.setVisibility(View.GONE);
                    warnIcon.setVisibility(View.VISIBLE);
                    warnIcon.setImageResource(R.drawable.d2);
                    progressDownload.setVisibility(View.VISIBLE);
                    break;
                // State 3 shows the warning text iq with warnContainer in place of the icon and no
                // action views.
                case 0x3:
                    progressBar.setVisibility(View.GONE);
                    progressStatus.setVisibility(View.GONE);
                    progressAction.setVisibility(View.GONE);
                    progressCancel.setVisibility(View.GONE);
                    progressDelete.setVisibility(View.GONE);
                    progressDownload.setVisibility(View.GONE);
                    warnParent.setVisibility(View.VISIBLE);
                    warnText.setText(R.string.iq);
                    warnContainer.setVisibility(View.VISIBLE);
                    warnIcon.setVisibility(View.GONE);
                    progressStart.setVisibility(View.GONE);
                    break;
                case 0x2:
                    progressBar.setVisibility(View.GONE);
                    // Only type 1 attachments get the start icon; other types in state 2 show no
                    // control at all.
                    progressStart.setVisibility(item.getType() == 1 ? View.VISIBLE : View.GONE);
                    progressStart.setImageResource(R.drawable.ce);
                    progressDownload.setVisibility(View.GONE);
                    progressStatus.setVisibility(View.GONE);
                    progressAction.setVisibility(View.GONE);
                    progressCancel.setVisibility(View.GONE);
                    progressDelete.setVisibility(View.GONE);
                    warnParent.setVisibility(View.GONE);
                    break;
                // States -3 and -1 share a layout that shows only the status text.
                // onAttachmentCancelClick sets -1, so a cancelled row lands here.
                case -0x3:
                case -0x1:
                    progressBar.setVisibility(View.GONE);
                    progressStart.setVisibility(View.GONE);
                    progressAction.setVisibility(View.GONE);
                    progressStatus.setVisibility(View.VISIBLE);
                    progressCancel.setVisibility(View.GONE);
                    progressDownload.setVisibility(View.GONE);
                    warnParent.setVisibility(View.GONE);
                    progressDelete.setVisibility(View.GONE);
                    break;
                // Type 1 shows the action view, whose tap resends the attachment through
                // onAttachmentActionClick; other types show the delete view instead, which gets no
                // listener in this class.
                case -0x2:
                    progressBar.setVisibility(View.GONE);
                    progressStart.setVisibility(View.GONE);
                    progressStatus.setVisibility(View.GONE);
                    progressAction.setVisibility(item.getType() == 1 ? View.VISIBLE : View.GONE);
                    progressCancel.setVisibility(View.GONE);
                    progressDelete.setVisibility(item.getType() == 1 ? View.GONE : View.VISIBLE);
                    progressDownload.setVisibility(View.GONE);
                    warnParent.setVisibility(View.GONE);
                    break;
                // The default covers state 1, set by cancel-free restarts, and any other value: a
                // progress bar plus the cancel view.
                default:
                    progressBar.setVisibility(View.VISIBLE);
                    progressStart.setVisibility(View.GONE);
                    progressAction.setVisibility(View.GONE);
                    progressStatus.setVisibility(View.GONE);
                    progressDelete.setVisibility(View.GONE);
                    progressCancel.setVisibility(View.VISIBLE);
                    progressDownload.setVisibility(View.GONE);
                    warnParent.setVisibility(View.GONE);
                    break;
            }

            ImageView icon = holder.findImageView(R.id.ap);
            // Without a task, any pending Glide request on the recycled view is cleared first, so
            // a late load from an earlier row cannot replace the placeholder.
            if (item.getTask() != null) {
                Glide.with(activity)
                    .load(PathUtils.resolve(item.getTask().getPath()))
                    .apply(new RequestOptions().placeholder(R.mipmap.ap))
                    .centerCrop()
                    .into(icon);
            } else {
                Glide.with(icon).clear(icon);
                icon.setImageResource(R.mipmap.ap);
            }

            if (item.getUrl() != null) {
                // A URL is followed by the d4 string in parentheses, so url "x" reads "x (" plus
                // the d4 text plus ")". Without a URL the file name is shown.
                holder.findTextView(R.id.oi).setText(item.getUrl() + String.format(" (%s)", activity.getString(R.string.d4)));
            } else {
                holder.findTextView(R.id.oi).setText(item.getFileName());
            }
        }
    }

    void onAttachmentCancelClick(Attachment item, int position, View v) {
        Analytics.logEvent("Click_Transfer", "TransferClick_Cancel");
        // The state is set to -1 and only this row is redrawn before the command goes out, so the
        // row switches to the status-only layout at once. A task id of 42 sends "cancel:42".
        item.setState(-1);
        notifyItemChanged(position);
        activity.sendCommand("cancel:" + item.getTaskId());
    }

    /**
     * With the link down the tap keeps the attachment as the pending task and opens the reconnect
     * dialog instead of starting it.
     */
    void onAttachmentActionClick(Attachment item, View v) {
        if (activity.serverStopped) {
            activity.setPendingTask(item);
            activity.showProgressDialog();
        } else {
            // The item is sent first and then set to 1; the full redraw shows its row with the
            // progress bar and the cancel view from the default case.
            activity.sendSingleTask(item);
            item.setState(1);
            notifyDataSetChanged();
        }
    }

    void onAttachmentStartClick(Attachment item, int position, View v) {
        // startSync sets state 3 before this row redraws, so the row shows the state 3 warning
        // layout.
        startSync(item);
        notifyItemChanged(position);
    }

    private void bindTask(Task task, CommonViewHolder holder, int position, List<Object> payloads) {
        ProgressBar progressBar = (ProgressBar) holder.findView(R.id.jc);
        // sizes above 1 KB are shown in kilobytes so they fit the int range of the progress bar
        progressBar.setMax((int) (task.getTotalSize() > 1024 ? task.getTotalSize() / 1024 : task.getTotalSize()));
        // Same kilobyte scaling as for attachments, so the bar's max and progress stay in the same
        // unit.
        progressBar.setProgress((int) (task.getTotalSize() > 1024 ? task.getDownloaded() / 1024 : task.getDownloaded()));
        holder.findTextView(R.id.mi).setText(SizeFormatter.format(task.getDownloaded()) + "/" + SizeFormatter.format(task.getTotalSize()));
        if (task.getDownloaded() >= task.getTotalSize() || payloads == null || payloads.isEmpty()) {
            View ignoreAdsText = holder.findView(R.id.fl);
            // The fl view is hidden for type 1 tasks and for enabled tasks, and shown for every
            // other task.
            ignoreAdsText.setVisibility(task.getType() == 1 || task.isEnabled() ? View.GONE : View.VISIBLE);
            TextView progressStatus = (TextView) holder.findView(R.id.bz);
            View progressCancel = holder.findView(R.id.bx);
            progressCancel.setOnClickListener(v -> onTaskCancelClick(task, position, v));
            ImageView progressStart = (ImageView) holder.findView(R.id.dw);
            TextView progressAction = (TextView) holder.findView(R.id.im);
            // dest is built once per full bind and captured by the action listener; onOpenClick
            // checks whether it exists only at click time.
            File dest = new File(task.getPath());
            progressAction.setOnClickListener(v -> onOpenClick(dest, task, v));
            View progressDelete = holder.findView(R.id.ed);
            // default sits before case -2, but in a Java switch order does not affect matching:
            // default still catches only values with no case, such as 0 or 3.
            switch (task.getState()) {
                case -1:
                case -3:
                    progressBar.setVisibility(View.GONE);
                    progressStart.setVisibility(View.GONE);
                    progressAction.setVisibility(View.GONE);
                    progressStatus.setVisibility(View.VISIBLE);
                    progressCancel.setVisibility(View.GONE);
                    progressDelete.setVisibility(View.GONE);
                    break;
                case 1:
                    progressBar.setVisibility(View.VISIBLE);
                    progressStart.setVisibility(View.GONE);
                    progressAction.setVisibility(View.GONE);
                    progressStatus.setVisibility(View.GONE);
                    progressDelete.setVisibility(View.GONE);
                    progressCancel.setVisibility(View.VISIBLE);
                    break;
                // In state 2, type 1 tasks get the start icon and type 2 tasks get the action
                // view. The action view's text, color and background are set here and again in
                // state -2 because one view serves both states.
                case 2:
                    progressBar.setVisibility(View.GONE);
                    progressStart.setVisibility(task.getType() == 1 ? View.VISIBLE : View.GONE);
                    progressStart.setImageResource(R.drawable.ce);
                    progressAction.setVisibility(task.getType() == 2 ? View.VISIBLE : View.GONE);
                    progressAction.setText(R.string.f3);
                    progressAction.setTextColor(progressStart.getResources().getColor(R.color.ag));
                    progressAction.setBackgroundResource(R.drawable.ao);
                    progressStatus.setVisibility(View.GONE);
                    progressCancel.setVisibility(View.GONE);
                    progressDelete.setVisibility(View.GONE);
                    break;
                default:
                    progressBar.setVisibility(View.VISIBLE);
                    progressStart.setVisibility(View.GONE);
                    progressAction.setVisibility(View.GONE);
                    progressStatus.setVisibility(View.GONE);
                    progressDelete.setVisibility(View.GONE);
                    progressCancel.setVisibility(View.VISIBLE);
                    break;
                // Type 1 tasks get the action view labelled gh; tapping it goes to onOpenClick,
                // which restarts the task only if dest exists and otherwise shows a toast. Other
                // types get the delete view.
                case -2:
                    progressBar.setVisibility(View.GONE);
                    progressStart.setVisibility(View.GONE);
                    progressAction.setVisibility(task.getType() == 1 ? View.VISIBLE : View.GONE);
                    progressStatus.setVisibility(View.GONE);
                    progressCancel.setVisibility(View.GONE);
                    progressAction.setText(R.string.gh);
                    progressAction.setTextColor(progressStart.getResources().getColor(R.color.ah));
                    progressAction.setBackgroundResource(R.drawable.ef);
                    progressDelete.setVisibility(task.getType() == 1 ? View.GONE : View.VISIBLE);
                    break;
            }

            ImageView icon = holder.findImageView(R.id.cu);
            // For transfer type 0, tasks that are not type 1 and not in state 2 load getIconUrl.
            // Others load the local file, using a form that depends on media type: a file Uri for
            // 1, the raw path for 3, an AudioCoverModel for 2 and PathUtils.resolve for 4. While
            // the activity is not active no load starts, so the icon keeps what it showed before.
            if (task.getTransferType() == 0) {
                if (task.getMediaType() == 1) {
                    if (activity.isActive()) {
                        Glide.with(activity)
                                .load(task.getType() != 1 && task.getState() != 2 ? task.getIconUrl() : Uri.fromFile(dest))
                                .apply(new RequestOptions().error(R.mipmap.am))
                                .centerCrop()
                                .into(icon);
                    }
                } else if (task.getMediaType() == 3) {
                    if (activity.isActive()) {
                        Glide.with(activity)
                                .load(task.getType() != 1 && task.getState() != 2 ? task.getIconUrl() : task.getPath())
                                .apply(new RequestOptions().placeholder(R.drawable.e6))
                                .centerCrop()
                                .into(icon);
                    }
                } else if (task.getMediaType() == 2) {
                    if (activity.isActive()) {
                        Glide.with(activity)
                                .load(task.getType() != 1 && task.getState() != 2 ? task.getIconUrl() : new AudioCoverModel(task.getPath()))
                                .apply(new RequestOptions().placeholder(R.mipmap.b8))
                                .centerCrop()
                                .into(icon);
                    }
                } else if (task.getMediaType() == 4) {
                    if (activity.isActive()) {
                        Glide.with(activity)
                                .load(task.getType() != 1 && task.getState() != 2 ? task.getIconUrl() : PathUtils.resolve(task.getPath()))
                                .apply(new RequestOptions().placeholder(R.mipmap.ap))
                                .centerCrop()
                                .into(icon);
                    }
                } else {
                    // Any other media type clears pending loads and shows the static ax icon.
                    Glide.with(icon).clear(icon);
                    icon.setImageResource(R.mipmap.ax);
                }
            } else if (task.getTransferType() == 3) {
                // For transfer type 3, type 1 tasks read the APK at the path itself, and tasks in
                // state 2 read base.apk inside it, so a path "/x/app" becomes "/x/app/base.apk".
                // All other tasks fall back to the icon URL.
                Object model;
                if (task.getType() == 1) {
                    model = new ApkIconModel(task.getPath());
                } else if (task.getState() == 2) {
                    model = new ApkIconModel(task.getPath() + "/base.apk");
                } else {
                    model = task.getIconUrl();
                }
                if (activity.isActive()) {
                    Glide.with(activity)
                            .load(model)
                            .apply(new RequestOptions().placeholder(R.mipmap.ap))
                            .centerCrop()
                            .into(icon);
                }
            } else {
                // Transfer types other than 0 and 3 get the static ay icon after any pending load
                // is cleared.
                Glide.with(icon).clear(icon);
                icon.setImageResource(R.mipmap.ay);
            }
            holder.findTextView(R.id.oi).setText(task.getFileName());
        }
    }

    void onTaskCancelClick(Task task, int position, View v) {
        Analytics.logEvent("Click_Transfer", "TransferClick_Cancel");
        // As with attachments, the local state is set to -1 and this row redraws before the cancel
        // command is sent with the task id.
        task.setState(-1);
        notifyItemChanged(position);
        activity.sendCommand("cancel:" + task.getTaskId());
    }

    /**
     * A missing destination only shows a toast. For an existing one, state -2 restarts the
     * transfer (or, with the link down, keeps it pending for the reconnect dialog). A file is opened, with APKs going through the
     * activity's opener. A directory is opened as below.
     */
    void onOpenClick(File dest, Task task, View v) {
        if (dest.exists()) {
            // The -2 check runs before the file or directory check, so a task in state -2 is
            // restarted rather than opened even when its destination exists.
            if (task.getState() == -2) {
                if (activity.serverStopped) {
                    activity.setPendingTask(task);
                    activity.showProgressDialog();
                } else {
                    activity.sendSingleTask(task);
                    task.setState(1);
                    notifyDataSetChanged();
                }
            } else if (dest.isFile()) {
                // APK detection goes by the absolute path; only APKs take the connection helper's
                // opener, and other files go to FileOpener.
                if (FileTypeUtil.isApk(dest.getAbsolutePath())) {
                    activity.getConnectionHelper().openApk(dest.getAbsolutePath());
                } else {
                    FileOpener.openFile(v.getContext(), dest);
                }
            } else {
                // A directory task with a non-null file list passes the absolute path of every
                // entry in the directory to openApks. If listFiles returns null, nothing happens.
                // A task without a file list opens OpenDirActivity with the path under the "path"
                // extra.
                if (task.getFiles() != null) {
                    ArrayList<String> files = new ArrayList<>();
                    File[] children = new File(task.getPath()).listFiles();
                    if (children != null) {
                        for (File file : children) {
                            files.add(file.getAbsolutePath());
                        }
                        activity.getConnectionHelper().openApks(files);
                    }
                } else {
                    v.getContext().startActivity(new Intent(v.getContext(), OpenDirActivity.class)
                            .putExtra("path", task.getPath()));
                }
            }
        } else {
            // Shown for any missing destination, whatever the task's state, including -2.
            Toast.makeText(activity, activity.getString(R.string.cy), Toast.LENGTH_SHORT).show();
        }
    }
}
