/*
 * One color's names in Kazakh, Russian and English, plus an int resource id.
 * TruckAdapter.getLocalColor matches on the English name and returns the name for the saved
 * language.
 */
package kz.tormebex.models;

public class ColorModel {
    String NameKz;
    String NameRu;
    String NameEn;
    int ResourceId;

    public ColorModel(String nameKz, String nameRu, String nameEn, int resourceId) {
        NameKz = nameKz;
        NameRu = nameRu;
        NameEn = nameEn;
        ResourceId = resourceId;
    }

    public int getResourceId() {
        return ResourceId;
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
}
