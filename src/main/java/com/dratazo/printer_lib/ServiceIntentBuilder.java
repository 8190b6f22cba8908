/*
 * Builds the intent used to bind to the fiscal service; setting the package makes the intent
 * explicit, which bindService requires.
 */
package com.dratazo.printer_lib;

import android.content.Intent;

public class ServiceIntentBuilder {

    public static Intent buildFiscalServiceBindIntent(){
        return new Intent("com.android.fiscalservice.fiscalapp.FiscalService.BIND").setPackage("com.android.fiscalservice.fiscalapp");
    }
}
