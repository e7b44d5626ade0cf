/*
 * Pairs Kz, Ru and En names with an int resource id and a count. All five are set once by the
 * constructor and are read only through the getters in this class.
 */
package kz.tormebex.models;

public class LinkModel {

    String NameKz, NameRu, NameEn;
    int ResourceId;
    int Count;

    /**
     * Lower-case parameters are copied into the capitalised fields in the same order they are
     * declared.
     */
    public LinkModel(String nameKz, String nameRu, String nameEn, int  resourceId, int count) {
        this.NameKz = nameKz;
        this.NameRu = nameRu;
        this.NameEn = nameEn;
        this.ResourceId = resourceId;
        this.Count = count;
    }

    public int getResourceId() {
        return ResourceId;
    }

    public String getNameKz() {return NameKz;}

    public String getNameRu() {return NameRu;}

    public String getNameEn() {return NameEn;}

    public int getCount() {
        return Count;
    }
}
