// Stand-in for App Center's ErrorLogHelper: the folder where native crashes leave their minidumps.
package com.microsoft.appcenter.crashes.utils;

import com.microsoft.appcenter.Constants;

import java.io.File;

public final class ErrorLogHelper {
    private ErrorLogHelper() {
    }

    public static File getNewMinidumpDirectory() {
        File directory = new File(Constants.FILES_PATH, "minidump/new");
        directory.mkdirs();
        return directory;
    }
}
