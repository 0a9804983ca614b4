// Stand-in for the OM SDK type ScriptInjector: puts a script into an HTML page.
package com.iab.omid.library.vrtcal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptInjector {
    private static final Pattern HEAD_TAG = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_TAG = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    private ScriptInjector() {
    }

    /**
     * Inserts the script right after the opening head tag, else right after the opening html
     * tag, else at the start of the page.
     */
    public static String injectScriptContentIntoHtml(String script, String html) {
        if (script == null || html == null) {
            throw new IllegalArgumentException("Script and HTML cannot be null");
        }

        String tag = "<script type=\"text/javascript\">" + script + "</script>";
        Matcher m = HEAD_TAG.matcher(html);

        if (!m.find()) {
            m = HTML_TAG.matcher(html);

            if (!m.find()) {
                return tag + html;
            }
        }

        return html.substring(0, m.end()) + tag + html.substring(m.end());
    }
}
