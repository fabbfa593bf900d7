/*
 * Backs a two-section app picker list. The first section is enabledApps, an INCLUDE header
 * followed by the saved selections in saved order. The second is otherApps, an EXCLUDE header
 * followed by the remaining launchable installed apps. Adapter positions run through enabledApps
 * and then continue into otherApps, a layout that getItem, getItemCount and both move methods
 * depend on. A tap on a row's action button moves its item to the other section and reports the
 * rebind and the move to the RecyclerView. It then saves the new selection and sends a local
 * broadcast.
 */
package com.library.controlcenter.otherapps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.library.controlcenter.R;
import com.library.controlcenter.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final AppItem includeHeader;
    private final AppItem excludeHeader;
    private int selectedPosition = 0;
    private final List<AppItem> otherApps = new ArrayList<>();
    private List<AppItem> enabledApps = new ArrayList<>();
    private Context context;

    public AppListAdapter(Context context) {
        this.context = context;
        // add headers:
        includeHeader = new AppItem("INCLUDE", "");
        // Only the INCLUDE header asks for the divider above its title; HeaderViewHolder.bind
        // hides that view for EXCLUDE.
        includeHeader.setShowTopDivider(true);
        excludeHeader = new AppItem("EXCLUDE", "");
        excludeHeader.setShowTopDivider(false);
        includeHeader.setHeader(true);
        excludeHeader.setHeader(true);

        // add the selected apps:
        enabledApps.add(includeHeader);
        enabledApps.addAll(PreferenceStore.getSelectedApps(context));

        // add the header:
        otherApps.add(excludeHeader);

        // get installed apps:
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : applications) {
            // Apps without a launch intent are left out of both sections.
            if (hasLaunchIntent(packageManager, applicationInfo.packageName)) {
                AppItem appItem = new AppItem(
                        packageManager.getApplicationLabel(applicationInfo).toString(),
                        applicationInfo.packageName);
                // contains relies on AppItem.equals, so the match is by package name; an app whose
                // package is already saved stays out of otherApps.
                if (enabledApps.contains(appItem)) {
                    appItem.setIncluded(true);
                } else {
                    otherApps.add(appItem);
                }
            }
        }
        // Only otherApps is sorted; enabledApps keeps the saved order.
        Collections.sort(otherApps, new AppItemComparator());
    }

    private static boolean hasLaunchIntent(PackageManager packageManager, String packageName) {
        return packageManager.getLaunchIntentForPackage(packageName) != null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a header row and 1 an app row, matching getItemViewType; any other value
        // throws below.
        switch (viewType) {
            case 0:
                return new HeaderViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_apps, parent, false)
                );
            case 1:
                return new AppViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_other_apps, parent, false));
        }
        throw new RuntimeException("No view holder for view type: " + viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AppViewHolder) {
            ((AppViewHolder) holder).bind(getItem(position));
        } else {
            ((HeaderViewHolder) holder).bind(getItem(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (getItem(position).isHeader()) ? 0 : 1;
    }

    /**
     * The direction is chosen by the item's included flag, not by which list currently holds it.
     */
    private void onItemClick(final int position) {
        final AppItem item = getItem(position);
        if (item.isIncluded()) {
            moveToOtherApps(item, position);
        } else {
            moveToEnabledApps(item, position);
        }
    }

    private void moveToOtherApps(final AppItem item, int oldPosition) {
        // The old position is read before the item leaves enabledApps; afterwards indexOf could no
        // longer find it there.
        int fromPosition = enabledApps.indexOf(item);

        item.setIncluded(false);
        notifyItemChanged(oldPosition);

        enabledApps.remove(item);
        otherApps.add(item);

        Collections.sort(otherApps, new AppItemComparator());

        int newPosition = enabledApps.indexOf(item);
        if (newPosition == -1) {
            // The item has left enabledApps, so its new adapter position is its otherApps index
            // plus the shrunken enabledApps size. Example: with INCLUDE, A and B enabled, tapping
            // A at position 1 leaves two enabled rows; if sorting puts A at otherApps index 3, it
            // moves from 1 to 5.
            newPosition = otherApps.indexOf(item) + enabledApps.size();
        }
        notifyItemMoved(fromPosition, newPosition);

        notifyEnabledAppsChanged();
    }

    /**
     * Broadcasts the change locally and saves a copy of enabledApps without the INCLUDE header,
     * leaving the adapter's own list and its header intact.
     */
    private void notifyEnabledAppsChanged() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ControlService.BROADCAST_ACTION_PREMIUM_APPS"));
        List<AppItem> items = new ArrayList<>();
        items.addAll(enabledApps);
        items.remove(includeHeader);
        PreferenceStore.setSelectedApps(context, items);
    }

    private void moveToEnabledApps(final AppItem item, int oldPosition) {
        // enabledApps also holds the INCLUDE header, so a size below 5 allows at most four
        // selected apps, the limit the toast names.
        if (enabledApps.size() < 5) {
            item.setIncluded(true);
            notifyItemChanged(oldPosition);

            // Computed before the item moves: its otherApps index offset by the current
            // enabledApps size. Example: with INCLUDE and A enabled, an item at otherApps index 3
            // sits at position 5.
            int fromPosition = otherApps.indexOf(item) + enabledApps.size();
            otherApps.remove(item);
            // New selections are appended, so enabledApps stays in the order they were picked; the
            // item lands at the last index, position 2 in the example above.
            enabledApps.add(item);

            Collections.sort(otherApps, new AppItemComparator());
            int newPosition = enabledApps.indexOf(item);
            if (newPosition == -1) {
                newPosition = otherApps.indexOf(item) + enabledApps.size();
            }
            notifyItemMoved(fromPosition, newPosition);

            notifyEnabledAppsChanged();
        } else {
            Toast.makeText(context, "Only 4 apps allowed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Positions below enabledApps.size() map into enabledApps; the rest map into otherApps after
     * subtracting that size. Example: with three enabled rows, position 4 is otherApps index 1.
     */
    private AppItem getItem(int position) {
        if (position < enabledApps.size()) {
            return enabledApps.get(position);
        }
        return otherApps.get(position - enabledApps.size());
    }

    @Override
    public int getItemCount() {
        return otherApps.size() + enabledApps.size();
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView headerText;
        private final View headerTop;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.header_text);
            headerTop = itemView.findViewById(R.id.header_top);
        }

        public void bind(AppItem item) {
            if (item.isShowTopDivider()) {
                headerTop.setVisibility(View.VISIBLE);
            } else {
                headerTop.setVisibility(View.GONE);
            }
            headerText.setText(item.getName());
        }
    }

    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final PackageManager packageManager;
        private ImageView appIcon;
        private ImageView actionButton;
        private TextView appNameText;

        public AppViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.otherAppsImage);
            actionButton = itemView.findViewById(R.id.otherApps_actionButton);
            appNameText = itemView.findViewById(R.id.appName_text);
            packageManager = appNameText.getContext().getPackageManager();
            // Clicks are listened for on the action button only, not on the whole row.
            actionButton.setOnClickListener(this);
        }

        public void bind(AppItem appItem) {
            appNameText.setText(appItem.getName());
            // If the package is not found, the row shows the default icon rather than the one the
            // recycled ImageView held.
            try {
                appIcon.setImageDrawable(packageManager.getApplicationIcon(appItem.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appIcon.setImageDrawable(packageManager.getDefaultActivityIcon());
            }

            // The icon follows the same included flag that onItemClick reads to pick the direction
            // of a move.
            if (appItem.isIncluded()) {
                actionButton.setImageResource(R.drawable.ic_remove_circle);
                // show remove icon
            } else {
                actionButton.setImageResource(R.drawable.ic_add_circle);
                // show add icon
            }
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time because rows move between sections after they are
            // bound; a row without a position (e.g. one leaving the list) ignores the tap.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) onItemClick(adapterPosition);
        }
    }
}
