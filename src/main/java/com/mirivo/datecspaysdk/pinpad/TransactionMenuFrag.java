/*
 * Shows a list of payment operations and starts the one the user taps. Sale, void and
 * receipt-search rows open an InputFragment through showFragment, which fills it from the amount
 * in PaymentsFragment or the values held by MirivoPayReceipt. Report, end-of-day, TMS update and
 * connection-test rows build a MirivoPayTransaction directly and start it with a new
 * TransactionResultReceiver. Before building, report rows set static state on
 * TransactionResultReceiver: the operation type and the detailed-report flag. onCreateView must
 * store the application context before onViewCreated reads the menu labels through it.
 */
package com.mirivo.datecspaysdk.pinpad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mirivo.datecspaysdk.R;
import com.mirivo.datecspaysdk.app.MirivoPayTransaction;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class TransactionMenuFrag extends Fragment {

    /**
     * Application context, set in onCreateView and used in onViewCreated to load the menu labels,
     * so it outlives the hosting activity.
     */
    private Context ct;

    /**
     * The fragment framework recreates fragments through a public no-argument constructor, so this
     * must stay even though it does nothing.
     */
    public TransactionMenuFrag() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.transaction_menu, container, false);
        // Stored here because onViewCreated runs after this method and reads ct to build the
        // labels.
        ct = getActivity().getApplicationContext();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView menuList = view.findViewById(R.id.lsMenuItems);
        // Each string's index is the position that runMenuItem switches on, so reordering,
        // adding or removing an entry here shifts which action a row starts unless the switch
        // cases move with it.
        final String[] typeEft =
                new String[]{ct.getString(R.string.purchase), ct.getString(R.string.authorization),
                        ct.getString(R.string.purchase_code), ct.getString(R.string.purchase_service),
                        ct.getString(R.string.purchase_cashback), ct.getString(R.string.cash_advance),
                        ct.getString(R.string.void_purchase), ct.getString(R.string.void_purchase_service),
                        ct.getString(R.string.void_authorization), ct.getString(R.string.void_cash_advance),
                        ct.getString(R.string.void_purchase_cashback),
                        ct.getString(R.string.short_report), ct.getString(R.string.detailed_report),
                        ct.getString(R.string.end_of_day), ct.getString(R.string.search_rec),
                        ct.getString(R.string.tms_upadte), ct.getString(R.string.test_connection)};

        // Each row is drawn with the platform's spinner dropdown item layout, one row per label in
        // typeEft order.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, typeEft);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        menuList.setAdapter(adapter);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the row's index in typeEft, so tapping the twelfth row, the
                // short report, passes 11.
                runMenuItem(position);
            }
        });
    }

    /**
     * Runs on a tap. A position with no matching case leaves transaction null, so the tap does
     * nothing.
     */
    private void runMenuItem(int position) {
        // Covers both building the transaction and starting it, so a failure in either reaches the
        // toast below.
        try{
            // Stays null for every row that opens an input screen, so only the direct cases reach
            // startService.
            MirivoPayTransaction transaction = null;

            switch (position){
                case 0: // PURCHASE
                    // The last argument selects the input screen's operation. Sale-type items take
                    // the amount from PaymentsFragment, while code and void items reuse the
                    // amount, authorization ID and reference number held by MirivoPayReceipt.
                    showFragment(new InputFragment(PaymentsFragment.getAmountToPayInt(), 0, "", "", MirivoPayTransaction.TRANSACTION_TYPE_PURCHASE), getString(R.string.purchase));
                    break;

                case 1: // AUTHORISATION
                    showFragment(new InputFragment(PaymentsFragment.getAmountToPayInt(), 0, "", "", MirivoPayTransaction.TRANSACTION_TYPE_AUTHORIZATION), getString(R.string.authorization));
                    break;

                // Uses whatever authorized amount, authorization ID and reference number
                // MirivoPayReceipt holds when the row is tapped.
                case 2: // PURCHASE CODE
                    showFragment(new InputFragment(MirivoPayReceipt.getAuthorizedAmount(), 0,
                            MirivoPayReceipt.getAuthorizationID(), MirivoPayReceipt.getReferenceNumber(), MirivoPayTransaction.TRANSACTION_TYPE_PURCHASE_CODE),
                            getString(R.string.purchase_code));
                    break;

                case 3: // PURCHASE SERVICE
                    showFragment(new InputFragment(PaymentsFragment.getAmountToPayInt(),
                            0, "", "", MirivoPayTransaction.TRANSACTION_TYPE_PURCHASE_REFERENCE), getString(R.string.purchase_service));
                    break;

                case 4: // PURCHASE CASHBACK
                    showFragment(new InputFragment(PaymentsFragment.getAmountToPayInt(),
                            0, "", "", MirivoPayTransaction.TRANSACTION_TYPE_PURCHASE_CASHBACK), getString(R.string.purchase_cashback));
                    break;

                case 5: // CASH ADVANCE
                    showFragment(new InputFragment(PaymentsFragment.getAmountToPayInt(),
                            0, "", "", MirivoPayTransaction.TRANSACTION_TYPE_CASH_ADVANCE), getString(R.string.cash_advance));
                    break;

                case 6: // VOID Purchase
                    showFragment(new InputFragment(MirivoPayReceipt.getAuthorizedAmount(), 0,
                            MirivoPayReceipt.getAuthorizationID(), MirivoPayReceipt.getReferenceNumber(), MirivoPayTransaction.TRANSACTION_TYPE_VOID_PURCHASE),
                            getString(R.string.void_purchase));
                    break;

                // Cases 6 to 10 pass the same receipt values and differ only in the transaction
                // type constant and the screen title.
                case 7: // VOID Purchase service
                    showFragment(new InputFragment(MirivoPayReceipt.getAuthorizedAmount(),
                            0, MirivoPayReceipt.getAuthorizationID(),
                            MirivoPayReceipt.getReferenceNumber(), MirivoPayTransaction.TRANSACTION_TYPE_VOID_PURCHASE),
                            getString(R.string.void_purchase_service));
                    break;

                case 8: // VOID Authorization
                    showFragment(new InputFragment(MirivoPayReceipt.getAuthorizedAmount(),
                            0, MirivoPayReceipt.getAuthorizationID(),
                            MirivoPayReceipt.getReferenceNumber(), MirivoPayTransaction.TRANSACTION_TYPE_VOID_AUTHORIZATION),
                            getString(R.string.void_authorization));
                    break;

                case 9: // VOID Cash advance
                    showFragment(new InputFragment(MirivoPayReceipt.getAuthorizedAmount(),
                            0, MirivoPayReceipt.getAuthorizationID(),
                            MirivoPayReceipt.getReferenceNumber(), MirivoPayTransaction.TRANSACTION_TYPE_VOID_CASH_ADVANCE),
                            getString(R.string.void_cash_advance));
                    break;

                case 10: // VOID Purchase cashback
                    showFragment(new InputFragment(MirivoPayReceipt.getAuthorizedAmount(),
                            0, MirivoPayReceipt.getAuthorizationID(),
                            MirivoPayReceipt.getReferenceNumber(), MirivoPayTransaction.TRANSACTION_TYPE_VOID_PURCHASE),
                            getString(R.string.void_purchase_cashback));
                    break;

                case 11: // Short Report
                    // These static setters configure TransactionResultReceiver before the
                    // transaction is built and started. The short report turns the detailed flag
                    // off, while the detailed report and end of day turn it on.
                    TransactionResultReceiver.setDetailedReport(false);
                    TransactionResultReceiver.setOperationType(TransactionResultReceiver.OperationType.opr_reports);
                    // The builder's tags come from TransactionResultReceiver.requestedTags(), so
                    // the request lists the same tags the receiver expects back.
                    transaction = new MirivoPayTransaction.Builder(MirivoPayTransaction.TRANSACTION_TYPE_REPORT).setTags(TransactionResultReceiver.requestedTags()).build();
                    break;

                case 12: // Detailed Report
                    TransactionResultReceiver.setOperationType(TransactionResultReceiver.OperationType.opr_reports);
                    TransactionResultReceiver.setDetailedReport(true);
                    transaction = new MirivoPayTransaction.Builder(MirivoPayTransaction.TRANSACTION_TYPE_REPORT).setTags(TransactionResultReceiver.requestedTags()).build();
                    break;

                case 13: // End of day
                    TransactionResultReceiver.setOperationType(TransactionResultReceiver.OperationType.opr_reports);
                    TransactionResultReceiver.setDetailedReport(true);
                    // Uses the same setup as the detailed report, but builds an end-of-day
                    // transaction instead of a report.
                    transaction = new MirivoPayTransaction.Builder(MirivoPayTransaction.TRANSACTION_TYPE_END_DAY).setTags(TransactionResultReceiver.requestedTags()).build();
                    break;

                case 14: // SEARCH REC
                    // Passes amount 0, an empty authorization ID and the string "1" in the slot
                    // where void items pass the reference number.
                    showFragment(new InputFragment(0, 0, "", "1", MirivoPayTransaction.TRANSACTION_TYPE_SEARCH_RECEIPT), getString(R.string.search_rec));
                    break;

                case 15: // TMS
                    // The only direct transaction built without setTags and without changing
                    // TransactionResultReceiver's state.
                    transaction = new MirivoPayTransaction.Builder(MirivoPayTransaction.TRANSACTION_TYPE_TMS_UPDATE).build();
                    break;

                case 16: // Test Conn
                    // Adds the requested tags but does not set an operation type, so the receiver
                    // keeps whatever type an earlier tap left.
                    transaction = new MirivoPayTransaction.Builder(MirivoPayTransaction.TRANSACTION_TYPE_TEST_CONNECTION).setTags(TransactionResultReceiver.requestedTags()).build();
                    break;

            }

            // Items that open an input screen start no transaction here
            if (transaction != null) {
                // new Handler() binds to the looper of the thread running the click, which is the
                // main thread, and is handed to the receiver with the context.
                transaction.startService(getContext(), new TransactionResultReceiver(getContext(), new Handler()));
            }

        }catch (Exception e){
            // Any failure while building or starting is shown as a toast, and the menu stays on
            // screen.
            e.printStackTrace();
            // Shows the exception's message for a short time; the stack trace goes to the log
            // first.
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the given screen in place of this menu, sets the activity title and hides the bottom
     * navigation bar.
     */
    public void showFragment(Fragment fragment, String screenTitle) {
        // setup the screen title
        getActivity().setTitle(screenTitle);

        // Show the selected function
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Relies on getActivity() for the title, the fragment manager and the navigation view, so
        // it is only meaningful while the fragment is attached.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The title serves as both the fragment tag and the back-stack name, so the new screen can
        // be found by that title.
        ft.replace(R.id.container, fragment, screenTitle);
        // Recording the replace on the back stack lets Back pop the input screen and put this menu
        // back in the container.
        ft.addToBackStack(screenTitle);
        // commit() schedules the change, so the new fragment appears after this method returns.
        ft.commit();

        BottomNavigationView navigationView = getActivity().findViewById(R.id.navigation);
        // GONE removes the bar from the layout as well as hiding it; nothing here makes it visible
        // again.
        navigationView.setVisibility(View.GONE);
    }

}
