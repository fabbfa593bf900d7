package com.library.controlcenter.service;

import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {

    @Test
    public void smoke() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(ControlService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (View v : windows) System.out.println("window " + v + " " + v.getWidth() + "x" + v.getHeight());
        assertTrue(windows.size() > 0);
    }
}
