/*
 * Exercises the notification panel's today page against local fakes: a WeatherServer reading a
 * temporary CSV of two stations and a one-key file, content providers registered under the
 * platform calendar and contacts authorities, a GPS fix near the first station, and one launchable
 * package. setUp builds these before each test. tearDown stops the control service and restores
 * the static provider fields, because Calendar.EVENTS and Contacts.bobStarred are shared by every
 * test in the class. Tests switch widgets on through WidgetSettingsActivity, reopen the panel, and
 * read the page through PanelHarness lookups, waiting on the looper while weather arrives.
 */
package com.library.controlcenter.service;

import static com.library.controlcenter.service.PanelHarness.app;
import static com.library.controlcenter.service.PanelHarness.idle;
import static com.library.controlcenter.service.PanelHarness.row;
import static com.library.controlcenter.service.PanelHarness.text;
import static com.library.controlcenter.service.PanelHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alrivia.launcher.TestApps;
import com.library.controlcenter.R;
import com.library.controlcenter.service.adapter.CalendarItem;
import com.library.controlcenter.service.adapter.ContactsItem;
import com.library.controlcenter.service.adapter.ItemAdapter;
import com.library.controlcenter.service.viewholder.CalendarViewHolder;
import com.library.controlcenter.service.viewholder.ContactsViewHolder;
import com.library.controlcenter.util.PreferenceStore;
import com.library.controlcenter.views.ImageViewWithText;
import com.library.controlcenter.weather.WeatherService;
import com.library.controlcenter.weather.apikey.ApiKey;
import com.library.controlcenter.widgets.WidgetItem;
import com.library.controlcenter.widgets.WidgetSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import weatherserver.WeatherServer;

