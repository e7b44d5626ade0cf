/*
 * Holds one stored address: its id, city, names in Kazakh, Russian and English, coordinates, four
 * exit texts, tags, radius, rating, version and hint and delete flags. The fields line up with the
 * columns that AddressesSQL defines for the Addresses table. All values are set once through the
 * constructor and read back through getters, with no setters.
 */
package kz.tormebex.models;

public class Address {
    /**
     * Coordinates are kept as text, matching the TEXT Lat and Lng columns of the Addresses table.
     */
    String Lat, Lng;
    /**
     * Id is text, matching the TEXT primary key in the Addresses table.
     */
    String Id, NameKz, NameRu, NameEn;
    int CityId;
    String CitySectionId;
    String Exit1, Exit2, Exit3, Exit4;
    String LastChange;
    String Tags;
    /**
     * Stored as INTEGER in the table; Version goes with LoadAddressModel's version when addresses
     * are loaded.
     */
    int Radius, Rating, Version;
    /**
     * Flags held as booleans here; the table stores them as INTEGER, since SQLite has no boolean
     * type.
     */
    boolean isHint, isDelete;

    /**
     * Takes the fields in a different order from their declarations, so callers must pass
     * arguments by this signature; CitySectionId and Moderated are not parameters.
     */
    public Address(String id, int cityId, String nameKz, String nameRu, String nameEn, String lat, String lng, String lastChange, int rating, int radius, String tags, int version, boolean hint, boolean delete, String exit1, String exit2, String exit3, String exit4) {
        Id = id;
        CityId = cityId;
        NameKz = nameKz;
        NameRu = nameRu;
        NameEn = nameEn;
        Lat = lat;
        Lng = lng;
        LastChange = lastChange;
        Rating = rating;
        Radius = radius;
        Tags = tags;
        Version = version;
        isHint = hint;
        isDelete = delete;
        Exit1 = exit1;
        Exit2 = exit2;
        Exit3 = exit3;
        Exit4 = exit4;
    }

    public String getId() {
        return Id;
    }

    public int getCityId() {
        return CityId;
    }

    public String getLat() {
        return Lat;
    }

    public String getLng() {
        return Lng;
    }

    public String getNameKz() {
        return NameKz;
    }

    public String getNameRu() {
        return NameRu;
    }

    public String getNameEn() {
        return NameEn;
    }

    public int getRadius() {
        return Radius;
    }

    public int getRating() {
        return Rating;
    }

    public int getVersion() {
        return Version;
    }

    public String getCitySectionId() {
        return CitySectionId;
    }

    public String getExit1() {
        return Exit1;
    }

    public String getExit2() {
        return Exit2;
    }

    public String getExit3() {
        return Exit3;
    }

    public String getExit4() {
        return Exit4;
    }

    public String getLastChange() {
        return LastChange;
    }

    public String getTags() {
        return Tags;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public boolean isHint() {
        return isHint;
    }
}
