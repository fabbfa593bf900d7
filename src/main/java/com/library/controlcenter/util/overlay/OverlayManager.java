package com.library.controlcenter.util.overlay;

import android.app.Service;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts a service's overlay windows on screen: each state maps to one Overlay (state 0 to none),
 * setOverlayState shows the state's overlay and hides the others. Content windows that slide out
 * of an overlay are added and removed as raw overlays.
 */
public abstract class OverlayManager<S extends Service> {

    private static final String TAG = "OverlayManager";

    private final S service;
    private final WindowManager windowManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Every view this manager has added to the window manager and not removed yet. */
    private final List<View> attachedViews = new ArrayList<>();
    private final List<View> visibleViews = new ArrayList<>();
    private int state = 0;

    public OverlayManager(S service) {
        this.service = service;
        this.windowManager = (WindowManager) service.getSystemService(Service.WINDOW_SERVICE);
    }

    public S getContext() {
        return service;
    }

    public S getService() {
        return service;
    }

    public abstract Overlay[] getOverlays();

    /**
     * The overlay shown in the given state, null for none.
     */
    protected Overlay getOverlayForState(int state) {
        return null;
    }

    public int getOverlayState() {
        return state;
    }

    /**
     * Shows the state's overlay and hides every other one. Throws SecurityException when the
     * window manager refuses the overlay window.
     */
    public void setOverlayState(int newState, final boolean withAnimation) {
        state = newState;
        final Overlay incoming = getOverlayForState(newState);
        int delay = 0;
        for (Overlay overlay : getOverlays()) {
            if (overlay != incoming && attachedViews.contains(overlay.getViewForOverlay())) {
                if (withAnimation && incoming != null) {
                    delay = Math.max(delay, overlay.getAnimationDuration(incoming.getClass()));
                }
                overlay.animateOut(withAnimation);
            }
        }
        if (incoming == null) return;
        if (delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showOverlay(incoming, withAnimation);
                }
            }, delay);
        } else {
            showOverlay(incoming, withAnimation);
        }
    }

    private void showOverlay(Overlay overlay, boolean withAnimation) {
        View view = overlay.getViewForOverlay();
        view.setVisibility(View.VISIBLE);
        overlay.animateIn(withAnimation);
        addRawOverlay(view);
    }

    /**
     * Window layout params for an overlay: a small touchable window over other apps that does not
     * take the key focus.
     */
    public WindowManager.LayoutParams createDefaultLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    @SuppressWarnings("deprecation")
    private static int getOverlayWindowType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    public void applyDefaultLayoutParams(View view) {
        view.setLayoutParams(createDefaultLayoutParams());
    }

    /**
     * Gives a content window full-screen params; a focusable content receives key events (Back).
     */
    public void setContent(View content, boolean focusable) {
        WindowManager.LayoutParams params = createDefaultLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (focusable) params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        content.setLayoutParams(params);
    }

    /**
     * The display size in pixels, including the system bars.
     */
    public Rect getDisplayRect() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        return new Rect(0, 0, size.x, size.y);
    }

    /**
     * Pushes the view's changed layout params to its window.
     */
    public void updateLayout(View view) {
        if (attachedViews.contains(view)) {
            windowManager.updateViewLayout(view, view.getLayoutParams());
        }
    }

    /**
     * Adds a view as its own window; a view without window params gets the defaults.
     */
    public void addRawOverlay(View view) {
        if (attachedViews.contains(view)) return;
        if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            applyDefaultLayoutParams(view);
        }
        windowManager.addView(view, view.getLayoutParams());
        attachedViews.add(view);
    }

    public void removeRawOverlay(View view) {
        if (!attachedViews.remove(view)) return;
        try {
            windowManager.removeViewImmediate(view);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "removeRawOverlay: view was not attached", e);
        }
        visibleViews.remove(view);
    }

    /**
     * Adds the overlay's window again, on top of the windows added since.
     */
    protected void reattachOverlay(Overlay overlay) {
        View view = overlay.getViewForOverlay();
        if (!attachedViews.contains(view)) return;
        removeRawOverlay(view);
        addRawOverlay(view);
    }

    /**
     * Called by a view once it is shown.
     */
    public void onOverlayVisibilityChanged(View view, boolean animated) {
        if (!visibleViews.contains(view)) visibleViews.add(view);
    }

    /**
     * Called by an overlay once its hide animation has ended: its window is taken off the screen.
     */
    public void onViewHidden(View view, boolean animated) {
        visibleViews.remove(view);
        removeRawOverlay(view);
    }

    public boolean isVisible(View view) {
        return visibleViews.contains(view);
    }

    /**
     * Shows or hides every window of this manager without removing them.
     */
    public void setVisible(boolean visible) {
        for (View view : attachedViews) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes every window off the screen; the overlays stay usable.
     */
    public void detach() {
        for (View view : new ArrayList<>(attachedViews)) {
            removeRawOverlay(view);
        }
        state = 0;
    }

    public void destroy() {
        detach();
        handler.removeCallbacksAndMessages(null);
        for (Overlay overlay : getOverlays()) {
            overlay.destroy();
        }
    }
}
