package com.ixvotix.core;

/**
 * Event that is posted when native code reports a change of the GDPR consent status.
 */
public class GdprConsentStatusChanged {
}
