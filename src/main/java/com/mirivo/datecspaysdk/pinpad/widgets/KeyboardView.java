/*
 * Lays out twelve buttons in four equal-width rows built in code, and every key sends its clicks
 * to this view. The running amount lives in mAmount across clicks: each digit or clear changes it
 * and reports it through onUpdateAmount. OK passes the amount on unchanged, and a long press on
 * the clear key only calls onLongXPressed.
 */
package com.mirivo.datecspaysdk.pinpad.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mirivo.datecspaysdk.R;

/**
 * The payment keypad: digits 0-9, a clear key X and OK. Digits build the amount in hundredths, so
 * 1, 2, 5, 0 gives 1250 (12.50).
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Nine digits keep the amount inside int.
     */
    private static final int MAX_DIGITS = 9;

    private KeyboardListener mKeyboardListener;
    private int mAmount = 0;
    private final Button mClearKey;
    private final Button mOkKey;

    public interface KeyboardListener {
        void onUpdateAmount(int amount);

        void onUpdateNumber(String number);

        void onLongXPressed();

        void onOKPressed(int amount);

        void onOKPressed(String amount);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mClearKey = key(context.getString(R.string.key_clear));
        mOkKey = key(context.getString(R.string.key_ok));
        mClearKey.setOnLongClickListener(this);
        View[][] rows = {
                {key("1"), key("2"), key("3")},
                {key("4"), key("5"), key("6")},
                {key("7"), key("8"), key("9")},
                {mClearKey, key("0"), mOkKey}};
        for (View[] row : rows) {
            LinearLayout line = new LinearLayout(context);
            for (View view : row) {
                // Width 0 with weight 1 splits each row into three equal columns.
                line.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private Button key(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(this);
        return button;
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        mKeyboardListener = keyboardListener;
    }

    @Override
    public void onClick(View view) {
        // With no listener set, clicks change nothing, not even the amount.
        if (mKeyboardListener == null) return;
        if (view == mOkKey) {
            // The amount is not reset after OK, so pressing OK again reports the same value.
            mKeyboardListener.onOKPressed(mAmount);
            return;
        }
        if (view == mClearKey) {
            mAmount = 0;
        } else if (String.valueOf(mAmount).length() < MAX_DIGITS) {
            // The length check above counts the digits of the current value. So 123456789 takes no
            // further digits, keeping the largest amount at 999999999, below Integer.MAX_VALUE.
            // Pressing 0 while the amount is 0 keeps it 0.
            mAmount = mAmount * 10 + Integer.parseInt(((Button) view).getText().toString());
        }
        mKeyboardListener.onUpdateAmount(mAmount);
    }

    @Override
    public boolean onLongClick(View view) {
        if (mKeyboardListener != null) mKeyboardListener.onLongXPressed();
        // Returning true consumes the long press, so no click follows it and the amount is not
        // cleared.
        return true;
    }
}
