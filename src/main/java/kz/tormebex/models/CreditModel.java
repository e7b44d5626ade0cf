/*
 * Holds a credit record with an id, a date string, an int sum and a description. The constructor
 * stores its comment argument as Description, and UserId is never assigned here.
 */
package kz.tormebex.models;

public class CreditModel {
    String UserId;
    String Id;

    String DateString;
    int Summ;
    String Description;

    public CreditModel(String id, String dateString, int summ, String comment) {
        Id = id;
        DateString = dateString;
        Summ = summ;
        Description = comment;
    }

    public String getId() {
        return Id;
    }

    public String getUserId() {
        return UserId;
    }

    public String getDateString() {
        return DateString;
    }

    public String getDescription() {
        return Description;
    }

    public int getSumm() {
        return Summ;
    }
}
