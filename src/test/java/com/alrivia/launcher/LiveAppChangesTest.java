package com.alrivia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.net.Uri;

import com.alrivia.launcher.recycler.adapter.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J6: packages installed, updated and removed while the home screen runs (AppManager receiver). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeWallpaperShadow.class)
public class LiveAppChangesTest {

    private static void broadcast(String action, String pkg) {
        TestApps.context().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        TestApps.idle(500);
    }

    @Test
    public void installedUpdatedAndRemovedAppsAppearChangeAndVanish() {
        TestApps.installDeviceApps(3);
        MainLauncherActivity home = TestApps.startHome().get();
        int rows = home.appManager.getDatabase().initializeDatabase();
        assertEquals(-1, home.appAdapter.findPosition("com.test.fresh"));

        TestApps.install("com.test.fresh", "Fresh", 1);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.test.fresh");
        int position = home.appAdapter.findPosition("com.test.fresh");
        assertNotEquals(-1, position);
        assertEquals("Fresh", ((AppData) home.appAdapter.getItems().get(position)).getTitle());
        assertEquals(rows + 1, home.appManager.getDatabase().initializeDatabase());

        TestApps.install("com.test.fresh", "Fresh Two", 2);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.test.fresh");
        AppData updated = (AppData) home.appAdapter.getItems().get(home.appAdapter.findPosition("com.test.fresh"));
        assertEquals("Fresh Two", updated.getTitle());
        assertEquals(2, updated.getVersionCode());
        assertEquals(rows + 1, home.appManager.getDatabase().initializeDatabase());

        TestApps.packages().removePackage("com.test.fresh");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.test.fresh");
        assertEquals(-1, home.appAdapter.findPosition("com.test.fresh"));
        assertEquals(rows, home.appManager.getDatabase().initializeDatabase());
    }
}
