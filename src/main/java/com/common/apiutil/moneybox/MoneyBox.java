/*
 * Drives a cash drawer through one of several back ends chosen by init: a PowerControl system
 * service reached by reflection, a PowerManager that sets and reads pins directly, or a MoneyBox
 * class loaded from the service package. init must run first, since it fills the shared static
 * fields that every other method reads. Each operation takes the lock on MoneyBox.class and picks
 * its path from isPowerManagerModule and SystemUtil.isInstallServiceApk(). A reflective failure is
 * printed and turned into a returned error code instead of an exception.
 */
package com.common.apiutil.moneybox;

import android.content.Context;
import android.content.pm.PackageManager;

import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.powercontrol.PowerManager;
import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The class provides the operation of the money box.
 */
public class MoneyBox {
    /**
     * Null until init loads a class; when this or owner is null, the reflective calls land in the
     * NullPointerException branches, which report a NoClassObjectsException.
     */
    private static Class <?> clazz = null;
    /**
     * Receiver passed to Method.invoke: either the PowerControl system service object or an
     * instance of the loaded MoneyBox class.
     */
    private static Object owner = null;
    private static PowerManager mPowerManager = null;
    /**
     * Set only when PowerManager opened and reported a non-empty version; the pin calls then take
     * the place of the reflective calls, apart from the fall-through in open(int).
     */
    private static boolean isPowerManagerModule = false;

