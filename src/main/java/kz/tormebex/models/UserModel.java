/*
 * Holds a FullName and a CityId set by the constructor and read through getters. CityId is stored
 * as a String, not an int.
 */
package kz.tormebex.models;

public class UserModel {

    private String FullName;
    private String UserName;
    private String CityId;

    public String getFullName() {
        return FullName;
    }

    public String getCityId() {
        return CityId;
    }

    public UserModel(String fullName, String cityId){
        this.FullName = fullName;
        this.CityId = cityId;
    }
}
