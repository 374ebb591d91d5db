/*
 * Wraps one token string in a public final field so it can be passed around as a single value.
 */
package com.zf3.notifications.events;

public class InstanceIdTokenReceived
{
    public final String token;

    public InstanceIdTokenReceived(String token)
    {
        this.token = token;
    }
}
