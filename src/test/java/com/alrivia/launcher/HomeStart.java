package com.alrivia.launcher;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.alrivia.launcher.appmanager.database.IconOrderDatabase;
import com.alrivia.launcher.recycler.adapter.DragItem;
import com.alrivia.launcher.recycler.adapter.FolderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's host, not a test: like Start, but on a device with a wallpaper and launchable
 * apps (Robolectric has neither). Installs the dock apps, a Files app (downloads) and -Dapps=N others, starts
 * MainLauncherActivity, with -Dmode=wiggle in wiggle mode or -Dmode=folder with a folder open
 * (-Dmode=foldertile: the folder closed),
 * and writes each window to -Dpng=prefix (-N.png). Run with
 * -Dtest=HomeStart -Dsurefire.failIfNoSpecifiedTests=false.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeWallpaperShadow.class)
public class HomeStart {

    @Test
    public void start() throws Exception {
        TestApps.installDeviceApps(Integer.getInteger("apps", 14));
        ComponentName files = TestApps.install("com.test.files", "Files", 1);
        IntentFilter downloads = new IntentFilter(DownloadManager.ACTION_VIEW_DOWNLOADS);
        downloads.addCategory(Intent.CATEGORY_DEFAULT);
        TestApps.packages().addIntentFilterForActivity(files, downloads);
        ActivityController<MainLauncherActivity> controller = TestApps.startHome();
        MainLauncherActivity home = controller.get();
        String mode = System.getProperty("mode", "home");
        if (mode.startsWith("folder")) {
            // the first two apps go into a folder "Games", the home screen starts again and the
            // folder is tapped open
            // (as a drop on an icon and the grid's save after it do)
            IconOrderDatabase database = home.appManager.getDatabase();
            List<DragItem> grid = new ArrayList<>(home.appAdapter.getItems());
            List<DragItem> apps = new ArrayList<>();
            apps.add(grid.get(0));
            apps.add(grid.get(1));
            long folder = database.createContainer(apps.get(0).getItemId());
            database.saveContainer(folder, apps, "Games");
            grid.remove(1);
            grid.set(0, new FolderData(folder, "Games", apps));
            database.saveContainer(-1L, grid, null);
            controller.pause().stop().destroy();
            // native graphics abort when a background loader decodes the cached icon files
            deleteTree(home.getCacheDir());
            controller = TestApps.startHome();
            home = controller.get();
            if (mode.equals("folder")) {
                home.pagingRecycler.findViewHolderForAdapterPosition(0).itemView.performClick();
            }
        } else if (mode.equals("wiggle")) {
            home.dragController.startWiggle();
        }
        TestApps.idle(Long.getLong("idle", 2000));
        System.out.println("pages " + home.pagingRecycler.getPageCount() + ", items " + home.appAdapter.getItemCount()
                + ", indicator dots " + home.pageIndicator.getCount() + ", selected " + home.pageIndicator.getSelection());
        writeWindows(System.getProperty("png", "target/home"));
    }

    static void writeWindows(String prefix) throws Exception {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = 0; i < windows.size(); i++) {
            View root = windows.get(i);
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File(prefix + "-" + i + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("png: " + file.getAbsolutePath());
            }
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
                child.delete();
            }
        }
    }
}
