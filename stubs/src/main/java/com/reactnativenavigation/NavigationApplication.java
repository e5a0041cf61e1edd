// Stand-in for react-native-navigation v1's NavigationApplication, which can't run here (see
// README): the app lists its packages, and SplashActivity hands them to the host.
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactPackage;

import java.util.List;

public abstract class NavigationApplication extends Application {
  public abstract List<ReactPackage> createAdditionalReactPackages();
}
