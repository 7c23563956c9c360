/*
 * Registers a native module with React Native under the name RalroniaRnBridge; as shown, it
 * supplies only that name and no callable methods.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RalroniaRnBridgeModule extends ReactContextBaseJavaModule {

    public RalroniaRnBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RalroniaRnBridge";
    }
}
