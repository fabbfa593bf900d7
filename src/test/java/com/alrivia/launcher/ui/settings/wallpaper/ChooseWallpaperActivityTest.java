/*
 * Serves six generated PNG images from a temp folder through WallpaperFeedServer, points the app's
 * REST base address at it, and drives ChooseWallpaperActivity and WallpaperFullScreenActivity
 * under Robolectric. Loading happens off the main thread, so waitFor polls a condition while
 * sleeping and draining the main looper. Error replies are produced by renaming the served folder
 * away before a load and back in a finally block, so later tests find it again. The server and
 * folder are shared by all tests; it starts once before them and stops after.
 */
package com.alrivia.launcher.ui.settings.wallpaper;

import static com.alrivia.launcher.TestApps.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.GridView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.ui.settings.wallpaper.constants.WallpaperConstants;
import com.alrivia.launcher.ui.settings.wallpaper.network.RestAdapter;

import feedserver.WallpaperFeedServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * J10, the online gallery: ChooseWallpaperActivity lists the images of a folder served by the
 * replacement feed server, opens one full screen and sets it; an error reply offers a retry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseWallpaperActivityTest {

    /**
     * One image per colour, written as wall0.png to wall5.png; the index is also the grid position
     * used to check the set wallpaper.
     */
    private static final int[] COLORS = {0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFFFDD835,
            0xFF8E24AA, 0xFF00ACC1};
    /**
     * Static so the error tests can move the served folder to hidden and back.
     */
    private static File folder;
    private static File hidden;
    private static WallpaperFeedServer server;

    @BeforeClass
    public static void serveFolder() throws Exception {
        File root = Files.createTempDirectory("wallpapers").toFile();
        folder = new File(root, "served");
        hidden = new File(root, "hidden");
        assertTrue(folder.mkdir());
        for (int i = 0; i < COLORS.length; i++) {
            // 90 by 160, RGB only, so the images carry no alpha.
            BufferedImage image = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics graphics = image.getGraphics();
            graphics.setColor(new Color(COLORS[i]));
            graphics.fillRect(0, 0, 90, 160);
            ImageIO.write(image, "png", new File(folder, "wall" + i + ".png"));
        }
        server = new WallpaperFeedServer(folder, 0);
        server.start();
        // Set after start so the server's real address is known; every activity built later sends
        // its requests there.
        System.setProperty(RestAdapter.BASE_URL_SETTING, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Lets the network and Picasso threads work, running the main looper until done or 15 s. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 300 tries of 50 ms, about 15 s; a last check after the loop fails with "timed
        // out".
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.call());
    }

    @Test
    public void galleryListsServedImagesOpensOneFullScreenAndSetsIt() throws Exception {
        ActivityController<ChooseWallpaperActivity> controller =
                Robolectric.buildActivity(ChooseWallpaperActivity.class).setup();
        ChooseWallpaperActivity activity = controller.get();
        final GridView grid = activity.findViewById(R.id.preloaded_wallpapers_grid_view);
        waitFor(() -> grid.getAdapter().getCount() == COLORS.length);

        // Position 2 and id 2, so the third image opens, whose colour is checked below.
        grid.performItemClick(null, 2, 2);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperFullScreenActivity.class.getName(), open.getComponent().getClassName());

        final WallpaperFullScreenActivity full =
                Robolectric.buildActivity(WallpaperFullScreenActivity.class, open).setup().get();
        // The loader going GONE is taken as the full-size image being loaded.
        waitFor(() -> full.findViewById(R.id.wallpaper_full_screen_loader).getVisibility()
                == View.GONE);
        full.findViewById(R.id.wallpaper_full_screen_set).performClick();

        assertTrue(full.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
        // The big-image error flag must be missing or false.
        assertFalse(shadowOf(full).getResultIntent()
                .getBooleanExtra(WallpaperConstants.WALLPAPER_BIG_IMAGE_ERROR, false));
        ShadowWallpaperManager wallpaperManager = shadowOf(WallpaperManager.getInstance(activity));
        Bitmap wallpaper = wallpaperManager.getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wallpaper);
        // Written as JPEG on the way, so each channel may be a little off.
        int pixel = wallpaper.getPixel(wallpaper.getWidth() / 2, wallpaper.getHeight() / 2);
        // shift 0, 8 and 16 check blue, green and red with a tolerance of 6; for COLORS[2] the
        // expected bytes are 0xE5, 0x88 and 0x1E. Alpha is not checked.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals((COLORS[2] >> shift) & 0xFF, (pixel >> shift) & 0xFF, 6);
        }
    }

    /**
     * Counts debug log lines "onResponse" under the gallery's tag; an error reply and a good reply
     * both count, and the shadow log keeps them for the whole test.
     */
    private static int replies() {
        int replies = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PreloadedWallpapers")) {
            if (item.type == Log.DEBUG && "onResponse".equals(item.msg)) replies++;
        }
        return replies;
    }

    @Test
    public void listArrivingWhilePausedShowsOnReturnAndSwipedPagesLeaveThePager() throws Exception {
        // With the folder renamed away the first load gets an error reply, shown as CONNECTION
        // ERROR.
        assertTrue(folder.renameTo(hidden));
        ActivityController<ChooseWallpaperActivity> controller;
        try {
            controller = Robolectric.buildActivity(ChooseWallpaperActivity.class).setup();
            waitFor(() -> findText(controller.get().getWindow().getDecorView(), "CONNECTION ERROR") != null);
        } finally {
            // Restored even if the wait fails, since the other tests need the folder.
            assertTrue(hidden.renameTo(folder));
        }
        // the user retries and leaves before the list arrives
        findText(controller.get().getWindow().getDecorView(), "REFRESH").performClick();
        controller.pause();
        // Two replies means the error and the retry's list, the second arriving while paused.
        waitFor(() -> replies() == 2);
        ChooseWallpaperActivity activity = controller.resume().get();
        GridView grid = activity.findViewById(R.id.preloaded_wallpapers_grid_view);
        // Checked right after resume with no wait, so the list that arrived while paused must
        // already be shown.
        assertEquals(COLORS.length, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        WallpaperFullScreenActivity full =
                Robolectric.buildActivity(WallpaperFullScreenActivity.class, open).setup().get();
        ViewPager pager = full.findViewById(R.id.wallpaper_full_screen_pager);
        for (int i = 1; i <= COLORS.length; i++) {
            // Visits pages 1 to 5 and then 0, because 6 % 6 is 0, without smooth scrolling,
            // draining the looper after each move.
            pager.setCurrentItem(i % COLORS.length, false);
            ShadowLooper.idleMainLooper();
        }
        // back on the first page: only it and its neighbour stay in the pager
        assertEquals(2, pager.getChildCount());
    }

    @Test
    public void errorReplyShowsTheErrorAndRefreshLoadsAgain() throws Exception {
        assertTrue(folder.renameTo(hidden));
        ChooseWallpaperActivity activity;
        try {
            activity = Robolectric.buildActivity(ChooseWallpaperActivity.class).setup().get();
            waitFor(() -> findText(activity.getWindow().getDecorView(), "CONNECTION ERROR") != null);
        } finally {
            assertTrue(hidden.renameTo(folder));
        }
        // The refresh reloads the list from the restored folder.
        findText(activity.getWindow().getDecorView(), "REFRESH").performClick();
        GridView grid = activity.findViewById(R.id.preloaded_wallpapers_grid_view);
        waitFor(() -> grid.getAdapter().getCount() == COLORS.length);
    }

    @Test
    public void savedWallpaperIsReportedToTheGallery() throws Exception {
        ChooseWallpaperActivity activity =
                Robolectric.buildActivity(ChooseWallpaperActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.preloaded_wallpapers_grid_view);
        waitFor(() -> grid.getAdapter().getCount() == COLORS.length);
        grid.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        WallpaperFullScreenActivity full =
                Robolectric.buildActivity(WallpaperFullScreenActivity.class, open).setup().get();
        waitFor(() -> full.findViewById(R.id.wallpaper_full_screen_loader).getVisibility()
                == View.GONE);
        full.findViewById(R.id.wallpaper_full_screen_save).performClick();

        // The save button's result carries the save flag, which the gallery must turn into a
        // message.
        Intent result = shadowOf(full).getResultIntent();
        assertTrue(result.getBooleanExtra(WallpaperConstants.WALLPAPER_BIG_IMAGE_SAVE, false));
        // Delivers that result to the gallery as if the full-screen activity had returned it.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertNotNull(findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow()
                .getDecorView(), "Wallpaper saved successfully"));
    }
}
