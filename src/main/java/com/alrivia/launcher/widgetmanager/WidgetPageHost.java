package com.alrivia.launcher.widgetmanager;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.support.v4.widget.NestedScrollView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.MainLauncherActivity;

import java.util.List;

/**
 * Hosts the widgets of the widget page (the page left of the apps). The saved widgets are shown
 * below each other in widgetContainer, each spanX by spanY cells of a grid with
 * widget_cell_columns_count columns; the button under them opens the WidgetEditorFragment.
 */
public class WidgetPageHost implements View.OnClickListener {

    private static final int HOST_ID = 1024;

    private final MainLauncherActivity activity;
    private final NestedScrollView scrollView;
    private final WidgetHost appWidgetHost;
    private final AppWidgetManager widgetManager;
    private final WidgetDatabase database;
    private final int columns;
    private final TextView editButton;
    /** Holds the widget views and the edit button. */
    public final LinearLayout widgetContainer;

    public WidgetPageHost(MainLauncherActivity activity, NestedScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.appWidgetHost = new WidgetHost(activity.getApplicationContext(), HOST_ID);
        this.widgetManager = AppWidgetManager.getInstance(activity.getApplicationContext());
        this.database = new WidgetDatabase(activity);
        this.columns = activity.getResources().getInteger(R.integer.widget_cell_columns_count);

        widgetContainer = new LinearLayout(activity);
        widgetContainer.setOrientation(LinearLayout.VERTICAL);
        editButton = new TextView(activity);
        editButton.setText(R.string.home_widgets_edit);
        editButton.setGravity(Gravity.CENTER);
        editButton.setTextColor(activity.getResources().getColor(R.color.white));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
        editButton.setPadding(padding, padding, padding, padding);
        editButton.setOnClickListener(this);
        widgetContainer.addView(editButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((ViewGroup) scrollView.getChildAt(0)).addView(widgetContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public AppWidgetHost getAppWidgetHost() {
        return appWidgetHost;
    }

    public void startListening() {
        appWidgetHost.startListening();
    }

    public void stopListening() {
        appWidgetHost.stopListening();
    }

    /** Removes the widget views; the host keeps the ids, which stay saved. */
    public void release() {
        removeWidgetViews();
        appWidgetHost.releaseViews();
    }

    /** Called once the page width is known: lays the widgets out on cells of that width. */
    public void refreshWidgetLayout() {
        reloadWidgets();
    }

    /** Shows the saved widgets again. */
    public void reloadWidgets() {
        removeWidgetViews();
        int width = scrollView.getLayoutParams().width > 0 ? scrollView.getLayoutParams().width : scrollView.getWidth();
        int content = width - widgetContainer.getPaddingLeft() - widgetContainer.getPaddingRight()
                - ((View) widgetContainer.getParent()).getPaddingLeft() - ((View) widgetContainer.getParent()).getPaddingRight();
        int cell = Math.max(1, content / columns);
        int index = 0;
        for (ProviderWidgetItem item : database.loadWidgets(activity, widgetManager)) {
            AppWidgetHostView view = appWidgetHost.createView(activity.getApplicationContext(),
                    item.getWidgetId(), item.getProviderInfo());
            int spanX = Math.max(1, Math.min(columns, item.getSpanX()));
            int spanY = Math.max(1, item.getSpanY());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cell * spanX, cell * spanY);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // Widgets go above the edit button, in their saved order.
            widgetContainer.addView(view, index++, params);
        }
    }

    private void removeWidgetViews() {
        for (int i = widgetContainer.getChildCount() - 1; i >= 0; i--) {
            if (widgetContainer.getChildAt(i) != editButton) {
                widgetContainer.removeViewAt(i);
            }
        }
    }

    /**
     * Hands the saved widgets to the editor. Their views stay on the page, so a cancelled edit
     * leaves it as it was; a saved edit reloads it.
     */
    public List<ProviderWidgetItem> loadSavedWidgets() {
        return database.loadWidgets(activity, widgetManager);
    }

    public void saveWidgets(List<ProviderWidgetItem> widgets) {
        database.saveWidgets(widgets);
    }

    public void onPackageAdded(String packageName) {
        reloadWidgets();
    }

    public void onPackageRemoved(String packageName) {
        database.removePackageWidgets(packageName);
        reloadWidgets();
    }

    public void onPackageUpdated(String packageName) {
        reloadWidgets();
    }

    @Override
    public void onClick(View v) {
        if (v == editButton && activity.getWidgetFragment() == null) {
            // The pop animation keeps the editor findable by tag while onBackStackChanged finishes it.
            activity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom,
                            R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
                    .add(R.id.layWidgetEditContainer, WidgetEditorFragment.newInstance(), WidgetEditorFragment.TAG)
                    .addToBackStack(WidgetEditorFragment.TAG)
                    .commit();
        }
    }
}
