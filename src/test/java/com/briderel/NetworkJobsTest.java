/*
 * Sends download, update, hot-update, scan-upload and upgrade work to the local server from
 * LocalServerTest, then checks the files written, the bytes uploaded and the intents started. Long
 * jobs start with middleware.postMessage and are followed with until, which polls the last
 * JavaScript the WebView evaluated. Short queries use app.post, whose answer comes back directly.
 */
package com.briderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Network jobs of the page against the local server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest extends LocalServerTest {

    /** Everything the page is told until one message contains the marker (at most 10 s). */
    static List<String> until(AppRun app, String marker) throws InterruptedException {
        // Each distinct message is kept in arrival order, and a repeat of the previous one is
        // skipped, so polling the same last script adds it only once.
        List<String> told = new ArrayList<>();
        // 200 rounds with a 50 ms sleep each give the limit of roughly 10 s.
        for (int i = 0; i < 200; i++) {
            AppRun.idle(10);
            String js = app.web.getLastEvaluatedJavascript();
            if (js != null && (told.isEmpty() || !js.equals(told.get(told.size() - 1)))) told.add(js);
            // The check comes after the add, so the returned list always ends with the matching
            // message.
            if (js != null && js.contains(marker)) return told;
            Thread.sleep(50);
        }
        // The failure message lists every message seen, to show what arrived instead.
        throw new AssertionError("no " + marker + " in " + told);
    }

    @Test
    public void downloadSavesTheFileWhereAsked() throws Exception {
        AppRun app = new AppRun();
        app.middleware.postMessage("{\"scene\":\"download\",\"args\":{\"action\":\"download\",\"url\":\"" + base + "/book.bin\",\"fileName\":\"book.bin\"}}");
        List<String> told = until(app, "\"downloaded\"");
        String done = told.get(told.size() - 1);
        // Pulls the "file" value out of the final message and turns the doubly escaped slashes of
        // the script text back into plain ones.
        String file = done.replaceAll(".*\"file\":\"([^\"]+)\".*", "$1").replace("\\\\/", "/");
        assertEquals(5000, new File(file).length());
        assertTrue(done, done.contains("\"transferred\":\"5000\""));
        // a folder outside the download area lists the download area
        String list = app.post("{\"scene\":\"download\",\"args\":{\"action\":\"list\",\"dir\":\"" + app.activity.getFilesDir().getParent() + "\"}}");
        // Finding book.bin and no shared_prefs shows that the download area was listed instead of
        // the folder asked for.
        assertTrue(list, list.contains("book.bin") && !list.contains("shared_prefs"));

        // 500 MB free where the downloads are kept
        ShadowStatFs.registerStats(com.briderel.app.BRIDEREL_System_Helper.get_home_download_tmp(), 256000, 128000, 128000);
        String size = app.post("{\"scene\":\"download\",\"args\":{\"action\":\"cacheSize\"}}");
        assertTrue(size, size.contains("\"spaceFreeMB\":\"500\""));
    }

    @Test
    public void anInterruptedHotUpdateIsCopiedAgainIntoTheModules() throws Exception {
        com.briderel.app.Application_helper helper = com.briderel.app.Application_hnszjc.getHelper();
        // Stages m.js in the update temp folder and sets status 2 before starting; the test then
        // waits for status 3 and expects the staged text in the public modules.
        com.evrivex.util.FileUtilities.writeString(helper.update_local_tmp_data_path_file("m.js"), "new");
        helper.update_local_tmp_data_putstatus("2");
        helper.hotupdate_start(base);
        AppRun.waitFor(() -> helper.update_local_tmp_data_getstatus().equals("3"));
        assertEquals("new", com.evrivex.util.FileUtilities.readString(new File(helper.getHome_module_public(), "m.js").getPath()));
    }

    @Test
    public void aMissingFileOrNoServerAnswersAnError() throws Exception {
        AppRun app = new AppRun();
        // The server answers 404 for /missing.bin, and this must reach the page as an error.
        app.middleware.postMessage("{\"scene\":\"download\",\"args\":{\"action\":\"download\",\"url\":\"" + base + "/missing.bin\"}}");
        until(app, "\"error\"");
        // With the server stopped, the second request, tagged with id "again", must also end in an
        // error.
        server.stop(0);
        app.middleware.postMessage("{\"scene\":\"download\",\"args\":{\"action\":\"download\",\"url\":\"" + base + "/book.bin\",\"id\":\"again\"}}");
        // The wait keys on the id because the earlier 404 message also contains "error".
        List<String> told = until(app, "again");
        assertTrue(told.toString(), told.get(told.size() - 1).contains("\"error\""));
    }

    @Test
    public void scanUploadSendsTheScanAndWritesItsStatus() throws Exception {
        // Camera is granted before the app is built, so scanStart can start the camera intent that
        // shoot answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppRun app = new AppRun();
        app.post("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanStart\",\"name\":\"p2\"}}");
        String path = PhotoJobsTest.shoot(app, 64, 64);
        // The upload names the file only by the name scanStart's photo got, and it posts to /up,
        // which the server counts as a POST.
        app.middleware.postMessage("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanUpload\",\"name\":\"p2\",\"file\":\""
                + new File(path).getName() + "\",\"url\":\"" + base + "/up\"}}");
        String done = until(app, "\"type\":\"1\"").toString();
        // The server stored the POST body size, so equal lengths show the whole photo was sent.
        assertEquals(new File(path).length(), uploaded.get());
        // A ".status" file beside the photo records the upload.
        assertTrue(done, new File(path + ".status").exists());
    }

    @Test
    public void aNewerPublishedVersionAsksToUpgrade() throws Exception {
        AppRun app = new AppRun();
        // The server answers 99 to any path ending ".apk.version"; the dialog that appears shows
        // this counts as a newer version.
        app.middleware.SetGlobalPara("_CONFIG_EF_UpgradeURL", base + "/app");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("检测到系统需要升级，如果取消，系统可能无法正常工作！", message.getText().toString());

        // agreeing downloads the package (578), checks its md5 and installs it (579)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        android.content.Intent[] install = new android.content.Intent[1];
        // waitFor keeps polling because the download, md5 check and install run only after the
        // click, off the test's direct path.
        AppRun.waitFor(() -> (install[0] = shadowOf(app.activity).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
    }

    @Test
    public void updateDownloadsTheApkThenInstallsIt() throws Exception {
        AppRun app = new AppRun();
        app.middleware.postMessage("{\"scene\":\"update\",\"args\":{\"action\":\"download\",\"name\":\"u\",\"url\":\"" + base + "/book.bin\"}}");
        // The marker is the full 5000-byte count, so the wait ends only when book.bin has fully
        // arrived.
        String done = until(app, "\"transferred\":\"5000\"").toString();
        // The whole joined list is searched, and the greedy leading ".*" makes the regex take the
        // last "file" value.
        String apk = done.replaceAll(".*\"file\":\"([^\"]+)\".*", "$1").replace("\\\\/", "/");
        assertTrue(apk, apk.contains("update") && new File(apk).length() == 5000);

        // The install action is answered synchronously, so the install intent has already started
        // when post returns.
        app.post("{\"scene\":\"update\",\"args\":{\"action\":\"install\",\"url\":\"" + apk + "\"}}");
        android.content.Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
