/*
 * Decides when a touch stream on a view turns into a drag along one axis. onInterceptTouch follows
 * one active pointer and keeps the axis position from which movement is measured. Once the active
 * pointer moves more than touchSlop from that position, it switches to dragging and asks the
 * parent not to intercept. From then on it returns true until ACTION_UP, ACTION_CANCEL or reset().
 * Subclasses pick the axis through the two abstract getters, and VerticalTouchInterceptor uses Y.
 */
package com.library.controlcenter.views;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class TouchInterceptor {

    private boolean dragging;
    private float lastTouchPosition;
    private int activePointerId;

    private final int touchSlop;
    private final View view;

    public TouchInterceptor(View view, float touchSlopFactor) {
        this.view = view;
        ViewConfiguration viewConfiguration = ViewConfiguration.get(view.getContext());
        // The platform slop times the factor, truncated: a 24 px slop with factor 1.5 gives 36,
        // and with factor 0.5 gives 12.
        touchSlop = (int) (viewConfiguration.getScaledTouchSlop() * touchSlopFactor);
    }

    public boolean onInterceptTouch(MotionEvent event) {
        // Once dragging, moves are claimed at once and the stored position is no longer updated.
        if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            return true;
        }

        // Masking strips the pointer index bits so POINTER_DOWN and POINTER_UP for any pointer
        // reach their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchPosition = getAxisValue(event);
                activePointerId = event.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointerId = activePointerId;
                // No pointer is tracked after UP, CANCEL or reset(), so moves are ignored until a
                // new pointer goes down.
                if (pointerId == MotionEvent.INVALID_POINTER_ID) {
                    break;
                }

                final int pointerIndex = event.findPointerIndex(pointerId);
                if (pointerIndex == -1) {
                    Log.e("TouchInterceptor", "Invalid pointerId=" + pointerId
                            + " in onInterceptTouchEvent");
                    break;
                }
                final float currentPosition = getPointerAxisValue(event, pointerIndex);
                // Distance is measured from the stored start, not from the previous move, so slow
                // movement still adds up; with slop 36 and a down at y=100, the drag starts at
                // y=137 or y=63.
                if (Math.abs(currentPosition - lastTouchPosition) > touchSlop) {
                    dragging = true;
                    lastTouchPosition = currentPosition;
                    // As soon as we know the user wants to swipe, prevent parents from
                    // interfering
                    if (view.getParent() != null) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // If the lifted pointer was active, tracking passes to another pointer, and the
                // start is reset to that pointer's position so the handover itself doesn't count
                // as movement.
                handlePointerUp(event);
                final int index = event.findPointerIndex(activePointerId);
                lastTouchPosition = getPointerAxisValue(event, index);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // dragging is cleared only here and in reset(); ACTION_DOWN does not clear it.
                dragging = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            // The newest pointer becomes the tracked one and restarts the slop measurement from
            // where it landed.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = event.getActionIndex();
                lastTouchPosition = getPointerAxisValue(event, index);
                activePointerId = event.getPointerId(index);
                break;
            }
        }
        return dragging;
    }

    private void handlePointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // A POINTER_UP event still holds at least two pointers, so index 1 or 0 is always a
            // different pointer from the one lifted.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchPosition = getPointerAxisValue(ev, pointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Interrupt any current dragging and stop tracking current pointer
     */
    public void reset() {
        dragging = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
    }

    /**
     * @return True if a drag operation has been detected
     */
    public boolean isDragging() {
        return dragging;
    }

    abstract float getPointerAxisValue(MotionEvent ev, int pointerIndex);

    abstract float getAxisValue(MotionEvent ev);

    public static class VerticalTouchInterceptor extends TouchInterceptor {

        public VerticalTouchInterceptor(View view, float touchSlopFactor) {
            super(view, touchSlopFactor);
        }

        @Override
        float getAxisValue(MotionEvent ev) {
            return ev.getY();
        }

        @Override
        float getPointerAxisValue(MotionEvent ev, int pointerIndex) {
            return ev.getY(pointerIndex);
        }
    }
}
