/*
 * Robolectric tests of the MRAID banner path. ValvonexCustomEventBanner loads a display creative
 * into a Rhino-backed shadow WebView that runs the page's JavaScript, so tests drive mraid calls
 * through js and read back state and the creative's event log. show builds the zone data, loads
 * and shows the ad in a banner attached to the activity, and returns the newest page. render then
 * waits for the default state and keeps the banner's first child as adView. One dynamic proxy
 * implements both listener interfaces and records each callback. A local AdServer serves the files
 * used for two-part expand and storePicture.
 */
package com.valvonex.sdk.ad.mraid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.valvonex.sdk.MraidHelperActivity;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.customevent.CustomEventLoadListener;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.customevent.ValvonexCustomEventBanner;
import com.valvonex.sdk.testing.RhinoShadowWebView;
import com.valvonex.sdk.testing.Wait;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.DeviceInfo;

import adserver.AdServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = RhinoShadowWebView.class)
public class MraidAdRendererTest {
    /** Logs the creative's MRAID events as "event arg arg". */
    private static final String CREATIVE = "<div>Ad</div><script>var log = [];"
            + "['ready', 'stateChange', 'sizeChange', 'viewableChange', 'exposureChange', 'audioVolumeChange',"
            + " 'error'].forEach(function (e) { mraid.addEventListener(e, function () {"
            + " log.push([e].concat([].slice.call(arguments)).join(' ')); }); });</script>";
    /**
     * Incremented on every show so each load gets a distinct valvonexRequestId such as mraid-1.
     * Being static, the numbering carries on across tests.
     */
    private static int count;

