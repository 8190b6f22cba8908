package com.common.apiutil.util;

public class StringUtil {

    /**
     * Hardware models, in the order of the device-type numbers the device service reports
     * (SystemUtil.getDeviceType).
     */
    public enum DeviceModelEnum {
        TPS900, M10
    }
}
