// Stand-in for the Facebook SDK's Profile: the signed-in user's id and name; a change is told to every ProfileTracker.
package com.facebook;

public final class Profile {
    private static volatile Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        // Reference check; the SDK compares with equals.
        if (old != profile) {
            ProfileTracker.tell(old, profile);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