    private final List<String> events = new ArrayList<>();
    /**
     * Each load or show callback becomes one string: the method name, plus Arrays.toString of the
     * arguments when there are any, as in onAdFailedToShow[CUSTOM_JS_NO_FILL].
     */
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {CustomEventLoadListener.class, CustomEventShowListener.class},
            (proxy, method, args) -> events.add(method.getName() + (args == null ? "" : Arrays.toString(args))));
    private AdServer server;
    private Activity activity;
    private ValvonexBanner banner;
    private ValvonexCustomEventBanner ad;
    private ViewGroup adView;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start(new File("examples/inventory/inventory.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new ValvonexBanner(activity);
        // The banner becomes the activity's content view so the ad is laid out inside the
        // activity's view hierarchy.
        activity.setContentView(banner);
    }

    @After
    public void tearDown() {
        // ad is null in tests that never call show. Idling after destroy lets work posted by
        // destroy run before the server stops.
        if (ad != null) {
            ad.destroy();
            shadowOf(getMainLooper()).idle();
        }
        server.stop();
    }

    @Test
    public void rendersAfterPageAndPassbackTimeout() throws Exception {
        RhinoShadowWebView page = show(CREATIVE);
        // The creative is placed in a page that loads mraid.js first. After 150 ms of looper time,
        // below the 200 ms customJsPassbackTimeout set in show, only onAdLoaded has fired.
        // onAdShown follows once the ad reaches the default state.
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<script src=\"mraid.js\">"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("[onAdLoaded]", events.toString());

        render(page);
        assertEquals("[onAdLoaded, onAdShown]", events.toString());
        assertEquals("inline", page.js("mraid.getPlacementType()"));
        assertEquals("ready,stateChange default", page.js("log.slice(0, 2)"));

        // Re-initialising as INTERSTITIAL switches the placement type. The expand that follows
        // leaves a log entry ending in the placement and the action.
        page.js("valvonex.sdk.init('INTERSTITIAL', {}); mraid.expand()");
        assertEquals("interstitial", page.js("mraid.getPlacementType()"));
        assertTrue(page.js("log").endsWith("placement interstitial expand"));
    }

    @Test
    public void expandsAndCollapsesWithTheCloseButton() throws Exception {
        RhinoShadowWebView page = render(show(CREATIVE));
        // A plain expand adds a Close button as adView's second child. Pressing it collapses back
        // to default, with adView again the banner's first child.
        page.js("mraid.expand()");
        waitForState(page, "expanded");
        assertEquals("Close", ((Button) adView.getChildAt(1)).getText().toString());
        adView.getChildAt(1).performClick();
        waitForState(page, "default");
        assertEquals(adView, banner.getChildAt(0));

        // Expanding with a URL creates a second page, detected as a new RhinoShadowWebView.last,
        // which holds the fetched file. Both pages report expanded, and closing from the second
        // returns the first to default. Each expand and collapse is reported once.
        page.js("mraid.expand('" + server.getBaseUrl() + "/files/expand.html')");
        Wait.until(() -> RhinoShadowWebView.last != page);
        RhinoShadowWebView expanded = RhinoShadowWebView.last;
        assertTrue(expanded.getLastLoadDataWithBaseURL().data.contains("Expanded example ad"));
        waitForState(expanded, "expanded");
        waitForState(page, "expanded");
        expanded.js("mraid.close()");
        waitForState(page, "default");
        assertEquals("[onAdLoaded, onAdShown, onAdExpanded, onAdCollapsed, onAdExpanded, onAdCollapsed]",
                events.toString());
    }

    @Test
    public void resizesWithItsCloseRegionThenCloses() throws Exception {
        RhinoShadowWebView page = render(show(CREATIVE));
        // A 300 by 250 resize is reflected in getCurrentPosition. The second child of adView is
        // the close region, and clicking it restores default. Calling close on a default-state
        // banner then hides it.
        page.js("mraid.setResizeProperties({width: 300, height: 250, offsetX: 0, offsetY: 10}); mraid.resize()");
        waitForState(page, "resized");
        assertEquals("300 250", page.js("var p = mraid.getCurrentPosition(); p.width + ' ' + p.height"));
        adView.getChildAt(1).performClick();
        waitForState(page, "default");
        assertEquals(adView, banner.getChildAt(0));

        page.js("mraid.close()");
        waitForState(page, "hidden");
    }

    @Test
    public void customJsPassbackFailsTheAd() throws Exception {
        // The passback navigation is fed straight to the WebViewClient and fails the already
        // loaded ad at show time. The second creative calls failAd from its script, which instead
        // reports a load failure within 500 ms of looper time.
        show(CREATIVE).getWebViewClient().shouldOverrideUrlLoading(null, "valvonex://passback");
        ad.destroy();
        show("<script>valvonex.sdk.failAd()</script>");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("[onAdLoaded, onAdFailedToShow[CUSTOM_JS_NO_FILL], onAdLoaded, onAdFailedToLoad[INVALID_AD_CONTENT]]",
                events.toString());
    }

    @Test
    public void badDataAndUnknownZoneTypeFail() {
        // Data that is not JSON and an unknown zoneType both fail the load with INTERNAL_SDK,
        // before anything is shown.
        for (String data : new String[] {"not json", "{\"zoneType\": \"audio\"}"}) {
            ValvonexCustomEventBanner.getInstance(data).loadBannerAd(activity, (CustomEventLoadListener) listener,
                    data, Map.of(), "");
        }
        assertEquals("[onAdFailedToLoad[INTERNAL_SDK], onAdFailedToLoad[INTERNAL_SDK]]", events.toString());
    }

    @Test
    public void opensUrlOnlyAfterATapAndSetsOrientation() throws Exception {
        RhinoShadowWebView page = render(show(CREATIVE));
        // Without a touch, open is refused and logged. An ACTION_DOWN on adView's first child
        // permits the next open, which starts an activity for the URL and reports onAdClicked.
        page.js("mraid.open('https://landing.example/')");
        assertTrue(page.js("log").endsWith("needs a recent user tap open"));
        adView.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        page.js("mraid.open('https://landing.example/')");
        assertEquals("https://landing.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("[onAdLoaded, onAdShown, onAdClicked]", events.toString());

        // Orientation rules apply to an expanded ad only.
        int requested = activity.getRequestedOrientation();
        page.js("mraid.setOrientationProperties({allowOrientationChange: false, forceOrientation: 'landscape'})");
        assertEquals(requested, activity.getRequestedOrientation());
        page.js("mraid.expand()");
        waitForState(page, "expanded");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void exposureAndVolumeReachTheCreative() throws Exception {
        RhinoShadowWebView page = render(show(CREATIVE));
        // Waits 1.5 s of wall-clock time for viewability checks. The creative must get viewable
        // true and full exposure, and exactly one exposure event in that time.
        long end = System.currentTimeMillis() + 1500;
        Wait.until(() -> System.currentTimeMillis() > end);
        assertTrue(page.js("log").endsWith("viewableChange true,exposureChange 100 [object Object] "));
        assertEquals("1", page.js("log.filter(function (e) { return /^exposure/.test(e); }).length"));

        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Setting music volume to its maximum and announcing a settings change must reach the
        // creative as audioVolumeChange 100.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        activity.getApplicationContext().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(page.js("log").endsWith(",audioVolumeChange 100"));
    }

    @Test
    public void deviceCallsReachTheDevice() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        // Device values are written before DeviceInfo.init reads them. COPPA is on only until the
        // ad renders and is off again before the check, yet MRAID_ENV must still show true, so the
        // environment reflects render time.
        Settings.Secure.putString(resolver, "advertising_id", "adid-1");
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        DeviceInfo.init(activity);
        Config.setCoppaApplies(true);
        // Calendar permissions, a last known GPS location and a provider at the calendar authority
        // give the page calendar support and the 1.5, 2.5 location.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
        Location location = new Location("gps");
        location.setLatitude(1.5);
        location.setLongitude(2.5);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation("gps", location);
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        RhinoShadowWebView page = render(show(CREATIVE));
        Config.setCoppaApplies(false);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // decimal comma
        // Expected fields in order: ad id, limit-ad-tracking, app id, COPPA, SDK version, calendar
        // and storePicture support, latitude, longitude, then orientation lock (false while
        // accelerometer rotation is on). Last come the current width and height from adWidth and
        // adHeight, and the max width. Numbers must keep a dot even under the German locale.
        assertEquals("adid-1 true com.valvonex.sdk true 2.1.4 true false 1.5 2.5 false 320 50 320",
                page.js("var e = MRAID_ENV, l = mraid.getLocation(), p = mraid.getCurrentPosition();"
                + " [e.ifa, e.limitAdTracking, e.appId, e.coppa, e.sdkVersion, mraid.supports('calendar'),"
                + " mraid.supports('storePicture'), l.lat, l.lon, mraid.getCurrentAppOrientation().locked,"
                + " p.width, p.height, mraid.getMaxSize().width].join(' ')"));
        Locale.setDefault(locale);

        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Bytes the SDK writes to this media URI are captured in picture.
        shadowOf(resolver).registerOutputStream(Uri.parse("content://media/external/images/media/1"), picture);
        String url = server.getBaseUrl() + "/files/endcard.png";
        // The MRAID call runs on its own thread because it returns only after the permission
        // dialog is answered. This test thread answers it by pressing the positive button and
        // idling the looper.
        Thread user = new Thread(() -> page.js("mraid.storePicture('" + url + "')"));
        user.start();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        user.join(5000);
        assertEquals(-1, picture.toByteArray()[0]); // JPEG

        user = new Thread(() -> page.js("mraid.createCalendarEvent({summary: 'Sale',"
                + " start: '2030-01-02T10:00:00Z', status: 'confirmed'})"));
        user.start();
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The SDK starts MraidHelperActivity, which when built from that intent launches the
        // calendar insert for a result. The insert's title and beginTime, the start time in epoch
        // milliseconds, are checked.
        MraidHelperActivity helper = Robolectric.buildActivity(MraidHelperActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent insert = shadowOf(helper).getNextStartedActivityForResult().intent;
        assertEquals("Sale 1893578400000", insert.getStringExtra("title") + " " + insert.getLongExtra("beginTime", 0));
        // Row 7 is what the provider's query returns after the insert reports success. The SDK
        // then updates that event, with status confirmed written as eventStatus 1, and logs no
        // error.
        calendar.rows.addRow(new Object[] {7});
        shadowOf(helper).receiveResult(insert, Activity.RESULT_OK, null);
        user.join(5000);
        assertEquals("content://com.android.calendar/events/7 eventStatus=1", calendar.updated);
        assertTrue(page.js("log").indexOf("error") < 0);
        calendar.rows.close();

        // Dismissing the permission dialog with back declines.
        AlertDialog allowed = ShadowAlertDialog.getLatestAlertDialog();
        // The earlier dialog is kept so the wait can tell when a new one appears. Cancelling it
        // ends the call with a declined error, and the thread finishes.
        user = new Thread(() -> page.js("mraid.storePicture('" + url + "')"));
        user.start();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != allowed);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(getMainLooper()).idle();
        user.join(5000);
        assertFalse(user.isAlive());
        assertTrue(page.js("log").endsWith("error The user declined to store the picture storePicture"));
    }

    /** The calendar's events: the test adds rows, the last update is kept. */
    public static class CalendarProvider extends ContentProvider {
        final MatrixCursor rows = new MatrixCursor(new String[] {"_id"});
        String updated;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns the same cursor whatever the selection, so the SDK sees exactly
            // the rows the test added.
            return rows;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Keeps the URI and values as one string for comparison.
            updated = uri + " " + values;
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private RhinoShadowWebView show(String creative) throws Exception {
        // Creates a fresh custom event on every call. The zone data fixes a 320 by 50 display ad
        // with a 200 ms customJsPassbackTimeout. Idling the looper lets load, show and the page
        // load run before the newest page is returned.
        ad = ValvonexCustomEventBanner.getInstance(null);
        String data = new JSONObject().put("zoneType", "display").put("creative", creative).put("adWidth", 320)
                .put("adHeight", 50).put("customJsPassbackTimeout", 200).toString();
        ad.loadBannerAd(activity, (CustomEventLoadListener) listener, data,
                Map.of("valvonexRequestId", "mraid-" + ++count), "");
        ad.showBannerAd(banner, (CustomEventShowListener) listener);
        shadowOf(getMainLooper()).idle();
        return RhinoShadowWebView.last;
    }

    private RhinoShadowWebView render(RhinoShadowWebView page) throws Exception {
        waitForState(page, "default");
        // In default state the ad view is the banner's first child. Expanded and resized states
        // add a close control as its second child.
        adView = (ViewGroup) banner.getChildAt(0);
        return page;
    }

    private static void waitForState(RhinoShadowWebView page, String state) throws Exception {
        // Polls the page's mraid.getState() until it equals state.
        Wait.until(() -> state.equals(page.js("mraid.getState()")));
    }
}
