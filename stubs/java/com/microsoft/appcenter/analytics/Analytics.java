// Stand-in for App Center Analytics: only named among the services AppCenter.start is given; it sends nothing.
package com.microsoft.appcenter.analytics;

public final class Analytics {
    private Analytics() {
    }
}
