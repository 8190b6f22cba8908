/*
 * Holds the fields of one void request, written by the nested Builder and read through the
 * getters. build() returns the one instance the builder created, so later setter calls change it
 * too.
 */
package com.fenlalio.glasssdk;

/**
 * A void request: either the last transaction, or the one named by STAN, authorization code and
 * date-time. Built with builder().
 */
public class MyPOSVoid {

    /**
     * False by default. The builder does not check this flag against STAN, authCode and dateTime,
     * so both kinds of request can be filled in at once.
     */
    private boolean voidLastTransactionFlag;
    /**
     * 0 until STAN() is called; authCode and dateTime stay null until set.
     */
    private int STAN;
    private String authCode;
    private String dateTime;

    private MyPOSVoid() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean getVoidLastTransactionFlag() {
        return voidLastTransactionFlag;
    }

    public int getSTAN() {
        return STAN;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getDateTime() {
        return dateTime;
    }

    public static class Builder {

        private final MyPOSVoid myPOSVoid = new MyPOSVoid();

        public Builder voidLastTransactionFlag(boolean voidLast) {
            myPOSVoid.voidLastTransactionFlag = voidLast;
            return this;
        }

        public Builder STAN(int STAN) {
            myPOSVoid.STAN = STAN;
            return this;
        }

        public Builder authCode(String authCode) {
            myPOSVoid.authCode = authCode;
            return this;
        }

        public Builder dateTime(String dateTime) {
            myPOSVoid.dateTime = dateTime;
            return this;
        }

        public MyPOSVoid build() {
            return myPOSVoid;
        }
    }
}
