package com.Game.Share.File.Transfer.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.ConnectionCheckActivity;
import com.Game.Share.File.Transfer.FileSelectActivity;
import com.Game.Share.File.Transfer.HistoryActivity;
import com.Game.Share.File.Transfer.MainActivity;
import com.Game.Share.File.Transfer.ProFileActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.SettingActivity;
import com.Game.Share.File.Transfer.SplashActivity;
import com.Game.Share.File.Transfer.WebShareActivity;
import com.Game.Share.File.Transfer.bean.DeviceIcons;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.transfer.PrefsHelper;

/** The start and first/later runs, from SplashActivity as Android starts it. */
public class AppStartTest extends StartHarness {

    @Test
    public void firstRunReachesProfileThenMainAndEachEntryOpensItsScreen() {
        SplashActivity splash = open(SplashActivity.class, launcher());
        idleFor(900);
        assertNull("waits out its delay", shadowOf(app).getNextStartedActivity());
        idleFor(100);
        Intent toProfile = nextStarted(ProFileActivity.class);
        assertTrue(splash.isFinishing());

        ProFileActivity profile = open(ProFileActivity.class, toProfile);
        RecyclerView grid = profile.findViewById(R.id.kb);
        assertEquals(DeviceIcons.getIconList().size(), grid.getAdapter().getItemCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(DeviceIcons.getIconRes(3), shadowOf(((ImageView) profile.findViewById(R.id.cu)).getDrawable()).getCreatedFromResId());
        EditText name = profile.findViewById(R.id.i9);
        name.setText("Alice_7");
        click(profile, R.id.btn_profile_save);

        assertEquals(3, PrefsHelper.getInt("profile", -1));
        assertEquals("Alice_7", PrefsHelper.getString("user_name", null));
        Intent toMain = nextStarted(MainActivity.class);
        assertTrue(profile.isFinishing());

        MainActivity main = open(MainActivity.class, toMain);
        click(main, R.id.main_send);
        open(FileSelectActivity.class, nextStarted(FileSelectActivity.class));
        click(main, R.id.main_receive);
        Intent receive = nextStarted(ConnectionCheckActivity.class);
        assertEquals(2, receive.getIntExtra("code", 0));
        open(ConnectionCheckActivity.class, receive);
        click(main, R.id.main_history);
        open(HistoryActivity.class, nextStarted(HistoryActivity.class));
        click(main, R.id.main_setting);
        open(SettingActivity.class, nextStarted(SettingActivity.class));
        System.out.println("App start: SplashActivity -> (1 s) ProFileActivity -> (avatar 3, \"Alice_7\" saved) MainActivity;"
                + " its entries opened FileSelectActivity, ConnectionCheckActivity (code 2), HistoryActivity, SettingActivity");
    }

    @Test
    public void profileRefusesWhatItsNameRuleDropsAndAnEmptyName() {
        ProFileActivity profile = open(ProFileActivity.class, new Intent(app, ProFileActivity.class));
        EditText name = profile.findViewById(R.id.i9);
        assertEquals("robolectric", name.getText().toString());
        name.setText("Ann!");
        assertEquals("Ann", name.getText().toString());
        name.setText("x-y");
        assertEquals("only the last char is checked", "x-y", name.getText().toString());
        name.setText("abcdefghijklmnopqrstu");
        assertEquals("abcdefghijklmnop", name.getText().toString());
        name.setText("\u5f20\u4e09\u674e\u56db\u738b\u4e94\u8d75a");
        assertEquals("\u5f20\u4e09\u674e\u56db\u738b\u4e94", name.getText().toString());

        name.setText("");
        click(profile, R.id.btn_profile_save);
        assertEquals("Name is empty", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, PrefsHelper.getInt("profile", -1));
        assertNull(PrefsHelper.getString("user_name", null));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse("the screen stays", profile.isFinishing());
    }

    @Test
    public void laterRunGoesStraightToMain() {
        setProfile(2, "Bob");
        open(SplashActivity.class, launcher());
        idleFor(1000);
        open(MainActivity.class, nextStarted(MainActivity.class));
    }

    @Test
    public void splashShownOverRunningScreenReturnsToIt() {
        setProfile(2, "Bob");
        SettingActivity running = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        SplashActivity splash = open(SplashActivity.class, launcher());
        idleFor(1000);
        Intent back = nextStarted(SettingActivity.class);
        assertTrue(running.isFinishing());
        assertTrue(splash.isFinishing());
        open(SettingActivity.class, back);

        // A web share screen is brought back but kept, as are Send and Receive.
        WebShareActivity web = open(WebShareActivity.class, new Intent(app, WebShareActivity.class).putExtra("source", 3));
        open(SplashActivity.class, launcher());
        idleFor(1000);
        assertEquals(3, nextStarted(WebShareActivity.class).getIntExtra("source", 0));
        assertFalse(web.isFinishing());
    }
}
