/*
 * Base for builders that write app rows inside one transaction opened at construction. Subclasses
 * implement addApp. Callers add items, then call finish, which marks the transaction successful
 * only if shouldCommit agrees. Then they call close, which ends the transaction, closes the
 * database and runs onClose. Closing without a successful finish rolls back every write.
 */
package com.alrivia.launcher.appmanager.database;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;

import com.alrivia.launcher.appmanager.AppManager;
import com.alrivia.launcher.recycler.adapter.AppData;

/**
 * Close a builder with finish and close methods
 *
 * @param <T> Builder type
 */
@SuppressWarnings("WeakerAccess")
public abstract class BaseDbBuilder<T extends BaseDbBuilder> {

    /**
     * Counts reportProgress calls, and only increments while a listener is set.
     */
    private int progress = 0;
    protected final SQLiteDatabase db;
    protected final IconOrderDatabase helper;
    private AppManager.InstallCallback listener;

    BaseDbBuilder(IconOrderDatabase helper) {
        this.helper = helper;
        this.db = helper.getWritableDatabase();
        // Every insert and update made through db joins this transaction until close.
        db.beginTransaction();
    }

    public T addApp(final String packageName, final String title, int versionCode, final String actName) {
        return addApp(-1L,
                packageName, title, versionCode, actName);
    }

    public T addActivity(PackageManager pm, ResolveInfo activity)
            throws PackageManager.NameNotFoundException {

        final String pkgName = activity.activityInfo.packageName;
        final String title = activity.activityInfo.loadLabel(pm).toString();
        // getPackageInfo throws NameNotFoundException if the package is no longer installed.
        final int versionCode = pm.getPackageInfo(pkgName, 0).versionCode;
        final String actName = activity.activityInfo.name;

        // The default resolveContainerId returns -1, the same container the id-less addApp uses.
        final long containerId = resolveContainerId(pkgName, title, versionCode, actName);
        return addApp(containerId, pkgName, title, versionCode, actName);
    }

    protected long resolveContainerId(final String packageName, final String title, final int versionCode, final String actName) {
        return -1L;
    };

    public void setListener(AppManager.InstallCallback listener) {
        this.listener = listener;
    }

    protected void reportProgress(String packageName) {
        if (listener != null)
            listener.onPackageProgress(++progress, packageName);
    }

    protected void notifyAdded(AppData appData) {
        if (listener != null){
            reportProgress("Adding " + appData.getTitle());
            listener.onItem(appData);
        }
    }

    protected void onClose() { };

    protected boolean shouldCommit() { return true; };

    /**
     * Must come before close; the cast assumes T is the concrete subclass.
     */
    public final T finish() {
        if (shouldCommit())
            db.setTransactionSuccessful();
        return (T)this;
    }

    public final void close() {
        // endTransaction commits only if finish marked the transaction successful; otherwise it
        // rolls back.
        db.endTransaction();
        db.close();
        onClose();
    }

    public abstract T addApp(long containerId, String packageName, String title, int versionCode, String actName);

    public Context getContext() {
        return helper.getContext();
    }
}
