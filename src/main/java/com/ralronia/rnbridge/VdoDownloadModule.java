/*
 * Registers a native module named VdoDownload with React Native; as shown, it supplies only its
 * name and context, with no callable methods.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class VdoDownloadModule extends ReactContextBaseJavaModule {

    public VdoDownloadModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "VdoDownload";
    }
}
