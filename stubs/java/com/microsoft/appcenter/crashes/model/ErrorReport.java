// Stand-in for App Center's ErrorReport: one native crash found as a minidump.
package com.microsoft.appcenter.crashes.model;

import java.util.Date;

public class ErrorReport {
    private final String id;
    private final String minidumpName;
    private final Date appErrorTime;

    public ErrorReport(String id, String minidumpName, Date appErrorTime) {
        this.id = id;
        this.minidumpName = minidumpName;
        this.appErrorTime = appErrorTime;
    }

    /**
     * Only the id can be read here, unlike App Center's ErrorReport, which also offers
     * getAppErrorTime.
     */
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "ErrorReport{id=" + id + ", minidump=" + minidumpName + ", appErrorTime=" + appErrorTime + "}";
    }
}
