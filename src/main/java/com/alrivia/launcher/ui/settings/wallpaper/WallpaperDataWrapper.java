/*
 * Wraps a list of WallpaperData so the whole list can travel as one Parcelable Intent extra, as
 * ChooseWallpaperActivity does when it opens the full-screen viewer.
 */
package com.alrivia.launcher.ui.settings.wallpaper;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class WallpaperDataWrapper implements Parcelable {

  private List<WallpaperData> list;

  public WallpaperDataWrapper(List<WallpaperData> list) {
    this.list = list;
  }

  public List<WallpaperData> getList() {
    return list;
  }

  public void setList(List<WallpaperData> list) {
    this.list = list;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // writeTypedList writes a count, then each item through its own writeToParcel. A null list is
    // written as a marker that createTypedArrayList reads back as null.
    dest.writeTypedList(this.list);
  }

  protected WallpaperDataWrapper(Parcel in) {
    this.list = in.createTypedArrayList(WallpaperData.CREATOR);
  }

  public static final Parcelable.Creator<WallpaperDataWrapper> CREATOR =
      new Parcelable.Creator<WallpaperDataWrapper>() {
        @Override public WallpaperDataWrapper createFromParcel(Parcel source) {
          return new WallpaperDataWrapper(source);
        }

        @Override public WallpaperDataWrapper[] newArray(int size) {
          return new WallpaperDataWrapper[size];
        }
      };
}
