/*
 * Runs the rounded-corners overlay as a started service that clients can't bind to. onCreate
 * builds an OverlayController, whose only overlay is one CornersView, and a ToggleReceiver that
 * registers itself with the local broadcast manager. onStartCommand then shows the overlay in
 * state 1, each toggle broadcast flips between states 1 and 0, and onDestroy tears down the
 * overlay and both local receivers.
 */
package com.alrivia.launcher.roundcorners;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.alrivia.launcher.roundcorners.utils.CornersPrefs;
import com.library.controlcenter.util.overlay.Overlay;
import com.library.controlcenter.util.overlay.OverlayManager;

public class CornersService extends Service {

    private OverlayController overlay;

    /**
     * Starts true because onStartCommand shows the corners, so the first toggle sends state 0.
     */
    private boolean cornersVisible = true;
    private ToggleReceiver toggleReceiver;

    /**
     * Constructing an instance registers it at once, so it needs the matching unregisterReceiver
     * call in onDestroy; preference key strings double as action names here.
     */
    private class ToggleReceiver extends BroadcastReceiver {

        private ToggleReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.veara.roundcorners.GlobalBroadcastReceiver.BROADCAST_ACTION_TOGGLE_CORNERS");
            filter.addAction(CornersPrefs.KEY_PREF_IS_PREMIUM);
            filter.addAction(CornersPrefs.KEY_PREF_CONTROL_NOTIFICATION_ENABLED);
            LocalBroadcastManager.getInstance(CornersService.this).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if ("com.veara.roundcorners.GlobalBroadcastReceiver.BROADCAST_ACTION_TOGGLE_CORNERS".equals(intent.getAction())) {
                toggleCorners();
            } else if (CornersPrefs.KEY_PREF_IS_PREMIUM.equals(intent.getAction())) {
                checkPremium();
            } else if (CornersPrefs.KEY_PREF_CONTROL_NOTIFICATION_ENABLED.equals(intent.getAction())) {

            }
        }
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CornersService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Shows the corners without animation, since state 1 maps to cornersView in
            // OverlayController. Adding the overlay window can fail when the overlay permission is
            // missing; that surfaces as one of the two caught exceptions and becomes a toast
            // instead of a crash.
            overlay.setOverlayState(1, false);
        } catch (SecurityException | WindowManager.BadTokenException e) {
            Toast.makeText(this, "Missing overlay permission.", Toast.LENGTH_SHORT).show();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // this method again, possibly with a null intent that this method never reads.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        overlay = new OverlayController(this);
        toggleReceiver = new ToggleReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        overlay.destroy();
        overlay.cornersView.unregisterReceiver();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleReceiver);
    }

    private void toggleCorners() {
        cornersVisible = !cornersVisible;
        // State 1 selects cornersView; state 0 falls through to OverlayManager's own
        // getOverlayForState.
        overlay.setOverlayState(cornersVisible ? 1 : 0, false);
    }

    private void checkPremium() {
        boolean isPremium = CornersPrefs.isPremium(this);
        if (!isPremium) {
            return;
        }
    }

    class OverlayController extends OverlayManager<CornersService> {

        private final CornersView cornersView;

        private OverlayController(CornersService context) {
            super(context);
            cornersView = new CornersView(this);
        }

        @Override
        protected Overlay getOverlayForState(int state) {
            switch (state) {
                case 1:
                    return cornersView;
            }
            return super.getOverlayForState(state);
        }

        @Override
        public Overlay[] getOverlays() {
            return new Overlay[] { cornersView };
        }

        /**
         * CornersView calls this after changing its window type while attached, so the view is
         * reattached with its updated layout params.
         */
        void finalizeRelease() {
            reattachOverlay(cornersView);
        }

    }

}
