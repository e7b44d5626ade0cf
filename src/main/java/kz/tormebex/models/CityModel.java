/*
 * Holds a city id with a full Name and a short Symbol, both set by the constructor, plus an Error
 * text that nothing here assigns.
 */
package kz.tormebex.models;

public class CityModel {
    int Id;
    String Name;
    String Symbol;
    String Error;

    public CityModel(int id, String nameFull, String nameShort) {
        Id = id;
        Name = nameFull;
        Symbol= nameShort;
    }

    public int getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public String getSymbol() {
        return Symbol;
    }

    public String getError() {
        return Error;
    }
}
