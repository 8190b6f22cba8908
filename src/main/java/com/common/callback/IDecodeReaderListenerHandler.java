/*
 * Forwards calls made on a dynamic proxy to a wrapped IDecodeReaderListener, so a reader's data
 * callbacks reach it without the reader's listener type being implemented directly.
 */
package com.common.callback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IDecodeReaderListenerHandler implements InvocationHandler {

    private final IDecodeReaderListener mIDecodeReaderListener;

    public IDecodeReaderListenerHandler(IDecodeReaderListener mIDecodeReaderListener) {
        this.mIDecodeReaderListener = mIDecodeReaderListener;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args) throws Throwable {

        // Method.toString gives modifiers, return type, qualified name and parameter types, so
        // contains() finds the signature inside that text.
        String methodName = method + "";
        if (mIDecodeReaderListener != null) {

            // Both signatures carry one byte array and end at onRecvData; any other method does
            // nothing.
            if (methodName.contains("com.telpo.tps550.api.hardreader.HardReaderListener.discoveryData(byte[])")) {
                mIDecodeReaderListener.onRecvData((byte[]) args[0]);
            } else if (methodName.contains("com.common.callback.IDecodeReaderListener.onRecvData(byte[])")) {
                mIDecodeReaderListener.onRecvData((byte[]) args[0]);
            }
        }

        return null;
    }
}
