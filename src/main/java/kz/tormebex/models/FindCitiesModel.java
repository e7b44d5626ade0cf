/*
 * Pairs a list of CityModel entries with an error text; the constructor replaces the default empty
 * list with its argument, so passing null leaves the field null.
 */
package kz.tormebex.models;

import java.util.ArrayList;
import java.util.List;

public class FindCitiesModel {
    List<CityModel> Cities = new ArrayList<>();
    String Error;

    public FindCitiesModel(List<CityModel> cities, String error) {
        Cities = cities;
        Error = error;
    }

    public List<CityModel> getCities() {
        return Cities;
    }

    public String getError() {
        return Error;
    }
}
