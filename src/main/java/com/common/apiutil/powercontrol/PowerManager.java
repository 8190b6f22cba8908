/*
 * Wraps a power-management object loaded by reflection from the service package to switch POS
 * peripheral lines, read a pin, pass serial commands and update a module. The constructor loads it
 * only when SystemUtil reports the package as installed, and sets isSupport once an instance
 * exists. Each method looks up the method of the same name on clazz and invokes it on owner
 * through gotApi, under this object's lock. open, getPinLevel and setPinLevel check isSupport
 * first; the other methods rely on catching NullPointerException when nothing was loaded.
 */
package com.common.apiutil.powercontrol;

import android.content.Context;
import android.content.pm.PackageManager;

import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.util.SystemUtil;
import com.common.callback.IUpdateCallBack;
import com.common.callback.IUpdateCallBackHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Description: POS上、外设电源控制、端口配置
 */
@Deprecated
public class PowerManager {

    /**
     * Service package context, kept so moduleUpdate can load classes through its class loader. It
     * is null when the package is absent or createPackageContext failed.
     */
    private Context mContext;
    private Class<?> clazz;
    private Object owner;
    /**
     * Becomes true only after owner is built. While it is false, open, getPinLevel and setPinLevel
     * return 61447 at once.
     */
    private boolean isSupport = false;
    private Object gotApi() {
        return owner;
    }

