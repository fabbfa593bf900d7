/*
 * Base type for grid entries that can be dragged, plus the view holder that turns clicks, long
 * clicks and drag starts into calls on an AppGridAdapter. Each DragItem keeps a fixed id and
 * reports a layout resource as its type, and a fill item is one whose type is the fill layout. A
 * holder only forwards clicks while bind has given it an adapter, and clearAdapterRef removes that
 * link again. beginDrag labels its ClipData with DRAGGING_CONTENT and appends id and type items,
 * and isDragEvent checks for that same label on the receiving side.
 */
package com.alrivia.launcher.recycler.adapter;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.appmanager.IconLoader;
import com.alrivia.launcher.recycler.DragController;
import com.alrivia.launcher.util.AppPreferences;

public abstract class DragItem {
    private final long itemId;

    DragItem(long itemId) {
        this.itemId = itemId;
    }

    /**
     * Recognises drags by the clip description label that beginDrag sets, so a drag with a
     * different label or no label returns false.
     */
    public static boolean isDragEvent(DragEvent dragEvent) {
        ClipDescription description = dragEvent.getClipDescription();
        CharSequence label = description.getLabel();
        if (label == null) return false;
        return label.equals(DragItemViewHolder.DRAGGING_CONTENT);
    }

    public final long getItemId() {
        return itemId;
    }

    /**
     * @return the layout resource of this item's view type (R.layout.&lt;layout&gt;)
     */
    public abstract int getItemType();

    public boolean hasItemId(long id) {
        return this.getItemId() == id;
    }

    /**
     * Appends two items after the plain-text item that beginDrag creates, so the clip ends up with
     * three items. The two-argument ClipData.Item constructor takes text and HTML text, so
     * "ItemId" and "ItemType" become the text and the values become the HTML text.
     */
    final void addClipItems(ClipData data) {
        data.addItem(new ClipData.Item("ItemId", String.valueOf(itemId)));
        data.addItem(new ClipData.Item("ItemType", String.valueOf(getItemType())));
    }

    public final boolean isFillItem() {
        return getItemType() == R.layout.recyclerview_fill;
    }
    /**
     * Returns false by default; subclasses can override it to answer tag lookups.
     */
    public boolean matchesTag(String tag) {
        return false;
    }

    @Override
    public String toString() {
        return "IconData";
    }

    interface DragItemInfo {
        long getItemId();

        int getSlot();

        long getContainerId();
    }

    public abstract static class DragItemViewHolder<ICONDATA extends DragItem> extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Shared by all holders; a tension of 0.2 gives only a slight overshoot.
         */
        protected static final OvershootInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator(0.2f);
        protected AppGridAdapter adapter;
        final View itemContainer;
        public boolean labelHidden = false;


        /**
         * Registers the holder as both listeners on the root view, so every tap and long press on
         * the item reaches onClick and onLongClick.
         */
        DragItemViewHolder(View view) {
            super(view);
            itemContainer = view;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        /**
         * Only runs when the preference is on. It uses the small icon dimension as the start and
         * end margins and sets top and bottom to zero. The view's layout params must be
         * ConstraintLayout.LayoutParams, or the cast throws.
         */
        void applyIconMargins(View itemView) {
            if (AppPreferences.isIconSize(itemView.getContext())) {
                int margin = (int) itemView.getContext().getResources().getDimension(R.dimen.icon_size_small);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) itemView.getLayoutParams();
                layoutParams.setMarginStart(margin);
                layoutParams.setMarginEnd(margin);
                layoutParams.setMargins(margin, 0, margin, 0);
                itemView.setLayoutParams(layoutParams);
            }
        }

        /**
         * @param itemView the view that was long-clicked
         * @return the position to pass on to the long click handler, or a negative value for none
         */
        int getDragPosition(View itemView) {
            return findPosition(itemView);
        }

        /**
         * Binds the given data to this holder.
         *
         * @param data       the iconData we wish to bind
         * @param atPosition the position in the list it had
         */
        abstract void bindData(ICONDATA data, int atPosition);