/**
 * J22: the notification panel's today page (NotificationView pager page 0): clock, weather from
 * the replacement weather server, apps, the next 24 hours of calendar events, starred contacts,
 * and the edit row leading to WidgetSettingsActivity, whose switches change what the page shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TodayPageTest {

    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    /**
     * Static so it outlives a single test: startWeatherServer returns early once it is set, and
     * the address it published stays in use for later tests.
     */
    private static WeatherServer server;

    /** One server per run: the key file's API client keeps the first address it is given. */
    private static synchronized void startWeatherServer() throws IOException {
        if (server != null) return;
        File dir = Files.createTempDirectory("weather").toFile();
        File stations = new File(dir, "stations.csv");
        // Two stations: Testville at (10, 20) lies next to the fix set in setUp, while Farburg at
        // (50, 50) is far away, so only Testville's row should reach the page.
        Files.write(stations.toPath(), ("id,name,country,lat,lon,temp_c,temp_min_c,temp_max_c,humidity,pressure,"
                + "wind_ms,wind_deg,clouds,icon,description\n"
                + "100,Testville,TV,10.0,20.0,21.6,18.2,24.5,60,1010,3.5,90,40,10d,light rain\n"
                + "200,Farburg,FB,50.0,50.0,-3.0,-5.0,0.0,90,1020,9.0,0,100,13d,snow\n")
                .getBytes(StandardCharsets.UTF_8));
        File keys = new File(dir, "keys.json");
        // A key list holding the single key k-123, which the weather test later expects first in
        // ApiKey's stored keys.
        Files.write(keys.toPath(), "{\"count\":1,\"keys\":[\"k-123\"]}".getBytes(StandardCharsets.UTF_8));
        // The address given to the app is read from baseUrl after start rather than fixed here.
        server = new WeatherServer(stations, keys, 0);
        server.start();
        // The weather service's server address comes from this system property, so it is set
        // before any test fetches weather.
        System.setProperty(WeatherService.SERVER_URL_SETTING, server.baseUrl());
    }

    /** The calendar provider: one visible calendar; instances overlapping the asked window. */
    public static class Calendar extends ContentProvider {
        /**
         * Taken once when the class loads, so every event time is relative to that moment and not
         * to each test's start.
         */
        static final long NOW = System.currentTimeMillis();
        /**
         * Rows are added positionally under whatever projection the app asks for, so the app's
         * projection must list its columns in the order title, begin, end and a fourth int value.
         */
        static final Object[][] ALL = {
                {"Dentist", NOW + 2 * HOUR, NOW + 3 * HOUR, 0xFF2196F3},
                {"Team lunch", NOW + 5 * HOUR, NOW + 6 * HOUR, 0xFF4CAF50},
                {"Conference", NOW + 72 * HOUR, NOW + 80 * HOUR, 0xFFFF9800},
        };
        /**
         * Not final so a test can narrow what the provider returns; tearDown puts ALL back.
         */
        static Object[][] EVENTS = ALL;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Any URI whose first path segment is calendars gets a single row with _id 1, whatever
            // the projection or selection.
            if (uri.getPathSegments().get(0).equals("calendars")) {
                MatrixCursor calendars = new MatrixCursor(new String[]{"_id"});
                calendars.addRow(new Object[]{1L});
                return calendars;
            }
            // instances/when/<begin>/<end>
            long begin = Long.parseLong(uri.getPathSegments().get(2));
            long end = Long.parseLong(uri.getPathSegments().get(3));
            MatrixCursor instances = new MatrixCursor(projection);
            for (Object[] event : EVENTS) {
                // Keeps events that overlap the asked window. For a window from NOW to NOW + 24h,
                // Dentist (+2h to +3h) stays because +2h < +24h and +3h > NOW, while Conference
                // starts at +72h, which is not before the end, so it is dropped.
                if ((long) event[1] < end && (long) event[2] > begin) instances.addRow(event);
            }
            return instances;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The contacts provider: Ada is starred, Bob is not (or is, with bobStarred). */
    public static class Contacts extends ContentProvider {
        /**
         * Read on every contacts query, so changing it between binds changes what the next query
         * returns; tearDown clears it.
         */
        static boolean bobStarred;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPathSegments().get(0).equals("contacts")) {
                MatrixCursor contacts = new MatrixCursor(projection);
                // The selection is compared directly, so a contacts query is expected to carry
                // one. The literal starred='1' returns only starred rows; any other selection
                // returns both contacts with their starred values.
                if (selection.equals("starred='1'")) {
                    contacts.addRow(new Object[]{1L, "Ada Lovelace", 1, null});
                    if (bobStarred) contacts.addRow(new Object[]{2L, "Bob Smith", 1, null});
                } else {
                    contacts.addRow(new Object[]{1L, "Ada Lovelace", 1, null});
                    contacts.addRow(new Object[]{2L, "Bob Smith", 0, null});
                }
                return contacts;
            }
            // data/phones, selection "contact_id = N"
            MatrixCursor phones = new MatrixCursor(new String[]{"contact_id", "data1"});
            // Strips every non-digit from the selection to get the contact id; for example,
            // contact_id = 2 gives 2. Any id other than 1 gets the second number.
            long contact = Long.parseLong(selection.replaceAll("\\D", ""));
            phones.addRow(new Object[]{contact, contact == 1 ? "+1 555 0100" : "+1 555 0199"});
            return phones;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @After
    public void tearDown() {
        // Undoes per-test state that would otherwise leak into later tests in the same JVM: the
        // control service some tests start, and the static provider fields a test may have
        // changed.
        PanelHarness.stopControlService();
        Calendar.EVENTS = Calendar.ALL;
        Contacts.bobStarred = false;
    }

    @Before
    public void setUp() throws IOException {
        startWeatherServer();
        // Registers the two fakes under the platform calendar and contacts authorities, so the
        // content URIs the app builds for those authorities reach them.
        Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");

        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(10.1);
        here.setLongitude(20.05);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is on and its last known fix is (10.1, 20.05), about 0.1 degrees from
        // Testville and tens of degrees from Farburg.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Installs a package with a MAIN/LAUNCHER activity so a query for launchable apps finds
        // it; its label Spotify is the text the apps row is expected to show.
        PackageInfo spotify = new PackageInfo();
        spotify.packageName = "com.spotify.music";
        spotify.applicationInfo = new ApplicationInfo();
        spotify.applicationInfo.packageName = spotify.packageName;
        spotify.applicationInfo.nonLocalizedLabel = "Spotify";
        PackageManager packageManager = app().getPackageManager();
        shadowOf(packageManager).installPackage(spotify);
        ComponentName main = new ComponentName(spotify.packageName, "com.spotify.music.MainActivity");
        shadowOf(packageManager).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(main, launcher);

        PanelHarness.notificationListener();
        PanelHarness.weatherService();
    }

    /**
     * Page 0 of the pager holds the today list; selecting it and idling lets the pager build that
     * page before the recycler is looked up.
     */
    private static RecyclerView todayPage(NotificationView panel) {
        ViewPager pager = panel.findViewById(R.id.v_root_viewPager);
        pager.setCurrentItem(0);
        idle();
        return panel.findViewById(R.id.lefPageRecycler);
    }

    /** Runs the main looper while the weather service's network thread works. */
    private static void waitForText(RecyclerView page, String text) throws InterruptedException {
        // Polls up to 200 times with a 50 ms sleep each, about 10 s at most, idling the main
        // looper each time so posted results are applied. On timeout it returns quietly and leaves
        // the failure to the caller's assertion.
        for (int i = 0; i < 200 && text(page, text) == null; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * Clicks the indicator view inside the row titled title, not the row itself, and idles so each
     * switch's effects are applied before the next click.
     */
    private static void clickSwitch(RecyclerView settings, String title) {
        row(settings, title).findViewById(R.id.vh_widget_indicator).performClick();
        idle();
    }

    @Test
    public void widgetSettingsFillTheTodayPageWithWeatherEventsContactsAndApps() throws Exception {
        // Granted up front for the calendar, contacts, call and location steps below, so the
        // Weather switch here is not held up by a permission request as in the permission test.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        PanelHarness.startControlService();
        RecyclerView page = todayPage(PanelHarness.openPanel());
        // Before any widget is on, the page holds only its fixed rows; the sponsored row's text
        // shows the page was built, and no weather is shown yet.
        assertNotNull("the page starts with the clock, the ad and the edit row", text(page, "Sponsored app"));
        assertNull(text(page, "Testville"));

        row(page, app().getString(R.string.notif_edit)).performClick();
        idle();
        // getNextStartedActivity takes the oldest started intent off Robolectric's queue, which
        // here is the edit row's launch.
        Intent edit = shadowOf(app()).getNextStartedActivity();
        assertEquals(WidgetSettingsActivity.class.getName(), edit.getComponent().getClassName());
        assertNull("the panel closed", PanelHarness.window(NotificationView.class));

        // Built from the intent the edit row sent, so the activity starts as it would from the
        // panel.
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, edit).setup().get();
        RecyclerView switches = settings.findViewById(R.id.widget_recycler);
        // One click per switch must turn each on, as the loop below checks that every stored
        // widget is enabled.
        for (String widget : new String[]{"Calendar", "Selected Apps", "Favourites", "Weather"}) {
            clickSwitch(switches, widget);
        }
        for (WidgetItem widget : PreferenceStore.getWidgets(app())) {
            assertTrue(widget.title, widget.getEnabled());
        }

        // A newly opened panel is used so the page is built from the updated widget settings.
        NotificationView panel = PanelHarness.openPanel();
        page = todayPage(panel);
        waitForText(page, "Testville");
        assertNotNull("weather of the nearest station", text(page, "Testville"));
        // The station's 21.6 °C shows as 22, min 18.2 and max 24.5 as 18° / 25°, and 3.5 m/s of
        // wind as 4. The page therefore rounds to the nearest whole number with halves going up,
        // and it capitalises the description light rain.
        assertNotNull(text(page, "22" + "°C"));
        assertNotNull(text(page, "18° / 25°"));
        assertNotNull(text(page, "Light rain"));
        assertNotNull(text(page, "Wind 4 m/s"));
        assertEquals("the refused placeholder key was replaced from the key file", "k-123",
                ApiKey.loadApiKeys(app()).get(0).toString());
        assertNotNull(text(page, "Dentist"));
        assertNotNull(text(page, "Team lunch"));
        // Conference starts 72 hours ahead, so it falls outside the provider's answer for a
        // 24-hour window.
        assertNull("only the next 24 hours", text(page, "Conference"));
        assertNotNull(text(page, "Ada Lovelace"));
        // Bob is not starred by default, so the starred='1' query behind the favourites row
        // returns only Ada.
        assertNull(text(page, "Bob Smith"));
        assertNotNull(text(page, "Spotify"));
        PanelHarness.png(panel, "today");

        View app = text(page, "Spotify");
        while (!(app instanceof ImageViewWithText)) app = (View) app.getParent();
        app.performClick();
        idle();
        // The tile's click starts the package registered in setUp.
        assertEquals("com.spotify.music", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());

        page = todayPage(PanelHarness.openPanel());
        View contact = text(page, "Ada Lovelace");
        while (!(contact instanceof ImageViewWithText)) contact = (View) contact.getParent();
        contact.performClick();
        idle();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The exact string includes a space after tel:, so the assertion pins how the app joins
        // the scheme and contact 1's stored number.
        assertEquals("tel: +1 555 0100", call.getDataString());
    }

    /** A calendar or contacts row rebound to fewer entries shows and calls only those. */
    @Test
    public void reboundRowsShowOnlyTheirOwnEventsAndContacts() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE);
        PanelHarness.startControlService();
        RecyclerView page = todayPage(PanelHarness.openPanel());
        // The adapter's view types are layout ids, so passing a layout builds that row's holder
        // directly, outside the recycler's own binding.
        ItemAdapter adapter = (ItemAdapter) page.getAdapter();

        CalendarViewHolder calendar = (CalendarViewHolder) adapter.createViewHolder(page, R.layout.vh_left_calendar);
        String noEvents = app().getString(R.string.notif_no_events);
        // Each bind gets a new item, and the assertions show the provider's current EVENTS are
        // what that bind displays.
        calendar.bind(new CalendarItem(app(), adapter));
        assertNotNull(text(calendar.itemView, "Team lunch"));
        // Only Dentist remains, so a holder still showing Team lunch from the earlier bind fails
        // here.
        Calendar.EVENTS = new Object[][]{Calendar.ALL[0]};
        calendar.bind(new CalendarItem(app(), adapter));
        assertNotNull(text(calendar.itemView, "Dentist"));
        assertNull(text(calendar.itemView, "Team lunch"));
        Calendar.EVENTS = new Object[0][];
        calendar.bind(new CalendarItem(app(), adapter));
        // With no events, the row's only text is the no-events string, which must disappear again
        // once events return.
        assertEquals(Collections.singletonList(noEvents), texts(calendar.itemView));
        Calendar.EVENTS = Calendar.ALL;
        calendar.bind(new CalendarItem(app(), adapter));
        assertFalse(texts(calendar.itemView).contains(noEvents));
        assertNotNull(text(calendar.itemView, "Team lunch"));

        ContactsViewHolder contacts = (ContactsViewHolder) adapter.createViewHolder(page, R.layout.vh_left_contacts);
        // Bound first with two starred contacts and then with one, so the second slot that showed
        // Bob must now be empty and inert.
        Contacts.bobStarred = true;
        contacts.bind(new ContactsItem(app(), adapter));
        Contacts.bobStarred = false;
        contacts.bind(new ContactsItem(app(), adapter));
        contacts.itemView.findViewById(R.id.vh_left_contact_2).performClick();
        // getNextStartedActivity gives null when nothing was started since the last poll, which is
        // how a click that started nothing shows up.
        assertNull("the empty slot calls no one", shadowOf(app()).getNextStartedActivity());
        contacts.itemView.findViewById(R.id.vh_left_contact_1).performClick();
        assertEquals("tel: +1 555 0100", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void weatherSwitchAsksForTheLocationPermissionItChecksOnReturn() {
        // No location permission is granted in this test, so the Weather switch has to ask for it.
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        RecyclerView switches = settings.findViewById(R.id.widget_recycler);
        clickSwitch(switches, "Weather");
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        assertNotNull(asked);

        // refused: the dialog leads to the app's settings, where the user grants what was asked
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult toSettings = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        // The permission is granted on the shadow before the settings result is delivered, so the
        // activity's check on return sees it as granted.
        shadowOf(settings).receiveResult(toSettings.intent, Activity.RESULT_OK, null);
        idle();

        // No other switch was clicked, so only the weather widget may end enabled; this also shows
        // the other widgets start disabled.
        for (WidgetItem widget : PreferenceStore.getWidgets(app())) {
            assertEquals(widget.title, widget.type == WidgetItem.WidgetType.WEATHER, widget.getEnabled());
        }
    }

    @Test
    public void premiumUsersSeeNoAdRow() {
        // Marks the user as premium before the service starts, so the page built afterwards still
        // has the edit row but no sponsored row.
        TestApps.buyPremium();
        PanelHarness.startControlService();
        RecyclerView page = todayPage(PanelHarness.openPanel());
        assertNotNull(text(page, app().getString(R.string.notif_edit)));
        assertFalse(texts(page).contains("Sponsored app"));
    }
}
