/*
 * Robolectric tests for the launcher's widgets page (page 0) and its editor fragment. setUp
 * registers two fake providers with the shadow AppWidgetManager: Clock, which is resizable and has
 * no configure activity, and Weather, which has a fixed size and a setup activity. Each test
 * starts the home activity and opens the editor through the last child of the widget container. It
 * waits until the loader has filled the adapter, then toggles, drags, expands, saves or cancels
 * rows. It checks the adapter lists, the host views on page 0 and WidgetDatabase. Bind and
 * configure steps are played out by taking the started-for-result intents from the activity's
 * shadow and feeding results back.
 */
package com.alrivia.launcher.widgetmanager;

import static com.alrivia.launcher.TestApps.idle;
import static com.alrivia.launcher.TestApps.png;
import static com.alrivia.launcher.TestApps.setWallpaper;
import static com.alrivia.launcher.TestApps.startHomeUntilGrid;
import static com.alrivia.launcher.TestApps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.HomeWallpaperShadow;
import com.alrivia.launcher.MainLauncherActivity;
import com.alrivia.launcher.TestApps;
import com.alrivia.launcher.ui.view.HorizontalScrollViewWithEdge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J9: the widgets page (page 0) and its editor, on two widget providers in AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeWallpaperShadow.class)
public class WidgetEditorFragmentTest {

    /**
     * Package names for the two fake apps; each also prefixes its provider class name, and
     * Weather's prefixes its setup component.
     */
    private static final String CLOCK = "com.test.clock";
    private static final String WEATHER = "com.test.weather";

