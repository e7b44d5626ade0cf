/*
 * Holds one entry with route, price, user, date and location fields. The constructor stamps in the
 * current position from StaticValues, and the getters read the fields back.
 */
package kz.tormebex.models;

import kz.tormebex.utils.StaticValues;

public class NCustom {

    String FromStreet, ToCityName, ToStreet, Id, UserId, UserName, PhoneNumber, FromCityName,OS, DateKz, Date, Comment, Lat,Lng;
    String TypeCustom;
    Integer DoorNumber;
    int FromCityId, ToCityId,Price, CompanyId, Offers, Distance;
    boolean Taken;
    
    /**
     * Lat and Lng are copied from StaticValues.current_lat and current_lng at construction time,
     * so later changes to those statics do not alter this object. OS is always set to "android".
     * UserId, UserName, PhoneNumber, both city names, dates, TypeCustom, Offers, Distance and
     * Taken keep their defaults.
     */
    public NCustom(String id,  int fromCityId, String fromStreet, Integer doorNumber, int toCityId, String toStreet, int price, String comment, int companyId) {
        this.Id = id;
        this.FromCityId = fromCityId;
        this.FromStreet = fromStreet;
        this.DoorNumber = doorNumber;
        this.ToCityId = toCityId;
        this.ToStreet = toStreet;
        this.Price = price;
        this.Comment = comment;
        this.CompanyId = companyId;
        this.Lat = StaticValues.current_lat;
        this.Lng = StaticValues.current_lng;
        this.OS = "android";
    }

    public String getId() {
        return Id;
    }

    public String getUserId() {return UserId;}

    public String getUserName() {return UserName;}

    public String getPhoneNumber() {return PhoneNumber;}

    /**
     * Strips every "+" from PhoneNumber, so "+123" becomes "123". Calling toString on a String
     * returns the same string. A null PhoneNumber makes this throw NullPointerException.
     */
    public String getWaNumber() {
        return PhoneNumber.replace("+","").toString();
    }

    public String getTypeCustom() {return TypeCustom;}

    public int getFromCityId() {
        return FromCityId;
    }

    public String getFromStreet() {
        return FromStreet;
    }

    /**
     * DoorNumber is an Integer, so it may be null, unlike the int fields beside it.
     */
    public Integer getDoorNumber() {
        return DoorNumber;
    }

    public int getToCityId() {
        return ToCityId;
    }

    public String getFromCityName() {
        return FromCityName;
    }

    public String getToCityName() {
        return ToCityName;
    }

    public String getToStreet() {return ToStreet;}

    public int getPrice() {
        return Price;
    }

    public int getDistance() {
        return Distance;
    }

    public String getComment() {
        return Comment;
    }

    public String getLat() {
        return Lat;
    }

    public String getLng() {
        return Lng;
    }

    public int getOffers() {
        return Offers;
    }

    public int getCompanyId() {
        return CompanyId;
    }

    public String getDate() {
        return Date;
    }

    public String getDateKz() {
        return DateKz;
    }

    public boolean isTaken() {return Taken;}
}
