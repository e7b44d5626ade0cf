/*
 * Carries one address result: a name, an integer distance, latitude and longitude as text, and the
 * city id and language it belongs to.
 */
package kz.tormebex.models;

public class AddrData {
    String Name, Lat, Lng;
    private String CityId, Lang;
    String Id;
    int Distance;

    public AddrData(String name, int distance, String lat, String lng, String cityId, String lang) {
        Name = name;
        Distance = distance;
        Lat = lat;
        Lng = lng;
        CityId = cityId;
        Lang = lang;
    }

    public int getDistance() {
        return Distance;
    }
    public String getName() {
        return Name;
    }

    public String getLng() {
        return Lng;
    }

    public String getLat() {
        return Lat;
    }
}
