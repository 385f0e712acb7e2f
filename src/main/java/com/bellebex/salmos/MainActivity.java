/*
 * Hosts a WebView that loads the bundled page with network loads blocked and every link navigation
 * refused, and exposes a JavaScript bridge named AndroidApp. Bridge calls arrive off the main
 * thread and are posted to the main Handler before they touch the speech or update objects. Events
 * coming back are turned into calls on window.SalmosApp through notifyJs. onStop pauses speech and
 * tells the page, and onDestroy closes updates and speech before destroying the WebView, nulling
 * each field so posts still queued become no-ops.
 */
package com.bellebex.salmos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Bridge methods run on the WebView's bridge thread, so every call into SpeechController,
     * UpdateManager or the WebView is posted through this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView webView;
    private SpeechController speech;
    private UpdateManager updates;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview_salmos);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Returning true from both overloads cancels every navigation the page attempts, so the
        // WebView stays on the asset page; the deprecated overload is the one older Android
        // versions call.
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        // JSONObject.quote turns each string into an escaped, double-quoted JavaScript literal, so
        // for request ab"c the page receives "ab\"c" and quotes stay inside the string; verse is
        // an int and is appended as is.
        speech = new SpeechController(this, new SpeechController.Events() {
            @Override public void progress(String request, int verse) {
                notifyJs("nativeSpeechProgress(" + JSONObject.quote(request) + "," + verse + ")");
            }
            @Override public void state(String request, String status, String message) {
                notifyJs("nativeSpeechState(" + JSONObject.quote(request) + "," + JSONObject.quote(status) + "," + JSONObject.quote(message) + ")");
            }
            @Override public void ready() { notifyJs("nativeTtsReady()"); }
        });
        // busy is appended as a bare true or false literal after the quoted message.
        updates = new UpdateManager(this, (message, busy) ->
                notifyJs("updateStatus(" + JSONObject.quote(message) + "," + busy + ")"));
        webView.addJavascriptInterface(new AndroidBridge(), "AndroidApp");
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * Posts to the main thread because callers include bridge and engine threads. The
     * window.SalmosApp guard makes calls made before the page defines that object do nothing, and
     * the null check covers posts that run after onDestroy.
     */
    private void notifyJs(String call) {
        main.post(() -> {
            if (webView != null) webView.evaluateJavascript("if(window.SalmosApp){window.SalmosApp." + call + ";}", null);
        });
    }

    /**
     * Copies the asset in 8 KB chunks and decodes UTF-8 only once at the end, so a multibyte
     * character split across two reads still decodes correctly. Any failure yields an empty
     * string, which the page gets instead of an exception.
     */
    private String readPsalmJson() {
        try (InputStream in = getAssets().open("www/salmos.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) { return ""; }
    }

    /**
     * Speech is paused rather than stopped, so the session stays resumable when the app returns.
     */
    @Override protected void onStop() {
        if (speech != null) speech.pause();
        notifyJs("nativeBackground()");
        super.onStop();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (updates != null) updates.activityResult(request, result);
    }

    /**
     * The JavaScript interface is removed before destroy, and the nulled fields make any bridge
     * runnable still queued on main skip its work.
     */
    @Override protected void onDestroy() {
        if (updates != null) { updates.close(); updates = null; }
        if (speech != null) { speech.close(); speech = null; }
        if (webView != null) { webView.removeJavascriptInterface("AndroidApp"); webView.destroy(); webView = null; }
        super.onDestroy();
    }

    /**
     * Getters answer synchronously on the bridge thread; getVoicesJson and getTtsStatus read
     * volatile snapshots that the controller builds on the main thread. Every void method posts
     * its work to main and re-checks the field there.
     */
    public class AndroidBridge {
        @JavascriptInterface public String getSalmosJson() { return readPsalmJson(); }
        @JavascriptInterface public String getVoicesJson() { return speech.voicesJson(); }
        @JavascriptInterface public String getTtsStatus() { return speech.status(); }
        /**
         * startVerse is a zero-based verse index that SpeechSession shifts past the title; a
         * negative value starts at the title.
         */
        @JavascriptInterface public void lerSelecao(String title, String versesJson, float rate, String request, int startVerse) {
            main.post(() -> { if (speech != null) speech.read(title, versesJson, rate, request, startVerse); });
        }
        @JavascriptInterface public void pausar() { main.post(() -> { if (speech != null) speech.pause(); }); }
        @JavascriptInterface public void continuar() { main.post(() -> { if (speech != null) speech.resume(); }); }
        @JavascriptInterface public void parar() { main.post(() -> { if (speech != null) speech.stop(true); }); }
        @JavascriptInterface public void setVoice(String id) { main.post(() -> { if (speech != null) speech.selectVoice(id); }); }
        @JavascriptInterface public void setPitch(float value) { main.post(() -> { if (speech != null) speech.setPitch(value); }); }
        @JavascriptInterface public void previewVoice(String id, float rate, String request) { main.post(() -> { if (speech != null) speech.preview(id, rate, request); }); }
        @JavascriptInterface public void checkUpdates() { main.post(() -> { if (updates != null) updates.check(); }); }
        @JavascriptInterface public void cancelUpdate() { main.post(() -> { if (updates != null) updates.cancel(); }); }
        /**
         * Stops narration, pauses the page's musicPlayer element if present, then finishes and
         * removes the task, all in one posted runnable so they happen in that order.
         */
        @JavascriptInterface public void sair() {
            main.post(() -> {
                if (speech != null) speech.stop(true);
                if (webView != null) webView.evaluateJavascript("var a=document.getElementById('musicPlayer');if(a){a.pause();}", null);
                finishAndRemoveTask();
            });
        }
    }
}
