// Stand-in for App Center's CrashesListener: the app's say in each crash report Crashes handles.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

public interface CrashesListener {
    boolean shouldProcess(ErrorReport report);

    boolean shouldAwaitUserConfirmation();

    Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report);

    void onBeforeSending(ErrorReport report);

    void onSendingFailed(ErrorReport report, Exception e);

    void onSendingSucceeded(ErrorReport report);
}
