// Stands in for React Native's ReactApplicationContext: the app's Context as modules see it, with the
// current activity, its lifecycle and results, and the emitter whose events reach the JS side's listeners.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private final List<RCTDeviceEventEmitter> jsListeners = new CopyOnWriteArrayList<>();
  private final RCTDeviceEventEmitter emitter =
      (eventName, data) -> jsListeners.forEach(listener -> listener.emit(eventName, data));
  private volatile LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public LifecycleState getLifecycleState() {
    return lifecycleState;
  }

  /** The JS module of the given type; the device event emitter is the one JS module here. */
  public <T> T getJSModule(Class<T> type) {
    return type.cast(emitter);
  }

  /** Registers a JS-side listener: it receives every event the modules emit. */
  public void addDeviceEventListener(RCTDeviceEventEmitter listener) {
    jsListeners.add(listener);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    lifecycleState = LifecycleState.RESUMED;
    lifecycleListeners.forEach(LifecycleEventListener::onHostResume);
  }

  public void onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME;
    lifecycleListeners.forEach(LifecycleEventListener::onHostPause);
  }

  public void onHostDestroy() {
    currentActivity = null;
    lifecycleState = LifecycleState.BEFORE_CREATE;
    lifecycleListeners.forEach(LifecycleEventListener::onHostDestroy);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    activityListeners.forEach(l -> l.onActivityResult(activity, requestCode, resultCode, data));
  }
}
