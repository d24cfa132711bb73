/*
 * Shows transfer history as a flat row list built from Pair<Integer, FileInfo2> entries grouped by
 * day, and handles opening, sharing, deleting and multi-selecting them. groupByDate turns the
 * pairs into, per day, a DateGroup row, a GroupHeader summary row and that day's pairs, marked -2
 * for the last file and 1 for the others; getItemViewType maps these rows to layouts. A long click
 * enters edit mode and selects a row, after which taps and checkboxes edit selectedItems and
 * report its size to the HistoryListFragment. Deleting removes the record through
 * TransferRecordDao, drops the pair from the list and regroups through reloadGroups.
 */
package com.Game.Share.File.Transfer.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.OpenDirActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.DateGroup;
import com.Game.Share.File.Transfer.bean.GroupHeader;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.fragment.HistoryListFragment;
import com.Game.Share.File.Transfer.fragment.TransferTabFragment;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.transfer.Analytics;
import app.transfer.TransferRecordDao;
import app.transfer.SizeFormatter;
import app.transfer.FileOpener;

public class HistoryAdapter4 extends BaseRecyclerAdapter<Object> implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    public HistoryListFragment fragment;
    /**
     * Files picked in edit mode; membership is tested with contains, so matching follows
     * FileInfo2's equals.
     */
    private ArrayList<FileInfo2> selectedItems = new ArrayList<>();
    /**
     * Set true only by selectItem and false only by clearSelection; bindViewHolder uses it to show
     * checkboxes and hide the more button.
     */
    private boolean editMode;

    public HistoryAdapter4(HistoryListFragment activity) {
        this.fragment = activity;
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the selection.
     */
    public ArrayList<FileInfo2> getSelectedItems() {
        return selectedItems;
    }

    public void selectItem(FileInfo2 item) {
        // A null item still turns edit mode on, with nothing added, and the fragment still gets
        // the current count.
        editMode = true;
        if (item != null) {
            selectedItems.add(item);
        }
        fragment.notifySelectionChanged(selectedItems.size());
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void clearSelection() {
        // Leaves edit mode and reports a count of zero; rows are not rebound here, so callers that
        // need the checkboxes hidden must notify the adapter.
        editMode = false;

        selectedItems.clear();

        fragment.notifySelectionChanged(selectedItems.size());
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
        final Object item = getItem(position);
        if (item instanceof DateGroup) {
            final DateGroup dg = (DateGroup) item;

            // The day key is a millisecond time, shown as a medium date in the device locale.
            holder.findTextView(R.id.d8).setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(dg.date)));

            AppCompatCheckBox cb = (AppCompatCheckBox) holder.findView(R.id.ls);
            cb.setVisibility(editMode ? View.VISIBLE : View.GONE);
            cb.setOnCheckedChangeListener(null);
            // The day checkbox is checked only when every file of that day is in the selection.
            cb.setChecked(selectedItems.containsAll(dg.items));
            cb.setTag(item);
            cb.setOnCheckedChangeListener(this);
        } else if (item instanceof GroupHeader) {
            GroupHeader header = (GroupHeader) item;

            holder.findTextView(R.id.ge).setText(fragment.getString(R.string.a, header.count, SizeFormatter.format(header.totalSize)));
        } else {
            // Every other row is a Pair whose second element is the FileInfo2; the first element
            // is only the -2 or 1 layout marker.
            final FileInfo2 tag = (FileInfo2) ((Pair) item).second;
            final ImageView imageView = holder.findImageView(R.id.cu);

            File f = new File(tag.path);
            // A missing path gets the same icon as a directory.
            if (!f.exists() || f.isDirectory()) {
                imageView.setImageResource(R.mipmap.ay);
            } else {
                imageView.setImageResource(R.mipmap.ax);
            }

            if (tag.hasExtra2) {
                // When hasExtra2 is set, a suffix string in parentheses follows the name.
                holder.findTextView(R.id.oi).setText(tag.name + String.format(" (%s)", fragment.getString(R.string.d4)));
            } else {
                holder.findTextView(R.id.oi).setText(tag.name);
            }

            holder.findTextView(R.id.mi).setText(SizeFormatter.format(tag.size));

            ImageView imvMore = holder.findImageView(R.id.i4);
            imvMore.setVisibility(editMode ? View.GONE : View.VISIBLE);
            imvMore.setImageResource(tag.state == 2 ? R.drawable.co : R.drawable.ce);
            // The more button gets a listener only when state is 2. Otherwise a recycled holder's
            // old listener is cleared.
            imvMore.setOnClickListener(tag.state == 2 ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("Click_History", "HistoryClick_More");

                    showItemMenu(item, v);
                }
            } : null);

            AppCompatCheckBox cb = (AppCompatCheckBox) holder.findView(R.id.ls);
            cb.setVisibility(editMode ? View.VISIBLE : View.GONE);
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(selectedItems.contains(tag));
            cb.setTag(tag);
            cb.setOnCheckedChangeListener(this);

            // The item view carries the file and its checkbox so that onClick can open the file or
            // toggle the box.
            holder.getItemView().setTag(tag);
            holder.getItemView().setTag(R.id.ls, cb);
            holder.getItemView().setOnLongClickListener(this);
            holder.getItemView().setOnClickListener(this);
            // Only rows whose state is 2 respond to taps and long presses, so edit mode can be
            // entered only from such a row.
            holder.getItemView().setClickable(tag.state == 2);
            holder.getItemView().setLongClickable(tag.state == 2);
        }
    }

    public void showItemMenu(final Object obj, View view) {
        // obj must be the Pair taken from the row list, since it is cast here and later removed
        // from that list.
        final Pair<Integer, FileInfo2> pair = (Pair<Integer, FileInfo2>) obj;
        final FileInfo2 tag = pair.second;
        PopupMenu pm = new PopupMenu(fragment.getActivity(), view);
        pm.getMenuInflater().inflate(R.menu.d, pm.getMenu());

        MenuItem item = pm.getMenu().findItem(R.id.m9);
        boolean isInHistoryMultiMode = false;
        Fragment parentFragment = fragment.getParentFragment();
        if (parentFragment instanceof TransferTabFragment) {
            isInHistoryMultiMode = ((TransferTabFragment) parentFragment).isSingleMode();
        }
        // The share entry is hidden for directories, or when the parent TransferTabFragment
        // reports isSingleMode.
        if (item != null && new File(tag.path).isDirectory() || isInHistoryMultiMode) {
            item.setVisible(false);
        }
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.im) {
                    // openItem returns true when the file is missing, so in that case the menu
                    // click is reported as unhandled.
                    return !openItem(tag);
                } else if (item.getItemId() == R.id.dd) {// delete
                    new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.cd)
                            .setMessage(R.string.cb)
                            .setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The record and the row change only when the file itself was
                                    // deleted; on failure nothing else happens.
                                    if (SizeFormatter.deleteFile(new File(pair.second.path))) {
                                        // Rescanning the deleted path lets the media store drop
                                        // its entry.
                                        MediaScannerConnection.scanFile(App.getContext(), new String[]{pair.second.path}, null, null);
                                        TransferRecordDao dao = new TransferRecordDao();
                                        // A record is matched by both path and date, so
                                        // other transfers of the same path stay in history.
                                        dao.deleteByClause("_path=? and _date=?", new String[]{(tag.path), "" + tag.date});
                                        // The pair is removed, then reloadGroups strips the old
                                        // DateGroup and GroupHeader rows and rebuilds them, so
                                        // counts and sizes are recomputed and a day left with no
                                        // files disappears.
                                        getItems2().remove(obj);
                                        reloadGroups();
                                        fragment.setNeedRefresh(false);
                                        fragment.notifyHostChanged();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.b2, null)
                            .show();
                } else if (item.getItemId() == R.id.m9) {
                    File f = new File(pair.second.path);
                    if (!f.exists()) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cy), Toast.LENGTH_SHORT).show();
                        // A missing file shows a toast, and the click is reported as unhandled.
                        return false;
                    }
                    ArrayList<String> f1 = new ArrayList<>();
                    f1.add(f.getAbsolutePath());
                    // The file is shared as a one-element list with the wildcard MIME type.
                    FileOpener.shareFiles(fragment.getActivity(), f1, "*/*");
                } else if (item.getItemId() == R.id.ca) {//del record
                    confirmDeleteRecord(tag, obj);
                }
                return true;
            }
        });
        pm.show();
    }

    /**
     * Removes only the history record and its row and leaves the file on disk, then leaves edit
     * mode and asks the fragment's parent to refresh; the record is matched by path and date, as
     * in the delete branch of the menu.
     */
    public void confirmDeleteRecord(final FileInfo2 tag, final Object obj) {
        new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.bd)
                .setMessage(R.string.bc)
                .setPositiveButton(R.string.ba, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TransferRecordDao dao = new TransferRecordDao();
                        dao.deleteByClause("_path=? and _date=?", new String[]{(tag.path), "" + tag.date});
                        getItems2().remove(obj);
                        reloadGroups();
                        fragment.setNeedRefresh(false);
                        fragment.notifyHostChanged();
                        clearSelection();
                        fragment.notifyParentRefresh();
                    }
                })
                .setNegativeButton(R.string.b2, null)
                .show();
    }

    /**
     * Returns true only when the path no longer exists, after showing a toast; directories open in
     * OpenDirActivity with the path under "path", and files open through FileOpener.
     */
    public boolean openItem(FileInfo2 tag) {
        File f = new File(tag.path);
        if (!f.exists()) {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cy), Toast.LENGTH_SHORT).show();
            return true;
        }
        if (f.isDirectory()) {
            fragment.startActivity(new Intent(fragment.getActivity(), OpenDirActivity.class).putExtra("path", f.getAbsolutePath()));
        } else {
            FileOpener.openFile(fragment.getActivity(), new File(tag.path));
        }
        return false;
    }

    public void reloadGroups() {
        // updateEmptyState runs both before and after regrouping, so the empty view reflects the
        // list as it stands at each point.
        fragment.updateEmptyState();
        List<Object> data = getItems2();
        if (data != null) {
            List<Object> rm = new ArrayList<>();
            for (Object obj : data) {
                if (!(obj instanceof Pair)) {
                    rm.add(obj);
                }
            }
            // Header rows must go first, because groupByDate casts every element to a Pair.
            data.removeAll(rm);
            groupByDate(data);
            fragment.updateEmptyState();
        }
    }

    // Rebuilds the rows as date groups, newest first, each followed by a summary header and its file entries.
    private void groupByDate(List<Object> data) {
        // With null or empty data setItems is skipped, so the adapter only gets
        // notifyDataSetChanged and shows whatever its list holds.
        if (data != null && !data.isEmpty()) {
            // Files are bucketed by zeroDate; a HashMap keeps no order, so the buckets are sorted
            // below. Example: zeroDates 100, 200, 100 give bucket 100 with two files and bucket
            // 200 with one.
            final HashMap<Long, ArrayList<FileInfo2>> dates = new HashMap<>();
            for (Pair<Integer, FileInfo2> fileInfo2 : (List<Pair<Integer, FileInfo2>>) (List<?>) data) {
                FileInfo2 f2 = fileInfo2.second;
                if (dates.containsKey(f2.zeroDate)) {
                    ArrayList<FileInfo2> fis = dates.get(f2.zeroDate);
                    fis.add(f2);
                } else {
                    ArrayList<FileInfo2> fis = new ArrayList<>();
                    fis.add(f2);
                    dates.put(f2.zeroDate, fis);
                }
            }

            ArrayList<Object> result = new ArrayList<>();
            List<Map.Entry<Long, ArrayList<FileInfo2>>> list = new ArrayList<>();
            for (Map.Entry<Long, ArrayList<FileInfo2>> longMap : dates.entrySet()) {
                list.add(longMap);
            }

            // The comparator orders keys ascending, and reverseOrder turns that into largest
            // zeroDate first. Entries come from entrySet, so the null branches are not reached.
            Collections.sort(list, Collections.reverseOrder(new Comparator<Map.Entry<Long, ArrayList<FileInfo2>>>() {
                @Override
                public int compare(Map.Entry<Long, ArrayList<FileInfo2>> o1, Map.Entry<Long, ArrayList<FileInfo2>> o2) {
                    if (o1 == null) return -1;
                    if (o2 == null) return 1;
                    if (o1 == o2) return 0;
                    if (o1.getKey() < o2.getKey()) return -1;
                    // Equal keys return 0 here, since the test above already ruled out the smaller
                    // case.
                    if (o1.getKey() <= o2.getKey()) return 0;
                    return 1;
                }
            }));
            for (Map.Entry<Long, ArrayList<FileInfo2>> item : list) {
                DateGroup dg = new DateGroup();
                dg.date = item.getKey();
                dg.items = item.getValue();
                result.add(dg);

                // files copies the bucket, which always holds at least one entry because a bucket
                // is created together with its first file.
                ArrayList<FileInfo2> files = new ArrayList<>();
                for (FileInfo2 d : item.getValue()) {
                    files.add(d);
                }
                if (files.size() > 0) {
                    GroupHeader header = new GroupHeader();
                    header.count = files.size();
                    // Example: for the buckets above the rows become DateGroup(200),
                    // GroupHeader(count 1), (-2, f2), then DateGroup(100), GroupHeader(count 2,
                    // sizes summed), (1, f1), (-2, f3).
                    header.date = files.get(0).zeroDate;
                    long size = 0;
                    for (FileInfo2 file : files) {
                        size += file.size;
                    }
                    header.totalSize = size;

                    result.add(header);

                    for (FileInfo2 file : files) {
                        // Only the last file of a day is marked -2, which gets its own layout
                        // through getItemViewType.
                        if (files.indexOf(file) == files.size() - 1) {
                            result.add(Pair.create(-2, file));
                        } else {
                            result.add(Pair.create(1, file));
                        }
                    }
                }
            }
            setItems(result);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CommonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType values come from getItemViewType: 0 for a GroupHeader, 2 for a DateGroup, 3 for
        // the last file of a day, and any other value for the remaining file rows.
        if (viewType == 0) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.d1, parent, false));
        } else if (viewType == 2) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fi, parent, false));
        } else if (viewType == 3) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.da, parent, false));
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.d9, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        Object data = getItem(position);
        if (data instanceof GroupHeader) {
            return 0;
        } else if (data instanceof DateGroup) {
            return 2;
        } else if ((Integer) ((Pair) data).first == -2) {
            return 3;
        }

        return 4;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        if (tag instanceof DateGroup) {
            DateGroup dg = (DateGroup) tag;
            // Removing the day's files before adding them again keeps a checked day from adding
            // them twice, and an unchecked day loses every one of its files.
            selectedItems.removeAll(dg.items);
            notifyDataSetChanged();
            if (isChecked) {
                selectedItems.addAll(dg.items);
            }
            notifyDataSetChanged();
            fragment.notifySelectionChanged(selectedItems.size());
        } else {
            // Each change rebinds all rows so that the day checkbox keeps in step with its files.
            FileInfo2 f = (FileInfo2) tag;
            if (isChecked) {
                selectedItems.add(f);
            } else {
                selectedItems.remove(f);
            }
            notifyDataSetChanged();
            fragment.notifySelectionChanged(selectedItems.size());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // In edit mode a tap toggles the row's checkbox, which runs onCheckedChanged. Outside it,
        // a tap opens the file unless state is 1.
        if (editMode) {
            Object tag = v.getTag(R.id.ls);
            if (tag instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) tag).toggle();
            }
        } else {
            Object tag = v.getTag();
            if (tag instanceof FileInfo2) {
                FileInfo2 f2 = (FileInfo2) tag;
                // Rows whose state is 1 ignore the tap.
                if (f2.state != 1) {
                    openItem(f2);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Outside edit mode a long click lets the fragment's parent react, selects the pressed
        // row's file and rebinds all rows so the checkboxes appear. In edit mode it returns false
        // and leaves the event unconsumed.
        if (!editMode) {
            fragment.notifyParentChanged();

            Object tag = v.getTag();
            // Only file rows get this listener, so the tag is a FileInfo2.
            selectItem((FileInfo2) tag);
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

}
