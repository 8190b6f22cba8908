/*
 * Drives PinpadActivity's screens the way a user would, through keypad taps, menu list items and
 * editor actions on its fields. PinpadHost runs each transaction a screen starts. The latest alert
 * dialog's title and message are then checked, and validation failures are checked through the
 * latest toast. Values carried between screens, such as the last reference and authorization code,
 * are read back through MirivoPayReceipt.
 */
package com.mirivo.datecspaysdk.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirivo.datecspaysdk.R;
import com.mirivo.datecspaysdk.app.PinpadHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PinpadScreensTest {

    private ActivityController<PinpadActivity> controller;
    private PinpadActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(PinpadActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(String key) {
        View keyboard = activity.findViewById(R.id.keyboard);
        // The key text doubles as the failure message when no button shows it.
        assertTrue(key, click((ViewGroup) keyboard, key));
    }

    private static boolean click(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first: the first Button whose text equals the key is clicked and its
            // performClick result returned; nested groups are searched in child order, and false
            // means no match.
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) return child.performClick();
            if (child instanceof ViewGroup && click((ViewGroup) child, text)) return true;
        }
        return false;
    }

    private void menu(int position) {
        // Switches to the menu tab and idles so the list exists before an item is clicked by
        // position, with the position also passed as the item id.
        activity.navigationMenu.setSelectedItemId(R.id.navigation_menu);
        idle();
        ListView items = activity.findViewById(R.id.lsMenuItems);
        items.performItemClick(null, position, position);
        idle();
    }

    private TextView field(int id) {
        return activity.findViewById(id);
    }

    private String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    private void runAndExpect(String start) {
        PinpadHost.runStartedService();
        // The dialog text doubles as the failure message, so a mismatch shows what the screen
        // actually said.
        assertTrue(dialog(), dialog().startsWith(start));
    }

    @Test
    public void keypadPurchase() {
        tap("1");
        tap("2");
        tap("5");
        tap("0");
        // The four digits 1250 show as 12.50, with the last two taken as cents.
        assertEquals("12.50", field(R.id.amount).getText().toString());
        tap("OK");
        runAndExpect("Approved: ");
        assertTrue(dialog().contains("12.50 EUR"));
        assertEquals(1250, MirivoPayReceipt.getAuthorizedAmount());

        tap("X");
        assertEquals("0.00", field(R.id.amount).getText().toString());
        tap("OK");
        assertEquals("Invalid amount", ShadowToast.getTextOfLatestToast());
        // A zero amount is stopped on the screen: a toast appears and no service is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void inputScreensStartTheirTransactions() {
        menu(0);
        assertEquals(View.GONE, activity.findViewById(R.id.lay_am_other).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lay_rrn).getVisibility());
        field(R.id.ed_am).setText("102409");
        // Typed digits are formatted as cents with grouping: 102409 shows as 1,024.09.
        assertEquals("1,024.09", field(R.id.ed_am).getText().toString());
        field(R.id.ed_am).onEditorAction(EditorInfo.IME_ACTION_DONE);
        runAndExpect("Approved: ");
        assertTrue(dialog(), dialog().contains("1024.09 EUR"));
        activity.onBackPressed();

        menu(4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_am_other).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lay_ac).getVisibility());
        field(R.id.ed_am).setText("2000");
        field(R.id.ed_am).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // An other amount of 0 is refused with a toast; retyping 500 lets the transaction start.
        field(R.id.ed_am_other).setText("0");
        field(R.id.ed_am_other).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Invalid amount", ShadowToast.getTextOfLatestToast());
        field(R.id.ed_am_other).setText("500");
        field(R.id.ed_am_other).onEditorAction(EditorInfo.IME_ACTION_DONE);
        runAndExpect("Approved: ");
        activity.onBackPressed();

        menu(5);
        field(R.id.ed_am).setText("3000");
        field(R.id.ed_am).onEditorAction(EditorInfo.IME_ACTION_DONE);
        runAndExpect("Approved: ");
        assertTrue(dialog(), dialog().contains(" Cash advance 30.00 EUR"));
        activity.onBackPressed();
        menu(9);
        assertEquals("Void cash advance", activity.getTitle().toString());
        // No field is typed before submitting; the void is approved with what the screen already
        // holds.
        field(R.id.edRRN).onEditorAction(EditorInfo.IME_ACTION_DONE);
        runAndExpect("Approved: ");
        assertTrue(dialog(), dialog().contains(" Void cash advance 30.00 EUR"));
    }

    @Test
    public void amountFieldFollowsTheLocaleCurrency() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            menu(0);
            field(R.id.ed_am).setText("1234");
            // Under the Japanese locale the currency has no decimals, so 1234 stays whole with a
            // comma group.
            assertEquals("1,234", field(R.id.ed_am).getText().toString());

            Locale.setDefault(Locale.FRANCE);
            field(R.id.ed_am).setText("123456");
            // Appending a digit to already formatted text reformats all the digits: 1234567
            // becomes 12 345,67, grouped with a narrow no-break space (U+202F) and using a comma
            // for decimals.
            field(R.id.ed_am).setText(field(R.id.ed_am).getText() + "7");
            assertEquals("12\u202f345,67", field(R.id.ed_am).getText().toString());
        } finally {
            // The default locale is restored even when an assertion fails, so later tests format
            // as before.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void screensComeBackWhenTheActivityIsRecreated() {
        menu(3);
        controller.recreate();
        activity = controller.get();
        idle();
        // After recreate, the same screen (other amount shown, reference hidden) is restored on
        // the new activity instance.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_am_other).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lay_rrn).getVisibility());
    }

    @Test
    public void voidAndPurchaseCodeOpenPrefilled() {
        menu(1);
        field(R.id.ed_am).setText("4000");
        field(R.id.ed_am).onEditorAction(EditorInfo.IME_ACTION_DONE);
        runAndExpect("Approved: ");
        activity.onBackPressed();
        menu(16);
        // A test connection runs between the purchase and the void; the void screen still opens
        // with the purchase's 40.00.
        runAndExpect("Approved: Test connection");

        menu(2);
        assertEquals("40.00", field(R.id.ed_am).getText().toString());
        assertEquals(MirivoPayReceipt.getReferenceNumber(), field(R.id.edRRN).getText().toString());
        field(R.id.edAC).setText("123");
        field(R.id.edRRN).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An authorization code shorter than six characters is stopped with a toast; the real one
        // then lets the void through.
        assertEquals("The authorization code needs 6 characters", ShadowToast.getTextOfLatestToast());
        field(R.id.edAC).setText(MirivoPayReceipt.getAuthorizationID());
        field(R.id.edRRN).onEditorAction(EditorInfo.IME_ACTION_DONE);
        runAndExpect("Approved: ");
        activity.onBackPressed();

        menu(6);
        assertEquals(MirivoPayReceipt.getAuthorizationID(), field(R.id.edAC).getText().toString());
        field(R.id.edRRN).onEditorAction(EditorInfo.IME_ACTION_DONE);
        runAndExpect("Approved: ");
        activity.onBackPressed();

        menu(8);
        field(R.id.edRRN).onEditorAction(EditorInfo.IME_ACTION_DONE);
        runAndExpect("Declined: Original transaction not found");
        activity.onBackPressed();

        menu(10);
        assertEquals("Void purchase with cashback", activity.getTitle().toString());
    }

    @Test
    public void reportsAndDirectItems() {
        menu(13);
        runAndExpect("Detailed report: ");
        tap("7");
        tap("OK");
        runAndExpect("Approved: ");
        // Takes the receipt number from between the first '#' and the next space in the dialog
        // text.
        String receipt = dialog().substring(dialog().indexOf('#') + 1, dialog().indexOf(' ', dialog().indexOf('#')));

        menu(11);
        runAndExpect("Short report: Purchase: 1 / 0.07 EUR");
        menu(12);
        runAndExpect("Detailed report: #" + receipt + " Purchase 0.07 EUR");

        menu(14);
        assertEquals(View.GONE, activity.findViewById(R.id.lay_am).getVisibility());
        // Parsing through int drops any leading zeros before the number is typed; the search still
        // reports the receipt as it appeared in the dialog.
        field(R.id.edRRN).setText(String.valueOf(Integer.parseInt(receipt)));
        field(R.id.edRRN).onEditorAction(EditorInfo.IME_ACTION_DONE);
        runAndExpect("Completed: #" + receipt);
        activity.onBackPressed();

        menu(15);
        runAndExpect("Approved");
        menu(16);
        runAndExpect("Approved");
    }

    @Test
    public void infoTabShowsTheDevice() {
        activity.navigationMenu.setSelectedItemId(R.id.navigation_info);
        idle();
        // Opening the info tab starts a service that the test then runs; its result lands in
        // info_text.
        PinpadHost.runStartedService();
        String info = field(R.id.info_text).getText().toString();
        assertTrue(info, info.startsWith("Model: SIM-PP100\nSerial number: "));
        assertTrue(info, info.contains("Terminal ID: SIM00001"));
    }
}
