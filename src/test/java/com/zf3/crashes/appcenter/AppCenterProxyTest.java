/*
 * Leaves a minidump where an earlier run's crash would have left it, then checks what constructing
 * AppCenterProxy does with it. The proxy writes one report to the outbox with the app secret, the
 * user id, the dump's file name and the engine log as an attachment, and deletes the dump. The
 * test also checks the paths the proxy reports and how it passes the user id to AppCenter.
 */
package com.zf3.crashes.appcenter;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.Constants;
import com.microsoft.appcenter.crashes.Crashes;
import com.zf3.HostTest;
import com.zf3.core.ZLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppCenterProxyTest extends HostTest {
    /**
     * Listener, user id and FILES_PATH are static, so they are cleared to keep them out of the
     * next test.
     */
    @After
    public void forget() {
        Crashes.setListener(null);
        AppCenter.setUserId(null);
        Constants.FILES_PATH = null;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void minidumpOfAnEarlierRunIsSentWithTheEngineLog() throws Exception {
        File files = activity.getFilesDir();
        File dump = new File(files, "minidump/new/crash.dmp");
        assertTrue(dump.getParentFile().mkdirs());
        // Only the dump's file name is checked in the report, not its three bytes.
        Files.write(dump.toPath(), new byte[] {1, 2, 3});
        ZLog.info("Game", "level 3 loaded");

        AppCenterProxy proxy = new AppCenterProxy("secret", "player-1");
        // The report is in the outbox only after the main looper has run.
        ShadowLooper.idleMainLooper();
        File[] sent = new File(files, "outbox").listFiles();
        assertEquals(1, sent.length);
        JSONObject report = new JSONObject(read(new File(sent[0], "report.json")));
        assertEquals("secret", report.get("appSecret"));
        assertEquals("player-1", report.get("userId"));
        assertEquals("crash.dmp", report.get("minidump"));
        // The log line written before the proxy was built is part of the attachment.
        assertTrue(read(new File(sent[0], "attachments/log.txt")).contains("I/Game: level 3 loaded\n"));
        assertFalse(dump.exists());

        assertEquals(dump.getParent(), proxy.minidumpPath());
        assertEquals(files.getAbsolutePath(), proxy.logPath());
        proxy.setUserId("player-2");
        assertEquals("player-2", AppCenter.getUserId());
        // Building a proxy with an empty user id leaves AppCenter with no user id.
        new AppCenterProxy("secret", "");
        assertNull(AppCenter.getUserId());
    }
}
