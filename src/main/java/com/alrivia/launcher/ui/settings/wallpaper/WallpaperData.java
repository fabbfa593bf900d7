/*
 * Holds a wallpaper's name and three URL strings, and carries them between activities as a
 * Parcelable. The parcel constructor reads the four strings in the same order that writeToParcel
 * writes them, so the two must change together.
 */
package com.alrivia.launcher.ui.settings.wallpaper;

import android.os.Parcel;
import android.os.Parcelable;

public class WallpaperData implements Parcelable {

  String name;
  String url;
  String burl;
  String turl;

  protected WallpaperData(Parcel in) {
    name = in.readString();
    url = in.readString();
    burl = in.readString();
    turl = in.readString();
  }

  public String getName() {
    return this.name;
  }

  public String getUrl() {
    return this.url;
  }

  public String getBurl() {
    return this.burl;
  }

  public String getTurl() {
    return this.turl;
  }

  /**
   * date is not stored and is not written to the parcel.
   */
  public WallpaperData(String name, String url, String burl, String turl, String date) {
    this.name = name;
    this.url = url;
    this.burl = burl;
    this.turl = turl;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(url);
    dest.writeString(burl);
    dest.writeString(turl);
  }

  /**
   * WallpaperDataWrapper passes this CREATOR to createTypedArrayList to rebuild each item of its
   * list.
   */
  public static final Creator<WallpaperData> CREATOR = new Creator<WallpaperData>() {
    @Override
    public WallpaperData createFromParcel(Parcel in) {
      return new WallpaperData(in);
    }

    @Override
    public WallpaperData[] newArray(int size) {
      return new WallpaperData[size];
    }
  };
}
