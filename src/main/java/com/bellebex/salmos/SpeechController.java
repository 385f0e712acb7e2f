/*
 * Reads a title and a list of verses through the Android TextToSpeech engine, one utterance at a
 * time, and reports progress and state through Events. Engine setup is asynchronous: initEngine
 * creates an engine and initialized runs later on the main thread, dropping stale callbacks by
 * epoch and moving to the next installed engine when Portuguese is unusable. A reading runs begin,
 * then SpeechSession.begin, applyVoice and speakNext; each accepted onDone advances the session
 * and calls speakNext again, so at most one utterance is queued. A watchdog fails the session when
 * the current utterance gets no callback in time, and the volatile snapshots let bridge threads
 * read voices and status without posting.
 */
package com.bellebex.salmos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpeechController {

    interface Events {
        void progress(String request, int verse);
        void state(String request, String state, String message);
        void ready();
    }

    private final Context context;
    private final Events events;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SpeechSession session = new SpeechSession();
    /**
     * Engine names already tried, with "" standing for the default-engine request; tryNextEngine
     * skips these so fallback cannot loop.
     */
    private final Set<String> attemptedEngines = new HashSet<>();
    private TextToSpeech tts;
    private Voice defaultVoice;
    private boolean ready;
    private boolean closed;
    /**
     * Incremented on each initEngine and on close; initialized compares its captured value to this
     * to ignore callbacks from replaced engines.
     */
    private int engineEpoch;
    private String engine = "";
    /**
     * Either a bare voice name or an engine|name id as published in voicesSnapshot; applyVoice
     * accepts both.
     */
    private String selectedVoice = "";
    private float rate = 1.0f;
    private float pitch = 0.95f;
    private Runnable watchdog;
    private volatile String voicesSnapshot = "[]";
    private volatile String statusSnapshot = "Preparando a voz do aparelho.";

    SpeechController(Context context, Events events) {
        this.context = context;
        this.events = events;
        initEngine(null);
    }

    String voicesJson() { return voicesSnapshot; }
    String status() { return statusSnapshot; }

    /**
     * ready is cleared before the old engine is stopped and shut down, so speakNext refuses to
     * speak until the new engine's initialized succeeds. A null name asks TextToSpeech for the
     * default engine.
     */
    private void initEngine(String name) {
        ready = false;
        engine = name == null ? "" : name;
        int epoch = ++engineEpoch;
        attemptedEngines.add(name == null ? "" : name);
        if (tts != null) { tts.stop(); tts.shutdown(); }
        tts = new TextToSpeech(context, status -> main.post(() -> initialized(epoch, status)), name);
    }

    /**
     * Matches on language "pt" regardless of country and sorts by name so the list order stays
     * stable between calls; returns an empty list when there is no engine or getVoices gives null.
     */
    private List<Voice> portugueseVoices() {
        List<Voice> result = new ArrayList<>();
        Set<Voice> available = tts == null ? null : tts.getVoices();
        if (available != null) for (Voice voice : available) {
            if (voice.getLocale() != null && "pt".equals(voice.getLocale().getLanguage())) result.add(voice);
        }
        result.sort(Comparator.comparing(Voice::getName));
        return result;
    }

    /**
     * Starts the first installed engine not yet attempted and returns true; returns false once all
     * were tried or the engine lookup throws, which lets initialized publish the unavailable
     * status.
     */
    private boolean tryNextEngine() {
        try {
            for (TextToSpeech.EngineInfo item : tts.getEngines()) {
                if (!attemptedEngines.contains(item.name)) {
                    initEngine(item.name);
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    private void initialized(int epoch, int status) {
        // Ignore callbacks from engines that were replaced or closed meanwhile.
        if (closed || epoch != engineEpoch) return;
        try {
            // An empty name means the default engine was requested, so its real name is looked up
            // and recorded as attempted.
            if (engine.isEmpty()) engine = tts.getDefaultEngine();
            if (engine != null) attemptedEngines.add(engine);
            int language = status == TextToSpeech.SUCCESS ? tts.setLanguage(new Locale("pt", "BR")) : TextToSpeech.LANG_NOT_SUPPORTED;
            List<Voice> voices = status == TextToSpeech.SUCCESS ? portugueseVoices() : new ArrayList<>();
            // Gives up on this engine only when init failed, or when setLanguage returned a
            // negative code and no Portuguese voice exists; for example LANG_MISSING_DATA (-1)
            // with one pt voice still proceeds.
            if (status != TextToSpeech.SUCCESS || (language < TextToSpeech.LANG_AVAILABLE && voices.isEmpty())) {
                if (tryNextEngine()) return;
                statusSnapshot = "Voz indisponível. Instale ou ative um mecanismo TTS com português nas configurações do Android.";
                voicesSnapshot = "[]";
                events.ready();
                return;
            }
            defaultVoice = tts.getVoice();
            // When the engine's current voice is not Portuguese, the first Portuguese voice not
            // needing a network connection is used, else the first Portuguese voice.
            if (defaultVoice == null || !"pt".equals(defaultVoice.getLocale().getLanguage())) {
                defaultVoice = voices.isEmpty() ? null : voices.stream().filter(v -> !v.isNetworkConnectionRequired()).findFirst().orElse(voices.get(0));
            }
            if (defaultVoice != null) tts.setVoice(defaultVoice);
            ready = true;
            JSONArray output = new JSONArray();
            for (Voice voice : voices) {
                JSONObject item = new JSONObject();
                // The id prefixes the engine name so applyVoice can match it against the engine
                // that is active when reading starts.
                item.put("id", engine + "|" + voice.getName());
                item.put("name", voice.getName());
                item.put("locale", voice.getLocale().toLanguageTag());
                item.put("network", voice.isNetworkConnectionRequired());
                output.put(item);
            }
            voicesSnapshot = output.toString();
            statusSnapshot = "Mecanismo de voz: " + engine;
            // Callbacks come on an engine thread and are posted to main; onStart and onError act
            // only when accepts matches the current id, so callbacks from flushed or earlier
            // utterances are ignored. onStart reports index minus one because part 0 is the title:
            // index 3 reports verse 2, and the title reports -1.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {
                    main.post(() -> {
                        if (session.accepts(id)) {
                            armWatchdog(id);
                            events.progress(session.request, session.index - 1);
                        }
                    });
                }
                @Override public void onDone(String id) {
                    main.post(() -> {
                        if (session.advance(id)) {
                            clearWatchdog();
                            speakNext();
                        }
                    });
                }
                @SuppressWarnings("deprecation")
                @Override public void onError(String id) {
                    main.post(() -> {
                        if (session.accepts(id)) fail("Não foi possível narrar. Confira a voz escolhida, seus dados offline e a conexão, se necessária.");
                    });
                }
                @Override public void onError(String id, int errorCode) { onError(id); }
            });
        } catch (Exception e) {
            ready = false;
            statusSnapshot = "Falha ao preparar a voz. Confira o mecanismo TTS do Android.";
        }
        events.ready();
    }

    void selectVoice(String value) { selectedVoice = value == null ? "" : value; }
    /**
     * Clamped to 0.75..1.25, so 2.0 becomes 1.25; it takes effect when applyVoice runs at the next
     * start.
     */
    void setPitch(float value) { pitch = Math.max(0.75f, Math.min(1.25f, value)); }

    /**
     * A non-empty choice that matches no voice, or a voice the engine rejects, falls back to the
     * default voice or plain pt-BR and sends a notice; an empty choice uses the default silently.
     */
    private void applyVoice(String choice) {
        Voice chosen = null;
        for (Voice voice : portugueseVoices()) {
            if (voice.getName().equals(choice) || (engine + "|" + voice.getName()).equals(choice)) { chosen = voice; break; }
        }
        boolean fallback = !choice.isEmpty() && chosen == null;
        if (chosen == null) chosen = defaultVoice;
        if (chosen != null && tts.setVoice(chosen) != TextToSpeech.SUCCESS) {
            fallback = true;
            if (defaultVoice != null) tts.setVoice(defaultVoice); else tts.setLanguage(new Locale("pt", "BR"));
        }
        if (fallback) events.state(session.request, "notice", "A voz escolhida não está disponível; usando a voz compatível do aparelho.");
        tts.setSpeechRate(rate);
        tts.setPitch(pitch);
    }

    void read(String title, String versesJson, float speed, String request, int startVerse) {
        begin(title, versesJson, speed, request, startVerse, selectedVoice);
    }

    /**
     * stop(false) cancels any running reading without a stopped event. Any verse that is empty
     * after trimming or reaches the engine's maximum input length rejects the whole request. The
     * session begins before the ready check so fail reports under this request id.
     */
    private void begin(String title, String versesJson, float speed, String request, int startVerse, String voice) {
        stop(false);
        if (closed) return;
        List<String> parts = new ArrayList<>();
        parts.add(title);
        try {
            JSONArray verses = new JSONArray(versesJson);
            for (int i = 0; i < verses.length(); i++) {
                String text = verses.getString(i).trim();
                if (text.isEmpty() || text.length() >= TextToSpeech.getMaxSpeechInputLength()) throw new IllegalArgumentException();
                parts.add(text);
            }
        } catch (Exception e) { events.state(request, "error", "Texto de leitura inválido."); return; }
        session.begin(request, parts, startVerse);
        if (!ready || tts == null) { fail(statusSnapshot); return; }
        // Speed is clamped to 0.60..1.50, so 2.0 is spoken at 1.50.
        rate = Math.max(0.60f, Math.min(1.50f, speed));
        try { applyVoice(voice); speakNext(); }
        catch (Exception e) { fail("Falha ao iniciar a narração. Tente outra voz."); }
    }

    /**
     * An empty verse list and startVerse -1 mean only the sample sentence is spoken before
     * finished is reported, and the voice is passed directly instead of selectedVoice.
     */
    void preview(String voice, float speed, String request) {
        begin("A paz seja contigo. Esta é a voz escolhida para a leitura dos Salmos.", "[]", speed, request, -1,
                voice == null ? "" : voice);
    }

    /**
     * QUEUE_FLUSH drops anything still queued, and the fresh id from nextId makes callbacks for
     * older utterances fail accepts. Past the last part the session is cancelled before finished
     * is sent.
     */
    private void speakNext() {
        if (!session.active || session.paused || !ready) return;
        if (session.index >= session.parts.size()) {
            String request = session.request;
            session.cancel();
            events.state(request, "finished", "");
            return;
        }
        String id = session.nextId();
        try {
            int result = tts.speak(session.parts.get(session.index), TextToSpeech.QUEUE_FLUSH, null, id);
            if (result == TextToSpeech.SUCCESS) armWatchdog(id);
            else fail("O mecanismo de voz recusou a leitura. Tente outra voz.");
        } catch (Exception e) { fail("A narração foi interrompida por uma falha de voz."); }
    }

    // Fails the session if the engine gives no callback for the current utterance in time.
    private void armWatchdog(String id) {
        // 180000 ms is three minutes; clearing first keeps at most one watchdog pending, and the
        // accepts check stops it from failing a session that has since paused or advanced.
        clearWatchdog();
        watchdog = () -> {
            if (session.accepts(id)) fail("A voz não respondeu. A reprodução foi interrompida; tente novamente.");
        };
        main.postDelayed(watchdog, 180_000L);
    }

    private void clearWatchdog() { if (watchdog != null) main.removeCallbacks(watchdog); watchdog = null; }

    private void fail(String message) {
        String request = session.request;
        // stop(false) avoids a stopped event, so the page sees only the error.
        stop(false);
        events.state(request, "error", message);
    }

    void pause() {
        if (!session.active || session.paused) return;
        // Clearing the expected id means a late onDone for the interrupted utterance is ignored,
        // and resume speaks the same part again from its start because index was never advanced.
        session.pause();
        clearWatchdog();
        if (tts != null) tts.stop();
        events.state(session.request, "paused", "");
    }

    void resume() {
        if (!session.active || !session.paused) return;
        session.resume();
        events.state(session.request, "resumed", "");
        speakNext();
    }

    void stop(boolean notify) {
        boolean wasActive = session.active;
        String request = session.request;
        session.cancel();
        clearWatchdog();
        if (tts != null) tts.stop();
        // Only bridge calls pass true, and stopped is sent only if a session was actually running.
        if (notify && wasActive) events.state(request, "stopped", "");
    }

    void close() {
        closed = true;
        // The epoch bump discards any initialized callback still pending, and closed keeps begin
        // from starting a new session.
        engineEpoch++;
        stop(false);
        if (tts != null) { tts.shutdown(); tts = null; }
    }
}
