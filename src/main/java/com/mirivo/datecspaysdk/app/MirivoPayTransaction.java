/*
 * Collects the parameters of one payment-terminal request as typed entries in a Bundle and hands
 * them to MirivoPayService. Builder setters write each value under its "transaction_*" key,
 * build() checks the keys that the chosen type requires, and the getters read the same keys back,
 * returning null when a key is absent. Amounts are whole minor units such as cents: the double
 * setters multiply by 100 and the *String getters divide by 100. startService copies the Bundle
 * into an Intent along with the caller's ResultReceiver, and stopService reuses that stored
 * Intent, so it must be called after startService.
 */
package com.mirivo.datecspaysdk.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Wraps one request to MirivoPayService as a Bundle of "transaction_*" extras. Instances come only
 * from Builder, whose build() checks the fields each type requires.
 */
public class MirivoPayTransaction {

    /**
     * These values are stored under "transaction_type". build() accepts exactly these seventeen
     * codes and throws for any other, so a new type also needs a branch there.
     */
    public static final int TRANSACTION_TYPE_PURCHASE = 1;
    public static final int TRANSACTION_TYPE_PURCHASE_CASHBACK = 2;
    public static final int TRANSACTION_TYPE_PURCHASE_REFERENCE = 3;
    public static final int TRANSACTION_TYPE_CASH_ADVANCE = 4;
    public static final int TRANSACTION_TYPE_AUTHORIZATION = 5;
    public static final int TRANSACTION_TYPE_PURCHASE_CODE = 6;
    public static final int TRANSACTION_TYPE_VOID_PURCHASE = 7;
    public static final int TRANSACTION_TYPE_VOID_CASH_ADVANCE = 8;
    public static final int TRANSACTION_TYPE_VOID_AUTHORIZATION = 9;
    public static final int TRANSACTION_TYPE_END_DAY = 10;
    public static final int TRANSACTION_TYPE_TEST_CONNECTION = 14;
    public static final int TRANSACTION_TYPE_TMS_UPDATE = 15;

    public static final int TRANSACTION_TYPE_REPORT = 192;
    public static final int TRANSACTION_TYPE_SET_DATE = 193;
    public static final int TRANSACTION_TYPE_SERVICE = 194;
    public static final int TRANSACTION_TYPE_DEVICE_INFORMATION = 195;
    public static final int TRANSACTION_TYPE_SEARCH_RECEIPT = 196;

    public static final int TRANSACTION_RESULT_APPROVED = 0;
    public static final int TRANSACTION_RESULT_DECLINED = 1;
    public static final int TRANSACTION_RESULT_ERROR = 2;

    /**
     * Set by startService and read by stopService; it is null until the first startService call.
     */
    private Intent intent;
    /**
     * The only store for every field: builder setters write into it and getters read from it, so
     * key names must match on both sides.
     */
    private Bundle mBundle = new Bundle();

    private MirivoPayTransaction() {
    }

    /**
     * Starts a new Bundle that holds only the type; other fields come from setters before build().
     */
    public static Builder builder(int transactionType) {
        return new Builder(transactionType);
    }

    /**
     * Wraps an existing Bundle so its keys are read as they are, without re-entering each field.
     */
    public static Builder builder(Bundle bundle) {
        return new Builder(bundle);
    }

    /**
     * Returns null rather than 0 when the key is missing, which keeps an unset field apart from a
     * zero value; the other Integer getters follow the same rule.
     */
    public Integer getTransactionType() {
        if (mBundle.containsKey("transaction_type"))
            return mBundle.getInt("transaction_type");
        return null;
    }

    public Integer getReceiptToSearch() {
        if (mBundle.containsKey("transaction_rec_to_search"))
            return mBundle.getInt("transaction_rec_to_search");
        return null;
    }

    public Integer getAmount() {
        if (mBundle.containsKey("transaction_amount"))
            return mBundle.getInt("transaction_amount");
        return null;
    }

    public String getAmountString() {

        Integer amout = getAmount();
        if (amout != null) {

            // Turns cents into a decimal string, so 1234 becomes "12.34"; Locale.US forces a dot
            // separator whatever the device locale.
            return String.format(Locale.US, "%.2f", (double) amout / 100);
        }

        return null;
    }

    public Integer getAmountOther() {
        if (mBundle.containsKey("transaction_amount_other"))
            return mBundle.getInt("transaction_amount_other");
        return null;
    }

    public String getAmountOtherString() {

        Integer amout = getAmountOther();
        if (amout != null) {

            // Uses the same cents formatting as getAmountString, applied to the cashback amount.
            return String.format(Locale.US, "%.2f", (double) amout / 100);
        }

        return null;
    }

