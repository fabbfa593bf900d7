/*
 * Callbacks for panel content that is shown and later hidden again.
 */
package com.library.controlcenter.service;

public interface ContentLifecycle {
    void onShow();
    void onHide();
}
