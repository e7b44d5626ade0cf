/*
 * Holds the address parts of a Nominatim result. SearchAddressAdapter picks a row label from shop,
 * amenity, craft, road and house number. NominatimAddress.getName builds a short name from suburb,
 * quarter, neighborhood, road and house number.
 */
package kz.tormebex.models;

public class NominatimPlace {

    String house_number;
    String suburb;
    String road;
    String name;
    String shop;
    String building;
    String amenity;
    String craft;
    /**
     * Either may be null; getName in NominatimAddress lets a non-empty neighborhood replace suburb
     * or quarter.
     */
    String neighborhood, quarter;


    public String getHouse_number() {
        return house_number;
    }

    public String getSuburb() {
        return suburb;
    }

    public String getRoad() {
        return road;
    }

    public String getName() {
        return name;
    }

    public String getShop() {
        return shop;
    }

    public String getBuilding() {
        return building;
    }

    public String getAmenity() {
        return amenity;
    }

    public String getCraft() {
        return craft;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public String getQuarter() {
        return quarter;
    }
}
