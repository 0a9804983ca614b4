/*
 * Each load builds a fresh Rhino scope, and js() runs scripts in the scope the latest load built.
 * Globals from mraid.js and the page therefore persist across evaluateJavascript calls until the
 * next load.
 */
package com.valvonex.sdk.testing;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valvonex.sdk.util.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Runs a page in Rhino: on load, (limited_)mraid.js with the page's bridge, its inline scripts, then
 * onPageFinished; evaluateJavascript runs there too. last: the last page.
 */
@Implements(WebView.class)
public class RhinoShadowWebView extends PageLoadingShadowWebView {
    /**
     * Static and never cleared, so it points at whichever instance loaded a page most recently, in
     * any test.
     */
    public static RhinoShadowWebView last;
    private Scriptable scope;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        try {
            scope = Context.enter().initStandardObjects();
            ScriptableObject.putProperty(scope, "ValvonexMraidJsBridge",
                    Context.javaToJS(getJavascriptInterface("ValvonexMraidJsBridge"), scope));
        } finally {
            Context.exit();
        }
        for (String name : new String[] {"limited_mraid.js", "mraid.js"}) {
            js(Util.readAsset(RuntimeEnvironment.getApplication(), "valvonex/mraid/" + name));
        }
        // Only bare <script> tags match; a tag with attributes such as type is not run.
        Matcher script = Pattern.compile("<script>([\\s\\S]*?)</script>").matcher(data);
        while (script.find()) {
            js(script.group(1));
        }
        last = this;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        js(script);
    }

    /** Runs the script in the page's scope; gives its value as text. */
    public String js(String script) {
        Context cx = Context.enter();
        try {
            // Level -1 is Rhino's interpreted mode, which generates no Java classes.
            cx.setOptimizationLevel(-1);
            return Context.toString(cx.evaluateString(scope, script, "page", 1, null));
        } finally {
            Context.exit();
        }
    }
}
