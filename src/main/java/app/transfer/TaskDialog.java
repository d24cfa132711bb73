/*
 * Shows the current TaskManager selection in an expandable sheet dialog with a list, a total line
 * and a clear button. The adapter gets a copy of the items when the dialog is shown. A
 * ListChangeObserver on that adapter refreshes the total, or dismisses the dialog once TaskManager
 * is empty. Totals are summed on a background thread and written to the text view on the main
 * thread. onDismiss unregisters the observer.
 */
package app.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.MyLinearLayoutManager;
import com.Game.Share.File.Transfer.adapter.TaskAdapter;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;
import com.Game.Share.File.Transfer.view.ExpandableSheetDialog;

public class TaskDialog implements DialogInterface.OnDismissListener {
    public ExpandableSheetDialog dialog;
    public TaskAdapter adapter;
    private ListChangeObserver observer;
    public void show(Activity activity) {
        dialog = new ExpandableSheetDialog(activity);
        View view = View.inflate(activity, R.layout.f8, null);
        final TextView countView = (TextView) view.findViewById(R.id.ge);
        view.findViewById(R.id.c_).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing empties the shared TaskManager for every listener, not just this
                // dialog, and then the sheet closes.
                TaskManager.getInstance().clear();

                dialog.dismiss();
            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.kb);

        recyclerView.setLayoutManager(new VerticalLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new SpaceItemDecoration(12));
        adapter = new TaskAdapter(activity);
        // getItems returns a copy, so the adapter holds a snapshot and does not follow later
        // TaskManager changes on its own.
        adapter.setItems(TaskManager.getInstance().getItems());
        observer = new ListChangeObserver(countView, this);
        adapter.registerAdapterDataObserver(observer);
        recyclerView.setAdapter(adapter);
        updateCount(countView, activity);
        dialog.setContentView(view);
        dialog.setOnDismissListener(this);
        // Everything is built even when the activity is finishing. Only the show call is skipped,
        // so no window is attached to a dead activity.
        if(!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }


    }

    /**
     * Reacts only to the adapter's full onChanged callback. Emptiness is read from TaskManager,
     * not from the adapter.
     */
    static class ListChangeObserver extends RecyclerView.AdapterDataObserver {
        private TextView textView;
        private TaskDialog taskDialog;
        public ListChangeObserver(TextView textView, TaskDialog taskDialog) {
            this.textView = textView;this.taskDialog = taskDialog;
        }

        @Override
        public void onChanged() {
            if(TaskManager.getInstance().getItems().size() == 0) {
                taskDialog.dismiss();
            } else {
                taskDialog.updateCount(textView, textView.getContext());
            }

        }
    }
    public void updateCount(final TextView textView, final Context context) {
        // Taken before switching threads, so the sum reflects the items as they were at call time.
        final List<TransferItem> snapshot = new ArrayList<TransferItem>(TaskManager.getInstance().getItems());
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                long total = 0;
                for(TransferItem item : snapshot) {
                    // Non-folders add their own size. Folders of type 7 are sized through
                    // SizeFormatter.getFolderSize with their id, and other folders use getSize.
                    // For example, files of 1,000 and 500 bytes plus a type 3 folder reporting
                    // 2,000 give 3,500.
                    if(!(item instanceof FolderItem)) {
                        if(item instanceof FileItem) {
                            FileItem.FileItemInfo info = ((FileItem) item).info;
                        }

                        total += item.getSize();
                    }
                    if (item instanceof FolderItem) total += (item.getType() == 7) ? SizeFormatter.getFolderSize(item.getId()): item.getSize();

                }
                final long finalTotal = total;
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = null;
                        try {
                               // First tries the format with the size before the count. If that
                               // throws, it retries with the two arguments swapped, and if both
                               // fail the text is set to null. The count comes from the adapter's
                               // list, not from the snapshot.
                               text = context.getString(R.string.c,SizeFormatter.format(finalTotal), adapter.getItems2() == null ? 0 : adapter.getItems2().size());
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                text = context.getString(R.string.c,  adapter.getItems2() == null ? 0 : adapter.getItems2().size(),SizeFormatter.format(finalTotal));
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                        }
                        textView.setText(text);
                    }
                });

            }
        });
    }
    public void dismiss() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregistering here keeps the observer from dismissing or updating a closed dialog when
        // the adapter changes later.
        adapter.unregisterAdapterDataObserver(observer);
        observer = null;
    }

    /**
     * Adds nothing to MyLinearLayoutManager; it only passes the constructor arguments through.
     */
    static class VerticalLayoutManager extends MyLinearLayoutManager {

        public VerticalLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
    }
}
