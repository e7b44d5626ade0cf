/*
 * Read-only holder for a customs listing reply: deprecated and disabled flags, balance, error,
 * expiration, a blacklist of strings, a payment id, NCustom orders and Tariff entries. Its three
 * lists start empty. Deprecated and Disabled are boxed and stay null when unset, so unboxing them
 * needs a null check.
 */
package kz.tormebex.models;

import java.util.ArrayList;
import java.util.List;

public class CustomsResult {
    Boolean Deprecated;
    Boolean Disabled;
    int Balance;
    String Error;
    String Expiration;
    List<String> Blacklist = new ArrayList<>();
    String PaymentId;

    public Boolean getDeprecated() {
        return Deprecated;
    }

    public Boolean getDisabled() {
        return Disabled;
    }

    List<NCustom> Customs = new ArrayList<>();
    List<Tariff> Tariffs = new ArrayList<>();

    public int getBalance() {
        return Balance;
    }

    public String getError() {
        return Error;
    }

    public String getExpiration() {
        return Expiration;
    }

    public List<NCustom> getCustoms() {
        return Customs;
    }

    public List<Tariff> getTariffs() {
        return Tariffs;
    }

    public List<String> getBlacklist() {
        return Blacklist;
    }

    public String getPaymentId() {
        return PaymentId;
    }
}
