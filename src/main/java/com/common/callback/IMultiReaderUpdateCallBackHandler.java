package com.common.callback;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IMultiReaderUpdateCallBackHandler implements InvocationHandler {

    private final IMultiReaderUpdateCallBack mIMultiReaderUpdateCallBack;

    public IMultiReaderUpdateCallBackHandler(IMultiReaderUpdateCallBack mIMultiReaderUpdateCallBack) {
        this.mIMultiReaderUpdateCallBack = mIMultiReaderUpdateCallBack;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args) throws Throwable {

        String methodName = method + "";
        Log.d(TAG, methodName);
        // Without a listener, calls are dropped and return null.
        if (mIMultiReaderUpdateCallBack != null) {

            // Method text names the parameter type in full, boolean or java.lang.Boolean, so only
            // the method is matched; proxy arguments arrive boxed either way, so the cast holds.
            if (methodName.contains("com.telpo.tps550.api.idcard.T2OReaderCallBack.updateComplete(")) {
                mIMultiReaderUpdateCallBack.updateComplete((Boolean) args[0]);
            }
        }

        return null;
    }


    private static final String TAG = "IMultiReaderUpdateCallBackHandler";
}
