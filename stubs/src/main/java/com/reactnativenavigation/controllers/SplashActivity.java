// Stand-in for react-native-navigation v1's SplashActivity, which can't run here (see README).
// It does the host's part: it makes the React context, creates the native modules of the
// application's packages, and passes its lifecycle and activity results to their listeners.
package com.reactnativenavigation.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.reactnativenavigation.NavigationApplication;

public class SplashActivity extends Activity {
  private ReactApplicationContext reactContext;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    reactContext = new ReactApplicationContext(getApplication());
    for (ReactPackage reactPackage : ((NavigationApplication) getApplication()).createAdditionalReactPackages()) {
      reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
    }
  }

  public ReactApplicationContext getReactContext() {
    return reactContext;
  }

  @Override
  protected void onResume() {
    super.onResume();
    reactContext.onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    reactContext.onHostPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    reactContext.onHostDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    reactContext.onActivityResult(this, requestCode, resultCode, data);
  }
}
