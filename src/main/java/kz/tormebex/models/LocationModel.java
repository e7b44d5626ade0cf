/*
 * Holds Lat, Lng and Lang strings set by the constructor. The class declares no getters.
 */
package kz.tormebex.models;

public class LocationModel {

    private String Lat, Lng, Lang;

    public LocationModel(String lat, String lng, String lang){
        this.Lat = lat;
        this.Lng = lng;
        this.Lang = lang;
    }
}
