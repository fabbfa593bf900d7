package com.alrivia.launcher.roundcorners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alrivia.launcher.roundcorners.views.CornerImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 25)
public class CornersServiceTest {

    private List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void startingServiceShowsFourCornersAndStoppingRemovesThem() {
        ServiceController<CornersService> controller = Robolectric.buildService(CornersService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        List<View> corners = new ArrayList<>();
        for (View window : windows()) {
            if (window instanceof CornersView) corners.add(window);
        }
        assertEquals(1, corners.size());
        CornersView view = (CornersView) corners.get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, lp.type);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(4, view.getChildCount());
        for (int i = 0; i < 4; i++) {
            CornerImageView corner = (CornerImageView) view.getChildAt(i);
            assertEquals(View.VISIBLE, corner.getVisibility());
            assertEquals(1f, corner.getScaleX(), 0f);
        }

        controller.destroy();
        ShadowLooper.idleMainLooper();
        for (View window : windows()) {
            assertTrue(!(window instanceof CornersView));
        }
    }
}
