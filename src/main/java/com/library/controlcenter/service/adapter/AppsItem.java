/*
 * Builds the app shortcuts for the apps widget by resolving a fixed list of package names through
 * the PackageManager into AppInfo entries with label and icon, then asks the adapter to redraw the
 * apps row. Packages that are not installed are skipped, so the list keeps the array's order minus
 * missing apps.
 */
package com.library.controlcenter.service.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import com.debug.log.Logger;
import com.library.controlcenter.R;
import com.library.controlcenter.service.model.AppInfo;
import com.library.controlcenter.widgets.WidgetItem;

public class AppsItem extends ListItem {

    /**
     * Candidate packages in display order; each is checked against the installed apps when an
     * AppsItem is built.
     */
    private static final String[] packageNames = {
            "com.android.chrome",
            "com.facebook.katana",
            "com.google.android.youtube",
            "com.google.android.gm",
            "com.facebook.orca",
            "com.google.android.music",
            "com.spotify.music"};


    private Context context;
    private final ItemAdapter adapter;

    /**
     * Static, so each new AppsItem clears and refills the single list that getApps returns for
     * every instance.
     */
    private static ArrayList<AppInfo> apps;

    public ArrayList<AppInfo> getApps() {
        return apps;
    }

    public AppsItem(Context context, ItemAdapter adapter) {
        this.adapter = adapter;
        this.context = context;

        apps = new ArrayList<>();
        loadApps();
    }

    private void loadApps() {
        for (String packageName : packageNames) {
            try {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
                Drawable img = context.getPackageManager().getApplicationIcon(app);
                String titulo = (String) context.getPackageManager().getApplicationLabel(app);
                apps.add(new AppInfo(packageName, titulo, img));
            }
            catch ( PackageManager.NameNotFoundException e ) {
                Logger.debug("Name not found");
                e.printStackTrace();
            }
        }
        // Runs once after the loop, so the row is redrawn a single time however many packages
        // resolved.
        adapter.notifyWidgetChanged(WidgetItem.WidgetType.APPS);
    }

    @Override
    public int getViewType() {
        return R.layout.vh_left_apps;
    }


}
