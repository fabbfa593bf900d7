/*
 * On any broadcast it receives, hands an intent for ControlService to BootCompletedIntentService,
 * which starts it directly before Android O or through queued work from O on.
 */
package com.library.controlcenter.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.debug.log.Logger;
import com.library.controlcenter.service.ControlService;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.trace();
        BootCompletedIntentService.enqueueBootWork(context,
                new Intent(context, ControlService.class));
    }
}
