/*
 * A full-screen slide-out control panel drawn as a window overlay: it inflates a free or premium
 * layout, binds toggle icons and app shortcuts, and forwards their clicks to the
 * PanelActionListener and AppsListener set by its owner. The host drives it through onSlide, which
 * fades the blurred wallpaper and drag thumb in as the panel opens and schedules the native ad
 * once it is fully open. Attaching loads the wallpaper, applies cached per-orientation constraint
 * snapshots and starts the tiles listening; detaching destroys the ad and stops them. A local
 * broadcast receiver refreshes the premium shortcuts or converts a free layout to premium in place
 * until cancelPendingCleanup unregisters it.
 */
package com.library.controlcenter.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.constraint.Placeholder;
import android.support.v4.content.LocalBroadcastManager;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.library.controlcenter.R;
import com.library.controlcenter.otherapps.AppItem;
import com.library.controlcenter.service.tiles.BrightnessTile;
import com.library.controlcenter.service.tiles.ConnectivityTile;
import com.library.controlcenter.service.tiles.MusicTile;
import com.library.controlcenter.service.tiles.RecordTile;
import com.library.controlcenter.service.tiles.TileGroup;
import com.library.controlcenter.service.tiles.VolumeControl;
import com.library.controlcenter.util.PermissionUtils;
import com.library.controlcenter.util.PreferenceStore;
import com.library.controlcenter.util.SmoothingFilter;
import com.library.controlcenter.util.ViewConstraintUtils;
import com.library.controlcenter.util.record.MediaPermissionHolder;
import com.library.controlcenter.util.record.ScreenRecorder;
import com.library.controlcenter.views.ControlCenterAppIcon;
import com.library.controlcenter.views.DragOutThumb;
import com.library.controlcenter.views.NativeAdViewFb;
import com.library.controlcenter.views.RotationAwareImageView;
import com.library.controlcenter.views.ScrollableConstraintLayout;
import com.library.controlcenter.views.TouchInterceptor;
import com.library.controlcenter.views.WallpaperBackgroundLayout;
import com.library.controlcenter.views.constraint.ConstraintSnapshot;

import java.util.Arrays;
import java.util.List;

