/*
 * Caches the advertising id and the limit ad tracking flag in static fields filled by init(). It
 * also answers, on each call, whether the device can handle sms: and tel: links and whether the
 * app holds the calendar and external storage permissions. Until init() runs, the getters return
 * an empty id and false.
 */
package com.valvonex.sdk.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * The device's advertising id and what the device lets an ad do.
 */
public class DeviceInfo {
    private static volatile String adid = "";
    private static volatile boolean isLimitAdTrackingEnabled = false;

    /**
     * Reads the advertising id and the limit ad tracking flag.
     */
    public static void init(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String id = Settings.Secure.getString(contentResolver, "advertising_id");
        // A missing setting is stored as an empty string, so getAdid never returns null.
        adid = (id == null) ? "" : id;
        // The flag counts as set only for the value 1; a missing setting reads as the default 0
        // and gives false.
        isLimitAdTrackingEnabled = Settings.Secure.getInt(contentResolver, "limit_ad_tracking", 0) == 1;
    }

    public static String getAdid() {
        return adid;
    }

    public static boolean getIsLimitAdTrackingEnabled() {
        return isLimitAdTrackingEnabled;
    }

    public static boolean supportsSendSms(Context context) {
        return canHandle(context, "sms:");
    }

    public static boolean supportsCallPhone(Context context) {
        return canHandle(context, "tel:");
    }

    public static boolean supportsReadAndWriteCalendar(Context context) {
        // Both permissions are needed; holding only one of them gives false.
        return isGranted(context, Manifest.permission.READ_CALENDAR)
                && isGranted(context, Manifest.permission.WRITE_CALENDAR);
    }

    public static boolean supportsWriteExternalStorage(Context context) {
        return isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean canHandle(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // True when at least one activity can take an ACTION_VIEW for this scheme; the intent is
        // only matched, never sent.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    private static boolean isGranted(Context context, String permission) {
        // checkCallingOrSelfPermission also grants the result when the calling process holds the
        // permission during an IPC call.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
