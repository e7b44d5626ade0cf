/*
 * Carries a payment id, a balance, a minimum sum and an error text. All four are private, set once
 * by the constructor and read through getters.
 */
package kz.tormebex.models;

public class PaymentResponse {

    private String PaymentId,ErrorText;
    private int Balance, MinSumm;

    /**
     * Parameter order is minSumm before balance, the reverse of the field declaration order. Both
     * are ints, so passing them swapped compiles without error.
     */
    public PaymentResponse(String paymentId, int minSumm, int balance, String errorText) {
        this.PaymentId = paymentId;
        this.MinSumm = minSumm;
        this.Balance = balance;
        this.ErrorText = errorText;
    }


    public String getPaymentId() {
        return PaymentId;
    }

    public int getBalance() {
        return Balance;
    }

    public int getMinSumm() {
        return MinSumm;
    }

    public String getErrorText() {
        return ErrorText;
    }
}
