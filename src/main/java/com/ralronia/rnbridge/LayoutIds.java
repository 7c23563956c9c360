/*
 * Holds one int constant, layoutId, assigned once in a static initializer.
 */
package com.ralronia.rnbridge;

public final class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = 2131558428;
    }
}
