package com.bellebex.salmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** The app's start, as the launcher opens it, in Robolectric's host. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void opensTheBundledPageWithItsBridgeAndLeavesOnSair() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview_salmos);
        ShadowWebView page = shadowOf(webView);
        assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());

        MainActivity.AndroidBridge bridge = (MainActivity.AndroidBridge) page.getJavascriptInterface("AndroidApp");
        JSONArray psalms = new JSONArray(bridge.getSalmosJson());
        assertEquals(3, psalms.length());
        JSONObject psalm23 = psalms.getJSONObject(1);
        assertEquals(23, psalm23.getInt("numero"));
        assertEquals("O Senhor é o meu pastor; nada me faltará.", psalm23.getJSONArray("versiculos").getString(0));
        assertEquals(6, psalm23.getJSONArray("versiculos").length());

        // Every navigation the page starts is cancelled, so the WebView stays on index.html.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));

        bridge.sair();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        assertTrue(activity.isFinishing());
    }
}
