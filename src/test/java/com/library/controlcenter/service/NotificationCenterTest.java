/*
 * Robolectric tests of the notification panel, from the running ControlService to the rows of its
 * RecyclerView. setUp binds the weather service before each test, and tearDown destroys the
 * started ControlService. Tests that need notifications call runListener, then post, and both come
 * before PanelHarness.startControlService, which comes before openPanel, because openPanel drags
 * the DragHandleView window that only the started service puts on screen. Assertions read the
 * visible TextViews under the list through PanelHarness.texts and text.
 */
package com.library.controlcenter.service;

import static com.library.controlcenter.service.PanelHarness.app;
import static com.library.controlcenter.service.PanelHarness.idle;
import static com.library.controlcenter.service.PanelHarness.text;
import static com.library.controlcenter.service.PanelHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.alrivia.launcher.TestApps;
import com.library.controlcenter.R;
import com.library.controlcenter.notifications.MusicNotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationListenerService;

/**
 * J21: ControlService -> ControlPanelManager -> DragHandleView -> NotificationView: the live
 * notification list with its clock card, clear all, error card and ad card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class NotificationCenterTest {

    /**
     * Set only by runListener, so it stays null in tests that never call it, and post cannot be
     * used there.
     */
    private MusicNotificationService listener;
    /**
     * Shadow of listener, used to add active notifications without a real system posting them.
     */
    private ShadowNotificationListenerService system;

    @After
    public void tearDown() {
        // Destroying the service releases the panel, whose receivers are in LocalBroadcastManager,
        // which outlives a test.
        PanelHarness.stopControlService();
    }

    @Before
    public void setUp() {
        // Registers the weather service's binder for its intent, so the service's binds of that
        // intent connect.
        PanelHarness.weatherService();
    }

    /**
     * Also marks the listener as a running service in the shadow ActivityManager, so it must run
     * before post and before the panel starts.
     */
    private void runListener() {
        listener = PanelHarness.notificationListener();
        system = shadowOf(listener);
    }

    /**
     * Adds the notification to the shadow's active list only and does not call
     * onNotificationPosted, so an open panel learns of it only when a test delivers that callback.
     * The content intent carries id as an extra and as the PendingIntent request code, so each id
     * gets its own PendingIntent.
     */
    private StatusBarNotification post(int id, String title, String text) {
        Intent open = new Intent(Intent.ACTION_VIEW).setPackage(app().getPackageName()).putExtra("id", id);
        Notification notification = new Notification.Builder(app())
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app(), id, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        String key = system.addActiveNotification(app().getPackageName(), id, notification);
        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            // The key returned by the shadow picks this notification out of all the active ones.
            if (sbn.getKey().equals(key)) return sbn;
        }
        // Reached only if the listener's active list lacks the key just added.
        throw new AssertionError("not posted: " + key);
    }

    private RecyclerView list(NotificationView panel) {
        return panel.findViewById(R.id.notificationRecycler);
    }

    @Test
    public void openedPanelShowsLiveNotificationsThatOpenAndClear() throws Exception {
        // The listener runs and the first notification exists before ControlService starts, so the
        // panel has it on its first opening.
        runListener();
        StatusBarNotification first = post(1, "Anna", "Lunch at noon?");
        PanelHarness.startControlService();
        assertNotNull("the handle is on screen", PanelHarness.window(DragHandleView.class));

        NotificationView panel = PanelHarness.openPanel();
        assertNotNull("dragging the handle down opens the panel", panel);
        RecyclerView list = list(panel);
        assertTrue(texts(list).toString(), texts(list).contains("Anna"));
        // No purchase was made in this test, so the ad card is expected.
        assertNotNull("free users see the ad card", text(list, "Sponsored app"));
        // Writes a file only when the png system property is set and the panel has a size.
        PanelHarness.png(panel, "notifications");

        // posted and removed notifications appear and vanish while the panel is open
        StatusBarNotification second = post(2, "Ben", "The train is late");
        // post only added it to the shadow, so the callback is delivered by hand as the system
        // would.
        listener.onNotificationPosted(second);
        idle();
        assertTrue(texts(list).contains("Ben"));
        listener.cancelNotification(second.getKey()); // the posting app withdraws it
        // Cancelling alone does not update the open list; the removal callback does.
        listener.onNotificationRemoved(second);
        idle();
        assertFalse(texts(list).contains("Ben"));

        // a tap sends the notification's content intent and closes the panel
        PanelHarness.row(list, "Anna").performClick();
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        // The extra is the id given to post, 1 for Anna; 0 would mean it was missing.
        assertEquals(1, started.getIntExtra("id", 0));
        // A null window means the panel view was removed from the window manager.
        assertNull("the panel slid back", PanelHarness.window(NotificationView.class));

        // the clock card's clear button cancels every notification in the system
        panel = PanelHarness.openPanel();
        text(list(panel), app().getString(R.string.notif_clear_all)).performClick();
        idle();
        // An empty active list shows the clear button cancelled every notification, not only the
        // visible row.
        assertEquals(0, listener.getActiveNotifications().length);
        // The list is updated only after the removal callback, as with Ben above.
        listener.onNotificationRemoved(first);
        idle();
        assertFalse(texts(list(panel)).contains("Anna"));
    }

    /** The clock follows the page the pager shows when the panel opens again. */
    @Test
    public void reopenedPanelKeepsTheClockOnThePagerPage() {
        PanelHarness.startControlService();
        NotificationView panel = PanelHarness.openPanel();
        ViewPager pager = panel.findViewById(R.id.v_root_viewPager);
        // Page 0 is chosen so the reopened panel has a known page to match.
        pager.setCurrentItem(0);
        idle();
        panel.closePanel();
        idle(6000); // the closed panel's pages are hidden 5 s later
        assertNull(PanelHarness.window(NotificationView.class));

        panel = PanelHarness.openPanel();
        // pager is still the view found before closing, and the reopened panel's clock page must
        // match it.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(pager.getCurrentItem(), panel.clockPanel.getCurrentPage());
    }

    /** A second finger resting on the panel is no drag; moving it is. */
    @Test
    public void secondFingerDownIsNoDrag() {
        PanelHarness.startControlService();
        NotificationView panel = PanelHarness.openPanel();
        // The first finger is near the bottom, at 95% of the panel's height, and the second one is
        // at half the height.
        float low = panel.getHeight() * 0.95f;
        float high = panel.getHeight() * 0.5f;
        long t = SystemClock.uptimeMillis();
        assertFalse(panel.onInterceptTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, low)));
        // The pointer index, 1, sits in the action's index bits, so this is the second finger
        // going down.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        assertFalse(panel.onInterceptTouchEvent(fingers(t, secondDown, low, high)));
        // Both fingers are at their down positions, so nothing has moved.
        assertFalse("fingers at rest", panel.onInterceptTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, low, high)));
        // Only the second finger moves, 200 px lower, and that alone must count as a drag.
        assertTrue("second finger moves", panel.onInterceptTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, low, high + 200)));
    }

    /**
     * Builds one event with a pointer per y value. Pointer i has id i and x = 100 + 100·i, so two
     * values give fingers at x 100 and x 200; every pointer shares downTime.
     */
    private static MotionEvent fingers(long downTime, int action, float... ys) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 100 * i;
            coords[i].y = ys[i];
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, ys.length, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /**
     * runListener is not called here, so no listener binder is registered with the shadow
     * application, and the panel is expected to show its error card.
     */
    @Test
    public void failedBindShowsTheErrorCard() {
        PanelHarness.startControlService();
        NotificationView panel = PanelHarness.openPanel();
        assertNotNull(text(list(panel), "Error connecting to the notification service"));
    }

    @Test
    public void premiumActivationDropsTheAdCardAndClearAllStillReachesTheFirstNotification() {
        runListener();
        post(1, "Anna", "Lunch at noon?");
        PanelHarness.startControlService();
        NotificationView panel = PanelHarness.openPanel();
        assertNotNull(text(list(panel), "Sponsored app"));

        // The purchase happens while the panel is already open.
        TestApps.buyPremium();
        idle();
        assertNull(text(list(panel), "Sponsored app"));

        StatusBarNotification second = post(2, "Ben", "The train is late");
        listener.onNotificationPosted(second);
        idle();
        // Child 1 is the row right after the clock card, and Ben must be its fourth visible text.
        assertEquals("a new notification goes right under the clock", "Ben",
                PanelHarness.texts(list(panel).getChildAt(1)).get(3));

        text(list(panel), app().getString(R.string.notif_clear_all)).performClick();
        idle();
        // Both Anna and Ben were active, so an empty list shows clear all also cancelled the first
        // notification, posted before the purchase.
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void premiumUsersSeeNoAdCard() {
        // The purchase comes before the listener and the service start, so the panel opens already
        // premium.
        TestApps.buyPremium();
        runListener();
        post(1, "Anna", "Lunch at noon?");
        PanelHarness.startControlService();
        NotificationView panel = PanelHarness.openPanel();
        assertTrue(texts(list(panel)).contains("Anna"));
        assertNull(text(list(panel), "Sponsored app"));
    }
}
