package kz.tormebex.models;

public class CustomPostData {
    String Id;
    String CityId;
    String PaymentId;
    String Price;

    /**
     * customId is stored as Id and paymentId as PaymentId.
     */
    public CustomPostData(String customId, String cityId, String paymentId, String price) {
        Id = customId;
        CityId = cityId;
        PaymentId = paymentId;
        Price = price;
    }
}
