/*
 * Holds one record of route points, a price, car details, a phone number, Kz/Ru/En city and date
 * texts, and cancellation data. Fields are package-private with no setter or constructor here, so
 * the getters only expose values placed in the fields from outside this class.
 */
package kz.tormebex.models;

public class History {
    boolean CanceledByDriver;
    String GosNumber,Mark,Color,PhoneNumber,CityNameKz,CityNameRu,CityNameEn,DateKz,DateRu,DateEn, FromPoint,ToPoint,CanceledDate;
    /**
     * Price is a primitive int, so a value that was never set reads as 0 rather than null.
     */
    int Price;

    public String getFromPoint() {return FromPoint;}

    public String getToPoint() {return ToPoint;}

    public int getPrice() {return Price;}

    public String getDateKz() {return DateKz;}

    public String getDateRu() {return DateRu;}

    public String getDateEn() {return DateEn;}

    public String getCanceledDate() {return CanceledDate;}

    public String getCityNameKz() {return CityNameKz;}

    public String getCityNameRu() {return CityNameRu;}

    public String getCityNameEn() {return CityNameEn;}

    public String getMark() {return Mark;}

    public String getGosNumber() {return GosNumber;}

    public String getColor() {return Color;}

    public String getPhoneNumber() {return PhoneNumber;}

    public boolean getCanceledByDriver() {return CanceledByDriver;}
}
