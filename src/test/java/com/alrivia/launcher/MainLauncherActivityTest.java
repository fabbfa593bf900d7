package com.alrivia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.recycler.adapter.DragItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** J4: the home screen on apps installed in Robolectric's package manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeWallpaperShadow.class)
public class MainLauncherActivityTest {

    private static List<String> packagesOf(List<DragItem> items) {
        List<String> packages = new ArrayList<>();
        for (DragItem item : items) {
            if (item instanceof AppData) {
                packages.add(((AppData) item).getPackageName());
            }
        }
        return packages;
    }

    @Test
    public void homeScreenBuildsDatabaseShowsPagesAndDockLaunchesAppsAndGoesHome() {
        TestApps.installDeviceApps(25);
        int launchable = TestApps.context().getPackageManager()
                .queryIntentActivities(Intent.makeMainActivity(null), 0).size();

        ActivityController<MainLauncherActivity> controller = TestApps.startHome();
        MainLauncherActivity home = controller.get();

        // first run: the database was built with one progress step per launchable app
        assertEquals(launchable, home.loadingProgress.getMax());
        assertEquals(launchable, home.loadingProgress.getProgress());
        assertEquals(View.GONE, home.loadingContainer.getVisibility());

        // the dock holds phone, messages, browser and mail
        List<String> dock = packagesOf(home.footerAdapter.getItems());
        assertEquals(4, dock.size());
        assertEquals(TestApps.DIALER, dock.get(0));
        assertEquals(TestApps.SMS, dock.get(1));
        assertEquals(TestApps.BROWSER, dock.get(2));
        assertEquals(TestApps.MAIL, dock.get(3));

        // every other app is on the paged grid, 20 to a page, with one indicator dot per page
        // plus the widget page
        List<String> grid = packagesOf(home.appAdapter.getItems());
        assertEquals(launchable - 4, grid.size());
        assertTrue(grid.contains(TestApps.appPackage(24)));
        assertEquals(2, home.pagingRecycler.getPageCount());
        assertEquals(3, home.pageIndicator.getCount());

        // a tap launches the app
        int position = home.appAdapter.findPosition(TestApps.appPackage(3));
        RecyclerView.ViewHolder holder = home.pagingRecycler.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        holder.itemView.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(new ComponentName(TestApps.appPackage(3), TestApps.appPackage(3) + ".Main"),
                started.getComponent());

        // HOME while on the second page goes back to the first app page
        home.pagingRecycler.jumpToPage(1);
        TestApps.idle(500);
        assertEquals(1, home.pagingRecycler.getCurrentPage());
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        TestApps.idle(1000);
        assertEquals(0, home.pagingRecycler.getCurrentPage());
        assertEquals(1, home.pagerScroller.getCurrentPage());

        // a second run revalidates the stored database: positions stay, a new app is added
        long firstId = home.appAdapter.getItems().get(0).getItemId();
        controller.pause().stop().destroy();
        TestApps.install("com.test.late", "Late", 1);
        MainLauncherActivity second = TestApps.startHome().get();
        assertEquals(firstId, second.appAdapter.getItems().get(0).getItemId());
        List<String> secondGrid = packagesOf(second.appAdapter.getItems());
        assertEquals(grid.size() + 1, secondGrid.size());
        assertNotEquals(-1, second.appAdapter.findPosition("com.test.late"));
        assertEquals(launchable + 1, second.appManager.getDatabase().initializeDatabase());
    }
}
