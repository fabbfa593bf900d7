/*
 * Overlay manager for ControlService that owns one OverlayControlView, reports it as its only
 * overlay and for state 1, defers other states to OverlayManager, and reattaches it in
 * finalizeRelease.
 */
package com.library.controlcenter.service;

import com.library.controlcenter.util.overlay.Overlay;
import com.library.controlcenter.util.overlay.OverlayManager;

public class ControlServiceBridge extends OverlayManager<ControlService> {

    private final OverlayControlView overlayControlView;

    public ControlServiceBridge(ControlService service) {
        super(service);
        overlayControlView = new OverlayControlView(this);
    }

    @Override
    public Overlay[] getOverlays() {
        return new Overlay[] {overlayControlView};
    }

    @Override
    protected Overlay getOverlayForState(int state) {
        if (state == 1) return overlayControlView;
        else return super.getOverlayForState(state);
    }

    void finalizeRelease() {
        reattachOverlay(overlayControlView);
    }
}
