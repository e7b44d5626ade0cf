package kz.tormebex.models;

public class CustomPostData {
    String Id;
    String CityId;
    String PaymentId;
    String Price;

    /**
     * userId is stored as Id and points as PaymentId.
     */
    public CustomPostData(String userId, String cityId, String points, String price) {
        Id = userId;
        CityId = cityId;
        PaymentId = points;
        Price = price;
    }
}
