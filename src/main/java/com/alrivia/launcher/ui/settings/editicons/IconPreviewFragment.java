/*
 * Second screen for a chosen icon pack: a grid of the pack's drawables, where a tap reports the
 * pack and the drawable name to the host. The package name comes from the arguments. Names are
 * read from the pack's appfilter and kept only if they resolve to drawables in that package. The
 * reading runs on the main thread in a Runnable posted from onResume, which then hides the loading
 * views and sets the adapter. The host activity must implement IconPreviewListener.
 */
package com.alrivia.launcher.ui.settings.editicons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alrivia.ios.launcher.R;

import java.util.ArrayList;

public class IconPreviewFragment extends Fragment {

    private ArrayList<String> drawableNames;
    private Resources resources;
    private String packageName;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private Group loadingGroup;

    private IconPreviewListener listener;

    /**
     * Number of columns in the grid.
     */
    private int spanCount = 4;

    public static IconPreviewFragment newInstance(String packageName) {
        IconPreviewFragment fragment = new IconPreviewFragment();
        Bundle args = new Bundle();
        args.putString("package_name", packageName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            packageName = getArguments().getString("package_name");
        }
    }

    public interface IconPreviewListener {
        void onPackIconSelected(String packid, String drawablename);
    }

    /**
     * Runs on every resume, so the names are re-read and the list rebuilt each time. The filter
     * drops names for which getIdentifier returns 0, such as an appfilter entry whose drawable is
     * absent from the pack.
     */
    private void loadDrawables() {

        IconPackLoader iconPackLoader = new IconPackLoader(getContext());
        ArrayList<String> names = iconPackLoader.loadAppFilterDrawables(packageName);
        drawableNames = new ArrayList<>();
        PackageManager pm = getContext().getPackageManager();
        try {
            resources = pm.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        for (String entry : names) {
            if (resources.getIdentifier(entry, "drawable", packageName) > 0)
                drawableNames.add(entry);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_item_preview, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));

        progressBar = (ProgressBar) view.findViewById(R.id.f_item_preview_progress);
        // MULTIPLY with white tints the indeterminate spinner drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        loadingGroup = (Group) view.findViewById(R.id.f_item_preview_loading);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("icon", "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting to the view's queue lets the loading views be drawn before the blocking read
        // runs on the main thread.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadDrawables();
                loadingGroup.setVisibility(View.GONE);
                // A new adapter is built on every resume, with the listener held at that moment.
                recyclerView.setAdapter(new IconPreviewAdapter(getContext(), drawableNames, listener, packageName));
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IconPreviewFragment.IconPreviewListener) {
            listener = (IconPreviewFragment.IconPreviewListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IosIconSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so an adapter created after this point would receive a null listener.
        listener = null;
    }
}
