/*
 * Shows the files of one document category, chosen by the DocBean that CategoryFragment.openItem
 * passes under "data". onViewCreated builds the sticky-header list, adds the category name header
 * and starts the FileCategoryLoader query for the bean's key. The callback hands the result to
 * showDocuments, which groups files by extension into headed sections; for the large-file category
 * it puts them into one flat list instead. The fragment listens to TaskManager from onViewCreated
 * until onDestroyView and redraws all rows when transfer items change. The underlined back link
 * pops the parent's back stack to return to the category list.
 */
package com.Game.Share.File.Transfer.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.SelectableFileAdapter;
import com.Game.Share.File.Transfer.adapter.stickyheader.StickyLayoutManager;
import com.Game.Share.File.Transfer.adapter.stickyheader.TopSnappedStickyLayoutManager;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.DocBean;
import com.Game.Share.File.Transfer.bean.SectionHeader;

import java.util.ArrayList;
import java.util.List;

import app.transfer.FileCategoryLoader;
import app.transfer.FileTypeUtil;
import app.transfer.LoadCallback;
import app.transfer.LoadResult;
import app.transfer.SizeFormatter;
import app.transfer.TaskManager;
import app.transfer.TransferItem;

/**
 * 表示分类：
 * 1：文档
 * 2：电子书
 * 3：压缩包
 * 4：大文件
 */
