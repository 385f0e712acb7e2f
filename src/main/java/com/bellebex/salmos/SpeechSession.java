/*
 * Keeps the state of one reading: the parts to speak, the current position and the single
 * utterance id the engine is expected to report next. The sequence counter is never reset, so
 * every utterance gets a new id and callbacks for older ids fail accepts.
 */
package com.bellebex.salmos;

import java.util.ArrayList;
import java.util.List;

final class SpeechSession {
    final List<String> parts = new ArrayList<>();
    String request = "";
    String expected = "";
    int index;
    boolean active;
    boolean paused;
    private long sequence;

    void begin(String requestId, List<String> text, int startVerse) {
        cancel();
        request = requestId;
        parts.addAll(text);
        // Part 0 is the title, so verse n sits at part n + 1.
        index = startVerse >= 0 ? Math.min(startVerse + 1, Math.max(0, parts.size() - 1)) : 0;
        active = !parts.isEmpty();
    }

    String nextId() {
        expected = "salmos_" + (++sequence);
        return expected;
    }

    boolean accepts(String id) { return active && !paused && !expected.isEmpty() && expected.equals(id); }

    boolean advance(String id) {
        if (!accepts(id)) return false;
        expected = "";
        index++;
        return true;
    }

    void pause() { paused = true; expected = ""; }
    void resume() { paused = false; expected = ""; }

    void cancel() {
        active = false;
        paused = false;
        expected = "";
        parts.clear();
        index = 0;
    }
}
