/*
 * Lets the user choose where received files are saved, internal storage or an SD card, and keeps
 * that choice in the "storage" preference (0 internal, 1 SD card). buildStorageOptions adds one
 * option row per available storage. Each row is tagged with its checkbox, and each checkbox is
 * tagged with its storage index. Check changes go through onCheckedChanged, which keeps a single
 * selection and saves it with applyStorageSelection. The panel slides between a collapsed position
 * from getCollapsedOffset and 0, while toggleExpanded animates the panel, the arrow and a dimming
 * overlay together. While resumed, the fragment is registered with WaitingActivity.
 */
package com.Game.Share.File.Transfer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.WaitingActivity;

import app.transfer.Analytics;
import app.transfer.SizeFormatter;
import app.transfer.PrefsHelper;
import app.transfer.StoragePathUtil;
import app.transfer.StoragePaths;

public class SavePathFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ActionModeHost {

    private ImageView iconView;
    private TextView titleText;
    private TextView spaceText;
    private ProgressBar spaceBar;
    private TextView pathText;


    public View arrowView, panelView;
    public View internalOption; // storage
    public CheckBox internalCheck;
    private LinearLayout optionContainer;
    /**
     * The checkbox onCheckedChanged treats as the current choice. buildStorageOptions sets it to
     * internal when the preference is 0 or no SD card is found, and to the SD checkbox when the
     * preference is 1 and an SD card exists.
     */
    CompoundButton selectedButton;
    public View sdCardOption; // sdcard