public class DocListFragment extends BaseFragment implements View.OnClickListener, TaskManager.TaskListener{
    /**
     * Both views are created in onViewCreated and used by showDocuments and onItemsChanged, so
     * neither may be called before the view exists.
     */
    private StickyLayoutManager layoutManager;
    /**
     * Receives the mixed header-and-file list from showDocuments; its mode is set from the
     * category key.
     */
    private SelectableFileAdapter adapter;
    /**
     * progressView is hidden as soon as any load result arrives; loadingView is shown only when
     * that result is null or empty.
     */
    private View loadingView, progressView;
    /**
     * Holds the single header view that addInfoHeader inflates.
     */
    private LinearLayout infoContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.c5, container, false);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // This pairs with register in onViewCreated, so TaskManager stops calling onItemsChanged
        // once this view and its adapter are gone.
        TaskManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.e4);
        progressView = view.findViewById(R.id.jc);
        TextView backLink = view.findViewById(R.id.fh);
        backLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        backLink.setOnClickListener(this);

        //注册任务接口
        TaskManager.getInstance().addListener(this);

        //真正的列表项
        RecyclerView rv = view.findViewById(R.id.kb);
        adapter = new SelectableFileAdapter();
        // The layout manager is built around the same adapter that is set on the list, and
        // snapping is turned off before it is attached.
        layoutManager = new TopSnappedStickyLayoutManager(getActivity(), adapter);
        layoutManager.setSnapEnabled(false);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
        infoContainer = view.findViewById(R.id.c6);
        // Without arguments or a DocBean, no header is added and no load starts, so the list stays
        // empty and the progress view stays visible.
        Bundle args = getArguments();
        if(args != null){
            DocBean bean = args.getParcelable("data");
            if(bean != null){
                addInfoHeader(bean);
                loadByType(bean);
                // The adapter mode is the category key from the bean, the same value that
                // loadByType switches on.
                adapter.setMode(bean.count);
            }
        }
    }

    /**
     * Keys 1 to 3 each get their own query. Key 4 and any other value fall through to the
     * large-file query, the only one that calls showDocuments with listAll true.
     */
    private void loadByType(DocBean bean){
        switch(bean.count){
            case 1:
                loadOfficeDocs();
                break;
            case 2:
                loadEbooks();
                break;
            case 3:
                loadArchives();
                break;
            default:
                loadLargeFiles(); //文件大小超过50M的文件
        }
    }

    /**
     * Each load method creates a new FileCategoryLoader and passes its list straight to
     * showDocuments; the LoadResult argument is not used.
     */
    private void loadOfficeDocs(){
        new FileCategoryLoader().loadDocuments(new LoadCallback<FileItem>() {
            @Override
            public void onLoaded(List<FileItem> result, LoadResult<FileItem> loadResult){
                showDocuments(result, false);
            }
        });
    }

    private void loadEbooks(){
        new FileCategoryLoader().loadEbooks(new LoadCallback<FileItem>() {
            @Override
            public void onLoaded(List<FileItem> result, LoadResult<FileItem> loadResult){
                showDocuments(result, false);
            }
        });
    }

    private void loadArchives(){
        new FileCategoryLoader().loadArchives(new LoadCallback<FileItem>() {
            @Override
            public void onLoaded(List<FileItem> result, LoadResult<FileItem> loadResult){
                showDocuments(result, false);
            }
        });
    }

    private void loadLargeFiles(){
        new FileCategoryLoader().loadOtherFiles(new LoadCallback<FileItem>() {
            @Override
            public void onLoaded(List<FileItem> result, LoadResult<FileItem> loadResult){
                showDocuments(result, true);
            }
        });
    }

    private void addInfoHeader(DocBean bean){
        // The header is inflated without a parent and given wrap-width, full-height params before
        // it is added. It shows bean.path, the category display string that CategoryFragment set.
        View headerView = LinearLayout.inflate(getActivity(), R.layout.bv, null);
        headerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ((TextView)headerView.findViewById(R.id.i9)).setText(bean.path);
        infoContainer.addView(headerView);
    }

    private void showLoading(){
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * This builds the adapter list from one load result. If listAll is true, all items go into one
     * unheaded list. Otherwise items are bucketed by extension, and each non-empty bucket becomes
     * a header followed by its sorted items.
     */
    public void showDocuments(List<FileItem> list, boolean listAll){
        progressView.setVisibility(View.GONE);
        // On an empty result the adapter is not touched, so whatever it held before stays in the
        // list.
        if(list == null || list.isEmpty()){
            showLoading();
            return;
        }
        List<FileItem> pptList = new ArrayList<FileItem>();//ppt或pptx文档
        List<FileItem> wordList = new ArrayList<FileItem>();//word或docx文档
        List<FileItem> excelList = new ArrayList<FileItem>();//excel或xlsx文档
        List<FileItem> pdfList = new ArrayList<FileItem>();//pdf文档
        List<FileItem> zipList = new ArrayList<FileItem>();//zip压缩文档
        List<FileItem> txtList = new ArrayList<FileItem>();//txt文档
        List<FileItem> rarList = new ArrayList<FileItem>();//rar压缩文档
        List<FileItem> _7zList = new ArrayList<FileItem>();//7z压缩文档
        List<FileItem> isoList = new ArrayList<FileItem>();//iso压缩文档
        List<FileItem> mobiList = new ArrayList<FileItem>();//mobi电子书文档
        List<FileItem> epubList = new ArrayList<FileItem>();//epub电子书文档
        List<FileItem> umdList = new ArrayList<FileItem>();//umd电子书文档
        List<FileItem> ebkList = new ArrayList<FileItem>();//ebk电子书文档
        List<FileItem> chmList = new ArrayList<FileItem>();//chm电子书文档
        List<FileItem> largeList = new ArrayList<FileItem>();//50M以上的大文件
        // Example with listAll false: a.PDF, b.doc, c.docx and d.xyz go to pdfList [a] and
        // wordList [b, c], because the extension is lowercased first. d matches no case and is
        // dropped. The list built below is then PDF header (1), a, WORD header (2), b, c.
        for(FileItem item: list){
            if(listAll){
                largeList.add(item);
            }else{
                String ext = SizeFormatter.getExtension(item.getPath());
                // When getExtension returns null for a path, that file is left out of every
                // section.
                if(ext == null)
                    continue;
                switch(ext.toLowerCase()){
                    case "docx":
                    case "doc":
                        wordList.add(item);
                        break;
                    case "pptx":
                    case "ppt":
                        pptList.add(item);
                        break;
                    case "xlsx":
                    case "xls":
                        excelList.add(item);
                        break;
                    case "pdf":
                        pdfList.add(item);
                        break;
                    case "txt":
                        txtList.add(item);
                        break;
                    case "zip":
                        zipList.add(item);
                        break;
                    case "rar":
                        rarList.add(item);
                        break;
                    case "7z":
                        _7zList.add(item);
                        break;
                    case "iso":
                        isoList.add(item);
                        break;
                    case "mobi":
                        mobiList.add(item);
                        break;
                    case "epub":
                        epubList.add(item);
                        break;
                    case "umd":
                        umdList.add(item);
                        break;
                    case "ebk":
                        ebkList.add(item);
                        break;
                    case "chm":
                        chmList.add(item);
                        break;
                }
            }
        }

        // The list is raw because it mixes SectionHeader and FileItem entries. Sections follow a
        // fixed order whatever the input order: TXT, PDF, WORD, EXCEL, PPT, ZIP, RAR, 7Z, ISO,
        // MOBI, EPUB, UMD, EBK, CHM. Each header carries its bucket's size and is followed by that
        // bucket, sorted with FileTypeUtil.sortItems mode 2.
        List resultList = new ArrayList();
        if(txtList.size() > 0){
            resultList.add(new SectionHeader("TXT", txtList.size()));
            FileTypeUtil.sortItems(2, txtList);
            resultList.addAll(txtList);
        }
        if(pdfList.size() > 0){
            resultList.add(new SectionHeader("PDF", pdfList.size()));
            FileTypeUtil.sortItems(2, pdfList);
            resultList.addAll(pdfList);
        }
        if(wordList.size() > 0){
            resultList.add(new SectionHeader("WORD", wordList.size()));
            FileTypeUtil.sortItems(2, wordList);
            resultList.addAll(wordList);
        }
        if(excelList.size() > 0){
            resultList.add(new SectionHeader("EXCEL", excelList.size()));
            FileTypeUtil.sortItems(2, excelList);
            resultList.addAll(excelList);
        }
        if(pptList.size() > 0){
            resultList.add(new SectionHeader("PPT", pptList.size()));
            FileTypeUtil.sortItems(2, pptList);
            resultList.addAll(pptList);
        }
        if(zipList.size() > 0){
            resultList.add(new SectionHeader("ZIP", zipList.size()));
            FileTypeUtil.sortItems(2, zipList);
            resultList.addAll(zipList);
        }
        if(rarList.size() > 0){
            resultList.add(new SectionHeader("RAR", rarList.size()));
            FileTypeUtil.sortItems(2, rarList);
            resultList.addAll(rarList);
        }
        if(_7zList.size() > 0){
            resultList.add(new SectionHeader("7Z", _7zList.size()));
            FileTypeUtil.sortItems(2, _7zList);
            resultList.addAll(_7zList);
        }
        if(isoList.size() > 0){
            resultList.add(new SectionHeader("ISO", isoList.size()));
            FileTypeUtil.sortItems(2, isoList);
            resultList.addAll(isoList);
        }
        if(mobiList.size() > 0){
            resultList.add(new SectionHeader("MOBI", mobiList.size()));
            FileTypeUtil.sortItems(2, mobiList);
            resultList.addAll(mobiList);
        }
        if(epubList.size() > 0){
            resultList.add(new SectionHeader("EPUB", epubList.size()));
            FileTypeUtil.sortItems(2, epubList);
            resultList.addAll(epubList);
        }
        if(umdList.size() > 0){
            resultList.add(new SectionHeader("UMD", umdList.size()));
            FileTypeUtil.sortItems(2, umdList);
            resultList.addAll(umdList);
        }
        if(ebkList.size() > 0){
            resultList.add(new SectionHeader("EBK", ebkList.size()));
            FileTypeUtil.sortItems(2, ebkList);
            resultList.addAll(ebkList);
        }
        if(chmList.size() > 0){
            resultList.add(new SectionHeader("CHM", chmList.size()));
            FileTypeUtil.sortItems(2, chmList);
            resultList.addAll(chmList);
        }
        // largeList is filled only when listAll is true, so for the large-file category this is
        // the whole result. It has no header and is sorted by the three-argument sortItems with
        // mode 3.
        if(largeList.size() > 0){
            FileTypeUtil.sortItems(3, largeList, true);
            resultList.addAll(largeList);
        }
        // The whole list is swapped in and the adapter is told that everything changed, since the
        // positions of headers and files can all shift between loads.
        adapter.setItems(resultList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemsChanged(TaskManager taskManager, int operation, List<TransferItem> items){
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1213);
    }

    @Override
    public void onClick(View view){
        switch(view.getId()){
            case R.id.fh:
                // Popping the parent's child back stack undoes the replace that
                // CategoryFragment.openItem added; this needs the parent fragment that openItem
                // used to still be attached.
                getParentFragment().getChildFragmentManager().popBackStackImmediate();
                break;
        }
    }
}
