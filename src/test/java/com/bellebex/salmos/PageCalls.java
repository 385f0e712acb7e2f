package com.bellebex.salmos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Records the window.SalmosApp calls MainActivity makes on its page, as the page would get them. */
final class PageCalls {
    private static final String PREFIX = "if(window.SalmosApp){window.SalmosApp.";
    private final WebView webView;
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    PageCalls(WebView webView) { this.webView = webView; }

    /** Runs the main looper task by task; each task evaluates at most one script. */
    List<String> drain() {
        List<String> calls = new ArrayList<>();
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != last && script != null && script.startsWith(PREFIX)) calls.add(script.substring(PREFIX.length(), script.length() - 2));
            last = script;
        }
        return calls;
    }
}
