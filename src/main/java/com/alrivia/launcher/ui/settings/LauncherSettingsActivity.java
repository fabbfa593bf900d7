/*
 * Drives the launcher's settings screen. Each row is a CustomPreferenceView that sends plain taps
 * to onClick and switch changes to onPreferenceToggled, and those handlers write preferences,
 * start or stop services, or open other screens. A feature that lacks a system permission unchecks
 * its switch and shows a permission dialog with its own request code; onActivityResult later
 * matches that code, checks the permission again and finishes the toggle. A wallpaper change runs
 * from gallery pick to crop, then stores and applies the image. A remote config fetch fills up to
 * three extra rows, and onResume refreshes premium and control-center state each time the screen
 * comes back.
 */
package com.alrivia.launcher.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.library.controlcenter.notifications.MusicNotificationService;
import com.library.controlcenter.service.ControlService;
import com.library.controlcenter.util.PermissionUtils;
import com.library.controlcenter.util.PreferenceStore;
import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.PremiumActivity;
import com.alrivia.launcher.ads.InterstitialAdManager;
import com.alrivia.launcher.roundcorners.CornersService;
import com.alrivia.launcher.securedapps.PinActivity;
import com.alrivia.launcher.securedapps.SecuredAppsActivity;
import com.alrivia.launcher.ui.settings.wallpaper.ChooseWallpaperActivity;
import com.alrivia.launcher.ui.settings.wallpaper.WallpaperUtils;
import com.alrivia.launcher.ui.view.CustomPreferenceView;
import com.alrivia.launcher.util.AppPreferences;
import com.alrivia.launcher.util.BlurUtils;
import com.alrivia.launcher.util.DisplayUtils;
import com.alrivia.launcher.permission.PermissionRequester;
import com.alrivia.launcher.permission.PermissionType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LauncherSettingsActivity extends AppCompatActivity implements View.OnClickListener, PermissionRequester.PermissionCallback, CustomPreferenceView.PreferenceListener {

    private static final String TAG = "LauncherSettingsActivity";


    /**
     * Built in onCreate with this activity as its callback; only the wallpaper row asks it for a
     * permission.
     */
    private PermissionRequester permissionHelper;

    private CustomPreferenceView setLauncherPref;
    private CustomPreferenceView ratePref;
    private CustomPreferenceView premiumPref;

    private CustomPreferenceView stylePref;
    private CustomPreferenceView wallpaperPref;

    private CustomPreferenceView badgesPref;
    private CustomPreferenceView cornersPref;
    private CustomPreferenceView iconsSizePref;

    private CustomPreferenceView protectedAppsPref;
    private CustomPreferenceView hiddenAppsPref;

    private CustomPreferenceView setPasswordPref;

    private CustomPreferenceView controlCenterPref;
    private CustomPreferenceView vibrationsPref;
    private CustomPreferenceView notificationsPref;
    private View configureControlCenterView;

    /**
     * Read again from PreferenceStore on every resume. The premium-gated rows in onClick read
     * PreferenceStore themselves, not this field.
     */
    private boolean isPremium = false;

    /**
     * Text and target for each of the three extra rows, at the same index as otherAppsPrefs;
     * filled only after a successful remote fetch.
     */
    private String[] optionTexts;
    private String[] optionUrls;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Three slots matching other_apps_1 to other_apps_3, assigned in initViews. loadRemoteOptions
     * indexes them, so initViews has to run before the fetch completes.
     */
    private CustomPreferenceView[] otherAppsPrefs = new CustomPreferenceView[3];

    private InterstitialAdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_settings);

        // The helper and the views must exist before the remote fetch below, whose callback writes
        // into otherAppsPrefs.
        initPermissionHelper();
        initViews();

        // Takes the pref_debug row out of its parent, so it never shows.
        removeDebugView();
        // One ad manager per activity instance, released in onDestroy.
        adManager = new InterstitialAdManager(this, "YOUR_FACEBOOK_PLACEMENT_ID",
                "YOUR_ADMOB_AD_UNIT_ID");
        adManager.initAndLoad();

        setVersionText();
        initRemoteConfig();
    }

    private void setVersionText() {
        TextView versionText = (TextView) findViewById(R.id.version_settings);
        versionText.setText("Version: 1.1");
    }

    private void initRemoteConfig() {
        com.debug.log.Logger.trace();
        // Fresh arrays on each call; loadRemoteOptions fills them in place.
        optionTexts = new String[3];
        optionUrls = new String[3];
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings remoteConfigSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .build();
        remoteConfig.setConfigSettings(remoteConfigSettings);
        com.debug.log.Logger.trace();
        // The listener is tied to this activity, so the Tasks API drops it when the activity stops
        // instead of calling into a screen that is gone.
        remoteConfig.fetch().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                com.debug.log.Logger.trace();
                if (task.isSuccessful()) {
                    // Fetched values only take effect after activateFetched, so the reads in
                    // loadRemoteOptions see the new set.
                    remoteConfig.activateFetched();
                    loadRemoteOptions(optionTexts, optionUrls);
                } else {
                    com.debug.log.Logger.log("remote config error " + task.getException().getMessage());
                }
            }
        });
    }

    /**
     * Reads three text and target pairs and, for each index, either wires up the row or hides it.
     * A row stays only when both strings are non-empty and the target does not contain this app's
     * package name. For example, option2url equal to this package hides row two.
     */
    private void loadRemoteOptions(String[] optionTexts, String[] optionUrls) {
        optionTexts[0] = remoteConfig.getString("option1txt");
        optionUrls[0] = remoteConfig.getString("option1url");
        optionTexts[1] = remoteConfig.getString("option2txt");
        optionUrls[1] = remoteConfig.getString("option2url");
        optionTexts[2] = remoteConfig.getString("option3txt");
        optionUrls[2] = remoteConfig.getString("option3url");
        for (int i = 0; i < 3; i++) {
            if (!optionTexts[i].isEmpty() && !optionUrls[i].isEmpty() && !optionUrls[i].contains(getPackageName())) {

                // The target is used as a package name: the app launches if it is installed,
                // otherwise its store page opens.
                String url = optionUrls[i];
                otherAppsPrefs[i].setTitle(optionTexts[i]);
                otherAppsPrefs[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.debug.log.Logger.trace();
                        // Null when no installed package has this name or the package has no
                        // launcher activity.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(url);
                        if (launchIntent != null) {
                            startActivity(launchIntent);//null pointer check in case package name was not found
                        } else {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + url + "&referrer=utm_source%3Dfeatures")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id="
                                                + url + "&referrer=utm_source%3Dfeatures")));
                            }
                        }
                    }
                });
            } else {
                // A missing pair, or one pointing back at this app, hides the row entirely.
                otherAppsPrefs[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a purchase made in PremiumActivity hides the premium row on
        // return.
        isPremium = PreferenceStore.isPremiumUser(this);
        com.debug.log.Logger.log(isPremium);
        if (isPremium) {
            premiumPref.setVisibility(View.GONE);
        }
        // Permissions or the service may have changed while the screen was away, so the configure
        // row is recomputed.
        updateControlCenterVisibility();
    }

    private void initPermissionHelper() {
        permissionHelper = new PermissionRequester.Builder(this)
                .setCallback(this)
                .build();
    }

    /**
     * Binds every row: tap rows go to onClick and switch rows go to onPreferenceToggled. Switch
     * states are then loaded from storage.
     */
    private void initViews() {
        setLauncherPref = (CustomPreferenceView) findViewById(R.id.pref_set_launcher);
        ratePref = (CustomPreferenceView) findViewById(R.id.pref_rate);
        premiumPref = (CustomPreferenceView) findViewById(R.id.pref_premium);

        stylePref = (CustomPreferenceView) findViewById(R.id.pref_style);
        wallpaperPref = (CustomPreferenceView) findViewById(R.id.pref_wallpaper);

        badgesPref = (CustomPreferenceView) findViewById(R.id.pref_badges);
        cornersPref = (CustomPreferenceView) findViewById(R.id.pref_corners);
        iconsSizePref = (CustomPreferenceView) findViewById(R.id.pref_icons_size);

        protectedAppsPref = (CustomPreferenceView) findViewById(R.id.pref_protected_apps);
        hiddenAppsPref = (CustomPreferenceView) findViewById(R.id.pref_hidden_apps);

        setPasswordPref = (CustomPreferenceView) findViewById(R.id.pref_set_password);

        controlCenterPref = (CustomPreferenceView) findViewById(R.id.pref_control_center);
        vibrationsPref = (CustomPreferenceView) findViewById(R.id.pref_vibrations);
        notificationsPref = (CustomPreferenceView) findViewById(R.id.pref_notifications_panel);

        configureControlCenterView = findViewById(R.id.pref_configure_control_center);

        setLauncherPref.setOnClickListener(this);
        ratePref.setOnClickListener(this);
        premiumPref.setOnClickListener(this);

        stylePref.setOnClickListener(this);
        wallpaperPref.setOnClickListener(this);

        protectedAppsPref.setOnClickListener(this);
        hiddenAppsPref.setOnClickListener(this);

        setPasswordPref.setOnClickListener(this);

        configureControlCenterView.setOnClickListener(this);

        controlCenterPref.setOnPreferenceListener(this);
        vibrationsPref.setOnPreferenceListener(this);
        notificationsPref.setOnPreferenceListener(this);

        badgesPref.setOnPreferenceListener(this);
        cornersPref.setOnPreferenceListener(this);
        iconsSizePref.setOnPreferenceListener(this);

        otherAppsPrefs[0] = (CustomPreferenceView) findViewById(R.id.other_apps_1);
        otherAppsPrefs[1] = (CustomPreferenceView) findViewById(R.id.other_apps_2);
        otherAppsPrefs[2] = (CustomPreferenceView) findViewById(R.id.other_apps_3);


        // The control-center row's visibility depends on the checked state, so the switches are
        // loaded first.
        initSwitchStates();
        updateControlCenterVisibility();
    }

    /**
     * The configure row shows only when three things hold: the control-center switch is on, music
     * notification access is missing and ControlService is running. Switch on with access granted
     * hides it; switch on, no access and the service stopped also hides it.
     */
    private void updateControlCenterVisibility() {
        if (controlCenterPref.isChecked() && !PermissionUtils.hasMusicNotificationAccess(this)) {
            if (ControlService.isServiceRunning(this)) {
                configureControlCenterView.setVisibility(View.VISIBLE);
            } else {
                configureControlCenterView.setVisibility(View.GONE);
            }
        } else {
            configureControlCenterView.setVisibility(View.GONE);
        }
    }

    private void removeDebugView() {
        View debugView = findViewById(R.id.pref_debug);
        ViewGroup parent = (ViewGroup) debugView.getParent();
        parent.removeView(debugView);
    }

    /**
     * Switch states come from storage, with two exceptions. Control center also needs
     * ControlService running. Corners below Android O reflects whether CornersService runs.
     */
    private void initSwitchStates() {
        notificationsPref.setChecked(PreferenceStore.isNotificationPanel(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cornersPref.setChecked(AppPreferences.isRoundedCorners(this));
        } else {
            cornersPref.setChecked(CornersService.isServiceRunning(this));
        }
        controlCenterPref.setChecked(ControlService.isServiceRunning(this) && PreferenceStore.isControlPanel(this));
        vibrationsPref.setChecked(PreferenceStore.isVibration(this));

        badgesPref.setChecked(AppPreferences.isNotificationBadges(this));
        iconsSizePref.setChecked(AppPreferences.isIconSize(this));
    }

    /**
     * Request code 113 routes the picked image to startCrop in onActivityResult.
     */
    public void pickImageFromGallery() {

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(photoPickerIntent, 113);
        } catch (ActivityNotFoundException activityNotFound) {
            Toast.makeText(this, "Error starting gallery picker.", Toast.LENGTH_SHORT).show();
            activityNotFound.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pref_set_launcher:
                // If this launcher is already the default, only a toast shows; otherwise the HOME
                // start in setAsDefaultLauncher runs.
                if (isDefaultLauncher()) {
                    Toast.makeText(this, "IOS Launcher is default. Use home button.", Toast.LENGTH_LONG).show();
                } else {
                    setAsDefaultLauncher(this);
                }
                break;
            case R.id.pref_rate:
                showRateDialog();
                break;
            case R.id.pref_premium:
                startActivity(new Intent(this, PremiumActivity.class));
                break;
            // Style, protected apps and password each check premium directly and send non-premium
            // users to PremiumActivity.
            case R.id.pref_style:
                if (PreferenceStore.isPremiumUser(this)) {
                    showFolderStyleDialog();
                } else {
                    startActivity(new Intent(this, PremiumActivity.class));
                }
                break;
            case R.id.pref_wallpaper:
                // True means the permission is already held, so the dialog opens now; otherwise
                // onPermissionGranted opens it once WALLPAPER is granted.
                if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        PermissionType.WALLPAPER)) {
                    showWallpaperDialog();
                }
                break;
            case R.id.pref_protected_apps:
                if (PreferenceStore.isPremiumUser(this)) {
                    startActivity(new Intent(this, SecuredAppsActivity.class));
                } else {
                    startActivity(new Intent(this, PremiumActivity.class));
                }
                break;
            case R.id.pref_set_password:
                if (PreferenceStore.isPremiumUser(this)) {
                    Intent intent = new Intent(this, PinActivity.class);
                    // The action tells PinActivity to set up a new PIN.
                    intent.setAction("action.new.pin");
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, PremiumActivity.class));
                }
                break;
            // The apps entry opens the chooser of the control center's premium apps.
            case R.id.pref_hidden_apps:
                startActivity(new Intent(this, com.library.controlcenter.otherapps.SelectApplicationsActivity.class));
                break;

            case R.id.pref_configure_control_center:
                startActivity(new Intent(this, ControlCenterPermissionsRequestActivity.class));
                break;

        }
    }

    /**
     * Preselects the stored style index, 0 Light or 1 Dark, and stores the tapped index as is. It
     * also raises the style-changed flag so the home screen can apply the new style.
     */
    private void showFolderStyleDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setIcon(R.drawable.ic_layers);
        builder.setTitle("Choose folder and footer bar style");


        int style = AppPreferences.getLauncherStyle(this);

        builder.setSingleChoiceItems(new String[]{"Light", "Dark"}, style, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                com.debug.log.Logger.log("folder style: " + which);
                AppPreferences.setLauncherStyle(LauncherSettingsActivity.this, which);
                AppPreferences.setStyleChanged(LauncherSettingsActivity.this, true);
                dialog.dismiss();

            }
        });
        builder.create().show();
    }

    /**
     * In-process broadcast through LocalBroadcastManager, so only receivers registered in this app
     * get it.
     */
    private void sendLocalBroadcast(String action) {
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Enables DummyLauncherActivity, a second home activity of this app, only around the HOME
     * start, then returns it to its manifest default state. DONT_KILL_APP keeps this process alive
     * through both changes.
     */
    private void setAsDefaultLauncher(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, DummyLauncherActivity.class);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets the start work from whatever Context is passed in.
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(selector);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Collects the preferred activities that match ACTION_MAIN with CATEGORY_HOME. Any match in
     * this package means this launcher is set as the default home app.
     */
    private boolean isDefaultLauncher() {
        final String myPackageName = getPackageName();
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filters.add(filter);
        List<ComponentName> activities = new ArrayList<ComponentName>();
        final PackageManager packageManager = getPackageManager();
        // A null package name searches preferred activities across all packages.
        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Item 0 opens the built-in chooser and item 1 the gallery; the indices follow
     * change_wallpaper_array.
     */
    private void showWallpaperDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .title(R.string.change_wallpaper)
                .iconRes(R.drawable.ic_settings_wallpaper)
                .cancelable(true)
                .items(R.array.change_wallpaper_array)
                .itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                openWallpaperChooser();
                                break;
                            case 1:
                                pickImageFromGallery();
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Asks the chooser for STANDARD wallpapers through the wallpaper.resource extra, with request
     * code 114.
     */
    private void openWallpaperChooser() {
        Intent chooseWallpaperIntent = new Intent(this, ChooseWallpaperActivity.class);
        chooseWallpaperIntent.putExtra("wallpaper.resource", WallpaperType.STANDARD);
        startActivityForResult(chooseWallpaperIntent, 114);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        com.debug.log.Logger.log(requestCode);
        // 441 comes from the control-center switch's overlay dialog.
        if (requestCode == 441) {
            if (PermissionUtils.hasOverlayPermission(this)) {
                controlCenterPref.setChecked(true);
                enableControlCenter();
            }
        } else if (requestCode == 440) {
            if (PermissionUtils.hasOverlayPermission(this)) {
                cornersPref.setChecked(true);
                startCornersService();
            }
        } else if (requestCode == 446
                || requestCode == 400) {
            if (PermissionUtils.hasOverlayPermission(this)
                    && PermissionUtils.isNotificationListenerEnabled(this, MusicNotificationService.class)) {
                PreferenceStore.setNotificationPanel(this, true);
                // Tells a running ControlService to update its notification bar; startService then
                // makes sure the service runs.
                sendLocalBroadcast("ControlService.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR");
                startService(new Intent(this, ControlService.class));
                notificationsPref.setChecked(true);
            } else {
                notificationsPref.setChecked(false);
            }
        } else if (requestCode == 401) {
            if (PermissionUtils.isNotificationListenerEnabled(this, MusicNotificationService.class)) {
                setBadgesEnabled(true);
                badgesPref.setChecked(true);
            } else {
                badgesPref.setChecked(false);
                com.debug.log.Logger.trace();
            }
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 113:
                    // The gallery pick returns an image URI that goes straight to the cropper.
                    Uri imageUri = data.getData();
                    startCrop(imageUri);
                    break;
                case 1919:
                    handleCropResult(data);
                    break;
            }
        }
    }

    /**
     * Stores the flag and broadcasts MainActivity.KILL so the home screen can rebuild with it.
     */
    private void setBadgesEnabled(boolean isChecked) {
        AppPreferences.setNotificationBadges(this, isChecked);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MainActivity.KILL"));
    }

    private void showRateDialog() {
        RateDialogFragment.newInstance().show(getSupportFragmentManager(), "missiles");
    }

    @Override
    protected void onDestroy() {
        if (adManager != null) {
            adManager.release();
        }
        super.onDestroy();
    }

    /**
     * Crops into a fixed file, wallpaper, in the ioslock folder of external storage, and creates
     * the folder if needed. Aspect ratio and maximum size both follow the screen: on a 1080x1920
     * screen the frame is 1080:1920 and the output is at most 1080x1920. The result comes back
     * under request code 1919.
     */
    public void startCrop(Uri source) {
        String imageName = "wallpaper";
        String mainDesktopPath = Environment.getExternalStorageDirectory().toString();
        File mainDesktopDir = new File(Environment.getExternalStorageDirectory() + "/ioslock");
        if (!mainDesktopDir.exists()) {
            mainDesktopDir.mkdir();
        }

        Uri destination = Uri.fromFile(new File(mainDesktopPath + "/ioslock", imageName));
        com.yalantis.ucrop.UCrop.Options options = new com.yalantis.ucrop.UCrop.Options();

        options.setToolbarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.ucrop_toolbar));
        options.setStatusBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.ucrop_toolbar));
        options.setActiveWidgetColor(android.support.v4.content.ContextCompat.getColor(this, R.color.ucrop_toolbar));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int screenWidth = DisplayUtils.getScreenWidth(display);
        int screenHeight = DisplayUtils.getScreenHeight(display);

        com.yalantis.ucrop.UCrop launcherWallpaperCrop = com.yalantis.ucrop.UCrop.of(source, destination)
                .withAspectRatio((float) screenWidth, (float) screenHeight)
                .withMaxResultSize(screenWidth, screenHeight)
                .withOptions(options);
        launcherWallpaperCrop.start(this, 1919);
    }

    /**
     * Every crop writes the same file, so the URI never changes. Picasso's cached image for it is
     * invalidated so the new one is loaded. The blurred copy and the stored URI are updated before
     * the system wallpaper is set.
     */
    private void handleCropResult(Intent result) {
        final Uri resultUri = com.yalantis.ucrop.UCrop.getOutput(result);
        // With no output URI in the result, nothing changes.
        if (resultUri != null) {
            BlurUtils.blurWallpaper(this, resultUri.toString());
            AppPreferences.setWallpaperImage(this, resultUri.toString());
            Picasso.with(this).invalidate(resultUri);
            WallpaperUtils.setSystemWallpaper(resultUri, getApplicationContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the helper that was built with this activity as its callback.
        permissionHelper.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(String[] permissions, PermissionType permissionType) {
        // Only WALLPAPER is handled; grants of any other type do nothing here.
        switch (permissionType) {
            case WALLPAPER:
                showWallpaperDialog();
                break;
        }
    }

    @Override
    public void onPermissionDenied(String[] permissions, PermissionType permissionType) {
        // A denial only logs, and the wallpaper dialog stays closed.
        Log.e("permissions", "denied");
    }

    /**
     * Saves the panel flag before starting ControlService, then recomputes the configure row.
     */
    private void enableControlCenter() {
        com.debug.log.Logger.trace();
        PreferenceStore.setControlPanel(this, true);
        startService(new Intent(this, ControlService.class));
        updateControlCenterVisibility();
    }

    /**
     * Stops ControlService, which serves both panels, so callers first make sure the other panel
     * is off.
     */
    private void disableControlCenter() {
        stopService(new Intent(this, ControlService.class));
        updateControlCenterVisibility();
    }

    private void stopCornersService() {
        stopService(new Intent(this, CornersService.class));
    }

    private void startCornersService() {
        startService(new Intent(this, CornersService.class));
    }

    @Override
    public void onPreferenceToggled(CustomPreferenceView preference, boolean checked) {
        switch (preference.getId()) {
            case R.id.pref_badges:
                // Below Lollipop badges are not supported: a dialog says so and the setting is
                // forced off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (checked) {
                        if (PermissionUtils.isNotificationListenerEnabled(this, MusicNotificationService.class)) {
                            setBadgesEnabled(true);
                        } else {
                            preference.setChecked(false);
                            PermissionUtils.PermissionDialogs.createPermissionDialog(this, 401).show();
                        }
                    } else {
                        setBadgesEnabled(false);
                    }
                } else {
                    PermissionUtils.PermissionDialogs.createAndroidVersionDialog(this).show();
                    setBadgesEnabled(false);
                    badgesPref.setChecked(false);
                }
                break;
            case R.id.pref_corners:
                // From Android O the corners are a stored preference read by the launcher. Below O
                // they are drawn by CornersService, which needs overlay permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppPreferences.setRoundedCorners(this, checked);
                    // Either way the home screen redraws on its next resume.
                    AppPreferences.setStyleChanged(this, true);
                } else {
                    if (PermissionUtils.hasOverlayPermission(this)) {
                        if (checked) {
                            startCornersService();
                        } else {
                            stopCornersService();
                        }
                    } else {
                        preference.setChecked(false);
                        PermissionUtils.PermissionDialogs.createPermissionDialog(this, 440).show();
                    }
                }
                break;
            case R.id.pref_icons_size:
                if (checked) {
                    AppPreferences.setIconSize(this, true);
                } else {
                    AppPreferences.setIconSize(this, false);
                }
                // MainActivity.KILL lets the home screen rebuild with the new icon size.
                android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MainActivity.KILL"));
                break;
            case R.id.pref_control_center:
                if (PermissionUtils.hasOverlayPermission(this)) {
                    if (checked) {
                        enableControlCenter();
                    } else {
                        PreferenceStore.setControlPanel(this, false);
                        // Both panels run in ControlService, so it stops only when the
                        // notification panel is off too.
                        if (!PreferenceStore.isNotificationPanel(this)) {
                            disableControlCenter();
                        }
                    }
                } else {
                    preference.setChecked(false);
                    PermissionUtils.PermissionDialogs.createPermissionDialog(this, 441).show();
                }
                break;
            case R.id.pref_notifications_panel:
                // Missing listener access opens its dialog, but the overlay check below still
                // runs, so the panel can start before listener access comes back under 446.
                if (!PermissionUtils.isNotificationListenerEnabled(this, MusicNotificationService.class)) {
                    PermissionUtils.PermissionDialogs.createPermissionDialog(this, 446).show();
                }
                if (PermissionUtils.hasOverlayPermission(this)) {
                    if (checked) {
                        PreferenceStore.setNotificationPanel(this, true);
                        startService(new Intent(this, ControlService.class));
                    } else {
                        PreferenceStore.setNotificationPanel(this, false);
                        // The panel flag was just cleared, so this stops the service only when the
                        // control panel is off too.
                        if (!PreferenceStore.isControlPanel(this) && !PreferenceStore.isNotificationPanel(this)) {
                            disableControlCenter();
                        }
                    }
                    // Sent for both on and off, so a running ControlService shows or hides the
                    // bar.
                    sendLocalBroadcast("ControlService.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR");
                } else {
                    preference.setChecked(false);
                    PermissionUtils.PermissionDialogs.createPermissionDialog(this, 400).show();
                }
                break;
            case R.id.pref_vibrations:
                if (checked) {
                    PreferenceStore.setVibration(this, true);
                } else {
                    // just disable vibrations
                    PreferenceStore.setVibration(this, false);
                }
                break;
        }
    }

}
