/*
 * Turns an update-check JSON string into a VersionInfo, opens the app's Play Store page, and
 * builds update notes in the user's chosen language. VersionInfo.parse reads the top-level fields
 * and one LocaleUpdateInfo per "update_info" entry. The instance methods then work from the
 * VersionInfo given to the constructor and the Context kept beside it. buildUpdateText takes its
 * notes from the locale list that parse filled in.
 */
package com.Game.Share.File.Transfer.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.Game.Share.File.Transfer.bean.DeviceInfo;
import app.transfer.LocalePrefs;

public class AppUpdateHelper {
   public Context context;
   private VersionInfo versionInfo;
   private AlertDialog dialog;
   public AppUpdateHelper(Context context ,VersionInfo versionInfo) {
       this.versionInfo = versionInfo;
       this.context = context;
   }

   // 进入谷歌之家
    public void openStore(Context context, String packageName) {
        // Sets NEW_TASK so the activity can be started from a non-Activity context. If the Play
        // Store package is installed, the intent is pinned to it; otherwise any app that handles
        // the https URL may open it. With no handler at all, the ActivityNotFoundException is only
        // printed.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (DeviceInfo.isAppInstalled(context, "com.android.vending")) {
                intent.setPackage("com.android.vending");
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    // 构建 更新描述信息文本
    private String buildUpdateText() {
        // With no version info the notes are an empty string rather than null.
        if (versionInfo == null) {
            return "";
        }
        // 成功获取版本号信息
        StringBuffer builder = new StringBuffer();
        LocaleUpdateInfo info = null;

//匹配 更新描述信息
        for (LocaleUpdateInfo item : versionInfo.updateInfos) {
            // Looks for the entry whose locale equals the language code of the app's saved
            // language choice. The English search below runs only when this finds nothing.
            if (item.locale.equals(LocalePrefs.toLocale(LocalePrefs.getLanguageIndex(context)).getLanguage())) {
                info = item;
                break;
            }
        }
        // 如果没找到，使用默认的英语
        if (info == null) {
            for (LocaleUpdateInfo item : versionInfo.updateInfos) {
                if (item.locale.equals("en")) {
                    info = item;
                    break;
                }
            }
        }

        // If no entry matches either language, the result stays empty. Every line gets a trailing
        // newline, so the lines "a" and "b" give "a\nb\n".
        if (info != null) {
            for (String line : info.lines) {
                builder.append(line);
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    // 升级请求
    public static class VersionInfo {

        /**
         * Filled only by parse, since the constructor is private.
         */
        public int versionCode;
        public String size, iconUrl, versionName;
        public List<LocaleUpdateInfo> updateInfos;
        public boolean forceUpdate;

        private VersionInfo(String versionName, int versionCode, String size,
                            List<LocaleUpdateInfo> updateInfos, boolean forceUpdate, String iconUrl) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.size = size;
            this.updateInfos = updateInfos;
            this.forceUpdate = forceUpdate;
            this.iconUrl = iconUrl;
        }

        // jsonobject 对象解析
        public static VersionInfo parse(String json) {
            // Returns null for null or empty input. A missing key, a wrongly typed key, or
            // malformed JSON throws JSONException, which is printed, and null is returned. The
            // caller never gets a partly filled object.
            if (TextUtils.isEmpty(json)) return null;

            try {
                JSONObject versionJson = new JSONObject(json);
                String versionName = versionJson.getString("version_name");
                int versionCode = versionJson.getInt("version_code");
                String iconUrl = versionJson.getString("icon_url");
                boolean forceUpdate = versionJson.getBoolean("force_update");
                // 文件大小
                String size = versionJson.getString("size");

                JSONArray updateInfoArray = versionJson.getJSONArray("update_info");
                List<LocaleUpdateInfo> updateInfos = new ArrayList<LocaleUpdateInfo>();
                for (int i = 0; i < updateInfoArray.length(); i++) {
                    // Each array element is turned back into text and parsed again as its own
                    // JSONObject.
                    JSONObject localeUpdateInfoObject = new JSONObject(updateInfoArray.get(i).toString());
                    LocaleUpdateInfo localeUpdateInfo = new LocaleUpdateInfo();
                    localeUpdateInfo.locale = localeUpdateInfoObject.getString("locale");

                    JSONArray infoArray = localeUpdateInfoObject.getJSONArray("info");//多种语言的解析
                    List<String> infoList = new ArrayList<>();
                    for (int j = 0; j < infoArray.length(); j++) {
                        infoList.add(infoArray.getString(j));
                    }
                    localeUpdateInfo.lines = infoList;
                    updateInfos.add(localeUpdateInfo);
                }
                return new VersionInfo(versionName, versionCode, size, updateInfos, forceUpdate, iconUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
    /**
     * Holds one language's change lines, keyed by the language code compared in buildUpdateText.
     */
    public static class LocaleUpdateInfo {
        List<String> lines;//描述更新记录
        String locale;//当前语言
    }

    /**
     * The reference is cleared only when the dialog was actually showing. A dialog that exists but
     * is hidden is kept.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void onDismissed()  {

    }
}
