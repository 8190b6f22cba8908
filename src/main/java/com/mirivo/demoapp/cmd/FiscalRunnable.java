/*
 * Callback that TaskFP.runTask hands an opened FMP_P6X_BGR connection to.
 */
package com.mirivo.demoapp.cmd;

import com.mirivo.bluecashSDK.sdk.model.FMP_P6X_BGR;

public interface FiscalRunnable {

    void run(FMP_P6X_BGR fmp);

}
