/*
 * Shows CategoryFragment inside container ex and, while its view exists, registers itself with
 * FileSelectActivity as the action-mode host. Registration happens in onCreateView and is undone
 * in onDestroyView. canEnterActionMode doubles as a back step for the nested category pages.
 */
package com.Game.Share.File.Transfer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.Game.Share.File.Transfer.FileSelectActivity;
import com.Game.Share.File.Transfer.R;

public class FileSelectFragment extends BaseFragment implements ActionModeHost {
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            ((FileSelectActivity) activity).unregisterHost(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            ((FileSelectActivity) activity).registerHost(this);
        }

        return inflater.inflate(R.layout.c4, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // replace rather than add, so recreating the view leaves a single CategoryFragment in the
        // container.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.ex, new CategoryFragment());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns false, without popping, when the activity is a FileSelectActivity in any mode other
     * than 1. Otherwise it pops the child back stack immediately and returns true only if an entry
     * was actually popped. An empty stack gives false.
     */
    @Override
    public boolean canEnterActionMode() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity &&
                ((FileSelectActivity) activity).getMode() != 1) {
            return false;
        }
        return getChildFragmentManager().popBackStackImmediate();
    }
}
