/*
 * Models one widget-provider row in the launcher's widget editor list, and the RecyclerView
 * holders that draw and handle that row. A ProviderWidgetItem keeps the provider info, its icon
 * and label, and flags for whether its details panel is open or collapsed. The preview image is
 * loaded on demand and cached on the item. WidgetViewHolder copies this state into the row views
 * and passes clicks, touches and size-picker changes to WidgetListAdapter. The adapter is held
 * only between bind and unbind. SectionHeaderHolder reuses the same item type, made with only a
 * label, to draw the installed and available section headers.
 */
package com.alrivia.launcher.widgetmanager;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;

class ProviderWidgetItem extends WidgetItem {
    /**
     * Set by collapse and cleared by expand or rebind; a collapsed item counts as not expandable
     * even while bound.
     */
    private boolean collapsed = false;
    /**
     * Whether the details panel is open for this row; bind reads it to show or hide the settings
     * layout.
     */
    private boolean selected = false;
    private AppWidgetProviderInfo providerInfo;
    private String label;
    private Drawable icon;
    /**
     * Stays null until bindDetails loads it, then is reused on every later bind.
     */
    private Drawable preview;

    /**
     * Builds a row for a real provider; spanX and spanY go through the setters, so this item must
     * not be a final WidgetItem.
     */
    ProviderWidgetItem(int widgetId, int spanX, int spanY, Context context, AppWidgetProviderInfo providerInfo) {
        super(widgetId);
        this.providerInfo = providerInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Density 0 asks for the icon at the density of the current configuration.
            this.icon = providerInfo.loadIcon(context, 0);
            this.label = providerInfo.loadLabel(context.getPackageManager());
        } else {
            try {
                String providerPkg = providerInfo.provider.getPackageName();
                // Before Lollipop the icon and label are read from the provider package's own
                // resources.
                Resources res = context.getPackageManager().getResourcesForApplication(providerPkg);
                try {
                    this.icon = res.getDrawable(providerInfo.icon);
                } catch (Resources.NotFoundException e) {
                    // If the provider's icon resource is missing, the row falls back to the whole
                    // application's icon.
                    this.icon = context.getPackageManager().getApplicationIcon(providerPkg);
                }
                this.label = providerInfo.label;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be found, icon and label both stay null and the row is
                // still built.
                e.printStackTrace();
            }
        }
        setSpanX(spanX);
        setSpanY(spanY);
    }

    /**
     * Section header item: id -1 makes it unbound, and it has no provider info, icon or preview.
     */
    ProviderWidgetItem(String label) {
        super(-1);
        this.label = label;
    }

    @Override
    public String toString() {
        // Prints only the widget id, for example "-1" for any unbound row.
        return String.valueOf(getWidgetId());
    }

    void collapse() {
        collapsed = true;
    }

    void expand() {
        collapsed = false;
    }

    boolean isExpandable() {
        // True only for a bound row (id above -1) that has not been collapsed.
        return isBound() && !collapsed;
    }

    boolean toggleSelected() {
        // Flips the flag and returns the new value, so a caller can tell whether the panel just
        // opened or closed.
        selected = !selected;
        return selected;
    }

    void clearSelected() {
        selected = false;
    }

    void rebind(int appWidgetId) {
        // Giving the item a new id also clears collapsed, so a freshly bound row becomes
        // expandable again.
        setWidgetId(appWidgetId);
        collapsed = false;
    }


    AppWidgetProviderInfo getProviderInfo() {
        return providerInfo;
    }

    String getLabel() {
        return label;
    }

    /**
     * Listens both to the row views and to the two size pickers, and forwards every event to the
     * adapter it was last bound with.
     */
    static class WidgetViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
            WidgetSizePicker.SizePickerListener {
        private WidgetListAdapter adapter;
        private ImageView icon;
        private TextView label;
        private ImageView removeButton;
        private ViewGroup settingsLayout;
        private ImageView preview;
        private WidgetWidthPicker widthPicker;
        private WidgetHeightPicker heightPicker;
        private TextView previewError;

        WidgetViewHolder(View itemView) {
            super(itemView);
            // Called from the constructor, so a subclass that overrides bindViews decides which
            // views are looked up and which listeners are attached.
            bindViews(itemView);
        }

        void bindViews(View itemView) {
            icon = (ImageView) itemView.findViewById(R.id.recyclerview_widget_icon);
            label = (TextView) itemView.findViewById(R.id.recyclerview_widget_text);
            removeButton = (ImageView) itemView.findViewById(R.id.recyclerView_widget_remove);
            removeButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
            settingsLayout = (ViewGroup) itemView.findViewById(R.id.recyclerview_widget_settings_layout);
            preview = (ImageView) itemView.findViewById(R.id.recyclerview_widget_preview);
            previewError = (TextView) itemView.findViewById(R.id.recyclerview_widget_preview_error_text);
            widthPicker = (WidgetWidthPicker) itemView.findViewById(R.id.recyclerview_widget_width_settings);
            heightPicker = (WidgetHeightPicker) itemView.findViewById(R.id.recyclerview_widget_height_settings);
            // Both pickers call back into this holder, and getSpanCount tells them apart by
            // reference.
            widthPicker.setCallback(this);
            heightPicker.setCallback(this);
            itemView.setOnLongClickListener(this);
        }

        void bind(WidgetListAdapter adapter, ProviderWidgetItem data) {
            this.adapter = adapter;
            this.label.setText(data.label);
            this.icon.setImageDrawable(data.icon);
            // Stops any rotation still running from updateState, so it cannot overwrite the
            // rotation set directly below.
            this.removeButton.animate().cancel();
            heightPicker.bindItem(data);
            widthPicker.bindItem(data);
            // Installed rows show the remove tint at 0 degrees; other rows use the add tint at 405
            // degrees, which looks the same as 45 degrees.
            if (data.isExpandable()) {
                this.removeButton.setColorFilter(adapter.removeColor);
                this.removeButton.setRotation(0);
            } else {
                this.removeButton.setColorFilter(adapter.addColor);
                this.removeButton.setRotation(360 + 45);
            }
            if (data.selected) {
                settingsLayout.setVisibility(View.VISIBLE);
                // bind never loads a preview itself; a provider that declares one but has not yet
                // been through bindDetails only logs this warning.
                if (data.providerInfo.previewImage != 0 && data.preview == null) {
                    Log.w("WidgetViewHolder", "bind: expanding item that has no preview image loaded");
                }
                // A missing preview shows the error text in place of the image.
                if (data.preview == null) {
                    previewError.setVisibility(View.VISIBLE);
                } else {
                    previewError.setVisibility(View.GONE);
                }
                this.preview.setImageDrawable(data.preview);

                refreshPickers(data);
            } else {
                settingsLayout.setVisibility(View.GONE);
                // Clears the image when the panel is hidden, so a recycled holder does not show
                // another row's preview.
                preview.setImageDrawable(null);
            }
        }

        void unbind() {
            // With the adapter gone, every click, touch and picker callback below does nothing.
            adapter = null;
        }

        void updateState(ProviderWidgetItem data, WidgetListAdapter.ChangePayload payload) {
            // Animates the change rather than setting it: an installed row turns back to 0
            // degrees, and any other row spins to 405 degrees, one full turn plus 45.
            if (payload == WidgetListAdapter.ChangePayload.INSTALLED) {
                this.removeButton.setColorFilter(adapter.removeColor);
                this.removeButton.animate().rotation(0);
            } else {
                this.removeButton.setColorFilter(adapter.addColor);
                this.removeButton.animate().rotation(360 + 45);
            }
            refreshPickers(data);
        }

        void bindDetails(Context context, ProviderWidgetItem data, WidgetListAdapter.ChangePayload payload) {
            // Only DETAILS_SHOW opens the panel; any other payload hides it without touching the
            // cached preview.
            if (payload == WidgetListAdapter.ChangePayload.DETAILS_SHOW) {
                settingsLayout.setVisibility(View.VISIBLE);
                if (data.preview == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On Lollipop and later the framework loads the preview at the current
                        // density; it can still return null.
                        data.preview = data.providerInfo.loadPreviewImage(context, 0);
                    } else if (data.providerInfo.previewImage != 0) {
                        try {
                            String pkg = data.providerInfo.provider.getPackageName();
                            data.preview = context.getPackageManager().getResourcesForApplication(pkg).getDrawable(data.providerInfo.previewImage);
                        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                            // On failure the preview stays null, so the error text below becomes
                            // visible.
                            e.printStackTrace();
                        }

                    }
                }
                this.preview.setImageDrawable(data.preview);

                refreshPickers(data);

                // The error text is checked after the image is set, so it reflects whether this
                // load succeeded.
                if (data.preview == null) {
                    previewError.setVisibility(View.VISIBLE);
                } else {
                    previewError.setVisibility(View.GONE);
                }
            } else {
                settingsLayout.setVisibility(View.GONE);
            }
        }

        private void refreshPickers(ProviderWidgetItem data) {
            heightPicker.updateItem(data);
            widthPicker.updateItem(data);
        }


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN starts a drag, and only while bound.
            if (android.support.v4.view.MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN &&
                    adapter != null) {
                adapter.startDrag(this);
            }
            // Returns false so the touch still reaches the view's other handlers.
            return false;
        }

        @Override
        public void onClick(View v) {
            if (adapter != null) {
                // The remove button and the rest of the row share this listener; the view
                // reference decides which adapter action runs.
                if (v == removeButton) {
                    adapter.onItemClicked(this);
                } else {
                    adapter.toggleDetails(this);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (adapter != null) {
                // A long press collapses the details at this holder's current position, then
                // returns false so the event is not consumed.
                adapter.collapseDetails(getAdapterPosition());
            }
            return false;
        }

        @Override
        public int getSpanCount(WidgetSizePicker picker) {
            if (adapter != null) {
                if (picker == widthPicker) {
                    // The width picker is limited by the adapter's column count and the height
                    // picker by its span count.
                    return adapter.getColumnCount();
                } else {
                    return adapter.getSpanCount();
                }
            }
            // Fallback limit of 1 while the holder has no adapter.
            return 1;
        }

        @Override
        public void onSizeChanged(WidgetSizePicker picker, int size) {
            if (adapter != null) {
                // Passes 0 to the adapter for width and 1 for height.
                int dimension = picker == widthPicker ? 0 : 1;
                adapter.updateSize(this, dimension, size);
            }
        }
    }

    static class SectionHeaderHolder extends WidgetViewHolder {
        private TextView header;
        private TextView subtext;

        /**
         * The super constructor runs the overridden bindViews, so only the header and subtext are
         * found and no click or long-click listener is attached.
         */
        public SectionHeaderHolder(View itemView) {
            super(itemView);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches on a header never start a drag.
            return false;
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        void bindViews(View itemView) {
            header = (TextView) itemView.findViewById(R.id.recyclerview_widget_section_header);
            subtext = (TextView) itemView.findViewById(R.id.recyclerview_widget_section_subtext);
        }

        @Override
        void bind(WidgetListAdapter adapter, ProviderWidgetItem data) {
            this.header.setText(data.label);
            // Matched by label text: only the available-widgets header is left-aligned at 14sp
            // with its subtext hidden.
            if (data.getLabel().equals(header.getContext().getString(R.string.widgets_available))) {
                subtext.setVisibility(View.GONE);
                header.setGravity(Gravity.START);
                header.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            // A header is flattened to zero height scale when its own section list is empty, and
            // shown at full scale otherwise.
            if ((data.label.equals(header.getContext().getString(R.string.widgets_installed)) && adapter.installedWidgets.isEmpty()) ||
                    (data.label.equals(header.getContext().getString(R.string.widgets_available)) && adapter.availableWidgets.isEmpty())) {
                header.setScaleY(0);
            } else {
                header.setScaleY(1);
            }
        }

        @Override
        void updateState(ProviderWidgetItem data, WidgetListAdapter.ChangePayload payload) {
            // INSTALLED grows the header back to full height; any other payload flattens it.
            if (payload == WidgetListAdapter.ChangePayload.INSTALLED) {
                header.animate().scaleY(1);
            } else {
                header.animate().scaleY(0);
            }
        }

        @Override
        void unbind() {
        }

        @Override
        void bindDetails(Context context, ProviderWidgetItem data, WidgetListAdapter.ChangePayload payload) {
        }
    }
}
