/*
 * Shows the passed wallpaper list in a ViewPager at the chosen position and lets the user set or
 * save the shown image once it has loaded. The adapter reports loads to imageOnSuccess and
 * imageOnError, and currentImage() finds the shown page's bitmap by its position tag, which drives
 * both the loading message and the buttons. Each button writes a JPEG and returns RESULT_OK with a
 * flag extra.
 */
package com.alrivia.launcher.ui.settings.wallpaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.ui.settings.wallpaper.adapters.ViewPagerWallpaperAdapter;
import com.alrivia.launcher.ui.settings.wallpaper.constants.WallpaperConstants;
import com.alrivia.launcher.util.AppPreferences;
import com.alrivia.launcher.util.BlurUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Swipes through the wallpaper list ChooseWallpaperActivity passes, starting at the tapped one.
 * "Set" makes the shown wallpaper the launcher's and the system's wallpaper; "Save" stores it in
 * the wallpaper folder. Both end with RESULT_OK and the save or error flag the caller reads.
 */
public class WallpaperFullScreenActivity extends AppCompatActivity implements
    ViewPagerWallpaperAdapter.ViewPagerWallpaperAdapterListener, View.OnClickListener {

  private List<WallpaperData> list;
  private ViewPager viewPager;
  private LoaderLayout loaderLayout;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wallpaper_full_screen);

    WallpaperDataWrapper wrapper =
        getIntent().getParcelableExtra(WallpaperConstants.INTENT_WALLPAPER_LIST_PARCEL);
    list = wrapper.getList();
    int position = getIntent().getIntExtra(WallpaperConstants.INTENT_SELECTED_ITEM_POSITION, 0);

    loaderLayout = (LoaderLayout) findViewById(R.id.wallpaper_full_screen_loader);
    viewPager = (ViewPager) findViewById(R.id.wallpaper_full_screen_pager);
    ViewPagerWallpaperAdapter adapter = new ViewPagerWallpaperAdapter(this, list);
    adapter.setViewPagerWallpaperAdapterListener(this);
    viewPager.setAdapter(adapter);
    viewPager.setCurrentItem(position, false);
    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override public void onPageSelected(int position) {
        // Swiping to a page whose image is still missing brings the loading message back; an
        // already loaded neighbour hides it.
        if (currentImage() == null) {
          loaderLayout.showLoadingMessage();
        } else {
          loaderLayout.hideLoadingMessage();
        }
      }
    });
    // Stays up until imageOnSuccess finds the first shown page's image.
    loaderLayout.showLoadingMessage();

    findViewById(R.id.wallpaper_full_screen_set).setOnClickListener(this);
    findViewById(R.id.wallpaper_full_screen_save).setOnClickListener(this);
  }

  /**
   * The shown page's image once loaded: the adapter tags a page with its position only after its
   * image arrived.
   */
  private Bitmap currentImage() {
    // getCurrentItem() is boxed to an Integer, and findViewWithTag matches tags by equals, so the
    // page tagged with that position is found.
    ImageView page = (ImageView) viewPager.findViewWithTag(viewPager.getCurrentItem());
    Drawable drawable = page == null ? null : page.getDrawable();
    return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
  }

  @Override public void imageOnSuccess() {
    // The callback does not say which page loaded, so a neighbour finishing first leaves the
    // message up for the shown page.
    if (currentImage() != null) {
      loaderLayout.hideLoadingMessage();
    }
  }

  @Override public void imageOnError() {
    // Any page's failure shows the error, a neighbour's included.
    loaderLayout.showErrorMessage();
  }

  @Override public void onClick(View v) {
    Bitmap image = currentImage();
    if (image == null) {
      // Nothing to set or save until the shown image has loaded.
      return;
    }
    Intent result = new Intent();
    if (v.getId() == R.id.wallpaper_full_screen_set) {
      // Set always writes the same file name, so each new wallpaper replaces the previous file
      // before its URI goes to the blur, the preferences and the system wallpaper.
      File file = writeImage(image, WallpaperConstants.WALLPAPER_FILE_NAME);
      if (file != null) {
        Uri uri = Uri.fromFile(file);
        BlurUtils.blurWallpaper(this, uri.toString());
        AppPreferences.setWallpaperImage(this, uri.toString());
        // A failed system wallpaper sets only the error flag; the launcher wallpaper preference is
        // already stored by then.
        if (!WallpaperUtils.setSystemWallpaper(uri, getApplicationContext())) {
          result.putExtra(WallpaperConstants.WALLPAPER_BIG_IMAGE_ERROR, true);
        }
      } else {
        result.putExtra(WallpaperConstants.WALLPAPER_BIG_IMAGE_ERROR, true);
      }
    } else {
      // Save names the file after the wallpaper, so saving the same one again overwrites the
      // earlier copy.
      String name = list.get(viewPager.getCurrentItem()).getName() + ".jpg";
      result.putExtra(writeImage(image, name) != null
          ? WallpaperConstants.WALLPAPER_BIG_IMAGE_SAVE
          : WallpaperConstants.WALLPAPER_BIG_IMAGE_ERROR, true);
    }
    // RESULT_OK in every case; the caller tells success from failure by the extra.
    setResult(RESULT_OK, result);
    finish();
  }

  /** Writes the image as JPEG into the wallpaper folder on external storage; null on failure. */
  private File writeImage(Bitmap image, String fileName) {
    File dir = new File(Environment.getExternalStorageDirectory(),
        WallpaperConstants.WALLPAPER_FOLDER);
    if (!dir.exists()) {
      // If the folder cannot be made, opening the stream throws FileNotFoundException, an
      // IOException, so writeImage returns null.
      dir.mkdirs();
    }
    File file = new File(dir, fileName);
    try (OutputStream out = new FileOutputStream(file)) {
      // Quality 95 of 100; try-with-resources closes the stream, and a failure while closing also
      // gives null.
      image.compress(Bitmap.CompressFormat.JPEG, 95, out);
      return file;
    } catch (IOException e) {
      Log.e("Wallpaper", "cannot write " + file + ": " + e.getMessage());
      return null;
    }
  }
}