    public PowerManager(Context context) {
        SystemUtil.releaseReflectionLimit();
        mContext = null;
        // Without the service package, clazz and owner stay null and isSupport stays false; no
        // other backend is tried.
        if (!SystemUtil.isInstallServiceApk())
            return;
        try {
            String packageName = "com.common.service";
            mContext = context.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE
                            | Context.CONTEXT_IGNORE_SECURITY);
            clazz = mContext.getClassLoader().loadClass(packageName + ".power.PowerManager");
            Constructor<?>[] constructors = clazz.getDeclaredConstructors();
            Constructor<?> constructor = null;
            for (int i = 0; i < constructors.length; i++) {
                constructor = constructors[i];
                if (constructor.getGenericParameterTypes().length == 1)
                    break;
            }
            // The caller's context goes to the chosen constructor: the first one with one
            // parameter, or the last declared one if none has one parameter.
            owner = constructor.newInstance(context);
            isSupport = true;
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e3) {
            new NoClassObjectsException().printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开电源管理
     *
     */
    public synchronized int open() {
        if (!isSupport)
            return 61447;
        try {
            Method method = clazz.getMethod("open");
            return (int) method.invoke(gotApi());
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
     * 关闭电源管理
     *
     */
    public synchronized void close() {
        // There is no isSupport check here. With nothing loaded, clazz is null and the caught
        // NullPointerException makes close do nothing beyond printing a trace.
        try {
            Method method = clazz.getMethod("close");
            method.invoke(gotApi());
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * 获取电源管理版本号
     *
     */
    public synchronized String getVersion() {
        try {
            Method method = clazz.getMethod("getVersion");
            // The backend's string is returned as is and may be null; the empty string comes only
            // from a caught exception.
            return (String) method.invoke(gotApi());
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return "";
    }

    /**
     * 获取外设引脚电平状态(只针对特殊外设)
     *
     */
    public synchronized int getPinLevel(Peripheral peripheral) {
        if (!isSupport)
            return 61447;
        try {
            // Only MONEYBOX_IN has a readable pin, id 8. Every other peripheral, and null, returns
            // 61447 without calling the backend.
            if (peripheral == Peripheral.MONEYBOX_IN) {
                int id = 8;
                Method method = clazz.getMethod("getPinLevel", new Class[]{int.class});
                return (int) method.invoke(gotApi(), id);
            } else {
                return 61447;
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
     * 设置对应外设引脚电平状态(只针对特殊外设)
     *
     */
    public synchronized int setPinLevel(Peripheral[] peripherals, int[] levels) {
        if (!isSupport)
            return 61447;
        try {
            // A null peripherals array throws NullPointerException here, which gives 61447. levels
            // is forwarded unchecked, so its length is not compared with peripherals. An element
            // with no pin id, MONEYBOX_IN or null, gives 61447 and nothing is set.
            int[] peripherals_id = new int[peripherals.length];
            int i = 0;
            for (Peripheral peripheral : peripherals) {
                // This chain fixes the ids: USB1 to USB6 map to 0 to 5, MPOS1 and MPOS2 to 6 and
                // 7, MONEYBOX_OUT to 9 and LAN to 10. For example, {USB2, LAN} is sent as {1, 10}
                // alongside the unchanged levels.
                if (peripheral == Peripheral.USB1) {
                    peripherals_id[i] = 0;
                } else if (peripheral == Peripheral.USB2) {
                    peripherals_id[i] = 1;
                } else if (peripheral == Peripheral.USB3) {
                    peripherals_id[i] = 2;
                } else if (peripheral == Peripheral.USB4) {
                    peripherals_id[i] = 3;
                } else if (peripheral == Peripheral.USB5) {
                    peripherals_id[i] = 4;
                } else if (peripheral == Peripheral.USB6) {
                    peripherals_id[i] = 5;
                } else if (peripheral == Peripheral.MPOS1) {
                    peripherals_id[i] = 6;
                } else if (peripheral == Peripheral.MPOS2) {
                    peripherals_id[i] = 7;
                } else if (peripheral == Peripheral.MONEYBOX_OUT) {
                    peripherals_id[i] = 9;
                } else if (peripheral == Peripheral.LAN) {
                    peripherals_id[i] = 10;
                } else {
                    // MONEYBOX_IN is input only, and a null element names no pin.
                    return 61447;
                }
                // Position i stays paired with levels[i].
                i++;
            }

            Method method = clazz.getMethod("setPinLevel", new Class[]{int[].class, int[].class});
            return (int) method.invoke(gotApi(), peripherals_id, levels);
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
     * 串口指令透传
     *
     * @param low  指令字
     * @param data 数据
     */
    public synchronized byte[] serialCommand(int low, byte[] data) {
        try {
            Method method = clazz.getMethod("serialCommand", new Class[]{int.class, byte[].class});
            // The backend's byte array is returned unchanged. A null result means either a caught
            // failure or a null reply from the backend.
            return (byte[]) method.invoke(gotApi(), low, data);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
        return null;
    }

    /**
     * update mcu module
     * @param path Update path
     * @param callBack Update progress callback
     */
    public synchronized void moduleUpdate(String path, IUpdateCallBack callBack) {
        try {
            // The backend's moduleUpdate takes IUpdateCallBack as loaded by the service package's
            // class loader, which is a different Class from this module's. The method is therefore
            // looked up with that class, and a Proxy implementing it is passed instead of
            // callBack. A null mContext ends here in a caught NullPointerException.
            Class<?> clsInterface = mContext.getClassLoader().
                    loadClass("com.common.callback.IUpdateCallBack");
            Method method = clazz.getMethod("moduleUpdate", new Class[]{String.class, clsInterface});
            IUpdateCallBackHandler updateCallBackHandler = new IUpdateCallBackHandler(callBack);
            // Each call the backend makes on the proxy is routed to updateCallBackHandler, which
            // was built from the caller's callBack.
            Object proxy = Proxy.newProxyInstance(mContext.getClassLoader(),
                    new Class[]{clsInterface}, updateCallBackHandler);
            method.invoke(gotApi(), path, proxy);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The ordinals equal the pin ids used by getPinLevel and setPinLevel, but those methods assign
     * the ids explicitly, so reordering the constants does not change what is sent.
     */
    public enum Peripheral {
        USB1, USB2, USB3, USB4, USB5, USB6, MPOS1, MPOS2, MONEYBOX_IN, MONEYBOX_OUT, LAN;
    }

}
