/*
 * Holds one intercity entry: the cities by id and name, addresses, car details, a phone number, a
 * date string, a passenger count, a price, a comment and two flags. The constructor fills only the
 * fields needed to describe a new entry, while the remaining fields are left for something outside
 * this class to supply.
 */
package kz.tormebex.models;

public class Intercity {



    String PhoneNumber,FromAddress, FromCityName, ToAddress, ToCityName,  CarMark, CarColor, DriverId, DateString, Comment,Id;
    int FromCityId, ToCityId, PeoplesCount, Price;
    boolean isDriver, isMyPost;


    /**
     * Sets DriverId, both city ids, both addresses, PeoplesCount, Price and Comment. Id,
     * PhoneNumber, both city names, CarMark, CarColor and DateString stay null, and isDriver and
     * isMyPost stay false.
     */
    public Intercity(String DriverId, int FromCityId, String FromAddress,  int ToCityId, String ToAddress, int PeoplesCount, int Price,  String Comment) {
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
     * getFromCity and getFromCityName both return FromCityName, so either accessor reads the same
     * value.
     */
    public String getFromCity() {
        return FromCityName;
    }

    /**
     * getToCity and getToCityName both return ToCityName.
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

    /**
     * The method and the field share the name isDriver; Java resolves them separately, so this
     * returns the boolean field.
     */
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

    public boolean isMyPost() {
        return isMyPost;
    }
}
