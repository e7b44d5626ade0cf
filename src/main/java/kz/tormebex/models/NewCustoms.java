/*
 * Groups a list of NCustom entries with a balance, an expiration text and an EnabledService flag.
 */
package kz.tormebex.models;

import java.util.ArrayList;
import java.util.List;

public class NewCustoms {

    /**
     * The flag is a Boolean wrapper, so it is null when never set, and unboxing it then throws.
     */
    Boolean EnabledService;
    int Balance;
    String Expiration;
    /**
     * Starts empty, so getCustoms returns a non-null list unless the field is replaced.
     */
    List<NCustom> Customs = new ArrayList<NCustom>();

    public Boolean getEnabledService() {
        return EnabledService;
    }

    public int getBalance() {
        return Balance;
    }

    public String getExpiration() {
        return Expiration;
    }

    public List<NCustom> getCustoms() {
        return Customs;
    }

}
