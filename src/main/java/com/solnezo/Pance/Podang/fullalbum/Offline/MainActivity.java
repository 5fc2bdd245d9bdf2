package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by title and opens the one picked. It is the screens'
 * parent (activity_000_classes), so Up from a screen returns here.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        screenClasses = getResources().getStringArray(R.array.launcher_screen_classes);

        final ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }
}
