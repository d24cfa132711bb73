/*
 * Builds the file picker's home list and opens the matching detail fragment when a row is tapped.
 * The list has one row per storage volume that StoragePathUtil reports, followed by four fixed
 * document categories. buildItems fills a mixed list of StorageBean and DocBean objects, and
 * CategoryAdapter picks a layout per type and binds it. Each row's tag carries its bean back to
 * openItem on click. Category counts come from a cache on FileSelectActivity; when the cache has
 * none, CountLoader runs the category's FileCategoryLoader query, shows the count and stores it
 * back there.
 */
package com.Game.Share.File.Transfer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.FileSelectActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.CommonViewHolder;
import com.Game.Share.File.Transfer.adapter.MyLinearLayoutManager;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.DocBean;
import com.Game.Share.File.Transfer.bean.StorageBean;

import java.util.ArrayList;
import java.util.List;

import app.transfer.FileCategoryLoader;
import app.transfer.LoadCallback;
import app.transfer.LoadResult;
import app.transfer.SizeFormatter;
import app.transfer.StoragePathUtil;

public class CategoryFragment extends BaseFragment{
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.c6, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.ka);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false));
        // The item list is built once per view creation, so storage sizes are read at that moment
        // and are not refreshed while the view exists.
        recyclerView.setAdapter(new CategoryAdapter(buildItems(), this));
    }

    /**
     * Storage rows come first, then four category rows in a fixed order, so the list has four to
     * six rows. In each StorageBean, label gets the filesystem path and path gets the display
     * string, which is how openItem and onBindViewHolder read them. A volume is skipped when
     * StoragePathUtil returns null for it.
     */
    private ArrayList<Object> buildItems(){
        ArrayList<Object> items = new ArrayList<Object>();

        String path = StoragePathUtil.getInternalPath();
        if(path != null){
            StorageBean bean = new StorageBean();
            bean.totalSize = StoragePathUtil.getTotalSpace(path);
            bean.freeSize = StoragePathUtil.getAvailableSpace(path);
            bean.path = getString(R.string.ds);
            bean.label = path;
            bean.type = R.mipmap.a6;
            items.add(bean);
        }

        path = StoragePathUtil.getSdCardPath();
        if(path != null){
            StorageBean bean = new StorageBean();
            bean.totalSize = StoragePathUtil.getTotalSpace(path);
            bean.freeSize = StoragePathUtil.getAvailableSpace(path);
            bean.path = getString(R.string.hn);
            bean.label = path;
            bean.type = R.mipmap.ac;
            items.add(bean);
        }

        DocBean doc = new DocBean();
        doc.type = R.mipmap.y;
        doc.title = "doc, ppt, xls, wps, etc.";
        doc.path = getString(R.string.ci);
        // count is the category key, 1 to 4, shared with CountLoader.load,
        // DocListFragment.loadByType and the count cache on FileSelectActivity; it is not a number
        // of files.
        doc.count = 1;
        items.add(doc);

        doc = new DocBean();
        doc.type = R.mipmap.ab;
        doc.title = "pdf, txt, mobi, umd, ebk, chm, etc.";
        doc.path = getString(R.string.cj);
        doc.count = 2;
        items.add(doc);

        doc = new DocBean();
        doc.type = R.mipmap.s;
        doc.title = "zip, rar, iso, 7z, etc.";
        doc.path = getString(R.string.as);
        doc.count = 3;
        items.add(doc);

        doc = new DocBean();
        doc.type = R.mipmap.a8;
        doc.title = "files > 50MB";
        doc.path = getString(R.string.e1);
        doc.count = 4;
        items.add(doc);
        return items;
    }

    /**
     * A storage row opens DirectoryFragment with its filesystem path under key "data". A category
     * row opens DocListFragment with the whole DocBean as a Parcelable under the same key. Any
     * other object leads to no navigation, and so does a missing parent fragment.
     */
    public void openItem(Object data){
        Fragment fragment = null;
        if(data instanceof StorageBean){
            fragment = new DirectoryFragment();
            Bundle args = new Bundle();
            args.putString("data", ((StorageBean)data).label);
            fragment.setArguments(args);
        }else if(data instanceof DocBean){
            fragment = new DocListFragment();
            Bundle args = new Bundle();
            args.putParcelable("data", (DocBean)data);
            fragment.setArguments(args);
        }
        if(fragment != null){
            Fragment parent = getParentFragment();
            if(parent != null){
                // The new fragment replaces the content of container ex in the parent's child
                // manager and goes on the back stack, so back, or DocListFragment's back link,
                // returns here. commitAllowingStateLoss lets the commit run even after state has
                // been saved, and that transaction is then not restored.
                parent.getChildFragmentManager().beginTransaction().replace
                    (R.id.ex, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Binds the mixed list from buildItems and serves as the click listener for every row; each
     * row view's tag holds its bean so onClick can hand it to the owner.
     */
    static class CategoryAdapter extends RecyclerView.Adapter<CommonViewHolder> implements View.OnClickListener{
        private CategoryFragment owner;
        private ArrayList<Object> items;

        public CategoryAdapter(ArrayList<Object> array, CategoryFragment fragment){
            owner = fragment;
            items = array;
        }

        @Override
        public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            // Type 1, from getItemViewType, is a storage row with a progress bar; every other row
            // uses the category layout.
            if(viewType == 1)
                return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fd, parent, false));
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bl, parent, false));
        }

        @Override
        public void onBindViewHolder(CommonViewHolder holder, int position){
            Object item = items.get(position);
            if(item instanceof StorageBean){
                StorageBean storage = (StorageBean)item;
                holder.findImageView(R.id.cu).setImageResource(storage.type);
                holder.findTextView(R.id.oi).setText(storage.path);
                // Set, not appended, so a rebind does not grow the text; free/total as SavePathFragment shows it.
                holder.findTextView(R.id.az).setText(holder.itemView.getContext().getString(R.string.ax) + ": " + SizeFormatter.format(storage.freeSize) + "/" + SizeFormatter.format(storage.totalSize));
                ProgressBar bar = (ProgressBar)holder.findView(R.id.jc);
                // The bar shows the used part of the total, in kB so it fits an int.
                bar.setMax((int)(storage.totalSize / 1000L));
                // Example: a total of 64,000,000,000 bytes and 16,000,000,000 free give max
                // 64,000,000 and progress 48,000,000, so the bar is three quarters full.
                bar.setProgress((int)((storage.totalSize - storage.freeSize) / 1000L));
            }else{
                // Any row that is not a StorageBean is cast to DocBean, which matches what
                // buildItems puts in.
                DocBean doc = (DocBean)item;
                holder.findTextView(R.id.oi).setText(doc.path);
                holder.findTextView(R.id.az).setText(doc.title);
                holder.findImageView(R.id.cu).setImageResource(doc.type);
                TextView countView = holder.findTextView(R.id.ct);
                // A negative value means no cached count, either because none has been stored yet
                // or because the host activity is not a FileSelectActivity.
                int cachedCount = resolveCount(doc);
                if(cachedCount < 0){
                    //数量未知，重新统计
                    new CountLoader(doc, countView, owner).load();
                }else{
                    countView.setText("(" + cachedCount + ")");
                }
            }
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(this);
        }

        /**
         * Looks up the cached count under the doc's category key. When this fragment has no
         * activity, the parent fragment's activity is tried instead. Without a FileSelectActivity
         * it returns -1, so the count is queried again on every bind.
         */
        private int resolveCount(DocBean doc){
            FragmentActivity activity = owner.getActivity();
            if(activity == null){
                Fragment parent = owner.getParentFragment();
                if(parent != null)
                    activity = parent.getActivity();
            }
            if(activity instanceof FileSelectActivity){
                return ((FileSelectActivity)activity).getCategoryCount(doc.count);
            }
            return -1;
        }

        @Override
        public int getItemCount(){
            return (items == null) ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position){
            return (items.get(position) instanceof StorageBean) ? 1 : 0;
        }

        @Override
        public void onClick(View view){
            owner.openItem(view.getTag());
        }
    }

    /**
     * Fetches the number of files in one category and writes it into a row's count view. The
     * constructor tags the view with the doc, so updateCount can tell whether the view still
     * belongs to this doc when the result arrives.
     */
    static class CountLoader{
        TextView countView;
        DocBean doc;
        CategoryFragment owner;

        public CountLoader(DocBean doc, TextView countView, CategoryFragment owner){
            this.doc = doc;
            this.countView = countView;
            this.owner = owner;
            this.countView.setTag(doc);
        }

        public void load(){
            // Keys 1 to 4 pick the query. Any other key starts nothing and leaves the view text
            // unchanged.
            switch(doc.count){
                case 1:
                    loadOfficeCount();
                    break;
                case 2:
                    loadEbookCount();
                    break;
                case 3:
                    loadArchiveCount();
                    break;
                case 4:
                    loadLargeCount();
                    break;
            }
        }

        private void loadOfficeCount(){
            new FileCategoryLoader().loadDocuments(new LoadCallback<FileItem>() {
                @Override
                public void onLoaded(List<FileItem> result, LoadResult<FileItem> loadResult){
                    updateCount(result);
                }
            });
        }

        /**
         * Runs from every loader callback. When the tag still matches, the list size (0 for null)
         * is stored in doc.flags and shown, for example as "(12)". It is also cached on
         * FileSelectActivity under doc.count, so later binds skip the query. When the tag points
         * to another doc, the view gets "(0)" and nothing is cached.
         */
        public void updateCount(List<FileItem> list){
            if(countView.getTag().equals(doc)){
                doc.flags = (list == null) ? 0 : list.size();
                countView.setText("(" + doc.flags + ")");
                FragmentActivity activity = owner.getActivity();
                if(activity == null){
                    Fragment parent = owner.getParentFragment();
                    if(parent != null)
                        activity = parent.getActivity();
                }
                if(activity instanceof FileSelectActivity){
                    ((FileSelectActivity)activity).setCategoryCount(doc.count, doc.flags);
                }
            }else{
                countView.setText("(0)");
            }
        }

        private void loadEbookCount(){
            new FileCategoryLoader().loadEbooks(new LoadCallback<FileItem>() {
                @Override
                public void onLoaded(List<FileItem> result, LoadResult<FileItem> loadResult){
                    updateCount(result);
                }
            });
        }

        private void loadArchiveCount(){
            new FileCategoryLoader().loadArchives(new LoadCallback<FileItem>() {
                @Override
                public void onLoaded(List<FileItem> result, LoadResult<FileItem> loadResult){
                    updateCount(result);
                }
            });
        }

        /**
         * Key 4 uses loadOtherFiles, the same query that DocListFragment runs for its large-file
         * list.
         */
        private void loadLargeCount(){
            new FileCategoryLoader().loadOtherFiles(new LoadCallback<FileItem>() {
                @Override
                public void onLoaded(List<FileItem> result, LoadResult<FileItem> loadResult){
                    updateCount(result);
                }
            });
        }
    }
}
