/* Stand-in for the data space client API, which can't be had here: the write modifier that the code uses: update the entry with the same id, or write a new one. */
package com.mileren.client;

public class WriteModifiers {
    public static final WriteModifiers UPDATE_OR_WRITE = new WriteModifiers(2);

    private final int code;

    private WriteModifiers(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
