/*
 * Runs a shared wiggle animation for app-grid adapters and tracks one drag-and-drop gesture across
 * several hosts. startWiggle sets the dragging flag, has every registered adapter refresh its
 * holders, then starts an endless back-and-forth animator whose values go to each adapter as a
 * rotation; stopWiggle clears the flag, ends the animator and refreshes again. The nested
 * DragState holds the dragged item and three hosts (where the drag began, where it should fall
 * back to, and where the pointer is now) and routes each platform DragEvent to them. begin must be
 * called before events arrive, and a successful drop or the drag end clears the state so a new
 * drag can begin.
 */
package com.alrivia.launcher.recycler;

import android.animation.ValueAnimator;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.DragEvent;

import com.alrivia.launcher.recycler.adapter.AppGridAdapter;
import com.alrivia.launcher.recycler.adapter.DragItem;

import java.util.HashMap;
import java.util.Set;

public class DragController implements ValueAnimator.AnimatorUpdateListener {
    private static final String TAG = "a";
    /**
     * Last value the animator produced, between -5 and 5; it keeps that value after the animator
     * stops.
     */
    private float progress = 0;
    private ValueAnimator wiggleAnimator;
    /**
     * A set, so adding the same adapter twice still notifies it once per event.
     */
    private Set<AppGridAdapter> listeners = new ArraySet<AppGridAdapter>();
    /**
     * Set before the first refresh in startWiggle and cleared before the refresh in stopWiggle, so
     * holders see the new value when they redraw.
     */
    private boolean dragging;

    {
        // Swings between -5 and 5 every 200 ms, back and forth, until stopped. Each value is
        // passed to setHolderRotation.
        wiggleAnimator = ValueAnimator.ofFloat(-5, 5);
        wiggleAnimator.setDuration(200);
        wiggleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        wiggleAnimator.setRepeatMode(ValueAnimator.REVERSE);
        wiggleAnimator.addUpdateListener(this);
    }

    public DragController() {
    }


    public void addListener(AppGridAdapter adapter) {
        listeners.add(adapter);
    }

    public void startWiggle() {
        dragging = true;
        notifyListeners();
        // Seeks half a cycle in before starting, so the run starts partway through the -5 to 5
        // swing rather than at -5.
        wiggleAnimator.setCurrentPlayTime(100);
        wiggleAnimator.start();
    }

    public void stopWiggle() {
        dragging = false;
        // Ended before listeners refresh, so holders redraw for the non-dragging state with no
        // rotation updates arriving afterwards.
        wiggleAnimator.end();
        notifyListeners();
    }

