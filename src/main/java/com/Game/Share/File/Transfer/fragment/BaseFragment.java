package com.Game.Share.File.Transfer.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's fragments: one "still alive" check, the host's title, and the storage
 * permission check used before deleting files.
 */
public class BaseFragment extends Fragment {

    /**
     * True while the fragment is attached to a host that is not finishing and its view exists,
     * so callbacks from background work may still touch views, start Glide or show dialogs.
     */
    public boolean isFragmentActive() {
        FragmentActivity activity = getActivity();
        return isAdded() && !isDetached() && !isRemoving() && getView() != null
                && activity != null && !activity.isFinishing();
    }

    /**
     * Whether checking an item may open the send dialog: only while the fragment is alive.
     */
    public boolean canTransfer() {
        return isFragmentActive();
    }

    /**
     * True if external storage may be written; otherwise asks for the permission (request code
     * 124, as SplashActivity) and returns false.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getContext() != null
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 124);
            return false;
        }
        return true;
    }

    /**
     * Shows the title in the host activity.
     */
    public void setTitle(int resId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(resId);
        }
    }

    public void setTitle(String title) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    /**
     * Title hook; a fragment may show it elsewhere (QrWaitingFragment only under WaitingActivity).
     */
    public void showTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Host status line hook; only a fragment hosted by a screen with a status line shows it.
     */
    public void setStatusText(int resId) {
    }
}
