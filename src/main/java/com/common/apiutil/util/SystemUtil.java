/*
 * Bridges to a utility class shipped in the com.common.service package and reads or writes Android
 * system properties. init must run first: it lifts hidden-API limits, checks that the service
 * package is installed as a system app, then loads the service class into this process and keeps
 * one instance in the shared static fields clazz and owner. Most query methods then look up a
 * same-named method on that class by reflection and invoke it on owner. When lookup or invocation
 * fails, or init never loaded the class, they print a stack trace and return a default such as -1,
 * false or null. The property helpers use android.os.SystemProperties by reflection and do not
 * depend on init.
 */
package com.common.apiutil.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.common.apiutil.NoClassObjectsException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemUtil {
    private static final String TAG = SystemUtil.class.getSimpleName();
    /**
     * Reader type codes numbered consecutively from 0 to 5.
     */
    public static final int READER_VPOS3583 = 0;
    public static final int READER_AU9540_GCS = 1;
    public static final int READER_AU9560_GCS = 2;
    public static final int READER_AU9540_GBS = 3;
    public static final int READER_AU9560_GBS = 4;
    public static final int READER_MSR = 5;

    /**
     * Printer type codes numbered consecutively from 0 to 9.
     */
    public static final int PRINTER_HDX = 0;
    public static final int PRINTER_PRT_COMMON = 1;
    public static final int PRINTER_PRT_BAIDU = 2;
    public static final int PRINTER_JX3R02 = 3;
    public static final int PRINTER_JX3R03 = 4;

    public static final int PRINTER_JX2R22= 5;
    public static final int PRINTER_PT486F08401MB= 6;
    public static final int PRINTER_PT723F08401= 7;
    public static final int PRINTER_SY581= 8;

    public static final int PRINTER_80MM_USB_COMMON= 9;

    public static boolean tps650t_is_sy581 = true;

    /**
     * Set only by init; stays null when the service package is missing or not a system app, so
     * getMethod calls on it throw NullPointerException and the getters fall back to their
     * defaults.
     */
    private static Class<?> clazz;

    /**
     * Instance of clazz made by init through its no-argument constructor; it is the receiver of
     * the reflective calls in this class.
     */
    private static Object owner;

    /**
     * False until init runs, and false after init when the package lookup failed or the package
     * lacks FLAG_SYSTEM.
     */
    private static boolean isInstallServiceApk;

    /**
     * This method is used to initialize, call before all methods in this class
     *
     * @param context please input the application context
     */
    public static void init(Context context, String packageName) {
        // Lifts the hidden-API limits before this class does any further reflection.
        releaseReflectionLimit();

        PackageInfo packageInfo = null;
        try {
            // Flags 0 requests only basic package info; a missing package throws and leaves
            // packageInfo null.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "init: NameNotFoundException:" + e);
        }
        // Only a service package that is part of the system image is trusted: its code is loaded
        // into this process.
        isInstallServiceApk = packageInfo != null && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        Log.d(TAG, "init: isInstallServiceApk=" + isInstallServiceApk);
        // Without the system service package, clazz and owner stay unset and later calls take
        // their fallback paths.
        if (!isInstallServiceApk) return;
        try {
            // CONTEXT_INCLUDE_CODE lets the returned context's class loader load that package's
            // classes, and CONTEXT_IGNORE_SECURITY must accompany it to load code from another
            // package.
            Context con = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ClassLoader classLoader = con.getClassLoader();
            clazz = classLoader.loadClass("com.telpo.tps550.api.util.SystemUtil");
            // newInstance needs an accessible no-argument constructor; a failure is only printed
            // and leaves owner null.
            owner = clazz.newInstance();
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException | IllegalAccessException |
                InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
    }

    /*** Return hardware model *@see {@link StringUtil.DeviceModelEnum}
     */
    public static int getDeviceType() {
        // Without the service package this returns a fixed ordinal from StringUtil.DeviceModelEnum
        // rather than -1.
        if (!isInstallServiceApk()) {
            return StringUtil.DeviceModelEnum.TPS900.ordinal();
        }
        int value = -1;
        try {
            Method method = clazz.getMethod("getDeviceType");
            // The cast unboxes an Integer, so a null result throws NullPointerException and value
            // stays -1.
            value = (int) method.invoke(owner);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

            new NoClassObjectsException().printStackTrace();
        }
        return value;
    }

    /**
     * Reads an Android system property, returning def on failure.
     */
    public static String getProperty(String key, String def) {
        String result = def;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            // Looks up the static get(String, String); invoke ignores the receiver for a static
            // method, so passing clazz has no effect.
            Method method = clazz.getMethod("get", new Class[]{String.class, String.class});
            // On any exception result stays def, e.g. getProperty("a.b", "7") returns "7" when the
            // read fails.
            result = (String) method.invoke(clazz, new Object[]{key, def});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the requested value whether or not the set succeeded, so the result does not confirm
     * that the property was written.
     */
    public static String setProperty(String key, String value) {
        String result = value;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("set", new Class[]{String.class, String.class});
            method.invoke(clazz, new Object[]{key, value});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getInternalModel() {
        // Falls back to the empty default when the property is unset or cannot be read.
        return getProperty("ro.internal.model", "");

    }

    /**
     * Has no isInstallServiceApk check: before a successful init clazz is null and the
     * NullPointerException path returns -1.
     */
    public static int getPrinterType() {
        int value = -1;
        try {
            Method method = clazz.getMethod("getPrinterType");
            value = (int) method.invoke(owner);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

            new NoClassObjectsException().printStackTrace();
        }
        return value;
    }

    public static int getPrinter5880() {
        int value = -1;
        try {
            Method method = clazz.getMethod("getPrinter5880");
            value = (int) method.invoke(owner);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

            new NoClassObjectsException().printStackTrace();
        }

        return value;
    }
    /**
     * Calls the service's no-argument checkPrinter581; -1 on any failure.
     */
    public static int checkPrinter581() {
        int value = -1;
        try {
            Method method = clazz.getMethod("checkPrinter581");
            value = (int) method.invoke(owner);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return value;
    }
    /**
     * getMethod's parameter list selects the service overload that takes a Context, distinct from
     * the no-argument one above.
     */
    public static int checkPrinter581(Context context) {
        int value = -1;
        try {
            Method method = clazz.getMethod("checkPrinter581", Context.class);
            value = (int) method.invoke(owner, context);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

            new NoClassObjectsException().printStackTrace();
        }

        return value;
    }

    public static void writeTxtToFile(String strcontent, String strFilePath) {
        // Returns early without writing when init did not load the class, rather than reaching the
        // NullPointerException catch.
        if (clazz == null || owner == null) return;
        try {
            Method method = clazz.getMethod("writeTxtToFile", String.class, String.class);
            method.invoke(owner, strcontent, strFilePath);

        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
    }

    /**
     * Returns null when the class is not loaded or the call fails; getPrinterSY581Baudrate treats
     * null as no file content.
     */
    public static String getFileContent(String strFilePath) {
        String value = null;
        try {
            Method method = clazz.getMethod("getFileContent", String.class);
            value = (String) method.invoke(owner, strFilePath);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

            new NoClassObjectsException().printStackTrace();
        }

        return value;
    }

    public static String getJarVersion() {
        // Null on any failure, including a call made before init loaded the class.
        String value = null;
        try {
            Method method = clazz.getMethod("getJarVersion");
            value = (String) method.invoke(owner);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

            new NoClassObjectsException().printStackTrace();
        }
        return value;
    }

    public static boolean isInstallServiceApk() {
        return isInstallServiceApk;
    }

    /**
     * Exempts all hidden APIs from the runtime's reflection restrictions on Android 10 and later.
     */
    public static void releaseReflectionLimit() {
        // API 28 and earlier return at once; the exemption is applied only from API 29 on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) return;
        try {
            // Obtains forName and getDeclaredMethod as Method objects and uses them to reach the
            // VMRuntime members, instead of calling those lookups directly.
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            Class<?> vmRuntimeClass = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", new Class[0]);
            Method setHiddenApiExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[]{String[].class});
            if (getRuntime != null && setHiddenApiExemptions != null) {
                Object invoke = getRuntime.invoke(null);
                // The cast to Object passes the array as the single argument instead of spreading
                // it as varargs; the prefix "L" matches every class type signature, so all hidden
                // members become exempt.
                setHiddenApiExemptions.invoke(invoke, (Object) new String[]{"L"});
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Here NullPointerException is caught together with the other exceptions, so an unloaded class
     * prints that trace itself and the method returns false.
     */
    public static boolean checkIs80mmCommonPrinter(Context context) {
        boolean result = false;
        try {
            Method method = clazz.getMethod("checkIs80mmCommonPrinter", Context.class);
            result = (boolean) method.invoke(owner, context);

        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    /*
    * @Return SystemUtil.getProperty("ro.reader.iccard.type", ""); 0:VP3583
    * next: the service's getICCReaderType value, -1 on failure
    */
    public static int getICCReaderType() {
        // A non-empty property takes precedence over the service; Integer.parseInt throws
        // NumberFormatException for a non-numeric value, and this method does not catch it.
        String type = getProperty("ro.reader.iccard.type", "");
        if (!type.isEmpty()) {
            // For example the property value "0" returns 0, which equals READER_VPOS3583.
            return Integer.parseInt(type);
        } else {
            // -1 when the service lookup or call fails.
            int value = -1;
            try {
                Method method = clazz.getMethod("getICCReaderType");
                value = (int) method.invoke(owner);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {

                new NoClassObjectsException().printStackTrace();
            }
            return value;
        }
    }



    /**
     * Returns 921600 if the printer version file says SY581_921600, otherwise 460800.
     **/
    public static int getPrinterSY581Baudrate() {
        int baudrate=460800;
        // A null result, as when the service class is not loaded, keeps the 460800 default.
        String printrVersion = getFileContent("/sdcard/tpsdk/printerVersion.txt");
        if(printrVersion!=null)
        {
            // Only the exact text matches: "SY581_921600" gives 921600, while any other content,
            // even with a trailing newline, gives 460800.
            if(printrVersion.equals("SY581_921600"))
                baudrate =921600;
            else
                baudrate =460800;
        }
        return  baudrate;
    }

    public static int getCpuRate(){
        // -1 on any failure, like the other int getters in this class.
        int value=-1;
        try{
            Method method = clazz.getMethod("getCpuRate");
            value =(int)method.invoke(owner);
        }catch(IllegalAccessException | InvocationTargetException | NoSuchMethodException e){
            e.printStackTrace();
        } catch (NullPointerException e){
            new NoClassObjectsException().printStackTrace();
        }
        return value;
    }

    public static int getMemRate(){
        // -1 on any failure, including a call before init loaded the class.
        int value=-1;
        try{
            Method method = clazz.getMethod("getMemRate");
            value =(int)method.invoke(owner);
        }catch(IllegalAccessException | InvocationTargetException | NoSuchMethodException e){
            e.printStackTrace();
        } catch (NullPointerException e){
            new NoClassObjectsException().printStackTrace();
        }
        return value;
    }

    public static int getCpuTem(){
        // -1 on any failure; the value comes unchanged from the service's getCpuTem.
        int value=-1;
        try{
            Method method = clazz.getMethod("getCpuTem");
            value =(int)method.invoke(owner);
        }catch(IllegalAccessException | InvocationTargetException | NoSuchMethodException e){
            e.printStackTrace();
        } catch (NullPointerException e){
            new NoClassObjectsException().printStackTrace();
        }
        return value;
    }
    /**
     * PN512 검지
     */
    public static boolean isPN512NFC() {
        // False when the class is not loaded or the call fails, so false alone does not tell a
        // failed call from a negative answer.
        boolean value = false;
        try{
            Method method = clazz.getMethod("isPN512NFC");
            value=(boolean)method.invoke(owner);
        }catch(IllegalAccessException | InvocationTargetException | NoSuchMethodException e){
            e.printStackTrace();
        } catch (NullPointerException e){
            new NoClassObjectsException().printStackTrace();
        }
        return  value;
    }

    public static String[] getDeviceSupport(){
        // Null on failure, so callers must check it before reading the array.
        String  value[]=null;
        try{
            Method method = clazz.getMethod("getDeviceSupport");
            value= (String[]) method.invoke(owner);
        }catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e){
            e.printStackTrace();
        }catch (NullPointerException e){
            new NoClassObjectsException().printStackTrace();
        }
        return  value;
    }
}
