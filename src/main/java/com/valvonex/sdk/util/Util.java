/*
 * Static helpers the SDK shares: px conversion and screen size from display metrics, a
 * run-on-main-thread primitive with a timeout, view and WebView helpers, asset and stream reading,
 * and JSON array flattening. runOnUiThread is the base that runJs, UiTask.await and the OM facades
 * build on, and its fallback rule decides what those callers get on a timeout or error.
 */
package com.valvonex.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.security.NetworkSecurityPolicy;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Helpers shared by the SDK: threads, sizes, views, assets, JSON and WebViews.
 */
public class Util {
    private static final String LOG_TAG = "Util";

    public static int dipToPx(Context context, float dip) {
        // Rounds to the nearest px; for example, 50 dip at density 2.75 gives 137.5, which rounds
        // to 138.
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Runs the task on the main thread, inline when already there, else posts it and waits up to
     * timeoutMs. Gives the fallback on timeout or error.
     */
    public static <T> T runOnUiThread(FutureTask<T> task, long timeoutMs, T fallback) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Inline on the main thread, since posting there and then waiting would block the
                // very thread that has to run the task; no timeout applies in this case.
                task.run();
                return task.get();
            }
            new Handler(Looper.getMainLooper()).post(task);
            // On timeout the task is not cancelled: it stays queued and runs later, but this
            // caller has already got the fallback. An exception inside the task comes out of get()
            // as an ExecutionException and also gives the fallback.
            return task.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Vlog.v(LOG_TAG, "runOnUiThread() gives the fallback: " + e);
            return fallback;
        }
    }

    public static boolean objectEquals(Object a, Object b) {
        // Null-safe equals: two nulls are equal, while a null and a non-null are not.
        return (a == null) ? (b == null) : a.equals(b);
    }

    public static boolean isCleartextTrafficPermitted() {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
    }

    /**
     * The Activity's content view, or null when the context is not an Activity.
     */
    public static ViewGroup getActivityContent(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        // android.R.id.content is the frame that holds the Activity's content view; findViewById
        // gives null if no such view is found.
        return (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
    }

    /**
     * The view's rect in the group's coordinates. Throws if the view is not inside the group.
     */
    public static Rect getOffsets(ViewGroup group, View view) {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        // Maps the view's drawing rect, which starts at its scroll offset, up through its parents
        // into the group's coordinates.
        group.offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    /**
     * The asset's text, or null when it cannot be read.
     */
    public static String readAsset(Context context, String path) {
        try {
            // readText closes the asset stream; any failure, a missing file included, is logged as
            // a warning and gives null.
            return readText(context.getAssets().open(path));
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Cannot read asset " + path + ": " + e);
            return null;
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 8 KB chunks until read gives -1, then decodes the whole buffer at once, so
            // a multi-byte character split across two chunks still decodes correctly.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * The array's values as strings; empty for a null array.
     */
    public static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each element is converted by optString, so numbers and booleans come back as their
            // text and no element is skipped.
            list.add(array.optString(i));
        }
        return list;
    }

    public static void cleanupWebView(WebView webView) {
        // Detached from its parent first, then stopped and destroyed; the WebView must not be used
        // after this.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.destroy();
    }

    public static void runJs(WebView webView, String js) {
        // With a zero wait, a call off the main thread posts the script and returns at once, and
        // the script runs later; on the main thread it runs inline.
        runJs(webView, js, 0L);
    }

    /**
     * Evaluates the script on the main thread; off the main thread, waits up to waitMs for it.
     */
    public static void runJs(final WebView webView, final String js, long waitMs) {
        // A null WebView or script is ignored, so callers need no check.
        if (webView == null || js == null) {
            return;
        }
        runOnUiThread(new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() {
                // The result callback is null, so the script's value is never returned.
                webView.evaluateJavascript(js, null);
                return null;
            }
        }), waitMs, null);
    }
}
