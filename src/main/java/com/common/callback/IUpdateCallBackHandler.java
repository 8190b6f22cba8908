/*
 * Relays calls on a proxy to a wrapped IUpdateCallBack, forwarding only updateComplete(boolean)
 * and logging every method name.
 */
package com.common.callback;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IUpdateCallBackHandler implements InvocationHandler {

    private final IUpdateCallBack mIUpdateCallBack;

    public IUpdateCallBackHandler(IUpdateCallBack mIUpdateCallBack) {
        this.mIUpdateCallBack = mIUpdateCallBack;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args) throws Throwable {

        String methodName = method + "";
        Log.d("tagg", methodName);
        if (mIUpdateCallBack != null) {

            if (methodName.contains("com.common.callback.IUpdateCallBack.updateComplete(boolean)")) {
                // Proxy arguments arrive boxed, so the primitive boolean comes in as a Boolean and
                // is unboxed for the call.
                mIUpdateCallBack.updateComplete((Boolean) args[0]);
            }
        }

        return null;
    }
}
