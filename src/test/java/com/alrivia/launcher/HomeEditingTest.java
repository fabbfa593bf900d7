/*
 * Robolectric tests that edit the home screen by feeding hand-built DragEvents to the grid, dock
 * and folder drag listeners, in the order the system sends them. Each test then checks both the
 * adapters and the slots saved in the icon database. Grid events go through
 * pagingRecycler.forwardDragEvent, dock events go straight to footerAdapter, and an open folder's
 * events go through its own PagingRecyclerView. Hover actions such as opening a gap, a folder or a
 * new page are given time with TestApps.idle before the drop. Several tests destroy the activity
 * and start home again to show that positions and folders come back from the database.
 */
package com.alrivia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.recycler.PagingRecyclerView;
import com.alrivia.launcher.recycler.adapter.DragItem;
import com.alrivia.launcher.recycler.adapter.FolderData;
import com.alrivia.launcher.ui.view.EditBubbleView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J5: wiggle mode, drag and drop and folders, through the real adapter, DragController and database. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HomeWallpaperShadow.class, HomeLegacyCanvasShadow.class})
public class HomeEditingTest {

    /** Hands a drag event to a grid's drag listener, as the system does while a drag runs. */
    static void drag(View grid, View.OnDragListener listener, int action, float x, float y) {
        // The clip carries the label the drag code looks for. As with real drag events, only
        // ACTION_DROP carries the clip itself; the other actions carry just its description.
        ClipData clip = ClipData.newPlainText(DragItem.DragItemViewHolder.DRAGGING_CONTENT, "0");
        DragEvent event = DragEvent.obtain(action, x, y, 0, 0, 0, null, clip.getDescription(),
                action == DragEvent.ACTION_DROP ? clip : null, null, null, false);
        listener.onDrag(grid, event);
    }

    /** Hovers over the given side of the cell at position, waits for the hover action, drops there. */
    static void dropOn(RecyclerView grid, View.OnDragListener listener, int position, float side) {
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        // side is a fraction of the cell's width, so 0.1 hovers near the left edge and 0.5 over
        // the middle. For a cell at left 200 and width 100, side 0.1 gives x = 210.
        float x = cell.getLeft() + cell.getWidth() * side;
        float y = cell.getTop() + cell.getHeight() / 2f;
        drag(grid, listener, DragEvent.ACTION_DRAG_STARTED, x, y);
        drag(grid, listener, DragEvent.ACTION_DRAG_ENTERED, x, y);
        drag(grid, listener, DragEvent.ACTION_DRAG_LOCATION, x, y);
        // The pause between two LOCATION events at the same point lets the hover action fire
        // before the drop.
        TestApps.idle(700);
        drag(grid, listener, DragEvent.ACTION_DRAG_LOCATION, x, y);
        drag(grid, listener, DragEvent.ACTION_DROP, x, y);
    }

