/*
 * Drives a two-section RecyclerView of widgets: a header at position 0, the installed widgets, a
 * second header, then the available widgets, all mapped onto two lists by getItem. A click moves
 * an item across the second header into the other section and then places or withdraws it. Placing
 * a widget that is not yet bound runs a binding flow that can pass through two activity results,
 * tracked by pendingPosition and pendingWidgetId until finishBinding resets them. Partial rebinds
 * use ChangePayload values so a holder refreshes only its placement state or its details panel.
 */
package com.alrivia.launcher.widgetmanager;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.widgetmanager.ProviderWidgetItem.WidgetViewHolder;

import java.util.List;
import java.util.Set;

class WidgetListAdapter extends RecyclerView.Adapter<ProviderWidgetItem.WidgetViewHolder> {

    private static final String TAG = "d";
    /**
     * Both lists come from the caller and are changed in place by moves, adds and removals.
     */
    final List<ProviderWidgetItem> installedWidgets;
    final List<ProviderWidgetItem> availableWidgets;
    /**
     * Packages reported as removed while none of their widgets were listed; addWidget drops any
     * later widget from these packages.
     */
    private final Set<String> unavailablePackages;
    /**
     * Both are -1 when no bind is in progress; onItemClicked ignores clicks while pendingPosition
     * is set.
     */
    private int pendingPosition = -1;
    private int pendingWidgetId = -1;
    private WidgetEditorFragment host;
    /**
     * changeType 0 carries the placement state and 1 carries the details panel; value tells on or
     * off.
     */
    enum ChangePayload{
        INSTALLED(0, true),
        UNINSTALLED(0, false),
        DETAILS_SHOW(1, true),
        DETAILS_HIDE(1, false);

        final int changeType;
        final boolean value;

        ChangePayload(int changeType, boolean value) {
            this.changeType = changeType;
            this.value = value;
        }
    }

    private final int columnCount, spanCount;
    final int addColor, removeColor;
    private ProviderWidgetItem installedHeader, availableHeader;

    WidgetListAdapter(WidgetEditorFragment host, List<ProviderWidgetItem> installedWidgets,
                      List<ProviderWidgetItem> availableWidgets) {
        this.host = host;
        this.installedWidgets = installedWidgets;
        this.availableWidgets = availableWidgets;
        unavailablePackages = new ArraySet<>();

        installedHeader = new ProviderWidgetItem(host.getString(R.string.widgets_installed));
        availableHeader = new ProviderWidgetItem(host.getString(R.string.widgets_available));
        // Column and span counts both read the same integer resource, so they are always equal.
        columnCount = spanCount = host.getResources().getInteger(R.integer.widget_cell_columns_count);
        addColor = ContextCompat.getColor(host.getContext(), R.color.green_i);
        removeColor = ContextCompat.getColor(host.getContext(), R.color.red_i);
    }

    void addWidget(ProviderWidgetItem item, boolean installed) {
        if(unavailablePackages.size() > 0
                && unavailablePackages.contains(item.getProviderInfo().provider.getPackageName())) {
            return; // Don't inflate widgets that are not installed anymore
        }
        // Taken before the add, so the second header is notified only when this becomes the first
        // available widget.
        boolean headerPresent = availableWidgets.size() > 0;
        if(installed) {
            // With installed set, the item goes to the front of the available list, whose first
            // slot is adapter position installedWidgets.size() + 2, just past the second header.
            availableWidgets.add(0, item);
            notifyItemInserted(installedWidgets.size() + 2);
        } else {
            availableWidgets.add(item);
            notifyItemInserted(getItemCount() - 1);
        }
        if(!headerPresent) {
            notifyItemChanged(installedWidgets.size() + 1, ChangePayload.INSTALLED);
        }
    }

