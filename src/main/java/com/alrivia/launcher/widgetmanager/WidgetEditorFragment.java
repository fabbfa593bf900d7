/*
 * Runs the widget editor screen: a RecyclerView of installed and available widget providers with
 * Save and Cancel buttons. A background loader reads the saved installed widgets, creates a
 * WidgetListAdapter and attaches it to the list on the UI thread. It then adds one unbound row per
 * remaining home-screen provider and advances a progress bar as it goes. Both buttons pop the back
 * stack; finishEditing then saves the installed list unless the edit was cancelled. Package add
 * and remove events change the adapter only while it exists and editing is not finished. Bind and
 * configure activity results are passed on to the adapter.
 */
package com.alrivia.launcher.widgetmanager;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.MainLauncherActivity;

import java.util.ArrayList;
import java.util.List;

public class WidgetEditorFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<WidgetListAdapter>, View.OnClickListener {
    public static String TAG = "WidgetEditorFragment";
    /**
     * Request code for widget bind results; onActivityResult sends these to adapter.onBindResult.
     */
    static int REQUEST_BIND_WIDGET = 11;
    /**
     * Request code for widget configure results; onActivityResult sends these to
     * adapter.onConfigureResult.
     */
    static int REQUEST_CONFIGURE_WIDGET = 12;

    private ViewGroup rootView;
    private RecyclerView recyclerView;
    private WidgetListAdapter adapter;
    private ProgressBar loadingProgress;
    private TextView cancelButton;
    private TextView saveButton;
    private View statusBg;
    /**
     * Set only by the Cancel button; it makes finishEditing skip saving.
     */
    private boolean cancelled;
    /**
     * Makes finishEditing run at most once; package callbacks stop changing the adapter after it
     * is set.
     */
    private boolean finished;
    private ItemTouchHelper itemTouchHelper;

    @Override
    public void onLoadFinished(Loader<WidgetListAdapter> loader, WidgetListAdapter data) {
        // The loaded adapter is not bound here; bindAdapter already attached it during loading.
        hideLoadingIndicator(loader, data);
    }

