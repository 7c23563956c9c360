/*
 * Provides the React Native TurboModule manager delegate, built by the nested Factory from the
 * application context and the package list. Its native side sets up the hybrid object and reports
 * which modules it can create. An extra native library is loaded here, at most once per successful
 * load.
 */
package com.altetix.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

@SuppressWarnings("NullableProblems")
public class MainApplicationTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {
  protected MainApplicationTurboModuleManagerDelegate(
      ReactApplicationContext reactApplicationContext,
      List<ReactPackage> moduleProviders) {
    super(reactApplicationContext, moduleProviders);
  }

  @Override
  protected native HybridData initHybrid();

  native boolean canCreateTurboModule(String moduleName);

  /**
   * Static, so once any delegate has loaded the library, later delegates skip the load. The flag
   * is set only after loadLibrary returns, so a load that throws is tried again on the next call.
   */
  private static volatile boolean modulesLoaded = false;

  @Override
  protected synchronized void maybeLoadOtherSoLibraries() {
    if (!modulesLoaded) {
      SoLoader.loadLibrary("altetix_appmodules");
      modulesLoaded = true;
    }
  }

  public static class Factory extends ReactPackageTurboModuleManagerDelegate.Builder {
    @Override
    protected MainApplicationTurboModuleManagerDelegate build(
        ReactApplicationContext reactApplicationContext,
        List<ReactPackage> moduleProviders) {
      return new MainApplicationTurboModuleManagerDelegate(
          reactApplicationContext, moduleProviders);
    }
  }

}
