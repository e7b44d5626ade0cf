/*
 * Holds a reply with a custom's id, a balance, a balance-changed flag and an error text. The
 * constructor never sets BalanceChanged, so an instance built with it reports false.
 */
package kz.tormebex.models;

public class AcceptedResponse {
    String CustomId;
    boolean BalanceChanged;
    int Balance;
    String Error;

    public AcceptedResponse(String customId, int value, String error) {
        CustomId = customId;
        Balance = value;
        Error = error;
    }

    public String getCustomId() {
        return CustomId;
    }

    public boolean isBalanceChanged() {
        return BalanceChanged;
    }

    public int getBalance() {
        return Balance;
    }

    public String getError() {
        return Error;
    }
}
