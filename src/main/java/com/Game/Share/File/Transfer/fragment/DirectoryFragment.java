/*
 * Shows one directory, passed as the "data" argument, as a list with a bar of clickable path
 * segments above it. onViewCreated registers with the TaskManager singleton, loads entries on a
 * background thread through buildFileList, and fills the path bar through updatePathBar. Paths are
 * measured against the internal storage root first and the SD card root second. The segments left
 * after the root set how many entries the back link and the path buttons pop from the parent
 * fragment's child back stack, one entry per directory level. The listener added in onViewCreated
 * is removed in onDestroyView.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.FileListAdapter;
import com.Game.Share.File.Transfer.adapter.MyLinearLayoutManager;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.transfer.FileTypeUtil;
import app.transfer.MimeTypes;
import app.transfer.StoragePathUtil;
import app.transfer.TaskManager;
import app.transfer.TransferItem;

public class DirectoryFragment extends BaseFragment implements TaskManager.TaskListener {

    /**
     * Created in onViewCreated after the TaskManager listener is added, so onItemsChanged checks
     * it for null.
     */
    public FileListAdapter adapter;
    public HorizontalScrollView pathScroll;
    private LinearLayout pathLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bt, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onViewCreated so the TaskManager singleton stops calling into
        // a fragment whose views are gone.
        TaskManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TaskManager.getInstance().addListener(this);

        pathScroll = view.findViewById(R.id.ox);
        pathLayout = view.findViewById(R.id.c6);
        RecyclerView recyclerView = view.findViewById(R.id.ka);
        recyclerView.setLayoutManager(
                new VerticalLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new FileListAdapter(this);
        recyclerView.setAdapter(adapter);

        Bundle arguments = getArguments();
        // The "data" key carries the directory path. With no arguments or no such key, nothing is
        // loaded, the path bar keeps only its fixed first child, and the back link does nothing.
        final String directory = arguments != null ? arguments.getString("data") : null;
        if (arguments != null && directory != null) {
            loadFiles(directory);
            updatePathBar(directory);
        }

        TextView backLink = view.findViewById(R.id.fh);
        backLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        backLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (directory == null) return;
                int count = 0;
                String storageRoot = StoragePathUtil.getInternalPath();
                String externalStorageRoot = StoragePathUtil.getSdCardPath();
                String suffix = null;
                // Example: root "/storage/emulated/0" and directory
                // "/storage/emulated/0/DCIM/Camera" give suffix "/DCIM/Camera", then
                // "DCIM/Camera", count 2 and three pops. At the root itself the suffix is "",
                // whose split gives one empty element, so count is 1 and two pops run.
                if (storageRoot != null && directory.contains(storageRoot)) {
                    suffix = directory.substring(storageRoot.length());
                } else if (externalStorageRoot != null && directory.contains(externalStorageRoot)) {
                    suffix = directory.substring(externalStorageRoot.length());
                }
                if (suffix != null) {
                    if (suffix.startsWith("/")) {
                        suffix = suffix.substring(1);
                    }
                    count = suffix.split("/").length;
                    // One back-stack entry per path segment plus the root entry
                    // The first pop removes this fragment, so its parent's manager is taken once.
                    FragmentManager manager = getParentFragment().getChildFragmentManager();
                    for (int i = 0; i < (count + 1); i++) {
                        manager.popBackStackImmediate();
                    }
                }
            }
        });

    }

    /**
     * buildFileList reads the disk off the main thread, and the adapter is only touched back on
     * the main thread. A null result is handed to setItems as it is.
     */
    private void loadFiles(final String directory) {
        com.Game.Share.File.Transfer.App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<TransferItem> transferItems = buildFileList(directory);
                com.Game.Share.File.Transfer.App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(transferItems);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Returns null when the path is null or listFiles fails, for example because the path is not a
     * directory. Each subdirectory becomes a FolderItem whose children are FileItems with a MIME
     * type derived from the path. Each plain file becomes a FileItem with only its file set.
     * Subfolders are read one level deep only.
     */
    public List<TransferItem> buildFileList(String directory) {
        File[] files;
        if (directory == null || (files = new File(directory).listFiles()) == null) {
            return null;
        }
        ArrayList result = new ArrayList();
        ArrayList folders = new ArrayList();
        ArrayList plainFiles = new ArrayList();
        for (File file : files) {
            if (file.isDirectory()) {
                FolderItem folderItem = new FolderItem();
                folderItem.path = file.getAbsolutePath();
                folderItem.type = 7;
                ArrayList children = new ArrayList();
                ArrayList childPaths = new ArrayList();
                // listFiles returns null for an unreadable subfolder, which leaves its children
                // and paths as empty lists.
                File[] childFiles = file.listFiles();
                if (childFiles != null) {
                    for (File child : childFiles) {
                        FileItem fileItem = new FileItem();
                        fileItem.file = child;
                        fileItem.info = new FileItem.FileItemInfo();
                        fileItem.info.mimeType = MimeTypes.getMimeType(child.getAbsolutePath());
                        children.add(fileItem);
                        childPaths.add(child.getAbsolutePath());
                    }
                }
                folderItem.children = children;
                folderItem.paths = childPaths;
                folders.add(folderItem);
            } else {
                FileItem fileItem = new FileItem();
                fileItem.file = file;
                plainFiles.add(fileItem);
            }
        }
        // Folders first, then files, each group sorted
        FileTypeUtil.sortItems(2, folders);
        result.addAll(folders);
        FileTypeUtil.sortItems(2, plainFiles);
        result.addAll(plainFiles);
        return result;
    }

    /**
     * Splits the path below the matched storage root into segments for buildPathButtons. Example:
     * "/storage/emulated/0/DCIM/Camera" gives ["DCIM", "Camera"]. A path equal to a root, or under
     * neither root, gives null segments and only a root button.
     */
    public void updatePathBar(String path) {
        String rest;
        if (path == null) {
            return;
        }
        String storageRoot = StoragePathUtil.getInternalPath();
        String externalStorageRoot = StoragePathUtil.getSdCardPath();
        if (storageRoot != null && path.contains(storageRoot)) {
            rest = path.substring(storageRoot.length());
        } else if (externalStorageRoot == null || !path.contains(externalStorageRoot)) {
            rest = null;
        } else {
            rest = path.substring(externalStorageRoot.length());
        }
        if (TextUtils.isEmpty(rest)) {
            // True only when the internal root matched, so a path under neither root gets the SD
            // card label.
            boolean internal = storageRoot != null && path.contains(storageRoot);
            buildPathButtons(null, internal);
            return;
        }
        if (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        String[] parts = rest.split("/");
        boolean internal = storageRoot != null && path.contains(storageRoot);
        buildPathButtons(parts, internal);
    }


    /**
     * Keeps the layout's first child and removes every later one, so repeated calls replace the
     * buttons instead of adding to them. The root button pops one entry per segment, for example
     * two for ["DCIM", "Camera"]. With null or empty segments it does nothing, because the list is
     * already at the root. The two branches differ only in the label.
     */
    private void buildPathButtons(final String[] pathParts, boolean internal) {
        pathLayout.removeViews(1, pathLayout.getChildCount() - 1);
        if (internal) {
            View rootButton = createPathItemView();
            rootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pathParts == null || pathParts.length == 0) return;
                    FragmentManager manager = getParentFragment().getChildFragmentManager();
                    for (int i = 0; i < pathParts.length; i++) {
                        manager.popBackStackImmediate();
                    }
                }
            });
            ((TextView) rootButton.findViewById(R.id.i9)).setText(R.string.ds);
            this.pathLayout.addView(rootButton);
        } else {
            View rootButton = createPathItemView();
            rootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pathParts == null || pathParts.length == 0) return;
                    FragmentManager manager = getParentFragment().getChildFragmentManager();
                    for (int i = 0; i < pathParts.length; i++) {
                        manager.popBackStackImmediate();
                    }
                }
            });
            ((TextView) rootButton.findViewById(R.id.i9)).setText(R.string.hn);
            this.pathLayout.addView(rootButton);
        }
        if (pathParts != null) {
            int i = 0;
            for (final String part : pathParts) {
                View itemView = createPathItemView();
                final int nextIndex = i + 1;
                // Tag holds the 1-based depth of this segment
                itemView.setTag(i + 1);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag == null) return;
                        int depth = Integer.parseInt(tag.toString());
                        int pops = pathParts.length - depth;
                        FragmentManager manager = getParentFragment().getChildFragmentManager();
                        for (int i = 0; i < pops; i++) {
                            manager.popBackStackImmediate();
                        }
                    }
                });
                ((TextView) itemView.findViewById(R.id.i9)).setText(part);
                this.pathLayout.addView(itemView);
                i = nextIndex;
            }
            // Posted so the scroll runs after the new buttons are laid out.
            // View.FOCUS_RIGHT scrolls to the end so the deepest segment is visible.
            this.pathScroll.post(new Runnable() {
                @Override
                public void run() {
                    pathScroll.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    /**
     * Inflated without a parent, so addView gives it the LinearLayout's default layout params.
     */
    private View createPathItemView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.bv, null, false);
    }

    static class VerticalLinearLayoutManager extends MyLinearLayoutManager {
        public VerticalLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
    }

    @Override
    public void onItemsChanged(TaskManager taskManager, int state, List<TransferItem> data) {
        if (adapter != null) {
            // Rebinds every row with payload 123 after transfer state changes, so the adapter can
            // update rows partially instead of rebinding them fully.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 123);
        }
    }

}
