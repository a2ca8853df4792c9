/*
 * A MsgBody for a shared location: latitude and longitude as doubles plus the message text and a
 * realLocation string, with a pattern for splitting combined location text.
 */
package io.dcloud.uniplugin.chat.bean;

import java.util.regex.Pattern;

public class LocationMsgBody extends MsgBody {
    /**
     * A location's text, "placeHlatHlng": the place, which may itself contain "H", then the two
     * numbers.
     */
    public static final Pattern PLACE_LAT_LNG = Pattern.compile("(.*?)H([-\\d.E]+)H([-\\d.E]+)");

    private double lat;
    private double lng;
    private String message;
    private String realLocation;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getRealLocation() {
        return realLocation;
    }

    public void setRealLocation(String realLocation) {
        this.realLocation = realLocation;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
