package com.bellebex.salmos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Updates as a user runs them from the page, against a real HTTPS server on localhost. The mcc999
 * qualifier selects src/test/res, which points updates_url at that server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class UpdateTest {
    private static final File KEYSTORE = new File("target/test-https.p12");
    private static final String PASSWORD = "salmos-teste";
    private static final String ORIGIN = "https://localhost:47443";
    private static final byte[] APK = "conteúdo do APK 1.1".getBytes(StandardCharsets.UTF_8);

    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;
    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;
    private PageCalls page;

    /** The server's key, trusted by the JVM the way a device trusts a publisher's certificate. */
    @BeforeClass public static void trustLocalServer() throws Exception {
        if (!KEYSTORE.isFile()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.getPath(), "-storepass", PASSWORD).inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Before public void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) { keys.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 47443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            HttpHandler route = routes.get(exchange.getRequestURI().getPath());
            if (route != null) route.handle(exchange);
            else { exchange.sendResponseHeaders(404, -1); exchange.close(); }
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview_salmos);
        bridge = (MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidApp");
        page = new PageCalls(webView);
    }

    @After public void stop() { server.stop(0); }

    private void serve(String path, byte[] body) {
        routes.put(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Serves the update's metadata JSON and returns it. */
    private byte[] metadata(String packageName, long versionCode, String apkUrl, String sha256) throws Exception {
        byte[] json = new JSONObject().put("packageName", packageName).put("versionName", "1.1")
                .put("versionCode", versionCode).put("sizeBytes", APK.length).put("sha256", sha256)
                .put("notes", "Leitura mais clara.").put("apkUrl", apkUrl).toString().getBytes(StandardCharsets.UTF_8);
        serve("/salmos.json", json);
        return json;
    }

    private static String sha256(byte[] value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return hex.toString();
    }

    private static String status(String message, boolean busy) {
        return "updateStatus(" + JSONObject.quote(message) + "," + busy + ")";
    }

    /** Runs the main looper until the flow reports a status that is no longer busy. */
    private List<String> awaitStatus() throws Exception {
        List<String> calls = new ArrayList<>();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (calls.isEmpty() || !calls.get(calls.size() - 1).endsWith(",false)")) {
            if (System.nanoTime() > deadline) fail("Sem resposta: " + calls);
            Thread.sleep(10);
            calls.addAll(page.drain());
        }
        return calls;
    }

    private List<String> check() throws Exception {
        bridge.checkUpdates();
        return awaitStatus();
    }

    /** Checks, presses "Baixar" on the offer and returns the download's final status. */
    private String download() throws Exception {
        check();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> calls = awaitStatus();
        assertEquals(status("Baixando atualização…", true), calls.get(0));
        return calls.get(calls.size() - 1);
    }

    @Test @Config(qualifiers = "pt-rBR") // the shipped resources, without the test server
    public void checkWithoutAConfiguredServerSaysSoAndAsksNothing() {
        bridge.checkUpdates();
        assertEquals(Collections.singletonList(status("O servidor de atualizações ainda não foi configurado. "
                + "O Salmos continua disponível normalmente.", false)), page.drain());
        assertEquals(Collections.emptyList(), requests);
    }

    @Test public void checkOffersANewerVersionAndTellsWhenItIsCurrent() throws Exception {
        metadata(UpdatePolicy.PACKAGE, 2, ORIGIN + "/salmos-1.1.apk", sha256(APK));
        assertEquals(Arrays.asList(status("Verificando atualizações…", true), status("Nova versão disponível: 1.1", false)), check());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals("Salmos 1.1", shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("Leitura mais clara."));
        assertEquals("Baixar", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        metadata(UpdatePolicy.PACKAGE, 1, ORIGIN + "/salmos-1.1.apk", sha256(APK));
        assertEquals(status("Você já está usando a versão disponível.", false), check().get(1));
    }

    @Test public void checkRefusesBadMetadataMissingFilesAndForeignRedirects() throws Exception {
        String otherServer = status("O APK e os redirecionamentos devem permanecer no mesmo servidor HTTPS.", false);
        metadata("com.outro.app", 2, ORIGIN + "/a.apk", sha256(APK));
        assertEquals(status("As informações da atualização são inválidas.", false), check().get(1));
        metadata(UpdatePolicy.PACKAGE, 2, "http://localhost:47443/a.apk", sha256(APK));
        assertEquals(status("O endereço deve usar HTTPS, sem credenciais ou fragmentos.", false), check().get(1));
        metadata(UpdatePolicy.PACKAGE, 2, "https://localhost:47444/a.apk", sha256(APK));
        assertEquals(otherServer, check().get(1));

        routes.clear();
        assertEquals(status("Não foi possível acessar a atualização. Confira a conexão e tente novamente.", false), check().get(1));
        routes.put("/salmos.json", exchange -> {
            exchange.getResponseHeaders().add("Location", "https://localhost:47444/salmos.json");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        assertEquals(otherServer, check().get(1));
    }

    @Test public void downloadIsVerifiedAndRefusedUnlessItIsTheSignedUpdate() throws Exception {
        File part = new File(activity.getCacheDir(), "salmos-updates/download.part");
        serve("/salmos-1.1.apk", APK);
        metadata(UpdatePolicy.PACKAGE, 2, ORIGIN + "/salmos-1.1.apk", sha256("outro".getBytes(StandardCharsets.UTF_8)));
        assertEquals(status("Falha de integridade: tamanho ou SHA-256 divergente.", false), download());

        metadata(UpdatePolicy.PACKAGE, 2, ORIGIN + "/salmos-1.1.apk", sha256(APK));
        assertEquals(status("O arquivo recebido não é um APK válido.", false), download());

        PackageInfo archive = new PackageInfo();
        archive.packageName = UpdatePolicy.PACKAGE;
        archive.setLongVersionCode(3);
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(part.getAbsolutePath(), archive);
        assertEquals(status("Pacote ou versão do APK não corresponde à atualização.", false), download());

        // The right package and version, signed by someone other than the publisher.
        archive.setLongVersionCode(2);
        archive.signatures = new Signature[] {new Signature("30820122300d06092a864886f70d0101")};
        assertEquals(status("A assinatura do APK é incompatível com o Salmos instalado.", false), download());

        assertFalse(part.exists());
        assertFalse(UpdateApkProvider.apk(activity).exists());
    }

    @Test public void installerOutcomesAndTheProviderServingTheVerifiedApk() throws Exception {
        activity.onActivityResult(UpdateManager.PERMISSION_REQUEST, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(UpdateManager.INSTALL_REQUEST, Activity.RESULT_OK, null);
        activity.onActivityResult(UpdateManager.INSTALL_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(status("Permissão não concedida. Nenhum aplicativo foi instalado.", false),
                status("Instalação concluída.", false),
                status("Instalação cancelada ou não concluída. A versão anterior foi mantida.", false)), page.drain());

        File apk = UpdateApkProvider.apk(activity);
        assertTrue(apk.getParentFile().mkdirs());
        Files.write(apk.toPath(), APK);
        Uri uri = Uri.parse("content://com.bellebex.salmos.updates/package.apk");
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(uri));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(APK, in.readAllBytes());
        }
        try {
            activity.getContentResolver().openInputStream(Uri.parse("content://com.bellebex.salmos.updates/download.part"));
            fail("Outro caminho foi servido.");
        } catch (FileNotFoundException expected) { }
        try {
            activity.getContentResolver().openOutputStream(uri);
            fail("O APK foi aberto para escrita.");
        } catch (SecurityException expected) { }
    }

    @Test public void cancelWhileTheServerIsSlowDropsItsLateAnswer() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        byte[] newer = metadata(UpdatePolicy.PACKAGE, 2, ORIGIN + "/a.apk", sha256(APK));
        routes.put("/salmos.json", exchange -> {
            asked.countDown();
            try { answer.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            exchange.sendResponseHeaders(200, newer.length);
            exchange.getResponseBody().write(newer);
            exchange.close();
        });
        bridge.checkUpdates();
        assertEquals(Collections.singletonList(status("Verificando atualizações…", true)), page.drain());
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        bridge.cancelUpdate();
        assertEquals(Collections.singletonList(status("Atualização cancelada.", false)), page.drain());
        answer.countDown();

        // The next check runs after the cancelled one on the same worker, so any late answer of
        // the first would be reported before it.
        metadata(UpdatePolicy.PACKAGE, 1, ORIGIN + "/a.apk", sha256(APK));
        assertEquals(Arrays.asList(status("Verificando atualizações…", true), status("Você já está usando a versão disponível.", false)), check());
        assertFalse(progress.isShowing());
    }
}
