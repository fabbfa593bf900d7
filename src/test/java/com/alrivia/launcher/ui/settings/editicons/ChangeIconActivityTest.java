/*
 * Drives the launcher's edit-icon flow under Robolectric with native graphics, checking both the
 * icon data each app stores and the pixels the home grid draws. setUp installs two launcher apps
 * and an icon-pack package whose resources come from an apk that aapt builds at test time. Each
 * test starts home, and editIcon goes through wiggle mode and the edit bubble until
 * ChangeIconActivity is started for result. choose runs that activity, picks a row and an icon,
 * and returns the result intent. The test then hands that intent back to home with the same start
 * intent, waits, and checks the app's stored icon and the centre pixel of its grid cell.
 */
package com.alrivia.launcher.ui.settings.editicons;

import static com.alrivia.launcher.TestApps.idle;
import static com.alrivia.launcher.TestApps.png;
import static com.alrivia.launcher.TestApps.setWallpaper;
import static com.alrivia.launcher.TestApps.startHomeUntilGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.HomeWallpaperShadow;
import com.alrivia.launcher.MainLauncherActivity;
import com.alrivia.launcher.TestApps;
import com.alrivia.launcher.appmanager.AppIcon;
import com.alrivia.launcher.recycler.PagingRecyclerView;
import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.recycler.adapter.AppGridAdapter;
import com.alrivia.launcher.recycler.adapter.DragItem;
import com.alrivia.launcher.ui.view.BitmapImageView;
import com.alrivia.launcher.ui.view.EditBubbleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * J8: wiggle mode, a tap on an icon, the edit bubble, then ChangeIconActivity with an icon pack
 * (an apk aapt builds from src/test/resources/iconpack), the built-in set and reset.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeWallpaperShadow.class)
public class ChangeIconActivityTest {

    /**
     * Registered with the themes action instead of as a launcher app; its label is the "Test
     * Icons" row that choose expects in the picker.
     */
    private static final String PACK = "com.test.iconpack";
    private static final String NOTES = "com.test.notes";
    /**
     * Centre pixel expected once the pack's icon_notes drawable is applied; shownColor is compared
     * against it.
     */
    private static final int PACK_NOTES_COLOR = 0xFFFF00FF;

    /**
     * Application context, set in setUp; also used to resolve the built-in drawable name in the
     * first test.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Two ordinary launcher apps give the home grid icons; only NOTES is edited.
        install(NOTES, "Notes", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install("com.test.mail", "Mail", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // No category is passed here, unlike the two apps above, so the pack answers only the
        // themes action.
        install(PACK, "Test Icons", "org.adw.launcher.THEMES", null);
        // Puts the built resources in the shadow package manager's static map under the pack's
        // name, so the pack's drawables resolve against the real apk.
        ShadowPackageManager.resources.put(PACK, packResources());
        // The wallpaper is set before any test starts home.
        setWallpaper(0xFF3A6EA5);
    }

    /** Installs a package (version 1, no version name) with one activity answering action (and category). */
    private static void install(String pkg, String label, String action, String category) {
        // Version code 1 and a null version name are passed through for every test app.
        TestApps.install(TestApps.application(pkg, label), label, 1, null, action, category);
    }

    /** The icon pack's resources: aapt builds its apk, an AssetManager opens it. */
    private Resources packResources() throws Exception {
        File apk = File.createTempFile("iconpack", ".apk");
        // Needs aapt on the PATH and the framework resources apk at that path; inheritIO sends
        // aapt's output to the test log, and -f lets it overwrite the temp file.
        Process aapt = new ProcessBuilder("aapt", "package", "-f",
                "-M", "src/test/resources/iconpack/AndroidManifest.xml",
                "-S", "src/test/resources/iconpack/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start();
        // A non-zero exit code fails setUp before any resources are built from a broken apk.
        assertEquals(0, aapt.waitFor());
        // The AssetManager constructor and addAssetPath are not public API, so both are reached by
        // reflection.
        AssetManager assets = ReflectionHelpers.callConstructor(AssetManager.class);
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        Resources base = context.getResources();
        // Borrows the app's display metrics and configuration, so the pack's drawables are picked
        // for the same density and locale as the app's own.
        return new Resources(assets, base.getDisplayMetrics(), base.getConfiguration());
    }

    private static PagingRecyclerView grid(MainLauncherActivity home) {
        return home.findViewById(R.id.recyclerView);
    }

    /**
     * Linear search of the adapter's items, comparing only AppData entries by package name, so
     * grid order does not matter; the first match wins.
     */
    private static int positionOf(MainLauncherActivity home, String pkg) {
        List<DragItem> items = ((AppGridAdapter) grid(home).getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof AppData && ((AppData) items.get(i)).getPackageName().equals(pkg)) {
                return i;
            }
        }
        // A missing app fails with its package name instead of returning a position that cannot be
        // used.
        throw new AssertionError("no " + pkg);
    }