    /**
     * Initialize the current class.
     *
     * @param context the context of current Activity.
     */
    public static void init(Context context) {
        SystemUtil.releaseReflectionLimit();

        // Without the service APK, the PowerControl system service object serves as the receiver
        // for the methods of PowerControlServiceManager.
        if (!SystemUtil.isInstallServiceApk()) {
            try {
                clazz = Class.forName("com.common.sdk.power.PowerControlServiceManager");
                owner = context.getSystemService("PowerControl");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            mPowerManager = new PowerManager(context);
            // init returns here when open() gives 0 and a version string is reported; otherwise
            // the service's MoneyBox class is loaded below.
            if (mPowerManager.open() == 0) {
                if (!mPowerManager.getVersion().isEmpty()) {
                    isPowerManagerModule = true;
                    return;
                }
            }

            try {
                // CONTEXT_INCLUDE_CODE gives the returned context a class loader that can load
                // classes from the service package, and CONTEXT_IGNORE_SECURITY allows this
                // whatever the package's signature.
                Context mContext_new = context.createPackageContext("com.common.service", Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
                try {
                    clazz = mContext_new.getClassLoader().loadClass("com.common.service.power.MoneyBox");
                    Constructor[] mConstructor = clazz.getDeclaredConstructors();
                    Constructor mc = null;
                    // Stops at the first declared constructor that takes exactly one parameter,
                    // which then receives the caller's context.
                    for (int i = 0; i < mConstructor.length; i++) {
                        mc = mConstructor[i];
                        if (mc.getGenericParameterTypes().length == 1) {
                            break;
                        }
                    }
                    owner = mc.newInstance(context);
                } catch (Exception e) {
                    // If finding or calling that constructor throws anything, another MoneyBox
                    // class from the same package is created through its no-argument constructor
                    // instead.
                    clazz = mContext_new.getClassLoader().loadClass("com.telpo.tps550.api.moneybox.MoneyBox");
                    owner = clazz.newInstance();
                }

            } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                NoClassObjectsException exception = new NoClassObjectsException();
                exception.printStackTrace();
            }
        }
    }

    /**
     * Open the money box.
     *
     * @return zero means success, otherwise fail.
     * @deprecated Please use open(int timeout_ms) instead.
     */
    @Deprecated
    public static int open() {
        // Returns -1 when reflection fails; on the no-service path moneyBoxPower(1) raises the
        // signal and leaves it high until close() lowers it.
        int result = -1;
        synchronized (MoneyBox.class) {
            if (!isPowerManagerModule) {
                try {
                    // isInstallServiceApk() is asked again on every call, so the method names
                    // looked up here depend on it giving the same answer it gave during init.
                    if (!SystemUtil.isInstallServiceApk()) {
                        Method mopen = clazz.getMethod("moneyBoxPower", Integer.TYPE);
                        result = (int) mopen.invoke(owner, 1);
                    } else {
                        Method mopen = clazz.getMethod("open");
                        result = (int) mopen.invoke(owner);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    NoClassObjectsException exception = new NoClassObjectsException();
                    exception.printStackTrace();
                }
            } else {
                // Sets MONEYBOX_OUT high with no timed release, unlike open(int).
                result = mPowerManager.setPinLevel(new PowerManager.Peripheral[]{PowerManager.Peripheral.MONEYBOX_OUT}, new int[]{1});
            }
        }
        return result;
    }


    /**
     * Close the box.
     *
     * @return zero means success, otherwise fail.
     */
    @Deprecated
    public static int close() {
        int result = -1;
        synchronized (MoneyBox.class) {
            if (!isPowerManagerModule) {
                try {
                    if (!SystemUtil.isInstallServiceApk()) {
                        Method close = clazz.getMethod("moneyBoxPower", Integer.TYPE);
                        result = (int) close.invoke(owner, 0);
                    } else {
                        Method close = clazz.getMethod("close");
                        result = (int) close.invoke(owner);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    NoClassObjectsException exception = new NoClassObjectsException();
                    exception.printStackTrace();
                }
            } else {
                result = mPowerManager.setPinLevel(new PowerManager.Peripheral[]{PowerManager.Peripheral.MONEYBOX_OUT}, new int[]{0});
            }
        }
        return result;
    }


    /**
     * Open the money box.
     * Where the signal can be driven directly, it is raised for 450 ms and then lowered again.
     *
     * @param timeout_ms the timeout passed on to the service implementation
     * @return if success return 0, else return error code
     */
    public synchronized static int open(int timeout_ms) {
        // Pulse path: raise MONEYBOX_OUT, wait 450 ms, lower it and return the result of lowering,
        // so a successful call blocks for at least 450 ms and timeout_ms plays no part. If raising
        // fails, control falls through to the reflective code below.
        if (isPowerManagerModule) {
            if (mPowerManager.setPinLevel(new PowerManager.Peripheral[]{PowerManager.Peripheral.MONEYBOX_OUT}, new int[]{1}) == 0) {
                try {
                    Thread.sleep(450);
                } catch (InterruptedException e) {
                    // An interrupt only shortens the wait; the pin is still lowered afterwards.
                    e.printStackTrace();
                }
                return mPowerManager.setPinLevel(new PowerManager.Peripheral[]{PowerManager.Peripheral.MONEYBOX_OUT}, new int[]{0});
            }
        }

        try {
            // Same 450 ms pulse through moneyBoxPower(1) and then moneyBoxPower(0); if the first
            // call returns nonzero, the code goes on to look up open(int) on the same class.
            if (!SystemUtil.isInstallServiceApk()) {
                Method mopen = clazz.getMethod("moneyBoxPower", Integer.TYPE);
                if ((int) mopen.invoke(owner, 1) == 0) {
                    try {
                        Thread.sleep(450);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return (int) mopen.invoke(owner, 0);
                }
            }
            // Service path: the timing is left to the service's open(int), which receives
            // timeout_ms unchanged.
            Method mopen = clazz.getMethod("open", Integer.TYPE);
            return (int) mopen.invoke(owner, timeout_ms);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException exception = new NoClassObjectsException();
            exception.printStackTrace();
        }
        // Every caught failure ends here with the fixed error code 61447, the same value the
        // getState methods return on failure.
        return 61447;
    }

    /**
     * Detect the state of the box.
     *
     * @return the state of the box, or an error code on failure.
     */
    public static int getState() {
        // Holds the same MoneyBox.class lock that the synchronized static methods use, so open,
        // close and getState calls run one at a time.
        synchronized (MoneyBox.class) {
            if (!isPowerManagerModule) {
                try {
                    if (!SystemUtil.isInstallServiceApk()) {
                        Method getState = clazz.getMethod("getMoneyBoxState");
                        return (int) getState.invoke(owner);
                    } else {
                        // The service getState takes an int argument, and this overload always
                        // passes 1.
                        Method getState = clazz.getMethod("getState", Integer.TYPE);
                        return (int) getState.invoke(owner, 1);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    NoClassObjectsException exception = new NoClassObjectsException();
                    exception.printStackTrace();
                }
            } else {
                // Reads MONEYBOX_IN, the input pin, rather than the MONEYBOX_OUT pin that the open
                // methods drive.
                return mPowerManager.getPinLevel(PowerManager.Peripheral.MONEYBOX_IN);
            }
        }
        return 61447;
    }

    /**
     * Detect the state of the box.
     *
     * @param timeout_ms the timeout passed on to the service implementation
     * @return the state of the box, or an error code on failure.
     */
    public synchronized static int getState(int timeout_ms) {
        if (isPowerManagerModule) {
            // timeout_ms has no effect on this path or on the getMoneyBoxState path; only the
            // service getState receives it.
            return mPowerManager.getPinLevel(PowerManager.Peripheral.MONEYBOX_IN);
        }

        try {
            if (!SystemUtil.isInstallServiceApk()) {
                Method mopen = clazz.getMethod("getMoneyBoxState");
                return (int) mopen.invoke(owner);
            } else {
                Method getState = clazz.getMethod("getState", Integer.TYPE);
                return (int) getState.invoke(owner, timeout_ms);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            NoClassObjectsException exception = new NoClassObjectsException();
            exception.printStackTrace();
        }
        return 61447;
    }

}
