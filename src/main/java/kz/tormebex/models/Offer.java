/*
 * Holds one offer: price, distance, driver and car details, timestamps and accepted or cancelled
 * flags. The fields are public, so code can read or write them directly as well as through the
 * getters.
 */
package kz.tormebex.models;

public class Offer {

    public String Id, Date, DriverId,DriverName, ArrivedTime, PhoneNumber, Color, Mark, GosNumber;
    public boolean Accepted, Cancelled;
    public int Price, Distance;

    /**
     * Sets only Id. Every other string stays null, Accepted and Cancelled stay false, and Price
     * and Distance stay 0.
     */
    public Offer(String id){
        Id = id;
    }

    public String getId() {
        return Id;
    }

    public String getDate() {
        return Date;
    }

    public int getPrice() {return Price;}

    public int getDistance() {return Distance;}

    public String getDriverId() {return DriverId;}

    public String getDriverName() {
        return DriverName;
    }

    public String getColor() {
        return Color;
    }

    public boolean isAccepted() {
        return Accepted;
    }

    public boolean isCancelled() {
        return Cancelled;
    }

    public String getArrivedTime() {
        return ArrivedTime;
    }

    public String getMark() {
        return Mark;
    }

    public String getGosNumber() {
        return GosNumber;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }
}
