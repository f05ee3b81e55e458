/*
 * Drives one weather request on the main-looper handler once WeatherSync starts it. Each run first
 * revalidates the request, then applies the deadlines, and until the status command has gone out
 * either waits while otherBusyProvider reports activity or sends the command through
 * startWeatherSync. The task reposts itself tagged with the request token, so removing callbacks
 * by that token in finishRequest stops the loop. It keeps polling after sending, so the overall
 * deadline and the connection checks still apply while the watch answers.
 */
package com.sellero.health;

import android.os.SystemClock;

import com.facebook.react.bridge.Promise;
import com.evmero.protocol.listener.base.IBleWriteResponse;
import com.evmero.protocol.listener.data.IWeatherStatusDataListener;

import java.util.concurrent.atomic.AtomicBoolean;

// Polls every 200 ms: sends the weather status command once the watch is free,
// gives up after 15 s of other activity or 35 s overall.
public final class WeatherRetryTask implements Runnable {
  /**
   * Taken from elapsedRealtime, which keeps counting through deep sleep; reposting uses
   * uptimeMillis because that is the base postAtTime expects.
   */
  final long startedAt;
  final AtomicBoolean statusSent;
  final WeatherSync sync;
  final AtomicBoolean requestState;
  final Object token;
  final int initialRevision;
  final String connectedModel;
  final String mac;
  final Promise promise;
  final IBleWriteResponse settingResponse;
  final IWeatherStatusDataListener statusListener;
  final int crc;

  WeatherRetryTask(
      long startedAt,
      AtomicBoolean statusSent,
      WeatherSync sync,
      AtomicBoolean requestState,
      Object token,
      int initialRevision,
      String connectedModel,
      String mac,
      Promise promise,
      IBleWriteResponse settingResponse,
      IWeatherStatusDataListener statusListener,
      int crc
  ) {
    this.startedAt = startedAt;
    this.statusSent = statusSent;
    this.sync = sync;
    this.requestState = requestState;
    this.token = token;
    this.initialRevision = initialRevision;
    this.connectedModel = connectedModel;
    this.mac = mac;
    this.promise = promise;
    this.settingResponse = settingResponse;
    this.statusListener = statusListener;
    this.crc = crc;
  }

  @Override
  public void run() {
    if (!sync.checkRequestValid(
        requestState,
        initialRevision,
        connectedModel,
        mac,
        promise,
        token)) {
      return;
    }
    long elapsed = SystemClock.elapsedRealtime() - startedAt;
    if (elapsed >= 35_000L) {
      sync.finishRequest(requestState, promise, token, "手表未确认天气更新，请稍后重试");
      return;
    }
    if (!statusSent.get()) {
      // While the watch is busy and under 15 s, nothing happens here and the task just reposts;
      // once it is idle, the command goes out.
      if ((Boolean) sync.otherBusyProvider.invoke()) {
        if (elapsed >= 15_000L) {
          sync.finishRequest(
              requestState, promise, token, "手表仍在测量或同步，请完成后再更新天气");
          return;
        }
      } else {
        // Set before sending so no later run sends again, even when startWeatherSync ends the
        // request at once.
        statusSent.set(true);
        sync.startWeatherSync(
            settingResponse,
            statusListener,
            requestState,
            promise,
            token,
            crc);
      }
    }
    if (!requestState.get()) {
      sync.handler.postAtTime(this, token, SystemClock.uptimeMillis() + 200L);
    }
  }
}