    public String getReferenceCode() {
        return mBundle.getString("transaction_reference_code");
    }

    public Integer getService() {
        if (mBundle.containsKey("transaction_service"))
            return mBundle.getInt("transaction_service");
        return null;
    }

    public String getServiceString() {
        Integer service = getService();
        if (service != null) {

            // The service value is formatted as hundredths, like the amounts: 500 gives "5.00".
            return String.format(Locale.US, "%.2f", (double) service / 100);
        }
        return null;
    }

    public String getRRN() {
        return mBundle.getString("transaction_reference_number");
    }

    public String getAuthorizationCode() {
        return mBundle.getString("transaction_authorization_code");
    }

    public byte[] getTags() {
        return mBundle.getByteArray("transaction_tags");
    }

    /**
     * Returns the live Bundle rather than a copy, so changes made through it skip the checks in
     * build().
     */
    public Bundle getBundle() {
        return mBundle;
    }

    public Calendar getDate() {

        if (mBundle.containsKey("transaction_date")) {

            String dateString = mBundle.getString("transaction_date");

            // This pattern must match the one in Builder.setDate, which writes this string; both
            // formatters use the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Calendar newDate = Calendar.getInstance();

            try {
                newDate.setTime(simpleDateFormat.parse(dateString));
                return newDate;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void startService(Context context, ResultReceiver resultReceiver) {
        // Kept in the field so that stopService targets the same component.
        intent = new Intent(context, MirivoPayService.class);
        // Every bundle entry becomes an Intent extra, so the service sees the same keys.
        intent.putExtras(mBundle);
        // The receiver travels as an extra named "receiver" next to the transaction keys.
        intent.putExtra("receiver", resultReceiver);
        context.startService(intent);
    }

    public void stopService(Context context) {
        context.stopService(intent);
    }

    /**
     * The only way to get an instance: setters fill the transaction's Bundle and return this for
     * chaining, then build() validates and returns the same object, so setter calls made after
     * build() still change it.
     */
    public final static class Builder {

        MirivoPayTransaction transaction;

        public Builder(int transactionType) {
            transaction = new MirivoPayTransaction();
            transaction.mBundle.putInt("transaction_type", transactionType);
        }

        public Builder(Bundle bundle) {
            transaction = new MirivoPayTransaction();
            // The given Bundle is used directly, so setters write into the caller's object.
            transaction.mBundle = bundle;
        }

        public MirivoPayTransaction build() {

            // getTransactionType() is unboxed here, so a Bundle without "transaction_type" ends in
            // a NullPointerException before any check runs.
            int type = transaction.getTransactionType();

            // Types that move money need an amount above zero; a stored value of 0 or less fails
            // in the same way as a missing one.
            if (type == TRANSACTION_TYPE_PURCHASE) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }
            } else if (type == TRANSACTION_TYPE_PURCHASE_REFERENCE) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }

                Integer service = transaction.getService();
                if (service == null || service <= 0) {
                    throw new IllegalArgumentException("Invalid service");
                }
            } else if (type == TRANSACTION_TYPE_PURCHASE_CASHBACK) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }

