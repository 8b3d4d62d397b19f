package com.briderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.evrivex.FileDownload.servive.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Network jobs against a server on 127.0.0.1 that each test starts and stops. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    HttpServer server;
    String base;
    final AtomicInteger uploaded = new AtomicInteger();
    File apkOnServer;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                uploaded.set(exchange.getRequestBody().readAllBytes().length);
                exchange.sendResponseHeaders(200, -1);
            } else if (exchange.getRequestURI().getPath().endsWith(".apk.version")) {
                exchange.sendResponseHeaders(200, 2);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write("99".getBytes());
                }
            } else if (exchange.getRequestURI().getPath().equals("/slow.bin")) {
                exchange.sendResponseHeaders(200, 100000);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < 50; i++) {
                        out.write(new byte[2000]);
                        out.flush();
                        Thread.sleep(100);
                    }
                } catch (Exception stopped) {
                    // the client went away
                }
            } else if (exchange.getRequestURI().getPath().endsWith(".apk.md5")) {
                byte[] md5 = new com.evrivex.util.FileMD5().MD5(apkOnServer.getPath()).getBytes();
                exchange.sendResponseHeaders(200, md5.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(md5);
                }
            } else if (exchange.getRequestURI().getPath().equals("/book.bin") || exchange.getRequestURI().getPath().endsWith(".apk")) {
                exchange.sendResponseHeaders(200, 5000);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[5000]);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        apkOnServer = File.createTempFile("server", ".apk");
        try (OutputStream out = new java.io.FileOutputStream(apkOnServer)) {
            out.write(new byte[5000]);
        }
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Everything the page is told until one message contains the marker (at most 10 s). */
    static List<String> until(AppRun app, String marker) throws InterruptedException {
        List<String> told = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            AppRun.idle(10);
            String js = app.web.getLastEvaluatedJavascript();
            if (js != null && (told.isEmpty() || !js.equals(told.get(told.size() - 1)))) told.add(js);
            if (js != null && js.contains(marker)) return told;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + marker + " in " + told);
    }

    @Test
    public void downloadSavesTheFileWhereAsked() throws Exception {
        AppRun app = new AppRun();
        app.middleware.postMessage("{\"scene\":\"download\",\"args\":{\"action\":\"download\",\"url\":\"" + base + "/book.bin\",\"fileName\":\"book.bin\"}}");
        List<String> told = until(app, "\"downloaded\"");
        String done = told.get(told.size() - 1);
        String file = done.replaceAll(".*\"file\":\"([^\"]+)\".*", "$1").replace("\\\\/", "/");
        assertEquals(5000, new File(file).length());
        assertTrue(done, done.contains("\"transferred\":\"5000\""));
    }

    @Test
    public void aMissingFileOrNoServerAnswersAnError() throws Exception {
        AppRun app = new AppRun();
        app.middleware.postMessage("{\"scene\":\"download\",\"args\":{\"action\":\"download\",\"url\":\"" + base + "/missing.bin\"}}");
        until(app, "\"error\"");
        server.stop(0);
        app.middleware.postMessage("{\"scene\":\"download\",\"args\":{\"action\":\"download\",\"url\":\"" + base + "/book.bin\",\"id\":\"again\"}}");
        List<String> told = until(app, "again");
        assertTrue(told.toString(), told.get(told.size() - 1).contains("\"error\""));
    }

    @Test
    public void scanUploadSendsTheScanAndWritesItsStatus() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppRun app = new AppRun();
        app.post("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanStart\",\"name\":\"p2\"}}");
        String path = PhotoJobsTest.shoot(app, 64, 64);
        app.middleware.postMessage("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanUpload\",\"name\":\"p2\",\"file\":\""
                + new File(path).getName() + "\",\"url\":\"" + base + "/up\"}}");
        String done = until(app, "\"type\":\"1\"").toString();
        assertEquals(new File(path).length(), uploaded.get());
        assertTrue(done, new File(path + ".status").exists());
    }

    @Test
    public void aNewerPublishedVersionAsksToUpgrade() throws Exception {
        AppRun app = new AppRun();
        app.middleware.SetGlobalPara("_CONFIG_EF_UpgradeURL", base + "/app");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("检测到系统需要升级，如果取消，系统可能无法正常工作！", message.getText().toString());

        // agreeing downloads the package (578), checks its md5 and installs it (579)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        android.content.Intent[] install = new android.content.Intent[1];
        AppRun.waitFor(() -> (install[0] = shadowOf(app.activity).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
    }

    @Test
    public void updateDownloadsTheApkThenInstallsIt() throws Exception {
        AppRun app = new AppRun();
        app.middleware.postMessage("{\"scene\":\"update\",\"args\":{\"action\":\"download\",\"name\":\"u\",\"url\":\"" + base + "/book.bin\"}}");
        String done = until(app, "\"transferred\":\"5000\"").toString();
        String apk = done.replaceAll(".*\"file\":\"([^\"]+)\".*", "$1").replace("\\\\/", "/");
        assertTrue(apk, apk.contains("update") && new File(apk).length() == 5000);

        app.post("{\"scene\":\"update\",\"args\":{\"action\":\"install\",\"url\":\"" + apk + "\"}}");
        android.content.Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void downloadScreenFetchesItsUrlThroughTheService() throws Exception {
        android.content.Intent start = new android.content.Intent().putExtra("url", base + "/book.bin");
        com.evrivex.FileDownload.MainActivity screen = org.robolectric.Robolectric.buildActivity(
                com.evrivex.FileDownload.MainActivity.class, start).setup().get();
        screen.findViewById(R.id.btn_down).performClick();
        android.content.Intent command = shadowOf(screen).getNextStartedService();
        assertEquals(base + "/book.bin", command.getStringExtra(DownloadService.m_tagurl));
        org.robolectric.Robolectric.buildService(DownloadService.class, command)
                .create().startCommand(0, 1);
        File saved = new File(command.getStringExtra(DownloadService.m_tagpath));
        AppRun.waitFor(() -> saved.length() >= 5000);
        assertEquals(5000, saved.length());
    }

    @Test
    public void downloadServicePausesAndStopsMidTransfer() throws Exception {
        String path = RuntimeEnvironment.getApplication().getFilesDir() + "/slow.bin";
        android.content.Intent start = new android.content.Intent()
                .putExtra(DownloadService.m_tagflag, DownloadService.m_tagstart)
                .putExtra(DownloadService.m_tagurl, base + "/slow.bin").putExtra(DownloadService.m_tagpath, path);
        org.robolectric.android.controller.ServiceController<DownloadService> service =
                org.robolectric.Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        File partial = new File(path);
        for (int i = 0; i < 100 && partial.length() < 4000; i++) Thread.sleep(20);
        service.withIntent(new android.content.Intent().putExtra(DownloadService.m_tagflag, DownloadService.m_tagpause)).startCommand(0, 2);
        for (int i = 0; i < 100 && service.get().getFlag() != DownloadService.Flag_Pause; i++) Thread.sleep(20);
        assertEquals(DownloadService.Flag_Pause, service.get().getFlag());

        service.withIntent(new android.content.Intent().putExtra(DownloadService.m_tagflag, DownloadService.m_tagstop)).startCommand(0, 3);
        AppRun.idle(10);
        assertTrue(partial.length() < 100000);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> DownloadService.ACTION_DOWNLOAD_PAUSE.equals(i.getAction())));
    }
}
