/*
 * Holds two int constants, playerViewId and playerUiViewId, each assigned once in a static
 * initializer.
 */
package com.ralronia.rnbridge;

public final class PlayerIds {
    public static final int playerViewId;
    public static final int playerUiViewId;

    static {
        playerViewId = 2131362396;
        playerUiViewId = 2131362680;
    }
}
