/*
 * Exercises the helpers under the app's jobs directly on the Robolectric application context, with
 * no activity. It covers Config_EF settings kept across loads, FileUtilities naming, writing and
 * asset copying, a Zip round trip, toasts, and parsing of saved task status. Each file test works
 * under files/utilities. JUnit makes a new instance for each test, but the folder path stays the
 * same.
 */
package com.briderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evrivex.util.AppUtils;
import com.evrivex.util.Config_EF;
import com.evrivex.util.FileUtilities;
import com.evrivex.util.Zip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

/** The utilities that the jobs rest on: settings, files, zip, toasts and saved task status (no app start). */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    final Context context = RuntimeEnvironment.getApplication();
    final File dir = new File(context.getFilesDir(), "utilities");

    @Test
    public void aSavedSettingIsReadOnTheNextLoad() {
        Config_EF config = new Config_EF();
        // Loads with an empty map of extra values. SetSystemPara is expected to return 0 when the
        // value is stored.
        config.Load(dir.getPath(), new HashMap<String, String>());
        assertEquals(0, config.SetSystemPara("_CONFIG_EF_UpgradeURL", "http://127.0.0.1/app"));
        // A second, separate Config_EF reads the same folder, so the value must have been written
        // to storage and not just held in memory.
        Config_EF again = new Config_EF();
        again.Load(dir.getPath(), new HashMap<String, String>());
        assertEquals("http://127.0.0.1/app", again.GetSystemPara("_CONFIG_EF_UpgradeURL"));
        // "developer" is never set by this test, so Load must supply it from its own defaults.
        assertEquals("示例开发商", again.GetSystemPara("developer"));
    }

    @Test
    public void fileHelpersNameWriteAndCopyAsAsked() throws Exception {
        // a free name beside a taken one without a dot
        FileUtilities.writeString(new File(dir, "notes").getPath(), "x");
        // A taken name with no extension gets "(2)" added at the end of the whole name.
        assertEquals(dir.getPath() + "/notes(2)", FileUtilities.Path_loopGetFromtPath(new File(dir, "notes").getPath()));

        // The context variants take a bare name, not a path, and must write and read the same
        // place.
        FileUtilities.writeString_readable("private.txt", "kept", context);
        assertEquals("kept", FileUtilities.readString("private.txt", context));

        // without overwrite an existing copy stays
        File agree = new File(dir, "agree.html");
        FileUtilities.writeString(agree.getPath(), "mine");
        // With overwrite false, the call still returns true but leaves the existing "mine" in
        // place.
        assertTrue(FileUtilities.ResAssets2Storage(context, "system/agree.html", agree.getPath(), false));
        assertEquals("mine", FileUtilities.readString(agree.getPath()));
        // With overwrite true, the asset replaces it. The asset is only known to be longer than
        // the four characters of "mine".
        assertTrue(FileUtilities.ResAssets2Storage(context, "system/agree.html", agree.getPath(), true));
        assertTrue(FileUtilities.readString(agree.getPath()).length() > 4);
    }

    @Test
    public void zipKeepsTheFolderTree() {
        File root = new File(dir, "root");
        // Two files share the name x.txt and even the parent name c, so a zip that flattened paths
        // would lose one. The empty folder e checks that empty directories are kept.
        FileUtilities.writeString(new File(root, "a/c/x.txt").getPath(), "1");
        FileUtilities.writeString(new File(root, "b/c/x.txt").getPath(), "2");
        new File(root, "e").mkdirs();
        assertEquals(0, new Zip().doZip(root.getPath()));
        File out = new File(dir, "out");
        // doZip writes root.zip beside the folder. unZip restores entries under "root/", so the
        // top folder's name is part of each entry.
        assertEquals(0, new Zip().unZip(root.getPath() + ".zip", out.getPath(), null));
        assertEquals("1", FileUtilities.readString(new File(out, "root/a/c/x.txt").getPath()));
        assertEquals("2", FileUtilities.readString(new File(out, "root/b/c/x.txt").getPath()));
        assertTrue(new File(out, "root/e").isDirectory());
    }

    @Test
    public void aSecondToastShowsItsOwnText() {
        AppUtils.showToast(context, "one");
        AppUtils.showToast(context, "two");
        assertEquals("two", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedTaskStatusKeepsSizesOverTwoGigabytes() {
        // Both sizes exceed the int maximum of 2147483647. They parse correctly only into long
        // fields, since 3000000000 read as an int would overflow.
        String saved = "{\"status\":0,\"total\":3000000000,\"processed\":2500000000}";
        assertEquals(3000000000L, com.evrivex.FileUpload.FileUploadTask.TaskStatus.JSONToTaskStatus(saved).m_sizeFile);
        assertEquals(2500000000L, com.evrivex.FileUpload.FileUploadTask.TaskStatus.JSONToTaskStatus(saved).m_sizeProcessed);
        // The download status reads the same "processed" key into a field with a different name.
        assertEquals(2500000000L, com.evrivex.FileDownload.FileDownloadTask.TaskStatus.JSONToTaskStatus(saved).m_sizeDownloaded);
    }
}