    private static AppData app(MainLauncherActivity home, String pkg) {
        return (AppData) ((AppGridAdapter) grid(home).getAdapter()).getItems().get(positionOf(home, pkg));
    }

    /** The colour in the middle of the icon the grid shows for pkg. */
    private static int shownColor(MainLauncherActivity home, String pkg) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // pkg must sit on the page being shown.
        View cell = grid(home).findViewHolderForAdapterPosition(positionOf(home, pkg)).itemView;
        Bitmap icon = ((BitmapImageView) cell.findViewById(R.id.recyclerview_item_icon)).getBitmap();
        // Samples the centre, e.g. (48, 48) for a 96 by 96 bitmap, away from any rounded or masked
        // edge.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private static void endDrag(MainLauncherActivity home, View grid, View.OnDragListener listener) {
        // Only the clip's description reaches the event; its label marks the drag as grid content.
        ClipData clip = ClipData.newPlainText(DragItem.DragItemViewHolder.DRAGGING_CONTENT, "0");
        // A synthetic ACTION_DRAG_ENDED with result false ends the drag that the long click
        // started, without dropping anything.
        listener.onDrag(grid, DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, 0, 0, 0, 0, 0, null,
                clip.getDescription(), null, null, null, false));
    }

    /** Wiggle mode, a tap on pkg's icon, then "Edit icon" in the bubble: the start for result. */
    private static Intent editIcon(final MainLauncherActivity home, String pkg) {
        final PagingRecyclerView grid = grid(home);
        View cell = grid.findViewHolderForAdapterPosition(positionOf(home, pkg)).itemView;
        // The long click enters wiggle mode and starts a drag, which both grid and footer
        // listeners must then see end.
        assertTrue(cell.performLongClick());
        endDrag(home, grid, (v, event) -> grid.forwardDragEvent(v, event));
        RecyclerView footer = home.findViewById(R.id.footerRecyclerView);
        // The footer's adapter is its drag listener, so it gets the same end event as the grid.
        endDrag(home, footer, (View.OnDragListener) footer.getAdapter());
        idle(500);
        // In wiggle mode a plain click shows the edit bubble, which is asserted to be the decor
        // view's last child.
        grid.findViewHolderForAdapterPosition(positionOf(home, pkg)).itemView.performClick();
        ViewGroup root = (ViewGroup) home.getWindow().getDecorView();
        View bubble = root.getChildAt(root.getChildCount() - 1);
        assertTrue(bubble instanceof EditBubbleView);
        bubble.findViewById(R.id.v_bubble_text).performClick();
        // The next result-start the shadow recorded must carry request code 7452 and target
        // ChangeIconActivity; the caller later passes this same intent to receiveResult so home
        // matches it.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(7452, started.requestCode);
        assertEquals(ChangeIconActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /**
     * Reads only the rows laid out as children, in child order.
     */
    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        }
        return texts;
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Opens ChangeIconActivity with the start intent, taps the picker's row, then the grid's first icon. */
    private static Intent choose(Intent start, String rowText, String png) throws Exception {
        // setup runs create, start and resume before the picker is read.
        ChangeIconActivity change = Robolectric.buildActivity(ChangeIconActivity.class, start).setup().get();
        idle(500);
        RecyclerView packs = change.findViewById(R.id.f_icon_packs_pick_recycler);
        // The full row order is checked: reset first, then the installed pack, then the built-in
        // set.
        assertEquals("[Reset icon to default, Test Icons, iOS Icon Pack]", rowTexts(packs).toString());
        // A null png skips both screenshots and the icon-count check.
        if (png != null) {
            png(change, png + "-picker");
        }
        row(packs, rowText).performClick();
        idle(1000);
        // Reset finishes the activity at once, so the icon grid step is skipped; pack rows show
        // the icon list instead.
        if (!change.isFinishing()) {
            RecyclerView icons = change.findViewById(R.id.list);
            if (png != null) {
                // The test pack's resources give exactly two icons.
                assertEquals(2, icons.getAdapter().getItemCount());
                png(change, png + "-preview");
            }
            // The first child is the first icon, which is icon_notes for the test pack.
            icons.getChildAt(0).performClick();
        }
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        return shadowOf(change).getResultIntent();
    }

    @Test
    public void packIconBuiltInIconAndResetChangeTheHomeScreenIcon() throws Exception {
        // The controller is kept so home can be torn down for the restart check at the end.
        ActivityController<MainLauncherActivity> controller = startHomeUntilGrid();
        MainLauncherActivity home = controller.get();
        // Captured before any change, to compare after reset and against the built-in icon.
        int original = shownColor(home, NOTES);
        Intent start = editIcon(home, NOTES);

        // the pack's first icon
        Intent result = choose(start, "Test Icons", "icons");
        assertEquals(PACK, result.getStringExtra("app_icon_provider"));
        assertEquals("icon_notes", result.getStringExtra("app_icon_name"));
        // Delivers the result to home as if ChangeIconActivity returned it for the start intent.
        shadowOf(home).receiveResult(start, Activity.RESULT_OK, result);
        idle(1000);
        assertEquals(AppIcon.ofPackageResource(PACK, "icon_notes"), app(home, NOTES).getInfo());
        assertEquals(PACK_NOTES_COLOR, shownColor(home, NOTES));
        png(home, "icons-home");

        // reset gives the app its own icon back
        start = editIcon(home, NOTES);
        result = choose(start, "Reset icon to default", null);
        assertTrue(result.getBooleanExtra("icon_reset", false));
        shadowOf(home).receiveResult(start, Activity.RESULT_OK, result);
        idle(1000);
        // After reset the app stores no icon info and draws its own icon again.
        assertEquals(null, app(home, NOTES).getInfo());
        assertEquals(original, shownColor(home, NOTES));

        // the built-in set's first icon
        start = editIcon(home, NOTES);
        result = choose(start, "iOS Icon Pack", null);
        assertEquals(context.getPackageName(), result.getStringExtra("app_icon_provider"));
        String builtIn = result.getStringExtra("app_icon_name");
        // getIdentifier returns 0 when no such drawable exists, so the name must be a real
        // drawable in the launcher's own package.
        assertTrue(context.getResources().getIdentifier(builtIn, "drawable", context.getPackageName()) != 0);
        shadowOf(home).receiveResult(start, Activity.RESULT_OK, result);
        idle(1000);
        assertEquals(AppIcon.ofPackageResource(context.getPackageName(), builtIn), app(home, NOTES).getInfo());
        // The built-in icon must differ from both the app's own icon and the pack's.
        assertNotEquals(original, shownColor(home, NOTES));
        assertNotEquals(PACK_NOTES_COLOR, shownColor(home, NOTES));

        // and it stays after a restart
        controller.pause().stop().destroy();
        home = startHomeUntilGrid().get();
        assertEquals(AppIcon.ofPackageResource(context.getPackageName(), builtIn), app(home, NOTES).getInfo());
    }

    @Test
    public void packPreviewStaysAndPicksAfterTheScreenIsRecreated() throws Exception {
        MainLauncherActivity home = startHomeUntilGrid().get();
        Intent start = editIcon(home, NOTES);
        // The controller is kept so the picker can be recreated.
        ActivityController<ChangeIconActivity> controller = Robolectric.buildActivity(ChangeIconActivity.class, start).setup();
        idle(500);
        row(controller.get().findViewById(R.id.f_icon_packs_pick_recycler), "Test Icons").performClick();
        idle(1000);
        // a rotation while the pack's icons show
        controller.recreate();
        idle(1000);
        ChangeIconActivity change = controller.get();
        RecyclerView icons = change.findViewById(R.id.list);
        // The new instance still lists the pack's two icons, without the row being tapped again.
        assertEquals(2, icons.getAdapter().getItemCount());
        icons.getChildAt(0).performClick();
        assertTrue(change.isFinishing());
        assertEquals("icon_notes", shadowOf(change).getResultIntent().getStringExtra("app_icon_name"));
    }
}
