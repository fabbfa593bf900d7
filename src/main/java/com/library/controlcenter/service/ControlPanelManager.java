/*
 * Specializes the overlay manager for the control service with one drag-handle overlay, which it
 * reports as its only overlay, returns for state 1 and lets package code reattach.
 */
package com.library.controlcenter.service;

import com.library.controlcenter.util.overlay.Overlay;
import com.library.controlcenter.util.overlay.OverlayManager;

public class ControlPanelManager extends OverlayManager<ControlService> {
    /**
     * Field initializers run after super(service) returns, so the handle is built once per manager
     * with this manager as its owner.
     */
    private final DragHandleView dragHandle = new DragHandleView(this);

    public ControlPanelManager(ControlService service) {
        super(service);
    }

    @Override
    public Overlay[] getOverlays() {
        return new Overlay[]{dragHandle};
    }

    @Override
    protected Overlay getOverlayForState(int state) {
        // state 1 is served by the drag handle
        if (state == 1)
            return dragHandle;
        // Every state other than 1 falls back to the base class's mapping.
        return super.getOverlayForState(state);
    }

    void attachDragHandle() {
        reattachOverlay(dragHandle);
    }
}