        /**
         * The adapter is stored before bindData runs, so subclass bind code can already use
         * adapter and getIconLoader.
         */
        final void bind(AppGridAdapter appGridAdapter, ICONDATA data, int atPosition) {
            adapter = appGridAdapter;
            bindData(data, atPosition);
        }

        /**
         * After this call, clicks are ignored and getIconLoader returns null. The background is
         * cleared before the onDragCleared hook runs.
         */
        final void clearAdapterRef() {
            adapter = null;
            itemView.setBackgroundColor(0);
            onDragCleared();
        }


        @Override
        public final void onClick(View v) {
            // findPosition returns -1 in this class, so a base holder always takes the
            // handleClick(this) branch. Subclasses that report a position of 0 or more pass it on
            // instead.
            if (adapter != null) {
                int position = findPosition(v);
                if (position < 0) {
                    adapter.handleClick(this);
                } else {
                    adapter.handleClick(this, position);
                }
            }
        }

        @Override
        public final boolean onLongClick(View v) {
            if (adapter != null) {
                int position = getDragPosition(v);
                if (position < 0) {
                    adapter.handleLongClick(this);
                } else {
                    adapter.handleLongClick(this, position);
                }
                // Consumes the long press only while bound; returning false leaves the press
                // unhandled.
                return true;
            } else {
                return false;
            }
        }

        void applyState(DragController dragController) {
        }

        /**
         * False while the view is detached, or while its parent is not a View.
         */
        private boolean hasParentView() {
            return itemView.getParent() instanceof View;
        }

        /**
         * True when the view overlaps its parent horizontally. Example: with a parent 1080 wide, a
         * view whose left edge is 1100 gives false, and a view whose left edge is 1000 gives true.
         */
        boolean canDragOut() {
            boolean canDragOut = false;
            if (hasParentView()) {
                ViewGroup parent = ((ViewGroup) itemView.getParent());
                canDragOut = itemView.getLeft() < parent.getWidth() && itemView.getRight() > 0;
            }
            return canDragOut;
        }


        public static final String DRAGGING_CONTENT = "IconDataDragAndDrop";

        /**
         * Returns the clip on success, or null if the platform refuses the drag. API 24 and later
         * use startDragAndDrop, and older versions use startDrag. Both pass itemView as the local
         * state. onPressAnimationStart runs before the drag starts, even if the start then fails.
         */
        final ClipData beginDrag(DragItem childData) {
            ClipData data = ClipData.newPlainText(DRAGGING_CONTENT, String.valueOf(childData.itemId));
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(itemView);
            childData.addClipItems(data);
            onPressAnimationStart();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!itemView.startDragAndDrop(data, shadowBuilder, itemView, 0)) {
                    return null;
                }
            } else if (!itemView.startDrag(data, shadowBuilder, itemView, 0)) {
                return null;
            }
            return data;
        }

        void setIconRotation(float progress) {
        }

        void clearHighlight() {
            itemView.setBackgroundResource(0);
        }

        void onIconLoaded(AppGridAdapter.IconPayload iconPayload, ICONDATA data) {
        }

        void clearDropHighlight() {
            itemView.setBackgroundResource(0);
        }

        void onPressAnimationStart() {
        }


        /**
         * -1 means the view has no sub-position, which sends clicks to the position-less handlers.
         */
        int findPosition(View itemView) {
            return -1;
        }


        /**
         * Relies on view types being layout resource ids, matching what getItemType returns.
         */
        final boolean isFillViewHolder() {
            return this.getItemViewType() == R.layout.recyclerview_fill;
        }

        /**
         * Null while the holder is not bound to an adapter.
         */
        final IconLoader getIconLoader() {
            return adapter == null ? null : adapter.appManager.getIconCache();
        }

        void setLabelHidden(boolean labelHidden) {
            // The adapter passes in whether its items hide their labels.
            this.labelHidden = labelHidden;
        }

        void onDragCleared() {
        }

    }
}
