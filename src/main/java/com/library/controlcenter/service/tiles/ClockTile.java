/*
 * Shows the current time and date in two text views and slides them sideways as the panel's pages
 * scroll. startListening registers a receiver for time, date, timezone, power and battery
 * broadcasts; each of these rewrites both texts. pause, stopListening and release each unregister
 * that receiver only if it is still held, then clear it, so repeated or mixed teardown calls do
 * nothing extra. Scroll callbacks choose the shift: a page with a nonzero size moves the texts by
 * the fraction it has left, and otherwise the position decides between no shift and a full shift.
 */
package com.library.controlcenter.service.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.debug.log.Logger;
import com.library.controlcenter.R;
import com.library.controlcenter.service.ControlService;
import com.library.controlcenter.service.NotificationView;
import com.library.controlcenter.util.DateTimeUtils;
import com.library.controlcenter.views.PageView;

public class ClockTile implements ControlService.Releasable, Tile, PageView.OnPageScrollListener {

    private final View root;
    private final NotificationView container;

    final AppCompatTextView dateView;
    final AppCompatTextView hoursView;

    /**
     * Non-null only while registered; the null checks in the three teardown methods depend on
     * this.
     */
    private BroadcastReceiver timeReceiver;

    public ClockTile(NotificationView container, View root) {
        this.container = container;
        this.root = root;
        this.hoursView = root.findViewById(R.id.txtVHClockHours);
        this.dateView = root.findViewById(R.id.txtVHClockDate);
        this.hoursView.setVisibility(View.VISIBLE);
        this.dateView.setVisibility(View.VISIBLE);

    }

    public void updateTime() {
        dateView.setText(DateTimeUtils.currentDate());
        hoursView.setText(DateTimeUtils.currentTime());
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, float positionOffsetPixels,
                               int pageSize, float positionSize, PageView.Page page) {

        // With a sized page the offset is 1 - positionSize, so positionSize 0.25 applies three
        // quarters of the full shift.
        if (page != null && pageSize != 0) {
            applyOffset(1 - positionSize);
        }

        else if (position == 1 || positionOffset > 0){
            Logger.log("page 1");
            hoursView.setTranslationX(0);
            dateView.setTranslationX(0);
        } else if (position == 0){
            applyOffset(1.0f);
        }
    }

    /**
     * Moves both texts so their right edges meet at start. Offset 0 leaves them centred. Example:
     * width 1080, margin 40, hours 300 wide gives start 1040, hoursEnd 690 and a full shift of
     * 350.
     */
    private void applyOffset(float offset) {
        int dateWidth = (int) dateView.getPaint().measureText(dateView.getText().toString());
        int hoursWidth = (int) hoursView.getPaint().measureText(hoursView.getText().toString());

        // The width difference is halved in integer arithmetic before it becomes a float, so odd
        // differences lose half a pixel; for example (1080 - 301) / 2 gives 389.
        float dateStart = (root.getWidth() - dateWidth)/2;
        float hoursEnd = (root.getWidth() - hoursWidth)/2 + hoursWidth;

        int start = root.getWidth() -
                root.getContext().getResources().getDimensionPixelSize(R.dimen.clock_left_margin);

        // Each view moves by offset times the gap between its own right edge and start; the date's
        // right edge is dateStart + dateWidth.
        hoursView.setTranslationX(offset * (start - hoursEnd));
        dateView.setTranslationX(offset * (start - (dateStart + dateWidth)));
    }

    @Override
    public void startListening() {
        timeReceiver = new TimeReceiver();
        IntentFilter filter = new IntentFilter();
        // The receiver ignores which action arrived; every listed broadcast simply triggers
        // updateTime.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        container.getContext().registerReceiver(timeReceiver, filter);
        // Draws the time immediately instead of waiting for the first per-minute tick.
        updateTime();
    }

    @Override
    public void stopListening() {
        if (timeReceiver != null) {
            // if this wasn't released by pause, release now.
            container.getContext().unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }
    }

    @Override
    public void pause() {
        if (timeReceiver != null) {
            container.getContext().unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {

    }

    @Override
    public void release() {
        if (timeReceiver != null) {
            // if this wasn't released by pause, release now.
            container.getContext().unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }
    }

    private class TimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    }


}
