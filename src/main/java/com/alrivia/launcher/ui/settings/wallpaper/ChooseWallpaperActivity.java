/*
 * Shows wallpapers in a grid whose cells are about a third of the display wide, and opens the
 * tapped one in WallpaperFullScreenActivity. Loading starts in onCreate, on swipe-to-refresh and
 * from the error snackbar. GetWallpaperData reports start, success and failure through callbacks,
 * while the adapter reports each image load or image error. The isRunning flag, set in onResume
 * and cleared in onPause, decides whether the data dialog, the image progress dialog, the failure
 * handling and the ad load happen. Results from the full-screen viewer come back through
 * onActivityResult as save or error extras.
 */
package com.alrivia.launcher.ui.settings.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.ads.InterstitialAdManager;
import com.alrivia.launcher.ui.settings.WallpaperType;
import com.alrivia.launcher.ui.settings.wallpaper.adapters.WallpapersAdapter;
import com.alrivia.launcher.ui.settings.wallpaper.network.GetWallpaperData;
import com.alrivia.launcher.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ChooseWallpaperActivity extends AppCompatActivity implements
    SwipeRefreshLayout.OnRefreshListener, WallpapersAdapter.WallpapersAdapterListener,
    GetWallpaperData.WallpaperDataLoadedListener {

  /**
   * Grid spacing in dp; it is converted to pixels with DisplayUtils.dpToPx when applied to the
   * grid.
   */
  public static final int HORIZONTAL_SPACING = 4;
  public static final int VERTICAL_SPACING = 4;
  /**
   * Passed to startActivityForResult for the full-screen viewer and matched again in
   * onActivityResult.
   */
  public static final int WALLPAPER_REQUEST_CODE = 1986;
  /**
   * Starts as the same list instance given to the adapter; onWallpaperDataLoaded replaces it with
   * each loaded list, which is then wrapped and sent to the viewer on a tap.
   */
  private List<WallpaperData> list = new ArrayList<>();
  private WallpapersAdapter wallpapersAdapter;
  private SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Image progress dialog created in onWallpaperDataLoaded; the field keeps pointing at it after
   * dismissal, so later dismiss calls still reach it.
   */
  private MaterialDialog materialDialog;
  private MaterialDialog materialDialogLoadData;
  private GetWallpaperData getWallpaperData;
  private GridView wallpapersGridView;
  /**
   * Zero until onCreate sets it; it becomes the image dialog's maximum and the threshold checked
   * in onImageLoaded.
   */
  private int visibleItems = 0;
  private WallpaperType wallpaperResource;
  private Display defaultDisplay;
  private boolean isRunning = false;
  private InterstitialAdManager interstitialAdsHelper;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_settings_wallpapers);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    defaultDisplay = wm.getDefaultDisplay();

    DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();

    wallpaperResource = WallpaperType.STANDARD;

    swipeRefreshLayout =
        (SwipeRefreshLayout) findViewById(R.id.preloaded_wallpapers_swipe_refresh_layout);
    swipeRefreshLayout.setOnRefreshListener(this);

    // The cell width is computed once here, from the display fetched just above.
    wallpapersAdapter = new WallpapersAdapter(calculateImageWidth(displayMetrics), list);
    wallpapersAdapter.setWallpapersAdapterListener(this);

    getWallpaperData = new GetWallpaperData(wallpaperResource);
    getWallpaperData.setWallpaperDataLoadedListener(this);
    // Set before getData(), whose start callback shows the "Loading data" dialog only while running.
    setActivityIsRunning();
    getWallpaperData.getData();

    wallpapersGridView = (GridView) findViewById(R.id.preloaded_wallpapers_grid_view);
    wallpapersGridView.setVerticalScrollBarEnabled(false);
    wallpapersGridView.setAdapter(wallpapersAdapter);
    wallpapersGridView.setHorizontalSpacing(DisplayUtils.dpToPx(HORIZONTAL_SPACING));
    wallpapersGridView.setVerticalSpacing(DisplayUtils.dpToPx(VERTICAL_SPACING));
    // Five becomes the image dialog's maximum, so the dialog closes after about five images have
    // loaded.
    visibleItems = 5;
    wallpapersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        onWallpaperItemClick(position);
      }
    });

    // Lets the grid take part in nested scrolling with its parent layout.
    ViewCompat.setNestedScrollingEnabled(wallpapersGridView, true);

    // The ad manager is loaded only from onWallpaperDataLoaded while running, and released in
    // onDestroy.
    interstitialAdsHelper =
        new InterstitialAdManager(this, "YOUR_FACEBOOK_PLACEMENT_ID",
            "YOUR_ADMOB_AD_UNIT_ID");
  }

  @Override protected void onDestroy() {
    if (interstitialAdsHelper != null) {
      interstitialAdsHelper.release();
    }
    super.onDestroy();
  }

  /**
   * Both wallpaper types send the whole current list, wrapped as a Parcelable, plus the tapped
   * position, so the viewer can start at that item; a type matching neither case opens nothing.
   */
  public void onWallpaperItemClick(int position) {
    Intent intent = new Intent(ChooseWallpaperActivity.this, WallpaperFullScreenActivity.class);
    switch (wallpaperResource) {
      case STANDARD:
        intent.putExtra("ios.wallpaper.list",
            new WallpaperDataWrapper(list));
        intent.putExtra("ios.current.item", position);
        startActivityForResult(intent, WALLPAPER_REQUEST_CODE);
        break;
      case PREMIUM:
        intent.putExtra("ios.wallpaper.list",
            new WallpaperDataWrapper(list));
        intent.putExtra("ios.current.item", position);
        startActivityForResult(intent, WALLPAPER_REQUEST_CODE);
        break;
    }
  }

  /**
   * Callbacks can arrive while paused; dialogs are shown only while this flag is set.
   */
  public void setActivityIsRunning() {
    this.isRunning = true;
  }

  public void setActivityIsNotRunning() {
    this.isRunning = false;
  }

  @Override protected void onPause() {
    super.onPause();
    setActivityIsNotRunning();
  }

  @Override protected void onResume() {
    super.onResume();
    setActivityIsRunning();
  }


  /**
   * Width comes from defaultDisplay, not from the passed metrics, so onCreate must fetch the
   * display first. For example, a 1080 px wide display where 12 dp is 36 px gives 1080 / 3 - 36 =
   * 324 px.
   */
  public int calculateImageWidth(DisplayMetrics displayMetrics) {
    return DisplayUtils.getDisplayWidth(defaultDisplay) / 3 - DisplayUtils.dpToPx(12);
  }

  /**
   * While paused, loading starts with no dialog and no spinner.
   */
  @Override public void onWallpaperDataStartLoading() {
    if (isRunning) {
      materialDialogLoadData = new MaterialDialog.Builder(this).title("Loading data")
          .progress(true, 100, false)
          .show();
      swipeRefreshLayout.setRefreshing(true);
    }
  }

  @Override public void onWallpaperDataLoaded(List<WallpaperData> list) {
    // this.list is replaced even with null, but the adapter keeps its previous list in that case.
    // The list is kept while paused too; only the image dialog and the ads wait for a running
    // activity.
    this.list = list;
    if (this.list != null) {
      wallpapersAdapter.setList(list);
    }
    // The data dialog is dismissed whatever the running flag is, so one shown while running still
    // closes if the data arrives after a pause.
    if (materialDialogLoadData != null) { materialDialogLoadData.dismiss(); }
    swipeRefreshLayout.setRefreshing(false);
    if (isRunning) {
      // This is a determinate dialog whose maximum is visibleItems; onImageLoaded advances it by
      // one per image.
      this.materialDialog = new MaterialDialog.Builder(this).title("Loading images")
          .content("Downloading images")
          .progress(false, visibleItems, false).show();

      // The ad load starts on every successful load while running, refreshes included.
      interstitialAdsHelper.initAndLoad();
    }
  }

  /**
   * The REFRESH action shows the spinner and restarts loading with the same GetWallpaperData
   * instance.
   */
  public void showErrorSnackBar() {
    Snackbar.make(findViewById(R.id.activity_settings_wallpaper_coordinate_layout), "CONNECTION ERROR",
        Snackbar.LENGTH_LONG).setAction("REFRESH", new View.OnClickListener() {
      @Override public void onClick(View view) {
        swipeRefreshLayout.setRefreshing(true);
        getWallpaperData.getData();
      }
    }).show();
  }

  /**
   * When paused, the failure is only logged, and no dialog or spinner is cleared here.
   */
  @Override public void onWallpaperLoadFailure(Throwable e) {
    Log.e("Wallpaper", "onWallpaperLoadFailure: " + e.getMessage());
    if (isRunning) {
      if (materialDialogLoadData != null) { materialDialogLoadData.dismiss(); }
      swipeRefreshLayout.setRefreshing(false);
      dismissMaterialDialog();

      showErrorSnackBar();
    }
  }

  /**
   * The swipe gesture already shows the spinner, so this only restarts the load.
   */
  @Override public void onRefresh() {
    getWallpaperData.getData();
  }

  /**
   * Progress starts at 0 and rises by one per loaded image. With visibleItems 5, calls one to five
   * raise it to 5, and the sixth call sees 5 == max and dismisses the dialog.
   */
  @Override public void onImageLoaded() {
    if (materialDialog != null) {
      if (materialDialog.getCurrentProgress() == materialDialog.getMaxProgress()
          || materialDialog.getCurrentProgress() > visibleItems) {
        dismissMaterialDialog();
      } else {
        materialDialog.incrementProgress(1);
      }
    }
  }

  public void dismissMaterialDialog() {
    // Skips dismissing while the activity is finishing, and ignores any IllegalArgumentException
    // thrown by dismiss.
    if (materialDialog != null && !isFinishing()) {
      try {
        materialDialog.dismiss();
      } catch (IllegalArgumentException e) {
      }
    }
  }

  /**
   * Unlike onWallpaperLoadFailure, this runs whether or not the activity is running.
   */
  @Override public void onImageLoadingError() {
    Log.e("Wallpaper", "onImageLoadingError: ");
    dismissMaterialDialog();
    showErrorSnackBar();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes and non-OK results are ignored.
    if (resultCode == RESULT_OK
        && requestCode == ChooseWallpaperActivity.WALLPAPER_REQUEST_CODE) {
      // The two extras are read independently, so a result with both set shows both dialogs.
      if (data.getBooleanExtra("wallpaper.result.extra.save", false)) {
        new MaterialDialog.Builder(this).content("Wallpaper saved successfully")
            .positiveText("OK")
            .onPositive(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
              }
            })
            .show();
      }
      if (data.getBooleanExtra("wallpaper.result.extra.error", false)) {
        new MaterialDialog.Builder(this).title("Error")
            .content("Error when saving wallpaper")
            .positiveText("OK")
            .onPositive(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
              }
            })
            .show();
      }
    }
  }
}
