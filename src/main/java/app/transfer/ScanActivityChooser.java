/*
 * Picks ScanActivityNew when the "scan_page_ui" preference is true; otherwise, and by default,
 * ScanActivity.
 */
package app.transfer;

import android.app.Activity;

import com.Game.Share.File.Transfer.ScanActivity;
import com.Game.Share.File.Transfer.ScanActivityNew;

public class ScanActivityChooser {

    /**
     * 快捷 Api
     */
    public static Class<? extends Activity> getActivityClass() {
        return PrefsHelper.getBoolean("scan_page_ui", false)?ScanActivityNew.class: ScanActivity.class;
    }
}
