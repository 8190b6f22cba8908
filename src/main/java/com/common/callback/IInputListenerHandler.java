/*
 * Acts as a proxy invocation handler that relays a platform input listener's callbacks to a
 * wrapped IInputListener, logging each invoked method first.
 */
package com.common.callback;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IInputListenerHandler implements InvocationHandler {

    private final IInputListener mIInputListener;

    public IInputListenerHandler(IInputListener IInputListener) {
        this.mIInputListener = IInputListener;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args) throws Throwable {

        String methodName = method + "";
        Log.d(TAG, methodName);

        if (mIInputListener != null) {

            // Signatures are matched as substrings of Method.toString; unmatched methods, or a
            // null listener, are ignored and get null.
            if (methodName.contains("com.common.pos.api.util.InputListener.input(int,int)")) {
                mIInputListener.input(
                        (Integer) args[0],
                        (Integer) args[1]
                );
            } else if (methodName.contains("com.common.pos.api.util.InputListener.wiegandInput(byte[])")) {
                // Wiegand data is passed on as the raw byte array.
                mIInputListener.wiegandInput((byte[]) args[0]);
            } else if (methodName.contains("com.common.pos.api.util.InputListener.physical(int,int)")) {
                mIInputListener.input(
                        (Integer) args[0] + 1,
                        (Integer) args[1]
                );
            }


        }

        return null;
    }

    private static final String TAG = "IInputListenerHandler";

}
