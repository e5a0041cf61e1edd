// Stand-in for React Native's ViewManager, which can't run here (see README).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
