/*
 * Grid adapter that lets items be rearranged and dropped by drag and drop. It is its own DragHost
 * unless the first constructor supplies one. A long click swaps the dragged item for an EmptyData
 * placeholder and starts the platform drag. Drag moves go to DragOverHelper, which finds the
 * holder under the point and, through AutoScroller callbacks, shifts the empty space left or right
 * or opens a folder. Two FolderSlot fields hold the shared state: pendingTarget is the empty space
 * the item will land in, and currentTarget is the slot being hovered. Drops and returns both end
 * in placeItem, and onDragEnd moves any leftover space to the end of its page and saves the
 * container.
 */
package com.alrivia.launcher.recycler.adapter;

import android.content.ClipData;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.View;
import android.widget.Toast;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.appmanager.AppManager;
import com.alrivia.launcher.gesture.AutoScroller;
import com.alrivia.launcher.recycler.DragController;
import com.alrivia.launcher.recycler.RecyclerGridParams;
import com.alrivia.launcher.ui.view.FolderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Icon adapter whose items can be rearranged by drag and drop.
 */
public class IconAdapterDrag extends AppGridAdapter
        implements View.OnDragListener, DragController.DragState.DragHost {
    /**
     * Slot under the drag point; setHoverTarget replaces it and clearDragOver and resetDragState
     * clear it.
     */
    private FolderSlot currentTarget;
    /**
     * Empty space held for the dragged item. moveSpaceTo moves it, placeItem fills it and sets it
     * to null, and abandonLastSpace moves it to the end of its page.
     */
    private FolderSlot pendingTarget;
    // drop points by adapter position, used to animate an item into place once its holder attaches
    private SparseArray<PointF> dragPoints = new SparseArray<>();
    private final DragOverHelper dragOverHelper = new DragOverHelper();
    /**
     * Host passed to the shared drag state in begin, onDragEvent and setReturnHost.
     */
    private DragController.DragState.DragHost dragHost = this;
    /**
     * Only the second constructor sets this; it is pushed into each holder before every bind.
     */
    private boolean labelsHidden;

    public IconAdapterDrag(Context context, RecyclerGridParams params
            , int pageMode, DragController.DragState.DragHost dragHost) {
        super(context, params, pageMode);
        this.dragHost = dragHost;
    }

    public IconAdapterDrag(Context context, RecyclerGridParams params,
                           int pageMode, boolean labelsHidden) {
        super(context, params, pageMode);
        this.labelsHidden = labelsHidden;
    }

    /**
     * After a rebind, a target slot at the same adapter position is rebuilt around the newly
     * attached holder, so later highlight and getHolder calls reach a live view. If a drop point
     * was recorded for this position, the view is offset so that its centre sits on that point and
     * then animates back to zero. Example: a drop x of 300 with left 200 and width 100 gives
     * translationX 300 - 200 - 50 = 50. Fill holders discard the point. The offset is posted so
     * that it reads the view's laid-out bounds.
     */
    @Override
    public void onHolderAttached(DragItem.DragItemViewHolder holder) {
        super.onHolderAttached(holder);
        if (currentTarget != null && holder.getAdapterPosition() == currentTarget.getPosition()) {
            setHoverTarget(holder);
            currentTarget = new FolderSlot(holder);
            if (holder.isFillViewHolder()) {
                pendingTarget = currentTarget;
            }
        }
        int position = holder.getAdapterPosition();
        if (dragPoints.indexOfKey(position) > -1) {
            if (holder.isFillViewHolder()) {
                dragPoints.remove(position);
            } else {
                final PointF origin = dragPoints.get(position);
                dragPoints.remove(position);
                final View view = holder.itemView;
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setTranslationX(origin.x - view.getLeft() - view.getWidth() / 2);
                        view.setTranslationY(origin.y - view.getTop() - view.getHeight() / 2);
                        view.animate()
                                .translationX(0)
                                .translationY(0)
                                .setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());
                    }
                });
            }

        }
    }

    @Override
    public void recycleHolder(DragItem.DragItemViewHolder holder) {
        // Detaches the hovered slot from a holder about to be reused, so its highlight and slot
        // link do not carry over to other data.
        if (currentTarget != null) {
            if (currentTarget.matchesHolder(holder)) {
                holder.clearDropHighlight();
                currentTarget.clearHolder();
            }
        }
        holder.itemView.removeCallbacks(null);
        // Clears any drop offset and running animation so that a recycled view starts in place.
        holder.itemView.setTranslationX(0);
        holder.itemView.setTranslationY(0);
        holder.itemView.animate().cancel();
        super.recycleHolder(holder);
    }

    @Override
    public void attach(AppManager appManager, DragController dragController, FolderView folderView) {
        super.attach(appManager, dragController, folderView);
        // With a folder view, the three-way calculator is used, which adds the middle zone that
        // opens folders.
        if (folderView != null) {
            dragOverHelper.sideCalculator = new ThirdSideCalculator();
        }
    }

    @Override
    void handleLongClick(DragItem.DragItemViewHolder clickedHolder, int... positions) {
        // The base long-click handling runs only when no drag is already in progress; the drag
        // setup below runs either way.
        if (!dragHandler.isDragging()) {
            super.handleLongClick(clickedHolder, positions);
        }
        int clickedPosition = clickedHolder.getLayoutPosition();
        // Fill cells are never dragged.
        if (clickedHolder.isFillViewHolder()) {
            return;
        }
        DragItem draggedItem = items.get(clickedPosition);
        EmptyData emptyData = new EmptyData(draggedItem.getItemId());
        // The platform drag must start before anything else changes; on failure the list and
        // database are left untouched.
        if (clickedHolder.beginDrag(draggedItem) == null) {
            Log.w("IconAdapterDrag", "onLongClickViewHolder (" + name + "): Failed to start a drag!!");
            return;
        }
        dragHandler.dragState.begin(dragHost, draggedItem);
        // An EmptyData with the same id takes the item's place, and both targets point at this
        // cell, so the space the item leaves becomes the pending space.
        items.set(clickedPosition, emptyData);
        notifyItemChanged(clickedPosition);
        currentTarget = new FolderSlot(clickedHolder);
        pendingTarget = currentTarget;
        appManager.getDatabase().moveToUnassigned(draggedItem.getItemId());
        // Dragging a folder while folders are managed switches to the two-way calculator, so
        // hovering never reaches the middle zone that opens a folder.
        if (folderManager != null && (draggedItem.getItemType() == R.layout.recyclerview_folder)) {
            dragOverHelper.sideCalculator = new HalfSideCalculator();
        }
    }

    @Override
    public void bindHolderPartial(DragItem.DragItemViewHolder holder, int position, List<Object> payloads) {
        // Set before the super call so that bindData sees the current flag.
        holder.setLabelHidden(labelsHidden);
        super.bindHolderPartial(holder, position, payloads);
    }

    @Override
    public void bindHolder(DragItem.DragItemViewHolder holder, int position) {
        holder.setLabelHidden(labelsHidden);
        super.bindHolder(holder, position);
    }

    @Override
    public boolean canAcceptFolder(long folderId, String foldername, List<DragItem> items) {
        // Returns true whatever the super call decides.
        super.canAcceptFolder(folderId, foldername, items);
        return true;
    }

    @Override
    public PointF getFolderAnchor(long id) {
        if (folderManager != null) {
            // With folders managed, registers this host as the drag's return host before the
            // anchor is returned.
            dragHandler.dragState.setReturnHost(dragHost);
        }
        return super.getFolderAnchor(id);
    }

    @Override
    public void onFolderDismissed(long folderId, String folderName, List<DragItem> items, ClipData data) {
        // Hovering returns to the slot of the folder that was open.
        if (openFolder != null) {
            currentTarget = openFolder;
        }
        if (items != null) {
            super.onFolderDismissed(folderId, folderName, items, data);
        }
        // With no drag running, nothing will claim the pending space, so it is moved to the end of
        // its page.
        if (!dragHandler.dragState.isActive()) {
            // abandon the floating 'empty' space we've added
            abandonLastSpace();
        }
    }

    private void cancelPendingDrag() {
        // The space has to be moved first, because resetDragState sets pendingTarget to null and
        // abandonLastSpace reads it.
        abandonLastSpace();
        resetDragState();
    }

    /**
     * Chooses the drop index. If the pending space and the hovered slot are on the same page, the
     * item goes into the pending space: for example, with the space at 5 and the hover at 8 on the
     * same page, it lands at 5. Otherwise the space is moved to layout.pageEndOf of the hovered
     * index. The drop point is only recorded when placement succeeds and the point is not (0,0);
     * onDrop passes (0,0) when there is no event.
     */
    private boolean internalOnDragEvent(DragItem dropItem, final float x, final float y) {
        if (folderManager != null && folderManager.isFolderOpen()) {
            // if the folder is open - don't allow ANYTHING to be done here
            return false;
        }
        int fromIndex = -1;
        int toIndex = -1;
        if (pendingTarget != null) {
            fromIndex = pendingTarget.getPosition();
        }
        if (currentTarget == null) {
            dragOverHelper.updateFromPoint(x, y); // try to resolve the target from the drop point
        }
        if (currentTarget != null) {
            toIndex = currentTarget.getPosition();
        } else if (items.size() <= layout.getCellCount()) {
            // if we have room to settle on position 0 - add room for it
            toIndex = 0;
        }
        if (fromIndex < 0 && toIndex < 0) return false; // nowhere to put it
        else if (fromIndex >= 0 && (toIndex <= -1 || layout.isSamePage(fromIndex, toIndex))) {
            // we have room where we were dragged from, and we can stick it on the same page...
            toIndex = fromIndex;
        } else {
            // we either have no room in the first place, or we have settled on a new page...
            toIndex = layout.pageEndOf(toIndex);
            moveSpaceToPageEnd(toIndex);
        }
        toIndex = placeItem(dropItem, toIndex);
        if (toIndex > -1 && (x != 0 || y != 0)) {
            dragPoints.put(toIndex, new PointF(x, y));
        }
        return toIndex > -1;
    }

    private int placeItem(DragItem dropItem, int toIndex) {
        // Returns the final index or -1. If the wanted cell is not a fill cell, the search starts
        // from the first empty slot at or after that index; if it is a fill cell,
        // findSlotAfterLastItem picks the cell.
        if (dropItem == null || toIndex < 0 || toIndex >= items.size()) {
            return -1;
        }
        if (!items.get(toIndex).isFillItem()) {
            // not just where we wanted it, but we can place ourself in the first free space
            toIndex = findFirstEmptySlot(toIndex, true);
        } else {
            // we'll put ourselves right where we wanted to...
            toIndex = findSlotAfterLastItem(toIndex);
        }
        if (toIndex < 0) {
            return toIndex; // cancel the event
        }
        if (dropItem.getItemType() == R.layout.recyclerview_folder) {
            if (folderManager == null) {
                return -1; // if we're dropping a folder without a folder manager.. fail
            }
        }
        // check if we still actually have the app
        if (!appManager.getDatabase().isDraggable(dropItem)) {
            Toast.makeText(getContext(), "App was uninstalled during drag event.", Toast.LENGTH_SHORT).show();
            pendingTarget = null;
            return -1;
        }
        // Once filled, the space is no longer pending.
        items.set(toIndex, dropItem);
        notifyItemChanged(toIndex);
        pendingTarget = null;
        return toIndex;
    }

    /**
     * Puts the item back after a drag that this adapter did not complete as a drop. It prefers the
     * pending space, then the hovered slot, then the end of the current page. When no space is
     * held, one is moved to the page end of that position first. If placement fails and there is
     * an event, it falls back to the normal drop path at the event's coordinates.
     */
    private boolean internalOnCancelDragEvent(DragItem childItem, DragEvent event) {
        if (folderManager != null && folderManager.isFolderOpen()) {
            // if the folder is open - don't allow ANYTHING to be done here
            return false;
        }
        int pos = -1;
        if (pendingTarget != null) {
            pos = pendingTarget.getPosition();
        } else if (currentTarget != null) {
            pos = currentTarget.getPosition();
        } else {
            pos = layout.pageEndIndex(getCurrentPage());
        }
        if (pendingTarget == null) {
            moveSpaceToPageEnd(pos);
        }
        pos = placeItem(childItem, pos);
        if (pos > -1) {
            Log.d("IconAdapterDrag", "internalOnCancelDragEvent (" + name + "): restored drag in " + folderId);
            return true;
        } else if (event != null) {
            // let's try a different space
            return internalOnDragEvent(childItem, event.getX(), event.getY());
        }

        return false;
    }

    private void moveSpaceToPageEnd(int toIndex) {
        int endIndex = layout.pageEndOf(toIndex);
        moveSpaceTo(endIndex);
    }

    private void setHoverTarget(DragItem.DragItemViewHolder holder) {
        if (holder == null) {
            Log.e("IconAdapterDrag", "onDragEnteredViewHolder (" + name + "): Missing viewholder on drag!");
            return;
        }
        if (currentTarget != null) {
            if (currentTarget.matchesHolder(holder)) {
                return; // do nothing
            } else if (currentTarget.hasHolder()) {
                // leaving the previous holder
                currentTarget.getHolder().clearDropHighlight();
            }
        }
        if (pendingTarget == null && holder.isFillViewHolder()) {
            pendingTarget = new FolderSlot(holder);
        }
        currentTarget = new FolderSlot(holder);
        holder.clearHighlight();
    }

    /**
     * Returns true when the space was moved. The space is the pending one, or else the first empty
     * slot found from toIndex. A negative toIndex, or a space already at toIndex, returns false.
     * When no space was found or it lies on another page, any old pending space is first moved to
     * the end of its own page, and a free cell is then looked up on the target page. If none
     * exists and canAddPageStart allows it, index getItemCount() minus getCellCount() is used: 45
     * items and 20 cells give 25.
     */
    private boolean moveSpaceTo(int toIndex) {
        int fromIndex = -1;
        if (pendingTarget != null) {
            fromIndex = pendingTarget.getPosition();
        } else {
            fromIndex = findFirstEmptySlot(toIndex, true);
        }
        if (toIndex < 0 || fromIndex == toIndex) {
            if (toIndex < 0) {
                Log.w("IconAdapterDrag", "moveItem (" + name + "): Failed to move item: one of the positions is invalid: old:" + fromIndex + " new:" + toIndex);
            }
            return false;
        } else if (fromIndex < 0 || !layout.isSamePage(fromIndex, toIndex)) {
            // no free space on this page yet - find or add one
            if (pendingTarget != null && pendingTarget.getPosition() != toIndex) {
                abandonLastSpace(); // if we're moving from one space to another - abandon any old space we still own
            }
            fromIndex = findFirstEmptySlot(toIndex, false); // find a free space on this page - or fail
            if (fromIndex < 0) {
                if (canAddPageStart()) {
                    fromIndex = getItemCount() - layout.getCellCount(); // add an empty space
                } else {
                    pendingTarget = null;
                    return false; // no other pages to run to...
                }
            }
            pendingTarget = new FolderSlot(fromIndex);
        }
        // move the item
        moveItem(fromIndex, toIndex);
        // The moved space takes away the highlight; a space found without a pending slot becomes
        // pending at its new index.
        if (pendingTarget != null) {
            if (pendingTarget.hasHolder()) {
                pendingTarget.getHolder().clearDropHighlight();
            }
        } else {
            pendingTarget = new FolderSlot(toIndex);
        }
        return true;
    }

    public void clearDragOver() {
        // currentTarget is only cleared here when it has a holder; the helper reset also stops the
        // auto-scroller.
        if (currentTarget != null && currentTarget.hasHolder()) {
            currentTarget.getHolder().clearDropHighlight();
            currentTarget = null;
        }
        dragOverHelper.reset();
    }

    private void resetDragState() {
        clearDragOver();
        currentTarget = null;
        pendingTarget = null;
        if (folderManager != null) {
            dragOverHelper.sideCalculator = new ThirdSideCalculator();
        }
        // Saves the container only when it has items and folderId is above -3.
        if (getItemCount() > 0 && folderId > -3L) {
            appManager.getDatabase().saveContainer(folderId, items, null);
        }
    }

    /**
     * Moves the pending empty space to the end of its page.
     */
    private void abandonLastSpace() {
        // Positions outside 0 to getItemCount() - 1 are ignored.
        if (pendingTarget == null || pendingTarget.getPosition() < 0 || pendingTarget.getPosition() >= getItemCount())
            return; // nothing to be done here
        int toIndex = layout.pageEndOf(pendingTarget.getPosition());
        if (toIndex < getItemCount()) {
            moveItem(pendingTarget.getPosition(), toIndex);
        } else {
            Log.e("IconAdapterDrag", "abandonLastSpace: cannot move last space? " + toIndex + " >= " + getItemCount());
        }
    }
    @Override
    ArrayList<FolderSlot> collectActiveSlots(ArrayList<FolderSlot> target) {
        // Adds up to three slots, in this order, before the base adapter adds its own.
        if (pendingTarget != null) target.add(pendingTarget);
        if (currentTarget != null) target.add(currentTarget);
        if (dragOverHelper.target != null) target.add(dragOverHelper.target);
        return super.collectActiveSlots(target);
    }
    @Override
    public boolean onDrag(View view, DragEvent event) {
        // Every platform drag event goes to the shared drag state together with dragHost.
        return dragHandler.dragState.onDragEvent(dragHost, event);
    }
    @Override
    public void onDragEnter() {
    }
    @Override
    public void onDragMove(float x, float y) {
        dragOverHelper.updateFromPoint(x, y);
    }
    @Override
    public void onDragExit() {
        clearDragOver();
    }
    @Override
    public boolean onDrop(DragItem item, final DragEvent dropEvent) {
        Log.d("IconAdapterDrag", "onDropDragEventItem: " + this + " got the item dropped!");
        // A missing event gives (0,0), which internalOnDragEvent treats as having no drop point to
        // animate from.
        return internalOnDragEvent(item
                , (dropEvent == null) ? 0.0f : dropEvent.getX()
                , (dropEvent == null) ? 0.0f : dropEvent.getY());
    }
    @Override
    public boolean acceptDrop(DragItem item, DragEvent event) {
        if (this.items == null) return false;
        return internalOnCancelDragEvent(item, event);
    }
    @Override
    public void acceptReturnHost(DragController.DragState.DragHost dragHost) {
    }
    @Override
    public void onDragEnd() {
        cancelPendingDrag();
    }
    @Override
    public String toString() {
        return IconAdapterDrag.class.getSimpleName() + " (" + name + ")";
    }
    /**
     * The edges count as inside, unlike Rect.contains, which excludes the right and bottom edges.
     */
    static boolean containsPoint(Rect rect, PointF point) {
        return rect.left <= point.x && rect.right >= point.x
                && rect.top <= point.y && rect.bottom >= point.y;
    }
    /**
     * Tracks the holder a drag is over and, through the AutoScroller, acts on the side
     * of that holder the drag point is on.
     */
    private class DragOverHelper implements AutoScroller.AutoScrollCallback {
        private PointF point = new PointF();
        /**
         * Holder under the last point, kept separately from currentTarget; a change of holder
         * stops the scroller.
         */
        private FolderSlot target;
        private final AutoScroller autoScroller = new AutoScroller(this);
        /**
         * Replaced by attach, handleLongClick and resetDragState as folder handling changes.
         */
        private DropSideCalculator sideCalculator = new HalfSideCalculator();

        boolean updateFromPoint(float x, float y) {
            point.set(x, y);
            // The first holder whose hit rect contains the point wins. If no holder contains it,
            // hovering is cleared, which also resets this helper.
            for (DragItem.DragItemViewHolder holder : holders) {
                if (checkTarget(holder, point)) {
                    if (currentTarget == null || !currentTarget.matchesHolder(holder)) {
                        setHoverTarget(holder);
                    }
                    return true;
                }
            }
            clearDragOver();
            return false;
        }

        /**
         * Every hit sets the scroller's direction to the side under the point. Example with the
         * three-way calculator and a rect with left 0 and width 90: x 20 gives 1, x 50 gives 2 (50
         * < 90 - 30), and x 70 gives 4.
         */
        boolean checkTarget(DragItem.DragItemViewHolder holder, PointF point) {
            View holderView = holder.itemView;
            Rect rect = new Rect();
            holderView.getHitRect(rect);
            if (containsPoint(rect, point)) {
                if (target == null) {
                    target = new FolderSlot(holder);
                } else if (!target.matchesHolder(holder)) {
                    if (target.hasHolder()) {
                        target.getHolder().clearDropHighlight();
                    }
                    target = new FolderSlot(holder);
                    autoScroller.stop();
                }
                int side = sideCalculator.sideOf(point, rect);
                autoScroller.setDirection(side);
                return true;
            }
            return false;
        }

        /**
         * Moves the space to the cell left of the hovered holder. When the space comes from before
         * the target and the target is not in the first column, the index is reduced by one: a
         * space at 3 and a target at 6 send the space to 5. In the first column it goes to the
         * target's own index.
         */
        private void handleLeftSide() {
            if (target.hasHolder()) {
                // move it to the left of the target
                int spaceIndex = (pendingTarget != null) ? pendingTarget.getPosition()
                        : findFirstEmptySlot(getCurrentPage(), false);
                int clampToIndex = target.getHolder().getAdapterPosition();
                if (spaceIndex < clampToIndex
                        && !layout.isFirstColumn(clampToIndex)) {
                    clampToIndex--;
                }
                if (moveSpaceTo(clampToIndex)) {// OK! now display where it'll be dropped
                    if (target.hasHolder()) {
                        target.getHolder().clearDropHighlight();
                    }
                }
            }
        }

        private void handleCenterSide() {
            if (folderManager == null) {
                Log.e("IconAdapterDrag", "doCenterDragAction (" + name + "): No folder manager - how did we manage to get here?");
            }
            // A fill cell holds nothing to open, so it is handled as the left side.
            if (target.getHolder().isFillViewHolder()) {
                // if it's the fill - just treat it as a left
                handleLeftSide();
            } else {
                openFolderAt(target.getHolder());
            }
        }

        /**
         * Mirrors the left side: a space at 9 and a target at 6 not in the last column send the
         * space to 7.
         */
        private void handleRightSide() {
            int targetIndex = target.getHolder().getAdapterPosition();
            int spaceIndex = (pendingTarget != null) ? pendingTarget.getPosition()
                    : findFirstEmptySlot(getCurrentPage(), false);
            int clampToIndex = targetIndex;
            if (spaceIndex > targetIndex
                    && !layout.isLastColumn(clampToIndex)) {
                clampToIndex++;
            }
            if (moveSpaceTo(clampToIndex)) {// OK! now display where it'll be dropped
                if (target.hasHolder()) {
                    target.getHolder().clearDropHighlight();
                }
            }
        }

        private void reset() {
            autoScroller.stop();
            point.set(0, 0);
            target = null;
        }

        @Override
        public void onAutoScroll(int side) {
            // Side codes come from the calculators: 1 left, 2 middle, 4 right. Any other value
            // does nothing.
            switch (side) {
                case 1: // left
                    handleLeftSide();
                    break;
                case 2: // middle
                    handleCenterSide();
                    break;
                case 0: // none
                    Log.e("IconAdapterDrag", "DraggedOverHelper: drag run: runnable should not fire with SIDE_NONE");
                    break;
                case 4: // right
                    handleRightSide();
                    break;
            }
        }
    }

    /**
     * In our layout, an item is either the LEFT of the center or the RIGHT - we force an answer
     */
    private class HalfSideCalculator extends DropSideCalculator {
        @Override
        int sideOf(PointF point, Rect rect) {
            final int side;
            // Example: left 0 and width 100, so x 49 gives 1 and x 50 gives 4. The half width uses
            // integer division.
            if (point.x < rect.left + (rect.width() / 2)) { // LEFT!
                side = 1;
            } else { // RIGHT
                side = 4;
            }
            return side;
        }
    }

    /**
     * in our layout - we sort of divide into three by the center
     */
    private class ThirdSideCalculator extends DropSideCalculator {
        @Override
        int sideOf(PointF point, Rect rect) {
            final int side;
            // Splits at left + width/3 and right - width/3, using integer division; the middle
            // band is what handleCenterSide turns into opening a folder.
            if (point.x < rect.left + (rect.width() / 3)) { // LEFT
                side = 1;
            } else if (point.x < rect.right - (rect.width() / 3)) { // MIDDLE
                side = 2;
            } else { // RIGHT
                side = 4;
            }
            return side;
        }
    }

    /**
     * An abstract class that only does one thing: by looking at the Rect and comparing it to
     * the current point, decide WHAT direction we're dropping onto
     */
    private abstract class DropSideCalculator {
        /**
         * In the subclasses here, it returns 1, 2 or 4, the codes that onAutoScroll switches on.
         */
        abstract int sideOf(PointF point, Rect rect);
    }
}
