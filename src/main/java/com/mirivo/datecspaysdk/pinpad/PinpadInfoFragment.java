/*
 * Queries the pinpad through MirivoPayService and prints the model, serial number, version,
 * terminal ID and menu type it returns into one text view. onCreateView binds the view, and a
 * device-information request starts whenever the fragment is shown again. That request's receiver
 * turns the completed or error bundle into text and posts it to the view.
 */
package com.mirivo.datecspaysdk.pinpad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mirivo.datecspaysdk.R;
import com.mirivo.datecspaysdk.app.MirivoPayService;
import com.mirivo.datecspaysdk.app.MirivoPayTransaction;

/**
 * The information tab: asks the pinpad for its device information each time the tab is shown.
 */
public class PinpadInfoFragment extends Fragment {

    private TextView mInfoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pinpad_info, container, false);
        mInfoView = view.findViewById(R.id.info_text);
        return view;
    }

    /**
     * onHiddenChanged fires only when a fragment transaction shows or hides this fragment. So the
     * request goes out each time the tab is brought back into view, not on first creation.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            MirivoPayTransaction.builder(MirivoPayTransaction.TRANSACTION_TYPE_DEVICE_INFORMATION).build()
                    .startService(getContext(), new InfoReceiver());
        }
    }

    /**
     * Its handler runs on the main looper, so onReceiveResult is delivered on the UI thread.
     */
    private class InfoReceiver extends ResultReceiver {

        InfoReceiver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle bundle) {
            final String text;
            if (resultCode == MirivoPayService.STATUS_COMPLETED) {
                text = getString(R.string.model) + ": " + bundle.getString("model") + "\n"
                        + getString(R.string.serial_number) + ": " + bundle.getString("serialNumber") + "\n"
                        + getString(R.string.version) + ": " + bundle.getString("version") + "\n"
                        + getString(R.string.terminal_id) + ": " + bundle.getString("terminalID") + "\n"
                        + getString(R.string.menu_type) + ": " + bundle.getString("menuType");
            } else if (resultCode == MirivoPayService.STATUS_ERROR) {
                text = getString(R.string.error) + ": " + bundle.getString(MirivoPayService.EXTRA_ERROR_MESSAGE);
            } else {
                // Any other status, such as a UI update, leaves the text already shown in place.
                return;
            }
            mInfoView.post(() -> mInfoView.setText(text));
        }
    }
}
