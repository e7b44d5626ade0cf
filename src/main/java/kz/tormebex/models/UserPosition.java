/*
 * Holds a position given as Lat and Lng strings, plus a city id and a driver flag, set once by the
 * constructor.
 */
package kz.tormebex.models;

public class UserPosition {

    private String Lat, Lng;
    private int CityId;
    private Boolean isDriver;

    /**
     * The primitive isDriver parameter is boxed into the Boolean field, so that field is never
     * null after construction.
     */
    public UserPosition(String lat, String lng, int cityId, boolean isDriver ){
        Lat = lat;
        Lng = lng;
        CityId = cityId;
        this.isDriver = isDriver;
    }

}
