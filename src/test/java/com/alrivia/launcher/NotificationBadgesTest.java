/*
 * Connects MusicNotificationService to the home screen through Robolectric's bind shadow, delivers
 * notifications to it by hand and reads the badge TextView on each grid icon. post adds a
 * notification to the shadow's active list and then calls onNotificationPosted, the call the
 * system would make. The test checks the counts per package, that stopping and restarting binds
 * once more without doubling the counts, that removals clear a badge and that destroying the
 * activity unbinds.
 */
package com.alrivia.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.util.AppPreferences;
import com.library.controlcenter.notifications.MusicNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationListenerService;

/** J7: notification counts from MusicNotificationService become badges on the home screen icons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeWallpaperShadow.class)
public class NotificationBadgesTest {

    private static TextView badge(MainLauncherActivity home, String pkg) {
        int position = home.appAdapter.findPosition(pkg);
        // findViewHolderForAdapterPosition only finds laid-out holders, so this reads badges for
        // apps shown on the current page.
        return (TextView) home.pagingRecycler.findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.recyclerview_badge_gext);
    }

    private static StatusBarNotification post(MusicNotificationService service, String pkg, int id) {
        ShadowNotificationListenerService shadow = shadowOf(service);
        // The channel id "c" and a small icon are supplied so that the Notification.Builder call
        // can build the notification.
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("n" + id).build();
        String key = shadow.addActiveNotification(pkg, id, notification);
        // The key returned by the shadow picks the matching StatusBarNotification out of the
        // active list; if none matches, an AssertionError names the key.
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                service.onNotificationPosted(sbn);
                return sbn;
            }
        }
        throw new AssertionError("not posted: " + key);
    }

    @Test
    public void postedNotificationsBadgeTheirAppsAndRemovingClearsTheBadge() {
        Application app = RuntimeEnvironment.getApplication();
        TestApps.installDeviceApps(3);
        ComponentName listener = new ComponentName(app, MusicNotificationService.class);
        // Naming the service in the enabled_notification_listeners setting marks it as an enabled
        // listener.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        AppPreferences.setNotificationBadges(app, true);
        MusicNotificationService service = Robolectric.buildService(MusicNotificationService.class).create().get();
        // The DIRECT_BIND intent is mapped to the service's own binder, so a bindService call with
        // this intent connects to the instance built above.
        Intent bind = new Intent(app, MusicNotificationService.class).setAction("NotificationService.DIRECT_BIND");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, listener, service.onBind(bind));
        // as on a device, unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

        ActivityController<MainLauncherActivity> controller = TestApps.startHome();
        MainLauncherActivity home = controller.get();
        String first = TestApps.appPackage(0);
        String second = TestApps.appPackage(1);

        // Two notifications for the first app and one for the second should read "2" and "1", and
        // the third app has no badge.
        StatusBarNotification one = post(service, first, 1);
        StatusBarNotification two = post(service, first, 2);
        post(service, second, 3);
        TestApps.idle(300);
        assertEquals(View.VISIBLE, badge(home, first).getVisibility());
        assertEquals("2", badge(home, first).getText().toString());
        assertEquals("1", badge(home, second).getText().toString());
        assertEquals(View.GONE, badge(home, TestApps.appPackage(2)).getVisibility());

        // leaving and coming back binds again; the counts are not doubled
        controller.pause().stop();
        controller.restart().start().resume();
        TestApps.idle(300);
        // After the restart exactly one connection is bound, and the second app's new notification
        // brings only its count to 2.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        post(service, second, 4);
        TestApps.idle(300);
        assertEquals("2", badge(home, first).getText().toString());
        assertEquals("2", badge(home, second).getText().toString());

        // removed notifications clear the badge
        service.cancelNotification(one.getKey());
        service.onNotificationRemoved(one);
        service.cancelNotification(two.getKey());
        service.onNotificationRemoved(two);
        TestApps.idle(300);
        assertEquals(View.GONE, badge(home, first).getVisibility());

        controller.pause().stop().destroy();
        // Destroying the activity leaves no bound connection.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }
}
