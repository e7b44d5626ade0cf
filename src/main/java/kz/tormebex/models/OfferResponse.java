/*
 * Carries an offer id, an int limit and an error text. All three are private, set only by the
 * constructor and read through getters.
 */
package kz.tormebex.models;

public class OfferResponse {

    private int  Limit;
    private String OfferId,Error;

    public OfferResponse(String offerId, int limit, String error){
        this.OfferId = offerId;
        this.Limit = limit;
        this.Error = error;
    }

    public String getOfferId() {
        return OfferId;
    }

    public int getLimit() {
        return Limit;
    }

    public String getError() {
        return Error;
    }
}
