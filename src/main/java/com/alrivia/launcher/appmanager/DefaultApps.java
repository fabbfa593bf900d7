/*
 * Holds the launcher's built-in knowledge of well-known apps: the bundled drawable that replaces
 * each app's icon, the default starting set of apps, and a preferred order used for ranking.
 * Package names come from string resources, and role apps such as phone or camera are resolved at
 * runtime through DefaultAppResolver. The icon map and the default list are built on first request
 * and then kept in static fields, so later calls ignore their Context. The rank map is rebuilt on
 * every call.
 */
package com.alrivia.launcher.appmanager;

import android.content.Context;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.appmanager.database.Decoration;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class DefaultApps {

    /**
     * Maps an app key to a drawable resource id; buildIconMap fills it the first time it is
     * called.
     */
    private static HashMap<AppName, Integer> iconMap;
    private static ArrayList<AppName> defaultAppList;

    public static HashMap<AppName, Integer> buildIconMap(Context context) {
        if (iconMap == null) {
            // Only put-style calls are used here, so the counting builder's ids never appear and
            // every value is a drawable id. Later puts overwrite earlier ones for the same key,
            // and role lookups that resolve to nothing are skipped as empty. The voice-search
            // entry is an exact activity key, so lookup prefers it over the package-level
            // quicksearchbox entry for that one activity.
            AppName.MapBuilder builder = new AppName.MapBuilder.CountingMapBuilder(context)
                    .addResourceValue(R.string.pkg_gmail, R.drawable.ic_app_mail)
                    .addResourceValue(R.string.pkg_google_books, R.drawable.ic_app_books)
                    .addResourceValue(R.string.pkg_chrome, R.drawable.ic_app_chrome)
                    .addResourceValue(R.string.pkg_google_drive, R.drawable.ic_app_drive)
                    .addResourceValue(R.string.pkg_google_docs, R.drawable.ic_app_docs)
                    .addResourceValue(R.string.pkg_google_sheets, R.drawable.ic_app_sheets)
                    .addResourceValue(R.string.pkg_google_slides, R.drawable.ic_app_slides)
                    .addResourceValue(R.string.pkg_facebook, R.drawable.ic_app_fb)
                    .addResourceValue(R.string.pkg_facebook_messenger, R.drawable.ic_app_messenger)
                    .addResourceValue(R.string.pkg_google_fitness, R.drawable.ic_app_fit)
                    .addResourceValue(R.string.pkg_google_play_games, R.drawable.ic_app_games)
                    .addResourceValue(R.string.pkg_google_music, R.drawable.ic_app_music)
                    .addResourceValue(R.string.pkg_google_quicksearchbox, R.drawable.ic_app_google)
                    .addResourceValue(R.string.pkg_google_plus, R.drawable.ic_app_gplus)
                    .addResourceValue(R.string.pkg_google_hangouts, R.drawable.ic_app_hangout)
                    .addResourceValue(R.string.pkg_instagram, R.drawable.ic_app_instagram)
                    .addResourceValue(R.string.pkg_google_maps, R.drawable.ic_app_maps)
                    .addResourceValue(R.string.pkg_google_movies, R.drawable.ic_app_movies)
                    .addResourceValue(R.string.pkg_google_geniewidget, R.drawable.ic_app_news)
                    .addResourceValue(R.string.pkg_skype, R.drawable.ic_app_skype)
                    .addResourceValue(R.string.pkg_google_keep, R.drawable.ic_app_notes)
                    .addResourceValue(R.string.pkg_snapchat, R.drawable.ic_app_snapchat)
                    .addResourceValue(R.string.pkg_spotify, R.drawable.ic_app_spotify)
                    .addResourceValue(R.string.pkg_google_play_store, R.drawable.ic_app_store)
                    .addResourceValue(R.string.pkg_twitter, R.drawable.ic_app_twitter)
                    .addResourceValue(R.string.pkg_whatsapp, R.drawable.ic_app_whatsapp)
                    .addResourceValue(R.string.pkg_youtube, R.drawable.ic_app_youtube_n)
                    .addResourceValue(R.string.pkg_google_newsstand, R.drawable.ic_app_newstand)
                    .addResourceValue(R.string.pkg_google_pay, R.drawable.ic_app_pay)
                    .addResourceValue(R.string.pkg_sim_tools, R.drawable.ic_app_simtools)
                    .addActivityValue(R.string.pkg_google_quicksearchbox, R.string.actalias_pkg_google_quicksearchbox_voice_search, R.drawable.ic_app_voice)
                    .put(DefaultAppResolver.findGallery(context), R.drawable.ic_app_gallery)
                    .put(DefaultAppResolver.findSettings(context), R.drawable.ic_app_settings)
                    .put(DefaultAppResolver.findPhone(context), R.drawable.ic_app_phone)
                    .put(DefaultAppResolver.findSms(context), R.drawable.ic_app_messages)
                    .put(DefaultAppResolver.findCalculator(context), R.drawable.ic_app_calculator)
                    .put(DefaultAppResolver.findCamera(context), R.drawable.ic_app_camera)
                    .put(DefaultAppResolver.findClock(context), R.drawable.ic_app_clock)
                    .put(DefaultAppResolver.findCalendar(context), R.drawable.ic_app_calendar)
                    .put(DefaultAppResolver.findContacts(context), R.drawable.ic_app_contacts)
                    .put(DefaultAppResolver.findFiles(context), R.drawable.ic_downloads);
            iconMap = builder.getMap();
        }
        return iconMap;

    }

    public static ArrayList<AppName> getDefaultApps(Context context) {
        if (defaultAppList == null) {
            // ListBuilder keeps empty keys, for example when no dialer is found; buildRankMap then
            // skips them. When all four entries are distinct and non-empty, the phone app gets
            // rank 0, SMS 1, the pkg_chrome package 2 and the pkg_gmail package 3.
            AppName.CollectionBuilder builder = new AppName.ListBuilder(context)
                    .addKey(DefaultAppResolver.findPhone(context))
                    .addKey(DefaultAppResolver.findSms(context))
                    .addResource(R.string.pkg_chrome)
                    .addResource(R.string.pkg_gmail);
            defaultAppList = (ArrayList<AppName>) builder.build();
        }
        return defaultAppList;
    }

    /**
     * Ranks follow insertion order from 0, and a key already added keeps its first rank. For
     * example, if findCalendar and findGallery return the same app, it takes the calendar's rank
     * and the gallery call adds nothing. The launcher's own package gets a package-level rank
     * between the fitness and settings entries.
     */
    static HashMap<AppName, Integer> buildRankMap(Context context) {
        return new AppName.MapBuilder.CountingMapBuilder(context)
                .addAll(getDefaultApps(context))
                .addKey(DefaultAppResolver.findCalendar(context))
                .addKey(DefaultAppResolver.findGallery(context))
                .addKey(DefaultAppResolver.findCamera(context))
                .addResource(R.string.pkg_google_maps)
                .addKey(DefaultAppResolver.findClock(context))
                .addResource(R.string.pkg_google_keep)
                .addResource(R.string.pkg_google_movies)
                .addResource(R.string.pkg_google_geniewidget)
                .addResource(R.string.pkg_google_play_store)
                .addResource(R.string.pkg_google_books)
                .addKey(DefaultAppResolver.findFiles(context))
                .addResource(R.string.pkg_google_fitness)
                .addPackage(context.getPackageName())
                .addKey(DefaultAppResolver.findSettings(context))
                .addKey(DefaultAppResolver.findContacts(context))
                .addResource(R.string.pkg_facebook)
                .addKey(DefaultAppResolver.findCalculator(context))
                .addResource(R.string.pkg_youtube)
                .getMap();
    }

    static ArrayList<Decoration> buildRecentList(Context context) {
        // Built through Decoration's own builder from a single package string resource.
        return new Decoration.DecorationBuilder(context)
                .addNameRes(R.string.pkg_youtube)
                .build();
    }

}
