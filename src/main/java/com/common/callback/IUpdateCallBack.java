package com.common.callback;

/**
 * Told when a module update has finished, and whether it succeeded.
 */
public interface IUpdateCallBack {

    void updateComplete(boolean success);
}
