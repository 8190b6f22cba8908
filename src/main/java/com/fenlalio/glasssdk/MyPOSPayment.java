/*
 * Holds the fields of one payment request, which only the nested Builder can write and the getters
 * read back. The Builder makes one private instance up front, and each setter writes one field on
 * it and returns the builder so that calls can be chained. build() hands out that same instance,
 * so setter calls made after build() still change the payment already returned.
 */
package com.fenlalio.glasssdk;

/**
 * A payment request. Built with builder(); the amounts are in major units, e.g. 9.99.
 */
public class MyPOSPayment {

    private double productAmount;
    /**
     * No builder method sets this, tippingModeEnabled or operatorCode, so they keep the Java
     * defaults 0.0, false and null.
     */
    private double tipAmount;
    private boolean tippingModeEnabled;
    private Currency currency;
    private String foreignTransactionId;
    private String operatorCode;
    private String referenceNumber;
    /**
     * Written only by reference(), together with referenceNumber; it is 0 until then.
     */
    private int referenceType;
    private boolean mastercardSonicBranding;
    private boolean visaSensoryBranding;

    private MyPOSPayment() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public double getProductAmount() {
        return productAmount;
    }

    public double getTipAmount() {
        return tipAmount;
    }

    public boolean isTippingModeEnabled() {
        return tippingModeEnabled;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getForeignTransactionId() {
        return foreignTransactionId;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public int getReferenceType() {
        return referenceType;
    }

    public boolean mastercardSonicBranding() {
        return mastercardSonicBranding;
    }

    public boolean visaSensoryBranding() {
        return visaSensoryBranding;
    }

    public static class Builder {

        /**
         * Created with the builder, so every build() call on one builder returns this same object
         * rather than a new payment.
         */
        private final MyPOSPayment payment = new MyPOSPayment();

        public Builder productAmount(double productAmount) {
            payment.productAmount = productAmount;
            return this;
        }

        public Builder currency(Currency currency) {
            payment.currency = currency;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            payment.foreignTransactionId = foreignTransactionId;
            return this;
        }

        /**
         * The reference shown on the receipt and its type.
         */
        public Builder reference(String referenceNumber, int referenceType) {
            payment.referenceNumber = referenceNumber;
            payment.referenceType = referenceType;
            return this;
        }

        public Builder mastercardSonicBranding(boolean enabled) {
            payment.mastercardSonicBranding = enabled;
            return this;
        }

        public Builder visaSensoryBranding(boolean enabled) {
            payment.visaSensoryBranding = enabled;
            return this;
        }

        public MyPOSPayment build() {
            return payment;
        }
    }
}
