// Stand-in for the Facebook SDK's HttpMethod: the stand-in Graph API only reads.
package com.facebook;

/**
 * The SDK's enum also has POST and DELETE.
 */
public enum HttpMethod {
    GET
}
