/*
 * Displays history entries grouped under date header rows and supports a multi-select mode shared
 * with HistoryListFragment2. DateGroup items are headers with view type 1 and the fi layout, and
 * FileInfo2 items use the ex layout. A long press enters select mode. In select mode checkbox
 * changes add entries to selectedItems or remove them, and a header's checkbox does this for its
 * whole group. Each such change reports the new count through onPositionSelected. Outside select
 * mode a click opens the file with FileOpener.
 */
package com.Game.Share.File.Transfer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.DateGroup;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.fragment.HistoryListFragment2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.transfer.FileOpener;

public class MediaItemAdapter extends BaseRecyclerAdapter<Object> implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set by selectItem and cleared by clearSelection. It controls checkbox visibility and what a
     * row click does.
     */
    private boolean selectMode;
    HistoryListFragment2 fragment;
    /**
     * Membership is tested with contains, containsAll and remove, so it relies on FileInfo2
     * equality. getSelectedItems hands out this list itself.
     */
    private ArrayList<FileInfo2> selectedItems = new ArrayList<>();

    public MediaItemAdapter(HistoryListFragment2 fragment) {
        this.fragment = fragment;
    }

    public ArrayList<FileInfo2> getSelectedItems() {
        return selectedItems;
    }

    public void selectItem(FileInfo2 item) {
        // Select mode starts even for a null item, which adds nothing but still reports the count.
        this.selectMode = true;
        if (item != null) {
            this.selectedItems.add(item);
        }
        this.fragment.onPositionSelected(this.selectedItems.size());
    }

    public boolean isSelectMode() {
        return this.selectMode;
    }

    /**
     * The adapter is not notified here, so visible rows keep their checkboxes until they are
     * rebound.
     */
    public void clearSelection() {
        this.selectMode = false;
        this.selectedItems.clear();
        this.fragment.onPositionSelected(this.selectedItems.size());
    }

    public void bindViewHolder(CommonViewHolder holder, int position) {
        Object item = getItem(position);
        if (item instanceof DateGroup) {
            DateGroup dateGroup = (DateGroup) item;
            // DateFormat.MEDIUM, formatted in the device's default locale.
            holder.findTextView(R.id.d8).setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(dateGroup.date)));
            AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
            // Checkboxes are visible only in select mode.
            checkBox.setVisibility(this.selectMode ? View.VISIBLE : View.GONE);
            checkBox.setOnCheckedChangeListener(null);
            // A header is checked only when every item of its group is selected, so with two of
            // three selected it stays unchecked. An empty group always shows checked, because
            // containsAll of an empty list is true.
            checkBox.setChecked(this.selectedItems.containsAll(dateGroup.items));
            checkBox.setTag(item);
            checkBox.setOnCheckedChangeListener(this);
            return;
        }
        Glide.with(this.fragment)
                .load(((FileInfo2) item).path)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.e6))
                .centerCrop()
                .into(holder.findImageView(R.id.cu));
        FileInfo2 fileInfo = (FileInfo2) item;
        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
        checkBox.setVisibility(this.selectMode ? View.VISIBLE : View.GONE);
        // The listener is detached before setChecked so that rebinding a recycled row does not
        // change selectedItems.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(this.selectedItems.contains(fileInfo));
        checkBox.setTag(fileInfo);
        checkBox.setOnCheckedChangeListener(this);
        View selectedOverlay = holder.findView(R.id.ot);
        // The ot overlay is shown only for selected items.
        selectedOverlay.setVisibility(this.selectedItems.contains(fileInfo) ? View.VISIBLE : View.GONE);
        holder.getItemView().setOnLongClickListener(this);
        holder.getItemView().setOnClickListener(this);
        // Only items of state 2 receive clicks and long clicks.
        holder.getItemView().setClickable(fileInfo.state == 2);
        holder.getItemView().setLongClickable(fileInfo.state == 2);
        holder.getItemView().setTag(fileInfo);
        // Stored so that onClick can toggle this row's checkbox in select mode.
        holder.getItemView().setTag(R.id.ls, checkBox);
    }

    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            return new CommonViewHolder(inflater.inflate(R.layout.fi, parent, false));
        }
        return new CommonViewHolder(inflater.inflate(R.layout.ex, parent, false));
    }

    public int getItemViewType(int position) {
        if (getItem(position) instanceof DateGroup) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        if (tag instanceof DateGroup) {
            DateGroup dateGroup = (DateGroup) tag;
            // The group is removed before being added back, so a partly selected group does not
            // end up with duplicates. Example: with a of {a, b} selected, checking the header
            // leaves a and b once each.
            this.selectedItems.removeAll(dateGroup.items);
            notifyDataSetChanged();
            if (isChecked) {
                this.selectedItems.addAll(dateGroup.items);
            }
            notifyDataSetChanged();
            this.fragment.onPositionSelected(this.selectedItems.size());
            return;
        }
        FileInfo2 fileInfo = (FileInfo2) tag;
        // add appends without checking for a duplicate.
        if (isChecked) {
            this.selectedItems.add(fileInfo);
        } else {
            this.selectedItems.remove(fileInfo);
        }
        // Every row is rebound so the header checkboxes and selection overlays follow the change.
        notifyDataSetChanged();
        this.fragment.onPositionSelected(this.selectedItems.size());
    }

    public void onClick(View view) {
        super.onClick(view);
        // In select mode a click only toggles the row's checkbox, and the change is then handled
        // in onCheckedChanged.
        if (this.selectMode) {
            Object tag = view.getTag(R.id.ls);
            if (tag instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) tag).toggle();
                return;
            }
            return;
        }
        Object rowTag = view.getTag();
        if (rowTag instanceof FileInfo2) {
            FileInfo2 fileInfo = (FileInfo2) rowTag;
            // State 1 entries are never opened. A path that no longer exists shows a toast instead.
            if (fileInfo.state != 1) {
                File file = new File(fileInfo.path);
                if (!file.exists()) {
                    Toast.makeText(this.fragment.getActivity(), fragment.getString(R.string.cy), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    FileOpener.openFile(this.fragment.getActivity(), file);
                }
            }
        }
    }

    public boolean onLongClick(View view) {
        // A long press only starts select mode, and the pressed item becomes the first selection.
        // In select mode the event is left unconsumed; otherwise it is consumed so no click follows.
        if (this.selectMode) {
            return false;
        }
        // The fragment is told the selection was cleared before the pressed item is added. All
        // rows are then rebound so the checkboxes appear.
        this.fragment.onSelectionCleared();
        selectItem((FileInfo2) view.getTag());
        notifyDataSetChanged();
        return true;
    }
}
