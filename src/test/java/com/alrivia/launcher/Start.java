/*
 * Acts as a command-line host for the app inside Robolectric and asserts nothing. It takes a class
 * from the start system property, or else the first activity answering the manifest's
 * MAIN/LAUNCHER, and builds it as a service or an activity. It then runs the main looper and, if
 * the tap property is set, clicks a view and runs the looper again. Last, it prints each window's
 * visible view tree and renders each window that has a size to a PNG. The idle property
 * (milliseconds, default 2000) sets the looper time, and png (a path prefix, default target/start)
 * sets the output names.
 */
package com.alrivia.launcher;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's host, not a test: starts the manifest's launcher activity (or the activity or service
 * named by -Dstart=class), lets its main looper run, taps the view -Dtap=id or id:N (the N-th with
 * that id, from 0) if given, prints the visible views and writes a PNG of each window to
 * target/start-N.png. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("start", "");
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
            // The first match is taken unchecked, so if nothing in the package answers
            // MAIN/LAUNCHER, get(0) throws IndexOutOfBoundsException.
            name = found.get(0).activityInfo.name;
        }
        Class<?> type = Class.forName(name);
        System.out.println("start: " + name);
        // Any Service subclass is created and sent one start command with flags 0 and start id 1.
        // Every other class is cast to Activity, so a class that is neither fails with
        // ClassCastException.
        if (Service.class.isAssignableFrom(type)) {
            Robolectric.buildService(type.asSubclass(Service.class)).create().startCommand(0, 1);
        } else {
            Robolectric.buildActivity(type.asSubclass(Activity.class)).setup();
        }
        // Long.getLong reads the idle property and falls back to 2000 when it is unset or not a
        // number.
        ShadowLooper.idleMainLooper(Long.getLong("idle", 2000), TimeUnit.MILLISECONDS);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The value is split on the colon: "button" gives one element and index 0, while
        // "button:2" picks the third view with that id. An unset property splits to a single empty
        // string, which skips the tap.
        String[] tap = System.getProperty("tap", "").split(":");
        if (!tap[0].isEmpty()) {
            // getIdentifier returns 0 for a name with no id resource, and views are then matched
            // against 0.
            int id = context.getResources().getIdentifier(tap[0], "id", context.getPackageName());
            List<View> found = new ArrayList<>();
            for (View root : windows) {
                collect(root, id, found);
            }
            // The index counts matches in the order collect meets them: window by window, then
            // depth first. An index past the last match throws IndexOutOfBoundsException.
            found.get(tap.length > 1 ? Integer.parseInt(tap[1]) : 0).performClick();
            ShadowLooper.idleMainLooper(Long.getLong("idle", 2000), TimeUnit.MILLISECONDS);
            // The windows are read again because the click and the second idle can add windows,
            // such as dialogs, or remove them.
            windows = WindowManagerGlobal.getInstance().getWindowViews();
        }
        for (int i = 0; i < windows.size(); i++) {
            View root = windows.get(i);
            System.out.println("window " + i + ": " + root.getClass().getName()
                    + " " + root.getWidth() + "x" + root.getHeight());
            print(root, "  ");
            // Windows of zero width or height are still printed but get no PNG, because
            // Bitmap.createBitmap rejects a zero size.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                        Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // Names are the prefix plus the window index, so the first window goes to
                // target/start-0.png by default. The parent directory is made from the absolute
                // path, so a relative prefix works from any working directory.
                File file = new File(System.getProperty("png", "target/start") + "-" + i + ".png");
                file.getAbsoluteFile().getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("png: " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Walks the tree depth first and adds each view whose id equals id, a parent before its
     * children, which sets the order the tap index counts in.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /**
     * Prints a view and then its children, two more spaces deep per level. A view that is not
     * VISIBLE is skipped together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            // The resource entry name is shown when it resolves. An id with no resource entry,
            // such as a generated one, makes getResourceEntryName throw, and the raw number is
            // printed instead.
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException unnamed) {
                id = " #" + view.getId();
            }
        }
        // Only TextViews, buttons among them, add their quoted text to the line.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
