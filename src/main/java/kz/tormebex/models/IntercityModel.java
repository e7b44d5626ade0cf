/*
 * Carries one page of Intercity entries together with a page number, an error text and a push
 * flag.
 */
package kz.tormebex.models;

import java.util.ArrayList;
import java.util.List;

public class IntercityModel {

    int Page;
    /**
     * Starts as an empty list, so getCustoms returns a non-null list unless the field is replaced
     * from outside this class.
     */
    List<Intercity> Customs = new ArrayList<Intercity>();
    String Error;
    boolean PushStatus;

    public int getPage() {
        return Page;
    }

    public List<Intercity> getCustoms() {
        return Customs;
    }

    public boolean getPushStatus() {
        return PushStatus;
    }

    public String getError() {
        return Error;
    }
}
