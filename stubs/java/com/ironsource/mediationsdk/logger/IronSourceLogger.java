// Stand-in for the IronSource SDK's IronSourceLogger: only the tag a log line carries.
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger {
    public enum IronSourceTag { API }
}
