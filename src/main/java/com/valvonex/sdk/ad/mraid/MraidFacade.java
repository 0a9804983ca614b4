/*
 * Bridges an ad's WebView and the native SDK in both directions. The public on* methods post
 * JavaScript calls to valvonex.sdk on the main thread. The @JavascriptInterface methods let the
 * ad's script read device state and ask the renderer to expand, resize, collapse, dismiss or open
 * links. Geometry goes out to the script in density-independent pixels and is scaled back to
 * pixels when it comes in. An MraidEventManager listener points context at the pushed activity and
 * back again, and lock guards that context, the renderer and the WebView. startActivity and
 * requestUserPermission block the calling bridge thread until a helper activity or a dialog
 * answers.
 */
package com.valvonex.sdk.ad.mraid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.safedk.android.utils.Logger;
import com.valvonex.sdk.MraidHelperActivity;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.model.MraidPosition;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.DeviceInfo;
import com.valvonex.sdk.util.LocationManager;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MraidFacade {
    private static final String LOG_TAG = "MraidFacade";

    private MraidAdRenderer adRenderer;
    private Context context;
    /**
     * The context given at construction, restored whenever a pushed activity pops.
     */
    private Context originalContext;
    /**
     * Pixels per dip, used by every conversion. It stays 1 only until the constructor reads the
     * real value.
     */
    private float displayDensity = 1;
    private final Object lock = new Object();
    private WebView webView;
    private final String requestId;
    // The row that the last helper activity added; the only one that updateContentResolver changes.
    private Uri createdRowUri;
    /**
     * A push makes the foreground activity the context for dialogs, activity starts and size
     * queries, and a pop restores the original. Only one level is kept, so a pop after two pushes
     * goes straight back to the original context.
     */
    private MraidEventListener mraidEventListener = new MraidEventListener() {
        @Override
        public void onActivityStackPush(Activity activity) {
            synchronized (lock) {
                context = activity;
            }
        }

        @Override
        public void onActivityStackPop(Activity activity) {
            synchronized (lock) {
                context = originalContext;
            }
        }
    };

    public MraidFacade(Context context, String requestId, WebView webView, AdType adType, MraidAdRenderer adRenderer) {
        this.context = context;
        this.originalContext = context;
        this.webView = webView;
        this.adRenderer = adRenderer;
        this.requestId = requestId;

        // With a density of 2.0, a 100 px width reaches the script as 50 dips.
        displayDensity = context.getResources().getDisplayMetrics().density;

        MraidEventManager.addListener(requestId, mraidEventListener);
    }

    public void init(AdType adType) {
        // Passes the RelativeLayout rule ids as a JavaScript object, so the script can name
        // placement rules by the same integers the native layout uses.
        String placementConstants = "{CENTER_IN_PARENT: " + RelativeLayout.CENTER_IN_PARENT
                + ", CENTER_HORIZONTAL: " + RelativeLayout.CENTER_HORIZONTAL
                + ", CENTER_VERTICAL: " + RelativeLayout.CENTER_VERTICAL
                + ", ALIGN_PARENT_LEFT: " + RelativeLayout.ALIGN_PARENT_LEFT
                + ", ALIGN_PARENT_TOP: " + RelativeLayout.ALIGN_PARENT_TOP
                + ", ALIGN_PARENT_RIGHT: " + RelativeLayout.ALIGN_PARENT_RIGHT
                + ", ALIGN_PARENT_BOTTOM: " + RelativeLayout.ALIGN_PARENT_BOTTOM + "}";

        // The ad type goes to the script as its enum name inside a JavaScript string.
        run(String.format("init(\"%s\", %s)",
                adType.name(),
                placementConstants));
    }

    public void onAdCollapsed() {
        run("onAdCollapsed()");
    }

    public void onAdDismissed() {
        run("onAdDismissed()");
    }

    public void onAdExpanded() {
        onAdExpanded(webView);
    }

    /**
     * Targets the given WebView rather than the stored one.
     */
    public void onAdExpanded(WebView webView) {
        run(webView, "onAdExpanded()");
    }

    public void onAdFailedToExpand(String error) {
        run("onAdFailedToExpand(\"" + error + "\")");
    }

    public void onAdResized() {
        run("onAdResized()");
    }

    public void onAdSizeChangedDueToDeviceRotation() {
        run("onAdSizeChangedDueToDeviceRotation()");
    }

    public void onExposureUpdated(int adX, int adY, int adWidth, int adHeight) {
        // Locale.US keeps the digits ASCII, so the JavaScript always parses.
        run(String.format(Locale.US, "onExposureUpdated(%d, %d, %d, %d)",
                pxToDip(adX),
                pxToDip(adY),
                pxToDip(adWidth),
                pxToDip(adHeight)));
    }

    public void onVolumeChanged(final Float volume) {
        run("onVolumeChanged(" + volume + ")");
    }

    public void onHostReady(int adX, int adY, int adWidth, int adHeight) {
        onHostReady(webView, adX, adY, adWidth, adHeight);
    }

    public void onHostReady(WebView webView, int adX, int adY, int adWidth, int adHeight) {
        run(webView, String.format("onHostReady(%s)", formatPosition(adX, adY, adWidth, adHeight)));
    }

    private void run(final String command) {
        run(webView, command);
    }

    private void run(final WebView runWebView, final String command) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if (runWebView == null) return;
                // The typeof guard makes calls sent before the script has defined valvonex.sdk do
                // nothing instead of throwing.
                String jsCommand = String.format("if (typeof valvonex.sdk !== 'undefined') { valvonex.sdk.%s; }",
                        command);
                Util.runJs(runWebView, jsCommand);
            }
        });
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public String getAdid() {
        return DeviceInfo.getAdid();
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public String getAppId() {
        synchronized (lock) {
            return (context == null) ? "" : context.getPackageName();
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public String getCurrentPosition() {
        // Reported as all zeros when there is no context or no renderer.
        MraidPosition adPosition = new MraidPosition(0, 0, 0, 0);
        synchronized (lock) {
            if (context != null && adRenderer != null) {
                adPosition = adRenderer.getAdPosition();
            }
        }
        return formatPosition(adPosition.getX(), adPosition.getY(), adPosition.getWidth(), adPosition.getHeight());
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public void collapseExpandedAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.collapseExpandedAd();
            }
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public void collapseResizedAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.collapseResizedAd();
            }
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public String getCoppa() {
        return Config.getCoppaApplies() ? "true" : "false";
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public String getSdkVersion() {
        return "2.1.4";
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public String startActivity(String action, String data, String dataMap) {
        Vlog.v(LOG_TAG, "Staring activity with action=" + action
                + ", data=" + data
                + ", extras=" + dataMap);

        // Reads the field once without the lock, so a concurrent destroy cannot set it to null in
        // the middle of the call.
        Context context = this.context;
        if (context == null) {
            Vlog.i(LOG_TAG, "Cannot start activity because context is null");
            return null;
        }

        try {
            Uri uri = Uri.parse(data);
            ContentResolver cr = context.getContentResolver();
            // Reads the last row's _id before and after the helper runs, and a different id means
            // the helper added a row. For example, previous 41 and current 42 give createdRowUri
            // data/42 and the result "42". If the table starts empty, previousId is null and any
            // row found afterwards counts as new.
            Cursor cursor = cr.query(uri, null, null, null, null);
            Long previousId = (cursor != null && cursor.moveToLast()) ? cursor.getLong(cursor.getColumnIndex("_id")) : null;
            if (cursor != null) cursor.close();

            Intent intent = new Intent(context, MraidHelperActivity.class);
            intent.putExtra("requestId", requestId);
            intent.putExtra("action", action);
            intent.putExtra("data", data);
            intent.putExtra("extras", dataMap);

            // Serves both as the finished flag and as the monitor that the wait and notify calls
            // use.
            final AtomicBoolean activityFinished = new AtomicBoolean(false);

            // Registered before the activity starts, so that a helper that finishes at once is heard
            MraidEventManager.addListener(requestId, new MraidEventListener() {
                @Override
                public void onHelperActivityFinished() {
                    synchronized (activityFinished) {
                        activityFinished.set(true);
                        activityFinished.notifyAll();
                    }
                }
            });

            // Runs on a bridge thread, not the main thread, so the activity can start and finish
            // while this thread waits below.
            safedkStartActivity(context, intent);

            // Block until the helper activity reports that it has finished
            synchronized (activityFinished) {
                // The loop guards against spurious wakeups. An interrupt is only logged and the
                // wait goes on, so the call returns only after the helper reports.
                while (!activityFinished.get()) {
                    try {
                        activityFinished.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            cursor = cr.query(uri, null, null, null, null);
            Long currentId = (cursor != null && cursor.moveToLast()) ? cursor.getLong(cursor.getColumnIndex("_id")) : null;
            if (cursor != null) cursor.close();
            // If no row was added or the table is empty, the result is null and createdRowUri
            // keeps its earlier value.
            if (currentId != null && !currentId.equals(previousId)) {
                createdRowUri = Uri.withAppendedPath(uri, currentId.toString());
                return currentId.toString();
            } else {
                return null;
            }
        } catch (Exception ex) {
            // A bad URI, a failed query or a missing column ends here, and the script gets null.
            Vlog.w(LOG_TAG, "Exception starting activity: " + ex.toString());
            ex.printStackTrace();
        }

        return null;
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public boolean updateContentResolver(String uriString, String where, String contentValuesString) {
        Vlog.v(LOG_TAG, "Updating content resolver with uri=" + uriString
                + ", where=" + where
                + ", contentValues=" + contentValuesString);

        try {
            // Each key maps to an object holding a type and a value. For example,
            // {"title":{"type":"String","value":"Lunch"},"allDay":{"type":"Boolean","value":true}}
            // gives title="Lunch" and allDay=true. Entries that are not objects are skipped.
            ContentValues contentValues = new ContentValues();
            JSONObject jsonObject = new JSONObject(contentValuesString);
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject innerObject = jsonObject.optJSONObject(key);

                if (innerObject != null) {
                    if ("Boolean".equals(innerObject.opt("type"))) {
                        contentValues.put(key, innerObject.optBoolean("value"));
                    } else if ("Integer".equals(innerObject.opt("type"))) {
                        contentValues.put(key, innerObject.optInt("value"));
                    } else if ("Long".equals(innerObject.opt("type"))) {
                        contentValues.put(key, innerObject.optLong("value"));
                    } else if ("Float".equals(innerObject.opt("type"))
                            || "Double".equals(innerObject.opt("type"))) {
                        // Float and Double are both stored as double. A missing value gives NaN
                        // here, 0 for the integer types and false for Boolean.
                        contentValues.put(key, innerObject.optDouble("value"));
                    } else if ("String".equals(innerObject.opt("type"))) {
                        contentValues.put(key, innerObject.optString("value"));
                    } else {
                        // An unknown or missing type stores the value's text, or null when there
                        // is no value.
                        Object value = innerObject.opt("value");
                        contentValues.put(key, value != null ? value.toString() : null);
                    }
                }
            }

            // Only the row that the user just created through startActivity, with no extra selection
            Context context = this.context;
            if (context != null && where == null && Uri.parse(uriString).equals(createdRowUri)) {
                // The string must equal the one built in startActivity exactly, for example the
                // table URI followed by /42, so any other row or table returns false without
                // writing.
                context.getApplicationContext().getContentResolver().update(Uri.parse(uriString), contentValues, where, null);
                return true;
            } else {
                return false;
            }
        } catch (JSONException ex) {
            // Malformed JSON makes the call return false.
            ex.printStackTrace();
        }

        return false;
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public void dismissAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.dismissAd();
            }
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public void dismissExpandedAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.dismissExpandedAd();
            }
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public void expandAd(String url, int width, int height, boolean useCustomClose, boolean allowOrientationChange, String forceOrientation) {
        synchronized (lock) {
            if (adRenderer != null) {
                // Width and height are scaled to pixels. The URL, the flags and forceOrientation
                // pass through unchanged.
                adRenderer.expandAd(
                        url,
                        dipToPx(width),
                        dipToPx(height),
                        useCustomClose,
                        allowOrientationChange,
                        forceOrientation
                );
            }
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public void failAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.failAd();
            }
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public boolean getLimitAdTracking() {
        return DeviceInfo.getIsLimitAdTrackingEnabled();
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public String getLocation() {
        Location loc = null;
        synchronized (lock) {
            if (context != null) {
                loc = LocationManager.getLastLocation(context);
            }
        }

        if (loc != null) {
            double lat = loc.getLatitude();
            double lon = loc.getLongitude();
            float accuracy = loc.getAccuracy();
            long timestamp = loc.getTime();

            // %f gives six decimals for latitude, longitude and accuracy. time is
            // Location.getTime, milliseconds since the epoch.
            return String.format(Locale.US, "{\"lat\":%f,\"lon\":%f,\"accuracy\":%f,\"time\":%d}",
                    lat, lon, accuracy, timestamp);
        }

        // Also reached when there is no context, since loc then stays null.
        Vlog.v(LOG_TAG, "Cannot get location because it has not been retrieved");
        return null;
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public boolean hasRecentUserInteraction() {
        synchronized (lock) {
            if (adRenderer != null) {
                return adRenderer.hasRecentUserInteraction();
            }
        }

        return false;
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public void openUrl(String url) {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.openUrl(url);
            }
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public void setOrientationRules(boolean allowOrientationChange, String forceOrientation) {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.setOrientationRules(allowOrientationChange, forceOrientation);
            }
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public void resizeAd(int adWidth, int adHeight, int offsetX, int offsetY, int anchorPosition, int clickAreaPosition) {
        synchronized (lock) {
            if (adRenderer != null) {
                // The script sends the size first and the renderer takes the offsets first, so the
                // order changes here. All four are scaled to pixels, while the anchor and
                // click-area codes pass through unscaled.
                adRenderer.resizeAd(
                        dipToPx(offsetX),
                        dipToPx(offsetY),
                        dipToPx(adWidth),
                        dipToPx(adHeight),
                        anchorPosition,
                        clickAreaPosition
                );
            }
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public String getScreenSize() {
        synchronized (lock) {
            // Screen size in pixels, converted to dips, or 0 by 0 when there is no context.
            return (context == null)
                    ? formatSize(0, 0)
                    : formatSize(Util.getScreenWidthPx(context),
                    Util.getScreenHeightPx(context));
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public String getMaxSize() {
        synchronized (lock) {
            if (context == null) {
                return formatSize(0, 0);
            }

            // The largest size is the activity content view's current size. It is 0 by 0 when
            // there is no such view, and before layout as well, since getWidth is 0 until then.
            ViewGroup vg = Util.getActivityContent(context);
            if (vg == null) {
                return formatSize(0, 0);
            } else {
                return formatSize(vg.getWidth(), vg.getHeight());
            }
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public boolean isAutoRotateEnabled() {
        synchronized (lock) {
            if (context == null) return false;
            // True only when the setting equals 1. A missing setting reads as 0.
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        }
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public boolean requestUserPermission(final String title, final String message) {

        final AtomicBoolean hasResponse = new AtomicBoolean(false);
        final AtomicBoolean response = new AtomicBoolean(false);

        // Snapshot of the context. If it is missing, the method answers no at once without showing
        // a dialog.
        final Context myContext = context;

        if (myContext == null) return false;

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(myContext)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                synchronized (hasResponse) {
                                    hasResponse.set(true);
                                    response.set(true);
                                    hasResponse.notifyAll();
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                synchronized (hasResponse) {
                                    hasResponse.set(true);
                                    response.set(false);
                                    hasResponse.notifyAll();
                                }
                            }
                        })
                        // Back or a tap outside the dialog answers no
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                synchronized (hasResponse) {
                                    hasResponse.set(true);
                                    response.set(false);
                                    hasResponse.notifyAll();
                                }
                            }
                        })
                        .show();
            }
        });

        // Block until the user answers the dialog
        synchronized (hasResponse) {
            // Waits through spurious wakeups. An interrupt is only logged, so the method returns
            // only once one of the three listeners has answered.
            while (!hasResponse.get()) {
                try {
                    hasResponse.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Yes gives true. No, back or a tap outside gives false.
        return response.get();
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public boolean storePicture(String imageUrl) {
        Context context = this.context;
        if (context == null) return false;

        try {
            Bitmap img = null;

            // Images come from three kinds of source. http and https URLs are downloaded. file
            // URLs lose their scheme. Anything else is treated as a plain path. Both local forms
            // must pass sharedStorageFile.
            if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                InputStream in = new URL(imageUrl).openConnection().getInputStream();
                img = BitmapFactory.decodeStream(in);
                in.close();
            } else if (imageUrl.startsWith("file://")) {
                img = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                        Uri.fromFile(sharedStorageFile(imageUrl.replace("file://", ""))));
            } else {
                img = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                        Uri.fromFile(sharedStorageFile(imageUrl)));
            }

            // Empty title and description are passed to the gallery insert. Any failure, including
            // the shared-storage check, returns false.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), img, "", "");
        } catch (final Exception ex) {
            Vlog.i(LOG_TAG, "Unable to save image to gallery: " + ex.toString());
            return false;
        }

        return true;
    }

    @JavascriptInterface
    @SuppressWarnings({"unused"})
    public boolean supports(String feature) {
        Context context = this.context;

        final int SMS = 0;
        final int TEL = 1;
        final int CALENDAR = 2;
        final int STORE_PICTURE = 3;
        final int INLINE_VIDEO = 4;
        final int VPAID = 5;
        final int LOCATION = 6;

        int featureCode = -1;
        // Maps the feature name to a code. An unknown name keeps -1 and falls to the default case,
        // which answers false.
        switch (feature) {
            case "sms":
                featureCode = SMS;
                break;
            case "tel":
                featureCode = TEL;
                break;
            case "calendar":
                featureCode = CALENDAR;
                break;
            case "storePicture":
                featureCode = STORE_PICTURE;
                break;
            case "inlineVideo":
                featureCode = INLINE_VIDEO;
                break;
            case "vpaid":
                featureCode = VPAID;
                break;
            case "location":
                featureCode = LOCATION;
                break;
        }

        switch (featureCode) {
            case SMS:
                // The first four features need a context and the matching DeviceInfo check. Inline
                // video is always supported, and vpaid and location never are.
                return context != null && DeviceInfo.supportsSendSms(context);

            case TEL:
                return context != null && DeviceInfo.supportsCallPhone(context);

            case CALENDAR:
                return context != null && DeviceInfo.supportsReadAndWriteCalendar(context);

            case STORE_PICTURE:
                return context != null && DeviceInfo.supportsWriteExternalStorage(context);

            case INLINE_VIDEO:
                return true;

            case VPAID:
            case LOCATION:
            default:
                return false;
        }
    }

    /**
     * Redirects later on* calls that have no explicit WebView.
     */
    public void setWebView(WebView webView) {
        synchronized (lock) {
            this.webView = webView;
        }
    }

    public void destroy() {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    MraidEventManager.removeListener(requestId, mraidEventListener);
                    mraidEventListener = null;
                    context = null;
                    originalContext = null;
                    webView = null;
                    adRenderer = null;
                }
            }
        });
    }

    // A local picture must lie in shared storage, never among the app's own files.
    private static File sharedStorageFile(String path) throws IOException {
        // Canonicalizing resolves ".." and symbolic links before the prefix check. Adding the
        // separator to the root keeps a sibling directory such as /a/bc from passing as a child of
        // /a/b.
        File file = new File(path).getCanonicalFile();
        if (!file.getPath().startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator)) {
            throw new IOException("Not in shared storage: " + path);
        }
        return file;
    }

    private int pxToDip(int px) {
        // Math.round on the float quotient. At a density of 2.75, 300 px gives 109.09 and becomes
        // 109 dips.
        return Math.round(px / displayDensity);
    }

    private int dipToPx(int dip) {
        // The reverse scaling. At a density of 2.75, 109 dips gives 299.75 and becomes 300 px, so
        // a round trip can drift by about a pixel.
        return Math.round(dip * displayDensity);
    }

    private String formatPosition(int adX, int adY, int adWidth, int adHeight) {
        // Builds the JSON for a position the script receives, in dips with Locale.US digits, used
        // both by getCurrentPosition and by onHostReady.
        return String.format(Locale.US, "{\"x\": %d, \"y\": %d, \"width\": %d, \"height\": %d}",
                pxToDip(adX),
                pxToDip(adY),
                pxToDip(adWidth),
                pxToDip(adHeight));
    }

    private String formatSize(int width, int height) {
        return String.format(Locale.US, "{\"width\": %d, \"height\": %d}", pxToDip(width), pxToDip(height));
    }

    /**
     * Logs a fixed line first. A null intent returns without starting anything, and a non-null one
     * is started on the given context.
     */
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
