/*
 * Reads typed values out of the embedInfo map that JS passes as a prop.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

public final class ReadableMapHelper {
    private ReadableMapHelper() {
    }

    /** The "tracks" array of strings (preferred formats) of embedInfo; null when absent. */
    public static String[] getTracks(ReadableMap embedInfo) {
        // A missing key and an explicit JS null both give null. An empty JS array gives a
        // zero-length array, so callers can tell "no preference" from "empty list".
        if (!embedInfo.hasKey("tracks") || embedInfo.isNull("tracks")) {
            return null;
        }
        ReadableArray array = embedInfo.getArray("tracks");
        String[] tracks = new String[array.size()];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = array.getString(i);
        }
        return tracks;
    }
}
