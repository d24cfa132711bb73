package com.Game.Share.File.Transfer.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Game.Share.File.Transfer.ConnectionCheckActivity;
import com.Game.Share.File.Transfer.EntrySelectActivity;
import com.Game.Share.File.Transfer.InviteActivity;
import com.Game.Share.File.Transfer.PermissionExpActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ScanActivity;
import com.Game.Share.File.Transfer.WebShareActivity;
import com.Game.Share.File.Transfer.WebShareExpActivity;
import com.Game.Share.File.Transfer.WebShareModeSelectActivity;
import com.Game.Share.File.Transfer.WebTransferActivity;
import com.Game.Share.File.Transfer.WifiModeActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The web-share intro and the screens that only show their layout. */
@Config(shadows = QuietP2p.class)
public class WebShareInviteTest extends StartHarness {

    /** The screen shows the layout's text. */
    static void assertShows(Activity activity, int layout) {
        ViewGroup inflated = (ViewGroup) LayoutInflater.from(activity).inflate(layout, null);
        String expected = null;
        for (int i = 0; i < inflated.getChildCount() && expected == null; i++) {
            View child = inflated.getChildAt(i);
            if (child instanceof TextView) expected = ((TextView) child).getText().toString();
        }
        assertNotNull(expected);
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(android.R.id.content).findViewsWithText(found, expected, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(activity.getClass().getSimpleName() + " shows its layout", found.isEmpty());
        assertTrue(found.get(0).isShown());
    }

    @Test
    public void introMarksItselfShownAndOpensModeSelect() {
        EntrySelectActivity select = open(EntrySelectActivity.class, new Intent(app, EntrySelectActivity.class));
        click(select, R.id.entry_pc);
        Intent intro = nextStarted(WebShareExpActivity.class);
        assertFalse(WebShareExpActivity.isExpPageShown());
        WebShareExpActivity exp = open(WebShareExpActivity.class, intro);
        assertTrue(WebShareExpActivity.isExpPageShown());
        click(exp, R.id.n1);
        Intent mode = nextStarted(WebShareModeSelectActivity.class);
        assertTrue(mode.getBooleanExtra("entry", false));
        assertTrue(exp.isFinishing());
        assertShows(open(WebShareModeSelectActivity.class, mode), R.layout.activity_web_share_mode_select);

        click(select, R.id.entry_pc);
        assertTrue("the intro is shown once", nextStarted(WebShareModeSelectActivity.class).getBooleanExtra("entry", false));
    }

    @Test
    public void scanScreenSendsToPcThroughTheIntroAndOpensInvite() {
        ScanActivity scan = open(ScanActivity.class, new Intent(app, ScanActivity.class).putExtra("entry", true));
        click(scan, R.id.nm);
        Intent intro = nextStarted(WebShareExpActivity.class);
        assertEquals(1, intro.getIntExtra("source", 0));
        WebShareExpActivity exp = open(WebShareExpActivity.class, intro);
        click(exp, R.id.n1);
        assertEquals(1, nextStarted(WebShareModeSelectActivity.class).getIntExtra("source", 0));

        click(scan, R.id.gm);
        assertShows(open(InviteActivity.class, nextStarted(InviteActivity.class)), R.layout.activity_invite);
    }

    @Test
    public void preCheckOpensWebShareWifiModeAndPermissionHelp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectionCheckActivity web = open(ConnectionCheckActivity.class,
                new Intent(app, ConnectionCheckActivity.class).putExtra("code", 3).putExtra("source", 2));
        Intent webShare = nextStarted(WebShareActivity.class);
        assertEquals(2, webShare.getIntExtra("source", 0));
        assertTrue(web.isFinishing());
        assertShows(open(WebShareActivity.class, webShare), R.layout.activity_webshare);

        open(ConnectionCheckActivity.class, new Intent(app, ConnectionCheckActivity.class).putExtra("code", 4));
        assertShows(open(WifiModeActivity.class, nextStarted(WifiModeActivity.class)), R.layout.activity_wifi_mode);

        assertShows(open(WebTransferActivity.class, new Intent(app, WebTransferActivity.class)
                .putExtra("action_", "ok").putExtra("entry", false).putExtra("type", 1)), R.layout.activity_web_transfer);

        ConnectionCheckActivity check = open(ConnectionCheckActivity.class, new Intent(app, ConnectionCheckActivity.class).putExtra("code", 2));
        click(check, R.id.bh);
        assertShows(open(PermissionExpActivity.class, nextStarted(PermissionExpActivity.class)), R.layout.activity_permission_exp);
    }
}
