// Stands in for React Native's ReactActivity: hands its lifecycle, results and back presses to React.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Passes lifecycle changes and activity results to the host's shared React context.
 */
public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate reactActivityDelegate;

  protected abstract String getMainComponentName();

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  public ReactActivityDelegate getReactActivityDelegate() {
    return reactActivityDelegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // React Native makes the delegate in the constructor; here it stays null until onCreate.
    reactActivityDelegate = createReactActivityDelegate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    reactContext().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    reactContext().onHostPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    reactContext().onHostDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    reactContext().onActivityResult(this, requestCode, resultCode, data);
  }

  /** No JS handles the back press here, so it goes straight to the default handling. */
  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }

  private ReactApplicationContext reactContext() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
  }
}
