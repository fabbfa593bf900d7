/*
 * Lets the user pick a replacement for one launcher icon and returns the choice to the caller as
 * an activity result. The caller passes an icon id, a package name and an alias as extras. The id
 * is echoed back in every result, while the package and alias go only to the first screen. All
 * three screens share one container. The pack list comes first, then either a chosen pack's
 * drawable grid or this app's own icon grid, and each of the three callbacks ends the activity
 * with RESULT_OK.
 */
package com.alrivia.launcher.ui.settings.editicons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.ui.settings.editicons.model.IconItem;

public class ChangeIconActivity extends android.support.v7.app.AppCompatActivity implements IconPackPickerFragment.IconPackPickListener, IconPreviewFragment.IconPreviewListener, IconSetFragment.IconSetListener {

    /**
     * -1 is the default when the launching intent has no "app_icon_id" extra, and in that case it
     * is returned unchanged in the result.
     */
    private long iconId = -1;
    private String packageName;
    private String iconAlias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so content can draw behind the status bar while the layout
        // insets stay stable.
        applyFullscreenFlags();
        setContentView(R.layout.activity_change_icon);
        if (getIntent() != null) {
            iconId = getIntent().getLongExtra("app_icon_id", -1);
            packageName = getIntent().getStringExtra("app_icon_pkg");
            iconAlias = getIntent().getStringExtra("app_icon_aa");
        }
        // Only on a fresh start, because after recreation the fragment manager restores the
        // current fragment and its back stack, and adding the picker again would place a second
        // one on top.
        if (savedInstanceState == null) {
            showIconPackPicker();
        }

    }

    protected void applyFullscreenFlags() {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void showIconPackPicker() {
        IconPackPickerFragment fragment = IconPackPickerFragment.newInstance(packageName, iconAlias);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The picker is not added to the back stack, so Back from it leaves the activity instead
        // of showing an empty container.
        transaction.replace(R.id.a_change_icon_container, fragment);
        transaction.commit();
    }

    private void showPackIconPreview(String packId) {
        IconPreviewFragment fragment = IconPreviewFragment.newInstance(packId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.a_change_icon_container, fragment);
        // Back-stacked so that Back from a pack's grid returns to the pack list.
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    private void showResourceIcons() {
        IconSetFragment fragment = IconSetFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.a_change_icon_container, fragment);
        // Also back-stacked, so Back from this app's icon grid returns to the pack list.
        transaction.addToBackStack((String) null);
        transaction.commit();
    }


    @Override
    public void onIconSelected(IconItem entry) {
        // Items with ownIconSet set open this app's own icon grid. Any other item is taken as an
        // icon pack, and its packageName names the package whose resources the preview loads.
        if(entry.ownIconSet)
            showResourceIcons();
        else
            showPackIconPreview(entry.packageName);
    }

    @Override
    public void onIconReset() {
       Log.e("ChangeIconActivity","onIconResetToDefault");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("app_icon_id", iconId);
        // A reset result carries only the id and this flag, with no provider or icon name.
        returnIntent.putExtra("icon_reset", true);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    @Override
    public void onPackIconSelected(String packid, String drawablename) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("app_icon_provider", packid);
        returnIntent.putExtra("app_icon_name", drawablename);
        returnIntent.putExtra("app_icon_id", iconId);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    @Override
    public void onResourceIconSelected(String entryName) {
        Intent returnIntent = new Intent();
        // The provider is this app's own package, so the caller resolves the entry name against
        // this app's resources, whereas onPackIconSelected passes the icon pack's package.
        returnIntent.putExtra("app_icon_provider", "com.alrivia.ios.launcher");
        returnIntent.putExtra("app_icon_name", entryName);
        returnIntent.putExtra("app_icon_id", iconId);
        setResult(RESULT_OK,returnIntent);
        finish();
    }
}
