// Stand-in for the Easemob chat SDK: location content of a chat message.
package com.easemob.chat;

public class LocationMessageBody extends MessageBody {

    private final String latitude;
    private final String longitude;

    public LocationMessageBody(String latitude, String longitude) {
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
