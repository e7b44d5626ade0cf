/*
 * Bundles account flags and integer settings, with is-prefixed getters for the booleans and
 * get-prefixed getters for the ints. Nothing here sets the fields, so any value that was never
 * written reads as false or 0.
 */
package kz.tormebex.models;

public class InitialData {

    boolean AccountBlocked,Geobase,DeprecatedVersion;
    /**
     * Intercity and Truck are ints, not booleans, so callers have to test their numeric value.
     */
    int CompanyId,DefaultPrice,MinPrice,Intercity,Truck;

    public boolean isAccountBlocked() {
        return AccountBlocked;
    }

    public boolean isDeprecatedVersion() {
        return DeprecatedVersion;
    }

    public int getIntercity() {
        return Intercity;
    }

    public int getTruck() {
        return Truck;
    }

    public boolean isGeobase() {
        return Geobase;
    }

    public int getMinPrice() {
        return MinPrice;
    }

    public int getCompanyId() {
        return CompanyId;
    }

    public int getDefaultPrice() {
        return DefaultPrice;
    }
}
