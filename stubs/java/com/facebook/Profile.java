/*
 * Stand-in for the Facebook SDK (sign-in and sharing are not rebuilt here): the signed-in user's profile; setting it notifies the ProfileTrackers, as Facebook's answer to a login would.
 */
package com.facebook;

public class Profile {
    private static Profile currentProfile;
    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = currentProfile;
        currentProfile = profile;
        ProfileTracker.notifyTrackers(oldProfile, profile);
    }

    public static void clear() {
        currentProfile = null;
    }
}
