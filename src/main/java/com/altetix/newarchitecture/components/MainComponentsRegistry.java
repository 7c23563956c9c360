package com.altetix.newarchitecture.components;

import com.facebook.proguard.annotations.DoNotStrip;

import com.facebook.jni.HybridData;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

/**
* Class responsible to load the custom Fabric Components. This class has native methods and needs a
* corresponding C++ implementation to work correctly.
*/
@DoNotStrip
@SuppressWarnings("JniMissingFunction")
public class MainComponentsRegistry {
  static {
    // Loading the native library in the static initializer ensures it is present before any
    // constructor calls the native initHybrid.
    SoLoader.loadLibrary("fabricjni");
  }

  @DoNotStrip private final HybridData mHybridData;

  @DoNotStrip
  private native HybridData initHybrid(ComponentFactory componentFactory);

  @DoNotStrip
  private MainComponentsRegistry(ComponentFactory componentFactory) {
    // The native peer returned here is kept in mHybridData for the lifetime of this object.
    mHybridData = initHybrid(componentFactory);
  }

  @DoNotStrip
  public static MainComponentsRegistry register(ComponentFactory componentFactory) {
    // Each call builds a new registry and native peer; the constructor is private, so this is the
    // only way in.
    return new MainComponentsRegistry(componentFactory);
  }
}
