package com.bellebex.salmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The update rules on their own, one group per rule; each refused case breaks a different clause. */
public class UpdatePolicyTest {
    private static final String HASH = "ab".repeat(32);
    private static final Set<String> PINNED = Collections.singleton(UpdatePolicy.CERTIFICATE);

    @Test public void httpsAcceptsOnlyPlainHttpsAddresses() throws Exception {
        assertEquals("atualizacoes.exemplo", UpdatePolicy.https("https://atualizacoes.exemplo/salmos.json").getHost());
        for (String refused : new String[] {"http://atualizacoes.exemplo/salmos.json", "https:///salmos.json",
                "https://editor:senha@atualizacoes.exemplo/salmos.json", "https://atualizacoes.exemplo/salmos.json#1"})
            assertThrows(refused, IllegalArgumentException.class, () -> UpdatePolicy.https(refused));
    }

    @Test public void sameOriginTreatsTheDefaultPortAs443() throws Exception {
        URL origin = new URL("https://atualizacoes.exemplo/salmos.json");
        UpdatePolicy.sameOrigin(origin, new URL("https://ATUALIZACOES.exemplo:443/salmos.apk"));
        for (String refused : new String[] {"https://atualizacoes.exemplo:8443/salmos.apk", "http://atualizacoes.exemplo/salmos.apk",
                "https://outro.exemplo/salmos.apk", "https://editor@atualizacoes.exemplo/salmos.apk",
                "https://atualizacoes.exemplo/salmos.apk#1"})
            assertThrows(refused, IllegalArgumentException.class, () -> UpdatePolicy.sameOrigin(origin, new URL(refused)));
    }

    @Test public void metadataBounds() {
        UpdatePolicy.metadata(UpdatePolicy.PACKAGE, 1, "x".repeat(40), UpdatePolicy.MAX_APK_BYTES, HASH.toUpperCase());
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.metadata("com.outro", 2, "1.1", 10, HASH));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.metadata(UpdatePolicy.PACKAGE, 0, "1.1", 10, HASH));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.metadata(UpdatePolicy.PACKAGE, 2, "", 10, HASH));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.metadata(UpdatePolicy.PACKAGE, 2, "x".repeat(41), 10, HASH));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.metadata(UpdatePolicy.PACKAGE, 2, "1.1", 0, HASH));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.metadata(UpdatePolicy.PACKAGE, 2, "1.1", UpdatePolicy.MAX_APK_BYTES + 1, HASH));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.metadata(UpdatePolicy.PACKAGE, 2, "1.1", 10, HASH.substring(1)));
    }

    @Test public void downloadMustMatchSizeAndHashExactly() {
        UpdatePolicy.download(10, 10, HASH, HASH);
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.download(11, 10, HASH, HASH));
        // Both sides are lowercase by the time they meet; an uppercase one is a different hash.
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.download(10, 10, HASH, HASH.toUpperCase()));
    }

    @Test public void archiveNeedsTheAdvertisedNewerVersionAndOnlyThePinnedSigner() {
        UpdatePolicy.archive(UpdatePolicy.PACKAGE, 2, 2, 1, PINNED, PINNED);
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.archive("com.outro", 2, 2, 1, PINNED, PINNED));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.archive(UpdatePolicy.PACKAGE, 3, 2, 1, PINNED, PINNED));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.archive(UpdatePolicy.PACKAGE, 1, 1, 1, PINNED, PINNED));
        Set<String> two = new HashSet<>(PINNED);
        two.add(HASH);
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.archive(UpdatePolicy.PACKAGE, 2, 2, 1, two, two));
        Set<String> other = Collections.singleton(HASH);
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.archive(UpdatePolicy.PACKAGE, 2, 2, 1, other, other));
        // A pinned archive still has to match the signer of the app that is installed.
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.archive(UpdatePolicy.PACKAGE, 2, 2, 1, PINNED, other));
    }
}
