/*
 * Describes one car: id, color, mark, GosNumber, selected and deleted flags, and an error text.
 * All are set by the constructor and read through getters.
 */
package kz.tormebex.models;

public class Car {
    String Id;
    String Color;
    String Mark;
    String GosNumber;
    boolean Selected;
    boolean isDeleted;
    String Error;

    public Car(String id, String color, String mark, String gosnumber, boolean selected, boolean isDeleted, String error) {
        Id = id;
        Color = color;
        Mark = mark;
        GosNumber = gosnumber;
        Selected = selected;
        // this. is needed because the parameter has the same name as the field; without it the
        // field would stay false.
        this.isDeleted = isDeleted;
        Error = error;
    }

    public String getId() {
        return Id;
    }

    public String getColor() {
        return Color;
    }

    public String getMark() {
        return Mark;
    }

    public String getGosNumber() {
        return GosNumber;
    }

    public boolean isSelected() {
        return Selected;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public String getError() {
        return Error;
    }
}
