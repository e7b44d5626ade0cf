package kz.tormebex.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one page of loaded cities with its page number, data version and error text.
 */
public class LoadCitiesModel {
    int Version, Page;
    List<City> Cities = new ArrayList<>();
    String Error;
    public LoadCitiesModel(List<City> cities, int page, int version, String error) {
        // The caller's list replaces the default empty one, so getCities returns exactly what was
        // passed, null included.
        Cities = cities;
        Error = error;
        Page = page;
        Version = version;
    }

    public List<City> getCities() {
        return Cities;
    }

    public String getError() {
        return Error;
    }

    public int getPage() {
        return Page;
    }

    public int getVersion() {
        return Version;
    }
}
