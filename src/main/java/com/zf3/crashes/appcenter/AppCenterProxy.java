/*
 * Starts the App Center SDK with Analytics and Crashes, sets the user id, and installs a crash
 * listener. The listener sends every report without asking the user and attaches text from native
 * code as log.txt. CoreContext must already hold an activity, because the constructor reads its
 * Application to start the SDK.
 */
package com.zf3.crashes.appcenter;

import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.microsoft.appcenter.Constants;
import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;

import java.util.Arrays;

public class AppCenterProxy {
    private final String appSecret;
    private String userId;

    public AppCenterProxy(String appSecret, String userId) {
        this.appSecret = appSecret;
        // A null or empty id leaves userId null, and that null is what the later
        // AppCenter.setUserId call passes on.
        if (userId != null && !userId.isEmpty()) {
            this.userId = userId;
        }

        // The listener is installed before AppCenter.start, so it is in place once crash
        // processing begins.
        Crashes.setListener(new CrashesListener() {
            @Override
            public boolean shouldAwaitUserConfirmation() {
                return false;
            }

            @Override
            public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport errorReport) {
                // The text is pulled from native code each time the SDK asks for attachments, so
                // it reflects the log messages at that moment.
                return Arrays.asList(ErrorAttachmentLog.attachmentWithText(getLogMessages(), logFilename()));
            }

            @Override
            public boolean shouldProcess(ErrorReport errorReport) {
                return true;
            }

            @Override
            public void onSendingFailed(ErrorReport errorReport, Exception exception) {
                ZLog.warnWithCause("AppCenter", String.format("onSendingFailed %s", errorReport), exception);
            }

            @Override
            public void onBeforeSending(ErrorReport errorReport) {
                ZLog.trace("AppCenter", String.format("onBeforeSending %s", errorReport));
            }

            @Override
            public void onSendingSucceeded(ErrorReport errorReport) {
                ZLog.trace("AppCenter", String.format("onSendingSucceeded %s", errorReport));
            }

        });

        AppCenter.setLogLevel(Log.INFO);
        AppCenter.start(CoreContext.getInstance().getActivity().getApplication(), this.appSecret, Analytics.class, Crashes.class);
        AppCenter.setUserId(this.userId);
        Crashes.setEnabled(true);
    }

    public String minidumpPath() {
        return com.microsoft.appcenter.crashes.utils.ErrorLogHelper.getNewMinidumpDirectory().getAbsolutePath();
    }

    public String logPath() {
        return Constants.FILES_PATH;
    }

    /**
     * Unlike the constructor, this forwards null or empty ids unchanged.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        AppCenter.setUserId(this.userId);
    }

    private native String getLogMessages();

    public String logFilename() {
        return "log.txt";
    }
}
