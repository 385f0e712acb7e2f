/*
 * Holds the validation rules for the update manager; each method returns normally for acceptable
 * input and otherwise throws IllegalArgumentException with a user-facing message. It fixes the
 * expected package name, one allowed signing-certificate fingerprint and a 100 MiB size cap, and
 * the manager applies its checks to URLs, manifest fields, downloaded bytes and the parsed archive
 * in that order.
 */
package com.bellebex.salmos;

import java.net.URL;
import java.util.Set;

final class UpdatePolicy {
    static final String PACKAGE = "com.bellebex.salmos";
    static final String CERTIFICATE =
            "07d3718a4bed30fa8a15d44c6ee6837c4c5dc7bdfc5573fc9d845f09f7faf973";
    /**
     * 100 << 20 = 104,857,600 bytes, or 100 MiB.
     */
    static final long MAX_APK_BYTES = 100L << 20;

    /**
     * Accepts only HTTPS URLs that have a host and no user info or fragment; new URL throws
     * MalformedURLException for input it cannot parse.
     */
    static URL https(String value) throws Exception {
        URL parsed = new URL(value);
        if (!"https".equalsIgnoreCase(parsed.getProtocol())
                || parsed.getHost().isEmpty()
                || parsed.getUserInfo() != null
                || parsed.getRef() != null)
            throw new IllegalArgumentException(
                    "O endereço deve usar HTTPS, sem credenciais ou fragmentos.");
        return parsed;
    }

    static void sameOrigin(URL origin, URL next) {
        int originPort = origin.getPort() == -1 ? 443 : origin.getPort();
        int nextPort = next.getPort() == -1 ? 443 : next.getPort();
        // The host is compared case-insensitively, and path and query may differ.
        if (!"https".equalsIgnoreCase(next.getProtocol())
                || next.getUserInfo() != null
                || next.getRef() != null
                || !origin.getHost().equalsIgnoreCase(next.getHost())
                || originPort != nextPort)
            throw new IllegalArgumentException(
                    "O APK e os redirecionamentos devem permanecer no mesmo "
                            + "servidor HTTPS.");
    }

    static void metadata(String packageName, long version, String name,
                         long size, String sha256) {
        // Requires a positive version, a 1–40 character name, a size from 1 to MAX_APK_BYTES and
        // exactly 64 hex digits for the hash.
        if (!PACKAGE.equals(packageName) || version < 1
                || name == null || name.isEmpty() || name.length() > 40
                || size < 1 || size > MAX_APK_BYTES
                || sha256 == null || !sha256.matches("[a-fA-F0-9]{64}"))
            throw new IllegalArgumentException(
                    "As informações da atualização são inválidas.");
    }

    static void download(long actualSize, long advertisedSize,
                         String actualSha256, String advertisedSha256) {
        // Compares hashes with exact string equality, so both must be lowercase hex; the caller
        // lowercases the advertised one.
        if (actualSize != advertisedSize
                || !actualSha256.equals(advertisedSha256))
            throw new IllegalArgumentException(
                    "Falha de integridade: tamanho ou SHA-256 divergente.");
    }

    @SuppressWarnings("SameParameterValue")
    static void archive(String packageName, long archiveVersion,
                        long advertisedVersion, long installedVersion,
                        Set<String> archiveCertificates,
                        Set<String> installedCertificates) {
        // The archive must carry the advertised version and be strictly newer than the installed
        // one, which rules out reinstalls and downgrades.
        if (!PACKAGE.equals(packageName) || archiveVersion != advertisedVersion
                || archiveVersion <= installedVersion)
            throw new IllegalArgumentException(
                    "Pacote ou versão do APK não corresponde à atualização.");
        // Requires exactly one signer, equal to the pinned fingerprint, and an installed signer
        // set identical to it.
        if (archiveCertificates.size() != 1
                || !archiveCertificates.contains(CERTIFICATE)
                || !archiveCertificates.equals(installedCertificates))
            throw new IllegalArgumentException(
                    "A assinatura do APK é incompatível com o Salmos instalado.");
    }
}
