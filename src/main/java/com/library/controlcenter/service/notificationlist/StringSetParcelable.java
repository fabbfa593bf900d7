/*
 * Wraps a set of strings so it can travel in a Parcel: writeToParcel flattens the set into a
 * string list, and the parcel constructor, reached through CREATOR, reads that list back into an
 * ArraySet, whatever Set type was written.
 */
package com.library.controlcenter.service.notificationlist;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ArraySet;

import java.util.ArrayList;
import java.util.Set;

public class StringSetParcelable implements Parcelable {


    public static final Parcelable.Creator<StringSetParcelable> CREATOR = new Parcelable.Creator<StringSetParcelable>() {
        @Override
        public StringSetParcelable createFromParcel(Parcel source) {
            return new StringSetParcelable(source);
        }

        @Override
        public StringSetParcelable[] newArray(int size) {
            return new StringSetParcelable[size];
        }
    };
    private final Set<String> tags;

    public StringSetParcelable(Set<String> tags) {
        this.tags = tags;
    }

    protected StringSetParcelable(Parcel in) {
        this.tags = new ArraySet<>(in.createStringArrayList());
    }

    public Set<String> getTags() {
        return tags;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(new ArrayList<>(tags));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are zero.
        return 0;
    }
}
