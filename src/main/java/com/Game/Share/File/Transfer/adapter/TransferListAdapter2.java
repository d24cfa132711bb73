/*
 * Lists transfer records grouped under date headers, using one item list that mixes FileInfo2 rows
 * (view type 1) and DateGroup headers. A long press enters selection mode, which shows the
 * checkboxes and hides each row's delete button. Every change pushes the selection count to the
 * fragment. A header checkbox selects or clears all of its group's records. The delete button asks
 * for confirmation before it deletes the file, its media-store entry and its database record, and
 * then reloads the list.
 */
package com.Game.Share.File.Transfer.adapter;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.DateGroup;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.fragment.HistoryListFragment3;
import com.Game.Share.File.Transfer.view.CircleProgress;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.transfer.FileTypeUtil;
import app.transfer.SizeFormatter;
import app.transfer.TransferRecordDao;

public class TransferListAdapter2 extends BaseRecyclerAdapter<Object> implements View.OnLongClickListener,
        CompoundButton.OnCheckedChangeListener {
    public HistoryListFragment3 fragment;
    /**
     * When true, checkboxes are visible and row taps toggle them instead of doing nothing.
     */
    private boolean selectionMode;
    /**
     * Shared with the fragment through getSelectedItems. contains, remove and containsAll use
     * FileInfo2.equals.
     */
    private ArrayList<FileInfo2> selectedItems = new ArrayList();

    public TransferListAdapter2(HistoryListFragment3 fragment) {
        this.fragment = fragment;
    }

    /**
     * Passing null enters selection mode with nothing added.
     */
    public void select(FileInfo2 fileInfo2) {
        selectionMode = true;
        if (fileInfo2 != null) {
            selectedItems.add(fileInfo2);
        }
        fragment.updateSelectedCount(this.selectedItems.size());
    }

    public void clearSelection() {
        selectionMode = false;
        selectedItems.clear();
        fragment.updateSelectedCount(this.selectedItems.size());
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public ArrayList<FileInfo2> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Rows and headers share the checkbox id ls, and both branches detach its listener before
     * setChecked so that rebinding fires no selection change.
     */
    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
        Object item = getItem(position);
        if (item instanceof FileInfo2) {
            AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
            checkBox.setTag(item);
            checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selectedItems.contains(item));
            checkBox.setOnCheckedChangeListener(this);
            // The delete button dd carries its record as a tag, which onClick reads.
            holder.findView(R.id.dd).setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            holder.findView(R.id.dd).setTag(item);
            holder.findView(R.id.dd).setOnClickListener(this);
            FileInfo2 fileInfo = (FileInfo2) item;
            holder.findTextView(R.id.i9).setText(fileInfo.name);
            holder.findTextView(R.id.mi).setText(SizeFormatter.format(fileInfo.transferred));
            CircleProgress circleProgress = (CircleProgress) holder.findView(R.id.jc);
            circleProgress.setMax(fileInfo.size);
            circleProgress.setProgress(fileInfo.transferred);
            // The percentage is computed in float and then cut to an int: 512 of 2048 gives 25.0,
            // shown as "25%". A size of 0 gives infinity or NaN, which the cast turns into
            // Integer.MAX_VALUE or 0.
            holder.findTextView(R.id.j0).setText(((int) ((fileInfo.transferred * 100.0f) / fileInfo.size)) + "%");
            ImageView imageView = holder.findImageView(R.id.cu);
            File file = new File(fileInfo.path);
            // The first matching test picks the icon. A directory gets one of two icons chosen by
            // extra1Flag; otherwise the path is tested as image, document, video, then apk, and
            // anything else gets the document icon.
            if (file.isDirectory()) {
                if (fileInfo.extra1Flag) {
                    imageView.setImageResource(R.mipmap.q);
                } else {
                    imageView.setImageResource(R.mipmap.ay);
                }
            } else if (FileTypeUtil.isImage(file.getAbsolutePath())) {
                imageView.setImageResource(R.mipmap.al);
            } else if (FileTypeUtil.isDocument(file.getAbsolutePath())) {
                imageView.setImageResource(R.mipmap.ax);
            } else if (FileTypeUtil.isVideo(file.getAbsolutePath())) {
                imageView.setImageResource(R.mipmap.b8);
            } else if (FileTypeUtil.isApk(file.getAbsolutePath())) {
                imageView.setImageResource(R.mipmap.q);
            } else {
                imageView.setImageResource(R.mipmap.ax);
            }
            // The plain tag gives onLongClick its record, and the tag under ls gives onClick the
            // checkbox to toggle.
            holder.getItemView().setTag(item);
            holder.getItemView().setTag(R.id.ls, checkBox);
            holder.getItemView().setOnLongClickListener(this);
            holder.getItemView().setOnClickListener(this);
            return;
        }
        // Any item that is not a FileInfo2 is cast as a DateGroup header.
        DateGroup dateGroup = (DateGroup) item;
        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
        checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        checkBox.setTag(item);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isGroupSelected(dateGroup));
        checkBox.setOnCheckedChangeListener(this);
        // Medium date style in the default locale.
        holder.findTextView(R.id.oc).setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(dateGroup.date)));
    }

    /**
     * A group counts as selected only when all its items are selected; containsAll on an empty
     * group returns true.
     */
    private boolean isGroupSelected(DateGroup group) {
        return selectedItems.containsAll(group.items);
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 (a record) inflates fj; every other type, which means headers, inflates fk.
        if (viewType == 1) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fj, parent, false));
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fk, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof FileInfo2) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false here lets a long press in selection mode fall through to normal click
        // handling.
        if (selectionMode) {
            return false;
        }
        fragment.startMultiSelect();
        select((FileInfo2) v.getTag());
        // A full rebind is needed because every row's checkbox and delete button change
        // visibility.
        notifyDataSetChanged();
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The delete button is checked first, so it works whatever the mode, although bind hides
        // it during selection.
        if (v.getId() == R.id.dd) {
            confirmDelete((FileInfo2) v.getTag());
        } else if (selectionMode) {
            Object tag = v.getTag(R.id.ls);
            if (tag instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) tag).toggle();
            }
        }
    }

    /**
     * Nothing after deleteFile runs unless it returns true. The media scan updates the store for
     * the removed path, the record with a matching _path is deleted, and action mode and the
     * selection are ended before the fragment reloads.
     */
    private void confirmDelete(final FileInfo2 item) {
        new AlertDialog.Builder(fragment.getContext())
                .setTitle(R.string.cd)
                .setMessage(R.string.cb)
                .setNegativeButton(R.string.b2, null)
                .setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (SizeFormatter.deleteFile(new File(item.path))) {
                            MediaScannerConnection.scanFile(fragment.getContext(), new String[]{item.path}, null, null);
                            new TransferRecordDao().deleteByColumn("_path", item.path);
                            fragment.finishActionMode();
                            clearSelection();
                            fragment.refresh();
                        }
                    }
                }).show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        if (tag instanceof FileInfo2) {
            FileInfo2 fileInfo = (FileInfo2) tag;
            if (isChecked) {
                selectedItems.add(fileInfo);
            } else {
                // remove(Object) drops only the first equal entry.
                selectedItems.remove(tag);
            }
            fragment.updateSelectedCount(this.selectedItems.size());
            notifyDataSetChanged();
            return;
        }
        // Header case: the group's items are removed first, so checking never adds duplicates.
        // Example: a group of 3 with 1 already selected, when checked, goes to 0 and then to 3
        // selected.
        DateGroup dateGroup = (DateGroup) tag;
        selectedItems.removeAll(dateGroup.items);
        notifyDataSetChanged();
        if (isChecked) {
            selectedItems.addAll(dateGroup.items);
        }
        fragment.updateSelectedCount(this.selectedItems.size());
        // Rebinding updates the row checkboxes and every header's all-selected state.
        notifyDataSetChanged();
    }
}
