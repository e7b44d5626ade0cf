/*
 * Describes an order: ids, the customer's name and phone, from and to points, the driver, status
 * flags, the city, price, passenger count and rating. The constructor sets only the id, points,
 * city, price and quantity; the other fields stay null, false or zero unless filled elsewhere.
 */
package kz.tormebex.models;

public class Custom {
    String Id;
    String UserId;
    String UserName;
    String PhoneNumber;

    String FromPoint;
    String ToPoint;

    String DriverId;
    boolean Arrived;
    boolean Canceled;
    boolean CanceledByDriver;
    String CityId;
    int Price;
    int PassengersQuantity;
    int Rating;

    public Custom(String id, String point_from, String point_to, String city, int price, int quantity) {
        Id = id;
        FromPoint = point_from;
        ToPoint = point_to;
        CityId = city;
        Price = price;
        PassengersQuantity = quantity;
    }

    public String getId() {
        return Id;
    }

    public String getUserId() { return UserId; }

    public String getUserName() {
        return UserName;
    }

    public String getPhoneNumber() { return PhoneNumber; }

    /**
     * Removes every plus sign for WhatsApp, e.g. "+123" gives "123", the same rule as
     * TruckAdapter.getWhatsAppNumber.
     */
    public String getWaNumber() {
        return PhoneNumber.replace("+", "").toString();
    }

    public String getFromPoint() { return FromPoint; }

    public String getToPoint() { return ToPoint; }

    public String getDriverId() { return DriverId; }

    /**
     * Boxes the primitive flag, so the result is never null.
     */
    public Boolean getArrived() {
        return Arrived;
    }

    public Boolean getCanceledByDriver() {
        return CanceledByDriver;
    }

    public int getPrice() { return Price; }

    public int getQuantity() { return PassengersQuantity; }
}
