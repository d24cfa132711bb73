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

/**
 * History list mixing DateGroup headers (view type 1) and FileInfo2 rows. Selection is kept
 * locally in selectedItems, not in TaskManager.
 */
public class MediaItemAdapter extends BaseRecyclerAdapter<Object> implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    private boolean selectMode;
    HistoryListFragment2 fragment;
    private ArrayList<FileInfo2> selectedItems = new ArrayList<>();

    public MediaItemAdapter(HistoryListFragment2 fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns the live list, not a copy. Changes made by the caller affect which rows show as
     * selected.
     */
    public ArrayList<FileInfo2> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Enters select mode. A null item only switches the mode and reports the current count.
     * Duplicates are not filtered here.
     */
    public void selectItem(FileInfo2 item) {
        this.selectMode = true;
        if (item != null) {
            this.selectedItems.add(item);
        }
        this.fragment.onPositionSelected(this.selectedItems.size());
    }

    public boolean isSelectMode() {
        return this.selectMode;
    }

    public void clearSelection() {
        this.selectMode = false;
        this.selectedItems.clear();
        this.fragment.onPositionSelected(this.selectedItems.size());
    }

    public void bindViewHolder(CommonViewHolder holder, int i) {
        FileInfo2 fileInfo2;
        boolean z = false;
        Object item = getItem(i);
        if (item instanceof DateGroup) {
            DateGroup dateGroup = (DateGroup) item;
            // Style 2 is DateFormat.MEDIUM, formatted in the device's default locale.
            holder.findTextView(R.id.d8).setText(DateFormat.getDateInstance(2, Locale.getDefault()).format(new Date(dateGroup.date)));
            AppCompatCheckBox findView = (AppCompatCheckBox) holder.findView(R.id.ls);
            // Checkboxes are visible only in select mode (0 is View.VISIBLE, 8 is View.GONE).
            findView.setVisibility(this.selectMode ? 0 : 8);
            findView.setOnCheckedChangeListener(null);
            // An empty group counts as fully selected, because containsAll of an empty list is
            // true.
            findView.setChecked(this.selectedItems.containsAll(dateGroup.items));
            findView.setTag(item);
            findView.setOnCheckedChangeListener(this);
            return;
        }
        Object obj = item;
        Glide.with(this.fragment)
                .load(((FileInfo2) obj).path)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.e6))
                .centerCrop()
                .into(holder.findImageView(R.id.cu));
        FileInfo2 fileInfo22 = (FileInfo2) obj;
        AppCompatCheckBox findView2 = (AppCompatCheckBox) holder.findView(R.id.ls);
        findView2.setVisibility(this.selectMode ? 0 : 8);
        findView2.setOnCheckedChangeListener(null);
        findView2.setChecked(this.selectedItems.contains(fileInfo22));
        findView2.setTag(fileInfo22);
        findView2.setOnCheckedChangeListener(this);
        View findView3 = holder.findView(R.id.ot);
        if (this.selectedItems.contains(fileInfo22)) {
            fileInfo2 = fileInfo22;
            // i is reused as a visibility value, 0 for VISIBLE and 8 for GONE. The ot overlay is
            // shown only for selected items.
            i = 0;
        } else {
            fileInfo2 = fileInfo22;
            i = 8;
        }
        findView3.setVisibility(i);
        holder.getItemView().setOnLongClickListener(this);
        holder.getItemView().setOnClickListener(this);
        // Only items of state 2 receive clicks and long clicks.
        holder.getItemView().setClickable(fileInfo2.state == 2);
        View itemView = holder.getItemView();
        if (fileInfo22.state == 2) {
            z = true;
        }
        itemView.setLongClickable(z);
        holder.getItemView().setTag(fileInfo22);
        holder.getItemView().setTag(R.id.ls, findView2);
    }

    public CommonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        if (i == 1) {
            return new CommonViewHolder(from.inflate(R.layout.fi, viewGroup, false));
        }
        return new CommonViewHolder(from.inflate(R.layout.ex, viewGroup, false));
    }

    public int getItemViewType(int i) {
        if (getItem(i) instanceof DateGroup) {
            return 1;
        }
        return super.getItemViewType(i);
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        Object tag = compoundButton.getTag();
        if (tag instanceof DateGroup) {
            DateGroup dateGroup = (DateGroup) tag;
            // The group's items are removed first, so re-adding them on check creates no
            // duplicates from this group.
            this.selectedItems.removeAll(dateGroup.items);
            notifyDataSetChanged();
            if (z) {
                this.selectedItems.addAll(dateGroup.items);
            }
            notifyDataSetChanged();
            this.fragment.onPositionSelected(this.selectedItems.size());
            return;
        }
        FileInfo2 fileInfo2 = (FileInfo2) tag;
        if (z) {
            this.selectedItems.add(fileInfo2);
        } else {
            this.selectedItems.remove(fileInfo2);
        }
        notifyDataSetChanged();
        this.fragment.onPositionSelected(this.selectedItems.size());
    }

    public void onClick(View view) {
        super.onClick(view);
        // In select mode a row click toggles its checkbox, which goes through onCheckedChanged;
        // nothing is opened.
        if (this.selectMode) {
            Object tag = view.getTag(R.id.ls);
            if (tag instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) tag).toggle();
                return;
            }
            return;
        }
        Object tag2 = view.getTag();
        if (tag2 instanceof FileInfo2) {
            FileInfo2 fileInfo2 = (FileInfo2) tag2;
            // State 1 entries are never opened. A path that no longer exists shows a toast instead.
            if (fileInfo2.state != 1) {
                File file = new File(fileInfo2.path);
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
        this.fragment.onSelectionCleared();
        selectItem((FileInfo2) view.getTag());
        notifyDataSetChanged();
        return true;
    }
}
