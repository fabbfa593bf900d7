package com.alrivia.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The home screen's host, not a test: like Start, but on a device with a wallpaper and launchable
 * apps (Robolectric has neither). Installs the dock apps and -Dapps=N others, starts
 * MainLauncherActivity and writes each window to -Dpng=prefix (-N.png). Run with
 * -Dtest=HomeStart -Dsurefire.failIfNoSpecifiedTests=false.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeWallpaperShadow.class)
public class HomeStart {

    @Test
    public void start() throws Exception {
        TestApps.installDeviceApps(Integer.getInteger("apps", 14));
        MainLauncherActivity home = TestApps.startHome().get();
        TestApps.idle(Long.getLong("idle", 2000));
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
}
