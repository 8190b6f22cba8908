/*
 * Each lookup fetches a string resource through the stored context at call time, so the text
 * follows that context's language. A code without its own case gets the generic unknown text with
 * the number appended.
 */
package com.mirivo.datecspaysdk.app;

import android.content.Context;

import com.mirivo.datecspaysdk.R;

/**
 * Texts for the pinpad's transaction error codes (tag DF06) and the host's response codes (tag
 * DF09), in the context's language.
 */
public class Translate {

    private final Context context;

    public Translate(Context context) {
        this.context = context;
    }

    /**
     * Only codes 1 and 2 have their own text. For example, getPinpadError(7) gives the
     * unknown-error text followed by " 7".
     */
    public String getPinpadError(int errorCode) {
        switch (errorCode) {
            case 1:
                return context.getString(R.string.pinpad_error_host_declined);
            case 2:
                return context.getString(R.string.pinpad_error_original_not_found);
            default:
                return context.getString(R.string.pinpad_error_unknown) + " " + errorCode;
        }
    }

    /**
     * Six host codes have their own text. Any other code, such as 0, falls to the default text
     * with the number appended.
     */
    public String getHostError(int hostCode) {
        switch (hostCode) {
            case 5:
                return context.getString(R.string.host_error_do_not_honour);
            case 12:
                return context.getString(R.string.host_error_invalid_transaction);
            case 51:
                return context.getString(R.string.host_error_insufficient_funds);
            case 54:
                return context.getString(R.string.host_error_expired_card);
            case 55:
                return context.getString(R.string.host_error_incorrect_pin);
            case 91:
                return context.getString(R.string.host_error_issuer_unavailable);
            default:
                return context.getString(R.string.host_error_unknown) + " " + hostCode;
        }
    }
}
