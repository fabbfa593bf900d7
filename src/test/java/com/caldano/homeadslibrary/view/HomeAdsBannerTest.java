/*
 * Robolectric test for HomeAdsBanner. It supplies ads as Remote Config defaults under app_N_field
 * keys and installs the first ad's package. It checks that the banner skips that ad and shows the
 * second ad's texts with two flipper images, opens a store page from the download button and hides
 * when closed. Ad images are PNG files written to a temporary folder and passed as file URIs.
 */
package com.caldano.homeadslibrary.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.TextView;

import com.caldano.homeadslibrary.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeAdsBannerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a 64×64 PNG of one solid colour into the JUnit temporary folder and returns its file
     * URI string, so the banner's image loader can read it from disk.
     */
    private String image(String name, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile(name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    @Test
    public void bannerShowsFirstAdOfAnAppNotInstalledAndOpensItsStorePage() throws Exception {
        Map<String, Object> config = new HashMap<>();
        // Ad 1 has only a title and a package; that package is installed below, so the banner has
        // to pass over this ad.
        config.put("app_1_title", "Installed Already");
        config.put("app_1_pkg", "com.example.installed");
        config.put("app_2_id", "2");
        config.put("app_2_title", "Weather Pro");
        config.put("app_2_subtitle", "Forecasts for ten days");
        config.put("app_2_footer", "Free, no account needed");
        config.put("app_2_buttontext", "Install");
        // The store link asserted below holds only the part of this value before
        // "&referrer=banner".
        config.put("app_2_pkg", "com.example.weather&referrer=banner");
        config.put("app_2_icon", image("icon", Color.rgb(255, 149, 0)));
        // Two image URIs separated by a comma, which matches the flipper adapter count of 2
        // asserted later.
        config.put("app_2_images", image("one", Color.rgb(52, 199, 89)) + "," + image("two", Color.rgb(88, 86, 214)));
        FirebaseRemoteConfig.getInstance().setDefaults(config);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Installing this package makes ad 1 count as installed.
        shadowOf(activity.getPackageManager()).installPackage(installed);

        HomeAdsBanner banner = new HomeAdsBanner(activity);
        activity.setContentView(banner);
        // The banner stays hidden until an ad has loaded.
        assertEquals(View.GONE, banner.getVisibility());
        // The ad and its images (Picasso, on its own threads) arrive through the main looper.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }

        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Weather Pro", ((TextView) banner.findViewById(R.id.home_ad_container_body_title)).getText().toString());
        assertEquals("Forecasts for ten days", ((TextView) banner.findViewById(R.id.home_ad_container_subtitle)).getText().toString());
        assertEquals("Free, no account needed", ((TextView) banner.findViewById(R.id.home_ad_container_footer)).getText().toString());
        assertEquals(2, ((AdapterViewFlipper) banner.findViewById(R.id.home_ad_container_viewfliper)).getAdapter().getCount());
        // with -Dpng=path/prefix, writes path/prefix-banner.png to look at
        if (System.getProperty("png") != null) writePng(activity, System.getProperty("png") + "-banner.png");

        banner.findViewById(R.id.home_ad_container_download).performClick();
        // The download button starts a VIEW intent on the ad's market link.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.weather", market.getDataString());

        banner.findViewById(R.id.home_ad_container_close).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    private static void writePng(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the activity must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