    private void notifyListeners() {
        for (AppGridAdapter listener : listeners) {
            listener.refreshHolders();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        progress = (float) animation.getAnimatedValue();
        for (AppGridAdapter listener : listeners) {
            listener.setHolderRotation(progress);
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * One drag state per controller, shared by every host that routes drag events through it.
     */
    public final DragState dragState = new DragState();

    public static final class DragState {
        /**
         * Non-null exactly while a drag is active; isActive and every guard below rely on this.
         */
        private DragItem dragData;
        private DragHost startHost;
        private DragHost returnHost;
        private DragHost currentHost;
        /**
         * Last ACTION_DRAG_LOCATION event seen by each host, handed to acceptDrop as the drop
         * position; a host the pointer never moved over maps to null.
         */
        private final HashMap<DragHost, DragEvent> hostEvents = new HashMap<>();

        private DragState() {
        }

        public boolean isActive() { return dragData != null; }

        /**
         * Ignored when no drag is active; the log line is written either way.
         */
        public void setReturnHost(DragHost host) {
            Log.d(TAG, "setReturnDragHost: stealing: " + host);
            if (isActive()) {
                returnHost = host;
            }
        }

        /**
         * The first begin wins: calls made while a drag is active are logged and dropped. All
         * three hosts start out as the source.
         */
        public void begin(DragHost source, DragItem dragItem) {
            if (isActive()) {
                Log.e(TAG, "startDragEvent: already in drag! invalid call from " + source);
                return;
            }

            Log.d(TAG, "startDragEvent: " + source + " " + dragItem);
            dragData = dragItem;
            startHost = source;
            returnHost = source;
            currentHost = source;
        }

        /**
         * Resets every field, so isActive turns false and the next begin is accepted.
         */
        private void clear() {
            if (!isActive()) return;

            startHost = null;
            dragData = null;
            returnHost = null;
            currentHost = null;
            hostEvents.clear();
        }

        /**
         * Delegates the drag event to the correct target.
         */
        public boolean onDragEvent(DragHost target, DragEvent dragEvent) {
            switch (dragEvent.getAction()) {
                // Each move makes the receiving host current and stores its event for a later
                // fallback drop; returns false.
                case DragEvent.ACTION_DRAG_LOCATION:
                    target.onDragMove(dragEvent.getX(), dragEvent.getY());
                    hostEvents.put(target, dragEvent);
                    currentHost = target;
                    return false;

                case DragEvent.ACTION_DRAG_STARTED:
                    // Only drags recognised by DragItem.isDragEvent are claimed; returning true
                    // here is what makes Android send the host the rest of this drag's events.
                    if (DragItem.isDragEvent(dragEvent)) {
                        target.acceptReturnHost(returnHost);
                        return true;
                    }
                    return false;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Exiting a host does not reset currentHost, so a drop made outside every host
                    // still goes to the last host entered.
                    currentHost = target;
                    target.onDragEnter();
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:
                    target.onDragExit();
                    return true;
                case DragEvent.ACTION_DROP:
                    boolean dropResult = false;
                    if (currentHost != null) {
                        // The drop always goes to currentHost, whichever host received the DROP
                        // event.
                        dropResult = currentHost.onDrop(dragData, dragEvent);
                    }
                    if (dropResult) {
                        clear();
                    } else {
                        Log.e(TAG, "onDrag: drop failed, restore to start? " + returnHost);
                        // After a failed drop, the end-of-drag fallback starts with the return
                        // host.
                        currentHost = returnHost;
                    }
                    return dropResult;
                case DragEvent.ACTION_DRAG_ENDED:
                    boolean success = false;
                    // Android sends DRAG_ENDED to every host that claimed the drag, but the first
                    // one clears the state, so only it runs the fallback chain. The others just
                    // call onDragEnd and return false.
                    if (isActive()) {
                        // Fallback order: current host, then return host, then start host (twice,
                        // with different predecessors). For example, if current and return are the
                        // same host, the second try is skipped and the start host is tried next.
                        success = tryDropOn(null, currentHost);
                        if (!success) {
                            success = tryDropOn(currentHost, returnHost);
                        }
                        if (!success) success = tryDropOn(returnHost, startHost);
                        if (!success) success = tryDropOn(currentHost, startHost);
                        if (!success) {
                            Log.e(TAG, "onDrag: end failed for all hosts!! " + hostEvents + " " + returnHost + " " + startHost);
                        }
                        clear();
                    }
                    target.onDragEnd();
                    return success;
            }
            return false;
        }

        /**
         * Skips a target that is the same object as the host just tried, so no host is asked twice
         * in a row.
         */
        private boolean tryDropOn(DragHost previous, DragHost target) {
            return (previous != target) && target.acceptDrop(dragData, hostEvents.get(target));
        }

        /* allow acting as drag start/drop zone */
        public interface DragHost {
            /**
             * Callbacks a view implements to take part in a drag, either as its source or as a
             * place to drop.
             */
            void onDragEnter();

            void onDragMove(float x, float y);

            void acceptReturnHost(DragHost returnHost);

            /**
             * Direct drop from a DROP event; returning true ends the drag.
             */
            boolean onDrop(DragItem data, DragEvent dragEvent);

            void onDragExit();

            /**
             * Fallback drop tried at drag end; the event may be null if the pointer never moved
             * over this host.
             */
            boolean acceptDrop(DragItem data, DragEvent dragEvent);

            void onDragEnd();
        }
    }
}
