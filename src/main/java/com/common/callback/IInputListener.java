package com.common.callback;

public interface IInputListener {

    /**
     * An input line changed.
     *
     * @param input the input number
     * @param level the new level
     */
    void input(int input, int level);

    /**
     * A card was read on the Wiegand input.
     */
    void wiegandInput(byte[] data);
}
