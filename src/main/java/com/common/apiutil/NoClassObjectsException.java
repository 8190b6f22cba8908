package com.common.apiutil;

/**
 * Reported when a wrapper is called before its reflective class or object was loaded, for example
 * because init was not called or the device service package is missing.
 */
public class NoClassObjectsException extends Exception {

    public NoClassObjectsException() {
        super("The device service class or object is not loaded: call init first, or install the service package");
    }
}
