/*
 * Runs the download engines against the local server at base: Downloader directly,
 * FileDownloadTaskManager with two tasks, and FileDownload_ProgressDialog twice in a row.
 * Callbacks go to proxies from recorder, which log each call into heard, and waitFor polls until
 * the background work ends. partial first fills a file with 1000 bytes of 7, so a later first byte
 * of 0 shows the file was rewritten from its start.
 */
package com.briderel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrivex.FileDownload.FileDownloadInterface;
import com.evrivex.FileDownload.FileDownloadTask;
import com.evrivex.FileDownload.FileDownloadTaskManager;
import com.evrivex.FileDownload.servive.DownloadListener;
import com.evrivex.FileDownload.servive.Downloader;
import com.evrivex.util.FileDownload_ProgressDialog;
import com.evrivex.util.FileUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The download engines under the jobs (Downloader, the task manager, the progress-dialog download) against the local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest extends LocalServerTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled from download threads, which is why recorder adds to it under a lock.
     */
    final List<String> heard = new ArrayList<>();

    /** A file that already holds 1000 bytes of 7, as a cut-off download leaves it. */
    File partial(String name) {
        File file = new File(context.getFilesDir(), name);
        byte[] sevens = new byte[1000];
        java.util.Arrays.fill(sevens, (byte) 7);
        FileUtilities.writeBytes(file.getPath(), sevens, 0, sevens.length);
        return file;
    }

    @SuppressWarnings("unchecked")
    <T> T recorder(Class<T> type) {
        // Proxy passes null args for methods without parameters, and the null check skips reading
        // args[0] in that case.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            synchronized (heard) {
                heard.add(method.getName() + (args != null && args[0] instanceof FileDownloadTask ? " " + ((FileDownloadTask) args[0]).m_filePath : ""));
            }
            // Any boolean method answers false; all other methods return null, which also suits
            // void methods.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    @Test
    public void downloaderStartsAgainWhenRangeIsIgnoredAndEndsWithTheStream() throws Exception {
        File file = partial("resume.bin");
        // Starts at offset 1000 with -1 for the size. The assertions follow start directly, so
        // heard already holds the final callback when start returns.
        Downloader resume = new Downloader(context, base + "/book.bin", file.getPath(), 1000, -1);
        resume.setDownloadListener(recorder(DownloadListener.class));
        resume.start();
        // The last callback must be onSuccess. A length of 5000 with a first byte of 0 shows the
        // old 1000 sevens were replaced rather than extended.
        assertEquals("onSuccess", heard.get(heard.size() - 1));
        assertEquals(5000, file.length());
        assertEquals(0, FileUtilities.readBytes(file.getPath())[0]);

        // no length given: the end of the stream ends the download
        File unknown = new File(context.getFilesDir(), "chunked.bin");
        // With offset 0 and size -1 on chunked.bin, the end of the stream ends the download, here
        // after 3000 bytes.
        Downloader whole = new Downloader(context, base + "/chunked.bin", unknown.getPath(), 0, -1);
        whole.setDownloadListener(recorder(DownloadListener.class));
        whole.start();
        assertEquals("onSuccess", heard.get(heard.size() - 1));
        assertEquals(3000, unknown.length());
    }

    @Test
    public void taskManagerFinishesCompleteTasksAndRestartsIgnoredRanges() throws Exception {
        FileDownloadTaskManager manager = new FileDownloadTaskManager();
        FileDownloadInterface callback = recorder(FileDownloadInterface.class);
        File resumed = partial("task.bin");
        File complete = new File(context.getFilesDir(), "complete.bin");
        // Both tasks share one recorder callback, and waitFor allows about 6 s before the status
        // checks.
        manager.AddTask("t", "resumed", base + "/book.bin", resumed.getPath(), 1000L, -1L, new HashMap<String, String>(), callback, null);
        manager.AddTask("t", "complete", base + "/book.bin", complete.getPath(), 6000L, -1L, new HashMap<String, String>(), callback, null);
        AppRun.waitFor(() -> manager.GetTask("resumed").GetTaskStatus().m_taskStatus == FileDownloadTask.TASK_STATUS_FINISH
                && manager.GetTask("complete").GetTaskStatus().m_taskStatus == FileDownloadTask.TASK_STATUS_FINISH);
        assertEquals(FileDownloadTask.TASK_STATUS_FINISH, manager.GetTask("complete").GetTaskStatus().m_taskStatus);
        assertEquals(FileDownloadTask.TASK_STATUS_FINISH, manager.GetTask("resumed").GetTaskStatus().m_taskStatus);
        // As with Downloader, the resumed task ends at 5000 bytes and starts with 0.
        assertEquals(5000, resumed.length());
        assertEquals(0, FileUtilities.readBytes(resumed.getPath())[0]);
    }

    @Test
    public void progressDialogDownloadsAgainOnItsPooledThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> told = new ArrayList<>();
        // Collects msg.obj from each message the download sends to this handler.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                told.add(msg.obj);
            }
        };
        String path = new File(context.getFilesDir(), "pkg.apk").getPath();
        // The same download runs twice into the same path. Each round waits for its own message,
        // so a second message shows a second run completed.
        for (int i = 1; i <= 2; i++) {
            new FileDownload_ProgressDialog().StartDownload(activity, "t", "m", base + "/book.bin", path, null, false, handler, 579);
            int expected = i;
            AppRun.waitFor(() -> told.size() == expected);
        }
        assertEquals(2, told.size());
        // The second message carries the saved path.
        assertEquals(path, told.get(1));
    }
}