    private Context context;
    private ShadowAppWidgetManager widgets;
    private ComponentName clock;
    private ComponentName weather;
    /**
     * Configure activity given to Weather; the tests compare the component of the started
     * configure intent against it.
     */
    private ComponentName weatherSetup;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Sizes are in dp and become pixels in provider; Clock resizes both ways and has no
        // configure activity, so adding it needs at most the bind step.
        clock = provider(CLOCK, "Clock", 110, 40, AppWidgetProviderInfo.RESIZE_BOTH, null);
        // The setup component lives in the Weather package; passing it as configure makes the
        // editor start it after a successful bind.
        weatherSetup = new ComponentName(WEATHER, WEATHER + ".Setup");
        weather = provider(WEATHER, "Weather", 250, 110, AppWidgetProviderInfo.RESIZE_NONE, weatherSetup);
    }

    /** Installs a launchable package holding one home-screen widget provider. */
    private ComponentName provider(String pkg, String label, int minWidthDp, int minHeightDp,
                                   int resizeMode, ComponentName configure) {
        ApplicationInfo app = TestApps.application(pkg, label);
        // Installs the package with a launcher entry, so the package manager knows the app that
        // owns the provider.
        TestApps.install(app, label, 1, "1", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);

        // AppWidgetProviderInfo sizes are in pixels, so each dp value is scaled and truncated: at
        // density 2.0, Clock's 110 dp becomes 220 px, and at 1.5, 40 dp becomes 60 px.
        float density = context.getResources().getDisplayMetrics().density;
        AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
        widget.provider = new ComponentName(pkg, pkg + ".Widget");
        // The activity label is label + " widget", which is the row text the tests look rows up
        // by, such as "Clock widget".
        widget.providerInfo = TestApps.activity(app, widget.provider.getClassName(), label + " widget");
        // Minimum resize size equals the minimum size, so the provider cannot be shrunk below it.
        widget.minWidth = widget.minResizeWidth = (int) (minWidthDp * density);
        widget.minHeight = widget.minResizeHeight = (int) (minHeightDp * density);
        widget.resizeMode = resizeMode;
        widget.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        widget.configure = configure;
        // Registering the provider makes getInstalledProviders return it, which is where the
        // editor's loader finds it.
        widgets.addInstalledProvider(widget);
        return widget.provider;
    }

    private ActivityController<MainLauncherActivity> startHome() throws Exception {
        setWallpaper(0xFF3A6EA5);
        return startHomeUntilGrid();
    }

    /** Page 0's widget views, in order. */
    private static List<AppWidgetHostView> page0(MainLauncherActivity home) {
        // The container also holds children that are not widgets, such as the edit button at the
        // end, so children are filtered by type.
        List<AppWidgetHostView> views = new ArrayList<>();
        LinearLayout container = home.getWidgetHost().widgetContainer;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AppWidgetHostView) {
                views.add((AppWidgetHostView) container.getChildAt(i));
            }
        }
        return views;
    }

    private static View editButton(MainLauncherActivity home) {
        LinearLayout container = home.getWidgetHost().widgetContainer;
        // The edit button is taken as the container's last child; the text assertion fails loudly
        // if anything else ends up there.
        View button = container.getChildAt(container.getChildCount() - 1);
        assertEquals(home.getString(R.string.home_widgets_edit), ((TextView) button).getText().toString());
        return button;
    }

    private static RecyclerView openEditor(final MainLauncherActivity home) throws Exception {
        editButton(home).performClick();
        // Lets the fragment transaction and its first layout run before the editor is looked up.
        idle(500);
        return loadedEditor(home);
    }

    /** The open editor's list once the loader has listed both providers. */
    private static RecyclerView loadedEditor(final MainLauncherActivity home) throws Exception {
        final WidgetEditorFragment editor = home.getWidgetFragment();
        assertNotNull(editor);
        final RecyclerView list = editor.getView().findViewById(R.id.widgetEditRecyclerView);
        // The two lists together must hold 2 because setUp registers exactly two providers,
        // whichever list each one is in; the loading view must also be gone and the adapter set.
        waitFor(() -> editor.getView().findViewById(R.id.widgetEditLoading).getVisibility() == View.GONE
                && list.getAdapter() != null
                && ((WidgetListAdapter) list.getAdapter()).availableWidgets.size()
                        + ((WidgetListAdapter) list.getAdapter()).installedWidgets.size() == 2);
        return list;
    }

    private static WidgetListAdapter adapter(RecyclerView list) {
        return (WidgetListAdapter) list.getAdapter();
    }

    private static List<String> labels(List<ProviderWidgetItem> items) {
        List<String> labels = new ArrayList<>();
        for (ProviderWidgetItem item : items) {
            labels.add(item.getLabel());
        }
        return labels;
    }

    private static ProviderWidgetItem.WidgetViewHolder row(RecyclerView list, String label) {
        // Measuring and laying out at the list's current bounds binds the rows for adapter changes
        // made since the last pass; only attached children are searched, so a row that is not laid
        // out ends in the AssertionError.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = child.findViewById(R.id.recyclerview_widget_text);
            if (text != null && label.equals(text.getText().toString())) {
                return (ProviderWidgetItem.WidgetViewHolder) list.getChildViewHolder(child);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps the row's +/x button. */
    private static void toggle(RecyclerView list, String label) {
        // The same button acts as + on an available row and as x on an installed row; the idle
        // lets the bind or move that follows run.
        row(list, label).itemView.findViewById(R.id.recyclerView_widget_remove).performClick();
        idle(500);
    }

    /** Long-presses the row at adapter position from, drags it dy pixels and lets go. */
    private static void longPressDrag(RecyclerView list, int from, int dy) {
        View child = list.findViewHolderForAdapterPosition(from).itemView;
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Touches down at the row's centre, using the same down time for every later event of the
        // gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding still for a second outlasts the platform long-press timeout, which starts the
        // drag.
        idle(1000);
        // Twenty moves, each a twentieth of dy further: with dy = -110, the steps go -5.5, -11, …
        // -110 px, and the up event lands on the last point.
        for (int step = 1; step <= 20; step++) {
            long now = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x, y + dy * step / 20f, 0));
            // Lets queued drag callbacks run between moves.
            idle(50);
        }
        long up = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Lets the drop and the reorder callbacks settle before the caller checks the lists.
        idle(1000);
    }

    @Test
    public void editorAddsReordersResizesAndRemovesWidgetsOnPage0() throws Exception {
        ActivityController<MainLauncherActivity> first = startHome();
        MainLauncherActivity home = first.get();
        assertTrue(page0(home).isEmpty());
        // One cell is a quarter of the container width, so widget widths are compared as
        // multiples: a 1080 px container gives 270 px cells, and 3 cells give 810 px.
        int cell = home.getWidgetHost().widgetContainer.getWidth() / 4;

        RecyclerView list = openEditor(home);
        WidgetListAdapter adapter = adapter(list);
        // On a fresh start nothing is installed, so both providers sit in the available list.
        assertTrue(adapter.installedWidgets.isEmpty());
        // both providers are listed under "Available"
        assertEquals(2, adapter.availableWidgets.size());
        png(home, "editor");

        // + on Clock: the bind is allowed and the widget has no configure activity
        widgets.setAllowedToBindAppWidgets(true);
        // The shadow host hands out 7 as the next id, so the bound widget's id can be checked
        // exactly.
        shadowOf(home.getWidgetHost().getAppWidgetHost()).setAppWidgetIdToAllocate(7);
        toggle(list, "Clock widget");
        // The message argument prints the current labels if the size check fails.
        assertEquals(labels(adapter.installedWidgets).toString(), 1, adapter.installedWidgets.size());
        assertEquals(7, adapter.installedWidgets.get(0).getWidgetId());

        // + on Weather: the user is asked to allow the bind, then the configure activity runs
        widgets.setAllowedToBindAppWidgets(false);
        shadowOf(home.getWidgetHost().getAppWidgetHost()).setAppWidgetIdToAllocate(8);
        toggle(list, "Weather widget");
        ShadowActivity shadowHome = shadowOf(home);
        // With binding disallowed, the editor asks for the system bind permission for result,
        // naming Weather's provider in the intent.
        Intent bind = shadowHome.getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        assertEquals(weather, bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        // Returning OK with id 8 completes the bind; because Weather has a configure component,
        // the setup activity is started next.
        shadowHome.receiveResult(bind, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        Intent configure = shadowHome.getNextStartedActivityForResult().intent;
        assertEquals(weatherSetup, configure.getComponent());
        shadowHome.receiveResult(configure, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        idle(500);
        // Installed widgets keep the order in which they were added.
        assertEquals("[Clock widget, Weather widget]", labels(adapter.installedWidgets).toString());
        assertEquals(8, adapter.installedWidgets.get(1).getWidgetId());

        // a long-press drag puts Weather (position 2) above Clock
        longPressDrag(list, 2, -row(list, "Clock widget").itemView.getHeight() - 10);
        assertEquals("[Weather widget, Clock widget]", labels(adapter.installedWidgets).toString());

        // a tap expands Clock to its preview and size pickers; its width goes from 2 to 3 cells
        ProviderWidgetItem.WidgetViewHolder clockRow = row(list, "Clock widget");
        clockRow.itemView.performClick();
        idle(500);
        clockRow = row(list, "Clock widget");
        ViewGroup settings = clockRow.itemView.findViewById(R.id.recyclerview_widget_settings_layout);
        assertEquals(View.VISIBLE, settings.getVisibility());
        WidgetSizePicker width = clockRow.itemView.findViewById(R.id.recyclerview_widget_width_settings);
        // Child 2 of the picker shows the current span and child 3 raises it: Clock starts at 2
        // cells and one tap makes 3.
        assertEquals("2", ((TextView) width.getChildAt(2)).getText().toString());
        width.getChildAt(3).performClick();
        assertEquals("3", ((TextView) width.getChildAt(2)).getText().toString());
        png(home, "editor-expanded");

        // Save: page 0 shows Weather then Clock, in their sizes, and the database holds them
        home.findViewById(R.id.widgetEditSave).performClick();
        idle(1000);
        assertNull(home.getWidgetFragment());
        List<AppWidgetHostView> shown = page0(home);
        assertEquals(2, shown.size());
        assertEquals(8, shown.get(0).getAppWidgetId());
        assertEquals(7, shown.get(1).getAppWidgetId());
        // Weather cannot resize and fills all 4 cells; Clock keeps the 3 cells chosen in the
        // editor.
        assertEquals(cell * 4, shown.get(0).getLayoutParams().width);
        assertEquals(cell * 3, shown.get(1).getLayoutParams().width);
        // The database returns rows in page order, with each widget's span.
        List<WidgetItem> saved = new WidgetDatabase(context).loadSizes();
        assertEquals(2, saved.size());
        assertEquals(8, saved.get(0).getWidgetId());
        assertEquals(7, saved.get(1).getWidgetId());
        assertEquals(3, saved.get(1).getSpanX());
        HorizontalScrollViewWithEdge pager = home.findViewById(R.id.activity_main);
        // Scrolls to the widgets page so that the screenshot shows it.
        pager.scrollToPage(0);
        idle(1000);
        assertEquals(0, pager.getCurrentPage());
        // No real provider draws anything, so each host view gets RemoteViews with its label
        // before the screenshot.
        for (AppWidgetHostView view : shown) {
            // what the providers would draw: their label on a light card
            RemoteViews content = new RemoteViews(context.getPackageName(), android.R.layout.simple_list_item_1);
            content.setTextViewText(android.R.id.text1, view.getAppWidgetInfo().loadLabel(context.getPackageManager()));
            view.updateAppWidget(content);
            view.setBackgroundColor(0xCCFFFFFF);
        }
        idle(100);
        png(home, "page0");

        // x on Weather takes it off the page and out of the database
        list = openEditor(home);
        adapter = adapter(list);
        assertEquals("[Weather widget, Clock widget]", labels(adapter.installedWidgets).toString());
        toggle(list, "Weather widget");
        assertEquals("[Clock widget]", labels(adapter.installedWidgets).toString());
        home.findViewById(R.id.widgetEditSave).performClick();
        idle(1000);
        assertEquals(1, page0(home).size());
        assertEquals(7, page0(home).get(0).getAppWidgetId());
        // Removing a widget also deletes its database row.
        assertEquals(1, new WidgetDatabase(context).loadSizes().size());

        // Destroying the first activity before starting a second one makes the new instance
        // rebuild page 0 from the database.
        first.pause().stop().destroy();
        // after a restart page 0 shows the saved widget in its size
        MainLauncherActivity second = startHome().get();
        assertEquals(1, page0(second).size());
        assertEquals(7, page0(second).get(0).getAppWidgetId());
        // The 3-cell span survives the restart.
        assertEquals(cell * 3, page0(second).get(0).getLayoutParams().width);

        // removing the Clock package removes its widget
        shadowOf(context.getPackageManager()).removePackage(CLOCK);
        widgets.removeInstalledProvider(AppWidgetManager.getInstance(context).getAppWidgetInfo(7));
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + CLOCK)));
        idle(1000);
        assertTrue(page0(second).isEmpty());
        assertTrue(new WidgetDatabase(context).loadSizes().isEmpty());
    }

    @Test
    public void cancelledBindOrConfigureHeaderDragAndCancelChangeNothing() throws Exception {
        MainLauncherActivity home = startHome().get();
        RecyclerView list = openEditor(home);
        WidgetListAdapter adapter = adapter(list);
        ShadowActivity shadowHome = shadowOf(home);

        // the user refuses the bind: Clock goes back to "Available"
        widgets.setAllowedToBindAppWidgets(false);
        shadowOf(home.getWidgetHost().getAppWidgetHost()).setAppWidgetIdToAllocate(3);
        toggle(list, "Clock widget");
        Intent bind = shadowHome.getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        // A cancelled result with no data must put Clock back under "Available".
        shadowHome.receiveResult(bind, Activity.RESULT_CANCELED, null);
        idle(500);
        assertTrue(adapter.installedWidgets.isEmpty());
        assertEquals(2, adapter.availableWidgets.size());

        // the user backs out of Weather's configure activity: Weather goes back too
        widgets.setAllowedToBindAppWidgets(true);
        shadowOf(home.getWidgetHost().getAppWidgetHost()).setAppWidgetIdToAllocate(4);
        // Binding is allowed, so no bind request appears, and the next started-for-result intent
        // is Weather's configure activity.
        toggle(list, "Weather widget");
        Intent configure = shadowHome.getNextStartedActivityForResult().intent;
        assertEquals(weatherSetup, configure.getComponent());
        // Backing out of configure drops the already bound widget from the installed list.
        shadowHome.receiveResult(configure, Activity.RESULT_CANCELED, null);
        idle(500);
        assertTrue(adapter.installedWidgets.isEmpty());
        assertEquals(2, adapter.availableWidgets.size());

        // Clock is added; then the "Installed widgets" header is long-pressed and dragged below it
        shadowOf(home.getWidgetHost().getAppWidgetHost()).setAppWidgetIdToAllocate(5);
        toggle(list, "Clock widget");
        assertEquals("[Clock widget]", labels(adapter.installedWidgets).toString());
        // Position 0 is the header; dragging it down two row heights must leave the installed list
        // unchanged.
        longPressDrag(list, 0, 2 * row(list, "Clock widget").itemView.getHeight());
        assertEquals("[Clock widget]", labels(adapter.installedWidgets).toString());
        home.findViewById(R.id.widgetEditSave).performClick();
        idle(1000);
        assertEquals(1, page0(home).size());
        assertEquals(5, page0(home).get(0).getAppWidgetId());
        assertEquals(1, new WidgetDatabase(context).loadSizes().size());

        // Cancel drops the edits: Clock stays on the page and in the database
        list = openEditor(home);
        toggle(list, "Clock widget");
        // The toggle only changes the editor's list; Cancel must leave both the page and the
        // database as they were.
        assertTrue(adapter(list).installedWidgets.isEmpty());
        home.findViewById(R.id.widgetEditCancel).performClick();
        idle(1000);
        assertNull(home.getWidgetFragment());
        assertEquals(1, page0(home).size());
        assertEquals(5, page0(home).get(0).getAppWidgetId());
        assertEquals(1, new WidgetDatabase(context).loadSizes().size());
    }

    @Test
    public void editorStillLoadsAndSavesAfterHomeIsRecreated() throws Exception {
        ActivityController<MainLauncherActivity> controller = startHome();
        // Opens the editor before recreating, so the fragment is restored into the new activity.
        openEditor(controller.get());
        // a rotation: the restored editor lists the widgets again and its save works
        controller.recreate();
        MainLauncherActivity home = controller.get();
        // The restored editor is fetched from the new activity instance and has to load again.
        RecyclerView list = loadedEditor(home);
        widgets.setAllowedToBindAppWidgets(true);
        shadowOf(home.getWidgetHost().getAppWidgetHost()).setAppWidgetIdToAllocate(6);
        toggle(list, "Clock widget");
        home.findViewById(R.id.widgetEditSave).performClick();
        idle(1000);
        assertEquals(1, page0(home).size());
        assertEquals(6, page0(home).get(0).getAppWidgetId());
    }

    @Test
    public void loadedRowsAreInsertedInPlaceAndTapsOnARemovedRowAreIgnored() throws Exception {
        MainLauncherActivity home = startHome().get();
        editButton(home).performClick();
        // runs the main looper one task at a time until the loader has set the list's adapter
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // A wall-clock limit of 20 s stops the loop if the adapter never appears.
        long end = System.currentTimeMillis() + 20000;
        RecyclerView list = null;
        while (list == null || list.getAdapter() == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // An idle main looper means the loader is still working off the main thread, so the
            // test sleeps briefly instead of running a task.
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
            if (home.getWidgetFragment() != null && home.getWidgetFragment().getView() != null) {
                list = home.getWidgetFragment().getView().findViewById(R.id.widgetEditRecyclerView);
            }
        }
        final WidgetListAdapter adapter = adapter(list);
        final List<String> outside = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Records any insert whose range runs past the item count at the time of the
                // notification, which would mean the reported positions do not match the adapter.
                if (positionStart + itemCount > adapter.getItemCount()) {
                    outside.add(positionStart + " of " + adapter.getItemCount());
                }
            }
        });
        list = loadedEditor(home);
        // each available widget is reported inserted at its own position
        assertEquals("[]", outside.toString());

        // Clock's package goes away; its + is tapped before the list has laid out again
        ProviderWidgetItem.WidgetViewHolder clockRow = row(list, "Clock widget");
        shadowOf(context.getPackageManager()).removePackage(CLOCK);
        for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(context).getInstalledProviders()) {
            if (info.provider.equals(clock)) {
                widgets.removeInstalledProvider(info);
            }
        }
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + CLOCK)));
        // Runs tasks only until the broadcast handling has removed Clock, without another layout,
        // so the held row is stale.
        while (labels(adapter.availableWidgets).contains("Clock widget")) {
            main.runOneTask();
        }
        assertEquals("[Weather widget]", labels(adapter.availableWidgets).toString());
        // Both the + button and a tap on the stale row must be ignored, leaving both lists
        // unchanged.
        clockRow.itemView.findViewById(R.id.recyclerView_widget_remove).performClick();
        clockRow.itemView.performClick();
        idle(500);
        assertTrue(adapter.installedWidgets.isEmpty());
        assertEquals("[Weather widget]", labels(adapter.availableWidgets).toString());
    }

    @Test
    public void previewMissingFromItsPackageShowsThePreviewErrorBelowApi21() throws Exception {
        MainLauncherActivity home = startHome().get();
        // Changes previewImage on the provider info returned for Clock before the editor loads it.
        for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(context).getInstalledProviders()) {
            if (info.provider.equals(clock)) {
                // an id the Clock package has no resource for
                info.previewImage = 0x7f0f0001;
            }
        }
        RecyclerView list = openEditor(home);
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 20 only around the tap, so the expansion takes the path for releases
        // below API 21; finally restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            row(list, "Clock widget").itemView.performClick();
            idle(500);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The row is looked up again after the expansion rebinds it.
        View clockRow = row(list, "Clock widget").itemView;
        assertEquals(View.VISIBLE, clockRow.findViewById(R.id.recyclerview_widget_settings_layout).getVisibility());
        assertEquals(View.VISIBLE, clockRow.findViewById(R.id.recyclerview_widget_preview_error_text).getVisibility());
    }
}
