/*
 * Builds an Intent from the action, data and extras strings in its own launching intent, and
 * starts it for a result. The typed extras arrive as a JSON object and are converted entry by
 * entry into Intent extras. Both a returned result and a failure to build or start the intent lead
 * to finishHelper. finishHelper reports the request id to MraidEventManager and closes this
 * activity.
 */
package com.valvonex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valvonex.sdk.ad.mraid.MraidEventManager;
import com.valvonex.sdk.util.Vlog;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Starts the activity that an MRAID ad asks for (e.g. a calendar insert) for a result, then tells
 * the MRAID event manager that it has finished for that request id.
 */
public class MraidHelperActivity extends Activity {
    private static final String LOG_TAG = "MraidHelperActivity";

    private String requestId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the try block, so the finished event carries the id even when building the
        // intent fails.
        requestId = getIntent().getStringExtra("requestId");

        try {
            // A missing data extra makes Uri.parse throw, and a missing target activity makes
            // startActivityForResult throw; both land in the catch and finish at once.
            Intent intent = new Intent(getIntent().getStringExtra("action"),
                    Uri.parse(getIntent().getStringExtra("data")));
            // Each key maps to an object holding "type" and "value"; for example
            // {"allDay":{"type":"Boolean","value":true}} becomes the boolean extra allDay=true.
            // Entries whose value is not an object are skipped.
            String extras = getIntent().getStringExtra("extras");
            if (!TextUtils.isEmpty(extras)) {
                JSONObject jsonObject = new JSONObject(extras);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject innerObject = jsonObject.optJSONObject(key);
                    if (innerObject == null) {
                        continue;
                    }
                    String type = innerObject.optString("type");
                    if ("Boolean".equals(type)) {
                        intent.putExtra(key, innerObject.optBoolean("value"));
                    } else if ("Integer".equals(type)) {
                        intent.putExtra(key, innerObject.optInt("value"));
                    } else if ("Long".equals(type)) {
                        intent.putExtra(key, innerObject.optLong("value"));
                    } else if ("Float".equals(type) || "Double".equals(type)) {
                        // Float and Double both become double extras. Any other or missing type
                        // falls through to a string extra, which is empty when "value" is absent.
                        intent.putExtra(key, innerObject.optDouble("value"));
                    } else {
                        intent.putExtra(key, innerObject.optString("value"));
                    }
                }
            }
            // The request code is fixed, and onActivityResult ignores the code, the result code
            // and the data, so any return ends the helper.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Cannot start activity: " + e);
            finishHelper();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finishHelper();
    }

    /**
     * The event is fired before finish(), so the event manager hears about every helper that ends
     * through this method.
     */
    private void finishHelper() {
        MraidEventManager.fireHelperActivityFinishedEvent(requestId);
        finish();
    }
}
