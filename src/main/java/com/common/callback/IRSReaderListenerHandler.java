/*
 * Relays calls on a proxy to a wrapped IRSReaderListener, passing only onRecvData(byte[]) through.
 */
package com.common.callback;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IRSReaderListenerHandler implements InvocationHandler {

    private final IRSReaderListener mIRSReaderListener;

    public IRSReaderListenerHandler(IRSReaderListener mIRSReaderListener) {
        this.mIRSReaderListener = mIRSReaderListener;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args) throws Throwable {
        String methodName = method + "";
        // Every invoked method, including ones not forwarded, is logged under the tag "tagg".
        Log.d("tagg", methodName);
        if (mIRSReaderListener != null) {
            if (methodName.contains("com.common.callback.IRSReaderListener.onRecvData(byte[])")) {
                mIRSReaderListener.onRecvData((byte[]) args[0]);
            }
        }

        // Unmatched methods and a null listener both end here with no effect.
        return null;
    }
}
