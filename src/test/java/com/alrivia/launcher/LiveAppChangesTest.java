/*
 * Runs the home screen while packages are installed, replaced and removed, and checks that the
 * grid, the dock and the stored icon order follow each change. Each change is made first in
 * Robolectric's package manager and then announced with broadcast, so the running activity learns
 * of it only through its receiver. The tests treat the value initializeDatabase returns as a row
 * count: it should rise by one per new app, stay the same on an update and fall back on removal.
 * The helpers gridApp and gridPackages read only the top-level items of appAdapter, so apps inside
 * folders are not seen.
 */
package com.alrivia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.alrivia.launcher.appmanager.database.IconOrderDatabase;
import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.recycler.adapter.DragItem;
import com.alrivia.launcher.recycler.adapter.FolderData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J6: packages installed, updated and removed while the home screen runs (AppManager receiver). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeWallpaperShadow.class)
public class LiveAppChangesTest {

    /**
     * The data Uri uses the "package:" scheme with the package name, the form package broadcasts
     * take.
     */
    private static void broadcast(String action, String pkg) {
        TestApps.context().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        // Idling 500 ms lets the receiver's work and any UI updates it queues finish before the
        // caller asserts.
        TestApps.idle(500);
    }

    /** Adds (or relabels) the launcher activity "<pkg>.<name>" of an installed package. */
    private static void launcherActivity(String pkg, String name, String label, boolean newFilter) {
        // The class name is the package plus "." plus the name, for example "com.test.multi.B",
        // the same string gridApp later matches.
        ComponentName component = new ComponentName(pkg, pkg + "." + name);
        // addOrUpdateActivity replaces an entry with the same class name, so calling this again
        // with a new label relabels the activity.
        TestApps.packages().addOrUpdateActivity(
                TestApps.activity(TestApps.application(pkg, label), component.getClassName(), label));
        // Only a new activity needs the MAIN/LAUNCHER filter; a relabel keeps the filter added the
        // first time.
        if (newFilter) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            TestApps.packages().addIntentFilterForActivity(component, filter);
        }
    }

    /** The grid item showing the activity, or null. */
    private static AppData gridApp(MainLauncherActivity home, String activity) {
        for (DragItem item : home.appAdapter.getItems()) {
            // An app is matched by comparing getVersionName with the full activity name passed in;
            // the first match in grid order is returned.
            if (item instanceof AppData && activity.equals(((AppData) item).getVersionName())) {
                return (AppData) item;
            }
        }
        // An app that sits only in a folder or in the dock also gives null, because only top-level
        // AppData items are checked.
        return null;
    }

    /**
     * Lists top-level app packages in grid order; folders are skipped, and a package with several
     * activities appears once per activity.
     */
    private static List<String> gridPackages(MainLauncherActivity home) {
        List<String> packages = new ArrayList<>();
        for (DragItem item : home.appAdapter.getItems()) {
            if (item instanceof AppData) {
                packages.add(((AppData) item).getPackageName());
            }
        }
        return packages;
    }

    @Test
    public void installedUpdatedAndRemovedAppsAppearChangeAndVanish() {
        TestApps.installDeviceApps(3);
        MainLauncherActivity home = TestApps.startHome().get();
        // The baseline count is taken after the first start, so later comparisons are relative to
        // the apps installed here.
        int rows = home.appManager.getDatabase().initializeDatabase();
        assertEquals(-1, home.appAdapter.findPosition("com.test.fresh"));

        TestApps.install("com.test.fresh", "Fresh", 1);
        // Installing alone only changes the package manager; the broadcast is what makes the home
        // screen add the icon.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.test.fresh");
        int position = home.appAdapter.findPosition("com.test.fresh");
        assertNotEquals(-1, position);
        assertEquals("Fresh", ((AppData) home.appAdapter.getItems().get(position)).getTitle());
        assertEquals(rows + 1, home.appManager.getDatabase().initializeDatabase());

        // Same package with a new label and version 2: the existing item must be updated in place,
        // so the row count stays at rows + 1.
        TestApps.install("com.test.fresh", "Fresh Two", 2);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.test.fresh");
        AppData updated = (AppData) home.appAdapter.getItems().get(home.appAdapter.findPosition("com.test.fresh"));
        assertEquals("Fresh Two", updated.getTitle());
        assertEquals(2, updated.getVersionCode());
        assertEquals(rows + 1, home.appManager.getDatabase().initializeDatabase());

        // The package is removed from the package manager before the broadcast, as on a device.
        TestApps.packages().removePackage("com.test.fresh");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.test.fresh");
        assertEquals(-1, home.appAdapter.findPosition("com.test.fresh"));
        assertEquals(rows, home.appManager.getDatabase().initializeDatabase());
    }

    @Test
    public void anUpdateReachesTheGridAppsOfAPackageWhoseFirstAppIsInTheDock() {
        TestApps.installDeviceApps(3);
        // The dialer package gets a second launcher activity, "Contacts", next to the one the dock
        // takes.
        launcherActivity(TestApps.DIALER, "Contacts", "Contacts", true);
        MainLauncherActivity home = TestApps.startHome().get();
        // Position 0 in the dock confirms that the package's first app is in the dock while
        // Contacts is on the grid.
        assertEquals(0, home.footerAdapter.findPosition(TestApps.DIALER));
        assertEquals("Contacts", gridApp(home, TestApps.DIALER + ".Contacts").getTitle());

        // Relabelled without a new filter, then announced as replaced; the grid item must take the
        // new title even though the package's first app is in the dock.
        launcherActivity(TestApps.DIALER, "Contacts", "Contacts Two", false);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, TestApps.DIALER);
        assertEquals("Contacts Two", gridApp(home, TestApps.DIALER + ".Contacts").getTitle());
    }

    @Test
    public void removingAPackageKeepsTheOtherAppsInPlace() {
        TestApps.installDeviceApps(21);
        String multi = "com.test.multi";
        // install gives the package its ".Main" activity, and the loop adds B, C and D, four
        // launcher apps in one package.
        TestApps.install(multi, "Multi A", 1);
        for (String name : new String[] {"B", "C", "D"}) {
            launcherActivity(multi, name, "Multi " + name, true);
        }
        ActivityController<MainLauncherActivity> controller = TestApps.startHome();
        MainLauncherActivity home = controller.get();
        IconOrderDatabase db = home.appManager.getDatabase();

        // the package's four apps in two folders, first and third on the first page
        AppData a = gridApp(home, multi + ".Main");
        AppData b = gridApp(home, multi + ".B");
        AppData c = gridApp(home, multi + ".C");
        AppData d = gridApp(home, multi + ".D");
        // Each folder is created from its first app's id and then filled with two apps and a
        // title.
        long one = db.createContainer(a.getItemId());
        db.saveContainer(one, Arrays.<DragItem>asList(a, b), "One");
        long two = db.createContainer(c.getItemId());
        db.saveContainer(two, Arrays.<DragItem>asList(c, d), "Two");
        // The top-level order is rebuilt without the multi package's apps; the two folders are
        // inserted back in their place.
        List<DragItem> grid = new ArrayList<>();
        for (DragItem item : home.appAdapter.getItems()) {
            if (item instanceof AppData && !((AppData) item).getPackageName().equals(multi)) {
                grid.add(item);
            }
        }
        // Inserting One at 0 first means Two's index 2 counts One, giving folder, app, folder at
        // the start. The contents were already saved with saveContainer, so empty lists are passed
        // here.
        grid.add(0, new FolderData(one, "One", new ArrayList<DragItem>()));
        grid.add(2, new FolderData(two, "Two", new ArrayList<DragItem>()));
        // Container -1 is the top-level grid; restarting the home screen makes it load this saved
        // order.
        db.saveContainer(-1L, grid, null);
        controller.pause().stop().destroy();
        home = TestApps.startHome().get();
        db = home.appManager.getDatabase();
        assertTrue(home.appAdapter.getItems().get(0) instanceof FolderData);
        assertTrue(home.appAdapter.getItems().get(2) instanceof FolderData);

        // the last app of the full first page goes; the second page keeps its apps from its start
        String gone = HomeEditingTest.packageAt(home, 19);
        String next = HomeEditingTest.packageAt(home, 20);
        TestApps.packages().removePackage(gone);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, gone);
        assertEquals(-1, home.appAdapter.findPosition(gone));
        // After the removal, the next app stays at 20 both on screen and in the stored top-level
        // order, so the second page is not shifted back to fill the gap.
        assertEquals(20, home.appAdapter.findPosition(next));
        assertEquals(20, HomeEditingTest.slotOf(db.loadContainerItems(-1L, 0), next));

        // removing the package empties both folders; every other app stays on the grid
        List<String> expected = gridPackages(home);
        TestApps.packages().removePackage(multi);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, multi);
        assertEquals(expected, gridPackages(home));
        // -1 from findFolder shows that both folders are gone once they are emptied.
        assertEquals(-1, HomeEditingTest.findFolder(home));
    }
}
