/*
 * Describes a tariff with an id, a price, ExpireHours and Kz/Ru/En names and descriptions.
 */
package kz.tormebex.models;

public class Tariff {

    int CityId, Id, Price, ExpireHours;
    String NameKz,NameRu,NameEn,DescKz,DescRu,DescEn;

    /**
     * Sets only CityId, which has no getter. Id, Price and ExpireHours stay 0 and the texts stay
     * null until set from outside.
     */
    public Tariff(int cityId){
        this.CityId = cityId;
    }

    public int getId() {
        return Id;
    }

    public int getExpireHours() {
        return ExpireHours;
    }

    public int getPrice() {
        return Price;
    }

    public String getNameKz() {
        return NameKz;
    }

    public String getNameRu() {
        return NameRu;
    }

    public String getDescEn() {
        return DescEn;
    }

    public String getDescKz() {
        return DescKz;
    }

    public String getDescRu() {
        return DescRu;
    }

    public String getNameEn() {return NameEn;}
}
