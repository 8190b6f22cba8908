/*
 * Shows an amount driven by an on-screen KeyboardView and starts a purchase when its OK key is
 * pressed. The amount lives in the static amountToPay, which the constructor and every keyboard
 * update set. It is shown as text such as "12.50" in the static mAmountView, so static getters can
 * read it without an instance. onCreateView must set mAmountView before onUpdateAmount writes to
 * it. onResume and onPause register and unregister the preference listener around the time the
 * fragment is resumed.
 */
package com.mirivo.datecspaysdk.pinpad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mirivo.datecspaysdk.R;
import com.mirivo.datecspaysdk.app.MirivoPayTags;
import com.mirivo.datecspaysdk.app.MirivoPayTransaction;
import com.mirivo.datecspaysdk.pinpad.widgets.KeyboardView;

import java.util.Locale;

public class PaymentsFragment extends Fragment implements KeyboardView.KeyboardListener,
        SharedPreferences.OnSharedPreferenceChangeListener, MirivoPayTags {
    /**
     * Both fields are static, so they hold the values of the most recently created instance.
     * mAmountView is null outside onCreateView to onDestroyView, and getAmount fails then.
     */
    private static int amountToPay;
    public static TextView mAmountView;
    /**
     * Application context used to start the service. thisCtx is the fragment's own context and is
     * handed to the result receiver.
     */
    private Context ctx;
    private String KEY_CURRENCY_CODE;
    private KeyboardView mKeyboardView;
    private TextView mCurrencyView;
    private Context thisCtx;
    private int mAmount = 0;

    /**
     * Used when the activity is recreated: amountToPay keeps the value it was last given.
     */
    public PaymentsFragment() {
    }

    /**
     * Stores the amount in hundredths in the static field. The no-argument constructor leaves that
     * field as it was.
     */
    public PaymentsFragment(int amount_to_pay) {
        amountToPay = amount_to_pay;
    }

    public static String getAmount() {
        // Reads the displayed text, for example "12.50", not the integer amount.
        return mAmountView.getText().toString();
    }

    public static String getAmountToPayString() {
        // Locale.US gives a dot as the decimal separator: 1250 gives "12.50" and 5 gives "0.05".
        return String.format(Locale.US, "%.2f", (double) amountToPay / 100);
    }

    public static Integer getAmountToPayInt() {
        return amountToPay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.payment, container, false);
        mCurrencyView = view.findViewById(R.id.currency);
        mAmountView = view.findViewById(R.id.amount);
        // mAmountView is assigned just above because onUpdateAmount writes its text into it.
        onUpdateAmount(amountToPay);
        ctx = this.getActivity().getApplicationContext();
        thisCtx = getContext();
        Configuration conf = ctx.getResources().getConfiguration();
        // Copies the application's configuration onto this fragment context's resources, so both
        // resolve resources the same way.
        thisCtx.getResources().updateConfiguration(conf, thisCtx.getResources().getDisplayMetrics());

        mKeyboardView = view.findViewById(R.id.keyboard);
        mKeyboardView.setKeyboardListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the destroyed view go; the next onCreateView sets it again.
        mAmountView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Calls the change callback once for currency_code before registering, the same call a
        // later change would trigger.
        onSharedPreferenceChanged(sp, "currency_code");

        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so the listener is held only between resume and
        // pause.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
    }

    @Override
    public void onUpdateAmount(int amount) {
        // KeyboardView callback with the amount in hundredths. The stored value is what
        // onOKPressed falls back to.
        amountToPay = amount;
        String formattedAmount = String.format(Locale.US, "%.2f", (double) amount / 100);
        mAmountView.setText(formattedAmount);
    }

    @Override
    public void onUpdateNumber(String number) {

    }

    @Override
    public void onLongXPressed() {

    }

    @Override
    public void onOKPressed(int amount) {
        // Uses the keyboard's amount when it is positive, otherwise the stored amountToPay. For
        // example, amount 0 with amountToPay 500 starts a purchase of 500. When neither is
        // positive, only a toast is shown.
        if (amount > 0) startTransactionPURCHASE(amount);
        else if (amountToPay > 0) startTransactionPURCHASE(amountToPay);
        else Toast.makeText(getContext(), R.string.msg_invalid_amount_value, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onOKPressed(String amount) {

    }

    private void startTransactionPURCHASE(int amount) {
        try {
            MirivoPayTransaction transaction = new MirivoPayTransaction.Builder(DTAG_PURCAHSE)
                    .setAmount(amount)
                    .setTags(TransactionResultReceiver.requestedTags())
                    .build();

            transaction.startService(ctx, new TransactionResultReceiver(thisCtx, new Handler()));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
