/*
 * Has the same shape as IntercityCustom but keeps only a from-city id, with the destination given
 * as a ToAddress string. The constructor fills the descriptive fields, while city name, car data,
 * phone number, date, Id and isDriver keep their defaults.
 */
package kz.tormebex.models;

public class TruckCustom {

    String PhoneNumber,FromAddress, FromCityName, ToAddress, CarMark, CarColor, DriverId, DateString, Comment,Id;
    int FromCityId, Price;
    boolean isDriver;

    /**
     * Takes a single city id. PhoneNumber, FromCityName, CarMark, CarColor, DateString, Id and
     * isDriver are not set here.
     */
    public TruckCustom(String DriverId, int FromCityId, String FromAddress,  String ToAddress, int Price,  String Comment) {
        this.DriverId = DriverId;
        this.FromCityId = FromCityId;
        this.FromAddress = FromAddress;

        this.ToAddress = ToAddress;

        this.Price = Price;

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


    public int getFromCityId() {
        return FromCityId;
    }


    public String getCarColor() {return CarColor;}

    public String getCarMark() {return CarMark;}

    public boolean isDriver() {return isDriver;}

    public String getDateString() {return DateString;}

    public String getFromAddress() {
        return FromAddress;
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

}
