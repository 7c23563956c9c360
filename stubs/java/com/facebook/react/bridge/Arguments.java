/*
 * Gives Java-only containers where React Native gives native-backed ones.
 */
package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Arguments (test class path only, ahead of react-android's): the real
 * createMap/createArray build native maps, which need the app's native libraries. These return the
 * Java-only maps and arrays React Native itself uses where there is no native side.
 */
public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
