/*
 * Fetches the wallpaper list for one wallpaper type and reports it through a listener. The
 * constructor picks the sheet ID. getData then announces the start, sends the request through the
 * shared RestAdapter, and turns each feed entry into a WallpaperData. A reply without a feed or
 * entries goes to the same failure callback as a network error. The listener must be set before
 * getData is called.
 */
package com.alrivia.launcher.ui.settings.wallpaper.network;

import android.util.Log;

import com.alrivia.launcher.ui.settings.WallpaperType;
import com.alrivia.launcher.ui.settings.wallpaper.WallpaperData;
import com.alrivia.launcher.ui.settings.wallpaper.constants.WallpaperConstants;
import com.alrivia.launcher.ui.settings.wallpaper.network.json.EntryElement;
import com.alrivia.launcher.ui.settings.wallpaper.network.json.GJson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class GetWallpaperData {

    private String sheetId;
    WallpaperDataLoadedListener wallpaperDataLoadedListener;

    /**
     * Only STANDARD and PREMIUM set sheetId, and any other
     * value leaves it null.
     */
    public GetWallpaperData(WallpaperType wallpaperType) {
        switch (wallpaperType) {
            case STANDARD:
                this.sheetId = WallpaperConstants.SHEET_STANDARD_ID;
                break;
            case PREMIUM:
                this.sheetId = WallpaperConstants.SHEET_PREMIUM_ID;
                break;
        }
    }

    public interface WallpaperDataLoadedListener {
        void onWallpaperDataLoaded(List<WallpaperData> list);

        void onWallpaperDataStartLoading();

        void onWallpaperLoadFailure(Throwable throwable);
    }

    public void setWallpaperDataLoadedListener(WallpaperDataLoadedListener wallpaperDataLoadedListener) {
        this.wallpaperDataLoadedListener = wallpaperDataLoadedListener;
    }

    /**
     * Returns as soon as the request is queued. The listener hears about the start at once, on the
     * calling thread, and hears the result later from Retrofit's callback.
     */
    public void getData() {
        wallpaperDataLoadedListener.onWallpaperDataStartLoading();
        RestAdapter.get().getJsonInterface().getJson(sheetId).enqueue(new Callback<GJson>() {
            @Override
            public void onResponse(Call<GJson> call, Response<GJson> response) {
                Log.d("PreloadedWallpapers", "onResponse");
                // An error reply has no body; a body without feed or entries holds no list.
                if (response.body() == null || response.body().getFeed() == null
                        || response.body().getFeed().getEntry() == null) {
                    // Sends this case down the same failure path as a network error, so the
                    // listener handles both in one place. The message carries the HTTP status
                    // code.
                    onFailure(call, new java.io.IOException("no feed in reply " + response.code()));
                    return;
                }
                // Entries keep their feed order. An empty entry array yields an empty list, which
                // is still delivered as loaded rather than as a failure.
                List<WallpaperData> list = new ArrayList<>();
                for (EntryElement entryElement : response.body().getFeed().getEntry()) {
                    // Each entry must carry all five gsx columns. Their texts are passed to
                    // WallpaperData in this order: name, url, blurr url, thumb, date.
                    String name = entryElement.getGsx$name().get$t();
                    String url = entryElement.getGsx$url().get$t();
                    String blurrUrl = entryElement.getGsx$blurrurl().get$t();
                    String thumb = entryElement.getGsx$thumb().get$t();
                    String date = entryElement.getGsx$date().get$t();
                    list.add(new WallpaperData(name, url, blurrUrl, thumb, date));
                }
                wallpaperDataLoadedListener.onWallpaperDataLoaded(list);
            }

            @Override
            public void onFailure(Call<GJson> call, Throwable t) {
                wallpaperDataLoadedListener.onWallpaperLoadFailure(t);
                Log.e("PreloadedWallpapers", "onFailure: " + t.toString());
            }
        });
    }

}
