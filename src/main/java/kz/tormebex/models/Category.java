/*
 * Holds a category: an int id, names in Kazakh, Russian and English, a count, a link and an isMap
 * flag. All are fixed by the constructor and read back through getters.
 */
package kz.tormebex.models;

public class Category {
    int Id;
    String NameKz;
    String NameRu;
    String NameEn;
    int Count;
    String Link;
    boolean isMap;

    public Category(int id, String nameKz, String nameRu, String nameEn, int count, String link, boolean isMap) {
        Id = id;
        NameKz = nameKz;
        NameRu = nameRu;
        NameEn = nameEn;
        Count = count;
        Link = link;
        // this. separates the field from the parameter of the same name.
        this.isMap = isMap;
    }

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

    public int getCount() {
        return Count;
    }

    public String getLink() {
        return Link;
    }

    public boolean isMap() {
        return isMap;
    }
}
