/*
 * Describes one installed app as a drag item and carries it through a Parcel in a fixed field
 * order. AppDataItem adds the container id and slot that place the app in a container.
 * AppViewHolder draws an app cell: an icon from the adapter's icon loader, an optional label, a
 * badge from the app manager's package state, and an uninstall button with icon rotation while
 * dragging.
 */
package com.alrivia.launcher.recycler.adapter;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.appmanager.AppIcon;
import com.alrivia.launcher.appmanager.IconLoader;
import com.alrivia.launcher.recycler.DragController;
import com.alrivia.launcher.ui.view.BitmapImageView;
import com.alrivia.launcher.ui.view.RoundRectDrawable;
import com.alrivia.launcher.ui.view.feedback.PressFeedbackHost;

import java.io.File;

public class AppData extends DragItem implements Parcelable {

    /**
     * packageName is also the tag that matchesTag checks and the first half of getKey.
     */
    private final String packageName, title, versionName;
    private final int versionCode;

    /**
     * The public constructor does not set this; callers attach it with setInfo, and it is parceled
     * with the other fields.
     */
    private AppIcon info;

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing only one side would
     * misread every later field.
     */
    protected AppData(Parcel in) {
        super(in.readLong());
        packageName = in.readString();
        title = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();

        info = in.readParcelable(AppIcon.class.getClassLoader());
    }

    public AppData(long itemId, String packageName, String title, int versionCode, String versionName) {
        super(itemId);
        this.packageName = packageName;
        this.title = title;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }


    @Override
    public boolean matchesTag(String tag) {
        // A null tag throws here, while a null packageName just never matches.
        return tag.equals(packageName);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public AppIcon getInfo() {
        return info;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public AppData setInfo(AppIcon info) {
        this.info = info;
        return this;
    }

    @Override
    public String toString() {
        return "AppData: [" + packageName + " / " + versionName + " v." + versionCode + "]";
    }

    public final String getKey() {
        // Two versions of the same package give different keys because the version name is part of
        // the key.
        return packageName + File.separator + versionName;
    }

    @Override
    public int getItemType() {
        // The layout id also serves as the adapter view type.
        return R.layout.recyclerview_app;
    }

    public static final Creator<AppData> CREATOR = new Creator<AppData>() {
        @Override
        public AppData createFromParcel(Parcel in) {
            return new AppData(in);
        }

        @Override
        public AppData[] newArray(int size) {
            return new AppData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getItemId());
        dest.writeString(packageName);
        dest.writeString(title);
        dest.writeInt(versionCode);
        dest.writeString(versionName);

        // The Parcel constructor restores this last, using AppIcon's class loader.
        dest.writeParcelable(info, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An app placed at one slot of one container; both values are fixed when the item is built.
     */
    public static class AppDataItem extends AppData implements DragItemInfo {

        private final long containerId;
        private final int slot;

        public AppDataItem(long itemId, long containerId, int slot, String packageName, String title, int versionCode, String versionName) {
            super(itemId, packageName, title, versionCode, versionName);
            this.containerId = containerId;
            this.slot = slot;
        }

        /**
         * Copies the fields and the icon info reference from data, but under a new item id and
         * placement.
         */
        public AppDataItem(long itemId, long containerId, int slot, AppData data) {
            super(itemId, data.getPackageName(), data.getTitle(), data.getVersionCode(), data.getVersionName());
            this.containerId = containerId;
            this.slot = slot;
            setInfo(data.info);
        }

        @Override
        public long getContainerId() {
            return containerId;
        }

        @Override
        public int getSlot() {
            return slot;
        }

    }

    public static class AppViewHolder extends DragItem.DragItemViewHolder<AppData> implements PressFeedbackHost.PressStateListener {

        final BitmapImageView iconView;
        final ImageView uninstallButton;
        final TextView labelView, badgeView;
        final RoundRectDrawable badgeDrawable;

        /**
         * Click and long-click on the uninstall button go to this holder, and the icon view
         * reports its press animations here too.
         */
        AppViewHolder(View view) {
            super(view);
            badgeView = view.findViewById(R.id.recyclerview_badge_gext);
            badgeDrawable = new RoundRectDrawable().setOrientation(1);
            badgeView.setBackground(badgeDrawable);

            iconView = view.findViewById(R.id.recyclerview_item_icon);
            applyIconMargins(iconView);
            labelView = view.findViewById(R.id.recyclerview_item_text);

            uninstallButton = view.findViewById(R.id.recyclerview_item_uninstall);
            iconView.setOnIconPressAnimationListener(this);

            uninstallButton.setOnClickListener(this);
            uninstallButton.setOnLongClickListener(this);
        }

        @Override
        int findPosition(View v) {
            // The uninstall button reports 0 instead of using the base class lookup.
            if (v == uninstallButton) {
                return 0;
            } else {
                return super.findPosition(v);
            }
        }

        @Override
        void bindData(AppData data, int position) {
            final IconLoader iconLoader = getIconLoader();
            // Without an icon loader, the icon view is left unchanged.
            if (iconLoader != null) {
                Bitmap bitmap = iconLoader.getBitmap(data, position);
                iconView.setImageBitmap(bitmap);
            }
            // Labels are hidden when the adapter asks for it.
            if (labelHidden) {
                labelView.setText(null);
                labelView.setVisibility(View.GONE);
            } else {
                labelView.setText(data.title);
                labelView.setVisibility(View.VISIBLE);
            }
            // If no package state map exists, the badge is left as it is. Otherwise String.valueOf
            // turns a missing entry into the text "null", which is hidden just like an empty
            // value; a value of 3 shows as "3".
            if (adapter.appManager.getPackageState() != null) {
                String badge = "" + String.valueOf(adapter.appManager.getPackageState().get(data.getPackageName()));

                if (!badge.equals("null") && !badge.equals("")) {
                    badgeView.setText(badge);
                    badgeView.setVisibility(View.VISIBLE);
                } else {
                    badgeView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        void onIconLoaded(AppGridAdapter.IconPayload payload, AppData data) {
            iconView.setImageBitmap(payload.getIcon());
        }

        @Override
        void applyState(DragController state) {
            // While dragging, the uninstall button shows and the controller's progress becomes the
            // icon's rotation.
            if (state.isDragging()) {
                uninstallButton.setVisibility(View.VISIBLE);
                setIconRotation(state.getProgress());
            } else {
                uninstallButton.setVisibility(View.GONE);
                // Items that can be dragged out ease back upright with a slight overshoot; other
                // items cancel any running animation and snap to 0.
                if (canDragOut()) {
                    iconView.animate().rotation(0f).setInterpolator(new OvershootInterpolator(0.2f));
                } else {
                    iconView.animate().cancel();
                    iconView.setRotation(0f);
                }
            }
        }

        @Override
        void setIconRotation(float progress) {
            // Only items that can be dragged out rotate; other items keep their current rotation.
            if (canDragOut()) {
                iconView.setRotation(progress);
            }
        }


        /**
         * Used at press start and when a drag is cleared, so both leave the cell upright with no
         * uninstall button.
         */
        private void resetIcon() {
            uninstallButton.setVisibility(View.GONE);
            iconView.setRotation(0f);

        }


        @Override
        public void onPressed(View pressed) {
        }

        @Override
        public void onReleased(View pressed) {
        }

        @Override
        int getDragPosition(View v) {
            return -1;
        }

        @Override
        void onPressAnimationStart() {
            resetIcon();
        }

        @Override
        void onDragCleared() {
            resetIcon();
        }
    }


}
