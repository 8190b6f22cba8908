package com.common.apiutil.printer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.common.apiutil.CommonException;
import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The built-in thermal printer, reached through the printer class of the "com.common.service"
 * package, loaded by reflection. Every printer command of the service returns a status code; the
 * commands here throw CommonException when it is not STATUS_OK, and checkStatus returns it.
 */
public class ThermalPrinter2 {

    /**
     * The printer is ready.
     */
    public static final int STATUS_OK = 0;
    /**
     * The printer is out of paper.
     */
    public static final int STATUS_NO_PAPER = 1;

    private Class<?> clazz;
    private Object owner;

    public ThermalPrinter2(Context context) {
        SystemUtil.releaseReflectionLimit();
        // Without the service package clazz and owner stay null, and every call throws
        // CommonException.
        if (!SystemUtil.isInstallServiceApk())
            return;
        try {
            String packageName = "com.common.service";
            Context mContext = context.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE
                            | Context.CONTEXT_IGNORE_SECURITY);
            clazz = mContext.getClassLoader().loadClass(packageName + ".printer.ThermalPrinter");
            Constructor<?>[] constructors = clazz.getDeclaredConstructors();
            Constructor<?> constructor = null;
            // The first declared constructor with one parameter is given the caller's context.
            for (int i = 0; i < constructors.length; i++) {
                constructor = constructors[i];
                if (constructor.getGenericParameterTypes().length == 1)
                    break;
            }
            owner = constructor.newInstance(context);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException e2) {
            e2.printStackTrace();
        } catch (NullPointerException e3) {
            new NoClassObjectsException().printStackTrace();
        }
    }

    /**
     * Clears the printer's buffer and settings.
     */
    public synchronized void reset() throws CommonException {
        command("reset", new Class[0]);
    }

    /**
     * Reads the printer status.
     *
     * @return STATUS_OK, STATUS_NO_PAPER or another status the service reports
     */
    public synchronized int checkStatus() throws CommonException {
        return call("checkStatus", new Class[0]);
    }

    /**
     * Sets the print darkness.
     */
    public synchronized void setGray(int level) throws CommonException {
        command("setGray", new Class[]{int.class}, level);
    }

    /**
     * Prints a bitmap.
     *
     * @param isBuffer true keeps the bitmap in the printer's buffer until printString(); false
     *                 prints it at once
     */
    public synchronized void printLogo(Bitmap bitmap, boolean isBuffer) throws CommonException {
        command("printLogo", new Class[]{Bitmap.class, boolean.class}, bitmap, isBuffer);
    }

    /**
     * Prints what is in the printer's buffer.
     */
    public synchronized void printString() throws CommonException {
        command("printString", new Class[0]);
    }

    /**
     * Cuts the paper.
     */
    public synchronized void paperCut() throws CommonException {
        command("paperCut", new Class[0]);
    }

    /**
     * Calls a printer command and throws when its status is not STATUS_OK.
     */
    private void command(String name, Class<?>[] types, Object... args) throws CommonException {
        int status = call(name, types, args);
        if (status != STATUS_OK)
            throw new CommonException(name + " failed, printer status " + status);
    }

    /**
     * Calls a method of the service's printer by name and returns its status code.
     */
    private int call(String name, Class<?>[] types, Object... args) throws CommonException {
        try {
            Method method = clazz.getMethod(name, types);
            return (int) method.invoke(owner, args);
        } catch (IllegalAccessException | NoSuchMethodException e1) {
            throw new CommonException("printer service has no usable " + name, e1);
        } catch (InvocationTargetException e2) {
            throw new CommonException("printer service failed in " + name, e2.getCause());
        } catch (NullPointerException e3) {
            throw new CommonException("printer service not loaded", new NoClassObjectsException());
        }
    }
}