                Integer amountOther = transaction.getAmountOther();
                if (amountOther == null || amountOther <= 0) {
                    throw new IllegalArgumentException("Invalid cashback amount");
                }
            } else if (type == TRANSACTION_TYPE_CASH_ADVANCE) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }
            } else if (type == TRANSACTION_TYPE_AUTHORIZATION) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }
            } else if (type == TRANSACTION_TYPE_PURCHASE_CODE) {

                // Purchase-with-code and the three void types also need a non-empty reference
                // number and authorization code. These are checked after the amount, so a request
                // missing all three reports the amount error first.
                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }

                String rrn = transaction.getRRN();
                if (rrn == null || rrn.equals("")) {
                    throw new IllegalArgumentException("Reference number is mandatory");
                }

                String acode = transaction.getAuthorizationCode();
                if (acode == null || acode.equals("")) {
                    throw new IllegalArgumentException("Authorization identifier is mandatory");
                }
            } else if (type == TRANSACTION_TYPE_VOID_PURCHASE) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }

                String rrn = transaction.getRRN();
                if (rrn == null || rrn.equals("")) {
                    throw new IllegalArgumentException("Reference number is mandatory");
                }

                String acode = transaction.getAuthorizationCode();
                if (acode == null || acode.equals("")) {
                    throw new IllegalArgumentException("Authorization identifier is mandatory");
                }
            } else if (type == TRANSACTION_TYPE_VOID_CASH_ADVANCE) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }

                String rrn = transaction.getRRN();
                if (rrn == null || rrn.equals("")) {
                    throw new IllegalArgumentException("Reference number is mandatory");
                }

                String acode = transaction.getAuthorizationCode();
                if (acode == null || acode.equals("")) {
                    throw new IllegalArgumentException("Authorization identifier is mandatory");
                }
            } else if (type == TRANSACTION_TYPE_VOID_AUTHORIZATION) {

                Integer amount = transaction.getAmount();
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("Invalid amount");
                }

                String rrn = transaction.getRRN();
                if (rrn == null || rrn.equals("")) {
                    throw new IllegalArgumentException("Reference number is mandatory");
                }

                String acode = transaction.getAuthorizationCode();
                if (acode == null || acode.equals("")) {
                    throw new IllegalArgumentException("Authorization identifier is mandatory");
                }
            } else if (type == TRANSACTION_TYPE_SET_DATE) {

                // getDate() returns null both when the key is absent and when its string does not
                // parse.
                Calendar date = transaction.getDate();
                if (date == null) {
                    throw new IllegalArgumentException("Transaction date is mandatory");
                }
            } else if (type == TRANSACTION_TYPE_END_DAY) {

            } else if (type == TRANSACTION_TYPE_SERVICE) {

            } else if (type == TRANSACTION_TYPE_TEST_CONNECTION) {

            } else if (type == TRANSACTION_TYPE_REPORT) {

            } else if (type == TRANSACTION_TYPE_TMS_UPDATE) {

            } else if (type == TRANSACTION_TYPE_DEVICE_INFORMATION) {

            } else if (type == TRANSACTION_TYPE_SEARCH_RECEIPT) {

            } else {
                // Any code not listed above, such as 11, is rejected; the types with empty
                // branches need no field beyond the type.
                throw new IllegalArgumentException("Invalid transaction type");
            }

            return transaction;
        }

        public Builder setReceiptToSearch(int mReceiptToSearch) {
            // Read back by getReceiptToSearch; build() does not require it, even for
            // TRANSACTION_TYPE_SEARCH_RECEIPT.
            transaction.mBundle.putInt("transaction_rec_to_search", mReceiptToSearch);
            return this;
        }

        public Builder setAmount(int mAmount) {
            transaction.mBundle.putInt("transaction_amount", mAmount);
            return this;
        }

        /**
         * The long is narrowed by a plain cast, so a value beyond int range keeps only its low 32
         * bits.
         */
        public Builder setAmount(long mAmount) {
            return setAmount((int) mAmount);
        }

        public Builder setAmount(double mAmount) {
            // Converts currency units to cents, so 12.34 becomes 1234; Math.round absorbs the
            // small error of binary doubles so the product lands on the nearest cent.
            return setAmount((int) Math.round(mAmount * 100));
        }


        public Builder setAmountOther(int mAmountOther) {
            transaction.mBundle.putInt("transaction_amount_other", mAmountOther);
            return this;
        }

        public Builder setAmountOther(long mAmountOther) {
            return setAmountOther((int) mAmountOther);
        }

        public Builder setAmountOther(double mAmountOther) {
            // Uses the same scaling as setAmount(double): 2.5 becomes 250.
            return setAmountOther((int) Math.round(mAmountOther * 100));
        }

        public Builder setService(int mService) {
            transaction.mBundle.putInt("transaction_service", mService);
            return this;
        }

        public Builder setService(long mService) {
            return setService((int) mService);
        }

        public Builder setService(double mService) {
            return setService((int) Math.round(mService * 100));
        }

        /**
         * Stored under "transaction_reference_code", which build() never checks; the reference
         * number that build() does check is set with setReferenceNumber.
         */
        public Builder setReference(String mReference) {
            transaction.mBundle.putString("transaction_reference_code", mReference);
            return this;
        }

        public Builder setReferenceNumber(String mReferenceNumber) {
            transaction.mBundle.putString("transaction_reference_number", mReferenceNumber);
            return this;
        }

        public Builder setAuthorizationCode(String mAuthorizationCode) {
            transaction.mBundle.putString("transaction_authorization_code", mAuthorizationCode);
            return this;
        }

        /**
         * The byte array is stored as given, and no transaction type requires it.
         */
        public Builder setTags(byte[] mTags) {
            transaction.mBundle.putByteArray("transaction_tags", mTags);
            return this;
        }

        public Builder setDate(Calendar date) {

            // Must use the same pattern as getDate, which parses this text back; seconds are kept,
            // but milliseconds and time zone are dropped.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            String dateString = simpleDateFormat.format(date.getTime());

            transaction.mBundle.putString("transaction_date", dateString);
            return this;
        }
    }
}
