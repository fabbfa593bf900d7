/*
 * First screen of the icon-change flow: a list of installed icon packs, with an optional reset row
 * at the top and a row for this app's own icons at the bottom. The row data is built once in
 * onCreate from IconPackLoader and the target app's current icon. onCreateView then shows the rows
 * through an IconAdapter wired to the host activity, which must implement IconPackPickListener.
 */
package com.alrivia.launcher.ui.settings.editicons;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.ui.settings.editicons.model.IconItem;
import com.alrivia.launcher.util.AppIcon;

import java.util.ArrayList;

public class IconPackPickerFragment extends Fragment {


    /**
     * A normal row reports its IconItem, while the reset row reports only that a reset was
     * requested.
     */
    public interface IconPackPickListener {
        void onIconSelected(IconItem entry);

        void onIconReset();
    }

    private ArrayList<IconItem> entries;

    private IconPackPickListener listener;
    private String packageName;
    private String iconAlias;
    private RecyclerView recyclerView;

    /**
     * The values go into the arguments Bundle so the framework can recreate the fragment with the
     * same package and alias.
     */
    public static IconPackPickerFragment newInstance(String packageName, String iconAlias) {
        IconPackPickerFragment fragment = new IconPackPickerFragment();
        Bundle args = new Bundle();
        args.putString("app_icon_pkg", packageName);
        args.putString("app_icon_aa", iconAlias);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            packageName = getArguments().getString("app_icon_pkg");
            iconAlias = getArguments().getString("app_icon_aa");
        }
        // The constructor already scans once, and loadIconEntries below scans again.
        IconPackLoader iconPackLoader = new IconPackLoader(getContext());
        AppIcon icon = null;
        try {
            // Looks up the current icon of the app named by the package and alias. If the lookup
            // throws, icon stays null and no reset row is added.
            icon = AppIcon.fromComponent(getContext().getPackageManager(), packageName, iconAlias);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        entries = new ArrayList<>();

        // Replaces the empty list created just above with the loader's list, which the two inserts
        // below then modify.
        entries = iconPackLoader.loadIconEntries();

        // Inserted at index 0 so it is the first row, showing the app's current foreground
        // drawable as its icon.
        if (icon != null)
            entries.add(0, new IconItem(true, "Reset icon to default", icon.getForeground()));
        // Added after all pack rows, so this entry always comes last.
        entries.add(entries.size(), new IconItem("iOS Icon Pack", getResources().getDrawable(R.drawable.ic_launcher), true));
    }

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container, Bundle savedInstanceState) {


        final View view = inflater.inflate(R.layout.fragment_iconpack_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.f_icon_packs_pick_recycler);
        TextView title = (TextView) view.findViewById(R.id.f_icon_packs_pick_title);
        title.setText("Pick an icon");
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives whatever listener is set at this moment and keeps that reference,
        // even after onDetach sets the field to null.
        recyclerView.setAdapter(new IconAdapter(entries, listener));

        if (entries.isEmpty())
            showNoPacksDialog();

        Log.e("Icon", "onCreateView");


        return view;
    }

    /**
     * Install opens a market search for icon packs, and if no app handles the market URI a toast
     * is shown instead. Any dismissal, whether by Install, Cancel or Back, finishes the host
     * activity, so the user leaves the icon-change flow.
     */
    private void showNoPacksDialog() {
        new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Blue)
                .setTitle("No icon packs found")
                .setMessage("Install icon pack to change custom icons?")
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://search?q=Icon pack&c=apps")));
                        } catch (ActivityNotFoundException anf) {
                            Toast.makeText(getContext(), "Play store missing!", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().finish();
                    }
                })
                .show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at once with a RuntimeException.
        if (context instanceof IconPackPickListener) {
            listener = (IconPackPickListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnIconPacksSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment holds no reference to a detached activity.
        listener = null;
    }
}
