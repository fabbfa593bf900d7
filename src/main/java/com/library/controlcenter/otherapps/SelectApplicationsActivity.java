/*
 * Shows the app picker screen: after setting its layout it attaches an AppListAdapter and a
 * vertical LinearLayoutManager to the list view.
 */
package com.library.controlcenter.otherapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.library.controlcenter.R;

public class SelectApplicationsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_apps);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.apps_recyclerView);
        // The adapter reads saved selections and scans installed apps in its constructor, so that
        // work runs here during onCreate.
        recyclerView.setAdapter(new AppListAdapter(this));
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }
}
