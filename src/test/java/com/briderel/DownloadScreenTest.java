/*
 * Drives the download screen and DownloadService by hand. Robolectric records the service intents
 * the screen sends, and the test passes each one to a ServiceController with a growing start id.
 * The first test downloads slow.bin with a pause and a resume, then opens the file. The second
 * test sends start, pause and stop intents straight to the service.
 */
package com.briderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evrivex.FileDownload.servive.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The download screen and its DownloadService against the local server (a class of its own: no page, no app start). */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest extends LocalServerTest {

    @Test
    public void downloadScreenFetchesPausesResumesAndShowsTheFile() throws Exception {
        // The url extra is what the screen downloads, and the Open button stays hidden until a
        // file is saved.
        android.content.Intent start = new android.content.Intent().putExtra("url", base + "/slow.bin");
        com.evrivex.FileDownload.MainActivity screen = org.robolectric.Robolectric.buildActivity(
                com.evrivex.FileDownload.MainActivity.class, start).setup().get();
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.btn_open).getVisibility());
        screen.findViewById(R.id.btn_down).performClick();
        android.content.Intent command = shadowOf(screen).getNextStartedService();
        assertEquals(base + "/slow.bin", command.getStringExtra(DownloadService.m_tagurl));
        File saved = new File(command.getStringExtra(DownloadService.m_tagpath));
        // Deletes any leftover file so the length checks start from 0.
        saved.delete();
        org.robolectric.android.controller.ServiceController<DownloadService> service =
                org.robolectric.Robolectric.buildService(DownloadService.class, command).create().startCommand(0, 1);
        // Waits for at least 4000 bytes so the pause lands in the middle of the transfer.
        AppRun.waitFor(() -> saved.length() >= 4000);

        // the pause button pauses, then resumes
        screen.findViewById(R.id.button_pause).performClick();
        // The same button sends a pause the first time and a resume the second time; each intent
        // is handed to the service by hand.
        service.withIntent(shadowOf(screen).getNextStartedService()).startCommand(0, 2);
        AppRun.waitFor(() -> service.get().getFlag() == DownloadService.Flag_Pause);
        // A length below the full 100000 bytes confirms the pause came before the end.
        assertTrue(saved.length() < 100000);
        screen.findViewById(R.id.button_pause).performClick();
        service.withIntent(shadowOf(screen).getNextStartedService()).startCommand(0, 3);
        AppRun.waitFor(() -> service.get().getFlag() == DownloadService.Flag_Done);
        // After the resume, the file reaches all 100000 bytes and the flag becomes Flag_Done.
        assertEquals(100000, saved.length());
        AppRun.idle(10);
        android.widget.TextView desc = screen.findViewById(R.id.text_desc);
        // The idle lets the screen update before the description text and the Open button are
        // checked.
        assertEquals("文件已保存在：" + saved.getAbsolutePath(), desc.getText().toString());
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.btn_open).getVisibility());
        // Open hands the saved file to a viewer through the app's provider
        screen.findViewById(R.id.btn_open).performClick();
        android.content.Intent open = shadowOf(screen).getNextStartedActivity();
        // The viewer gets a content Uri from the app's provider with the type application/zip, not
        // a file path.
        assertEquals("content", open.getData().getScheme());
        assertEquals("application/zip", open.getType());
        service.destroy();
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
        // Polls for up to about 2 s until 4000 bytes are written.
        for (int i = 0; i < 100 && partial.length() < 4000; i++) Thread.sleep(20);
        service.withIntent(new android.content.Intent().putExtra(DownloadService.m_tagflag, DownloadService.m_tagpause)).startCommand(0, 2);
        for (int i = 0; i < 100 && service.get().getFlag() != DownloadService.Flag_Pause; i++) Thread.sleep(20);
        assertEquals(DownloadService.Flag_Pause, service.get().getFlag());

        // A stop follows the pause. The file stays below 100000 bytes, and ACTION_DOWNLOAD_PAUSE
        // is among the broadcasts the app sent.
        service.withIntent(new android.content.Intent().putExtra(DownloadService.m_tagflag, DownloadService.m_tagstop)).startCommand(0, 3);
        AppRun.idle(10);
        assertTrue(partial.length() < 100000);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> DownloadService.ACTION_DOWNLOAD_PAUSE.equals(i.getAction())));
    }
}
