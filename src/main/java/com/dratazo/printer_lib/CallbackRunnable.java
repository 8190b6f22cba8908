/*
 * Callback that FiscalManager.sendCmd runs with each parsed service reply, on the main thread.
 */
package com.dratazo.printer_lib;

/****************************************************
 * For runnable callback functions
 ***************************************************/
public interface CallbackRunnable {
    void run(FiscalResponse response);
}