    public CheckBox sdCheck;
    public View optionsHeader, closeOverlay;
    /**
     * Kept so onDestroyView can remove the posted collapse if it has not run yet.
     */
    private Runnable layoutRunnable;
    /**
     * The running dim animation, cancelled before a new one starts and when the view is destroyed.
     */
    private ValueAnimator overlayAnimator;
    public SavePathFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        // Registration is cleared on pause and set again on resume, so the activity holds this
        // fragment only while it is resumed.
        if (activity instanceof WaitingActivity) {
            ((WaitingActivity) activity).setConnectFragment(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity instanceof WaitingActivity) {
            ((WaitingActivity) activity).setConnectFragment(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fg,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeOverlay = view.findViewById(R.id.fn);
        closeOverlay.setOnClickListener(this);
        iconView = view.findViewById(R.id.cu);
        titleText = view.findViewById(R.id.oi);
        spaceText = view.findViewById(R.id.az);
        spaceBar = view.findViewById(R.id.b0);
        optionContainer = view.findViewById(R.id.nb);
        optionsHeader = view.findViewById(R.id.fh);
        buildStorageOptions();
        pathText = view.findViewById(R.id.kz);
        // pathText must already be found, because applyStorageSelection writes to it. It also
        // rewrites the stored value and logs a path change event on every view creation.
        applyStorageSelection(PrefsHelper.getInt("storage", 0));

        arrowView = view.findViewById(R.id.av);
        arrowView.setOnClickListener(this);
        panelView = view.findViewById(R.id.iy);
        panelView.setOnClickListener(this);
        // The light status bar flag exists from API 23. Clearing it makes the status bar icons
        // draw light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getActivity().getWindow().getDecorView();
            // We want to change tint color to white again.
            // You can also record the flags in advance so that you can turn UI back completely if
            // you have set other flags before, such as translucent or full screen.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // Views have zero height before layout, so the collapse that needs real heights is posted
        // to run afterwards.
        scheduleInitialLayout();
    }
    /**
     * Refreshes the summary row. It shows the SD card only when the preference is nonzero and an
     * SD path is currently found, and falls back to internal storage otherwise.
     */
    public void updateStorageInfo() {
        int storage = PrefsHelper.getInt("storage", 0);
        iconView.setImageResource(storage != 0 && StoragePathUtil.getSdCardPath() != null ? R.mipmap.ac : R.mipmap.a6);
        titleText.setText(storage != 0 && StoragePathUtil.getSdCardPath() != null ? R.string.hn : R.string.ds);
        if (storage != 0 && StoragePathUtil.getSdCardPath() != null) {
            long availableSdSpace = StoragePathUtil.getAvailableSpace(StoragePathUtil.getSdCardPath());
            long totalSdSpace = StoragePathUtil.getTotalSpace(StoragePathUtil.getSdCardPath());
            spaceText.setText(getString(R.string.ax) + ": " + SizeFormatter.format(availableSdSpace) + "/" + SizeFormatter.format(totalSdSpace));
            // Bytes are divided by 1000 so the values fit in an int. For example, total
            // 128,000,000,000 and available 32,000,000,000 give max 128,000,000 and progress
            // 96,000,000, a bar 75% full of used space.
            spaceBar.setMax((int) (totalSdSpace / 1000));
            spaceBar.setProgress((int) ((totalSdSpace - availableSdSpace) / 1000));
        } else {
            long availableInSpace = StoragePathUtil.getAvailableSpace(StoragePathUtil.getInternalPath());
            long totalInSpace = StoragePathUtil.getTotalSpace(StoragePathUtil.getInternalPath());
            spaceText.setText(getString(R.string.ax) + ": " + SizeFormatter.format(availableInSpace) + "/" + SizeFormatter.format(totalInSpace));
            spaceBar.setMax((int) (totalInSpace / 1000));
            spaceBar.setProgress((int) ((totalInSpace - availableInSpace) / 1000));
        }
    }
    private void scheduleInitialLayout() {
        layoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Does nothing if isFragmentActive reports false by the time the posted runnable
                // runs. A rotation of 180 marks the arrow as collapsed.
                if (isFragmentActive()) {
                    panelView.setTranslationY(getCollapsedOffset());
                    arrowView.setRotation(180);
                    updateStorageInfo();
                }
            }
        };
        panelView.post(layoutRunnable);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (layoutRunnable != null) {
            panelView.removeCallbacks(layoutRunnable);
        }
        if (overlayAnimator != null) {
            overlayAnimator.cancel();
        }
        // The listener is removed before cancelling so that the cancel cannot trigger the end
        // callback, which touches views and calls updateStorageInfo.
        panelView.animate().setListener(null).cancel();
    }
    /**
     * Builds the option list. The internal row is always added, and the SD row only when
     * getSdCardPath is non-null. The storage index tags 0 and 1 are what onCheckedChanged parses
     * and saves.
     */
    private void buildStorageOptions() {
        int storageType = PrefsHelper.getInt("storage", 0);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        internalOption = inflater.inflate(R.layout.fe, null, false);
        internalOption.setBackground(null);

        TextView nameText = internalOption.findViewById(R.id.oi);
        nameText.setText(R.string.ds);

        internalCheck = internalOption.findViewById(R.id.ls);
        // Internal storage is also checked when the preference is 1 but no SD card is found.
        internalCheck.setChecked(storageType == 0 || StoragePathUtil.getSdCardPath() == null);
        internalCheck.setTag(0);
        internalCheck.setOnCheckedChangeListener(this);
        internalOption.setTag(internalCheck);
        internalOption.setOnClickListener(this);

        ImageView storageIcon = internalOption.findViewById(R.id.cu);
        storageIcon.setImageResource(R.mipmap.a6);

        TextView storageSpace = internalOption.findViewById(R.id.az);
        long availableSpace = StoragePathUtil.getAvailableSpace(StoragePathUtil.getInternalPath());
        long totalSpace = StoragePathUtil.getTotalSpace(StoragePathUtil.getInternalPath());
        // append keeps whatever label text the layout already gives this view and adds the free
        // and total sizes after it.
        storageSpace.append(": " + SizeFormatter.format(availableSpace) + "/" + SizeFormatter.format(totalSpace));

        ProgressBar spaceProgress = internalOption.findViewById(R.id.b0);
        spaceProgress.setMax((int) (totalSpace / 1000));
        spaceProgress.setProgress((int) ((totalSpace - availableSpace) / 1000));
        optionContainer.addView(internalOption);

        // Internal storage is the checked option also when "storage" is 1 but no SD card is
        // found, so it is the selected button then too.
        if (storageType == 0 || StoragePathUtil.getSdCardPath() == null) {
            selectedButton = internalCheck;
        }

        String sdPath = StoragePathUtil.getSdCardPath();
        if (sdPath != null) {
            sdCardOption = LayoutInflater.from(getActivity()).inflate(R.layout.fe, null, false);
            TextView sdCardName = sdCardOption.findViewById(R.id.oi);
            sdCardName.setText(R.string.hn);

            sdCheck = sdCardOption.findViewById(R.id.ls);
            sdCheck.setChecked(storageType == 1);
            sdCheck.setTag(1);
            sdCheck.setOnCheckedChangeListener(this);
            sdCardOption.setTag(sdCheck);
            sdCardOption.setOnClickListener(this);

            ImageView sdCardIcon = sdCardOption.findViewById(R.id.cu);
            sdCardIcon.setImageResource(R.mipmap.ac);

            TextView sdAvailableSpace = sdCardOption.findViewById(R.id.az);
            long sdAvailable = StoragePathUtil.getAvailableSpace(sdPath);
            long sdTotal = StoragePathUtil.getTotalSpace(sdPath);
            sdAvailableSpace.append(": " + SizeFormatter.format(sdAvailable) + "/" + SizeFormatter.format(sdTotal));
            ProgressBar progressBar = sdCardOption.findViewById(R.id.b0);
            progressBar.setMax((int) (sdTotal / 1000));
            progressBar.setProgress((int) ((sdTotal - sdAvailable) / 1000));
            optionContainer.addView(sdCardOption);
            if (storageType == 1) {
                selectedButton = sdCheck;
            }
        }
    }

