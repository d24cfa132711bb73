/*
 * Keeps the single process-wide list of items picked for transfer, created eagerly and reached
 * through getInstance. Each change to the list posts notifyListeners to the main thread, where
 * each registered TaskListener gets the current count and a fresh copy of the items. Lookups match
 * by id; the folder variants also require a FolderItem and, in some, a type code. getItems always
 * hands out a copy, so callers cannot change the list directly.
 */
package app.transfer;

import android.text.TextUtils;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.bean.FolderItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskManager {
    private List<TransferItem> items = new ArrayList<>();
    public ArrayList<TaskListener> listeners = new ArrayList<>();
    public void addListener(TaskListener listener) {
        listeners.add(listener);
    }
    public void removeListener(TaskListener listener) {
        listeners.remove(listener);
    }
    private void notifyListeners() {
        // The list is read when the runnable runs on the main thread, not when it is posted, so
        // several quick changes may each report the final state. getItems is called twice per
        // listener, and each call makes a new copy.
        App.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for(TaskListener listener : listeners) {
                    listener.onItemsChanged(TaskManager.this, getItems().size(), getItems());
                }
            }
        });

    }
    /**
     * 标记所有状态是否发生了变化
     */
    private boolean dirty;

    /**
     * 检查所有当前状态是否发生了变化
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * A plain flag that callers set and clear; no list change in this class touches it.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Set when the picks are sent to a browser (web share) rather than to a phone.
     */
    private boolean webShare;

    public void setWebShare(boolean webShare) {
        this.webShare = webShare;
    }

    private TaskManager() {

    }
    /**
     * The static initializer creates the single instance when the class loads.
     */
    private static TaskManager instance = new TaskManager();
    public static TaskManager getInstance() {
        return instance;
    }
    public void add(TransferItem item) {
        // There is no duplicate check, so adding the same item twice keeps two entries.
        items.add(item);
        notifyListeners();
    }
    public void remove(TransferItem item) {
        // Matches with the item's equals, and notifies listeners even when nothing was removed.
        items.remove(item);
        notifyListeners();
    }

    /**
     * 通过id移除
     */
    public void removeById(String id) {
        if(id == null) return;
        TransferItem item = findById(id);
        if(item != null) {
            remove(item);
        }
    }

    /**
     * Unlike removeById, this matches only a FolderItem whose id and type both match.
     */
    public void removeByIdAndType(String id, int type) {
        if(id == null) return;
        TransferItem transferItem= findFolder(id, type);
        if(transferItem != null) {
            remove(transferItem);
        }
    }

    /**
     * Matches by id, not by equals, and removes the manager's own stored instances. Listeners are
     * told only when at least one item matched. For example, a new object with id "a" removes the
     * stored item "a".
     */
    public void removeAll(List<? extends TransferItem> items) {
        if(items == null) {
            return;
        }
        List<TransferItem> result = new ArrayList<>();
        for(TransferItem item : items) {
            for(TransferItem existing : this.items) {
                if(existing.getId().equals(item.getId())) {
                    result.add(existing);
                }
            }
        }
        if(result.size() > 0) {
            this.items.removeAll(result);
            notifyListeners();
        }

    }
    public void addAll(List<? extends TransferItem> items) {
        if(items == null) {
            return;
        }
        // Notifies listeners even for an empty, non-null list.
        this.items.addAll(items);
        notifyListeners();
    }

    public TransferItem findById(String id) {
        if(id == null) return null;
        for(TransferItem item : items) {
            if(item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Relies on the items' equals, whereas containsAllIds compares ids only. An empty argument
     * returns true; null returns false.
     */
    public boolean containsAll(List<? extends TransferItem> items) {
        if(items == null) return false;
        return this.items.containsAll(items);
    }

    /**
     * 通过id移除文件夹
     */
    public void removeFolderById(String id) {
        if(id == null) {
            return;
        }
        TransferItem result = null;
        // Only the first folder with this id is removed. A non-folder item with the same id is
        // left in place.
        for(TransferItem item : items) {
            if(item instanceof FolderItem) {
                if(item.getId().equals(id)){
                    result = item;
                    break;
                }
            }
        }
        if(result != null) {
            items.remove(result);
            notifyListeners();
        }
    }

    public void removeFolders(List<FolderItem> items) {
        if(items == null) {
            return;
        }
        List<TransferItem> result = new ArrayList<>();
        for(FolderItem item : items) {
            // Uses the same id matching as removeAll. The inner loop does not check the type, so
            // any stored item with a matching id is removed.
            for(TransferItem existing : this.items) {
                if(existing.getId().equals(item.getId())) {
                    result.add(existing);
                }
            }
        }
        if(result.size() > 0) {
            this.items.removeAll(result);
            notifyListeners();
        }
    }

    /**
     * 是否包含所有id
     */
    public boolean containsAllIds(List<? extends TransferItem> items) {
        if(items == null) return false;
        // Both sides become id sets, so order and duplicates don't matter. For example, stored ids
        // {a, b} contain the request {a, a}, so the result is true.
        Set<String> idSet = new HashSet<>();
        for(TransferItem item : items) {
            idSet.add(item.getId());
        }
        HashSet<String> thisIdSet = new HashSet<>();
        for(TransferItem item: this.items) {
            thisIdSet.add(item.getId());
        }
        return thisIdSet.containsAll(idSet);
    }

    public void removeFolder(FolderItem item) {
        remove(item);
    }


    public FolderItem findFolderById(String id) {
        if(id == null) return null;
        for(TransferItem item : items) {
            if(item instanceof FolderItem) {
                if(item.getId().equals(id)){
                    return (FolderItem) item;
                }
            }

        }
        return null;
    }
    public FolderItem findFolder(String id, int type) {
        if(id == null) return null;
        for(TransferItem item : items) {
            if(item instanceof FolderItem) {
                if(item.getId().equals(id) && item.getType() == type){
                    return (FolderItem) item;
                }
            }

        }
        return null;
    }
    public boolean containsId(String id) {
        if(items.size() <= 0 ) {
            return false;
        }
        // A null id returns false, since each comparison is getId().equals(null).
        for(TransferItem item: this.items) {
            if(item.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsFolder(FolderItem folderItem, int type) {
        if(folderItem == null) return false;
        for(TransferItem item: this.items) {
            if(item instanceof FolderItem) {
                // TextUtils.equals accepts null ids on either side.
                if(TextUtils.equals(folderItem.getId(), item.getId()) && item.getType() == type) {
                    return true;
                }
            }

        }
        return false;
    }

    public List<TransferItem> getItems(){
        // A new list on each call; edits to it never reach the manager's items.
        List<TransferItem> result = new ArrayList<>();
        result.addAll(items);
        return result;
    }

    public void clear() {
        this.items.clear();
        notifyListeners();
    }

    public interface TaskListener {
        /**
         * Called on the main thread with the count and a copy of the items.
         */
        void onItemsChanged(TaskManager manager, int count, List<TransferItem> items);
    }

}
