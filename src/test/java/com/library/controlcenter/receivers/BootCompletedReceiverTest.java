/*
 * Follows a boot through the receiver and the job to the overlay thumb. Sending BOOT_COMPLETED
 * must leave job 100 pending for BootCompletedIntentService. The test then runs that service's
 * work by hand with a ControlService intent, takes the service start it records, and builds
 * ControlService from that exact intent. The last step checks that an OverlayControlView window is
 * attached. Overlay permission is granted first, because the service needs it to show the thumb.
 */
package com.library.controlcenter.receivers;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.library.controlcenter.service.ControlService;
import com.library.controlcenter.service.OverlayControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    /** J23: BOOT_COMPLETED reaches the receiver, its job starts ControlService, the thumb shows. */
    @Test
    public void bootCompletedStartsTheControlCenter() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast delivery is queued on the main looper, so it must be drained before the job is
        // looked up.
        ShadowLooper.idleMainLooper();

        // From O on the receiver hands the start to BootCompletedIntentService's job.
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(100);
        assertNotNull("boot job enqueued", job);
        assertEquals(new ComponentName(app, BootCompletedIntentService.class), job.getService());

        // The system runs the job's work: the intent the receiver enqueued.
        BootCompletedIntentService jobService =
                Robolectric.buildService(BootCompletedIntentService.class).create().get();
        // The test calls onHandleWork directly in place of the scheduler running the job, passing
        // the intent the receiver is expected to enqueue.
        jobService.onHandleWork(new Intent(app, ControlService.class));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ControlService.class.getName(), started.getComponent().getClassName());

        // Built from the recorded intent so the service receives what the job passed on.
        Robolectric.buildService(ControlService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        boolean thumbShown = false;
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            // The OR-assignment keeps the flag true once any attached window is the thumb.
            thumbShown |= window instanceof OverlayControlView;
        }
        assertTrue("thumb shown after boot", thumbShown);
    }
}
