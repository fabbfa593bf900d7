package com.library.controlcenter.util.overlay;

import android.view.View;

/**
 * A window an OverlayManager puts on screen for one of its states.
 */
public interface Overlay {

    /**
     * Prepares the view (the first call sets its window layout params) and shows it.
     */
    void animateIn(boolean withAnimation);

    /**
     * Hides the view; the implementation calls the manager's onViewHidden when it is done, which
     * takes the view off the screen.
     */
    void animateOut(boolean withAnimation);

    void destroy();

    /**
     * How long this overlay's hide animation runs before the given overlay may come in.
     */
    int getAnimationDuration(Class<? extends Overlay> overlay);

    View getViewForOverlay();
}
