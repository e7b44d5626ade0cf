/*
 * Holds a city's id, its names and region names in Kazakh, Russian and English, and the MinValue
 * and DefaultValue strings. The constructor sets only the id, names and regions, so MinValue and
 * DefaultValue stay null on an instance built with it unless filled from elsewhere.
 */
package kz.tormebex.models;

public class City {
    public City(int id, String nameKz, String nameRu, String nameEn, String region_kz, String region_ru,
                String region_en) {
        Id = id;

        NameKz = nameKz;
        NameRu = nameRu;
        NameEn = nameEn;
        RegionKz = region_kz;
        RegionRu = region_ru;
        RegionEn = region_en;
    }

    int Id;
    String NameKz;
    String NameRu;
    String NameEn;
    String RegionKz;
    String RegionRu;
    String RegionEn;
    String MinValue;
    String DefaultValue;

    public int getId() {
        return Id;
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

    public String getRegionKz() {
        return RegionKz;
    }

    public String getRegionRu() {
        return RegionRu;
    }

    public String getRegionEn() {
        return RegionEn;
    }

    public String getMinValue() {
        return MinValue;
    }

    public String getDefaultValue() {
        return DefaultValue;
    }
}