@SuppressLint("ViewConstructor")
public class ControlCenterView extends SlideOutContentBase<ControlServiceBridge>
        implements View.OnClickListener,
        MediaPermissionHolder.ProjectionCallback,
        ScreenRecorder.ScreenshotListener,
        NativeAdViewFb.NativeAdListener, WallpaperBackgroundLayout.ControlViewListener {

    /**
     * adRequested is set only when an ad reload starts on attach; adScheduled keeps onSlide to one
     * delayed show per attach. onDetachedFromWindow resets both.
     */
    private boolean adRequested = false;
    private boolean adScheduled = false;
    /**
     * Filters the slide offset before it becomes the background image alpha, and is reset whenever
     * there is no background drawable.
     */
    private final SmoothingFilter blurHelper;

    private View dragView;
    private RelativeLayout expandableLayout;

    private ControlCenterAppIcon rotateIcon;
    private ControlCenterAppIcon disturbIcon;
    private TextView settingsButton;
    private ControlCenterAppIcon flashlightIcon;
    private NativeAdViewFb adView;

    private PanelActionListener actionListener;
    private AppsListener appsListener;
    private ImageView backgroundImage;
    private VolumeControl volumeListener;

    private ControlCenterAppIcon stopwatchIcon;
    private ControlCenterAppIcon calculatorIcon;
    private ControlCenterAppIcon cameraIcon;
    private ControlCenterAppIcon calendarIcon;
    private ControlCenterAppIcon settingsIcon;
    private ControlCenterAppIcon navigationIcon;
    private ControlCenterAppIcon alarmIcon;

    /**
     * These three arrays stay null until refreshPremiumApps runs for a premium user; button i is
     * always placed into placeholder i.
     */
    private ImageView[] premiumButtons;
    private Placeholder[] premiumPlaceholders;

    private View[] premiumSpaces;

    /**
     * Created only on Lollipop and later, so it stays null on older devices.
     */
    private ScreenRecorder screenRecorder;

    /**
     * Handles three local actions: premium apps changed refreshes the shortcut slots, premium
     * activated rebuilds the layout, and the media projection action does nothing. The field is
     * nulled once unregistered.
     */
    private BroadcastReceiver premiumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if ("ControlService.BROADCAST_ACTION_PREMIUM_APPS".equals(intent.getAction())) refreshPremiumApps();
            else if ("ControlService.BROADCAST_ACTION_MEDIA_PROJ".equals(intent.getAction())) {
                //media projection
            } else if ("ControlService.BROADCAST_ACTION_PREMIUM_ACTIVATED".equals(intent.getAction())) {
                transformIntoPremium();
            }
        }
    };

    private WallpaperBackgroundLayout overlayView;

    public interface AppsListener {
        void openPremiumApp(int num);
        void openStopwatch();
        void openCalculator();
        void openCamera();
        void openCalendar();
        void openSettings();
        void openNavigation();
        void openAlarm();
        void openAppSettings();
    }

    /**
     * Configuration orientation last applied to contentLayout; -1 makes applyOrientation load a
     * fresh snapshot without capturing the current one.
     */
    private int orientation;
    private final TouchInterceptor touchInterceptor;
    /**
     * Indexed by the Configuration orientation value (0 undefined, 1 portrait, 2 landscape), hence
     * three slots.
     */
    private final ConstraintSnapshot[] orientationLayouts;

    public interface PanelActionListener {
        void onDndToggled();
        void onRotationToggled();
        void onFlashlightToggled();
    }

    private final TileGroup controllers;

    private DragOutThumb dragThumb;
    private final ScrollableConstraintLayout contentLayout;
    private int layoutId;

    public ControlCenterView(OverlayControlView host, ControlServiceBridge manager) {
        super(host, manager);
        blurHelper = new SmoothingFilter();
        touchInterceptor = new TouchInterceptor.VerticalTouchInterceptor(this, 2.0f);
        controllers = new TileGroup<>();

        orientationLayouts = new ConstraintSnapshot[3];

        initScreenRecorder();

        // layoutId must name the inflated layout because applyOrientation loads constraint
        // snapshots from it; transformIntoPremium updates it.
        if (PreferenceStore.isPremiumUser(getContext())) layoutId = R.layout.root_content_premium;
        else layoutId = R.layout.root_content_free;

        inflate(getContext(), layoutId, this);

        contentLayout = findViewById(R.id.layContentContainer);
        dragThumb = findViewById(R.id.viewDragThumb);
        // The thumb starts transparent; onSlide fades it in once the offset passes 0.6.
        dragThumb.setAlpha(0);
        dragView = findViewById(R.id.viewContentDragView);
        // The content starts a full display height down, off screen, until the host's slide
        // translates it up.
        contentLayout.setTranslationY(host.getDisplayHeight());
        expandableLayout = findViewById(R.id.expandableLayout);

        // bindViews looks up ids in the inflated layout, so it must follow inflate; the background
        // image goes in at index 0 to sit behind everything.
        bindViews();
        addBackgroundImage();

        setFocusable(true);
        setClipChildren(false);

        manager.onOverlayVisibilityChanged(this, false);

        // Full-screen window params; the window takes the key focus so Back reaches the panel.
        manager.setContent(this, true);
        // Relies on setContent having given this view WindowManager.LayoutParams; the plain
        // assignment leaves FLAG_LAYOUT_IN_SCREEN as the only flag set here.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();

        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // Touches on the drag strip go straight to the host, which runs the slide gesture.
        dragView.setOnTouchListener(host);
        orientation = getContext().getResources().getConfiguration().orientation;

        // A focusable child that logs Back, volume, camera and power key codes and then passes
        // every key event on unchanged.
        LinearLayout layoutKeys = new LinearLayout(getContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                        || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                        || event.getKeyCode() == KeyEvent.KEYCODE_CAMERA
                        || event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
                    Log.e("Key", "keycode " + event.getKeyCode());
                }
                return super.dispatchKeyEvent(event);
            }
        };
        // Keeps the thumb and drag strip level with horizontally scrolled content by shifting them
        // by the same scroll X.
        contentLayout.addOnScrollListener(new ScrollableConstraintLayout.OnScrollListener() {
            @Override
            public void onScroll(ScrollableConstraintLayout layout, int scrollX, int scrollY) {
                dragThumb.setTranslationX(scrollX);
                dragView.setTranslationX(scrollX);
            }
        });

        layoutKeys.setFocusable(true);
        addView(layoutKeys);

        // Registered once in the constructor, not per attach, so it stays active across detach and
        // reattach until cancelPendingCleanup.
        registerPremiumReceiver();
    }

    private void registerPremiumReceiver() {
        IntentFilter filter = new IntentFilter("ControlService.BROADCAST_ACTION_PREMIUM_APPS");
        filter.addAction("ControlService.BROADCAST_ACTION_MEDIA_PROJ");
        filter.addAction("ControlService.BROADCAST_ACTION_PREMIUM_ACTIVATED");

        // Local registration only delivers broadcasts sent through LocalBroadcastManager inside
        // this process.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(premiumReceiver, filter);
    }

    private void initScreenRecorder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            screenRecorder = new ScreenRecorder(getContext()).setScreenshotListener(this);
        }
    }

    private void addBackgroundImage() {
        backgroundImage = new RotationAwareImageView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundImage.setLayoutParams(layoutParams);
        addView(backgroundImage, 0);
    }

    @SuppressWarnings("deprecation")
    private void applyWallpaper() {
        // On Android O and later without storage permission, a toast appears and a flat gray
        // background replaces the wallpaper; backgroundImage then has no drawable, so onSlide
        // resets the filter instead of fading it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !PermissionUtils.hasStoragePermission(getContext())) {
            Toast.makeText(getContext(), "Read external storage permission is required to load wallpaper", Toast.LENGTH_LONG).show();
            setBackgroundColor(Color.parseColor("#808080")); //fallback color
        } else {
            Drawable drawable = WallpaperManager.getInstance(getContext()).getDrawable();
            // The system wallpaper is blurred through the builder, scaled down by 8 with a radius
            // of 20, and shown center-cropped.
            BitmapDrawable converted = app.resources.BlurBuilder.with(getContext())
                    .load((BitmapDrawable) drawable)
                    .downscale(8)
                    .radius(20).getDrawable();

            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backgroundImage.setImageDrawable(converted);
        }
    }

    /**
     * Replaces any attached overlay. The listener lets onBackgroundClicked remove it again.
     */
    public void setOverlayView(WallpaperBackgroundLayout view) {
        // An earlier overlay is removed only if it is still attached; a detached one is simply
        // replaced.
        if (overlayView != null && overlayView.isAttachedToWindow()) {
            removeView(overlayView);
        }
        overlayView = view;
        overlayView.setControlViewListener(this);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(overlayView, layoutParams);
    }

    public void collapse() {collapse(true);}

    /**
     * Collapsing closes one layer at a time: an attached overlay is removed and the panel stays
     * open; with no overlay, or a detached one that stays referenced, the host slides the panel
     * closed. Example: with an overlay shown, a first Back removes it and a second Back closes the
     * panel.
     */
    public void collapse(boolean animate) {
        if (overlayView != null) {
            if (overlayView.isAttachedToWindow()) {
                removeView(overlayView);
                overlayView = null;
            } else {
                host.slide(true, animate);
            }
        } else {
            host.slide(true, animate);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reacting only to ACTION_UP makes one Back press collapse once rather than on both down
        // and up; the event still reaches super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) collapse();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Wires the built-in icons to onClick, binds premium slots when the user is premium, and
     * registers the tiles. adView may be absent from the inflated layout, hence the null check;
     * when present it starts GONE.
     */
    public void bindViews() {
        adView = findViewById(R.id.nativeAdView);

        rotateIcon = findViewById(R.id.control_rotate);
        disturbIcon = findViewById(R.id.control_disturb);
        settingsButton = findViewById(R.id.settings_button);
        flashlightIcon = findViewById(R.id.control_flashlight);

        stopwatchIcon = findViewById(R.id.control_stopwatch);
        calculatorIcon = findViewById(R.id.control_calculator);
        cameraIcon = findViewById(R.id.control_camera);
        calendarIcon = findViewById(R.id.control_calendar);
        settingsIcon = findViewById(R.id.control_settings);
        navigationIcon = findViewById(R.id.control_navigation);
        alarmIcon = findViewById(R.id.control_alarm);

        rotateIcon.setOnClickListener(this);
        disturbIcon.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        flashlightIcon.setOnClickListener(this);

        stopwatchIcon.setOnClickListener(this);
        calculatorIcon.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);
        calendarIcon.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);
        navigationIcon.setOnClickListener(this);
        alarmIcon.setOnClickListener(this);

        refreshPremiumApps();

        volumeListener = new VolumeControl(this);

        // volumeListener is also kept in its own field so getVolumeListener can hand out this same
        // instance.
        controllers.add(new ConnectivityTile(this),
                new BrightnessTile(this),
                volumeListener,
                new MusicTile(this));

        if (adView != null) adView.setVisibility(View.GONE);
        updateRotation();
    }

    /**
     * Converts the live free layout into the premium one without recreating the view. A layout
     * that is already premium is left untouched, so repeated activation broadcasts are harmless.
     */
    private void transformIntoPremium() {
        if (layoutId == R.layout.root_content_premium) {
            Log.e("SlideOutContent", "transformIntoPremium: layout is already premium");
            return;
        }

        String tag = getResources().getString(R.string.tag_free);
        View view;

        // findViewWithTag returns one match at a time, so the loop repeats until no view tagged as
        // free remains in contentLayout.
        while ((view = contentLayout.findViewWithTag(tag)) != null) {
            contentLayout.removeView(view);
        }

        expandableLayout = null;
        if (adView != null) adView.destroyAd();
        adView = null;

        layoutId = R.layout.root_content_premium;
        // Cached snapshots describe the free layout and would restore its constraints, so every
        // slot is cleared.
        orientationLayouts[0] = orientationLayouts[1] = orientationLayouts[2] = null;

        inflate(getContext(), R.layout.view_content_premium, contentLayout);
        inflate(getContext(), R.layout.layout_content_premium, contentLayout);

        // The constraint change is animated only on Lollipop and later and only while attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAttachedToWindow()) {
            TransitionManager.beginDelayedTransition(contentLayout);
        }

        // forces the next orientation pass to reload the constraints
        orientation = -1;
        // With orientation at -1 the mixed, half-converted constraints are never captured into a
        // snapshot slot.
        applyOrientation();

        // premiumButtons is still null here for a former free user, so this binds the premium
        // views from the newly inflated layout.
        refreshPremiumApps();
    }

    /**
     * Called once per instance, from refreshPremiumApps while premiumButtons is null; on Lollipop
     * and later it also adds the record tile, which needs screenRecorder.
     */
    private void bindPremiumViews() {
        premiumButtons = new ImageView[]{
                findViewById(R.id.premiumButton1),
                findViewById(R.id.premiumButton2),
                findViewById(R.id.premiumButton3),
                findViewById(R.id.premiumButton4)
        };

        premiumPlaceholders = new Placeholder[]{
                findViewById(R.id.place_premium_1),
                findViewById(R.id.place_premium_2),
                findViewById(R.id.place_premium_3),
                findViewById(R.id.place_premium_4)
        };

        premiumSpaces = new View[] {
                findViewById(R.id.spaceContentPremium1),
                findViewById(R.id.spaceContentPremium2)
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            controllers.add(new RecordTile(this, screenRecorder));
        }
    }

    /**
     * Three outcomes: shortcuts turned off in preferences hides every slot and spacer, an empty
     * selection does the same, otherwise slots fill in order. Example: with two selected apps,
     * slots 0 and 1 show their icons while slots 2 and 3 show empty placeholders with INVISIBLE
     * buttons.
     */
    private void refreshPremiumApps() {
        if (!PreferenceStore.isPremiumUser(getContext())) return;
        if (premiumButtons == null) bindPremiumViews();

        if (!PreferenceStore.isShowPremiumApps(getContext())) {
            for (int i = 0; i < premiumPlaceholders.length; i++) {
                Placeholder placeholder = premiumPlaceholders[i];
                // GONE empty visibility and no content remove each placeholder from the layout
                // rather than leaving a gap.
                placeholder.setEmptyVisibility(View.GONE);
                placeholder.setContentId(View.NO_ID);
                premiumButtons[i].setVisibility(View.GONE);
            }

            for (View space : premiumSpaces) {
                space.setVisibility(View.GONE);
            }

            if (contentLayout != null) {
                contentLayout.refreshConstraints();
                contentLayout.invalidate();
            }
            return;
        }

        // Spacers are shown before the selection is read; an empty selection hides them again
        // below.
        for (View space : premiumSpaces) {
            space.setVisibility(View.VISIBLE);
        }

        List<AppItem> items = PreferenceStore.getSelectedApps(getContext());
        PackageManager packageManager = getContext().getPackageManager();

        if (items.size() <= 0) {
            for (int i = 0; i < premiumPlaceholders.length; i++) {
                Placeholder placeholder = premiumPlaceholders[i];
                placeholder.setEmptyVisibility(View.GONE);
                placeholder.setContentId(View.NO_ID);
                premiumButtons[i].setVisibility(View.GONE);
            }

            for (View space : premiumSpaces) {
                space.setVisibility(View.GONE);
            }

            if (contentLayout != null) {
                contentLayout.refreshConstraints();
                contentLayout.invalidate();
            }
            return;
        }

        // At most four apps appear; selected apps past index 3 are ignored.
        for (int i = 0; i < premiumButtons.length; i++) {
            if (i >= items.size()) {
                premiumPlaceholders[i].setEmptyVisibility(View.VISIBLE);
                premiumPlaceholders[i].setContentId(View.NO_ID);
                premiumButtons[i].setVisibility(View.INVISIBLE);
                continue;
            }

            AppItem item = items.get(i);
            try {
                // Placeholder i takes button i as its content so the button is laid out in that
                // slot.
                premiumPlaceholders[i].setContentId(premiumButtons[i].getId());
                premiumButtons[i].setImageDrawable(packageManager.getApplicationIcon(item.getPackageName()));
                premiumButtons[i].setVisibility(View.VISIBLE);
                // onClick maps the four button ids to indices 0 to 3 of the selected apps.
                premiumButtons[i].setOnClickListener(this);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // An uninstalled app leaves its slot empty, as a slot past the selected apps.
                premiumPlaceholders[i].setEmptyVisibility(View.VISIBLE);
                premiumPlaceholders[i].setContentId(View.NO_ID);
                premiumButtons[i].setVisibility(View.INVISIBLE);
            }
        }

        if (contentLayout != null) {
            contentLayout.refreshConstraints();
        }
    }

    @Override
    void onSlide(int y, float offset) {
        super.onSlide(y, offset);
        if (backgroundImage.getDrawable() != null) {
            // Raising the filtered offset to the power 0.3 brightens the background early: a
            // filtered value of 0.5 gives alpha about 0.81.
            backgroundImage.setAlpha((float) Math.pow(blurHelper.filter(offset), 0.3));
        } else blurHelper.reset();
        // Above 0.7 the thumb alpha equals the offset; from 0.6 to 0.7 it ramps as 7 times the
        // excess, so 0.65 gives 0.35 and 0.7 gives 0.7, meeting the upper branch without a jump;
        // at 0.6 or below it is hidden.
        if (offset > 0.7f) dragThumb.setAlpha(offset);
        else if (offset > 0.6f) dragThumb.setAlpha(7.f * (offset - 0.6f));
        else dragThumb.setAlpha(0);

        // At full open, one showIfReady call is posted 1000 ms later, only if an ad was requested
        // on this attach and none is scheduled yet.
        if (offset >= 1) {
            if (adRequested && adView != null && !adScheduled) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adView.showIfReady();
                    }
                }, 1000);
                adScheduled = true;
            }
            backgroundImage.setAlpha(blurHelper.filter(1f));
        }
        dragThumb.setProgress(offset);
    }

    @Override
    protected void translateChildren(int x, int y) {
        // Unlike the base version, only contentLayout moves; the background image, overlay and
        // key-catching layout, also direct children, stay in place.
        contentLayout.setTranslationX(x);
        contentLayout.setTranslationY(y);
    }

    @Override
    void onConfigurationChange(Configuration configuration) {
        // Content that is not fully open is pushed off screen again using the new display height;
        // open content at translation 0 is left alone.
        if (contentLayout.getTranslationY() > 0) {
            contentLayout.setTranslationY(host.getDisplayHeight());
        }
    }

    @Override
    public void updateRotation() {
        // The thumb is flipped 180 degrees when the host's gravity includes TOP.
        if (ViewConstraintUtils.hasFlag(host.getViewsGravity(), Gravity.TOP)) {
            dragThumb.setRotation(180);
        } else dragThumb.setRotation(0);
    }

    /**
     * Example: the constructor records portrait, so the first attach in portrait returns early;
     * rotating to landscape captures the live portrait constraints into slot 1, loads landscape
     * from layoutId into slot 2 and applies it, so rotating back restores the captured portrait
     * state.
     */
    private synchronized void applyOrientation() {
        int newOrientation = getContext().getResources().getConfiguration().orientation;
        if (newOrientation == orientation) return;

        if (orientation != -1 && orientationLayouts[orientation] == null) {
            orientationLayouts[orientation] = new ConstraintSnapshot();
            orientationLayouts[orientation].captureFrom(contentLayout);
        }

        if (orientationLayouts[newOrientation] == null) {
            orientationLayouts[newOrientation] = new ConstraintSnapshot();
            orientationLayouts[newOrientation].loadFrom(getContext(), layoutId);
        }

        // The snapshot is adjusted through ViewConstraintUtils for the ad area and the premium
        // views before being applied to contentLayout.
        if (expandableLayout != null) {
            ViewConstraintUtils.applyVisibilityTo(orientationLayouts[newOrientation],
                    new View[]{expandableLayout, findViewById(R.id.spaceContentAd), findViewById(R.id.place_ad)});
        }

        if (premiumButtons != null) {
            ViewConstraintUtils.applyVisibility(orientationLayouts[newOrientation],
                    premiumButtons, premiumSpaces, new View[0]);
        }

        orientationLayouts[newOrientation].applyTo(contentLayout);

        updateRotation();
        // The new orientation is recorded only after the snapshot has been applied.
        orientation = newOrientation;
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyOrientation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adView != null) adView.destroyAd();
        controllers.stopListening();

        adScheduled = false;
        adRequested = false;
        backgroundImage.setImageDrawable(null);
        if (screenRecorder != null && screenRecorder.getState() == 1) screenRecorder.reset();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach logs an Answers content view, reloads the wallpaper and reapplies
        // orientation for any rotation while detached.
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Control Center View").putContentType("Open"));
        applyWallpaper();
        applyOrientation();
        // When ads are allowed and the layout has an ad view, the reload is requested and marked;
        // when ads are not allowed, the stored ads count is incremented by one.
        if (PreferenceStore.shouldShowAds(getContext())) {
            if (adView != null) {
                adRequested = true;
                adView.setNativeAdListener(this);
                adView.reload();
            }
        } else {
            PreferenceStore.setAdsCount(getContext(), PreferenceStore.getAdsCount(getContext()) + 1);
        }
        controllers.startListening();
    }

    @Override
    public void onShow() {
        controllers.show();
    }

    @Override
    public void onHide() {
        controllers.hide();
        // Clearing the snapshot cache makes the next orientation change capture and load
        // constraints afresh.
        Arrays.fill(orientationLayouts, null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With no overlay, touchInterceptor decides whether to take vertical drags from the
        // children; with an overlay, normal dispatch lets the overlay get its touches.
        if (overlayView == null) return touchInterceptor.onInterceptTouch(event);
        return super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are forwarded to the host only while the interceptor reports a drag; up or cancel
        // resets it so the next gesture starts fresh, and otherwise the event is not consumed.
        if (touchInterceptor.isDragging()) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchInterceptor.reset();
            }
            return host.onTouch(this, event);
        } else return false;
    }

    /**
     * onClick calls both listeners without null checks, so they must be set before the panel
     * receives clicks.
     */
    public void setSlidingPanelActionListener(PanelActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setSlidingPanelAppsListener(AppsListener listener) {
        this.appsListener = listener;
    }

    /**
     * These setters only update the icons' shown state; the toggles themselves are done by the
     * PanelActionListener.
     */
    public void setScreenRotationState(boolean value) {
        rotateIcon.setState(value);
    }

    public void setDndStatus(boolean active) {
        disturbIcon.setState(active);
    }

    public void setFlashLightStatus(boolean on) {
        flashlightIcon.setState(on);
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void onClick(View v) {
        // Toggle icons leave the panel open; the settings button and premium buttons collapse it
        // right after calling the listener.
        int id = v.getId();
        if (id == R.id.control_rotate) {
            actionListener.onRotationToggled();
        } else if (id == R.id.control_disturb) {
            actionListener.onDndToggled();
        } else if (id == R.id.settings_button) {
            appsListener.openAppSettings();
            collapse();
        } else if (id == R.id.control_flashlight) {
            actionListener.onFlashlightToggled();
        } else if (id == R.id.control_stopwatch) {
            appsListener.openStopwatch();
        } else if (id == R.id.control_calculator) {
            appsListener.openCalculator();
        } else if (id == R.id.control_camera) {
            appsListener.openCamera();
        } else if (id == R.id.control_calendar) {
            appsListener.openCalendar();
        } else if (id == R.id.control_settings) {
            appsListener.openSettings();
        } else if (id == R.id.control_navigation) {
            appsListener.openNavigation();
        } else if (id == R.id.control_alarm) {
            appsListener.openAlarm();
        } else if (id == R.id.premiumButton1) {
            appsListener.openPremiumApp(0);
            collapse();
        } else if (id == R.id.premiumButton2) {
            appsListener.openPremiumApp(1);
            collapse();
        } else if (id == R.id.premiumButton3) {
            appsListener.openPremiumApp(2);
            collapse();
        } else if (id == R.id.premiumButton4) {
            appsListener.openPremiumApp(3);
            collapse();
        }

        // The built-in shortcut icons also collapse the panel, after the listener opens the app;
        // the toggle ids are not in this list.
        int clickedId = v.getId();
        if (clickedId == R.id.control_stopwatch
                || clickedId == R.id.control_calculator
                || clickedId == R.id.control_camera
                || clickedId == R.id.control_calendar
                || clickedId == R.id.control_settings
                || clickedId == R.id.control_navigation
                || clickedId == R.id.control_alarm) {
            collapse();
        }
    }

    @Override
    public void onBackgroundClicked() {
        // Clearing the field brings back the drag interception and makes collapse slide the panel
        // again.
        removeView(overlayView);
        overlayView = null;
    }

    @Override
    public void onAdClicked() {
        // Slides the panel closed with animation, without the overlay check that collapse
        // performs.
        host.slide(true, true);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onProjectionReady(MediaProjection mediaProjection) {
        // screenRecorder exists only on Lollipop and later, which matches the TargetApi level.
        screenRecorder.setMediaProjection(mediaProjection);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onScreenshotCaptured(Bitmap bitmap) {
        // A captured screenshot replaces the wallpaper, using MATRIX scaling instead of the
        // CENTER_CROP used for the wallpaper.
        backgroundImage.setScaleType(ImageView.ScaleType.MATRIX);
        backgroundImage.setImageBitmap(bitmap);
    }

    /**
     * The bridge's context is the ControlService itself.
     */
    public ControlService getService() {return manager.getContext();}

    public VolumeControl getVolumeListener() {
        return volumeListener;
    }

    @Override
    public void cancelPendingCleanup() {
        // After the base class runs onHide at once, this also pauses the tiles, releases the
        // recorder and unregisters the receiver, which nothing shown registers again.
        super.cancelPendingCleanup();

        controllers.pause();
        if (screenRecorder != null) screenRecorder.release();

        if (premiumReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(premiumReceiver);
            premiumReceiver = null;
        }
    }
}
