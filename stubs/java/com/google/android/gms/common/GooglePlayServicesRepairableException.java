// Stand-in for Play services' GooglePlayServicesRepairableException: the Play services app needs the user's help.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
