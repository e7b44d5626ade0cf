/*
 * Has the same shape as Intercity but lacks the isMyPost flag. Its constructor fills only the
 * descriptive fields, and the city names, car data, phone number, date string, Id and isDriver
 * keep their defaults until set from outside this class.
 */
package kz.tormebex.models;

public class IntercityCustom {

    String PhoneNumber,FromAddress, FromCityName, ToAddress, ToCityName,  CarMark, CarColor, DriverId, DateString, Comment,Id;
    int FromCityId, ToCityId, PeoplesCount, Price;
    boolean isDriver;

    /**
     * Parameter order is DriverId, from-city id, from-address, to-city id, to-address, count,
     * price, comment. Because PeoplesCount and Price are both ints, swapping them compiles
     * silently.
     */
    public IntercityCustom(String DriverId, int FromCityId, String FromAddress,  int ToCityId, String ToAddress, int PeoplesCount, int Price,  String Comment) {
        this.DriverId = DriverId;
        this.FromCityId = FromCityId;
        this.FromAddress = FromAddress;
        this.ToCityId = ToCityId;
        this.ToAddress = ToAddress;

        this.Price = Price;
        this.PeoplesCount = PeoplesCount;

        this.Comment = Comment;
    }

    public String getId() {
        return Id;
    }

    /**
     * getFromCity returns the same FromCityName field as getFromCityName.
     */
    public String getFromCity() {
        return FromCityName;
    }

    /**
     * getToCity returns the same ToCityName field as getToCityName.
     */
    public String getToCity() {
        return ToCityName;
    }

    public int getFromCityId() {
        return FromCityId;
    }

    public int getToCityId() {
        return ToCityId;
    }

    public String getCarColor() {return CarColor;}

    public String getCarMark() {return CarMark;}

    public boolean isDriver() {return isDriver;}

    public String getDateString() {return DateString;}

    public String getFromAddress() {
        return FromAddress;
    }

    public String getToCityName() {
        return ToCityName;
    }

    public String getFromCityName() {
        return FromCityName;
    }

    public String getToAddress() {
        return ToAddress;
    }

    public String getComment() {
        return Comment;
    }

    public String getPhoneNumber() {return PhoneNumber;}

    public int getPrice() {
        return Price;
    }

    public int getPeoplesCount() {
        return PeoplesCount;
    }
}
