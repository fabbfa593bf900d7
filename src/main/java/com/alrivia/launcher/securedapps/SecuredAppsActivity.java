/*
 * Lists every launcher activity, sorted by display name, with a switch per row that reads and
 * writes that package's lock state in IconOrderDatabase. The list is queried once in onCreate, and
 * the inner adapter and holders use the activity's database, package manager and list directly.
 */
package com.alrivia.launcher.securedapps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.appmanager.BlockState;
import com.alrivia.launcher.appmanager.database.IconOrderDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Protected apps: every launchable app with a switch; a switched-on app asks for the PIN when it
 * is opened from the home screen.
 */
public class SecuredAppsActivity extends AppCompatActivity {

    private IconOrderDatabase database;
    private PackageManager packageManager;
    /**
     * Fixed after onCreate: installs or removals while the screen is open do not show here.
     */
    private List<ResolveInfo> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secured_apps);

        database = new IconOrderDatabase(this);
        packageManager = getPackageManager();
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities a launcher lists, so apps
        // without one cannot be locked here.
        Intent launchable = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        apps = packageManager.queryIntentActivities(launchable, 0);
        // DisplayNameComparator loads each label through the package manager, so the order follows
        // the visible names.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.secured_apps_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new SecuredAppsAdapter());
    }

    private class SecuredAppsAdapter extends RecyclerView.Adapter<AppViewHolder> {

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_secured_app, parent, false));
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            holder.bind(apps.get(position));
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    private class AppViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

        private final ImageView icon;
        private final TextView title;
        private final SwitchCompat lock;
        private String packageName;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.secured_app_icon);
            title = (TextView) itemView.findViewById(R.id.secured_app_title);
            lock = (SwitchCompat) itemView.findViewById(R.id.secured_app_switch);
        }

        void bind(ResolveInfo app) {
            // packageName is updated before the switch is touched, so onCheckedChanged writes the
            // package this recycled row now shows.
            packageName = app.activityInfo.packageName;
            icon.setImageDrawable(app.loadIcon(packageManager));
            title.setText(app.loadLabel(packageManager));
            // The listener is set after the stored state, so binding stores nothing.
            lock.setOnCheckedChangeListener(null);
            // The switch is on only for BLOCKED; any other stored state shows as off.
            lock.setChecked(database.getBlockState(packageName) == BlockState.BLOCKED);
            lock.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Runs only for user toggles, since bind() detaches the listener while setting the
            // state; two launcher activities of one package share this one stored state.
            database.setBlockState(packageName, isChecked);
        }
    }
}
