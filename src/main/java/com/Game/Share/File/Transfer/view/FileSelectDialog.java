/*
 * Shows an alert dialog with two rows for one FileInfo: the file at its own path, with a Glide
 * preview and its byte length, and the folder at filePath, with its folder size and a checkbox.
 * Ticking the checkbox adds a FileItem for the folder to the shared TaskManager, keyed by
 * filePath, and unticking removes it. The dialog ticks the box on open, so the folder is queued as
 * soon as the dialog shows. Closing through the ly view keeps it queued, while the close view or
 * any other dismissal unticks it.
 */
package com.Game.Share.File.Transfer.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileInfo;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import app.transfer.TaskManager;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;

/**
 * Dialog for an app picked together with its data folder (filePath); its checkbox keeps that
 * folder in TaskManager. Works from either a fragment or an activity.
 */
public class FileSelectDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    FileInfo fileInfo;
    String filePath;
    private AlertDialog dialog;
    private Fragment fragment;
    private Activity activity;

    public FileSelectDialog(FileInfo info, String path, Fragment fragment) {
        this.fileInfo = info;
        this.filePath = path;
        this.fragment = fragment;
    }

    public FileSelectDialog(FileInfo info, String path, Activity activity) {
        this.fileInfo = info;
        this.filePath = path;
        this.activity = activity;
    }

    /**
     * Set afresh on each showDialog from a newly inflated view, so its tag starts empty; that tag
     * is the only record that the dialog was closed through this view.
     */
    public TextView checkLabel;

    public void showDialog() {
        Context context = null;
        // A fragment wins over an activity; a fragment with no context gives null and nothing is
        // shown.
        if (fragment != null) {
            context = fragment.getContext();
        } else if (activity != null) {
            context = activity;
        }
        if (context == null || fileInfo == null) {
            return;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.cu, null, false);
        checkLabel = view.findViewById(R.id.ly);
        checkLabel.setOnClickListener(this);

        ImageView previewView = view.findViewById(R.id.g4);
        if (fragment != null) {
            Glide.with(fragment).load(PathUtils.resolve(fileInfo.getPath())).apply(new RequestOptions().placeholder(R.mipmap.ap)).centerCrop().into(previewView);
        } else if (activity != null) {
            Glide.with(activity).load(PathUtils.resolve(fileInfo.getPath())).apply(new RequestOptions().placeholder(R.mipmap.ap)).centerCrop().into(previewView);
        }
        ((TextView) view.findViewById(R.id.aq))
                .setText(fileInfo.getName() + String.format(" (%s)", context.getString(R.string.ao)));
        ((TextView) view.findViewById(R.id.as))
                .setText(SizeFormatter.format(new File(fileInfo.getPath()).length()));

        // The listener is set before ticking so that setChecked(true) runs onCheckedChanged and
        // queues the folder; checkLabel must already be found because that callback sets its text.
        CheckBox checkBox = view.findViewById(R.id.d5);
        checkBox.setOnCheckedChangeListener(this);
        checkBox.setChecked(true);
        // The row and the close view carry the checkbox as their tag, so onClick can reach it
        // without a field.
        view.findViewById(R.id.d7).setTag(checkBox);
        view.findViewById(R.id.d7).setOnClickListener(this);

        View closeView = view.findViewById(R.id.cd);
        closeView.setTag(checkBox);
        closeView.setOnClickListener(this);

        previewView = view.findViewById(R.id.ap);
        if (fragment != null) {
            Glide.with(fragment).load(PathUtils.resolve(fileInfo.getPath())).apply(new RequestOptions().placeholder(R.mipmap.ap)).centerCrop().into(previewView);
        } else if (activity != null) {
            Glide.with(activity).load(PathUtils.resolve(fileInfo.getPath())).apply(new RequestOptions().placeholder(R.mipmap.ap)).centerCrop().into(previewView);
        }
        ((TextView) view.findViewById(R.id.d3))
                .setText(fileInfo.getName() + String.format(" (%s)", context.getString(R.string.d4)));
        ((TextView) view.findViewById(R.id.d6))
                .setText(SizeFormatter.format(SizeFormatter.getFolderSize(filePath)));

        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // No tag means the dialog closed without a click on the ly view, for
                        // example by back press, outside touch or the close view. The folder is
                        // then unticked and so removed from TaskManager; after a ly click the tick
                        // stays.
                        if (checkLabel.getTag() == null) {
                            checkBox.setChecked(false);
                        }
                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cd) {
            Object tag = v.getTag();
            if (tag instanceof CheckBox) {
                ((CheckBox) tag).setChecked(false);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        } else if (v.getId() == R.id.ly) {
            // Marks this exit for the dismiss listener, which then leaves the checkbox ticked.
            v.setTag(true);

            if (dialog != null) {
                dialog.dismiss();
            }

        } else if (v.getId() == R.id.d7) {
            Object tag = v.getTag();
            // Toggling goes through onCheckedChanged, so a row tap adds or removes the folder just
            // like the box itself.
            if (tag instanceof CheckBox) {
                ((CheckBox) tag).toggle();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.d5) {
            // The text follows the tick: hx when ticked, hw when not.
            checkLabel.setText(isChecked ? R.string.hx : R.string.hw);
            if (!isChecked) {
                TaskManager.getInstance().removeById(filePath);
            } else {
                // Keeps one entry per filePath even if one already exists, for example from an
                // earlier showing of this dialog where the folder was kept.
                if (!TaskManager.getInstance().containsId(filePath)) {
                    FileItem item = new FileItem();
                    item.file = new File(filePath);
                    item.info = new FileItem.FileItemInfo();
                    item.info.fileInfo = fileInfo;
                    TaskManager.getInstance().add(item);
                }
            }
        }
    }

}
