/*
 * Describes one balance-history entry: a commission amount, a balance, a city id and name, and
 * date and purpose texts in Kazakh, Russian and English. The constructor sets only CityId; every
 * other field stays zero or null unless filled elsewhere. Entries are collected in BalanceHistory.
 */
package kz.tormebex.models;

public class Comission {
    public Comission(int cid) {
        CityId = cid;
    }

    int ComissionPrice;
    int Balance;
    int CityId;
    String CityName;
    String DateKz;
    String DateRu;
    String DateEn;
    String PurposeKz;

    public int getComissionPrice() {
        return ComissionPrice;
    }

    public int getBalance() {
        return Balance;
    }

    public int getCityId() {
        return CityId;
    }

    public String getCityName() {
        return CityName;
    }

    public String getDateKz() {
        return DateKz;
    }

    public String getDateRu() {
        return DateRu;
    }

    public String getDateEn() {
        return DateEn;
    }

    public String getPurposeKz() {
        return PurposeKz;
    }

    public String getPurposeRu() {
        return PurposeRu;
    }

    public String getPurposeEn() {
        return PurposeEn;
    }

    String PurposeRu;
    String PurposeEn;
}
