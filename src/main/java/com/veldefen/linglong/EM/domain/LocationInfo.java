package com.veldefen.linglong.EM.domain;

/**
 * A place picked in the chat input menu, as the decimal texts of its coordinates.
 */
public class LocationInfo {

    private final String latitude;
    private final String longitude;

    public LocationInfo(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
