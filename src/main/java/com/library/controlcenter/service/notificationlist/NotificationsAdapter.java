package com.library.controlcenter.service.notificationlist;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.debug.log.Logger;
import com.library.controlcenter.notifications.MusicNotificationService;
import com.library.controlcenter.service.NotificationView;
import com.library.controlcenter.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Shows the clock card, the ad card and the active notifications of the bound MusicNotificationService */
@SuppressWarnings("UnusedParameters")
public class NotificationsAdapter extends RecyclerView.Adapter
        implements ServiceConnection, MusicNotificationService.NotificationEventListener {

    /**
     * The NotificationView given to the constructor; ClockViewHolder reaches its clockPanel
     * through this field.
     */
    protected final NotificationView host;

    private final Context context;
    /**
     * Contains the clock, ad, error and notification cards
     */
    private ArrayList<CardItem> items;
    /**
     * Null for premium users or after removeAdCard. When set, it sits at index 1 right after
     * the clock, and headerCount is then 2.
     */
    @Nullable
    private AdCard adCard;
    private final ClockCard clockItem;
    private MusicNotificationService service;
    //true once connect() has run
    private boolean started = false;
    //true when the service is bound
    private boolean bound = false;
    //the number of items that will always be the first items in the list (clock and ad cards)
    private int headerCount = 1;
    /**
     * The holder last stored by setExpanded. It is cleared when that holder is recycled, so a
     * reused view is never treated as the expanded one.
     */
    private NormalNotificationViewHolder expandedHolder;
    private final NotificationFilter notificationFilter;
    private RecyclerView recyclerView;
    /**
     * The {@link PendingUpdate}s posted to the {@link RecyclerView} that have not run yet
     */
    private final ArrayList<PendingUpdate> pendingUpdates = new ArrayList<>();
    //the count of service connections, used in crash logs
    private int connectionCount = 0;

    /**
     * connect() reads recyclerView, so onAttachedToRecyclerView must run before connect().
     */
    public NotificationsAdapter(NotificationView host) {
        context = host.getContext();
        this.host = host;
        clockItem = new ClockCard();
        notificationFilter = new NotificationFilter(context);
    }

    /**
     * Builds the header cards, then binds to the running service. It returns early while bound, so
     * headerCount and adCard are only rebuilt after disconnect().
     */
    public void connect() {
        if (bound) {
            Log.w("NotificationsAdapter", "connect: already bound");
            return;
        }

        Logger.log(PreferenceStore.isPremiumUser(context));

        // headerCount must equal the number of cards before the first notification: clock plus ad
        // gives 2, clock alone gives 1.
        if (!PreferenceStore.isPremiumUser(context)) {
            adCard = new AdCard(context, this);
            headerCount = 2;
        } else {
            adCard = null;
            headerCount = 1;
        }

        // Flags 0 omit BIND_AUTO_CREATE, so this bind never starts the service itself; that is why
        // isServiceRunning is checked first.
        Intent intent = new Intent(context, MusicNotificationService.class);
        intent.setAction("NotificationService.DIRECT_BIND");

        //if the service doesn't run, or fails to bind
        if (!MusicNotificationService.isServiceRunning(MusicNotificationService.class, context) ||
                !context.bindService(intent, this, 0)) {

            Log.e("NotificationsAdapter", "NotificationsAdapter: notification service failed to bind");

            // On failure the list is only clock, optional ad and an error card. bound stays false,
            // so disconnect() won't unbind and the tick runs once without rescheduling.
            items = new ArrayList<>();
            items.add(clockItem);

            if (adCard != null)
                items.add(adCard);

            items.add(new ErrorCard("Error connecting to the notification service"));

            notifyDataSetChanged(); //dataset totally changed
        } else {
            // items stay unchanged until onServiceConnected loads the active notifications.
            bound = true;
        }

        //set time tick handler
        recyclerView.removeCallbacks(timeTickRunnable);
        // Removing first keeps one tick pending when connect() runs again. The first tick fires
        // after 20 s.
        recyclerView.postDelayed(timeTickRunnable, 20000L);
        // Once started, onServiceConnected loads through postUpdate instead of assigning items
        // directly.
        started = true;
    }

    /**
     * The listener is detached first so no further events reach this adapter. The tick is
     * cancelled only when bound, because it only reschedules itself while bound.
     */
    public void disconnect() {
        if (service != null) {
            service.setEventListener(null);
            service = null;
        }
        if (bound) {
            context.unbindService(this);
            bound = false;
            recyclerView.removeCallbacks(timeTickRunnable);
        }
    }

    public void invalidateView() {
        recyclerView.invalidate();
    }

    /**
     * Non-notification positions (clock, ad, error) are ignored. The delete intent is sent before
     * the notification is cancelled through the service.
     */
    void closeNotification(int positionToClose) {
        if (positionToClose < 0 || service == null) {
            Log.e("NotificationsAdapter", "closeNotification: position invalid or notification service disconnected");
            return;
        }

        if (!(items.get(positionToClose) instanceof NotificationCard))
            return;

        NotificationCard notificationCard = (NotificationCard) items.get(positionToClose);

        PendingIntent intent = notificationCard.getNotificationToShow().deleteIntent;
        if (intent != null) {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        cancelNotification(notificationCard.statusBarNotification);
    }

    /**
     * On an invalid position or no service, the holder is marked expanded and then
     * expandNotification(null) updates and clears the stored holder.
     */
    void openNotification(NormalNotificationViewHolder holder) {
        int positionToOpen = holder.getAdapterPosition();

        if (positionToOpen < 0 || service == null) {
            Log.e("NotificationsAdapter", "openNotification: position invalid or notification service disconnected");
            holder.setExpanded(true);
            expandNotification(null); //just to make sure we'll collapse all notifications

            return;
        }

        // Only notification holders call this, so the card is cast without a check.
        NotificationCard notificationToOpen = (NotificationCard) items.get(positionToOpen);

        expandNotification(holder);

        handleOpenRequest(notificationToOpen);
        host.closePanel();
    }

    /**
     * Expands a notification. Calls setExpanded.
     *
     * @param newExpandedHolder - the holder to expand
     */
    public void expandNotification(NormalNotificationViewHolder newExpandedHolder) {
        setExpanded(newExpandedHolder, true);
    }

    /**
     * Updates the last expanded ViewHolder, then stores the new ViewHolder as the expanded one
     *
     * @param newExpandedHolder The new expanded holder, or null to remove the current expanded
     */
    @SuppressWarnings("SameParameterValue")
    public void setExpanded(NormalNotificationViewHolder newExpandedHolder, boolean expand) {
        // The previously stored holder always gets the expand flag, even when it is the same
        // holder as the new one.
        if (expandedHolder != null) {
            expandedHolder.setExpanded(expand); //update last holder
        }

        // A holder with no adapter position is reset and not stored; the earlier stored holder is
        // kept.
        if (newExpandedHolder != null && newExpandedHolder.getAdapterPosition() < 0) {
            newExpandedHolder.setExpanded(false);

            Log.e("NotificationsAdapter", "notifyExpanded: viewholder has invalid position :" + newExpandedHolder.getAdapterPosition());
            return;
        }

        expandedHolder = newExpandedHolder;
    }

    public void handleOpenRequest(Object item) {
        if (!(item instanceof NotificationCard))
            return;

        NotificationCard notificationToOpen = (NotificationCard) item;

        //set index of item
        int indexOfItem = indexOfItem(notificationToOpen);

        // When the card is not found, the card passed in is used, and its content intent may
        // already be cancelled.
        if (indexOfItem < 0) {
            Log.e("NotificationsAdapter", "onNotificationOpenRequest: notification was not found in the list, pending intent might be cancelled");
        } else {
            notificationToOpen = (NotificationCard) items.get(indexOfItem);
        }

        PendingIntent intent = notificationToOpen.getNotificationToShow().contentIntent;

        // Auto-cancel notifications are removed when opened. Others stay, and are only collapsed
        // when they are the expanded holder.
        if ((notificationToOpen.getNotificationToShow().flags & Notification.FLAG_AUTO_CANCEL)
                == Notification.FLAG_AUTO_CANCEL) {
            cancelNotification(notificationToOpen.statusBarNotification);
        } else if (expandedHolder != null && expandedHolder.getAdapterPosition() == indexOfItem) {
            expandNotification(null); //make sure we collapse if we don't cancel this notification
        }

        if (intent != null) {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        } else {
            Log.w("NotificationsAdapter",
                    "openNotification: this notification had no intent to run - "
                            + notificationToOpen.statusBarNotification.getPackageName());
        }
    }

    /**
     * Cancels a notification on the connected notification service
     *
     * @param statusBarNotification notification to cancel
     */
    private void cancelNotification(StatusBarNotification statusBarNotification) {
        Logger.log("cancelNotification");
        // From Lollipop the notification is cancelled by key; earlier versions use package, tag
        // and id. service must be connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            service.cancelNotification(statusBarNotification.getKey());
        } else {
            service.cancelNotification(statusBarNotification.getPackageName(),
                    statusBarNotification.getTag(), statusBarNotification.getId());
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.service = ((MusicNotificationService.NotificationBinder) service).getService();
        this.service.setEventListener(this);

        @SuppressWarnings("MismatchedReadAndWriteOfArray")
                StatusBarNotification[] activeNotifications = null;
        // A runtime failure is reported with the connection count, and the list is left as it was.
        try {
            activeNotifications = this.service.getActiveNotifications();
        } catch (RuntimeException e) {
            com.crashlytics.android.Crashlytics.log("NotiAdapter: " + connectionCount + " got " + e.getMessage());
            com.crashlytics.android.Crashlytics.logException(e);
        }
        //track how many times we connect here
        connectionCount++;
        if (activeNotifications == null) {
            Log.e("NotificationsAdapter", "onServiceConnected: connected but active notifications are null");
        } else if (started) {
            // After connect() the reload goes through postUpdate, so it is ordered with add/remove
            // updates and diffed against the current list.
            postUpdate(new LoadNotificationsUpdate(activeNotifications));
        } else {
            items = notificationFilter.filterNotifications(context, activeNotifications);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.e("NotificationsAdapter", "onServiceDisconnected: disconnected from the service!");
        service.setEventListener(null);
        service = null;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.d("NotificationsAdapter", "onNotificationPosted: "
                + sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                + " from " + sbn.getPackageName());

        // Notifications that fail the filter rules are ignored for both posting and removal,
        // matching the ones never added.
        if (!notificationFilter.matchesAllRules(sbn)) {
            return;
        }

        postUpdate(new AddItemUpdate(sbn));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.d("NotificationsAdapter", "onNotificationRemoved title: " +
                sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));

        if (!notificationFilter.matchesAllRules(sbn)) {
            return;
        }

        postUpdate(new RemoveItemUpdate(sbn));
    }

    /**
     * Posts the update to the recycler view, or runs it right away if the recycler view is
     * not attached to a window
     */
    private void postUpdate(PendingUpdate runnable) {
        // Posted updates run in order on a later UI loop. When not attached, queued ones are
        // flushed first so this one never runs ahead of them.
        if (recyclerView != null && recyclerView.isAttachedToWindow()) {
            pendingUpdates.add(runnable);
            recyclerView.post(runnable);
        } else {
            flushPendingUpdates(); //make sure that all other updates have finished
            runnable.run(); //now we can run this update
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ViewHolderBase createHolder(ViewGroup parent, int viewType) {
        return ViewHolderBase.create(this, parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewHolderBase) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolderWithPayloads((ViewHolderBase) holder, position, payloads);
    }

    /**
     * Runs queued updates now, in order, and cancels their posted callbacks. Each run removes
     * itself from the queue; if the head is unchanged afterwards, the loop stops rather than
     * spinning forever.
     */
    private void flushPendingUpdates() {
        if (recyclerView == null)
            return;
        PendingUpdate lastRunnable = null;
        while (pendingUpdates.size() > 0) {
            if (pendingUpdates.get(0) == lastRunnable) {
                if (lastRunnable != null) {
                    Log.e("NotificationsAdapter", "forcePendingUpdatesNow: runnable"
                            + lastRunnable.getClass() + " has not removed itself from mRecyclerRunnables!");
                } else {
                    Log.e("NotificationsAdapter", "forcePendingUpdatesNow: null in mRecyclerRunnables");
                }

                return;
            }

            lastRunnable = pendingUpdates.get(0);
            lastRunnable.run();
            recyclerView.removeCallbacks(lastRunnable);
        }
    }

    public void bindViewHolder(ViewHolderBase holder, int position) {
        CardItem item = items.get(position);
        holder.bind(item);
    }

    /**
     * An empty payload list means a full bind. Strings are matched with ==, which holds only for
     * the same interned literals, such as "TIME_TICK" posted by timeTickRunnable.
     */
    public void bindViewHolderWithPayloads(ViewHolderBase holder, int position, List<Object> payloads) {
        if (payloads.size() < 1) {
            //bind normally
            bindViewHolder(holder, position);
            return;
        }

        CardItem item = items.get(position);

        boolean partialUpdate = false;
        boolean timeTick = false;

        //handle payloads
        for (Object payload : payloads) {
            if (payload instanceof Bundle) {
                partialUpdate = true;

                Bundle payloadData = (Bundle) payload;
                holder.bindPartial(item, payloadData);
            } else if (payload == "TIME_TICK") {
                timeTick = true;
            } else if (payload == "UPDATE_COLLAPSE_NOTIFICATION") {
                if (holder instanceof NormalNotificationViewHolder) {
                    ((NormalNotificationViewHolder) holder).setExpanded(true);
                }
            } else {
                Log.e("NotificationsAdapter", "onBindViewHolder: invalid update object," +
                        " only Bundles ViewHolderBase.TIME_TICK and " +
                        "NormalNotificationViewHolder.UPDATE_COLLAPSE_NOTIFICATION are allowed: "
                        + payload.getClass().getName() + " toString(): " + payload);
            }
        }

        // Called once, after every Bundle payload has been applied.
        if (partialUpdate) {
            //call after all the payloads are processed
            holder.onPayloadApplied(item);
        }

        // forceStableUpdate is false when a partial update already ran in this bind.
        if (timeTick) {
            //apply time tick
            holder.onTimeTick(item, !partialUpdate); //don't force an update event if we've already executed one
        }
    }

    public void recycleViewHolder(ViewHolderBase holder) {
        holder.onRecycled();
        if (holder == expandedHolder) {
            expandedHolder = null;
        }
    }

    @Override
    public int getItemCount() {
        // Before the first load items is null, which counts as 0 items.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getLayoutRes();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Flush while recyclerView is still set: queued updates return early once it is null and
        // would be lost.
        flushPendingUpdates(); //process all other updates that were queued up

        this.recyclerView = null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((ViewHolderBase) holder);
    }

    /**
     * Called when the ViewHolder is attached to a window
     */
    public void attachViewHolder(ViewHolderBase holder) {
        holder.onAttached();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachViewHolder((ViewHolderBase) holder);
    }

    /**
     * Called when the ViewHolder has been detached from a window
     */
    public void detachViewHolder(ViewHolderBase holder) {
        holder.onDetached();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        detachViewHolder((ViewHolderBase) holder);
    }

    /**
     * Calls {@link #notifyItemRangeChanged} with a TIME_TICK payload for all items after the header items,
     * and runs again after 20 seconds while the service is bound
     */
    private final Runnable timeTickRunnable = new Runnable() {
        @Override
        public void run() {
            // With only header cards there is nothing to tick, and the tick is not rescheduled, so
            // ticking stops until connect() posts it again.
            if (getItemCount() <= headerCount)
                return;

            // For example, headerCount 2 with 5 items refreshes positions 2 to 4, a count of 3.
            notifyItemRangeChanged(headerCount, getItemCount() - headerCount, "TIME_TICK");

            if (bound && recyclerView != null) {
                //reset TTC
                recyclerView.removeCallbacks(this);
                recyclerView.postDelayed(this, 20000L);
            }
        }
    };

    /**
     * Matches by isSameItem, not equals. Returns -1 when the card is absent; items must be
     * non-null.
     */
    private int indexOfItem(CardItem notificationCard) {
        for (int i = 0; i < items.size(); i++) {
            CardItem cardItem = items.get(i);
            if (cardItem.isSameItem(notificationCard)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts after the header cards. Any remaining non-notification cards are skipped by
     * closeNotification.
     */
    public void closeNotifications() {
        for (int i = headerCount; i < items.size(); i++) {
            closeNotification(i);
        }
    }

    /**
     * Removes the ad card and clears the field; the clock is then the only header.
     */
    public void removeAdCard() {
        if (adCard == null)
            return;

        if (items != null) {
            int adPosition = indexOfItem(adCard);
            if (adPosition >= 0) {
                items.remove(adPosition);
                notifyItemRemoved(adPosition);
            }
        }
        adCard = null;
        headerCount = 1;
    }

    /**
     * The base class used for all update tasks in this adapter
     * <p/>
     * Every PendingUpdate is passed to the {@link #pendingUpdates} collection before it's passed
     * to {@link RecyclerView#post(Runnable)}.
     * <p/>
     * If {@link #run()} is called from another location, the invocation from RecyclerView will
     * do nothing, and vice versa, so every PendingUpdate runs only once
     */
    private abstract class PendingUpdate implements Runnable {
        /**
         * getAndSet lets only the first caller run execute(), whether that is the flush or the
         * posted callback.
         */
        private final AtomicBoolean executed = new AtomicBoolean(false);

        /**
         * Perform all update logic here.
         */
        abstract void execute();

        /**
         * Runs the update if it has not run yet
         */
        @Override
        public final void run() {
            if (executed.getAndSet(true))
                return;
            // Leaving the queue before execute() lets flushPendingUpdates see progress after each
            // run.
            pendingUpdates.remove(this);
            execute();
        }
    }

    private abstract class NotificationUpdate extends PendingUpdate {
        final StatusBarNotification notification;

        public NotificationUpdate(StatusBarNotification notification) {
            this.notification = notification;
        }

        /**
         * Applies the update to the list
         *
         * @param toAdd    the card built from the notification of this update
         * @param existing the existing item, or null if one doesn't exist
         * @param position the position of the existing item
         */
        abstract void applyUpdate(NotificationCard toAdd, CardItem existing, int position);

        @Override
        public void execute() {
            // The update is dropped when detached or before the first load.
            if (recyclerView == null || items == null) {
                return; //if the adapter has not been reattached
            }
            NotificationCard cardToAdd = new NotificationCard(notification);

            int position = indexOfItem(cardToAdd);
            CardItem itemInList = null;
            if (position > -1)
                itemInList = items.get(position);

            applyUpdate(cardToAdd, itemInList, position);
        }
    }

    private final class AddItemUpdate extends NotificationUpdate {

        public AddItemUpdate(StatusBarNotification notification) {
            super(notification);
        }

        @Override
        public void applyUpdate(NotificationCard cardToAdd, CardItem existing, int position) {
            if (existing == null) {
                //add new item after the header items
                items.add(headerCount, cardToAdd);
                notifyItemInserted(headerCount);
            } else { //handle item already exists
                //update the current item to have the new notification values
                items.set(position, cardToAdd);

                if (!existing.isSameContent(cardToAdd)) {
                    notifyItemChanged(position, existing.getChangePayload(cardToAdd));
                }
            }
        }
    }

    /**
     * Removes an item from the data set, if it is in the list
     */
    private final class RemoveItemUpdate extends NotificationUpdate {

        public RemoveItemUpdate(StatusBarNotification notification) {
            super(notification);
        }

        @Override
        public void applyUpdate(NotificationCard removedNotification, CardItem existing, int position) {
            if (existing == null) {
                Log.w("NotificationsAdapter", "RemoveFromDataSetRunnable - updateItem: this item is not in the list: " + removedNotification.getPackageName());
            } else {
                items.remove(position);
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * Replaces the whole list with the cards built from the given notifications
     */
    private final class LoadNotificationsUpdate extends PendingUpdate {
        final StatusBarNotification[] notifications;

        public LoadNotificationsUpdate(StatusBarNotification[] notifications) {
            this.notifications = notifications;
        }

        @Override
        public void execute() {
            if (recyclerView == null) {
                return; //if the adapter has not been reattached
            }
            // Rebuilds the same header layout that headerCount describes: clock at 0 and the ad
            // card at 1 when present.
            ArrayList<CardItem> newItems = notificationFilter.filterNotifications(context, notifications);
            //add the clock
            newItems.add(0, clockItem);
            if (adCard != null)
                newItems.add(1, adCard);

            // On the first load there is no old list to diff against.
            if (items == null) {
                Logger.trace();
                //apply directly
                items = newItems;

                notifyDataSetChanged();
                return;
            }

            // Calculate DiffUtils
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(
                    new ItemsDiffCallback(items, newItems), true);

            //data set should be unchanged during this whole period
            result.dispatchUpdatesTo(NotificationsAdapter.this);

            // The diff was computed against the old list, so that list stays in place until the
            // updates are dispatched.
            items = newItems;
        }

    }

    /**
     * Uses the same CardItem rules as AddItemUpdate: isSameItem, isSameContent and
     * getChangePayload.
     */
    private final class ItemsDiffCallback extends DiffUtil.Callback {
        private final ArrayList<CardItem> oldItems;
        private final ArrayList<CardItem> newItems;

        public ItemsDiffCallback(ArrayList<CardItem> oldItems, ArrayList<CardItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).isSameItem(newItems.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).isSameContent(newItems.get(newItemPosition));
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).getChangePayload(newItems.get(newItemPosition));
        }
    }
}