    static WidgetEditorFragment newInstance() {

        // The arguments bundle is empty; the fragment reads no arguments.
        Bundle args = new Bundle();

        WidgetEditorFragment fragment = new WidgetEditorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Inflates the editor layout and wires up the cancel and save buttons.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_widget_edit_layout, container, false);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.widgetEditRecyclerView);
        this.cancelButton = (TextView) rootView.findViewById(R.id.widgetEditCancel);
        this.saveButton = (TextView) rootView.findViewById(R.id.widgetEditSave);
        this.loadingProgress = (ProgressBar) rootView.findViewById(R.id.widgetEditLoading);
        this.statusBg = rootView.findViewById(R.id.widgetStatusBg);

        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        return rootView;
    }

    // Starts the loader that builds the widget list.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader drops any existing loader with id -99, so each new activity builds a fresh
        // list.
        getLoaderManager().restartLoader(-99, null, this);
    }

    // Slides the status bar background in with the enter animation and out on exit.
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // Falls back to loading the transition resource directly when the base class supplies no
        // animation.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }
        if (enter) {
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        statusBg.setVisibility(View.VISIBLE);
                        // The background starts one full height above its slot and slides down 200
                        // ms after the enter animation begins.
                        statusBg.setY(-statusBg.getHeight());
                        statusBg.animate().setStartDelay(200).y(0).setDuration(80);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        } else {
            // On exit the background slides up by its own height.
            statusBg.animate().y(-statusBg.getHeight()).setDuration(80);
        }
        return anim;
    }

    @Override
    public void onClick(View view) {
        if (view == cancelButton) {
            // Both buttons close the screen; only Cancel marks the edit so that it will not be
            // saved.
            cancelled = true;
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public boolean finishEditing() {
        // A second call logs an error and returns false without saving again.
        if (finished) {
            Log.e(TAG, "finishEditing: Illegal state - was already finished");
            return false;
        }
        finished = true;

        // Returns false when cancelled or when loading never produced an adapter; nothing is saved
        // or deleted.
        if (cancelled || adapter == null) {
            return false;
        }
        getLauncherActivity().getWidgetHost().saveWidgets(adapter.installedWidgets);
        AppWidgetHost host = getLauncherActivity().getWidgetHost().getAppWidgetHost();
        // Each available widget that still holds a bound id has that id deleted from the host.
        for (ProviderWidgetItem widget : adapter.availableWidgets) {
            if (widget.isBound()) {
                host.deleteAppWidgetId(widget.getWidgetId());
            }
        }
        return true;
    }

    ItemTouchHelper getItemTouchHelper() {
        return itemTouchHelper;
    }

    MainLauncherActivity getLauncherActivity() {
        return (MainLauncherActivity) getActivity();
    }

    // Forwards bind and configure results to the adapter.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BIND_WIDGET) {
            // Both request codes return early here, without calling super, if the list has not
            // been loaded yet.
            if (adapter == null) {
                Log.e(TAG, "onActivityResult: received Bind activity result but this fragment is not initialized!!");
                return;
            }
            adapter.onBindResult(resultCode, data);
        }
        if (requestCode == REQUEST_CONFIGURE_WIDGET) {
            if (adapter == null) {
                Log.e(TAG, "onActivityResult: received Configure activity result but this fragment is not initialized!!");
                return;
            }
            adapter.onConfigureResult(resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<WidgetListAdapter> onCreateLoader(int id, Bundle args) {
        // The loader id and args are ignored; there is only one loader.
        return new WidgetLoader(this);
    }

    private void bindAdapter(final WidgetListAdapter adapter) {
        // Runs from the loader's worker thread, so the adapter field, RecyclerView setup and touch
        // helper are all posted to the UI thread.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                WidgetEditorFragment.this.adapter = adapter;
                WidgetEditorFragment.this.recyclerView.setAdapter(WidgetEditorFragment.this.adapter);
                WidgetEditorFragment.this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                // The drag helper only exists after this runs; until then getItemTouchHelper
                // returns null.
                WidgetEditorFragment.this.itemTouchHelper = new ItemTouchHelper(new WidgetTouchCallback(WidgetEditorFragment.this.adapter));
                WidgetEditorFragment.this.itemTouchHelper.attachToRecyclerView(WidgetEditorFragment.this.recyclerView);
                // Save is enabled only once an adapter is attached.
                WidgetEditorFragment.this.saveButton.setEnabled(true);
            }
        });
    }

    public void hideLoadingIndicator(Loader<WidgetListAdapter> loader, WidgetListAdapter data) {
        loadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<WidgetListAdapter> loader) {
        // With the adapter gone, finishEditing and the package callbacks do nothing.
        adapter = null;
        loadingProgress.setVisibility(View.VISIBLE);
    }

    public void addWidgetsForPackage(String packageName) {
        if (finished || adapter == null) {
            return;
        }
        // Every installed provider whose package matches is added as a new unbound row.
        for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(getContext()).getInstalledProviders()) {
            if (info.provider.getPackageName().equals(packageName)) {
                adapter.addWidget(new ProviderWidgetItem(-1, 0, 0, getContext(), info), true);
            }
        }
    }

    public void removeWidgetsForPackage(String packageName) {
        if (finished || adapter == null) {
            return;
        }
        // The adapter decides which rows belong to the package.
        adapter.removePackage(packageName);

    }

    public void updateWidgetsForPackage(String packageName) {
        if (finished || adapter == null) {
            return;
        }

    }

    /**
     * Builds the adapter on a worker thread and posts every UI change to the views' message
     * queues.
     */
    private static class WidgetLoader extends AsyncTaskLoader<WidgetListAdapter> {
        /**
         * Written on the worker thread and read on the UI thread by ProgressUpdater.
         */
        private int loadedCount = 0;
        private final WidgetEditorFragment fragment;
        private ProgressUpdater progressUpdater;

        @Override
        public WidgetListAdapter loadInBackground() {
            return loadWidgets();
        }

        public WidgetLoader(WidgetEditorFragment fragment) {
            super(fragment.getContext());
            this.fragment = fragment;
            this.progressUpdater = new ProgressUpdater();
            // Marks the content as changed so the first onStartLoading forces a load; later starts
            // reuse the result unless content changes again.
            onContentChanged();
        }

        @Override
        protected void onStartLoading() {
            if (takeContentChanged()) {
                forceLoad();
            }
        }

        public WidgetListAdapter loadWidgets() {
            return buildAdapter();
        }

        private WidgetListAdapter buildAdapter() {
            final List<AppWidgetProviderInfo> providerInfos = AppWidgetManager.getInstance(getContext()).getInstalledProviders();
            final ArrayList<ProviderWidgetItem> availableWidgets = new ArrayList<>();
            final List<ProviderWidgetItem> installedWidgets = fragment.getLauncherActivity().getWidgetHost().loadSavedWidgets();
            // The adapter is created empty of available rows and bound before the scan, so rows
            // appear in the list as they are added.
            final WidgetListAdapter adapter = new WidgetListAdapter(fragment, installedWidgets, availableWidgets);
            fragment.bindAdapter(adapter);
            // Each installed widget removes at most the first provider with the same component, so
            // it is not offered again as available.
            for (ProviderWidgetItem installed : installedWidgets) {
                for (int j = 0; j < providerInfos.size(); j++) {
                    if (providerInfos.get(j).provider.equals(installed.getProviderInfo().provider)) {
                        providerInfos.remove(j);
                        // stop scanning once the installed provider was removed
                        j = providerInfos.size() + 1;
                    }
                }
            }
            // For example, 20 providers with 3 matched by installed widgets gives a progress
            // maximum of 17.
            final int count = providerInfos.size();
            fragment.loadingProgress.post(new Runnable() {
                @Override
                public void run() {
                    fragment.loadingProgress.setIndeterminate(false);
                    fragment.loadingProgress.setMax(count);
                }
            });
            // Walks the providers from last to first, so removal and indexing cannot skip an
            // entry.
            for (int i = providerInfos.size() - 1; i >= 0; i--) {
                AppWidgetProviderInfo info = providerInfos.get(i);
                // If the loader was reset while scanning, the remaining providers are skipped and
                // the result is null.
                if (isReset()) {
                    return null;
                }
                // Skips providers whose category bits lack the home-screen flag.
                if ((info.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) != AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) {
                    continue;
                }
                final ProviderWidgetItem widget = new ProviderWidgetItem(-1, 0, 0, getContext(), info);
                // Each row is built here but added to the adapter on the UI thread, keeping
                // adapter changes there.
                fragment.recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addWidget(widget, false);
                    }
                });
                // Counts only home-screen providers that were added, not every provider checked.
                loadedCount++;
                // The same Runnable is posted each time and reads loadedCount when it runs, so the
                // bar shows the latest count.
                fragment.loadingProgress.post(progressUpdater);
            }
            // Returned while some posted adds may still be queued on the UI thread.
            return adapter;
        }

        private class ProgressUpdater implements Runnable {
            @Override
            public void run() {
                fragment.loadingProgress.setProgress(loadedCount);
            }

        }
    }
}
