/*
 * Runs the in-app update flow for an Android activity. check() fetches a small JSON manifest over
 * HTTPS on a single background thread, validates it through UpdatePolicy and shows a dialog.
 * download() streams the APK into the cache while hashing it, checks size, SHA-256, package,
 * version and signing certificates, then moves it to the file UpdateApkProvider serves.
 * offerInstall and requestInstall hand that file to the system installer, and the activity must
 * pass its results for PERMISSION_REQUEST and INSTALL_REQUEST to activityResult to end the flow. A
 * generation counter shared by the worker and the main thread silently drops results from
 * cancelled or superseded runs, and close() must be called when the activity goes away.
 */
package com.bellebex.salmos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateManager {
    /**
     * Request codes passed to startActivityForResult; the host activity must route results
     * carrying them to activityResult.
     */
    static final int PERMISSION_REQUEST = 510;
    static final int INSTALL_REQUEST = 511;

    /**
     * Status callback; busy is true while a step is still running and false once finish ends it.
     */
    interface Events { void status(String text, boolean busy); }

    /**
     * Values parsed from the manifest in check(); download() and validateArchive() treat them as
     * the advertised values the file must match.
     */
    private static final class Metadata {
        String name;
        String notes;
        String hash;
        URL apk;
        long code;
        long size;
    }

    private final Activity activity;
    private final Events events;
    /**
     * Posts worker results back to the UI thread, where dialogs and the busy and pending fields
     * are touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a check and a download never run in parallel within this manager;
     * close() shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Each check, download, cancel or close increments this; a background task keeps the value it
     * started with and stops, or has its result discarded, once the value moves on.
     */
    private final AtomicInteger generation = new AtomicInteger();

    private ProgressDialog progress;
    private AlertDialog dialog;
    /**
     * Volatile because the worker sets it while cancel() and close() read it on the main thread to
     * disconnect a blocking request.
     */
    private volatile HttpsURLConnection connection;
    /**
     * Verified update awaiting installation; it is cleared when the install is declined, fails or
     * completes.
     */
    private Metadata pending;
    /**
     * Prevents a second check or download from starting; only main-thread code reads or writes it.
     */
    private boolean busy;
    private volatile boolean closed;

    UpdateManager(Activity activity, Events events) {
        this.activity = activity;
        this.events = events;
    }

    /**
     * Version code as a long: getLongVersionCode on Android P and later, which includes the major
     * part, otherwise the int versionCode.
     */
    private long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private PackageInfo installed() throws Exception {
        return activity.getPackageManager().getPackageInfo(
                activity.getPackageName(), signatureFlags());
    }

    /**
     * Signing flag matching the API level; it is used both for the installed package and for the
     * downloaded archive, so the two certificate sets are comparable.
     */
    private int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    @SuppressWarnings("deprecation")
    private Set<String> certificates(PackageInfo info) throws Exception {
        // On P and later this takes the current signers from signingInfo; if signingInfo is null
        // or the device is older, it falls back to the legacy signatures array.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
        Set<String> result = new HashSet<>();
        // A null array yields an empty set, which UpdatePolicy.archive rejects because it requires
        // exactly one certificate.
        if (signatures != null) for (Signature signature : signatures) {
            // Each certificate becomes a lowercase 64-character hex SHA-256 fingerprint, the same
            // form as UpdatePolicy.CERTIFICATE.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    signature.toByteArray());
            result.add(hex(digest));
        }
        return result;
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        // Masking with 0xff maps negative bytes into 0–255, so -1 prints as "ff" rather than
        // sign-extended, and Locale.ROOT keeps the digits ASCII.
        for (byte item : value) text.append(String.format(Locale.ROOT,
                "%02x", item & 0xff));
        return text.toString();
    }

    /**
     * A task id is live only while the manager is open and no newer operation, cancel or close has
     * bumped the generation.
     */
    private boolean live(int id) {
        return !closed && generation.get() == id;
    }

    private void checkLive(int id) throws Exception {
        // The worker's catch passes this to error(), which posts with the same stale id, so the
        // message is dropped instead of shown.
        if (!live(id)) throw new InterruptedException("Cancelado");
    }

    /**
     * Liveness is checked when the action runs, not when it is posted, and the action is skipped
     * if the activity is finishing.
     */
    private void post(int id, Runnable action) {
        main.post(() -> {
            if (live(id) && !activity.isFinishing()) action.run();
        });
    }

    /**
     * Ends the current step on the main thread: it clears busy, removes the progress dialog and
     * reports a non-busy status.
     */
    private void finish(String text) {
        busy = false;
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        events.status(text, false);
    }

    private void error(int id, Exception exception) {
        // I/O failures get a generic connectivity message; other exceptions show their own
        // message, which for UpdatePolicy checks is user-facing text, with a generic fallback when
        // it is null.
        post(id, () -> finish(exception instanceof IOException
                ? "Não foi possível acessar a atualização. Confira "
                        + "a conexão e tente novamente."
                : exception.getMessage() == null
                ? "Não foi possível verificar a atualização."
                : exception.getMessage()));
    }

    /**
     * Invalidates the running task first so its later output is discarded, then disconnects any
     * open connection to unblock the worker's read.
     */
    void cancel() {
        generation.incrementAndGet();
        HttpsURLConnection current = connection;
        if (current != null) current.disconnect();
        pending = null;
        finish("Atualização cancelada.");
    }

    private void showProgress(String text) {
        progress = new ProgressDialog(activity);
        progress.setMessage(text);
        progress.setIndeterminate(true);
        progress.setCancelable(true);
        // The Cancel button and cancelling the dialog both route to cancel(), so the worker is
        // invalidated either way.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar",
                (dialog, which) -> cancel());
        progress.setOnCancelListener(dialog -> cancel());
        progress.show();
    }

    /**
     * Follows redirects by hand and re-checks each target against the original URL's origin before
     * connecting.
     */
    private HttpsURLConnection open(URL current, URL original, int id)
            throws Exception {
        URL url = current;
        // Redirects 0 through 3 allow four requests; for example, a chain of four redirects ends
        // at the final throw.
        for (int redirects = 0; redirects <= 3; redirects++) {
            checkLive(id);
            UpdatePolicy.sameOrigin(original, url);
            HttpsURLConnection opened = (HttpsURLConnection)
                    url.openConnection();
            // Published before the blocking getResponseCode call so cancel() or close() can
            // disconnect it mid-request.
            connection = opened;
            opened.setConnectTimeout(15000);
            opened.setReadTimeout(20000);
            // Automatic redirects are off so that every hop passes through sameOrigin above.
            opened.setInstanceFollowRedirects(false);
            // Requests an uncompressed body so the received byte count and hash match the
            // advertised APK size and SHA-256.
            opened.setRequestProperty("Accept-Encoding", "identity");
            int code = opened.getResponseCode();
            if (code >= 300 && code < 400) {
                String next = opened.getHeaderField("Location");
                opened.disconnect();
                if (next == null) throw new IllegalArgumentException(
                        "Redirecionamento inválido.");
                // A relative Location value resolves against the current URL.
                url = new URL(url, next);
                continue;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                opened.disconnect();
                throw new IOException("HTTP " + code);
            }
            // The caller owns the returned connection and must disconnect it and clear the
            // connection field.
            return opened;
        }
        throw new IllegalArgumentException("Muitos redirecionamentos no servidor.");
    }

    private byte[] smallResponse(URL url, int id) throws Exception {
        HttpsURLConnection opened = open(url, url, id);
        try (InputStream input = opened.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                checkLive(id);
                // Caps the manifest at 64 KiB, checked before each chunk is written, so an
                // oversized body fails without being buffered.
                if (output.size() + count > 64 * 1024) {
                    throw new IllegalArgumentException(
                            "Informações de atualização excedem o limite.");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            opened.disconnect();
            connection = null;
        }
    }

    /**
     * Main-thread entry point; it does nothing while a step is running or after close.
     */
    void check() {
        if (busy || closed) return;
        // An empty configured address disables updates with a non-busy status and no network
        // access.
        String address = activity.getString(R.string.updates_url).trim();
        if (address.isEmpty()) {
            events.status("O servidor de atualizações ainda não foi "
                    + "configurado. O Salmos continua disponível normalmente.",
                    false);
            return;
        }
        busy = true;
        // A new generation id for this check; any earlier task becomes stale.
        int id = generation.incrementAndGet();
        events.status("Verificando atualizações…", true);
        showProgress("Verificando atualizações…");
        worker.execute(() -> {
            try {
                URL url = UpdatePolicy.https(address);
                JSONObject json = new JSONObject(new String(
                        smallResponse(url, id), StandardCharsets.UTF_8));
                Metadata metadata = new Metadata();
                // getString and getLong throw JSONException when a required key is missing or has
                // the wrong type, and error() reports it through its message.
                String packageName = json.getString("packageName");
                metadata.name = json.getString("versionName");
                metadata.code = json.getLong("versionCode");
                metadata.size = json.getLong("sizeBytes");
                // Lowercased because hex() emits lowercase, which lets UpdatePolicy.download
                // compare the two hashes with equals.
                metadata.hash = json.getString("sha256").toLowerCase(Locale.ROOT);
                metadata.notes = json.optString("notes", "");
                if (metadata.notes.length() > 6000) throw new IllegalArgumentException(
                        "Texto de novidades muito longo.");
                // Validates the package name, version, name length, size and hash format before
                // any download URL is trusted.
                UpdatePolicy.metadata(packageName, metadata.code,
                        metadata.name, metadata.size, metadata.hash);
                metadata.apk = UpdatePolicy.https(json.getString("apkUrl"));
                // The APK must be on the same HTTPS host and port as the manifest.
                UpdatePolicy.sameOrigin(url, metadata.apk);
                // Defaults to API 26 (Android O) when the key is absent.
                int minSdk = json.optInt("minSdk", Build.VERSION_CODES.O);
                // Only a strictly greater version code counts as newer; an equal code shows the
                // up-to-date dialog without a download button.
                boolean newer = metadata.code > code(installed());
                post(id, () -> {
                    finish(newer ? "Nova versão disponível: " + metadata.name
                            : "Você já está usando a versão disponível.");
                    if (minSdk > Build.VERSION.SDK_INT) {
                        finish("Esta atualização exige uma versão mais recente "
                                + "do Android.");
                        return;
                    }
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle(newer ? "Salmos " + metadata.name
                                    : "Salmos atualizado")
                            .setMessage((metadata.notes.isEmpty()
                                    ? "Nenhuma novidade informada." : metadata.notes)
                                    + (newer ? "\n\nBaixar a atualização? A "
                                    + "instalação será confirmada no Android."
                                    : ""))
                            .setNegativeButton("Agora não", (item, which) -> { })
                            .create();
                    // The download button is added only for a newer version.
                    if (newer) dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            "Baixar", (item, which) -> download(metadata));
                    dialog.show();
                });
            } catch (Exception exception) {
                error(id, exception);
            }
        });
    }

    /**
     * Called from the dialog button on the main thread; bumping the generation means the finished
     * check can no longer post.
     */
    private void download(Metadata metadata) {
        if (busy || closed) return;
        busy = true;
        int id = generation.incrementAndGet();
        events.status("Baixando atualização…", true);
        showProgress("Baixando atualização…");
        worker.execute(() -> {
            // Fixed temporary name in the cache; the finally block deletes it on every path, after
            // a successful move has already taken it away.
            File part = new File(activity.getCacheDir(), "salmos-updates/"
                    + "download.part");
            try {
                if (!part.getParentFile().isDirectory()
                        && !part.getParentFile().mkdirs())
                    throw new IOException("Pasta de download indisponível.");
                // The APK URL serves as its own origin here; check() already tied it to the
                // manifest host.
                HttpsURLConnection opened = open(metadata.apk, metadata.apk, id);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream input = opened.getInputStream();
                     FileOutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[32768];
                    for (int count; (count = input.read(buffer)) != -1;) {
                        checkLive(id);
                        total += count;
                        // Stops as soon as the stream exceeds the advertised size or the hard cap;
                        // for example, with 5,000,000 advertised bytes it aborts on the chunk that
                        // brings the total to 5,000,001.
                        if (total > metadata.size || total
                                > UpdatePolicy.MAX_APK_BYTES)
                            throw new IllegalArgumentException(
                                    "Tamanho do APK não corresponde ao anunciado.");
                        output.write(buffer, 0, count);
                        // Hashing the same bytes that are written means the digest covers exactly
                        // the file on disk.
                        digest.update(buffer, 0, count);
                    }
                } finally {
                    opened.disconnect();
                    connection = null;
                }
                checkLive(id);
                // Size and hash must both match exactly; a stream shorter than advertised ends the
                // loop normally and fails here.
                UpdatePolicy.download(total, metadata.size,
                        hex(digest.digest()), metadata.hash);
                // Parses the APK only after the hash matched, then checks its identity and
                // signers.
                validateArchive(part, metadata);
                checkLive(id);
                // A last liveness check before replacing the file that the install URI exposes, so
                // a cancelled run leaves the previous file in place.
                File apk = UpdateApkProvider.apk(activity);
                Files.move(part.toPath(), apk.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                post(id, () -> {
                    finish("Download e verificações concluídos.");
                    // pending is set only here, after every verification has passed.
                    pending = metadata;
                    offerInstall();
                });
            } catch (Exception exception) {
                error(id, exception);
            } finally {
                if (part.exists()) part.delete();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void validateArchive(File file, Metadata metadata)
            throws Exception {
        PackageManager manager = activity.getPackageManager();
        // Returns null for anything the package manager cannot parse as an APK.
        PackageInfo downloaded = manager.getPackageArchiveInfo(file.getAbsolutePath(),
                signatureFlags());
        if (downloaded == null) throw new IllegalArgumentException(
                "O arquivo recebido não é um APK válido.");
        // Compared against the installed app: same package, a version equal to the advertised code
        // and above the installed one, and an identical single signer.
        PackageInfo current = installed();
        UpdatePolicy.archive(downloaded.packageName, code(downloaded),
                metadata.code, code(current), certificates(downloaded),
                certificates(current));
        // The archive's own minSdkVersion is checked, separately from the manifest's minSdk value.
        if (downloaded.applicationInfo == null || downloaded.applicationInfo
                .minSdkVersion > Build.VERSION.SDK_INT)
            throw new IllegalArgumentException(
                    "APK incompatível com esta versão do Android.");
    }

    /**
     * Keeps busy set while the confirmation is shown so no new check starts; both decline paths
     * clear pending.
     */
    private void offerInstall() {
        if (pending == null || closed) return;
        busy = true;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Instalar atualização?")
                .setMessage("O arquivo foi conferido. O Android solicitará a "
                        + "confirmação de instalação e manterá o aplicativo "
                        + "existente.")
                .setPositiveButton("Continuar", (item, which) -> requestInstall())
                .setNegativeButton("Agora não", (item, which) -> {
                    pending = null;
                    finish("Instalação cancelada.");
                })
                .setOnCancelListener(item -> {
                    pending = null;
                    finish("Instalação cancelada.");
                }).show();
    }

    private void requestInstall() {
        try {
            PackageManager manager = activity.getPackageManager();
            // Without the unknown-sources grant, opens that settings screen, and
            // activityResult(PERMISSION_REQUEST) offers the install again if the grant was given.
            if (!manager.canRequestPackageInstalls()) {
                events.status("Autorize a instalação por esta origem no "
                        + "Android. Você pode desativar a autorização depois.",
                        true);
                activity.startActivityForResult(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())),
                        PERMISSION_REQUEST);
                return;
            }
            // Fails if the verified file is gone, for example because the cache was cleared
            // between download and install.
            if (pending == null || !UpdateApkProvider.apk(activity).isFile())
                throw new IllegalStateException("Baixe novamente a atualização.");
            // Content URI under the app's ".updates" authority; the read-grant flag lets the
            // installer open it.
            Uri uri = Uri.parse("content://" + activity.getPackageName()
                    + ".updates/package.apk");
            // EXTRA_RETURN_RESULT makes the installer report its outcome, which comes back to
            // activityResult under INSTALL_REQUEST.
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            activity.startActivityForResult(install, INSTALL_REQUEST);
            events.status("Confirme ou cancele a instalação na tela do Android.",
                    true);
        } catch (Exception exception) {
            // Any failure drops pending, so a new download is needed.
            pending = null;
            finish("Não foi possível abrir o instalador. "
                    + exception.getMessage());
        }
    }

    /**
     * Must be called from the activity's onActivityResult; other request codes are ignored.
     */
    void activityResult(int request, int result) {
        if (request == PERMISSION_REQUEST) {
            // The permission screen's result code is not used; the grant is read again from the
            // package manager.
            if (pending != null && activity.getPackageManager()
                    .canRequestPackageInstalls()) offerInstall();
            else { pending = null;
                finish("Permissão não concedida. Nenhum aplicativo foi instalado.");
            }
        } else if (request == INSTALL_REQUEST) {
            pending = null;
            // RESULT_OK counts as installed; any other code reports that the previous version was
            // kept.
            finish(result == Activity.RESULT_OK
                    ? "Instalação concluída."
                    : "Instalação cancelada ou não concluída. A versão anterior "
                            + "foi mantida.");
        }
    }

    /**
     * Permanent shutdown: later checks are refused, live() is false for every task, dialogs are
     * dismissed and the worker thread is interrupted.
     */
    void close() {
        closed = true;
        generation.incrementAndGet();
        HttpsURLConnection current = connection;
        if (current != null) current.disconnect();
        if (progress != null) progress.dismiss();
        if (dialog != null) dialog.dismiss();
        worker.shutdownNow();
    }
}
