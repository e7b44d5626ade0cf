/*
 * Holds a driver's name, id, phone, car mark, color, GosNumber and int city id, all as public
 * fields. The constructor leaves Id and PhoneNumber unset, and CityId has no getter, so it is read
 * through the field.
 */
package kz.tormebex.models;

public class DriverModel {
    public String Name;
    public String Id;
    public String PhoneNumber;
    public String Mark;
    public String Color;
    public String GosNumber;
    public int CityId;

    public DriverModel(String name, String gosNumber, String mark, String color, int cityId) {
        Name = name;
        GosNumber = gosNumber;
        Mark = mark;
        Color = color;
        CityId = cityId;
    }

    public String getName() {
        return Name;
    }

    public String getId() {
        return Id;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public String getMark() {
        return Mark;
    }

    public String getColor() {
        return Color;
    }

    public String getGosNumber() {
        return GosNumber;
    }
}
