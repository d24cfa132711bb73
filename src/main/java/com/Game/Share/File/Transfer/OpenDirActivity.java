package com.Game.Share.File.Transfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.transfer.FileOpener;

/**
 * Lists the folder in extra "path". A tapped folder opens in another OpenDirActivity, a tapped
 * file opens with FileOpener.
 */
public class OpenDirActivity extends ParentActivity implements AdapterView.OnItemClickListener {
    private File[] files;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = new File(getIntent().getStringExtra("path"));
        setTitle(dir.getName());
        files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        ArrayList<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files[position];
        if (file.isDirectory()) {
            startActivity(new Intent(this, OpenDirActivity.class).putExtra("path", file.getAbsolutePath()));
        } else {
            FileOpener.openFile(this, file);
        }
    }
}