    static void endDrag(MainLauncherActivity home) {
        // Both the grid and the dock are told the drag ended, as the system tells every listener
        // that took part, and the idle then lets pending work finish.
        drag(home.pagingRecycler, gridListener(home), DragEvent.ACTION_DRAG_ENDED, 0, 0);
        drag(home.footerRecycler, home.footerAdapter, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        TestApps.idle(500);
    }

    // Wraps forwardDragEvent so that the grid can be passed where a drag listener is expected.
    static View.OnDragListener gridListener(final MainLauncherActivity home) {
        return new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return home.pagingRecycler.forwardDragEvent(v, event);
            }
        };
    }

    static String packageAt(MainLauncherActivity home, int position) {
        // The cast is unchecked, so the position must hold an app, not a folder or a fill cell.
        return ((AppData) home.appAdapter.getItems().get(position)).getPackageName();
    }

    static int appCount(MainLauncherActivity home) {
        int count = 0;
        for (DragItem item : home.appAdapter.getItems()) {
            // Fill items are the empty cells that make up the rest of a page, so they are not
            // counted as apps.
            if (!item.isFillItem()) count++;
        }
        return count;
    }

    // Returns the key an app is saved under, which the tests compare with adapter positions, or -1
    // when the package is not among the saved items.
    static int slotOf(SparseArray<DragItem> saved, String pkg) {
        for (int i = 0; i < saved.size(); i++) {
            if (saved.valueAt(i) instanceof AppData && ((AppData) saved.valueAt(i)).getPackageName().equals(pkg)) {
                return saved.keyAt(i);
            }
        }
        return -1;
    }

    @Test
    public void wiggleDragAcrossGridAndDockIsSavedAndEndsWithBack() {
        TestApps.installDeviceApps(6);
        ActivityController<MainLauncherActivity> controller = TestApps.startHome();
        MainLauncherActivity home = controller.get();
        String moved = TestApps.appPackage(0);
        int from = home.appAdapter.findPosition(moved);
        int apps = appCount(home);

        // a long press starts wiggle mode, with the uninstall x on the icons, and a drag
        View pressed = home.pagingRecycler.findViewHolderForAdapterPosition(from).itemView;
        // performLongClick returns true when the long click was handled; here it also starts
        // wiggle mode and a drag.
        assertTrue(pressed.performLongClick());
        assertTrue(home.dragController.isDragging());
        assertTrue(home.dragController.dragState.isActive());
        View other = home.pagingRecycler.findViewHolderForAdapterPosition(
                home.appAdapter.findPosition(TestApps.appPackage(3))).itemView;
        assertEquals(View.VISIBLE, other.findViewById(R.id.recyclerview_item_uninstall).getVisibility());

        // over the left part of the icon at from + 5 (not in the first column) the gap opens
        // before it; the drop lands there
        int target = from + 5;
        dropOn(home.pagingRecycler, gridListener(home), target, 0.1f);
        endDrag(home);
        assertFalse(home.dragController.dragState.isActive());
        // The app left a place before the target, so every cell after it moved back by one. A drop
        // before position from + 5 therefore lands at from + 4.
        assertEquals(target - 1, home.appAdapter.findPosition(moved));
        // The grid's saved slots, read with container -1, must match the adapter position.
        assertEquals(target - 1, slotOf(home.appManager.getDatabase().loadContainerItems(-1L, 0), moved));

        // mail goes from the dock to the grid
        RecyclerView.ViewHolder mail = home.footerRecycler.findViewHolderForAdapterPosition(3);
        assertTrue(mail.itemView.performLongClick());
        // apps + 2 is an empty cell past the last app; with 5 apps that is position 7.
        dropOn(home.pagingRecycler, gridListener(home), apps + 2, 0.5f);
        endDrag(home);
        // an empty cell puts it after the last app of the page
        assertEquals(apps, home.appAdapter.findPosition(TestApps.MAIL));
        assertEquals(-1, home.footerAdapter.findPosition(TestApps.MAIL));

        // and the moved app from the grid into the dock's free place
        pressed = home.pagingRecycler.findViewHolderForAdapterPosition(target - 1).itemView;
        assertTrue(pressed.performLongClick());
        // The drop goes to dock position 3, the place mail left.
        dropOn(home.footerRecycler, home.footerAdapter, 3, 0.5f);
        endDrag(home);
        assertEquals(3, home.footerAdapter.findPosition(moved));
        assertEquals(-1, home.appAdapter.findPosition(moved));
        // the grid closes the place it left
        assertEquals(apps - 1, home.appAdapter.findPosition(TestApps.MAIL));
        // The dock's saved slots are read with container -2.
        assertEquals(3, slotOf(home.appManager.getDatabase().loadContainerItems(-2L, 0), moved));
        assertEquals(apps - 1, slotOf(home.appManager.getDatabase().loadContainerItems(-1L, 0), TestApps.MAIL));

        // in wiggle mode the x asks to uninstall, a tap shows the edit bubble; Back ends wiggle
        assertTrue(home.dragController.isDragging());
        View app = home.pagingRecycler.findViewHolderForAdapterPosition(0).itemView;
        // The uninstall x starts ACTION_DELETE for the package and leaves wiggle mode on. The tap
        // on the icon itself then ends wiggle and adds the edit bubble as the top child of the
        // decor view.
        app.findViewById(R.id.recyclerview_item_uninstall).performClick();
        Intent delete = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + packageAt(home, 0), delete.getDataString());
        app.performClick();
        assertFalse(home.dragController.isDragging());
        ViewGroup root = (ViewGroup) home.getWindow().getDecorView();
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof EditBubbleView);
        // After the bubble is clicked, wiggle is started again directly, so that Back can be
        // checked on its own.
        root.getChildAt(root.getChildCount() - 1).performClick();
        home.dragController.startWiggle();
        home.onBackPressed();
        assertFalse(home.dragController.isDragging());

        // the new places survive a restart
        controller.pause().stop().destroy();
        MainLauncherActivity second = TestApps.startHome().get();
        assertEquals(3, second.footerAdapter.findPosition(moved));
        assertEquals(apps - 1, second.appAdapter.findPosition(TestApps.MAIL));
        assertNotNull(second.appAdapter.getItems().get(0));
    }

    @Test
    public void draggingToTheEdgeAddsAPageAndLeavingItEmptyRemovesIt() {
        TestApps.installDeviceApps(6);
        MainLauncherActivity home = TestApps.startHome().get();
        String moved = TestApps.appPackage(2);
        assertEquals(1, home.pagingRecycler.getPageCount());

        dragToANewPage(home, home.appAdapter.findPosition(moved));
        View.OnDragListener grid = gridListener(home);
        // an empty page was added after the first and the grid moved to it
        assertEquals(2, home.pagingRecycler.getPageCount());
        assertEquals(1, home.pagingRecycler.getCurrentPage());
        assertEquals(3, home.pageIndicator.getCount());

        // Position 20 is the first cell of the second page, because each page is 20 cells, as the
        // inserted range in the next test shows.
        dropOn(home.pagingRecycler, grid, 20, 0.5f);
        endDrag(home);
        assertEquals(20, home.appAdapter.findPosition(moved));
        RecyclerView.ViewHolder shown = home.pagingRecycler.findViewHolderForAdapterPosition(20);
        assertEquals("App 02", ((android.widget.TextView) shown.itemView.findViewById(R.id.recyclerview_item_text)).getText().toString());
        assertEquals(20, slotOf(home.appManager.getDatabase().loadContainerItems(-1L, 0), moved));

        // the app goes back to the first page; leaving the now empty last page removes it
        assertTrue(shown.itemView.performLongClick());
        home.pagingRecycler.scrollToPage(0);
        TestApps.idle(1000);
        assertEquals(1, home.pagingRecycler.getPageCount());
        int last = appCount(home);
        // last + 1 is an empty cell, so the app lands at last, right after the other apps, and the
        // adapter is back to one page of 20 cells.
        dropOn(home.pagingRecycler, grid, last + 1, 0.5f);
        endDrag(home);
        assertEquals(20, home.appAdapter.getItemCount());
        assertEquals(last, home.appAdapter.findPosition(moved));
        RecyclerView.ViewHolder back = home.pagingRecycler.findViewHolderForAdapterPosition(last);
        assertEquals("App 02", ((android.widget.TextView) back.itemView.findViewById(R.id.recyclerview_item_text)).getText().toString());
        assertEquals(last, slotOf(home.appManager.getDatabase().loadContainerItems(-1L, 0), moved));
    }

    /** Records the ranges the adapter reports as inserted and removed, as "start+count". */
    static List<String> watchRanges(RecyclerView.Adapter<?> adapter) {
        final List<String> ranges = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                ranges.add("inserted " + positionStart + "+" + itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                ranges.add("removed " + positionStart + "+" + itemCount);
            }
        });
        return ranges;
    }

    /** Long-presses the app at from and drags it to the right edge until a page is added. */
    static void dragToANewPage(MainLauncherActivity home, int from) {
        assertTrue(home.pagingRecycler.findViewHolderForAdapterPosition(from).itemView.performLongClick());
        View.OnDragListener grid = gridListener(home);
        // The drag hovers two pixels inside the right edge, waits 600 ms, then moves to the middle
        // of the grid and waits again for the new page.
        float edge = home.pagingRecycler.getWidth() - 2;
        float y = home.pagingRecycler.getHeight() / 2f;
        drag(home.pagingRecycler, grid, DragEvent.ACTION_DRAG_STARTED, edge, y);
        drag(home.pagingRecycler, grid, DragEvent.ACTION_DRAG_ENTERED, edge, y);
        drag(home.pagingRecycler, grid, DragEvent.ACTION_DRAG_LOCATION, edge, y);
        TestApps.idle(600);
        drag(home.pagingRecycler, grid, DragEvent.ACTION_DRAG_LOCATION, edge / 2, y);
        TestApps.idle(1000);
    }

    @Test
    public void anAddedPageAndARemovedPageAreReportedAsTheLastTwentyCells() {
        TestApps.installDeviceApps(6);
        MainLauncherActivity home = TestApps.startHome().get();
        List<String> ranges = watchRanges(home.appAdapter);

        dragToANewPage(home, 0);
        assertEquals(2, home.pagingRecycler.getPageCount());
        // The added second page shows up as 20 cells inserted at 20.
        assertEquals(Arrays.asList("inserted 20+20"), ranges);

        // back on the first page the added page is empty and goes
        home.pagingRecycler.scrollToPage(0);
        TestApps.idle(1000);
        assertEquals(1, home.pagingRecycler.getPageCount());
        // The removal is reported as the same range, and no other insert or removal happened.
        assertEquals(Arrays.asList("inserted 20+20", "removed 20+20"), ranges);
        endDrag(home);
    }

    @Test
    public void anAppMovedOffTheFirstPageStaysOnTheSecondAfterARestart() {
        TestApps.installDeviceApps(0);
        ActivityController<MainLauncherActivity> controller = TestApps.startHome();
        MainLauncherActivity home = controller.get();
        // the dock takes the device apps; the grid holds one app
        assertEquals(1, appCount(home));
        String moved = packageAt(home, 0);

        // it goes to an added second page, so the first is left empty
        dragToANewPage(home, 0);
        dropOn(home.pagingRecycler, gridListener(home), 20, 0.5f);
        endDrag(home);
        // Slot 20 is saved even though the first page is left empty, and after the restart two
        // pages are rebuilt from it.
        assertEquals(20, slotOf(home.appManager.getDatabase().loadContainerItems(-1L, 0), moved));

        controller.pause().stop().destroy();
        home = TestApps.startHome().get();
        assertEquals(2, home.pagingRecycler.getPageCount());
        assertEquals(20, home.appAdapter.findPosition(moved));
    }

    // Same wrapping as gridListener, for a folder's own recycler.
    static View.OnDragListener folderListener(final PagingRecyclerView folder) {
        return new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return folder.forwardDragEvent(v, event);
            }
        };
    }

    @Test
    public void droppingOnAnIconMakesAFolderThatOpensRenamesAndDissolvesWhenDraggedOut() {
        TestApps.installDeviceApps(6);
        ActivityController<MainLauncherActivity> controller = TestApps.startHome();
        MainLauncherActivity home = controller.get();
        String first = packageAt(home, 0);
        String second = packageAt(home, 1);

        // drop app 0 on the centre of app 1: a folder opens, the app is dropped inside
        assertTrue(home.pagingRecycler.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        View.OnDragListener grid = gridListener(home);
        View cell = home.pagingRecycler.findViewHolderForAdapterPosition(1).itemView;
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        // Hovering over the centre of another icon, rather than one of its sides, opens a folder
        // after the pause instead of a gap.
        drag(home.pagingRecycler, grid, DragEvent.ACTION_DRAG_STARTED, x, y);
        drag(home.pagingRecycler, grid, DragEvent.ACTION_DRAG_ENTERED, x, y);
        drag(home.pagingRecycler, grid, DragEvent.ACTION_DRAG_LOCATION, x, y);
        TestApps.idle(700);
        assertTrue(home.dragOverlay.isFolderOpen());
        PagingRecyclerView folder = (PagingRecyclerView) home.findViewById(R.id.folderRecyclerView);
        View.OnDragListener inFolder = folderListener(folder);
        // The drag leaves the grid and goes on inside the folder, where the app is dropped on the
        // folder's second cell.
        drag(home.pagingRecycler, grid, DragEvent.ACTION_DRAG_EXITED, x, y);
        dropOn(folder, inFolder, 1, 0.5f);
        drag(folder, inFolder, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        endDrag(home);
        TestApps.idle(500);

        EditText title = (EditText) home.findViewById(R.id.folderTitle);
        // A new folder gets a default title starting with "Folder "; the edited text is still
        // there after Back closes the folder and after a restart.
        assertTrue(title.getText().toString().startsWith("Folder "));
        title.setText("Games");
        home.onBackPressed();
        TestApps.idle(500);
        assertFalse(home.dragOverlay.isFolderOpen());
        home.dragController.stopWiggle();

        // the grid tile is the folder with both apps; it is in the database after a restart
        int tile = findFolder(home);
        FolderData folderData = (FolderData) home.appAdapter.getItems().get(tile);
        assertEquals("Games", folderData.getTitle());
        // The stored folder is read back by the tile's item id and holds both apps.
        FolderData.StaticFolderData stored = home.appManager.getDatabase().loadFolder(folderData.getItemId());
        assertEquals("Games", stored.getTitle());
        assertEquals(2, stored.getChildCount());
        controller.pause().stop().destroy();
        controller = TestApps.startHome();
        home = controller.get();
        assertEquals(tile, findFolder(home));
        assertEquals("Games", ((FolderData) home.appAdapter.getItems().get(tile)).getTitle());
        // Both apps now live only in the folder, so neither is a grid item.
        assertEquals(-1, home.appAdapter.findPosition(first));
        assertEquals(-1, home.appAdapter.findPosition(second));

        // a tap opens the folder with its title
        home.pagingRecycler.findViewHolderForAdapterPosition(tile).itemView.performClick();
        TestApps.idle(500);
        assertTrue(home.dragOverlay.isFolderOpen());
        title = (EditText) home.findViewById(R.id.folderTitle);
        assertEquals("Games", title.getText().toString());

        // dragging an app out closes the folder; the folder left with one app is removed
        folder = (PagingRecyclerView) home.findViewById(R.id.folderRecyclerView);
        inFolder = folderListener(folder);
        assertTrue(folder.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        // The drag starts in both the folder and the grid, then enters and leaves the folder, and
        // the 1200 ms wait lets leaving close it.
        drag(folder, inFolder, DragEvent.ACTION_DRAG_STARTED, 1, 1);
        drag(home.pagingRecycler, gridListener(home), DragEvent.ACTION_DRAG_STARTED, 1, 1);
        drag(folder, inFolder, DragEvent.ACTION_DRAG_ENTERED, 1, 1);
        drag(folder, inFolder, DragEvent.ACTION_DRAG_EXITED, 1, 1);
        TestApps.idle(1200);
        assertFalse(home.dragOverlay.isFolderOpen());
        // The app is dropped on grid cell 10; the folder is left with one app and is removed, so
        // both apps end up as grid items.
        dropOn(home.pagingRecycler, gridListener(home), 10, 0.5f);
        drag(folder, inFolder, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        endDrag(home);
        home.dragController.stopWiggle();

        assertEquals(-1, findFolder(home));
        assertTrue(home.appAdapter.findPosition(first) >= 0);
        assertTrue(home.appAdapter.findPosition(second) >= 0);
        SparseArray<DragItem> saved = home.appManager.getDatabase().loadContainerItems(-1L, 0);
        assertTrue(slotOf(saved, first) >= 0);
        assertTrue(slotOf(saved, second) >= 0);
        // No folder remains among the saved grid items either.
        for (int i = 0; i < saved.size(); i++) {
            assertFalse(saved.valueAt(i) instanceof FolderData);
        }
    }

    // Index of the first folder tile in the adapter, or -1 when there is none.
    static int findFolder(MainLauncherActivity home) {
        for (int i = 0; i < home.appAdapter.getItemCount(); i++) {
            if (home.appAdapter.getItems().get(i) instanceof FolderData) return i;
        }
        return -1;
    }
}
