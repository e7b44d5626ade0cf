/*
 * Pairs a default price with a minimum price, both as whole numbers.
 */
package kz.tormebex.models;

public class PriceValue {
    int DefaultPrice, MinPrice;

    public PriceValue(int defaultPrice, int minPrice){
        DefaultPrice = defaultPrice;
        MinPrice = minPrice;
    }

    public int getDefaultPrice() {
        return DefaultPrice;
    }

    public int getMinPrice() {
        return MinPrice;
    }
}
