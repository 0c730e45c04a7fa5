package com.belratix.dolphin.model;

/**
 * A player's profile; profileId may carry a "/"-separated suffix.
 */
public class ProfileInfo {
    public String profileId;

    public ProfileInfo(String profileId) {
        this.profileId = profileId;
    }
}
