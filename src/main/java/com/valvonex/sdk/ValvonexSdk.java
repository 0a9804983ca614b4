/*
 * Keeps the application context and app id in static fields that the rest of the SDK can read.
 * init starts OM and device info with the application context, then runs a task that fetches the
 * app's settings from the ad server's /init endpoint. From those settings it applies the COPPA
 * flag and starts each listed custom event by reflection. The listener receives exactly one of its
 * two callbacks per init call. Every failure after the settings have arrived is only logged and
 * still ends in onSdkInitialized.
 */
package com.valvonex.sdk;

import android.content.Context;

import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.DeviceInfo;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's entry point: init() once before loading ads.
 */
public class ValvonexSdk {
    private static final String LOG_TAG = "ValvonexSdk";

    /**
     * volatile because init writes these and other threads, including the init task, read them.
     */
    private static volatile Context applicationContext = null;
    private static volatile int appId = 0;

    /**
     * Activates OM, reads the advertising id, then fetches the app's settings from the ad server on
     * a background thread and starts each custom event that they list. The listener is called from
     * that thread.
     */
    public static void init(Context context, final int appId, final ValvonexSdkListener listener) {
        Vlog.v(LOG_TAG, "init() called with appId=" + appId);
        // The application context is kept rather than the caller's, so the static field does not
        // hold on to an activity.
        applicationContext = context.getApplicationContext();
        ValvonexSdk.appId = appId;

        OmFacade.initOmSdk(applicationContext);
        DeviceInfo.init(applicationContext);

        new BackgroundTask<Void>() {
            @Override
            protected TaskResult<Void> execute() {
                // With an app id of 1001 this requests <ad server url>/init?appId=1001, under the
                // timeout from Config.getInitSdkTimeout().
                HttpTask httpTask = new HttpTask(Config.getAdServerUrl() + "/init?appId=" + appId,
                        HttpTask.RequestMethod.GET, null, null);
                httpTask.withTimeout(Config.getInitSdkTimeout());
                httpTask.run();
                TaskResult<String> result = httpTask.waitForResult();

                JSONObject settings;
                try {
                    // A non-OK result and an unparsable body both end here as NETWORK_ERROR, and
                    // then no custom event is started.
                    if (!result.isOk()) {
                        throw new Exception(result.getMessage());
                    }
                    settings = new JSONObject(result.getValue());
                } catch (Exception e) {
                    Vlog.w(LOG_TAG, "Cannot fetch the settings of app " + appId + ": " + e.getMessage());
                    listener.onSdkFailedToInitialize(Reason.NETWORK_ERROR);
                    return new TaskResult<>(false, null, e.getMessage());
                }

                // The COPPA flag defaults to false when the settings omit it.
                Config.setCoppaApplies(settings.optBoolean("coppaApplies", false));
                JSONArray customEvents = settings.optJSONArray("customEvents");
                // A missing customEvents array skips the loop. Each entry must name a class with a
                // static initSdk(Context, List) method, which is why invoke gets a null target. A
                // failing entry is logged and the remaining ones are still tried.
                for (int i = 0; customEvents != null && i < customEvents.length(); i++) {
                    JSONObject customEvent = customEvents.optJSONObject(i);
                    String className = customEvent.optString("className");
                    List<String> tokens = Util.toList(customEvent.optJSONArray("tokens"));
                    try {
                        Class.forName(className).getMethod("initSdk", Context.class, List.class)
                                .invoke(null, applicationContext, tokens);
                    } catch (Exception e) {
                        Vlog.w(LOG_TAG, "Cannot initialize custom event " + className + ": " + e);
                    }
                }

                listener.onSdkInitialized();
                return new TaskResult<>(true, null, "");
            }
        }.run();
    }

    public static int getAppId() {
        return appId;
    }
}
