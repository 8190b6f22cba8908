/*
 * Shows a form whose visible fields depend on the transaction type, checks the typed values when
 * the keyboard's action key is pressed, and starts the matching MirivoPayTransaction. onCreateView
 * restores the type, fills the fields and hides the layouts that type does not use, and
 * onViewCreated then attaches one editor-action listener to each field. The listeners call the
 * isNotValid checks, which parse the text into the current fields as they go, and then call a
 * start method either directly or through processTransaction, which picks one by type. Each start
 * method builds from the current fields, so the checks must run before the start they feed.
 */
package com.mirivo.datecspaysdk.pinpad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mirivo.datecspaysdk.R;
import com.mirivo.datecspaysdk.app.MirivoPayTags;
import com.mirivo.datecspaysdk.app.MirivoPayTransaction;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormatSymbols;

/**
 * Collects the inputs for one transaction type, then builds and starts a MirivoPayTransaction.
 * Amounts are held as integers in hundredths (1250 stands for 12.50).
 */
public class InputFragment extends Fragment implements MirivoPayTags {

    /**
     * A shorter reference number is rejected; longer input is not checked here.
     */
    private final static int MIN_RRN_DIGITS = 12;
    /**
     * The minimum length of the authorization code. Only the length is checked, not the
     * characters.
     */
    private final static int MIN_AC_DIGITS = 6;
    /**
     * One of the DTAG_ constants from MirivoPayTags. It picks the hidden layouts and the hint in
     * onCreateView and the start method in each listener, and it is the only value written to the
     * saved state.
     */
    private int transactionType;
    /**
     * Second amount field. Its hint becomes cashback or service fee for those two types, and its
     * layout is hidden for the other listed types.
     */
    private CurrencyEditText edAmOther;
    private CurrencyEditText edAm;
    /**
     * Amount in hundredths. The constructor sets it, and it is 0 after the no-argument
     * constructor. Each time isNotValidAm parses the field it overwrites this value, even when the
     * result is then rejected.
     */
    private int currentAm;
    /**
     * Second amount in hundredths, filled the same way by isNotValidAmOth. The start methods send
     * it through setAmountOther for cashback and through setService for a reference purchase.
     */
    private int currentAmOther;
    private TextInputEditText edAC;
    private TextInputEditText edRRN;
    /**
     * Application context, set in onCreateView. It is used for resource strings and to start the
     * transaction service, while the result receiver gets the fragment's own context.
     */
    private Context ctx;
    /**
     * Authorization code and reference number as typed text. The constructor sets them, and
     * isNotValidAC and isNotValidRRN refresh them, storing the text before they check its length.
     */
    private String currentAC;
    private String currentRRN;
    private TextView tvHint;

    /**
     * Used when the activity is recreated: the type comes back from the saved state, and the
     * fields restore their own text.
     */
    public InputFragment() {
    }

