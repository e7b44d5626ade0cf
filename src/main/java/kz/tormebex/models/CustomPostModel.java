/*
 * Request body pairing an id with a price string; TruckAdapter sends it with an empty price to
 * delete a post.
 */
package kz.tormebex.models;

public class CustomPostModel {
    String Id;
    String Price;

    public CustomPostModel(String id, String price) {
        Id = id;
        Price = price;
    }
}
