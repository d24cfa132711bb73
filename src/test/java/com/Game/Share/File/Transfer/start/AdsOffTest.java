package com.Game.Share.File.Transfer.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.MainActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.SplashActivity;
import com.Game.Share.File.Transfer.WaitingActivity;
import com.Game.Share.File.Transfer.ad.AdManager2;
import com.Game.Share.File.Transfer.adapter.BaseRecyclerAdapter;
import com.Game.Share.File.Transfer.adapter.TransferAdapter;
import com.Game.Share.File.Transfer.adapter.TransferListAdapter;
import com.Game.Share.File.Transfer.bean.AdItem;
import com.Game.Share.File.Transfer.bean.ListItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.transfer.PrefsHelper;

/** Every ad stays off; the splash goes on after its own delay and no screen shows an ad. */
public class AdsOffTest extends StartHarness {

    @Test
    public void splashGoesOnAfterItsOwnDelayAndWaitingHasNoBanner() {
        setProfile(1, "Gus");
        // Everything but AdConfig would allow a splash ad.
        PrefsHelper.putBoolean("splash_ad_toggle", true);
        open(SplashActivity.class, launcher());
        idleFor(900);
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(100);
        nextStarted(MainActivity.class);

        WaitingActivity waiting = open(WaitingActivity.class, new Intent(app, WaitingActivity.class));
        ViewGroup banner = waiting.findViewById(R.id.b1);
        assertEquals(0, banner.getChildCount());
        assertFalse(waiting.isFinishing());
    }

    /** Send's and Receive's lists keep their ad row, which stays empty and hidden. */
    @Test
    public void sendAndReceiveAdRowsStayEmpty() {
        assertNull(AdManager2.getInstance().getCurrentAd());
        List<BaseRecyclerAdapter<ListItem>> adapters = Arrays.asList(new TransferListAdapter(null), new TransferAdapter(null));
        for (BaseRecyclerAdapter<ListItem> adapter : adapters) {
            List<ListItem> rows = new ArrayList<>();
            rows.add(new AdItem());
            adapter.setItems(rows);
            FrameLayout parent = new FrameLayout(app);
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
            adapter.onBindViewHolder(holder, 0, new ArrayList<Object>());
            ViewGroup slot = holder.itemView.findViewById(R.id.a4);
            assertEquals(View.GONE, slot.getVisibility());
            assertEquals(0, slot.getChildCount());
        }
    }
}
