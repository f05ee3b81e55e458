// Stands in for React Native's BaseActivityEventListener.
package com.facebook.react.bridge;

public abstract class BaseActivityEventListener implements ActivityEventListener {}
