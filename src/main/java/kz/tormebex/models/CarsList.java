/*
 * Wraps a list of Car entries and an error text; the list starts empty unless something replaces
 * it.
 */
package kz.tormebex.models;

import java.util.ArrayList;
import java.util.List;

public class CarsList {
    private List<Car> Cars = new ArrayList<>();

    private String Error;

    public List<Car> getCars() {
        return Cars;
    }

    public String getError() {
        return Error;
    }
}
