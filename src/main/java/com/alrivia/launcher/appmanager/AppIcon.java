/*
 * Describes an app icon by where its image comes from and turns that description into a Drawable
 * on demand. The source is a resource id in this app, a named drawable or mipmap in another
 * installed package, or an image file path. Each of the three final subclasses writes its simple
 * class name to a Parcel before its fields. CREATOR reads that name first to pick the private
 * Parcel constructor that restores the rest, so write order and read order must match field for
 * field. Code outside this class builds instances through the static factory methods, because the
 * subclass constructors are private.
 */
package com.alrivia.launcher.appmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;

public abstract class AppIcon implements Parcelable {

    public static AppIcon ofResourceId(int resourceId) {
        return new ResourceIdIcon(resourceId);
    }

    public static AppIcon ofPackageResource(String packageName,
                                            String resourceName) {
        return new PackageResourceIcon(packageName, resourceName);
    }

    public static AppIcon ofFilePath(String filePath) {
        return new FilePathIcon(filePath);
    }

    public static final Creator<AppIcon> CREATOR =
            new Creator<AppIcon>() {
                public AppIcon createFromParcel(Parcel in) {
                    return readIcon(in);
                }

                public AppIcon[] newArray(int size) {
                    return createArray(size);
                }

                public AppIcon readIcon(Parcel in) {
                    String clsName = in.readString();
                    // A null or empty tag yields null instead of an icon; none of the subclasses
                    // writes such a tag.
                    if (clsName == null || clsName.isEmpty()) {
                        return null;
                    }


                    if (clsName.equals(ResourceIdIcon.class.getSimpleName())) {
                        return new ResourceIdIcon(in);
                    }

                    if (clsName.equals(PackageResourceIcon.class.getSimpleName())) {
                        return new PackageResourceIcon(in);

                    }

                    if (clsName.equals(FilePathIcon.class.getSimpleName())) {
                        return new FilePathIcon(in);

                    }

                    // An unrecognised tag throws, so renaming a subclass changes its simple name
                    // and leaves Parcels written under the old name unreadable.
                    throw new IllegalArgumentException("Invalid parcelable argument");
                }

                public AppIcon[] createArray(int count) {
                    return new AppIcon[count];
                }
            };

    public abstract Drawable loadDrawable(Context context);

    @Override
    public int describeContents() {
        return 0;
    }

    public final static class ResourceIdIcon extends AppIcon {

        private final int resourceId;

        private ResourceIdIcon(int resourceId) {
            this.resourceId = resourceId;
        }

        /**
         * Reads the fields that follow the class-name tag, which CREATOR has already consumed; the
         * order must stay identical to writeToParcel.
         */
        private ResourceIdIcon(Parcel in) {
            resourceId = in.readInt();
        }

        public Drawable loadDrawable(Context context) {
            return ContextCompat.getDrawable(context, resourceId);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(ResourceIdIcon.class.getSimpleName());
            dest.writeInt(resourceId);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ResourceIdIcon && resourceId == ((ResourceIdIcon) obj).resourceId;
        }
    }

    public final static class PackageResourceIcon extends AppIcon {

        private final String packageName;
        private final String resourceName;

        private PackageResourceIcon(String packageName, String resourceName) {
            this.packageName = packageName;
            this.resourceName = resourceName;
        }

        private PackageResourceIcon(Parcel in) {
            packageName = in.readString();
            resourceName = in.readString();
        }

        @Override
        public Drawable loadDrawable(Context context) {
            try {
                PackageManager packageManager = context.getPackageManager();
                // Uses the other package's own resource table, so the name is resolved inside that
                // package; an uninstalled package lands in the catch and yields null.
                Resources res = packageManager.getResourcesForApplication(packageName);
                // getIdentifier returns 0 when nothing matches, so drawable is tried first and
                // mipmap second; for example, a launcher icon stored only under mipmap is found on
                // the second lookup.
                int resId = res.getIdentifier(resourceName, "drawable", packageName);
                if (resId == 0) {
                    resId = res.getIdentifier(resourceName, "mipmap", packageName);
                }
                if (resId != 0) {
                    return res.getDrawable(resId);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Null means the package was not found or neither resource type held the name.
            return null;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(PackageResourceIcon.class.getSimpleName());
            dest.writeString(packageName);
            dest.writeString(resourceName);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof PackageResourceIcon &&
                    packageName.equals(((PackageResourceIcon) obj).packageName) &&
                    resourceName.equals(((PackageResourceIcon) obj).resourceName);
        }
    }

    public final static class FilePathIcon extends AppIcon {

        private final String path;

        private FilePathIcon(String path) {
            this.path = path;
        }

        private FilePathIcon(Parcel in) {
            path = in.readString();
        }

        @Override
        public Drawable loadDrawable(Context context) {
            // Decodes the file afresh on every call; createFromPath returns null when the file
            // cannot be decoded.
            return BitmapDrawable.createFromPath(path);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(FilePathIcon.class.getSimpleName());
            dest.writeString(path);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof FilePathIcon && path.equals(((FilePathIcon) obj).path);
        }
    }
}