    @Override
    public WidgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        // View types are the layout ids themselves, so the inflated layout decides the holder;
        // every layout other than the item layout gets a section header holder.
        if(viewType == R.layout.recycler_widget_item)
            return new ProviderWidgetItem.WidgetViewHolder(itemView);
        else
            return new ProviderWidgetItem.SectionHeaderHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WidgetViewHolder holder, int position) {
        holder.bind(this, getItem(position));
    }

    @Override
    public void onBindViewHolder(WidgetViewHolder holder, int position, List<Object> payloads) {
        if(payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            ChangePayload state = null, selected = null;
            // Payloads may arrive merged; for each change type only the last one in the list is
            // applied.
            for(ChangePayload payload : (List<ChangePayload>) (List<?>) payloads) {
                if(payload.changeType == 0) state = payload;
                if(payload.changeType == 1) selected = payload;
            }
            if(state != null) holder.updateState(getItem(position), state);
            if(selected != null) holder.bindDetails(host.getLauncherActivity(), getItem(position), selected);
        }
    }

    /**
     * With 2 installed widgets, 0 is the installed header, 1 and 2 are installed items, 3 is the
     * available header, and 4 onward index the available list from 0.
     */
    private ProviderWidgetItem getItem(int position) {
        if(position == 0) return installedHeader;
        else if(position == installedWidgets.size() + 1) return availableHeader;
        else if(position < installedWidgets.size() + 1) return installedWidgets.get(position - 1);
        else return availableWidgets.get(position - 2 - installedWidgets.size());
    }

    @Override
    public int getItemCount() {
        // The 2 counts the two headers, so both headers are shown even when both lists are empty.
        return installedWidgets.size() + availableWidgets.size() + 2;
    }

    int getColumnCount() {
        return columnCount;
    }

    int getSpanCount() {
        return spanCount;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0 || position == installedWidgets.size() + 1) /*header*/ return R.layout.recycler_widget_section;
        return R.layout.recycler_widget_item;
    }

    @Override
    public void onViewRecycled(WidgetViewHolder holder) {
        holder.unbind();
    }

    @Deprecated
    void startDrag(WidgetViewHolder holder) {
        host.getItemTouchHelper().startDrag(holder);
    }

    void moveItem(int from, int to) {
        if(from < 0 || to < 0) return;
        // skip head
        if(to == 0) to = 1;
        // This check comes after 0 is mapped to 1, so dragging item 1 onto the first header does
        // nothing.
        if(from == to) return;
        boolean wasInstalledEmpty = installedWidgets.isEmpty();
        boolean wasAvailableEmpty = availableWidgets.isEmpty();
        ProviderWidgetItem item = getItem(from);
        if(from < installedWidgets.size() + 1) { // Dragging an installed widget
            if (to < installedWidgets.size() + 1) { // Move to installed widgets
                installedWidgets.remove(item);
                installedWidgets.add(to - 1, item);
            } else { // Move to available widgets
                installedWidgets.remove(item);
                // The index uses the size after the removal: moving the first of 2 installed
                // widgets to position 3 leaves 1 installed, so it lands at available index 3 - 1 -
                // 2 = 0.
                availableWidgets.add(to - installedWidgets.size() - 2, item);
            }
            notifyItemMoved(from, to);
        }
        if(from > installedWidgets.size() + 1) { // Dragging from available widget
            if(to > installedWidgets.size() + 1) { // Move to available widgets
                availableWidgets.remove(item);
                availableWidgets.add(to - installedWidgets.size() - 2, item);
            } else {
                availableWidgets.remove(item);
                installedWidgets.add(to - 1, item);
            }
            notifyItemMoved(from, to);
        }
        // The moved item has its details panel closed at its new position.
        collapseDetails(to);
        // The header payloads report whether a section went from empty to non-empty or back.
        if (wasInstalledEmpty && !installedWidgets.isEmpty()) { // First installed widget added
            // Notify that the section header has changed
            notifyItemChanged(0, ChangePayload.INSTALLED);
        }
        if (!wasInstalledEmpty && installedWidgets.isEmpty()) { // Last installed widget removed
            notifyItemChanged(0, ChangePayload.UNINSTALLED);
        }
        if (wasAvailableEmpty && !availableWidgets.isEmpty()) { // First available widget added
            notifyItemChanged(installedWidgets.size() + 1, ChangePayload.INSTALLED);
        } else if (availableWidgets.isEmpty()) { // Last available widget removed
            notifyItemChanged(getItemCount() - 1, ChangePayload.UNINSTALLED);
        }
    }

    private void removeItem(int position) {
        // Position must be an item, not a header; positions up to installedWidgets.size() map to
        // installed index position - 1.
        if(position <= installedWidgets.size()) { // From installed Widgets
            installedWidgets.remove(position - 1);
        } else { // From available Widgets
            availableWidgets.remove(position - installedWidgets.size() - 2);
        }
        notifyItemRemoved(position);
    }

    void onItemClicked(WidgetViewHolder holder) {
        final int position = holder.getAdapterPosition();
        // Clicks are ignored while a bind is pending or while the holder has no adapter position.
        if(pendingPosition > -1 || position < 0) return;
        // Both branches move the item to the available header position: an installed item becomes
        // the first available one, and an available item becomes the last installed one.
        if(getItem(position).isExpandable()) {
            moveItem(position, installedWidgets.size() + 1);
        } else {
            moveItem(position, installedWidgets.size() + 1);
        }
        // The holder's adapter position already reflects the move, so togglePlacement sees the
        // item in its new section.
        togglePlacement(holder);
    }

    void toggleDetails(WidgetViewHolder holder) {
        int position = holder.getAdapterPosition();
        if(position < 0) return;
        // The result of toggleSelected picks whether the details panel is shown or hidden.
        notifyItemChanged(position,
                getItem(position).toggleSelected() ?
                        ChangePayload.DETAILS_SHOW :
                        ChangePayload.DETAILS_HIDE);
    }

    void collapseDetails(int position) {
        if(position < 0) return;
        getItem(position).clearSelected();
        notifyItemChanged(position, ChangePayload.DETAILS_HIDE);
    }

    void updateSize(WidgetViewHolder holder, int dimension, int value) {
        final int position = holder.getAdapterPosition();
        if(position < 0) return;
        final ProviderWidgetItem item = getItem(position);
        // 1 sets the height span and 0 sets the width span. Any other dimension changes nothing.
        if(dimension == 1) {
            item.setSpanY(value);
        } else if(dimension == 0) {
            item.setSpanX(value);
        }
    }

    void togglePlacement(WidgetViewHolder holder) {
        int position = holder.getAdapterPosition();
        ProviderWidgetItem item = getItem(position);
        // In the installed section an expandable item is left alone, a bound one is expanded, and
        // an unbound one starts the bind flow; in the available section an expandable item is
        // collapsed.
        if(position < installedWidgets.size() + 1) { // Installed widgets
            if(item.isExpandable()) return;
            if(item.isBound()) {
                item.expand();
                notifyItemChanged(position, ChangePayload.INSTALLED);
            } else {
                bindWidget(position);
            }
        } else { // Available widgets
            if(item.isExpandable()) {
                item.collapse();
                notifyItemChanged(position, ChangePayload.UNINSTALLED);
            }
        }
    }

    /**
     * Reaches the AppWidgetHost held by the launcher activity behind the fragment.
     */
    private AppWidgetHost getHost() {
        return host.getLauncherActivity().getWidgetHost().getAppWidgetHost();
    }

    private void bindWidget(int position) {
        ProviderWidgetItem item = getItem(position);
        pendingPosition = position;
        // A fresh id is allocated before binding; if binding fails, finishBinding deletes it
        // again.
        pendingWidgetId = getHost().allocateAppWidgetId();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(host.getActivity().getApplicationContext());
        // If the app may bind directly, configuration starts at once; otherwise the system bind
        // screen is started with REQUEST_BIND_WIDGET, and onBindResult checks the id it returns.
        if(widgetManager.bindAppWidgetIdIfAllowed(pendingWidgetId, item.getProviderInfo().provider)) {
            configureWidget();
        } else {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, item.getProviderInfo().provider);
            host.startActivityForResult(intent, WidgetEditorFragment.REQUEST_BIND_WIDGET);
        }
    }

    void onBindResult(int resultCode, Intent data) {
        if(resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "onWidgetIdBindRequestResult: we didn't get RESULT_OK" +
                    " while binding widget with ID " + pendingWidgetId);
            finishBinding(false);
            return;
        }
        // -2 is the fallback when the extra is missing; it fails the >= 0 check, as does any id
        // other than the pending one.
        int boundWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -2);
        if(boundWidgetId == pendingWidgetId && boundWidgetId >= 0) {
            configureWidget();
        } else {
            Log.e(TAG, "onWidgetIdBindRequestResult: widget bind activity result mismatch," +
                    " we got " + boundWidgetId +
                    " while expecting " + pendingWidgetId);
            finishBinding(false);
        }
    }

    private void configureWidget() {
        ProviderWidgetItem item = getItem(pendingPosition);
        ComponentName configure = item.getProviderInfo().configure;
        // A provider that declares a configure activity has it launched; without one, the id is
        // applied to the item and binding ends as a success.
        if(configure != null) {
            Intent intent =
                    new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                            .setComponent(configure)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId);
            try {
                host.startActivityForResult(intent, WidgetEditorFragment.REQUEST_CONFIGURE_WIDGET);
            } catch (SecurityException se) {
                se.printStackTrace();
                item.rebind(pendingWidgetId);
                finishBinding(true);
            }
        } else {
            item.rebind(pendingWidgetId);
            finishBinding(true);
        }
    }

    void onConfigureResult(int resultCode, Intent data) {
        if(resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "onWidgetConfiguredResult: we didn't get RESULT_OK while" +
                    " configuring widget with ID " + pendingWidgetId);
            finishBinding(false);
            return;
        }
        int configuredWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -2);
        // Only an OK result carrying the pending id applies that id to the item.
        if(configuredWidgetId == pendingWidgetId &&
                configuredWidgetId >= 0) {
            // widget has been configured by user
            ProviderWidgetItem item = getItem(pendingPosition);
            item.rebind(pendingWidgetId);
            finishBinding(true);
        } else {
            Log.e(TAG, "onWidgetConfiguredResult: configured widget id mismatch, we" +
                    " got " + configuredWidgetId +
                    " while expecting " + pendingWidgetId);
            finishBinding(false);
        }
    }

    /**
     * On failure the allocated id is released and the item is moved to the available header
     * position, which puts it first in the available list; either way the pending fields return to
     * -1, which lets clicks through again.
     */
    private void finishBinding(boolean fulfilled) {
        if(!fulfilled) {
            getHost().deleteAppWidgetId(pendingWidgetId);
            notifyItemChanged(pendingPosition, ChangePayload.UNINSTALLED);
            moveItem(pendingPosition, installedWidgets.size() + 1);
        } else {
            notifyItemChanged(pendingPosition, ChangePayload.INSTALLED);
        }
        pendingWidgetId = -1;
        pendingPosition = -1;
    }

    void removePackage(String packageName) {
        boolean removed = false;
        // Walks from the end, so removing an item does not shift positions not yet visited; header
        // positions are skipped.
        for(int i=getItemCount()-1; i>=0; --i) {
            if(getItemViewType(i) == R.layout.recycler_widget_section)
                continue;
            ProviderWidgetItem widget = getItem(i);
            if(widget.getProviderInfo().provider.getPackageName().equals(packageName)) {
                removeItem(i);
                removed = true;
            }
        }
        // When nothing matched, the package is remembered so that addWidget refuses its widgets
        // later.
        if(!removed) {
            unavailablePackages.add(packageName);
        }
    }

}
