/*
 * Holds registration data in private fields set by one constructor. The class has no getters, so
 * its values can only be read reflectively or by added code.
 */
package kz.tormebex.models;

public class RegisterModel {

    private String FullName, PhoneNumber, CityId;
    private String GToken, GPass, GosNumber, Mark, Color;
    private Boolean imDriver;

    /**
     * Order is name, phone, cityId, imDriver, then gosNumber, mark, color, and gToken and gPass
     * last. The string parameters are easy to swap without any compile error.
     */
    public RegisterModel(String fullName, String phoneNumber, String cityId, Boolean imDriver, String gosNumber, String mark, String color, String gToken, String gPass){
        this.FullName = fullName;
        this.PhoneNumber = phoneNumber;
        this.CityId = cityId;
        this.GToken = gToken;
        this.GPass = gPass;
        this.imDriver = imDriver;
        this.GosNumber = gosNumber;
        this.Mark = mark;
        this.Color = color;
    }
}
