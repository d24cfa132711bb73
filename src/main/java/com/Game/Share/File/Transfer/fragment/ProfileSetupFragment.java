/*
 * Lets the user pick a display name and an avatar, saved to preferences under "user_name" and
 * "profile". Saved values load into the form when the view is created, and the text watcher trims
 * each edit to allowed characters and a length cap. Tapping a grid cell updates the preview and
 * index, and the save button stores both, then finishes or opens the next activity depending on
 * fromPage and the "share_data" argument.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.EntrySelectActivity;
import com.Game.Share.File.Transfer.MainActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.BaseRecyclerAdapter;
import com.Game.Share.File.Transfer.adapter.IconAdapter;
import com.Game.Share.File.Transfer.bean.DeviceIcons;

import app.transfer.GridSpacingDecoration;
import app.transfer.PrefsHelper;

public class ProfileSetupFragment extends BaseFragment implements TextWatcher, View.OnClickListener, BaseRecyclerAdapter.ItemClickListener {

    private ImageView avatarView;
    private EditText nameEdit;
    private IconAdapter avatarAdapter;
    private int avatarIndex;
    /**
     * Only ASCII letters, digits and underscore pass, and only the last character of the text is
     * checked against them.
     */
    private String allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_1234567890";
    /**
     * Read from the "share_data" argument; 1 leads to EntrySelectActivity after saving, and any
     * other value leads to MainActivity.
     */
    private int shareMode;
    /**
     * The value "setting" makes saving just close the screen.
     */
    private String fromPage;

    public void setFromPage(String fromPage) {
        this.fromPage = fromPage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            shareMode = bundle.getInt("share_data");
        }
        return inflater.inflate(R.layout.cj, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarView = view.findViewById(R.id.cu);
        avatarIndex = PrefsHelper.getInt("profile", 0);
        avatarView.setImageResource(DeviceIcons.getIconRes(avatarIndex));
        nameEdit = view.findViewById(R.id.i9);
        // The watcher is attached before setText, so the saved name, or Build.MODEL when none is
        // saved, also passes through afterTextChanged.
        nameEdit.addTextChangedListener(this);
        nameEdit.setText(sanitizeName(PrefsHelper.getString("user_name", Build.MODEL)));
        nameEdit.setSelection(nameEdit.getText().length());

        RecyclerView rvAvatars = view.findViewById(R.id.kb);
        rvAvatars.setLayoutManager(new GridLayoutManager(getActivity(), 4, RecyclerView.VERTICAL, false));
        rvAvatars.addItemDecoration(new GridSpacingDecoration(getActivity(), 4, 20));
        avatarAdapter = new IconAdapter();
        avatarAdapter.setItems(DeviceIcons.getIconList());
        avatarAdapter.setItemClickListener(this);
        rvAvatars.setAdapter(avatarAdapter);

        view.findViewById(R.id.btn_profile_save).setOnClickListener(this);
    }

    private String sanitizeName(String name) {
        // replaceAll takes regular expressions, but these three patterns are plain characters; for
        // example "Pixel 7-Pro" becomes "Pixel_7_Pro", and null becomes "".
        return name != null ? name.replaceAll("-", "_").replaceAll(" ", "_").replaceAll("/", "_") : "";
    }

    @Override
    public void onClick(View v) {
        // Only the save button uses this listener, so no view id is checked; an empty name stops
        // the save with a toast.
        if (TextUtils.isEmpty(nameEdit.getText())) {
            Toast.makeText(getActivity(), "Name is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        PrefsHelper.putInt("profile", avatarIndex);
        PrefsHelper.putString("user_name", nameEdit.getText().toString());
        if (fromPage != null && fromPage.equals("setting")) {
            getActivity().finish();
        } else {
            if (shareMode == 1) {
                startActivity(new Intent(getActivity(), EntrySelectActivity.class));
            } else {
                startActivity(new Intent(getActivity(), MainActivity.class));
            }
            getActivity().finish();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position is also the saved avatar index, which onViewCreated turns back into an
        // image through DeviceIcons.getIconRes; the adapter item is a drawable resource id.
        avatarIndex = position;
        avatarView.setImageResource(avatarAdapter.getItem(position));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nameEdit.removeTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!TextUtils.isEmpty(s)) {
            String result = s.toString();
            // If the final character is not allowed it is dropped, so typing "bob!" leaves "bob".
            char endChar = result.charAt(result.length() - 1);
            boolean isAllowed = false;
            for (char ch : allowedChars.toCharArray()) {
                if (ch == endChar) {
                    isAllowed = true;
                    break;
                }
            }
            if (!isAllowed) {
                result = result.substring(0, result.length() - 1);
            }
            // Names with a character in U+4E00..U+9FA5 are capped at 6 characters, others at 16;
            // for example, 17 Latin characters are cut to the first 16.
            int maxLength = containsChinese(result) ? 6 : 16;
            if (result.length() >= maxLength) {
                // The listener is removed around setText, which would otherwise call
                // afterTextChanged again and recurse; both branches also move the cursor to the
                // end.
                nameEdit.removeTextChangedListener(this);
                nameEdit.setText(result.subSequence(0, maxLength));
                nameEdit.setSelection(nameEdit.getText().length());
                nameEdit.addTextChangedListener(this);
            } else {
                nameEdit.removeTextChangedListener(this);
                nameEdit.setText(result);
                nameEdit.setSelection(result.length());
                nameEdit.addTextChangedListener(this);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Returns false for null, and true as soon as one character falls in the range checked by
     * isChineseChar.
     */
    public static boolean containsChinese(String text) {
        if (text == null) {
            return false;
        }
        for (char c : text.toCharArray()) {
            if (isChineseChar(c)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isChineseChar(char c) {
        return c >= 0x4E00 && c <= 0x9FA5;
    }
}
