// Stand-in for Play services' GooglePlayServicesNotAvailableException: the Play services app is missing.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
