/*
 * Holds a refund request's amount, currency and transaction id, filled in by the nested Builder.
 * build() returns the single instance the builder created, so setters called afterwards still
 * change that refund.
 */
package com.fenlalio.glasssdk;

/**
 * A refund request. Built with builder(); the amount is in major units.
 */
public class MyPOSRefund {

    private double refundAmount;
    private Currency currency;
    private String foreignTransactionId;

    private MyPOSRefund() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public double getRefundAmount() {
        return refundAmount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getForeignTransactionId() {
        return foreignTransactionId;
    }

    public static class Builder {

        /**
         * Fields left unset keep their defaults: refundAmount 0.0, currency and
         * foreignTransactionId null.
         */
        private final MyPOSRefund refund = new MyPOSRefund();

        public Builder refundAmount(double refundAmount) {
            refund.refundAmount = refundAmount;
            return this;
        }

        public Builder currency(Currency currency) {
            refund.currency = currency;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            refund.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public MyPOSRefund build() {
            return refund;
        }
    }
}
