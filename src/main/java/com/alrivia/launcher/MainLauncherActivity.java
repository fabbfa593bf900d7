package com.alrivia.launcher;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.library.controlcenter.notifications.MusicNotificationService;
import com.library.controlcenter.service.ControlService;
import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.appmanager.AppManager;
import com.alrivia.launcher.recycler.DragController;
import com.alrivia.launcher.recycler.PageGridLayoutManager;
import com.alrivia.launcher.recycler.PagingRecyclerView;
import com.alrivia.launcher.recycler.RecyclerGridParams;
import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.recycler.adapter.AppData.AppDataItem;
import com.alrivia.launcher.recycler.adapter.IconAdapterDrag;
import com.alrivia.launcher.ui.view.AppTabCustomLayout;
import com.alrivia.launcher.ui.view.BlurWallpaperView;
import com.alrivia.launcher.ui.view.FolderView;
import com.alrivia.launcher.ui.view.HorizontalScrollViewWithEdge;
import com.alrivia.launcher.util.AppPreferences;
import com.alrivia.launcher.util.PermissionUtils;
import com.alrivia.launcher.permission.PermissionRequester;
import com.alrivia.launcher.permission.PermissionType;
import com.alrivia.launcher.widgetmanager.WidgetEditorFragment;
import com.alrivia.launcher.widgetmanager.WidgetPageHost;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainLauncherActivity extends AppCompatActivity
        implements SelectionListener, FragmentManager.OnBackStackChangedListener,
            MusicNotificationService.NotificationCountListener,
            PermissionRequester.PermissionCallback,
            ServiceConnection {

    /** Tag used for log statements. */
    private static final String TAG = "MainLauncherActivity";

    /**
     * Fixed loader id, so a recreated activity finds the same loader in InitLoaderCallbacks and
     * takes it over instead of starting a second validation.
     */
    private static final int LOADER_ASYNC_INITIALIZATION = -10;

    /** Root container of the activity. */
    View mainActivityContainer;
    /** Container of the app pages. */
    AppTabCustomLayout appsContainer;
    ImageView backgroundView;
    NestedScrollView widgetScroll;
    PageIndicatorView pageIndicator;
    HorizontalScrollViewWithEdge pagerScroller;
    ViewGroup widgetEditContainer;
    View loadingContainer;
    ImageView loadingIcon;
    ProgressBar loadingProgress;
    TextView loadingText;
    PagingRecyclerView pagingRecycler;
    RecyclerView footerRecycler;
    IconAdapterDrag appAdapter;
    IconAdapterDrag footerAdapter;
    AppManager appManager;
    FolderView dragOverlay;
    DragController dragController;
    WidgetPageHost widgetHost;
    public PermissionRequester permissionHelper;

    private MusicNotificationService musicService;
    /** Set while the binding made in onResume is held. */
    private boolean musicServiceBound;
    private BlurWallpaperView footBlur;
    private BlurWallpaperView searchBlur;

    /** Signals if the container view was already laid out at least once. */
    private boolean containerLaidOut;
    /** Signals if the view sizes were already measured and grids initialized. */
    private boolean viewSizesInitialized;
    /** Reference to the main grid params to use later after layout initialized. */
    private RecyclerGridParams appGridParams;
    /** Signals if data is ready to be displayed (this only happens after grid is initialized). */
    private boolean displayedDataReady;
    /** Set when package or widget changes arrive; interrupts the running package validation. */
    private volatile boolean dataChanged;
    /** Signals if database is already validated. */
    private boolean databaseValidated;
    /** Signals if activity was already stopped. */
    private boolean stopped;
    /** Saved page to scroll to after activity is restored from savedInstance. */
    private int savedPage = -1;

    /** Task used to detect the end of container layout. */
    private final ContainerLayoutTask containerLayoutTask = new ContainerLayoutTask();
    /** Handler to post delayed system UI settings. */
    private final Handler handler = new Handler();
    /** Task to force view layout to fullscreen. */
    private final HideSystemUiTask hideSystemUiTask = new HideSystemUiTask();
    /** Signals if system UI hide was scheduled. */
    private boolean systemUiHidePending = false;
    /** Broadcast receiver used to finish the activity on request. */
    private KillReceiver killReceiver = new KillReceiver();
    /** Cached status bar height value. */
    private int cachedStatusBarHeight = -1;

    @Override
    protected void onResume() {
        super.onResume();
        com.debug.log.Logger.trace();
        // Rebinding is tried on every resume while badges are enabled.
        if (AppPreferences.isNotificationBadges(this)) {
            bindMusicService();
        }

        // Redraw once, then clear the flag so later resumes skip it.
        if (AppPreferences.isStyleChanged(this)) {
            refreshViews();
            AppPreferences.setStyleChanged(this, false);
        }
    }

    /**
     * Each view may not exist yet: adapters are only created after the loader finishes.
     */
    private void refreshViews() {
        if (appAdapter != null) {
            appAdapter.notifyDataSetChanged();
        }
        if (footBlur != null) {
            footBlur.refresh();
        }
        if (dragOverlay != null) {
            dragOverlay.updateBackgroundColor();
        }
        updateRoundedCorners();
    }

    /**
     * Bind to the music service to attach music counter listener.
     */
    private void bindMusicService() {
        Intent intent = new Intent(this, MusicNotificationService.class);
        // Action used for this direct binding. onServiceConnected expects the binder to be a
        // NotificationBinder.
        intent.setAction("NotificationService.DIRECT_BIND");
        // Flag 0 (no BIND_AUTO_CREATE): the connection only arrives while the service already
        // runs.
        musicServiceBound = bindService(intent, this, 0);
    }

    @Override
    protected void onPause() {
        // onResume binds again, so the binding and the count listener end here.
        if (musicServiceBound) {
            unbindService(this);
            musicServiceBound = false;
        }
        if (musicService != null) {
            musicService.setCountListener((MusicNotificationService.NotificationCountListener) null);
            musicService = null;
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first: everything below uses the view fields it sets.
        initializeViews();

        configureStatusBar();

        startService(new Intent(this, ControlService.class));

        Log.e(TAG, "onCreate: ");

        if (savedInstanceState != null) {
            Log.e(TAG, "onCreate: savedInstanceState!=null");
            // at this point we can already hide loading if we have saved instance state!
            loadingContainer.setVisibility(View.GONE);
            // The key must match the one written in onSaveInstanceState. See setupRecyclers for
            // how the value is decoded.
            savedPage = savedInstanceState.getInt("SaveCurrentPage", -1);
        }

        // register wallpaper receiver
        IntentFilter filter = new IntentFilter();
        // Registered here and unregistered in onDestroy.
        filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);

        // setup
        registerReceiver(wallpaperReceiver, filter);

        appManager = new AppManager(this);
        dragController = new DragController();
        dragOverlay = new FolderView(mainActivityContainer);
        // Needs widgetScroll, so it is created after initializeViews.
        widgetHost = new WidgetPageHost(this, widgetScroll);

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // after this method gets called we know the values in container width and height
        mainActivityContainer.post(containerLayoutTask);

        initializePermissions();

        // register receiver to listen for kill calls
        killReceiver.register();
    }

    /** Initialize object used to request runtime permissions. */
    private void initializePermissions() {
        permissionHelper = new PermissionRequester.Builder(this)
                .setCallback(this)
                .build();
    }

    /** Handles custom status bar configurations if required. */
    protected void configureStatusBar() {
        // fully transparency status bar for >=LOLLIPOP
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.e(TAG, "onWindowFocusChanged: ");
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Regaining focus, for example after returning from another app, hides the navigation
            // bar again.
            hideSystemUi();
        }

        // remove focus from widgets if any
        widgetHost.widgetContainer.clearFocus();
    }

    void hideSystemUi() {
        // Lays out behind both bars and hides only the navigation bar. IMMERSIVE (not sticky) lets
        // the bar come back on user interaction, and the visibility listener then schedules the
        // next hide.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );
    }

    private void initializeViews() {
        Log.e(TAG, "initializeViews: ");

        setContentView(R.layout.activity_main);

        // initialize views
        mainActivityContainer = findViewById(R.id.mainActivityContainer);
        pagingRecycler = (PagingRecyclerView) findViewById(R.id.recyclerView);
        footerRecycler = (RecyclerView) findViewById(R.id.footerRecyclerView);
        pagerScroller = (HorizontalScrollViewWithEdge) findViewById(R.id.activity_main);
        pageIndicator = (PageIndicatorView) findViewById(R.id.pageIndicatorview);
        widgetScroll = (NestedScrollView) findViewById(R.id.layWidgetScrollContainer);
        loadingContainer = findViewById(R.id.mainloadingContainer);
        loadingProgress = (ProgressBar) findViewById(R.id.mainLoading);
        loadingText = (TextView) findViewById(R.id.mainLoadingText);
        loadingIcon = (ImageView) findViewById(R.id.mainLoadingIconPulse);
        widgetEditContainer = (ViewGroup) findViewById(R.id.layWidgetEditContainer);
        appsContainer = (AppTabCustomLayout) findViewById(R.id.layAppsContainer);

        pagingRecycler.setPagingListener(this);

        // Adds and removes apply without animation.
        pagingRecycler.getItemAnimator().setAddDuration(0);
        pagingRecycler.getItemAnimator().setRemoveDuration(0);

        footerRecycler.setHasFixedSize(true);

        // set progressbar tint color
        int progressColor = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                getColor(R.color.white) :
                getResources().getColor(R.color.white);
        // Context.getColor exists only from API 23, so older versions go through Resources.
        loadingProgress.getProgressDrawable().setColorFilter(
                progressColor, PorterDuff.Mode.SRC_ATOP);

        // use hardware layers to improve performance via GPU composition
        loadingIcon.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The blur views get the on-screen x of the footer and widget scroll so their wallpaper
        // slice lines up with the moving content.
        pagerScroller.setOnScrollChangedListener(new HorizontalScrollViewWithEdge.ScrollChangedListener() {
            @Override
            public void onScrolled(int scrollX) {
                int[] footerDimens = new int[2];
                int[] scrollViewDimens = new int[2];
                footerRecycler.getLocationOnScreen(footerDimens);
                widgetScroll.getLocationOnScreen(scrollViewDimens);
                // footBlur and searchBlur are assigned further down in this method. The listener
                // relies on no scroll event arriving before that.
                footBlur.setLeftScroll(footerDimens[0]);
                searchBlur.setLeftScroll(scrollViewDimens[0]);
            }
        });

        pagerScroller.setPagingViews(pagingRecycler, footerRecycler);
        pagerScroller.setPagingListener(this);
        // The scroller does not restore its own position: page restore goes only through savedPage
        // in setupRecyclers.
        pagerScroller.setSaveEnabled(false);

        footBlur = (BlurWallpaperView) findViewById(R.id.footBlur);
        footBlur.setRoundedCorners(true);

        searchBlur = (BlurWallpaperView) findViewById(R.id.search_blur);
        searchBlur.setRoundedCorners(true);

        startPulseAnimation();

        setupSystemUiListener();
        updateRoundedCorners();
    }

    private void updateRoundedCorners() {
        // Below API 26 the overlay is never toggled and keeps its layout visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (AppPreferences.isRoundedCorners(this)) {
                findViewById(R.id.rounded_corners_8).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.rounded_corners_8).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Task for checking the occurrence of the container layout completion.
     */
    private class ContainerLayoutTask implements Runnable {
        @Override
        public void run() {
            onContainerLaidOut();
        }
    }

    /**
     * Sets up the container layout and waits for it to settle before starting the loading.
     * If the size of the container is not yet available, we re-post this task
     * to be executed on next layout cycle.
     */
    private void onContainerLaidOut() {
        Log.d(TAG, "onContainerLaidOut: CONTAINER LAID OUT - width: " + mainActivityContainer.getMeasuredWidth());

        // remove the pending callbacks to post - we want to check for the view size NOW
        mainActivityContainer.removeCallbacks(containerLayoutTask);

        // check for container width available before trying to continue
        if (mainActivityContainer.getMeasuredWidth() <= 0) {
            // try laying out the view again - maybe we will get the size of it soon
            Log.e(TAG, "onContainerLaidOut: error measuring the container - retrying!");
            // Container width still 0: request another layout and check again on the next message
            // loop, until the width is known.
            mainActivityContainer.requestLayout();
            mainActivityContainer.post(containerLayoutTask);
            return;
        }

        backgroundView = (ImageView) findViewById(R.id.background);

        // The first attempt may ask for storage permission. The retry from
        // onRequestPermissionsResult passes false, so a second denial shows a toast instead of
        // asking again.
        loadWallpaper(true);

        LinearLayout.LayoutParams appContainerParams = (LinearLayout.LayoutParams) appsContainer
                .getLayoutParams();

        // The window lays out behind the transparent status bar (see hideSystemUi and
        // configureStatusBar), so content is pushed down by its height. appsContainer and
        // widgetScroll share this params object.
        appContainerParams.setMargins(0, getStatusBarHeight(), 0, 0);

        appsContainer.setLayoutParams(appContainerParams);
        widgetScroll.setLayoutParams(appContainerParams);

        RelativeLayout.LayoutParams widgetContainerParams = (RelativeLayout.LayoutParams) widgetEditContainer
                .getLayoutParams();

        widgetContainerParams.setMargins(0, getStatusBarHeight(), 0, 0);

        widgetEditContainer.setLayoutParams(widgetContainerParams);

        // Only one run may get this far. The retries above return before this point, so a second
        // arrival means the task was posted again after a success.
        if (containerLaidOut) {
            throw new IllegalStateException("Container was already laid out before!");
        }

        // inform that container was correctly laid out - this should always happen
        containerLaidOut = true;
        // Grid sizes depend on the final container height, so they are measured only once the
        // layout settles. The loader starts only after initializeViewSizes, which means the icon
        // cache exists before AppInitLoader.onItem adds to it.
        appsContainer.setSettledListener(new AppTabCustomLayout.LayoutSettledListener() {
            @Override
            public void onLayoutSettled() {
                // now we can initialize view sizes as the parent layout will not change anymore
                initializeViewSizes(RecyclerGridParams.fromResource(MainLauncherActivity.this,
                        R.array.app_main_params));

                // initialize main loader
                getSupportLoaderManager().initLoader(LOADER_ASYNC_INITIALIZATION, null, new InitLoaderCallbacks());
            }
        });

        // A fresh layout pass with the new margins, after which the settled listener is expected
        // to fire.
        appsContainer.requestLayout();
    }

    /**
     * Attempts to load the current wallpaper into the background host.
     * @param requestIfDenied should the permission be requested if its not granted yet
     */
    private void loadWallpaper(boolean requestIfDenied) {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            Drawable wallpaperDrawable = wallpaperManager.getDrawable();
            backgroundView.setImageBitmap(((BitmapDrawable) wallpaperDrawable).getBitmap());
            footBlur.setWallpaperBitmap(((BitmapDrawable) wallpaperManager.getDrawable()).getBitmap());
            searchBlur.setWallpaperBitmap(((BitmapDrawable) wallpaperManager.getDrawable()).getBitmap());
        } catch (SecurityException ex) {
            // request permission to read storage to get wallpaper
            if (requestIfDenied) {
                PermissionUtils.requestReadStoragePermission(this);
            } else {
                Toast.makeText(this, "Storage permission required to show wallpaper.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * After this callback we are sure that the loader has finished its work and that database
     * is fully validated.
     */
    private void onDatabaseValidated() {
        Log.e(TAG, "onDatabaseValidated: ");
        // A loader redelivers its cached result on every onStartLoading, so without this guard the
        // adapters would be rebuilt each time. onLoaderReset clears the flag.
        if (databaseValidated) {
            Log.e(TAG, "onDatabaseValidated: database was already validated - why result was redelivered?");
            return;
        }

        databaseValidated = true;
        initializeDisplayedData();
    }

    /**
     * Data is ready to be displayed.
     */
    private void initializeDisplayedData() {
        Log.e(TAG, "initializeDisplayedData: ");
        // initialize the adapters and layout managers by params
        appGridParams = RecyclerGridParams.fromResource(this, R.array.app_main_params);
        setupAdapters(appGridParams);
        setupRecyclers(appGridParams);

        // show the scroller view
        pagerScroller.setVisibility(View.VISIBLE);

        // The pulse restarts itself from its end action, so it must be stopped here once the fade
        // ends.
        loadingContainer.animate()
                .alpha(0.0f)
                .setDuration(650)
                // do actions after animation end
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        loadingContainer.setVisibility(View.GONE);
                        stopPulseAnimation();
                    }
                });
    }

    /**
     * Initializes the app manager and the dragging views with the resolved layout sizes.
     *
     * @param appGridParams params for the app main grid
     */
    private void initializeViewSizes(RecyclerGridParams appGridParams) {
        // Sizes are fixed for the activity's lifetime, so a second call throws.
        if (viewSizesInitialized) {
            throw new IllegalStateException("This method can only be called once");
        }
        viewSizesInitialized = true;
        Log.e(TAG, "initializeViewSizes: ");

        int containerWidth = mainActivityContainer.getWidth();
        widgetScroll.getLayoutParams().width = containerWidth;
        appsContainer.getLayoutParams().width = containerWidth;
        dragOverlay.setContainerWidth(containerWidth);

        // get the height of the app grid - measure the tab height and divide it by (rows+1)
        int iconRows = appGridParams.getRows() + 1;
        // One row more than the grid's rows shares the height left after the page indicator. For
        // example, with (1800 - 60) px and 5 rows, each row is 1740 / 6 = 290 px.
        int rowHeight = (appsContainer.getHeight() - pageIndicator.getHeight()) / iconRows;

        // measure a single icon width
        int iconWidth = containerWidth / appGridParams.getColumns();
        // Cache capacity is one grid's cell count times cached_pages. For example, 20 cells * 3
        // pages = 60 icons.
        int cachedIcons = appGridParams.getCellCount() * getResources().getInteger(R.integer.cached_pages);
        // Multiplication runs first, so 4/5 is not truncated to 0. For example, a 1080 px
        // container with 4 columns gives iconWidth 270 and iconSize 216.
        int iconSize = iconWidth * 4/5;

        appManager.initIconCache(cachedIcons, iconSize,
                (int) (rowHeight - getResources().getDimension(R.dimen.recycler_page_text_size)));

        dragOverlay.changeRecyclerSize(iconWidth, rowHeight);

        // trigger widget data refresh to update layout
        widgetHost.refreshWidgetLayout();
    }

    /**
     * Setup runnable system UI change listener (in case other apps change the system UI settings)
     */
    private void setupSystemUiListener() {
        // Keep hiding with this.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Only one delayed hide is ever pending. While the FULLSCREEN bit is
                        // clear, the flags are applied again 5 s after the last visibility change.
                        handler.removeCallbacks(hideSystemUiTask);
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            systemUiHidePending = true;
                            handler.postDelayed(hideSystemUiTask, 5000);
                        } else if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                            // Navigation already hidden: nothing left to do, so a queued task will
                            // skip its work.
                            systemUiHidePending = false;
                        }
                    }
                }
        );

        // Now set the initial.
        int visibilitySettings = getWindow().getDecorView().getSystemUiVisibility();
        if ((visibilitySettings & View.SYSTEM_UI_FLAG_FULLSCREEN) > 0) {
            Log.e(TAG, "setupSystemUiChangeListener: UI should not be in fullscreen!");
        }

        // remove navigation and status bar hiding just to be sure (some views may set it)
        int barFlagsMask = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Keeps all other bits but clears FULLSCREEN and HIDE_NAVIGATION, so the activity starts
        // with both bars shown.
        getWindow().getDecorView().setSystemUiVisibility(visibilitySettings & ~barFlagsMask);
    }

    /** Task used to force the system into full-screen mode. */
    private class HideSystemUiTask implements Runnable {
        @Override
        public void run() {
            // just check if its pending still - maybe user changed it before its hidden
            if (systemUiHidePending) {
                // Rechecked because the listener may have cleared the flag after the task was
                // queued.
                hideSystemUi();
            }
        }
    }

    /** Gets the cached height of the status bar, if available, or a fresh value otherwise. */
    public int getStatusBarHeight() {
        // -1 means no cached value.
        if (cachedStatusBarHeight > -1) {
            return cachedStatusBarHeight;
        }

        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // Top of the visible display frame is taken as the status bar height. Called here only
        // after the container has a width, so the window has been laid out.
        int statusBarHeight = rectangle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

        Log.e(TAG, "StatusBar Height= " + statusBarHeight + " , TitleBar Height = " + (contentViewTop - statusBarHeight));

        return statusBarHeight;
    }

    /** Initialize and attach the custom adapters for the app and footer recyclers. */
    private void setupAdapters(RecyclerGridParams mainGrid) {
        // The main grid uses the params passed in; the footer reads its own from
        // app_bottom_params.
        appAdapter = new IconAdapterDrag(this, mainGrid, 3, false);
        appAdapter.attach(appManager, dragController, dragOverlay);
        footerAdapter = new IconAdapterDrag(this, RecyclerGridParams.fromResource(this,
                R.array.app_bottom_params), 0, true);
        footerAdapter.setName("B");
        // The footer gets no folder overlay.
        footerAdapter.attach(appManager, dragController, null);
    }

    /** Sets up the recycler views with the created adapters. */
    private void setupRecyclers(RecyclerGridParams appGridParams) {
        pagingRecycler.setupGrid(appGridParams);
        pagingRecycler.setAdapter(appAdapter);
        pagingRecycler.setSingleTapListener(new PagingRecyclerView.SingleTapListener() {
            @Override
            public boolean onSingleTap() {
                // stop wiggle mode on single tap in case user wants to cancel
                if (dragController.isDragging()) {
                    dragController.stopWiggle();
                    return true;
                }
                return false;
            }
        });
        // The page grid, footer and folder overlay (below) share one view pool, so icon views can
        // move between them. Both grids use IconAdapterDrag.
        footerRecycler.setRecycledViewPool(pagingRecycler.getRecycledViewPool());
        footerRecycler.setAdapter(footerAdapter);
        footerRecycler.setLayoutManager(new PageGridLayoutManager(
                RecyclerGridParams.fromResource(this, R.array.app_bottom_params), false));

        // set footer to accept drag items
        footerRecycler.setOnDragListener(footerAdapter);
        dragOverlay.attachData(pagingRecycler.getRecycledViewPool(), appManager, dragController);
        // add listener so icons will update after dropped
        dragOverlay.addListener(footerAdapter);

        // set app data into the view
        appAdapter.setItems(appManager.getDatabase().loadContainerItems(-1L, 0), -1L);
        // -1 feeds the page grid and -2 the footer. The same id goes to loadContainerItems and
        // to setItems.
        footerAdapter.setItems(appManager.getDatabase().loadContainerItems(-2L, 0), -2L);

        // update page indicator
        onPageCountChanged(this.pagingRecycler.getPageCount());

        // signal that data was already set and is ready
        displayedDataReady = true;

        // check if we need to use our saved page from activity recreation
        if (savedPage == -1) {
            // scroll to default page (paged scroller + extra one to sync with recycler)
            pagerScroller.scrollToPageDeferred(1);
        } else if (savedPage == 0) {
            // Saved 0 restores the widget page with the recycler reset to its first page.
            pagerScroller.scrollToPageDeferred(0);
            pagingRecycler.resetToFirstPage();
        } else {
            // Saved values of 1 and up count recycler pages from 1, so a saved 3 opens recycler
            // page 2. -1 (no saved state) lands on the first app page.
            pagerScroller.scrollToPageDeferred(1);
            pagingRecycler.jumpToPage(savedPage-1);
        }
        // Back to -1 so onNewIntent's savedPage < 0 check works again after the restore.
        savedPage = -1;
    }

    /** Pulses the loading icon repeatedly until the animation is cancelled. */
    private void startPulseAnimation() {
        // Each cycle starts from scale 0.7 and full alpha, then grows to 1.5 while fading out,
        // after a 500 ms delay and over 800 ms.
        loadingIcon.setScaleX(0.7f);
        loadingIcon.setScaleY(0.7f);
        loadingIcon.setAlpha(1f);
        loadingIcon.animate()
                .setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator())
                .setStartDelay(500)
                .setDuration(800)
                .scaleX(1.5f)
                .scaleY(1.5f)
                .alpha(0f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        startPulseAnimation();
                    }
                });
    }

    /** Stop pulsing animation and reset the view layer type. */
    private void stopPulseAnimation() {
        // The animator does not run withEndAction on cancel, so this ends the pulse loop. It also
        // drops the hardware layer set in initializeViews.
        loadingIcon.animate().cancel();
        loadingIcon.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    @Override
    public void onPageSelected(int firstVisiblePosition) {
        // Position 0 is the extra page in front of the app pages. Reaching it ends wiggle mode.
        if (firstVisiblePosition == 0) {
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName("Widget View")
                    .putContentType("Open"));

            if (dragController.isDragging()) {
                dragController.stopWiggle();
            }
        }
        pageIndicator.setSelection(firstVisiblePosition);
    }

    @Override
    public void onPageCountChanged(int totalPageCount) {
        // One indicator dot more than the recycler has pages, for the extra scroller page at
        // position 0.
        pageIndicator.setCount(totalPageCount + 1);
    }

    /** Called on package additions. */
    public void onAppInstalled(List<AppDataItem> apps) {
        // Set even when the change is ignored below. AppInitLoader.isInterrupted returns this
        // flag, so a package change during a validation pass interrupts that pass, and
        // validatePackages clears the flag before the next one. Until setupRecyclers sets
        // displayedDataReady, changes are not applied here, and an empty list is ignored too.
        dataChanged = true;
        // ignore if no items where added, or if data is not ready to be displayed
        if (!displayedDataReady || apps.size() < 1) {
            return;
        }

        if (appAdapter != null) {
            // appAdapter is null-checked, unlike footerAdapter.
            appAdapter.onAppsInstalled(apps);
        }
        for (AppDataItem item : apps) {
            Log.d(TAG, "onAppInstalled: " + item);
        }

        // update page indicator
        onPageCountChanged(this.pagingRecycler.getPageCount());
    }

    /** Called on package removal. */
    public void onAppUninstalled(AppManager.UninstallPayload uninstallPayload) {
        dataChanged = true;
        if (!displayedDataReady || uninstallPayload.getAppItems().size() < 1) {
            return;
        }

        dragOverlay.refreshItems(uninstallPayload);
        // Past the guard both adapters exist, since setupAdapters runs before displayedDataReady
        // is set.
        footerAdapter.onAppsUninstalled(uninstallPayload);
        if (appAdapter != null) {
            appAdapter.onAppsUninstalled(uninstallPayload);
        }
        for (AppDataItem item : uninstallPayload.getAppItems()) {
            Log.d(TAG, "onAppUninstalled: " + item);
            // Removed icons are dropped from the cache so the entry is not reused.
            appManager.getIconCache().evictIcon(item);
        }

        // update page indicator
        onPageCountChanged(this.pagingRecycler.getPageCount());
    }

    /** Called on package updates. */
    public void onAppUpdated(List<AppDataItem> apps) {
        dataChanged = true;
        if (!displayedDataReady || apps.size() < 1) {
            return;
        }

        for (AppDataItem item : apps) {
            Log.d(TAG, "onAppUpdated: " + item);
            // Cached icons are dropped before the adapters rebind, so the rebind loads fresh ones.
            appManager.getIconCache().evictIcon(item);
        }

        footerAdapter.onAppsUpdated(apps);
        dragOverlay.updateItems(apps);

        if (appAdapter != null) {
            appAdapter.onAppsUpdated(apps);
        }

        // force the page indicator to redraw
        onPageCountChanged(this.pagingRecycler.getPageCount());
    }

    /** Called when widgets of a package are added. */
    public void onWidgetAdded(String provider) {
        dataChanged = true;
        if (!displayedDataReady) {
            return;
        }

        this.widgetHost.onPackageAdded(provider);
        WidgetEditorFragment fragment = getWidgetFragment();
        // Null when no widget editor fragment is attached.
        if (fragment != null) {
            fragment.addWidgetsForPackage(provider);
        }
    }

    /** Called when widgets of a package are removed. */
    public void onWidgetRemoved(String provider) {
        dataChanged = true;
        if (!displayedDataReady) {
            return;
        }

        this.widgetHost.onPackageRemoved(provider);
        WidgetEditorFragment fragment = getWidgetFragment();
        if (fragment != null) {
            fragment.removeWidgetsForPackage(provider);
        }
    }

    /** Called when widgets of a package are updated. */
    public void onWidgetUpdated(String provider) {
        dataChanged = true;
        if (!displayedDataReady) {
            return;
        }

        this.widgetHost.onPackageUpdated(provider);
        WidgetEditorFragment fragment = getWidgetFragment();
        if (fragment != null) {
            fragment.updateWidgetsForPackage(provider);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: new intent! stopped:" + stopped);
        // check if we are still on the launcher screen (widget editing?)
        if (!stopped && savedPage < 0) {
            // Only while this activity stays visible and no page restore is pending. It then acts
            // like back: close a folder, stop wiggle mode, or return to the first app page.
            onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e(TAG, "onSaveInstanceState: save");
        // Encodes the position as one number: 0 is the page the scroller shows at scrollX 0
        // (onPageSelected treats position 0 as the widget view), and n >= 1 is recycler page n-1.
        // For example, recycler page 2 with the scroller moved to the apps gives 3.
        outState.putInt("SaveCurrentPage", pagingRecycler.getCurrentPage() + (pagerScroller.getScrollX() > 0 ? 1 : 0));
    }

    boolean isSystemUiHidePending() {
        return systemUiHidePending;
    }

    /** Get reference to the widget host view instance. */
    public WidgetPageHost getWidgetHost() {
        return widgetHost;
    }

    public WidgetEditorFragment getWidgetFragment() {
        return (WidgetEditorFragment) getSupportFragmentManager().findFragmentByTag(
                WidgetEditorFragment.TAG);
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy: destroying");
        // Everything registered in onCreate is released here.
        widgetHost.release();
        appManager.unregister();
        unregisterReceiver(wallpaperReceiver);

        killReceiver.unregister();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: open folder, wiggle mode, fragments, then page
        // navigation.
        if (dragOverlay.isFolderOpen()) {
            dragOverlay.closeFolder();
        } else if (dragController.isDragging()) {
            dragController.stopWiggle();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            try {
                // Wrapped so an IllegalStateException is reported instead of crashing the
                // launcher.
                getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException ex) {
                com.crashlytics.android.Crashlytics.logException(ex);
            }
        } else {
            if (!displayedDataReady) {
                // Data not shown yet: setupRecyclers will open the first app page. A non-negative
                // savedPage also blocks onNewIntent until then.
                savedPage = 1;
            } else if (pagingRecycler.getCurrentPage() == 0 && pagerScroller.getCurrentPage() == 1) {
                // Already on the first app page, so only the system UI is hidden again.
                hideSystemUi();
            } else {
                pagingRecycler.scrollToPage(0);
                pagerScroller.scrollToPage(1);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "onStart: start");
        this.stopped = false;
        widgetHost.startListening();
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop: stop");
        // Paired with startListening in onStart.
        widgetHost.stopListening();
        // Read by onNewIntent to ignore intents that arrive while the activity is stopped.
        stopped = true;
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // app changed icon result?
        if (requestCode == 7452 && resultCode == RESULT_OK) {
            // check if its a icon selected result
            AppDataItem item = null;
            // Checked in order: icon pack, then gallery file, then reset. The first step that
            // yields an item wins.
            long appId = data.getLongExtra("app_icon_id", -1);
            if (appId == -1) {
                Log.e(TAG, "onActivityResult: invalid result ID");
                Toast.makeText(this, "Error changing icon", Toast.LENGTH_SHORT).show();
                return;
            }

            // check if icon provider was selected
            String packageName = data.getStringExtra("app_icon_provider");
            if (packageName != null) {
                Log.e(TAG, "on result: " + packageName);
                String iconName = data.getStringExtra("app_icon_name");
                item = appManager.getDatabase().updateIconWithProvider(appId, packageName, iconName);
            }

            // still not found? check if file from gallery
            if (item == null) {
                String filePath = data.getStringExtra("file");
                if (filePath != null) {
                    item = appManager.getDatabase().updateIconUrl(appId, filePath);
                }
            }

            // still not found? try to reset to original then
            if (item == null && data.getBooleanExtra("icon_reset", false)) {
                item = appManager.getDatabase().removeIcon(appId);
            }

            // finished? add this to the adapter and we are done
            if (item != null) {
                List<AppDataItem> changedItems = new ArrayList<>();
                changedItems.add(item);
                // Goes through onAppUpdated so the cached icon is dropped and the adapters rebind.
                // This is ignored until the grid is displayed.
                onAppUpdated(changedItems);
            } else {
                Toast.makeText(this, "Error changing icon", Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Broadcast receiver used to finish the activity on request. */
    private class KillReceiver extends BroadcastReceiver {

        private static final String ACTION_KILL = "MainActivity.KILL";

        /** Registers this receiver for receiving the intents. */
        private void register() {
            // Local broadcast: only senders in this app's process reach it.
            LocalBroadcastManager.getInstance(MainLauncherActivity.this).registerReceiver(this,
                    new IntentFilter(ACTION_KILL));
        }

        /** Unregisters this receiver from the intent receiver system. */
        private void unregister() {
            LocalBroadcastManager.getInstance(MainLauncherActivity.this).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_KILL.equals(action)) {
                // finish leads to onDestroy, which unregisters this receiver.
                MainLauncherActivity.this.finish();
            }
        }
    }

    private BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // show the new wallpaper in the background and blur views
            ImageView imageView = (ImageView) findViewById(R.id.background);
            imageView.setImageDrawable(WallpaperManager.getInstance(context).getDrawable());
            //noinspection ConstantConditions
            if (footBlur != null) {
                // Reads the bitmap back from the background view, so both blur views use the
                // bitmap just set.
                footBlur.setWallpaperBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap());
            }
            if (searchBlur != null) {
                searchBlur.setWallpaperBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap());
            }
        }
    };


    /**
     * AsyncTaskLoader used to validate the installed packages on app startup,
     * reporting its progress to the loading views.
     */
    private static class AppInitLoader extends AsyncTaskLoader<Boolean> implements AppManager.InstallCallback {

        /** Current receiver activity. */
        private MainLauncherActivity activity;
        /** Runnable used to update the progress message/percentage on the UI thread. */
        private ProgressUpdater progressUpdater;
        /** Used to store validation result. */
        private Boolean validated;
        /** Current progress value from the override callback. */
        private int progressValue;
        /** Current progress message from the override callback. */
        private String progressMessage;

        /**
         * Constructor that sets the receiver activity.
         */
        public AppInitLoader(MainLauncherActivity activity) {
            super(activity);
            this.activity = activity;
            progressUpdater = new ProgressUpdater();
            // to force loaders that already finished to deliver results
            onContentChanged();
        }

        @Override
        protected void onStartLoading() {
            // if content changed since the last load, load again
            if (takeContentChanged()) {
                // onContentChanged in the constructor makes the first start of a new loader always
                // run a load. Later starts only redeliver the stored result.
                forceLoad();
            } else {
                // check if our last load delivered results
                if (validated != null) {
                    deliverResult(validated);
                }
            }
        }

        @Override
        public Boolean loadInBackground() {
            return validatePackages();
        }

        /**
         * General validation method for installed packages, repeated until it succeeds.
         */
        public Boolean validatePackages() {
            // Repeats until refreshPackages returns true. Each pass clears dataChanged first, so
            // only changes that arrive during that pass interrupt it. This runs off the UI thread,
            // so every view update below goes through runOnUiThread.
            while (validated == null || !validated) {
                activity.dataChanged = false;
                validated = activity.appManager.refreshPackages(this);
                // didn't validate? restart!
                if (!validated) {
                    Log.e("MainActivity", "loadInBackground: restarted ");
                    // but first reset progress counter
                    progressValue = 0;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadingProgress.setIndeterminate(true);
                            //noinspection ConstantConditions
                            activity.loadingProgress.setMax(0);
                            activity.loadingText.setText("Application installed, restarting");
                        }
                    });
                }
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    activity.loadingText.setText("Finishing");
                }
            });

            // Always TRUE here, since the loop exits only on a successful validation.
            return validated;
        }

        @Override
        public void onPackageCount(final int packageCount) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadingProgress.setIndeterminate(false);
                    //noinspection ConstantConditions
                    activity.loadingProgress.setMax(packageCount);
                    activity.loadingText.setText("Validating packages");
                }
            });
        }

        @Override
        public void onPackageProgress(int totalProgress, String packageName) {
            progressValue = totalProgress;
            progressMessage = packageName;
            // One reusable runnable reads the latest fields when it runs, so several quick
            // callbacks may show only the last value.
            activity.runOnUiThread(progressUpdater);
        }

        @Override
        public void onItem(final AppData item) {
            // The icon cache is touched only on the UI thread. It is created in
            // initializeViewSizes, before the loader starts.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // add the item to the cache now
                    activity.appManager.getIconCache().getBitmap(item, -1);
                }
            });
        }

        /**
         * Reports interruption once any package or widget change has arrived since this pass
         * began.
         */
        @Override
        public boolean isInterrupted() {
            // we check this flag to signal fetching to stop
            return activity.dataChanged;
        }

        /**
         * Updates the loading views according to fields on {@link AppInitLoader}.
         */
        private class ProgressUpdater implements Runnable {
            @Override
            public void run() {
                activity.loadingProgress.setProgress(progressValue);
                activity.loadingText.setText(progressMessage);
            }
        }
    }

    /** Handler for loader callback and instance management for the loader. */
    private class InitLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

        /**
         * If a loader for this id is returned, for example one kept from a previous activity
         * instance, point it at this activity so its progress updates reach the current views.
         */
        private InitLoaderCallbacks() {
            // check if we have a previous loader running (form a previous activity)
            Loader<Boolean> oldLoader = getSupportLoaderManager().getLoader(LOADER_ASYNC_INITIALIZATION);
            if (oldLoader != null) {
                Log.d(TAG, "AsyncInitializationLoaderManager: changed callback activity");
                // replace the activity referenced by the old loader
                ((AppInitLoader) oldLoader).activity = MainLauncherActivity.this;
            }
        }

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            return new AppInitLoader(MainLauncherActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            handleLoadFinished(loader, data);
        }

        /**
         * This method is declared separate just to keep the same name of the Generic type (Boolean)
         * insted of having Object in onLoadFinished and risking wrong calls/ClassCastException on release.
         */
        public void handleLoadFinished(Loader<Boolean> loader, Boolean data) {
            Log.d(TAG, "onLoadFinished: LOADER FINISHED");
            appManager.executeDelayedIntents();
            // The activity is set up only after the delayed intents have run.
            onDatabaseValidated();
        }

        /**
         * Clearing databaseValidated lets a new loader's result build the displayed data again.
         */
        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
            // invalidate this flag so the data can be validated again
            databaseValidated = false;
        }
    }

    /** Updates the icons of packages whose notification counts changed. */
    @Override
    public void onCountsChanged(HashMap<String, Integer> notifCount) {
        // State is stored first so the rebound items read the new counts. Before the adapters
        // exist, only this runs.
        appManager.setPackageState(notifCount);
        // refresh only proper adapters instead of doing a full redraw
        for (String pkg : notifCount.keySet()) {
            if (footerAdapter != null && appAdapter != null) {
                // check the footer items first
                int packagePosition = footerAdapter.findPosition(pkg);
                if (packagePosition != -1) {
                    footerAdapter.notifyItemChanged(packagePosition);
                    // A package found in the footer is not looked up in the main grid.
                    continue;
                }
                // then the main apps
                packagePosition = appAdapter.findPosition(pkg);
                if (packagePosition != -1) {
                    appAdapter.notifyItemChanged(packagePosition);
                }
            }
        }
    }

    @Override
    public void onPackageRemoved(String pkg) {
        // refresh only proper adapters instead of doing a full redraw
        if (footerAdapter != null && appAdapter != null) {
            // check the footer items first
            int packagePosition = footerAdapter.findPosition(pkg);
            if (packagePosition != -1) {
                footerAdapter.notifyItemChanged(packagePosition);
            } else {
                // then the main apps
                packagePosition = appAdapter.findPosition(pkg);
                if (packagePosition != -1) {
                    appAdapter.notifyItemChanged(packagePosition);
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        com.debug.log.Logger.trace();
        MusicNotificationService.NotificationBinder binder =
                (MusicNotificationService.NotificationBinder) service;
        musicService = binder.getService();
        musicService.setCountListener(this);

        // refresh only if this app is an enabled notification listener
        if (NotificationManagerCompat.getEnabledListenerPackages(this)
                .contains(getPackageName())) {
            musicService.refreshIfConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Stops count callbacks once the service connection is lost.
        musicService.setCountListener((MusicNotificationService.NotificationCountListener) null);
        musicService = null;
    }

    @Override
    public void onBackStackChanged() {
        // finishEditing is only called when the first condition holds.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 &&
                getWidgetFragment().finishEditing()) {
            // trigger full reload on widgets
            widgetHost.reloadWidgets();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // check if wallpaper read permission was granted now
        if (requestCode == 222) {
            // false: a second denial shows a toast rather than asking in a loop.
            loadWallpaper(false);
        } else {
            // general permission handling
            permissionHelper.handleResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPermissionGranted(String[] permissions, PermissionType permissionType) {
        switch (permissionType) {
            case CAMERA:
                break;
            default:
                break;
        }
    }

    /** Callback for when a permission request fails. */
    @Override
    public void onPermissionDenied(String[] permissions, PermissionType permissionType) {
        Log.e("permissions: " + permissionType, "denied");
    }

}
