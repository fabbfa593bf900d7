package com.library.controlcenter.service.notificationlist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.library.controlcenter.R;

/**
 * DATATYPE is the card type this holder binds.
 */
public abstract class ViewHolderBase<DATATYPE> extends RecyclerView.ViewHolder {

    final NotificationsAdapter adapter;

    public ViewHolderBase(NotificationsAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;
    }

    /**
     * viewType is a layout resource id taken from CardItem.getLayoutRes. Any layout besides these
     * four throws with its resource name. Views are inflated unattached because RecyclerView
     * attaches them itself.
     */
    public static ViewHolderBase create(NotificationsAdapter adapter, ViewGroup parent, @LayoutRes int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View baseView = inflater.inflate(viewType, parent, false);

        if (viewType == R.layout.vh_notification_normal) {

            return new NormalNotificationViewHolder(adapter, baseView);
        } else if (viewType == R.layout.vh_notification_error) {
            return new ErrorViewHolder(adapter, baseView);
        } else if (viewType == R.layout.vh_clock) {
            return new ClockViewHolder(adapter, baseView);
        } else if(viewType == R.layout.vh_facebook_native_ad) {
            return new NativeAdViewHolder(adapter, baseView);
        } else {
            throw new IllegalArgumentException("Unknown viewtype: "
                    + parent.getContext().getResources().getResourceName(viewType));
        }
    }

    protected Context getContext() {
        return itemView.getContext();
    }

    /**
     * Called when cleaning this ViewHolder for reuse. This is different then onAttached(), treat it here like this ViewHolder
     * no longer exists
     */
    abstract void onRecycled();

    /**
     * Binds the given DATATYPE to this ViewHolder
     */
    abstract void bind(DATATYPE item);

    /**
     * Partial binds the given DATATYPE to this ViewHolder, using the given payload
     * Calls to this method should only be expected after bind() and on the UI thread
     *
     * @param item              the item to use for the update
     * @param updateInformation the partial update information for this update
     */
    abstract void bindPartial(DATATYPE item, Bundle updateInformation);

    /**
     * Called from the adapter when a TIME_TICK payload is bound to this ViewHolder.
     *
     * @param item              The item to use to refresh the view contents
     * @param forceStableUpdate false if partial updates were already applied in the same bind,
     *                          true otherwise
     */
    void onTimeTick(DATATYPE item, boolean forceStableUpdate) {

    }

    /**
     * Called after the adapter has applied all payloads by calling {#bindPartial(Object, Bundle)}
     */
    void onPayloadApplied(DATATYPE currentData) {

    }

    /**
     * Called when this ViewHolder is attached to a window
     */
    void onAttached() {

    }

    /**
     * Called when this ViewHolder is detached from a window
     */
    void onDetached() {

    }


}
