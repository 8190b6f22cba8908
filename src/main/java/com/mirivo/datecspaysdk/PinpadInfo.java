package com.mirivo.datecspaysdk;

/**
 * What the pinpad reports about itself (GET_INFO).
 */
public class PinpadInfo {

    public String model;
    public String serialNumber;
    public String version;
    public String terminalID;
    public int menuType;
}
