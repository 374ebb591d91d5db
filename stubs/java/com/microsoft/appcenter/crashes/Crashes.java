// Stand-in for App Center Crashes: with no ingestion server, each minidump of an earlier run's native crash is run
// through the listener and written with its attachments to a local outbox under FILES_PATH in place of sending.
package com.microsoft.appcenter.crashes;

import android.os.Handler;
import android.os.Looper;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.Constants;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.microsoft.appcenter.crashes.utils.ErrorLogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

public final class Crashes {
    private static volatile CrashesListener listener;
    private static volatile boolean enabled = true;
    private static volatile boolean started;

    private Crashes() {
    }

    public static void setListener(CrashesListener crashesListener) {
        listener = crashesListener;
    }

    public static void setEnabled(boolean enable) {
        boolean wasEnabled = enabled;
        enabled = enable;
        if (enable && !wasEnabled && started) {
            processLater();
        }
    }

    /** Called by AppCenter.start when Crashes is among its services. */
    public static void onStarted() {
        started = true;
        if (enabled) {
            processLater();
        }
    }

    // Runs after the caller's own set-up (user id, enabling) is done, on the main thread.
    private static void processLater() {
        new Handler(Looper.getMainLooper()).post(Crashes::processMinidumps);
    }

    private static void processMinidumps() {
        CrashesListener crashesListener = listener;
        // Only native minidumps are picked up; uncaught Java exceptions are never recorded here,
        // unlike App Center.
        File[] minidumps = ErrorLogHelper.getNewMinidumpDirectory().listFiles(File::isFile);
        // Reports that wait for the user's confirmation stay where they are.
        if (!enabled || minidumps == null
                || (crashesListener != null && crashesListener.shouldAwaitUserConfirmation())) {
            // There is no notifyUserConfirmation here, so reports that await confirmation are
            // never sent, unlike App Center.
            return;
        }
        for (File minidump : minidumps) {
            ErrorReport report = new ErrorReport(UUID.randomUUID().toString(), minidump.getName(),
                    new Date(minidump.lastModified()));
            if (crashesListener != null && !crashesListener.shouldProcess(report)) {
                minidump.delete();
                continue;
            }
            Iterable<ErrorAttachmentLog> attachments = null;
            if (crashesListener != null) {
                attachments = crashesListener.getErrorAttachments(report);
                crashesListener.onBeforeSending(report);
            }
            try {
                send(report, minidump, attachments);
                if (crashesListener != null) {
                    crashesListener.onSendingSucceeded(report);
                }
            } catch (IOException | JSONException e) {
                // The minidump stays for the next start.
                if (crashesListener != null) {
                    crashesListener.onSendingFailed(report, e);
                }
            }
        }
    }

    // Writes outbox/<report id>/ with report.json, the minidump (moved there) and attachments/<file name>.
    private static void send(ErrorReport report, File minidump, Iterable<ErrorAttachmentLog> attachments)
            throws IOException, JSONException {
        File directory = new File(Constants.FILES_PATH, "outbox/" + report.getId());
        File attachmentDirectory = new File(directory, "attachments");
        if (!attachmentDirectory.mkdirs()) {
            throw new IOException("Cannot create " + attachmentDirectory);
        }
        JSONObject log = new JSONObject()
                .put("appSecret", AppCenter.getAppSecret())
                .put("userId", AppCenter.getUserId())
                .put("id", report.getId())
                .put("minidump", minidump.getName())
                .put("appErrorTime", minidump.lastModified());
        write(new File(directory, "report.json"), log.toString().getBytes(StandardCharsets.UTF_8));
        if (attachments != null) {
            for (ErrorAttachmentLog attachment : attachments) {
                write(new File(attachmentDirectory, attachment.getFileName()), attachment.getData());
            }
        }
        if (!minidump.renameTo(new File(directory, minidump.getName()))) {
            throw new IOException("Cannot move " + minidump + " to " + directory);
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
