package com.bellebex.salmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reading aloud as the page drives it: AndroidApp calls in, SalmosApp calls back out, with
 * Robolectric's TextToSpeech as the device engine.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private static final String ENGINE = "com.exemplo.tts";
    private static final Voice LOCAL = voice("pt-br-x-aaa-local", new Locale("pt", "BR"), false);
    private static final Voice NETWORK = voice("pt-br-x-bbb-network", new Locale("pt", "BR"), true);

    private ActivityController<MainActivity> controller;
    private MainActivity.AndroidBridge bridge;
    private WebView webView;
    private PageCalls page;
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().findViewById(R.id.webview_salmos);
        bridge = (MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidApp");
        page = new PageCalls(webView);
    }

    private static Voice voice(String name, Locale locale, boolean network) {
        return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network, Collections.emptySet());
    }

    /** Registers a TTS service with the package manager; a system one is the device default. */
    private void installEngine(String name, boolean system) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = name;
        service.name = name + ".Motor";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = name;
        if (system) service.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(controller.get().getPackageManager()).addOrUpdateService(service);
        // Engines declare the default category, which the TTS lookup asks for.
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(controller.get().getPackageManager()).addIntentFilterForService(new ComponentName(name, service.name), filter);
    }

    /** The device engine finishes its init; returns what the page heard. */
    private List<String> engineInit(int status) {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
        return page.drain();
    }

    private ShadowTextToSpeech ready() {
        installEngine(ENGINE, true);
        ShadowTextToSpeech.addVoice(NETWORK);
        ShadowTextToSpeech.addVoice(LOCAL);
        assertEquals(Collections.singletonList("nativeTtsReady()"), engineInit(TextToSpeech.SUCCESS));
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static String state(String request, String status, String message) {
        return "nativeSpeechState(" + JSONObject.quote(request) + "," + JSONObject.quote(status) + "," + JSONObject.quote(message) + ")";
    }

    private static String progress(String request, int verse) {
        return "nativeSpeechProgress(" + JSONObject.quote(request) + "," + verse + ")";
    }

    @Test public void readyEngineListsPortugueseVoicesAndTellsThePage() throws Exception {
        ShadowTextToSpeech.addVoice(voice("en-us-x-ccc", Locale.US, false));
        ShadowTextToSpeech engine = ready();
        JSONArray voices = new JSONArray(bridge.getVoicesJson());
        assertEquals(2, voices.length());
        JSONObject first = voices.getJSONObject(0);
        assertEquals(ENGINE + "|pt-br-x-aaa-local", first.getString("id"));
        assertEquals("pt-BR", first.getString("locale"));
        assertFalse(first.getBoolean("network"));
        assertTrue(voices.getJSONObject(1).getBoolean("network"));
        assertEquals("Mecanismo de voz: " + ENGINE, bridge.getTtsStatus());
        // With no Portuguese voice of its own, the engine gets the first offline one.
        assertSame(LOCAL, engine.getCurrentVoice());
    }

    @Test public void failedOrNonPortugueseEnginesAreSkippedUntilNoneIsLeft() {
        installEngine(ENGINE, true);
        installEngine("com.outro.tts", false);
        ShadowTextToSpeech.addVoice(voice("en-us-x-ccc", Locale.US, false));
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The default engine fails, so the other installed one replaces it before the page hears.
        assertEquals(Collections.emptyList(), engineInit(TextToSpeech.ERROR));
        assertTrue(shadowOf(first).isShutdown());
        assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The second one starts but offers no Portuguese, and no engine is left to try.
        assertEquals(Collections.singletonList("nativeTtsReady()"), engineInit(TextToSpeech.SUCCESS));
        assertEquals("Voz indisponível. Instale ou ative um mecanismo TTS com português nas configurações do Android.", bridge.getTtsStatus());
        assertEquals("[]", bridge.getVoicesJson());
    }

    @Test public void readsTheTitleThenEachVerseAndFinishes() {
        ShadowTextToSpeech engine = ready();
        bridge.lerSelecao("Salmo 117", "[\"Louvai ao Senhor.\",\"Porque a sua benignidade é grande.\"]", 1.0f, "r1", -1);
        assertEquals(Arrays.asList(progress("r1", -1), progress("r1", 0), progress("r1", 1), state("r1", "finished", "")), page.drain());
        assertEquals(Arrays.asList("Salmo 117", "Louvai ao Senhor.", "Porque a sua benignidade é grande."), engine.getSpokenTextList());
    }

    @Test public void readingStartsAtTheChosenVerseAndRefusesBadTextOrAnEngineNotReady() {
        bridge.lerSelecao("Salmo 1", "[\"Um.\"]", 1.0f, "cedo", -1);
        assertEquals(Collections.singletonList(state("cedo", "error", "Preparando a voz do aparelho.")), page.drain());

        ShadowTextToSpeech engine = ready();
        bridge.lerSelecao("Salmo 1", "[\"Um.\",\"  \"]", 1.0f, "vazio", -1);
        assertEquals(Collections.singletonList(state("vazio", "error", "Texto de leitura inválido.")), page.drain());
        assertEquals(Collections.emptyList(), engine.getSpokenTextList());

        bridge.lerSelecao("Salmo 1", "[\"Um.\",\"Dois.\",\"Três.\"]", 1.0f, "meio", 1);
        assertEquals(Arrays.asList(progress("meio", 1), progress("meio", 2), state("meio", "finished", "")), page.drain());
        assertEquals(Arrays.asList("Dois.", "Três."), engine.getSpokenTextList());
    }

    @Test public void pauseContinueStopAndGoingToTheBackground() {
        ShadowTextToSpeech engine = ready();
        bridge.lerSelecao("Salmo 1", "[\"Um.\",\"Dois.\"]", 1.0f, "r1", 1);
        bridge.pausar();
        assertEquals(Collections.singletonList(state("r1", "paused", "")), page.drain());
        assertTrue(engine.isStopped());
        bridge.continuar();
        // The interrupted verse is spoken again from its start.
        assertEquals(Arrays.asList(state("r1", "resumed", ""), progress("r1", 1), state("r1", "finished", "")), page.drain());
        assertEquals(Arrays.asList("Dois.", "Dois."), engine.getSpokenTextList());

        bridge.lerSelecao("Salmo 1", "[\"Um.\",\"Dois.\"]", 1.0f, "r2", -1);
        bridge.parar();
        bridge.parar();
        assertEquals(Collections.singletonList(state("r2", "stopped", "")), page.drain());

        bridge.lerSelecao("Salmo 1", "[\"Um.\",\"Dois.\"]", 1.0f, "r3", -1);
        looper.runOneTask();
        controller.pause().stop();
        assertEquals(Arrays.asList(state("r3", "paused", ""), "nativeBackground()"), page.drain());
    }

    @Test public void chosenVoicePitchAndRateApplyToTheNextReading() {
        ShadowTextToSpeech engine = ready();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        bridge.setVoice(ENGINE + "|" + NETWORK.getName());
        bridge.setPitch(2.0f);
        bridge.lerSelecao("Salmo 1", "[\"Um.\"]", 3.0f, "r1", -1);
        page.drain();
        assertSame(NETWORK, engine.getCurrentVoice());
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(125, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        bridge.setVoice(LOCAL.getName());
        bridge.setPitch(0.1f);
        bridge.lerSelecao("Salmo 1", "[\"Um.\"]", 0.1f, "r2", -1);
        page.drain();
        assertSame(LOCAL, engine.getCurrentVoice());
        assertEquals(75, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(60, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        bridge.setVoice("outro|desconhecida");
        bridge.lerSelecao("Salmo 1", "[\"Um.\"]", 1.0f, "r3", -1);
        assertEquals(state("r3", "notice", "A voz escolhida não está disponível; usando a voz compatível do aparelho."), page.drain().get(0));
        assertSame(LOCAL, engine.getCurrentVoice());
    }

    @Test public void previewSpeaksOnlyTheSampleWithThatVoice() {
        ShadowTextToSpeech engine = ready();
        bridge.previewVoice(ENGINE + "|" + NETWORK.getName(), 1.0f, "p1");
        assertEquals(Arrays.asList(progress("p1", -1), state("p1", "finished", "")), page.drain());
        assertEquals(Collections.singletonList("A paz seja contigo. Esta é a voz escolhida para a leitura dos Salmos."), engine.getSpokenTextList());
        assertSame(NETWORK, engine.getCurrentVoice());
    }

    @Test public void destroyShutsTheEngineDownAndLateCallbacksDoNothing() {
        ShadowTextToSpeech engine = ready();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        bridge.lerSelecao("Salmo 1", "[\"Um.\"]", 1.0f, "r1", -1);
        looper.runOneTask();
        controller.pause().stop().destroy();
        assertTrue(engine.isShutdown());
        assertNull(shadowOf(webView).getJavascriptInterface("AndroidApp"));

        // The title's utterance callbacks and a repeated init arrive after the teardown.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        looper.idle();
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(Collections.singletonList("Salmo 1"), engine.getSpokenTextList());
    }
}
