/*
 * Runs a swipeable history screen with seven pages, each paired with a tab. The tab icons come
 * from iconIds, the page titles from titleIds and the pages from createFragments, all matched by
 * index. Two TabLayout listeners keep the pager and the tabs in step, and the activity also
 * follows page changes to retitle the action bar. Fragments reach back through shared registries:
 * back handlers, update listeners, saved tab positions, slide locking and a loading overlay.
 * Registration with ServiceHolder in onCreate lets a ServiceHolder.State event finish the screen,
 * and onDestroy undoes that registration and every listener.
 */
package com.Game.Share.File.Transfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.Game.Share.File.Transfer.adapter.FragmentPageAdapter;
import com.Game.Share.File.Transfer.fragment.BaseFragment;
import com.Game.Share.File.Transfer.fragment.HistoryListFragment3;
import com.Game.Share.File.Transfer.fragment.HistoryVideoFragment;
import com.Game.Share.File.Transfer.fragment.HistoryAllFragment;
import com.Game.Share.File.Transfer.fragment.HistoryFragment;
import com.Game.Share.File.Transfer.fragment.SendReceiveFragment;
import com.Game.Share.File.Transfer.fragment.TransferTabFragment;
import com.Game.Share.File.Transfer.fragment.TransferTabFragment2;
import com.Game.Share.File.Transfer.fragment.ActionModeHost;
import com.Game.Share.File.Transfer.view.MyViewPager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.transfer.EventSubscribe;
import app.transfer.Analytics;
import app.transfer.ServiceHolder;
import app.transfer.TaskManager;
import app.transfer.DensityUtil;

public class HistoryActivity extends ParentActivity implements ViewPager.OnPageChangeListener {

    private View loadingView;
    private MyViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private TabLayout.TabLayoutOnPageChangeListener pageChangeListener;
    private TabLayout.ViewPagerOnTabSelectedListener tabSelectedListener;
    private int type;
    private boolean fromEntry;
    /**
     * Tabs are added from this array separately from the adapter, so its length of seven must
     * equal the fragment and title counts or tabs and pages drift apart.
     */
    private int[] iconIds = new int[]{
            R.drawable.cb, R.drawable.c7, R.drawable.c8,
            R.drawable.vac_video, R.drawable.vac_music, R.drawable.ca,
            R.drawable.c9};
    private int[] titleIds = new int[]{R.string.j2, R.string.aj, R.string.ar,
            R.string.j6, R.string.id, R.string.ge, R.string.ci};
    /**
     * Checked in registration order by onBackPressed, and the first one that consumes the press
     * keeps the activity open.
     */
    private ArrayList<ActionModeHost> backHandlers = new ArrayList<>();
    private boolean registered;
    /**
     * Maps a string key to a saved position, and keys that were never stored read back as 0.
     */
    private HashMap<String, Integer> tabPositions = new HashMap<>();
    private ArrayList<UpdateListener> listeners = new ArrayList<>();

    public void setTabPosition(String tab, int position) {
        tabPositions.put(tab, position);
    }

    public int getTabPosition(String tab) {
        if (tabPositions.containsKey(tab))
            return tabPositions.get(tab);
        return 0;
    }

    public void addBackHandler(ActionModeHost handler) {
        backHandlers.add(handler);
    }

    public void removeBackHandler(ActionModeHost handler) {
        backHandlers.remove(handler);
    }

    public void addListener(UpdateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners must not add or remove themselves inside onUpdate, since changing the ArrayList
     * during this for-each throws ConcurrentModificationException.
     */
    public void notifyListeners() {
        for (UpdateListener listener : listeners) {
            listener.onUpdate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.af);
        Intent intent = getIntent();
        // Without extras, type is 0 and fromEntry is false, so leaving this screen does not
        // relaunch MainActivity.
        type = intent.getIntExtra("type", 0);
        fromEntry = intent.getBooleanExtra("entry", false);
        setupToolbar();
        loadingView = findViewById(R.id.ja);
        getSupportActionBar().setTitle(R.string.j2);
        tabLayout = findViewById(R.id.ns);
        viewPager = findViewById(R.id.pp);
        FragmentPageAdapter adapter = new FragmentPageAdapter(getSupportFragmentManager(),
                createFragments(), createTitles());
        viewPager.setAdapter(adapter);
        addTabIcons(tabLayout);
        // The first listener moves the tab indicator when the page is swiped, and the second
        // switches the page when a tab is tapped; both are removed in onDestroy.
        pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        viewPager.addOnPageChangeListener(this);
        // This runs after the activity registers itself as a page listener, so moving from 0 to 1
        // calls onPageSelected, and the title for position 1 replaces the one set above.
        viewPager.setCurrentItem(1);

        Analytics.logEvent("ScreenView", "View_History");
        ServiceHolder.getInstance().register(this);
        // Guards onDestroy so it unregisters only once.
        registered = true;
    }

    public int getType() {
        return type;
    }

    /**
     * Swiping and tab taps are switched together, so while sliding is disabled the page cannot
     * change by either route.
     */
    public void enableSlide() {
        viewPager.setSlideEnable(true);
        DensityUtil.setTabsEnabled(tabLayout, true);
    }

    public void disableSlide() {
        viewPager.setSlideEnable(false);
        DensityUtil.setTabsEnabled(tabLayout, false);
    }


    /**
     * Any State event finishes the screen, and the event's contents are ignored.
     */
    @EventSubscribe
    public void onReceiveFinishEvent(ServiceHolder.State marker) {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registered) {
            registered = false;
            ServiceHolder.getInstance().unregister(this);
        }
        viewPager.removeOnPageChangeListener(this);
        viewPager.removeOnPageChangeListener(pageChangeListener);
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        // Clears the shared TaskManager instance when this screen goes away.
        TaskManager.getInstance().clear();
    }

    private void addTabIcons(TabLayout tabLayout) {
        for (int icon : this.iconIds) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setIcon(icon);
            tabLayout.addTab(tab);
        }
    }

    private ArrayList<BaseFragment> createFragments() {
        ArrayList<BaseFragment> list = new ArrayList<>();
        list.add(new HistoryListFragment3());
        list.add(new HistoryAllFragment());
        list.add(new HistoryFragment());
        list.add(new HistoryVideoFragment());
        list.add(new SendReceiveFragment());
        list.add(new TransferTabFragment2());
        list.add(new TransferTabFragment());

        return list;
    }

    private ArrayList<String> createTitles() {
        ArrayList<String> list = new ArrayList<>();
        for (int id : this.titleIds) {
            list.add(getString(id));
        }
        return list;
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.on);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.c0);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // For example, when fromEntry is true and type is 0, up navigation starts MainActivity
            // before finishing. When type is 1 it only finishes.
            if (fromEntry && type != 1) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The title comes from the adapter and so from titleIds[position].
        getSupportActionBar().setTitle(viewPager.getAdapter().getPageTitle(position));
        // Only the first page (position 0) logs an analytics event when it is selected.
        if (position == 0) {
            Analytics.logEvent("Click_History",
                    "Click_Unfinished");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    @Override
    public void onBackPressed() {
        // A handler that consumes the back press keeps the activity open
        for (ActionModeHost handler : backHandlers) {
            // The first handler that returns true ends the loop, so later handlers are not asked
            // and MainActivity is not relaunched.
            if (handler.canEnterActionMode()) {
                return;
            }
        }
        if (fromEntry && type != 1) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    /**
     * Implemented by whatever registers through addListener and called on each notifyListeners.
     */
    public interface UpdateListener {
        void onUpdate();
    }

}
