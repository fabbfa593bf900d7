/*
 * Shows this app's own icon set in a four-column grid and reports the chosen icon by its resource
 * entry name. The host activity must implement IconSetListener, and that listener is passed to the
 * adapter when the view is built.
 */
package com.alrivia.launcher.ui.settings.editicons;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.appmanager.AppName;
import com.alrivia.launcher.appmanager.DefaultApps;

import java.util.ArrayList;
import java.util.HashMap;

public class IconSetFragment extends Fragment {

    public interface IconSetListener {
        void onResourceIconSelected(String entryName);

    }

    private IconSetListener listener;

    public static IconSetFragment newInstance() {
        return new IconSetFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // Only the map's values, the drawable ids, are shown. The AppName keys are dropped, and
        // the order follows the HashMap's iteration order, not any sorting.
        HashMap<AppName, Integer> hashMap = DefaultApps.buildIconMap(getContext());
        ArrayList<Integer> resources = new ArrayList<Integer>(hashMap.values());
        recyclerView.setAdapter(new ResourceIconAdapter(resources, listener));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement IconSetListener fails at once with a RuntimeException.
        if (context instanceof IconSetFragment.IconSetListener) {
            listener = (IconSetFragment.IconSetListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IosIconSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity; the adapter keeps the
        // reference it was given.
        listener = null;
    }

}
