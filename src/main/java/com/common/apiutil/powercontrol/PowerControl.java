/*
 * Forwards power requests for device peripherals to a backend object chosen at construction, by
 * calling a method of the same name on it through reflection. When SystemUtil reports the service
 * package as installed, the constructor loads a PowerControl class from that package's code and
 * builds an instance of it. Otherwise it takes a PowerControlServiceManager class and the
 * "PowerControl" system service. Each public method then looks up its method on clazz by name and
 * parameter types and invokes it on owner while holding this object's lock. If the backend method
 * throws, the call returns 61448; a failed lookup, failed access, or a null clazz or owner returns
 * 61447 after the stack trace is printed.
 */
package com.common.apiutil.powercontrol;

import android.content.Context;
import android.content.pm.PackageManager;

import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PowerControl {
    /**
     * Backend class whose methods are looked up on every call. It stays null if the constructor
     * could not load it, and every call then ends in a NullPointerException and 61447.
     */
    private Class<?> clazz;
    /**
     * Receiver for the reflective calls: an instance of clazz in the service-package branch, or
     * the object returned by getSystemService otherwise. When it is null, invoking an instance
     * method throws NullPointerException, so calls return 61447 without reaching any backend.
     */
    private Object owner;

    public PowerControl(Context context) {
        SystemUtil.releaseReflectionLimit();
        // This test fixes which class and receiver the whole object uses; nfcPower makes the same
        // test again to pick its method name, so both places depend on it giving the same answer.
        if (SystemUtil.isInstallServiceApk()) {
            Constructor<?>[] constructors;
            try {
                String packageName = "com.common.service";
                // A context created with CONTEXT_INCLUDE_CODE for the service package supplies a
                // class loader that can load that package's classes. A missing package throws
                // NameNotFoundException and leaves clazz and owner null.
                Context mContext = context.createPackageContext(packageName,
                        Context.CONTEXT_INCLUDE_CODE
                                | Context.CONTEXT_IGNORE_SECURITY);
                clazz = mContext.getClassLoader().loadClass(
                        packageName + ".power.PowerControl");
                // The loop stops at the first declared constructor with exactly one parameter. If
                // none has one, constructor ends as the last entry in the array; if the array is
                // empty it stays null, and newInstance then throws NullPointerException.
                constructors = clazz.getDeclaredConstructors();
                Constructor<?> constructor = null;
                for (int i = 0; i < constructors.length; i++) {
                    constructor = constructors[i];
                    if (constructor.getGenericParameterTypes().length == 1) {
                        break;
                    }
                }
                // The caller's context, not the service package context, is passed to the backend
                // constructor. If that constructor throws, InvocationTargetException is caught and
                // owner stays null while clazz is already set.
                owner = constructor.newInstance(context);
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NullPointerException e3) {
                // Any NullPointerException in this block is reported by printing a new
                // NoClassObjectsException in its place, and construction still completes with
                // owner null.
                new NoClassObjectsException().printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Without the service package, the class comes from the platform SDK and the
                // receiver is the service registered as "PowerControl". If getSystemService
                // returns null, clazz is set but every later call returns 61447.
                clazz = Class.forName("com.common.sdk.power.PowerControlServiceManager");
                owner = context.getSystemService("PowerControl");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 指纹上下电
     */
    public synchronized int fingerPrintPower(int status) {
        // The method is looked up again on each call and never cached. A backend without a public
        // fingerPrintPower taking one int gives NoSuchMethodException and 61447.
        try {
            Method method = clazz.getMethod("fingerPrintPower", new Class[]{int.class});
            // invoke returns an Object that is unboxed to int here; a null result throws
            // NullPointerException and ends in 61447.
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            // InvocationTargetException means the backend method itself threw, so this distinct
            // code keeps backend errors apart from lookup and receiver failures.
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        // Reached after IllegalAccessException, NoSuchMethodException or NullPointerException,
        // including a null clazz or owner left by the constructor.
        return 61447;
    }

    /**
     * ID卡上下电
     *
     */
    public synchronized int idcardPower(int status) {
        try {
            // Same lookup, invoke and unbox steps as fingerPrintPower. status is passed through
            // unchanged; its meaning is set by the backend.
            Method method = clazz.getMethod("idcardPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;
    }

    /**
     * 以太网上下电
     *
     */
    public synchronized int ethernetPower(int status) {
        try {
            // The lock is held for both the lookup and the backend call, so a second thread
            // calling any synchronized method of this object waits until the backend returns.
            Method method = clazz.getMethod("ethernetPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;
    }

    /**
     * 芯片上下电
     */
    public synchronized int voicechipPower(int status) {
        try {
            // Only status is forwarded. With owner null, invoke throws NullPointerException and
            // 61447 comes back without reaching any backend.
            Method method = clazz.getMethod("voicechipPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;

    }

    /**
     * 芯片升级
     *
     */
    public synchronized int voicechipUpgrade(int status) {
        try {
            // Takes the same single int as the power calls and blocks under the lock until the
            // backend's voicechipUpgrade returns, however long it runs.
            Method method = clazz.getMethod("voicechipUpgrade", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;

    }

    /**
     * IC卡上下电
     *
     */
    public synchronized int iccardPower(int status) {
        try {
            // getMethod finds only a public method whose parameter list is exactly (int), so a
            // backend version taking another type yields NoSuchMethodException and 61447.
            Method method = clazz.getMethod("iccardPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;

    }

    /**
     * PSAM卡上下电
     *
     */
    public synchronized int psamcardPower(int status) {
        try {
            // status goes to the backend's psamcardPower as given; no range check is done here.
            Method method = clazz.getMethod("psamcardPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;

    }

    /**
     * 超高频上下电
     *
     */
    public synchronized int uhfPower(int status) {
        try {
            // Looked up by the exact name uhfPower with one int parameter; a backend error returns
            // 61448, and any other failure falls through to 61447.
            Method method = clazz.getMethod("uhfPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;
    }

    /**
     * 解码上下电
     *
     */
    public synchronized int decodePower(int status) {
        try {
            // Forwards status to the backend's decodePower; an int result is returned as the
            // backend produced it.
            Method method = clazz.getMethod("decodePower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;
    }

    /**
     * 扫虹膜上下电
     *
     */
    public synchronized int irisPower(int status) {
        try {
            // Forwards status to the backend's irisPower; if no backend was built, the caught
            // NullPointerException leads to 61447.
            Method method = clazz.getMethod("irisPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;
    }

    /**
     * 密码键盘上下电
     *
     */
    public synchronized int pspPower(int status) {
        try {
            // Forwards status to the backend's pspPower with the same failure codes as the other
            // single-int calls.
            Method method = clazz.getMethod("pspPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;
    }

    /**
     * USB场景摄像头上下电
     *
     */
    public synchronized int usbCameraPower(int status) {
        try {
            // Forwards status to the backend's usbCameraPower; the lookup is repeated on each
            // call.
            Method method = clazz.getMethod("usbCameraPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;
    }

    /**
     * 热敏打印上下电
     *
     */
    public synchronized int zinkPower(int status) {
        try {
            // Forwards status to the backend's zinkPower; a thrown backend error is printed and
            // mapped to 61448.
            Method method = clazz.getMethod("zinkPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;
    }

    /**
     * USB上下电
     *
     */

    public synchronized int usbPower(int status) {
        try {
            // The lookup uses (int) only, so it resolves to the backend's one-argument usbPower,
            // not the two-argument port form used by usbPower(int, int).
            Method method = clazz.getMethod("usbPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;
    }

    /**
     * USB-NFC上下电
     *
     */
    @Deprecated
    public synchronized int usbNfcPower(int status) {
        try {
            // Always asks the loaded backend for usbNfcPower. nfcPower instead chooses between
            // usbNfcPower and nfcPower.
            Method method = clazz.getMethod("usbNfcPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;
    }

    /**
     * NFC上下电
     *
     */
    public synchronized int nfcPower(int status) {
        try {
            // The system-service backend is reached through its usbNfcPower, while the
            // service-package backend is asked for nfcPower. The installation check is made again
            // here rather than stored, so it must match the result the constructor got.
            if (!(SystemUtil.isInstallServiceApk())) {
                Method method = clazz.getMethod("usbNfcPower", new Class[]{int.class});
                return (int) method.invoke(owner, status);
            } else {
                Method method = clazz.getMethod("nfcPower", new Class[]{int.class});
                return (int) method.invoke(owner, status);
            }
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;
    }

    /**
     * 其他设备上下电
     *
     */
    public synchronized int miscPower(String devName, int status) {
        try {
            // Looked up with (String, int). devName is passed as given, null included; it is not
            // checked here.
            Method method = clazz.getMethod("miscPower", new Class[]{String.class, int.class});
            return (int) method.invoke(owner, devName, status);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return 61447;
    }

    /**
     * 蜂鸣器
     *
     */
    public synchronized int beepPower(int status) {
        try {
            Method method = clazz.getMethod("beepPower", new Class[]{int.class});
            return (int) method.invoke(owner, status);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e3) {
            // Here a NullPointerException is reported as a new NoClassObjectsException, so the
            // printed trace does not show where the null arose.
            new NoClassObjectsException().printStackTrace();
        }
        return 61447;
    }

    /**
     * 获取拨码开关状态
     *
     */
    public synchronized int getDialSwitchStatus() {
        try {
            // Looked up with no parameter types, so only a no-argument getDialSwitchStatus
            // matches. Its result is returned unchanged.
            Method method = clazz.getMethod("getDialSwitchStatus");
            return (int) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e3) {
            new NoClassObjectsException().printStackTrace();
        }
        return 61447;
    }

     /**
     * USB端口上下电
     * @param port_num 端口
     * @param enable 开关
     * @return 错误代码
     */
     
    public synchronized int usbPower(int port_num, int enable) {
        try {
            // The (int, int) signature selects the backend's two-argument usbPower, separate from
            // the one-argument overload above. port_num and enable are passed in that order.
            Method method = clazz.getMethod("usbPower", new Class[]{int.class, int.class});
            return (int) method.invoke(owner, port_num, enable);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e3) {
            new NoClassObjectsException().printStackTrace();
        }
        return 61447;
    }

     /**
     * MPOS外设上下电
     * @param port_num 外设
     * @param enable 开关
     * @return 错误代码
     */
    public synchronized int mposPower(int port_num, int enable) {
        try {
            // Both values are forwarded unchanged in the order port_num, enable; no range check is
            // done here.
            Method method = clazz.getMethod("mposPower", new Class[]{int.class, int.class});
            return (int) method.invoke(owner, port_num, enable);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e3) {
            new NoClassObjectsException().printStackTrace();
        }
        return 61447;
    }

     /**
     * LAN外设上下电
     * @param port_num 外设
     * @param enable 开关
     * @return 错误代码
     */
    public synchronized int lanPower(int port_num, int enable) {
        try {
            // Same two-int lookup as mposPower, but against the backend's lanPower; failures map
            // to 61448 or 61447 in the same way.
            Method method = clazz.getMethod("lanPower", new Class[]{int.class, int.class});
            return (int) method.invoke(owner, port_num, enable);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 61448;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e3) {
            new NoClassObjectsException().printStackTrace();
        }
        return 61447;
    }

}
