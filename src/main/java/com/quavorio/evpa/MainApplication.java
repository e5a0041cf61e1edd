package com.quavorio.evpa;

import com.facebook.react.ReactPackage;
import com.reactnativenavigation.NavigationApplication;

import java.util.Arrays;
import java.util.List;

/**
 * Hands the app's native packages to the React Native host.
 */
public class MainApplication extends NavigationApplication {

  @Override
  public List<ReactPackage> createAdditionalReactPackages() {
    return Arrays.<ReactPackage>asList(new BLEPackage(), new LogPackage());
  }
}
