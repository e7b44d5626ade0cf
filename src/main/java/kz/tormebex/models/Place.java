/*
 * Describes one place: Kz/Ru/En names, descriptions and addresses, Lat/Lng as strings, phone
 * numbers, a link, hours text and category and city ids. Nothing in the class assigns these
 * fields, so every value comes from outside the class.
 */
package kz.tormebex.models;

public class Place {

    /**
     * Lat and Lng are strings rather than numbers, so callers must parse them before doing any
     * arithmetic.
     */
    String Lat, Lng, Link, AddressKz, AddressRu, AddressEn, NameKz, NameRu, NameEn, Id,DescKz,DescRu,DescEn,Phone1,Phone2,WhatsAppNum, WorkingHours, DinnerTime, Weekend;
    /**
     * CategoryId and CityId default to 0 when never set.
     */
    int CategoryId, CityId;

    public String getId() {
        return Id;
    }

    public String getNameKz() {
        return NameKz;
    }

    public String getNameRu() {return NameRu;}

    public String getNameEn() {return NameEn;}

    public String getDescKz() {
        return DescKz;
    }

    public String getDescRu() {
        return DescRu;
    }

    public String getDescEn() {
        return DescEn;
    }

    public int getCategoryId() {
        return CategoryId;
    }

    public int getCityId() {
        return CityId;
    }

    public String getAddressKz() {
        return AddressKz;
    }

    public String getAddressRu() {
        return AddressRu;
    }

    public String getAddressEn() {return AddressEn;}

    public String getLink() {
        return Link;
    }

    public String getWorkingHours() {return WorkingHours;}

    public String getDinnerTime() {return DinnerTime;}

    public String getWeekend() {
        return Weekend;
    }

    public String getLat() {
        return Lat;
    }

    public String getLng() {
        return Lng;
    }

    public String getPhone1() {return Phone1;}

    public String getPhone2() {
        return Phone2;
    }

    public String getWhatsAppNum() {
        return WhatsAppNum;
    }
}