    /**
     * Values that onCreateView writes into the fields. The amounts are in hundredths.
     */
    public InputFragment(int mAmount, int mAmountOther, String extraAC, String extraRRN, int transactionType) {
        this.currentAm = mAmount;
        this.currentAmOther = mAmountOther;
        this.currentAC = extraAC;
        this.currentRRN = extraRRN;
        this.transactionType = transactionType;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the getInt call in onCreateView. After the no-argument constructor,
        // that call is the only source of the type.
        outState.putInt("transactionType", transactionType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getInt gives 0 when the key is missing from the bundle.
            transactionType = savedInstanceState.getInt("transactionType");
        }
        final View v = inflater.inflate(R.layout.input_fragment, container, false);

        tvHint = v.findViewById(R.id.tv_transact_descr);
        TextInputLayout layAM = v.findViewById(R.id.lay_am);
        TextInputLayout layAC = v.findViewById(R.id.lay_ac);
        TextInputLayout layRRN = v.findViewById(R.id.lay_rrn);
        edAm = v.findViewById(R.id.ed_am);
        edAmOther = v.findViewById(R.id.ed_am_other);
        edAC = v.findViewById(R.id.edAC);
        edRRN = v.findViewById(R.id.edRRN);
        final TextInputLayout laOther = v.findViewById(R.id.lay_am_other);
        ctx = this.getActivity().getApplicationContext();
        // The integer is written as plain text, so 1250 becomes "1250". Any display formatting is
        // left to CurrencyEditText.
        edAm.setText(String.valueOf(currentAm));
        edAmOther.setText(String.valueOf(currentAmOther));
        edAC.setText(currentAC);
        edRRN.setText(currentRRN);
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Toggles the soft keyboard with SHOW_FORCED so the form opens ready for typing.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        // Each case hides the layouts its type does not use and focuses its first field. A type
        // with no case keeps every layout visible and the hint text from the layout.
        switch (transactionType) {
            // Authorization, purchase and cash advance show only the amount and start from its
            // Done action.
            case DTAG_AUTHORIZATION:
                laOther.setVisibility(View.GONE);
                layAC.setVisibility(View.GONE);
                layRRN.setVisibility(View.GONE);
                tvHint.setText(ctx.getString(R.string.DESCR_AUTHORIZATION));
                edAm.requestFocus();
                break;

            case DTAG_PURCAHSE:
                laOther.setVisibility(View.GONE);
                layAC.setVisibility(View.GONE);
                layRRN.setVisibility(View.GONE);
                tvHint.setText(ctx.getString(R.string.DESCR_PURCAHSE));
                edAm.requestFocus();
                break;

            // A code purchase keeps amount, code and reference visible. It starts from the
            // reference field's Done action through processTransaction.
            case DTAG_PURCHASE_CODE:
                laOther.setVisibility(View.GONE);
                tvHint.setText(ctx.getString(R.string.DESCR_PURCHASE_CODE));
                edAm.requestFocus();
                break;

            // Cashback keeps the relabelled second amount and starts from that field's Done
            // action. This case leaves the hint text as the layout sets it.
            case DTAG_PURCHASE_CASHBACK:
                layAC.setVisibility(View.GONE);
                layRRN.setVisibility(View.GONE);
                laOther.setHint(ctx.getString(R.string.amount_cashback));
                edAm.requestFocus();
                break;

            case DTAG_CASH_ADVANCE:
                laOther.setVisibility(View.GONE);
                layAC.setVisibility(View.GONE);
                layRRN.setVisibility(View.GONE);
                tvHint.setText(ctx.getString(R.string.DESCR_CASH_ADVANCE));
                edAm.requestFocus();
                break;

            // Voids keep amount, code and reference and start from the reference field's Done
            // action through processTransaction.
            case DTAG_VOID_AUTHORIZATION:
            case DTAG_VOID_CASH_ADVANCE:
                laOther.setVisibility(View.GONE);
                edAm.requestFocus();
                break;

            case DTAG_VOID_PURCHASE:
                laOther.setVisibility(View.GONE);
                layAM.setHint(ctx.getString(R.string.amount_purchase));
                edAm.requestFocus();
                break;

            case DTAG_PURCHASE_REFERENCE:
                layAC.setVisibility(View.GONE);
                layRRN.setVisibility(View.GONE);
                edAm.requestFocus();
                laOther.setHint(ctx.getString(R.string.service_fee));
                break;

            // Receipt search shows only the reference field, relabelled for a receipt number,
            // which startTransactionSEARCH_RECEIPT parses as an int.
            case DTAG_SEARCH_RECEIPT:
                layAM.setVisibility(View.GONE);
                laOther.setVisibility(View.GONE);
                layAC.setVisibility(View.GONE);
                layRRN.setHint(ctx.getString(R.string.search_rec_by_num));
                edRRN.requestFocus();
                break;
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every action on the amount field parses the amount first. A rejected value returns true,
        // which consumes the action so focus stays on the field for correction.
        edAm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (isNotValidAm()) return true;

                switch (actionId) {
                    // Next is left to the system (return false), so focus moves on to the next
                    // field.
                    case EditorInfo.IME_ACTION_NEXT:
                        break;

                    case EditorInfo.IME_ACTION_DONE:

                        // Only authorization, purchase and cash advance start here. Types that
                        // need later fields are started from those fields, and the other listed
                        // cases do nothing.
                        switch (transactionType) {
                            case DTAG_AUTHORIZATION:
                                startTransactionAUTHORIZATION();
                                break;

                            case DTAG_PURCHASE_CASHBACK:
                                break;

                            case DTAG_PURCAHSE:

                                startTransactionPURCHASE();
                                break;

                            case DTAG_PURCHASE_CODE:
                                break;

                            case DTAG_PURCHASE_REFERENCE:
                                break;

                            case DTAG_VOID_AUTHORIZATION:
                                break;

                            case DTAG_VOID_PURCHASE:
                                break;

                            case DTAG_CASH_ADVANCE:
                                startTransactionCASH_ADVANCE();
                                break;
                        }
                        break;

                    default:
                        return true;
                }
                // Returning false after Done lets the editor run its default Done handling.
                return false;
            }
        });

        // The second amount is parsed on every action. On Done the main amount is parsed again,
        // because the user may never have pressed an action key on it, and the start methods read
        // currentAm.
        edAmOther.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (isNotValidAmOth()) return true;

                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        break;

                    case EditorInfo.IME_ACTION_DONE:
                        if (isNotValidAm()) return true;
                        // Cashback and reference purchase both end on this field. They send
                        // currentAm together with currentAmOther, as the other amount or as the
                        // service value.
                        switch (transactionType) {
                            case DTAG_PURCHASE_CASHBACK:
                                startTransactionPURCHASE_CASHBACK();
                                break;

                            case DTAG_PURCAHSE:
                            case DTAG_PURCHASE_CODE:
                                break;

                            case DTAG_PURCHASE_REFERENCE:
                                startTransactionPURCHASE_REFERENCE();
                                break;

                            case DTAG_VOID_AUTHORIZATION:
                                break;

                            case DTAG_VOID_PURCHASE:
                                break;
                        }
                        break;

                    default:
                        return true;
                }
                return false;
            }
        });

        edAC.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // On Next the check result is returned. A code that is too short consumes the
                // action and keeps focus here; a long enough one lets focus move on. Done and
                // other actions are consumed, so a form with a code is submitted from the
                // reference field.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        return isNotValidAC();

                    case EditorInfo.IME_ACTION_DONE:
                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        edRRN.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:

                        // Receipt search needs only non-empty text. Empty text starts nothing, and
                        // both paths return false.
                        if (transactionType == DTAG_SEARCH_RECEIPT) {
                            if (edRRN.getText().toString().length() > 0)
                                startTransactionSEARCH_RECEIPT();
                            return false;
                        }

                        // The checks run in this order and stop at the first rejection, so only
                        // one toast shows. All four must pass because each one stores its field
                        // into the current value that the start method reads. A field that is not
                        // visible is accepted without being parsed: the second amount is checked
                        // with isShown, the others with their own visibility.
                        if (isNotValidRRN()) return true;
                        if (isNotValidAC()) return true;
                        if (isNotValidAmOth()) return true;
                        if (isNotValidAm()) return true;

                        processTransaction();
                        break;

                    default:
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Sends only the amount in hundredths. Any exception from building or starting is printed and
     * shown as a toast instead of being passed on.
     */
    private void startTransactionCASH_ADVANCE() {
        try {
            MirivoPayTransaction transaction = new MirivoPayTransaction.Builder(DTAG_CASH_ADVANCE)
                    .setAmount(currentAm)
                    .setTags(TransactionResultReceiver.requestedTags())
                    .build();

            // new Handler() is tied to the looper of the calling thread, which here is the UI
            // thread that ran the listener.
            transaction.startService(ctx, new TransactionResultReceiver(getContext(), new Handler()));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The whole text is parsed as a decimal int. "00042" sends 42, while letters, a decimal point
     * or a value above 2147483647 throw NumberFormatException, which the catch turns into a toast.
     */
    private void startTransactionSEARCH_RECEIPT() {
        try {
            MirivoPayTransaction transaction = new MirivoPayTransaction.Builder(DTAG_SEARCH_RECEIPT)
                    .setReceiptToSearch(Integer.parseInt(edRRN.getText().toString()))
                    .setTags(TransactionResultReceiver.requestedTags())
                    .build();

            transaction.startService(ctx, new TransactionResultReceiver(getContext(), new Handler()));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps as startTransactionCASH_ADVANCE under the purchase type. It is called from the
     * amount field's Done action.
     */
    private void startTransactionPURCHASE() {
        try {
            MirivoPayTransaction transaction = new MirivoPayTransaction.Builder(DTAG_PURCAHSE)
                    .setAmount(currentAm)
                    .setTags(TransactionResultReceiver.requestedTags())
                    .build();

            transaction.startService(ctx, new TransactionResultReceiver(getContext(), new Handler()));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps under the authorization type. It is called from the amount field's Done action.
     */
    private void startTransactionAUTHORIZATION() {
        try {
            MirivoPayTransaction transaction = new MirivoPayTransaction.Builder(DTAG_AUTHORIZATION)
                    .setAmount(currentAm)
                    .setTags(TransactionResultReceiver.requestedTags())
                    .build();

            transaction.startService(ctx, new TransactionResultReceiver(getContext(), new Handler()));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the start method after the reference field's Done action. Authorization and purchase
     * do nothing here because they start from the amount field. A type with no case, such as cash
     * advance or receipt search, starts nothing.
     */
    private void processTransaction() {
        switch (transactionType) {
            case DTAG_AUTHORIZATION:
                break;

            case DTAG_PURCHASE_CASHBACK:
                startTransactionPURCHASE_CASHBACK();
                break;

            case DTAG_PURCAHSE:
                break;

            case DTAG_PURCHASE_CODE:
                startTransactionPURCHASE_CODE();
                break;

            case DTAG_PURCHASE_REFERENCE:
                startTransactionPURCHASE_REFERENCE();
                break;

            case DTAG_VOID_AUTHORIZATION:
                startTransactionVOID_AUTHORIZATION();
                break;

            case DTAG_VOID_PURCHASE:
                startTransactionVOID_PURCHASE();
                break;

            case DTAG_VOID_CASH_ADVANCE:
                startTransactionVOID_CASH_ADVANCE();
                break;
        }
    }

    /**
     * Voids and code purchases send the amount together with the reference number and
     * authorization code taken by the last checks.
     */
    private void startTransactionVOID_AUTHORIZATION() {
        try {
            MirivoPayTransaction transaction = new MirivoPayTransaction.Builder(DTAG_VOID_AUTHORIZATION)
                    .setAmount(currentAm)
                    .setReferenceNumber(currentRRN)
                    .setAuthorizationCode(currentAC)
                    .setTags(TransactionResultReceiver.requestedTags())
                    .build();

            transaction.startService(ctx, new TransactionResultReceiver(getContext(), new Handler()));
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * The second amount goes in as the service value, in hundredths like the main amount.
     */
    private void startTransactionPURCHASE_REFERENCE() {
        try {
            MirivoPayTransaction transaction = new MirivoPayTransaction.Builder(DTAG_PURCHASE_REFERENCE)
                    .setAmount(currentAm)
                    .setService(currentAmOther)
                    .setTags(TransactionResultReceiver.requestedTags())
                    .build();

            transaction.startService(ctx, new TransactionResultReceiver(getContext(), new Handler()));
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * The second amount goes in as the other amount next to the purchase amount.
     */
    private void startTransactionPURCHASE_CASHBACK() {
        try {
            MirivoPayTransaction transaction = new MirivoPayTransaction.Builder(DTAG_PURCHASE_CASHBACK)
                    .setAmount(currentAm)
                    .setAmountOther(currentAmOther)
                    .setTags(TransactionResultReceiver.requestedTags())
                    .build();

            transaction.startService(ctx, new TransactionResultReceiver(getContext(), new Handler()));
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Sends the same four values as the voids, under the code-purchase type.
     */
    private void startTransactionPURCHASE_CODE() {
        try {
            MirivoPayTransaction transaction = new MirivoPayTransaction.Builder(DTAG_PURCHASE_CODE)
                    .setAmount(currentAm)
                    .setReferenceNumber(currentRRN)
                    .setAuthorizationCode(currentAC)
                    .setTags(TransactionResultReceiver.requestedTags())
                    .build();

            transaction.startService(ctx, new TransactionResultReceiver(getContext(), new Handler()));
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Voids a purchase with the amount, reference number and authorization code from the last
     * checks.
     */
    private void startTransactionVOID_PURCHASE() {
        try {
            MirivoPayTransaction transaction = new MirivoPayTransaction.Builder(DTAG_VOID_PURCHASE)
                    .setAmount(currentAm)
                    .setReferenceNumber(currentRRN)
                    .setAuthorizationCode(currentAC)
                    .setTags(TransactionResultReceiver.requestedTags())
                    .build();

            transaction.startService(ctx, new TransactionResultReceiver(getContext(), new Handler()));
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Voids a cash advance with the same three values.
     */
    private void startTransactionVOID_CASH_ADVANCE() {
        try {
            MirivoPayTransaction transaction = new MirivoPayTransaction.Builder(DTAG_VOID_CASH_ADVANCE)
                    .setAmount(currentAm)
                    .setReferenceNumber(currentRRN)
                    .setAuthorizationCode(currentAC)
                    .setTags(TransactionResultReceiver.requestedTags())
                    .build();

            transaction.startService(ctx, new TransactionResultReceiver(getContext(), new Handler()));
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the amount is NOT acceptable. Drops the locale's grouping separator,
     * accepts a comma or a dot as the decimal separator and converts to hundredths, rounding any
     * extra digits: "1,012.50" gives 101250 in a US locale, "12,345" gives 1234 in a Bulgarian
     * one. Zero, negatives and unparsable text such as an empty field are rejected with a toast.
     * Too-large input clamps at Integer.MAX_VALUE through the cast.
     */
    private boolean isNotValidAm() {
        // When edAm's own visibility is not VISIBLE, the value counts as accepted without parsing,
        // and currentAm keeps its earlier value.
        if (edAm.getVisibility() != View.VISIBLE) return false;
        try {
            currentAm = (int) Math.rint(Double.parseDouble(edAm.getText().toString()
                    .replace(String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator()), "").replace(',', '.')) * 100.0);
            // A value that rounds to zero is rejected too: "0.004" times 100 is 0.4, and rint
            // gives 0.
            if (currentAm > 0) return false;
            Toast.makeText(getContext(), R.string.msg_invalid_amount_value, Toast.LENGTH_SHORT).show();
            edAm.selectAll();
        } catch (Exception e) {
            e.printStackTrace();
            edAm.selectAll();
            edAm.requestFocus();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Both rejection paths end here.
        return true;
    }

    /**
     * Parses the second amount into currentAmOther with the same separator handling and
     * rounding. Returns true when the input is rejected. A field whose layout is hidden is not
     * checked.
     */
    private boolean isNotValidAmOth() {
        // isShown also checks the parent views, so the layout hidden in onCreateView makes this
        // return false, and currentAmOther keeps the constructor's value.
        if (!edAmOther.isShown()) return false;
        try {
            // With a dot as the grouping separator, as in a German locale, "1.234,5" becomes
            // "1234.5" and then 123450.
            currentAmOther = (int) Math.rint(Double.parseDouble(edAmOther.getText().toString()
                    .replace(String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator()), "").replace(',', '.'))*100.0);
            if (currentAmOther > 0) return false;
            Toast.makeText(getContext(), R.string.msg_invalid_amount_value, Toast.LENGTH_SHORT).show();
            edAmOther.selectAll();
            edAmOther.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
            edAmOther.selectAll();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Only the length counts: "12345" fails and "ABC123" passes. The check is skipped only when
     * edAC's own visibility is not VISIBLE.
     */
    private boolean isNotValidAC() {
        if (edAC.getVisibility() != View.VISIBLE) return false;
        currentAC = edAC.getText().toString();
        if (currentAC.length() < MIN_AC_DIGITS) {
            Toast.makeText(getContext(), R.string.msg_invalid_ac, Toast.LENGTH_SHORT).show();
            edAC.selectAll();
            edAC.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Same rule as isNotValidAC with MIN_RRN_DIGITS: 11 characters fail and 12 pass. The
     * receipt-search path returns before this check is called.
     */
    private boolean isNotValidRRN() {
        if (edRRN.getVisibility() != View.VISIBLE) return false;
        currentRRN = edRRN.getText().toString();
        if (currentRRN.length() < MIN_RRN_DIGITS) {
            Toast.makeText(getContext(), R.string.msg_invalid_rrn, Toast.LENGTH_SHORT).show();
            edRRN.selectAll();
            edRRN.requestFocus();
            return true;
        }
        return false;
    }
}
