/*
 * Holds a record with route streets, a door number, a price, a comment, car and person details,
 * closing data and Kz/Ru/En dates, all exposed through getters only. No constructor or setter is
 * declared, so every field stays at its default until something outside this class writes it.
 */
package kz.tormebex.models;

public class HistoryModel {

    /**
     * Rejected, DoorNumber and Price use wrapper types, so they are null when never set. A caller
     * that unboxes getRejected, getDoorNumber or getPrice into a primitive will then get a
     * NullPointerException.
     */
    Boolean Rejected;
    Integer DoorNumber;
    /**
     * Every text field here defaults to null, including ClosedBy and ClosedDate.
     */
    String TypeCustom,GosNumber,Mark,Color,PhoneNumber,ToCityName,FromStreet,ToStreet,Comment,DriverName,UserName,ClosedBy,ClosedDate,DateKz,DateRu,DateEn;
    Integer Price;

    public String getTypeCustom() {
        return TypeCustom;
    }

    public String getToCityName() {
        return ToCityName;
    }

    public Integer getDoorNumber() {
        return DoorNumber;
    }

    public String getFromStreet() {
        return FromStreet;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public Integer getPrice() {
        return Price;
    }

    public String getDateKz() {
        return DateKz;
    }

    public String getDateRu() {
        return DateRu;
    }

    public String getDateEn() {
        return DateEn;
    }

    public String getComment() {
        return Comment;
    }

    public String getMark() {return Mark;}

    public String getColor() {return Color;}

    public String getGosNumber() {return GosNumber;}

    public String getDriverName() {
        return DriverName;
    }

    public String getToStreet() {
        return ToStreet;
    }

    public Boolean getRejected() {
        return Rejected;
    }

    public String getClosedBy() {
        return ClosedBy;
    }

    public String getClosedDate() {
        return ClosedDate;
    }

    public String getUserName() {
        return UserName;
    }
}
