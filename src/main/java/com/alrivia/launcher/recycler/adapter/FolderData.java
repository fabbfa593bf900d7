/*
 * Represents a folder cell whose preview holds at most maxPreviewItems apps. The preview comes
 * from a list, or from a sparse array with fill items and chosen ids removed. StaticFolderData
 * instead keeps the full child list plus a container id and slot, and refuses adapter use; it
 * supports removing a child or unwrapping a folder that has one child. FolderViewHolder draws the
 * folder background, the title and the preview thumbnails. It stores each thumbnail's item id so
 * icons that load later find their thumbnail, and it rotates the thumbnails around the folder
 * icon's centre during a drag.
 */
package com.alrivia.launcher.recycler.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.debug.log.Logger;
import com.library.controlcenter.util.PreferenceStore;
import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.appmanager.IconLoader;
import com.alrivia.launcher.recycler.DragController;
import com.alrivia.launcher.ui.view.BitmapImageView;
import com.alrivia.launcher.util.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderData extends DragItem {

    /**
     * Public and not final. The view holder sizes its arrays from this value when created, and its
     * constructor fills exactly nine thumbnail views.
     */
    public static int maxPreviewItems = 9;

    private String title;
    /**
     * Holds only the preview items, never more than maxPreviewItems, each cast to AppData.
     */
    private ArrayList<AppData> items = new ArrayList<>(maxPreviewItems);

    /**
     * excluding lists item ids to leave out, along with fill items, before the first
     * maxPreviewItems entries become the preview.
     */
    public FolderData(long itemId, String title, SparseArray<DragItem> items, long... excluding) {
        super(itemId);
        // The sparse array is filtered first, then setItems trims it to the preview size.
        setItems(collectItemsExcluding(items, excluding));
        this.title = title;
    }

    public FolderData(long itemId, String title, List<DragItem> items) {
        super(itemId);
        setItems(items);
        this.title = title;
    }

    @Override
    public boolean hasItemId(long itemId) {
        if (super.hasItemId(itemId)) {
            return true;
        }
        for (AppData data : items) {
            if (data.getItemId() == itemId) {
                return true;
            }
        }
        return false;
    }

    void setItems(List<DragItem> items) {
        // Cleared first, so an empty list leaves an empty preview.
        this.items.clear();
        if (items.size() < 1) {
            return;
        }
        for (int i = 0; i < maxPreviewItems && i < items.size(); i++) {
            // Any item that is not AppData throws ClassCastException here.
            this.items.add((AppData) items.get(i));
        }
    }

    void setTitle(String title) {
        this.title = title;
    }

    /**
     * Swaps item into the preview slot holding the same id; returns false when that id is not
     * previewed.
     */
    boolean replaceItem(AppData.AppDataItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId() == item.getItemId()) {
                items.set(i, item);
                return true;
            }
        }
        return false;
    }

    private AppData findItem(long itemId) {
        for (AppData data : items) {
            if (itemId == data.getItemId()) {
                return data;
            }
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "FolderData: " + title + items;
    }

    public static List<DragItem> collectItemsExcluding(SparseArray<DragItem> from, long... excluding) {
        ArrayList<DragItem> collected = new ArrayList<>();
        // Sorts the caller's array in place because binarySearch needs sorted input; the result
        // keeps the sparse array's key order.
        Arrays.sort(excluding);
        for (int i = 0; i < from.size(); i++) {
            DragItem item = from.valueAt(i);
            // Fill items never enter a folder preview.
            if (!item.isFillItem()) {
                if (Arrays.binarySearch(excluding, item.getItemId()) < 0) {
                    collected.add(from.valueAt(i));
                }
            }
        }
        return collected;
    }

    @Override
    public int getItemType() {
        return R.layout.recyclerview_folder;
    }


    public static class StaticFolderData extends FolderData implements DragItemInfo {

        private List<AppData.AppDataItem> children;
        private final long folderId;
        private final int slot;

        public StaticFolderData(long itemId, String title, List<AppData.AppDataItem> children, long folderId, int slot) {
            // The cast selects the list constructor. The null is never read because this class
            // overrides setItems to do nothing, so the base preview stays empty.
            super(itemId, title, (List<DragItem>) null);
            this.folderId = folderId;
            this.slot = slot;
            // The list is stored as given, so removeChild also changes the caller's list.
            this.children = children;
        }

        @Override
        public int getItemType() {
            // Always throws, so this type cannot be used as an adapter item.
            throw new NullPointerException("Static folder data cannot be put inside of an adapter");
        }

        @Override
        public long getContainerId() {
            return folderId;
        }

        @Override
        public int getSlot() {
            return slot;
        }

        @Override
        void setItems(List<DragItem> items) {

        }

        public int getChildCount() {
            return children.size();
        }

        /**
         * Needs exactly one child. The result keeps the child's id and data but takes the folder's
         * container id and slot.
         */
        public AppData.AppDataItem unwrapSingleChild() {
            if (getChildCount() != 1) {
                throw new IllegalStateException("This folder must have exactly 1 child before calling this");
            }
            AppData.AppDataItem child = children.get(0);
            return new AppData.AppDataItem(child.getItemId(), folderId, slot, child);
        }

        public List<DragItem> getChildrenAsItems() {
            List<DragItem> items = new ArrayList<>();
            // Capped at maxPreviewItems, like the base preview.
            for (int i = 0; i < children.size() && i < maxPreviewItems; i++) {
                items.add(children.get(i));
            }
            return items;
        }

        public SparseArray<DragItem> getChildrenBySlot() {
            SparseArray<DragItem> bySlot = new SparseArray<>();
            for (int i = 0; i < children.size(); i++) {
                AppData.AppDataItem item = children.get(i);
                // Children that share a slot overwrite each other, so the last one in list order
                // wins.
                bySlot.put(item.getSlot(), item);
            }
            return bySlot;
        }

        public void removeChild(AppData.AppDataItem child) {
            // Matches by item id, removes only the first match, and throws when nothing matches.
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).getItemId() == child.getItemId()) {
                    children.remove(i);
                    return;
                }
            }
            throw new IllegalArgumentException("Invalid app provided, does not exist in this folder!");
        }

    }

    static class FolderViewHolder extends DragItemViewHolder<FolderData> {

        final TextView titleView;
        final BitmapImageView iconView;
        /**
         * -1 marks an empty thumbnail; any other value is the id of the app shown there.
         */
        final long[] thumbIds = new long[maxPreviewItems];
        final ImageView[] thumbViews = new ImageView[maxPreviewItems];
        /**
         * Only updateThumbPivots reads this, and it leaves the pivots alone while the flag is
         * true.
         */
        boolean frozen = false;
        /**
         * The launcher style used for the current background; bindData compares it on every bind.
         */
        int themeMode;


        FolderViewHolder(View view) {
            super(view);
            themeMode = AppPreferences.getLauncherStyle(view.getContext());
            iconView = view.findViewById(R.id.recyclerview_item_icon);
            applyFolderBackground(view.getContext());
            thumbViews[0] = view.findViewById(R.id.recyclerview_folder_thumb_1);
            thumbViews[1] = view.findViewById(R.id.recyclerview_folder_thumb_2);
            thumbViews[2] = view.findViewById(R.id.recyclerview_folder_thumb_3);
            thumbViews[3] = view.findViewById(R.id.recyclerview_folder_thumb_4);
            thumbViews[4] = view.findViewById(R.id.recyclerview_folder_thumb_5);
            thumbViews[5] = view.findViewById(R.id.recyclerview_folder_thumb_6);
            thumbViews[6] = view.findViewById(R.id.recyclerview_folder_thumb_7);
            thumbViews[7] = view.findViewById(R.id.recyclerview_folder_thumb_8);
            thumbViews[8] = view.findViewById(R.id.recyclerview_folder_thumb_9);
            titleView = view.findViewById(R.id.recyclerview_folder_text);

            applyIconMargins(iconView);
            Arrays.fill(thumbIds, -1L);

            iconView.setDoIconPressAnimation(true);
            iconView.setTargetViews(thumbViews);
        }

        private void applyFolderBackground(Context context) {
            int launcherStyle = AppPreferences.getLauncherStyle(context);
            // Style 1 picks the dark background only for premium users; every other case uses the
            // standard background.
            if (launcherStyle == 1) {
                if (PreferenceStore.isPremiumUser(context)) {
                    iconView.setImageResource(R.drawable.bg_folder_dark);
                } else {
                    iconView.setImageResource(R.drawable.bg_folder);
                }
            } else {
                iconView.setImageResource(R.drawable.bg_folder);
            }
            // Recorded so bindData reapplies the background only after the style changes.
            themeMode = launcherStyle;
        }

        @Override
        void bindData(FolderData data, int position) {
            if (themeMode != AppPreferences.getLauncherStyle(iconView.getContext())) {
                applyFolderBackground(iconView.getContext());
                Logger.debug("set folder background");
            }
            titleView.setText(data.getTitle());
            // Loops over every thumbnail slot, so slots beyond the folder's item count are hidden
            // and their ids reset to -1.
            for (int i = 0; i < maxPreviewItems; i++) {
                AppData info = null;
                if (i < data.items.size()) {
                    info = data.items.get(i);
                }
                if (info != null) {
                    thumbIds[i] = info.getItemId();
                    thumbViews[i].setVisibility(View.VISIBLE);
                    final IconLoader iconLoader = getIconLoader();
                    if (iconLoader != null) {
                        // Passes the adapter position on to the loader; without a loader, the
                        // thumbnail keeps its current bitmap.
                        Bitmap bitmap = iconLoader.getBitmap(info, position);
                        thumbViews[i].setImageBitmap(bitmap);
                    }
                } else {
                    thumbViews[i].setVisibility(View.INVISIBLE);
                    thumbIds[i] = -1;
                }
            }
        }

        @Override
        void onIconLoaded(AppGridAdapter.IconPayload payload, FolderData data) {
            int which = -1;
            // Finds the thumbnail by item id; a payload for an app not previewed here is ignored.
            for (int i = 0; i < maxPreviewItems; i++) {
                if (thumbIds[i] == payload.getItemId()) {
                    which = i;
                    break;
                }
            }
            if (which > -1) {
                if (payload.isIconLoaded()) {
                    IconLoader iconLoader = getIconLoader();
                    // A loaded payload with no bitmap falls back to the loader, using the stored
                    // preview item and position 0. A payload that is not loaded clears the
                    // thumbnail.
                    if (payload.getIcon() == null && iconLoader != null) {
                        Bitmap bitmap = iconLoader.getBitmap(data.findItem(payload.getItemId()), 0);
                        thumbViews[which].setImageBitmap(bitmap);
                    } else {
                        thumbViews[which].setImageBitmap(payload.getIcon());
                    }
                } else {
                    thumbViews[which].setImageBitmap(null);
                }
            }
        }

        @Override
        void applyState(DragController state) {
            if (state.isDragging()) {
                setIconRotation(state.getProgress());
            } else if (canDragOut()) {
                updateThumbPivots();
                for (ImageView view : thumbViews) {
                    view.animate().rotation(0f).setInterpolator(OVERSHOOT_INTERPOLATOR);
                }
                iconView.animate().rotation(0f).setInterpolator(OVERSHOOT_INTERPOLATOR);
            } else {
                resetThumbs();
            }
        }

        // Pivots each thumbnail around the folder icon's centre so they rotate together
        private void updateThumbPivots() {
            if (frozen) return;
            for (ImageView view : thumbViews) {
                // The pivot is relative to each thumbnail's own position: an icon at x 10 with
                // width 60 has centre 40, so a thumbnail at x 25 gets pivot 15.
                view.setPivotX(centerX(iconView) - view.getX());
                view.setPivotY(centerY(iconView) - view.getY());
            }
        }

        private float centerX(View view) {
            // width / 2 is integer division, so an odd width of 61 gives 30.
            return view.getX() + view.getWidth() / 2;
        }

        private float centerY(View view) {
            return view.getY() + view.getHeight() / 2;
        }

        @Override
        void setIconRotation(float progress) {
            // Pivots are refreshed before each rotation step so they follow the icon's current
            // position.
            updateThumbPivots();
            for (ImageView view : thumbViews) {
                view.setRotation(progress);
            }
            iconView.setRotation(progress);
        }

        @Override
        void onPressAnimationStart() {
            resetThumbs();
        }

        @Override
        void onDragCleared() {
            resetThumbs();
        }

        /**
         * Running animations are cancelled before zeroing, so an unfinished ease-back cannot
         * rotate the views again.
         */
        private void resetThumbs() {
            for (ImageView view : thumbViews) {
                view.animate().cancel();
                view.setRotation(0f);
            }
            iconView.animate().cancel();
            iconView.setRotation(0f);
        }
    }

}
