package com.alrivia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.recycler.adapter.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HomeWallpaperShadow.class, HomeLegacyCanvasShadow.class})
public class ScratchPagesTest {
    @Test
    public void scratch() {
        TestApps.installDeviceApps(21);
        MainLauncherActivity home = TestApps.startHome().get();
        System.out.println("SCR pages " + home.pagingRecycler.getPageCount() + " items " + home.appAdapter.getItemCount());
        home.pagingRecycler.jumpToPage(1);
        TestApps.idle(500);
        String moved = ((AppData) home.appAdapter.getItems().get(20)).getPackageName();
        assertTrue(home.pagingRecycler.findViewHolderForAdapterPosition(20).itemView.performLongClick());
        View.OnDragListener grid = HomeEditingTest.gridListener(home);
        float edge = home.pagingRecycler.getWidth() - 2;
        float y = home.pagingRecycler.getHeight() / 2f;
        HomeEditingTest.drag(home.pagingRecycler, grid, DragEvent.ACTION_DRAG_STARTED, edge, y);
        HomeEditingTest.drag(home.pagingRecycler, grid, DragEvent.ACTION_DRAG_ENTERED, edge, y);
        HomeEditingTest.drag(home.pagingRecycler, grid, DragEvent.ACTION_DRAG_LOCATION, edge, y);
        TestApps.idle(600);
        HomeEditingTest.drag(home.pagingRecycler, grid, DragEvent.ACTION_DRAG_LOCATION, edge / 2, y);
        TestApps.idle(1000);
        System.out.println("SCR pages " + home.pagingRecycler.getPageCount() + " items " + home.appAdapter.getItemCount() + " cur " + home.pagingRecycler.getCurrentPage());
        HomeEditingTest.dropOn(home.pagingRecycler, grid, 40, 0.5f);
        HomeEditingTest.endDrag(home);
        RecyclerView.ViewHolder shown = home.pagingRecycler.findViewHolderForAdapterPosition(40);
        System.out.println("SCR moved at " + home.appAdapter.findPosition(moved) + " holder40 " + (shown == null ? null : ((TextView) shown.itemView.findViewById(R.id.recyclerview_item_text)).getText()));
        // back to page 0, leaving the empty last page
        assertTrue(shown.itemView.performLongClick());
        home.pagingRecycler.scrollToPage(1);
        TestApps.idle(1000);
        System.out.println("SCR after leave pages " + home.pagingRecycler.getPageCount() + " items " + home.appAdapter.getItemCount());
        for (int i = 15; i < 22; i++) {
            RecyclerView.ViewHolder h = home.pagingRecycler.findViewHolderForAdapterPosition(i);
            System.out.println("SCR " + i + " item " + home.appAdapter.getItems().get(i) + " holder " + (h == null ? null : h.getItemViewType() == R.layout.recyclerview_app ? ((TextView) h.itemView.findViewById(R.id.recyclerview_item_text)).getText() : "fill") + " y " + (h == null ? "" : h.itemView.getLeft() + "," + h.itemView.getTop()));
        }
    }
}
