/*
 * Wraps a structured address and a display name; getAddress delegates to the nested AddressInfo,
 * and display_name is never read here.
 */
package kz.tormebex.models;

public class AddressModel {
    private AddressInfo address;
    private String display_name;

    public AddressModel(String name) {
        display_name = name;
    }

    public String getAddress() {
        return address.getAddress();
    }
}
