/*
 * Shows dashboard_titles as a plain list. A tap opens the screen named at the same index of
 * dashboard_classes through ActivityLauncher, passing that row's title along.
 */
package com.ZalvoTro.NancyAjram;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The launcher screen: one row for each audio screen and store link.
 */
public class Dashboard extends SherlockListActivity {
    private String[] classNames;
    private String[] titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // classNames and titles are parallel arrays: the tapped row's position indexes both, so
        // they must be the same length.
        classNames = getResources().getStringArray(R.array.dashboard_classes);
        titles = getResources().getStringArray(R.array.dashboard_titles);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ActivityLauncher.launchByClassName(this, classNames[position], titles[position]);
    }
}
