/*
 * Drives a thermal printer and a cash drawer through a vendor library. The constructor resets the
 * printer, sets its gray level to 5 and initializes the drawer, and later calls print a bitmap,
 * read status or cut paper. Library errors are logged and not thrown. Status calls return 0xFF
 * whenever the library call throws.
 */
package com.dratazo.icash;

import android.app.Activity;
import android.graphics.Bitmap;

import com.common.apiutil.CommonException;
import com.common.apiutil.moneybox.MoneyBox;
import com.common.apiutil.printer.ThermalPrinter2;
import com.dratazo.kiosk.plugin_lib.KioskPluginService;

public class HwPrinterTelpoM10 {
	private static final String TAG = "HwPrinterTelpoM10";
	private final ThermalPrinter2 mUsbThermalPrinter;

	private Activity activity;

	/**
	 * Setup errors are logged, so the object is always built; later printer calls then fail and
	 * log. The printer is set up before the cash drawer, so a drawer failure does not skip it.
	 */
	public HwPrinterTelpoM10(Activity activity) {
		this.activity = activity;

		// Built outside the try, so an exception from this constructor reaches the caller.
		mUsbThermalPrinter = new ThermalPrinter2(activity);
		try {
			init();
			setPrintContrast(5);
			MoneyBox.init(activity);
		} catch (Exception e) {
			KioskPluginService.Log.e(TAG, "HwPrinterTelpoM10: " + e.getMessage());
		}

	}

	/**
	 * Returns false after logging if reset throws any exception.
	 */
	public boolean init() {
		try {
			mUsbThermalPrinter.reset();
			return true;
			
		} catch (Exception e) {
			KioskPluginService.Log.e(TAG, "init: " + e.getMessage());
		}
		return false;
	}

	public int checkStatus() {

		// Stays 0xFF when checkStatus throws CommonException; other exception types are not caught
		// here.
		int result = 0xFF;
		try {

			result = mUsbThermalPrinter.checkStatus();
			KioskPluginService.Log.d(TAG, "HwPrinterM10 checkStatus: " + result);

		} catch (CommonException e) {
			logError(e);
		}
		return result;
	}

	public void openCommode() {
	}

	public void setPrintContrast(int contrast) {
		try {
			mUsbThermalPrinter.setGray(contrast);
		} catch (Exception e) {
			logError(e);
		}

	}

	public int printBmp(Bitmap logoBmp) {

		try {
			mUsbThermalPrinter.printLogo(logoBmp, true);
			mUsbThermalPrinter.printString();
			// Status is read only after the logo and string calls both succeed; if either throws,
			// 0xFF is returned without reading it.
			return checkStatus();
		} catch (Exception e) {
			logError(e);
		}
		return 0xFF;
	}

	public void paperCut() {
		try {
			mUsbThermalPrinter.paperCut();
		} catch (Exception ex) {
			// Logged as a warning with the full stack trace, unlike the other failures, which are
			// logged as errors.
			KioskPluginService.Log.w(TAG, Utils.getStackTrace(ex));
		}
	}

	private void logError(Exception e) {

		KioskPluginService.Log.e(TAG, Utils.getStackTrace(e));
	}

}
