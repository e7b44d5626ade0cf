package kz.tormebex.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one page of loaded addresses with its page number, data version and error text.
 */
public class LoadAddressModel {

    int Version, Page;
    List<Address> Addresses = new ArrayList<>();

    String Error;

    public LoadAddressModel(List<Address> addresses, int page, int version, String error) {
        // Replaces the default empty list with the caller's list, which may be null.
        Addresses = addresses;
        Error = error;
        Page = page;
        Version = version;
    }

    public List<Address> getAddresses() {
        return Addresses;
    }

    public String getError() {
        return Error;
    }

    public int getPage() {
        return Page;
    }

    public int getVersion() {
        return Version;
    }
}
