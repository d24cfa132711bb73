/*
 * Shows the summary screen after a transfer finishes. It reads the transferred size, the speed, a
 * record limit and an "entry" flag from the fragment arguments. It fills the size and speed labels
 * and highlights a percentage, picked from the speed, inside a string resource. It then lists the
 * finished transfer records whose file still exists and whose date is not before a stored
 * timestamp, and ends the list with an Integer marker row that opens HistoryActivity. A
 * ConnectionHelper is created with the view, receives every activity result and is released when
 * the view is destroyed.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.HistoryActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.CompleteFileAdapter;
import com.Game.Share.File.Transfer.adapter.BaseRecyclerAdapter;
import com.Game.Share.File.Transfer.bean.FileInfo2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.transfer.Analytics;
import app.transfer.TransferRecordDao;
import app.transfer.ConnectionHelper;
import app.transfer.SizeFormatter;
import app.transfer.FileOpener;
import app.transfer.PrefsHelper;
import app.transfer.DensityUtil;

/**
 * 传输完成
 */

public class CompleteFragment extends BaseFragment implements View.OnClickListener, BaseRecyclerAdapter.ItemClickListener {
    /**
     * onItemClick reads rows back through this adapter to find the Integer marker row.
     */
    private CompleteFileAdapter resultAdapter;
    /**
     * Created at the end of onViewCreated and released in onDestroyView; onActivityResult forwards
     * every result to it.
     */
    private ConnectionHelper transferHelper;
    /**
     * Taken from the "entry" argument and passed on as the "entry" extra when the history screen
     * opens.
     */
    private boolean fromEntry;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.c1, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.cd).setOnClickListener(this);

        Bundle bundle = getArguments();
        long tranSize = bundle.getLong("trans_size");
        long speed = bundle.getLong("speed");

        fromEntry = bundle.getBoolean("entry");

        ((TextView) view.findViewById(R.id.k8)).setText(SizeFormatter.format(tranSize));
        ((TextView) view.findViewById(R.id.mr)).setText(SizeFormatter.format(speed) + "/s");

        //设置百分比
        String percentStr = formatPercent(speed / 1024);
        // speed / 1024 is the value compared against formatPercent's thresholds; the chosen
        // percentage is inserted into the R.string.ig text.
        String speedText = getString(R.string.ig, percentStr);

        // The percentage is located inside the formatted string so only that substring gets the
        // larger colored span.
        int index = speedText.indexOf(percentStr);

        SpannableString spannable = new SpannableString(speedText);
        // The span draws the percentage at 23dp converted to pixels, in a fixed color and in bold.
        MySizeColorSpan span = new MySizeColorSpan(Color.parseColor("#F8E71C"), DensityUtil.dpToPx(getActivity(), 23));
        spannable.setSpan(span, index, index + percentStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ((TextView) view.findViewById(R.id.ms)).setText(spannable);

        RecyclerView recyclerView = view.findViewById(R.id.kb);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        this.resultAdapter = new CompleteFileAdapter(this);
        resultAdapter.setItemClickListener(this);
        List<Object> resultItems = new ArrayList<>();
        TransferRecordDao recordDao = new TransferRecordDao();
        // Only records whose _state is "2" or "4" are queried, capped at the "count" argument.
        List<FileInfo2> fileItems = recordDao.queryWhereLimit("_state=? or _state=?",
                new String[]{"2", "4"},
                bundle.getInt("count"));
        if (fileItems != null) {
            List<FileInfo2> items = new ArrayList<>();
            // Records dated before the stored "cur_time_stamp" are dropped, as are records whose
            // file no longer exists; with no stored value the default 0 keeps every date.
            long time = PrefsHelper.getLong("cur_time_stamp", 0l);
            for (FileInfo2 fileInfo2 : fileItems) {
                if (new File(fileInfo2.path).exists() && fileInfo2.date >= time) {
                    items.add(fileInfo2);
                }
            }

            resultItems.addAll(items);
            if (!items.isEmpty()) {
                // The marker row is added only when at least one file passed the filter, so an
                // empty list has no trailing row; onItemClick tells it apart from FileInfo2 rows
                // by its type.
                resultItems.add(new Integer(123));
            }
        }
        resultAdapter.setItems(resultItems);
        recyclerView.setAdapter(resultAdapter);

        view.findViewById(R.id.mb).setOnClickListener(this);

        transferHelper = new ConnectionHelper(this);
    }

    public ConnectionHelper getTransferHelper() {
        return transferHelper;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (transferHelper != null) {
            transferHelper.release();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        transferHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // R.id.mb opens the share flow and logs the analytics event; any other click sent here,
        // such as R.id.cd, backs out of the activity.
        if (v.getId() == R.id.mb) {
            FileOpener.openShare(getActivity());
            Analytics.logEvent("Click_TransferResult", "ShareWithFriends");
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Maps a KB value to a display percentage through ascending thresholds: the first bound that
     * kb does not exceed wins, and anything above 10240 gives "100%". Example: speed 1,600,000
     * gives kb 1562, which is above 1536 (1024 * 1.5f) but not above 2048, so the result is "50%".
     */
    private String formatPercent(long kb) {
        if (kb <= 500) {
            return "20%";
        } else if (kb <= 1024) {
            return "30%";
        } else if (kb <= 1024 * 1.5f) {
            return "40%";
        } else if (kb <= 1024 * 2) {
            return "50%";
        } else if (kb <= 1024 * 2.5f) {
            return "60%";
        } else if (kb <= 1024 * 3) {
            return "70%";
        } else if (kb <= 1024 * 3.5f) {
            return "80%";
        } else if (kb <= 4096) {//4M
            return "85%";
        } else if (kb <= 5120) {//5M
            return "90%";
        } else if (kb <= 6144) {//6M
            return "95%";
        } else if (kb <= 8192) {//8M
            return "98%";
        } else if (kb <= 10240) {//10M
            return "99%";
        } else {
            return "100%";
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only the marker row reacts; taps on file rows do nothing here. The current activity is
        // finished after the history screen is started.
        if (resultAdapter.getItem(position) instanceof Integer) {
            startActivity(new Intent(getActivity(), HistoryActivity.class)
                    .putExtra("entry", fromEntry));
            getActivity().finish();
        }
    }

    /**
     * Extends AbsoluteSizeSpan so that one span sets the text size and the color, and it also
     * forces the default bold typeface when drawn.
     */
    static class MySizeColorSpan extends AbsoluteSizeSpan {
        private int color;

        public MySizeColorSpan(int color, int size) {
            super(size);
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the absolute size first; the color and typeface are then set on the
            // same paint.
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }
}
