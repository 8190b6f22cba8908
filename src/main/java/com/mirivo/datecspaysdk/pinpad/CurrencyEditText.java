/*
 * Reformats what the user types into a currency amount without its symbol, treating the typed
 * digits as minor units. Each constructor installs a TextWatcher that rebuilds the text on every
 * change. The last formatted result is kept in current, so the watcher recognises its own setText
 * and skips it.
 */
package com.mirivo.datecspaysdk.pinpad;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import java.text.NumberFormat;

public class CurrencyEditText extends TextInputEditText {

    private String current = "";
    /**
     * Points to this view so that init() can reach it inside the anonymous watcher.
     */
    private CurrencyEditText editText;

    public CurrencyEditText(Context context) {
        super(context);
        editText = this;
        init();
    }

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = this;
        init();
    }

    public CurrencyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        editText = this;
        init();
    }

    public void init() {

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Text equal to current is the watcher's own output, so it is left as it is.
                if (!charSequence.toString().equals(current)) {
                    // Detached while editing so that setText below does not re-enter this method.
                    editText.removeTextChangedListener(this);

                    // Separators of any locale are stripped so that only the digit count remains.
                    // For example, "12.34" followed by a typed 5 becomes "12345", which is 123.45.
                    String cleanString = charSequence.toString().replaceAll("[^0-9]", "");

                    // With no digits left, for instance after everything is deleted, the text is
                    // not reformatted.
                    if(cleanString.length() == 0){
                        editText.addTextChangedListener(this);
                        return;
                    }

                    double parsed;
                    try {
                        String symbol = NumberFormat.getCurrencyInstance().getCurrency().getSymbol();
                        String space = "\u00a0";
                        parsed = Double.parseDouble(cleanString);
                        // The digits are minor units of the locale's currency: 2 decimals for EUR,
                        // none for JPY, 3 for KWD.
                        int decimals = NumberFormat.getCurrencyInstance().getMaximumFractionDigits();
                        String formated = NumberFormat.getCurrencyInstance().format(parsed / Math.pow(10, decimals));
                        // The locale's currency symbol and no-break spaces are removed, so a
                        // German locale shows "1.234,56" instead of "1.234,56 €".
                        formated = formated.replace(symbol, "");
                        current = formated.replace(space, "");

                        editText.setText(current);
                        // The cursor goes to the end, where the next typed digit is appended.
                        editText.setSelection(current.length());

                    } catch (NumberFormatException e) {
                    }

                    // Reattached on both paths that passed the check above, including the early
                    // return.
                    editText.addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }
}
