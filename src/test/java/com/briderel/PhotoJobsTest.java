/*
 * Tests the photo, scan and QR jobs by posting a page message, answering for the camera, scanner
 * or cropper with a Robolectric result for the activity the app started, and checking the
 * JavaScript answer and the files on disk. shoot is the shared camera step: it writes a picture
 * where the app asked and returns its path, so later steps can replace or inspect the stored scan.
 * NetworkJobsTest calls shoot as well.
 */
package com.briderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.evrivex.util.FileProvider7;
import com.evrivex.util.ImageUtils;
import com.google.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Photo, scan and QR jobs: the page's message, the device's result, the answer. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    /**
     * Camera and storage are granted before the AppRun is built; withoutStorageTheGateAnswersErr
     * builds one without them.
     */
    static AppRun withStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return new AppRun();
    }

    /** The camera writes a picture where EXTRA_OUTPUT points, then answers. */
    static String shoot(AppRun app, int width, int height) {
        // Takes the oldest activity started for a result, which must be the camera.
        ShadowActivity.IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Resolves the Uri the app handed to the camera back to the file path it points at.
        String path = FileProvider7.getAbsolutePath(app.activity, out);
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Random opaque colours from a fixed seed make every run's picture the same, and such
        // noise compresses poorly as JPEG, so the size limits are really put to work.
        int[] noise = new int[width * height];
        java.util.Random random = new java.util.Random(7);
        for (int i = 0; i < noise.length; i++) noise[i] = 0xFF000000 | random.nextInt(0x1000000);
        photo.setPixels(noise, 0, width, 0, 0, width, height);
        ImageUtils.saveJPGE_After(photo, path);
        // The camera wrote to EXTRA_OUTPUT, so the result carries no data intent.
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Lets the app's result handling run before the path is returned.
        AppRun.idle(50);
        return path;
    }

    @Test
    public void scanStartScalesThePhotoThenScanDelAllRemovesIt() {
        AppRun app = withStorage();
        app.post("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanStart\",\"name\":\"p1\",\"maxwidth\":\"300\",\"maxheight\":\"300\",\"maxsizeKB\":\"40\"}}");
        // A 600x400 shot into a 300x300 box has the width as the tighter bound (600/300 = 2
        // against 400/300 ≈ 1.33), so the test expects a width of 300 and at most 40 * 1024 =
        // 40960 bytes.
        String path = shoot(app, 600, 400);
        String answer = app.web.getLastEvaluatedJavascript();
        // The answer names the file by its base name, not by the full path.
        assertTrue(answer, answer.contains("\"file\":\"" + new File(path).getName() + "\""));
        assertEquals(300, BitmapFactory.decodeFile(path).getWidth());
        assertTrue(new File(path).length() <= 40 * 1024);

        String all = app.post("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanDelAll\",\"name\":\"p1\"}}");
        assertTrue(all, all.contains("\"status\":\"OK\""));
        assertFalse(new File(path).exists());
        // Without a name, scanDelAll must answer the error text checked below.
        String unnamed = app.post("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanDelAll\"}}");
        assertTrue(unnamed, unnamed.contains("未指定试卷"));
    }

    @Test
    public void aCancelledCameraAnswersErr() {
        AppRun app = withStorage();
        app.post("{\"scene\":\"takepicture\",\"args\":{\"action\":\"takepicture\",\"name\":\"t1\"}}");
        ShadowActivity.IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
        // RESULT_CANCELED from the camera must reach the page as ERR.
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        AppRun.idle(50);
        assertTrue(app.web.getLastEvaluatedJavascript().contains("\"status\":\"ERR\""));
    }

    @Test
    public void qrScanAnswersTheScannedText() {
        AppRun app = withStorage();
        app.post("{\"scene\":\"qrscan\",\"args\":{\"action\":\"qrscan\"}}");
        ShadowActivity.IntentForResult scan = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner hands its text back in the "qr_scan_result" extra.
        shadowOf(app.activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "hello-qr"));
        AppRun.idle(50);
        assertTrue(app.web.getLastEvaluatedJavascript().contains("\"result\":\"hello-qr\""));
    }

    @Test
    public void withoutStorageTheGateAnswersErr() {
        AppRun app = new AppRun();
        // No storage was granted here, so the answer must be ERR.
        String answer = app.post("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanFiles\",\"name\":\"p1\"}}");
        assertTrue(answer, answer.contains("\"status\":\"ERR\""));
    }

    @Test
    public void avatarFromTheCameraIsCroppedAndAnswered() {
        AppRun app = withStorage();
        app.post("{\"scene\":\"avatar\",\"args\":{\"action\":\"avatar\"}}");
        android.app.AlertDialog sheet = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the sheet leads to the camera, which shoot then answers.
        shadowOf(sheet).clickOnItem(1);
        shoot(app, 300, 300);
        // After the photo the app starts a crop activity, whose EXTRA_OUTPUT names the cut file.
        ShadowActivity.IntentForResult crop = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri cut = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the cropped picture itself at that path, doing the cropper's part.
        ImageUtils.saveJPGE_After(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888), cut.getPath());
        // The result comes with an empty data Intent, yet the answer must still carry
        // avatar_CUT.jpg with base64 data.
        shadowOf(app.activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        AppRun.idle(50);
        String answer = app.web.getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"file\":\"avatar_CUT.jpg\"") && answer.contains("base64,"));
    }

    @Test
    public void scanQrFindsTheCodeInAStoredScanAndScanFileHandsItsThumbnail() throws Exception {
        AppRun app = withStorage();
        app.post("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanStart\",\"name\":\"q\"}}");
        // A tiny shot only creates the scan file under paper q; its content is replaced next.
        String path = shoot(app, 10, 10);
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter()
                .encode("paper-7", com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
        Bitmap image = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // Each set BitMatrix cell is drawn black and the rest white, at the full 240x240 size.
        for (int x = 0; x < 240; x++)
            for (int y = 0; y < 240; y++)
                image.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        ImageUtils.saveJPGE_After(image, path);
        String file = ",\"name\":\"q\",\"file\":\"" + new File(path).getName() + "\"";

        // scanQr answers asynchronously, so the test waits for a script that names that action.
        app.middleware.postMessage("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanQr\"" + file + "}}");
        AppRun.waitFor(() -> String.valueOf(app.web.getLastEvaluatedJavascript()).contains("\"action\":\"scanQr\""));
        String found = app.web.getLastEvaluatedJavascript();
        assertTrue(found, found.contains("\"result\":\"paper-7\""));

        String files = app.post("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanFiles\",\"name\":\"q\"}}");
        assertTrue(files, files.contains(new File(path).getName()));
        // maxwidth 60 asks for a small thumbnail, which comes back as a data URI.
        String thumb = app.post("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanFile\",\"maxwidth\":\"60\"" + file + "}}");
        assertTrue(thumb, thumb.contains("data:image"));
        app.post("{\"scene\":\"testpaper\",\"args\":{\"action\":\"scanDel\"" + file + "}}");
        assertFalse(new File(path).exists());
    }

    @Test
    public void anAvatarWithNoCropperLeavesTheHelperFree() {
        AppRun app = withStorage();
        app.post("{\"scene\":\"avatar\",\"args\":{\"action\":\"avatar\"}}");
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // With checkActivities on, Robolectric throws when no activity handles an intent, so the
        // crop step cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shoot(app, 300, 300);
        // A second avatar request must not get the pending-request toast, which shows the failed
        // crop left the helper free.
        app.post("{\"scene\":\"avatar\",\"args\":{\"action\":\"avatar\"}}");
        // String.valueOf turns a missing toast into "null", so contains still works.
        assertFalse(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("上次请求未处理完"));
    }
}
