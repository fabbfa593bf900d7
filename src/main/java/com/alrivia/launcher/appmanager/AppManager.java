/*
 * Keeps an icon-order database in step with installed launcher activities: refreshPackages builds
 * or revalidates it, and onReceive handles package added, replaced and removed broadcasts. The
 * launcher-backed constructor registers the receiver and routes results to the launcher's
 * callbacks. The no-arg constructor makes a standalone receiver that first forwards each broadcast
 * to local receivers and handles it itself, with no launcher, only when none matched. While
 * refreshPackages runs, the initializing flag makes onReceive queue intents, and
 * executeDelayedIntents replays them afterwards. Each package change passes through a DbValidator
 * paired with an UninstallPayload, which gathers apps and the folders they affect.
 */
package com.alrivia.launcher.appmanager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alrivia.launcher.MainLauncherActivity;
import com.alrivia.launcher.appmanager.database.DbBuilder;
import com.alrivia.launcher.appmanager.database.DbValidator;
import com.alrivia.launcher.appmanager.database.IconOrderDatabase;
import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.recycler.adapter.FolderData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppManager extends BroadcastReceiver
{
    private final static String TAG = AppManager.class.getSimpleName();

    private MainLauncherActivity launcher;
    private IconLoader iconCache;
    private IconOrderDatabase database;
    private HashMap<String, Integer> packageState;

    /**
     * True only for the no-arg constructor. In that case launcher stays null, so every launcher
     * callback below is skipped, and database stays null until reloadIfStandalone creates one.
     */
    private final boolean standalone;
    public AppManager(MainLauncherActivity launcher)
    {
        standalone = false;
        this.launcher = launcher;
        database = new IconOrderDatabase(launcher);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addDataScheme("package");
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED); // A new application package has been installed on the device.
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED); // An existing application package has been replaced, i.e., a different version of the application.
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED); // An existing application package has been completely removed from the device.

        // From Android O the receiver is registered on the activity itself. Below O it goes to
        // LocalBroadcastManager, so it sees only broadcasts sent locally, such as those a
        // standalone instance forwards in reloadIfStandalone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            launcher.registerReceiver(this, intentFilter);
        } else {
            LocalBroadcastManager.getInstance(launcher).registerReceiver(this, intentFilter);
        }
    }

    public AppManager()
    {
        standalone = true;
    }

    /**
     * Held true for the whole of refreshPackages; during that time onReceive queues intents
     * instead of touching the database.
     */
    private final AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * Only touched through the synchronized queueIntent and executeDelayedIntents.
     */
    private ArrayList<Intent> delayedIntents = new ArrayList<>();

    private synchronized void queueIntent(Intent intent)
    {
        delayedIntents.add(intent);
    }

    /**
     * Replays each queued intent through onReceive with the launcher as context, then clears the
     * list. The initializing check comes first because otherwise onReceive would queue the intents
     * again into the list being iterated.
     */
    public synchronized void executeDelayedIntents()
    {
        if(initializing.get())
            throw new IllegalStateException("Do not call this while initializing");

        if(delayedIntents.size() > 0)
        {
            Log.d(TAG, "executeDelayedIntents: we had some updates during initialization: " + delayedIntents.size());
            for(Intent intent : delayedIntents)
                onReceive(launcher, intent);
            delayedIntents.clear();
        }
    }

    public HashMap<String, Integer> getPackageState() {
        return packageState;
    }

    public void setPackageState(HashMap<String, Integer> packageState) {
        this.packageState = packageState;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A standalone instance whose intent was taken by a local receiver stops here.
        if(reloadIfStandalone(context, intent))
            return;

        // During an app update the system also sends REMOVED and ADDED with EXTRA_REPLACING. Those
        // are dropped so the update is handled once, as REPLACED.
        if(!intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) && intent.hasExtra(Intent.EXTRA_REPLACING))
            return;

        Log.d(TAG, "handleReceive ("+standalone+"): received intent: " + intent.getAction() + ", " + intent.getData());

        if(!isPackageIntent(intent))
        {
            Log.e(TAG, "handleReceive: Can't handle that intent");
            return;
        }

        // With a launcher, the work must run on the main thread. An intent arriving on another
        // thread is queued, and the UI thread drains the queue through executeDelayedIntents.
        if(launcher != null && Thread.currentThread() != Looper.getMainLooper().getThread())
        {
            Log.e(TAG, "onReceive: tried to run outside UI thread! reposting to main.");
            queueIntent(intent);
            launcher.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    executeDelayedIntents();
                }
            });
            return;
        }

        if(initializing.get())
        {
            queueIntent(intent);
            return;
        }

        // An empty database has not been built yet. Returning loses nothing, because the full
        // build in refreshPackages queries every launcher activity.
        if(database.isEmpty())
        {
            return;
        }

        PackageManager manager = context.getPackageManager();

        // For a "package:a.b.c" URI this yields "a.b.c".
        String packageName = intent.getData().getEncodedSchemeSpecificPart();

        // makeMainActivity(null) gives ACTION_MAIN with CATEGORY_LAUNCHER; limiting it to the
        // package lists only that package's launcher activities.
        Intent launcherActivities = Intent.makeMainActivity(null);
        launcherActivities.setPackage(packageName);

        // Validating payload; the validator covers only this one package.
        UninstallPayload payload = new UninstallPayload(true);
        DbValidator db = database.createValidator(payload, new String[]{packageName});

        // Widget removal is reported before any database work, whether or not that work later
        // succeeds.
        if(launcher != null && intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            launcher.onWidgetRemoved(packageName);
        }

        try
        {
            // A removed package gets no activities added, but the validator still runs over existing
            // apps.
            if(!intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
            {
                for(ResolveInfo ri : manager.queryIntentActivities(launcherActivities, 0))
                {
                    Log.d(TAG, "onReceive: added/updated activity: " + AppName.fromResolveInfo(ri));
                    db.addActivity(manager, ri);
                }
            }

            db.loadExistingApps();

            // Removed apps are reported from the payload before the changes are committed.
            if(launcher != null)
                launcher.onAppUninstalled(payload);

            // Changes are committed only after onAppUninstalled has read the payload. close then
            // nulls its lists and its getters throw, so the launcher must not keep using the
            // payload after that callback.
            db.commitChanges();
            payload.close();

            if(launcher != null)
            {
                // Existing apps go out as updates and validated apps as installs, both after the
                // commit.
                launcher.onAppUpdated(db.getExistingApps());
                launcher.onAppInstalled(db.getValidatedApps());
            }

            // finish runs only on success, while close in finally releases the validator even when
            // NameNotFoundException is thrown.
            db.finish();

        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.close();
        }
        // Widget update or add notices follow the database work, and they also run when a
        // NameNotFoundException was caught above.
        if(launcher != null) {
            if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                launcher.onWidgetUpdated(packageName);
            } else if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                launcher.onWidgetAdded(packageName);
            }
        }
    }

    /**
     * Only these three actions are processed; onReceive logs and ignores anything else.
     */
    private boolean isPackageIntent(Intent intent)
    {
        String action = intent.getAction();
        return action.equals(Intent.ACTION_PACKAGE_ADDED)
            || action.equals(Intent.ACTION_PACKAGE_REMOVED)
            || action.equals(Intent.ACTION_PACKAGE_REPLACED);
    }

    /**
     * Returns true when a standalone instance forwarded the intent and a local receiver matched
     * it. Otherwise a standalone instance opens a fresh IconOrderDatabase on the given context and
     * returns false, so onReceive handles the change itself with no launcher attached.
     */
    private boolean reloadIfStandalone(Context context, Intent intent)
    {
        if(!standalone)
            return false;

        if(LocalBroadcastManager.getInstance(context).sendBroadcast(intent))
            return true;

        database = new IconOrderDatabase(context);

        return false;
    }

    /**
     * May be called once; a second call throws. The cache is created with the launcher as its
     * context.
     */
    public void initIconCache(int cacheSize, int width, int height)
    {
        if(this.iconCache != null)
            throw new IllegalStateException(TAG + " already has iconCacheManager!");

        this.iconCache = new IconLoader(launcher, cacheSize, width, height);
    }

    /**
     * Throws until initIconCache has run, so the icon width and height must be known before any
     * caller asks for the cache.
     */
    public IconLoader getIconCache()
    {
        if(iconCache == null)
            throw new IllegalStateException("AppManager not properly initialized - map icon cache manager as soon as width and height is known");

        return iconCache;
    }

    public IconOrderDatabase getDatabase()
    {
        return database;
    }

    /**
     * Mirrors the constructor's registration branch, so it applies only to launcher-backed
     * instances.
     */
    public void unregister()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            launcher.unregisterReceiver(this);
        } else {
            LocalBroadcastManager.getInstance(launcher).unregisterReceiver(this);
        }

    }

    /**
     * Collects app items and folders during a database pass. state is 0 while building, 1 after
     * finishBuilding without validation, 2 after finishBuilding with validation, and 3 once
     * closed. The folder getters require state 2, while getAppItems accepts 1 or 2.
     */
    public static class UninstallPayload
    {
        private int state = 0;

        private final boolean validating;

        private List<AppData.AppDataItem> appItems = new ArrayList<>();
        private List<FolderData.StaticFolderData> folders = new ArrayList<>();

        private List<FolderData.StaticFolderData> pendingEntries = new ArrayList<>();
        private List<AppData.AppDataItem> folderedApps = new ArrayList<>();

        public List<FolderData.StaticFolderData> getFolders()
        {
            if(state != 2)
                throw new IllegalStateException("UninstallPayload was not initialized or already closed");
            return folders;
        }

        public List<FolderData.StaticFolderData> getPendingEntries()
        {
            if(state != 2)
                throw new IllegalStateException("UninstallPayload was not initialized or already closed");
            return pendingEntries;
        }

        public List<AppData.AppDataItem> getFolderedApps()
        {
            if(state != 2)
                throw new IllegalStateException("UninstallPayload was not initialized or already closed");
            return folderedApps;
        }

        /**
         * Private, so only AppManager creates instances, and it passes true in both places it does
         * so.
         */
        private UninstallPayload(boolean validating)
        {
            this.validating = validating;
        }

        public void finishBuilding()
        {
            if(state > 0)
                throw new IllegalStateException("UninstallPayload was finished building before");

            // Walks backwards so removing index i never shifts an entry not yet visited. A folder
            // with no children moves to folders. A folder with one child is unwrapped: the child
            // goes to folderedApps and the folder to folders. Larger folders stay pending.
            // Example: pending [A(0), B(3), C(1)] ends as folders [C, A], folderedApps [C's child]
            // and pending [B].
            for(int i = pendingEntries.size()-1; i >= 0; i--)
            {
                FolderData.StaticFolderData child = pendingEntries.get(i);

                if(child.getChildCount() == 0)
                {
                    folders.add(child);
                    pendingEntries.remove(i);
                }
                else if(child.getChildCount() == 1)
                {
                    folderedApps.add(child.unwrapSingleChild());
                    folders.add(child);
                    pendingEntries.remove(i);
                }
            }

            if(validating)
                state = 2;
            else
                state = 1;
        }

        /**
         * Non-validating payloads and negative ids always count as contained. Any other id must
         * match a folder still in pendingEntries.
         */
        public boolean containsId(long id)
        {
            if(!validating)
                return true;

            if(id < 0)
                return true;

            FolderData.StaticFolderData folder = findFolder(id);
            return folder != null;
        }

        private static class MissingFolderException extends IllegalStateException
        {
            private MissingFolderException(String msg)
            {
                super(msg);
            }
        }

        private FolderData.StaticFolderData findFolder(long id)
        {
            // lastFolder remembers the most recent hit, so consecutive apps from the same folder
            // skip the linear scan of pendingEntries.
            if(lastFolder != null && lastFolder.getItemId() == id)
                return lastFolder;

            for(FolderData.StaticFolderData folder : pendingEntries)
            {
                if(folder.getItemId() == id)
                {
                    lastFolder = folder;
                    return folder;
                }
            }
            return null;
        }

        private FolderData.StaticFolderData lastFolder;

        public void addFolder(FolderData.StaticFolderData folder)
        {
            if(!validating)
                throw new IllegalStateException("Not available when not validating folders");

            // Folders must be added before any app they contain, because addApp throws
            // MissingFolderException when it cannot find the container.
            pendingEntries.add(folder);
        }

        public void addApp(AppData.AppDataItem app)
        {
            // Every app is recorded. With validation on, an app whose containerId is 0 or more is
            // also removed from that folder's children, which sets the child counts that
            // finishBuilding acts on.
            appItems.add(app);

            if(!validating)
                return;

            if(app.getContainerId() >= 0)
            {
                FolderData.StaticFolderData folder = findFolder(app.getContainerId());
                if(folder == null)
                    throw new MissingFolderException("You must add folders containing apps before adding them");

                folder.removeChild(app);
            }
        }

        public List<AppData.AppDataItem> getAppItems()
        {
            if(state < 1 || state > 2)
                throw new IllegalStateException("UninstallPayload was not initialized or already closed");
            return appItems;
        }

        /**
         * Called by AppManager after commitChanges. The nulled lists and state 3 make any later
         * getter call throw.
         */
        private void close()
        {
            state = 3;

            appItems = null;
            folders = null;
            pendingEntries = null;
            folderedApps = null;
        }
    }

    /**
     * AppManager calls onPackageCount before its loop and polls isInterrupted after each activity;
     * the builder and validator also receive the callback as their listener.
     */
    public interface InstallCallback
    {
        void onPackageCount(int count);
        void onPackageProgress(int progress, String packageName);
        void onItem(AppData data);
        boolean isInterrupted();
    }

    public boolean refreshPackages(InstallCallback callback)
    {
        // Reset in finally, so onReceive resumes processing even after an exception or an early
        // return.
        initializing.set(true);

        try
        {
            int count = database.initializeDatabase();

            // A positive count means a database already exists. It is kept as is when the receiver
            // component is enabled or in its default state and the count equals the number of
            // launcher activities, for example 120 and 120. With 119 activities, or a disabled
            // receiver, it is revalidated. A count of zero triggers a full build instead.
            if(count > 0)
            {
                List<ResolveInfo> infoList = queryLauncherActivities(launcher.getPackageManager());
                ComponentName receiver = new ComponentName(launcher, AppManager.class);
                int setting = launcher.getPackageManager().getComponentEnabledSetting(receiver);

                if((setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
                    && count == infoList.size())
                {
                    return true;
                }

                // make sure the package receiver component is enabled and start revalidation
                launcher.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                return revalidateInstalledDatabase(infoList, database, callback);
            }
            else
                return createInstalledDatabase(database, callback);
        } finally {
            initializing.set(false);
        }
    }

    /**
     * Builds the database from scratch. It reports the total count, then sorts the activities with
     * DefaultAppResolver.sortByRank so they are inserted in that order. Next it sets the list from
     * DefaultApps.buildRecentList as decorations and adds each activity. An interruption or
     * NameNotFoundException returns false without calling finish, and the builder is closed in
     * every case.
     */
    private boolean createInstalledDatabase(IconOrderDatabase database, InstallCallback callback)
    {
        DbBuilder builder = database.createBuilder();
        builder.setListener(callback);

        try
        {
            Log.d(TAG, "createInstalledDatabase: initializing packages");
            PackageManager manager = launcher.getPackageManager();

            List<ResolveInfo> resolveInfos = queryLauncherActivities(manager);

            callback.onPackageCount(resolveInfos.size());

            Log.d(TAG, "createInstalledDatabase: sorting...");
            DefaultAppResolver.sortByRank(launcher, resolveInfos);
            Log.d(TAG, "createInstalledDatabase: sorted!");

            builder.setDecorations(DefaultApps.buildRecentList(launcher));

            for(ResolveInfo info : resolveInfos)
            {
                builder.addActivity(manager, info);

                if(callback.isInterrupted())
                    throw new InterruptedException("Db builder was interrupted");
            }

            builder.finish();

            return true;
        }
        catch(PackageManager.NameNotFoundException|InterruptedException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            builder.close();
        }
    }

    /**
     * Feeds every current launcher activity to a validator and then runs validate. Interruption is
     * checked again after validate, so a cancel during validation still skips finish. Returns
     * false on interruption or NameNotFoundException, and close always runs.
     */
    private boolean revalidateInstalledDatabase(List<ResolveInfo> resolveInfos, IconOrderDatabase database, InstallCallback callback)
    {
        // No package names are passed here, unlike the single-package validator in onReceive.
        DbValidator builder = database.createValidator(new UninstallPayload(true), new String[0]);
        builder.setListener(callback);

        try
        {
            Log.d(TAG, "revalidateInstalledDatabase: validating packages");
            PackageManager manager = launcher.getPackageManager();
            callback.onPackageCount(resolveInfos.size());

            for(ResolveInfo info : resolveInfos)
            {
                builder.addActivity(manager, info);

                if(callback.isInterrupted())
                    throw new InterruptedException("Db builder was interrupted");
            }

            builder.validate();
            if(callback.isInterrupted())
                throw new InterruptedException("Db builder was interrupted");
            builder.finish();

            return true;
        }
        catch(PackageManager.NameNotFoundException|InterruptedException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            builder.close();
        }
    }

    private List<ResolveInfo> queryLauncherActivities(PackageManager manager)
    {
        // Every MAIN/LAUNCHER activity on the device, with no extra flags; refreshPackages
        // compares the size of this list with the stored count.
        return manager.queryIntentActivities(Intent.makeMainActivity(null), 0);
    }
}
