/*
 * Activity that adds nothing to the react-native-navigation SplashActivity it extends.
 */
package com.quavorio.evpa;

import com.reactnativenavigation.controllers.SplashActivity;

public class MainActivity extends SplashActivity {
}