    /**
     * Keeps exactly one box checked. When a different box fires, the previous one is unchecked
     * with its listener detached, so that change does not call back in here. When the selected box
     * itself fires, for example on an uncheck, it is forced back to checked, so the selection can
     * never become empty. For example, with internal selected, tapping the SD row checks sdCheck,
     * unchecks internalCheck, saves 1 and shows the SD directory.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (selectedButton != buttonView) {
            selectedButton.setOnCheckedChangeListener(null);
            selectedButton.setChecked(false);
            selectedButton.setOnCheckedChangeListener(this);
        } else {
            selectedButton.setOnCheckedChangeListener(null);
            selectedButton.setChecked(true);
            selectedButton.setOnCheckedChangeListener(this);
        }
        Object storageType = buttonView.getTag();
        if (storageType != null) {
            applyStorageSelection(Integer.parseInt(storageType.toString()));

        }
        selectedButton = buttonView;
    }

    /**
     * Saves the index and shows the target directory, using the same rule as updateStorageInfo:
     * the SD directory only when the index is nonzero and an SD path exists.
     */
    private void applyStorageSelection(int storageSelection) {
        PrefsHelper.putInt("storage", storageSelection);
        pathText.setText(getString(R.string.il) + ": " + (storageSelection != 0 && StoragePathUtil.getSdCardPath() != null ? StoragePaths.getSdCardDir() : StoragePaths.getInShareDir()));
        Analytics.logEvent("Click_Receive", "SavePathChange");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.av) {
            toggleExpanded();
        } else if (v == panelView && panelView.getTranslationY() == getCollapsedOffset()) {
            toggleExpanded();
        } else if (v == closeOverlay) {
            toggleExpanded();
        } else {
            Object tag = v.getTag();
            // Option rows carry their checkbox as tag. A hidden checkbox means the panel is
            // collapsed, or that there is only one option, so the tap toggles the panel instead of
            // selecting.
            if (tag instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) tag;
                if (checkBox.getVisibility() != View.VISIBLE) {
                    toggleExpanded();
                } else {
                    checkBox.setChecked(true);
                }
            }
        }
    }

    public void toggleExpanded() {
        if (internalOption != null) {
            final float collapsedOffset = getCollapsedOffset();
            // Direction is chosen by exact equality with the collapsed offset. A tap while the
            // panel is mid-animation therefore takes the closing branch.
            if (panelView.getTranslationY() == collapsedOffset) {
                // expanding
                panelView.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The internal checkbox is shown only when an SD row exists. With a single
                        // storage there is nothing to choose.
                        if (internalCheck != null && sdCardOption != null) {
                            internalCheck.setVisibility(View.VISIBLE);
                        }
                        if (sdCheck != null) {
                            sdCheck.setVisibility(View.VISIBLE);
                        }
                        optionsHeader.setBackgroundResource(R.drawable.jy);
                        final TypedValue outValue = new TypedValue();
                        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                        // The ripple background is given only when there are two options, and 0
                        // clears it otherwise.
                        internalOption.setBackgroundResource(sdCardOption != null ? outValue.resourceId : 0);
                    }
                }).start();
                arrowView.animate().rotation(0).setDuration(200).start();
                animateOverlay(0f, .5f);
                // While expanded, a tap anywhere on the root view collapses the panel.
                // setOnClickListener also makes the root clickable again after the closing branch
                // turned that off.
                getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleExpanded();
                    }
                });
                closeOverlay.setVisibility(View.GONE);
                Analytics.logEvent("Click_Receive", "SavePathOpen");
            } else {
                // closing
                panelView.animate().translationY(collapsedOffset).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (internalCheck != null) {
                            internalCheck.setVisibility(View.INVISIBLE);
                        }
                        if (sdCheck != null) {
                            sdCheck.setVisibility(View.INVISIBLE);
                        }
                        optionsHeader.setBackgroundResource(R.drawable.jz);
                        internalOption.setBackground(null);
                        closeOverlay.setVisibility(View.VISIBLE);
                        updateStorageInfo();
                    }
                }).start();
                arrowView.animate().rotation(180).setDuration(200).start();
                animateOverlay(.5f, 0f);
                // Stops the root view from taking clicks while collapsed. Its listener stays set
                // until the next expansion.
                getView().setClickable(false);
                getView().setLongClickable(false);
            }
        }
    }

    /**
     * Fades the root background between transparent and black over 200 ms. A value of 0.5 gives
     * alpha (int)(0.5 * 255) = 127. The previous fade is cancelled so that two animators do not
     * fight over the colour.
     */
    private void animateOverlay(float start, float target) {
        if (overlayAnimator != null) {
            overlayAnimator.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(start, target);
        overlayAnimator = animator;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                getView().setBackgroundColor(Color.argb((int) (Float.parseFloat(animation.getAnimatedValue().toString()) * 255), 0, 0, 0));
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Returns how far to push the panel down so that only the arrow's parent row, the option
     * container's top margin and one option row stay visible. For example, panel 600, header 120,
     * margin 16 and option 160 give an offset of 304. The result is 0 before the options are
     * built, and it is meaningless before layout.
     */
    public int getCollapsedOffset() {
        if (internalOption == null) {
            return 0;
        }
        int optionHeight = internalOption.getHeight();
        // The option container's parent must be a LinearLayout, because its layout params are cast
        // to LinearLayout.LayoutParams to read the top margin.
        int topSpacing = ((LinearLayout.LayoutParams) ((LinearLayout)internalOption.getParent()).getLayoutParams()).topMargin;

        return panelView
                .getHeight() - ((LinearLayout) arrowView.getParent()).getHeight() - topSpacing - optionHeight;
    }

    /**
     * Returns false and does nothing unless the panel is fully expanded at translation 0. In that
     * case it starts collapsing the panel and returns true.
     */
    @Override
    public boolean canEnterActionMode() {
        if (panelView.getTranslationY() != 0) {
            return false;
        }
        toggleExpanded();
        return true;
    }

}
