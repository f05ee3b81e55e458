/*
 * Reads the watch's night-turn-wrist setting through a VPOperateManager and can make it match a
 * requested on/off value, settling a React Native Promise with the result. All steps run on the
 * main looper, and the shared syncing flag lets only one request run at a time. Each request
 * builds two self-reposting runnables: awaitChannel waits for the channel to be free and then
 * drives a read, an optional write and a read-back, while watchdog enforces the time limits.
 * isRequestValid runs before every step and aborts when the connection changes. finishRequest
 * settles the promise once, cancels both runnables and releases syncing.
 */
package com.sellero.health;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.evmero.protocol.VPOperateManager;
import com.evmero.protocol.listener.base.IBleWriteResponse;
import com.evmero.protocol.listener.data.INightTurnWristeDataListener;
import com.evmero.protocol.model.datas.NightTurnWristeData;
import com.evmero.protocol.model.enums.ENightTurnWristeStatus;
import com.evmero.protocol.model.settings.NightTurnWristSetting;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class WristSettings {
  /**
   * Supplies the manager used to send each command; it is invoked again for every command.
   */
  private final Function0 managerProvider;
  /**
   * Takes the watch's mac and tells whether that watch is connected right now.
   */
  private final Function1 connectedChecker;
  /**
   * Yields a number that is captured when a request starts; any later change makes isRequestValid
   * end the request as disconnected.
   */
  private final Function0 revisionProvider;
  /**
   * A null result means support is not yet known (rejected as not ready), and false resolves with
   * supported=false.
   */
  private final Function0 supportedProvider;
  /**
   * Reports that another operation is using the channel; read-only requests wait for it to clear,
   * while write requests fail at once.
   */
  private final Function0 otherBusyProvider;
  /**
   * Set by the compareAndSet in requestNightTurnSetting and cleared only in finishRequest, so a
   * second request is rejected as busy until the first one settles.
   */
  private final AtomicBoolean syncing = new AtomicBoolean(false);
  /**
   * Every callback is posted here, so the per-request Ref state is read and written only on the
   * main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public WristSettings(
    Function0 manager,
    Function1 connected,
    Function0 revision,
    Function0 supported,
    Function0 otherBusy
  ) {
    Intrinsics.checkNotNullParameter(manager, "manager");
    Intrinsics.checkNotNullParameter(connected, "connected");
    Intrinsics.checkNotNullParameter(revision, "revision");
    Intrinsics.checkNotNullParameter(supported, "supported");
    Intrinsics.checkNotNullParameter(otherBusy, "otherBusy");
    this.managerProvider = manager;
    this.connectedChecker = connected;
    this.revisionProvider = revision;
    this.supportedProvider = supported;
    this.otherBusyProvider = otherBusy;
  }

  /**
   * Returns the shared flag itself, not a snapshot.
   */
  public final AtomicBoolean getSyncing() { return this.syncing; }

  /**
   * A null enabledOverride means read only; a non-null value makes the watch match it and verifies
   * the change. The checks run in a fixed order: disconnected, not ready, unsupported, busy.
   */
  public final void requestNightTurnSetting(String mac, Boolean enabledOverride, Promise promise) {
    Intrinsics.checkNotNullParameter(mac, "mac");
    Intrinsics.checkNotNullParameter(promise, "promise");
    this.mainHandler.post(() -> {
      if (!(Boolean) this.connectedChecker.invoke(mac)) {
        promise.reject("HBAND_DISCONNECTED", "请先连接当前手表");
        return;
      }
      Boolean supported = (Boolean) this.supportedProvider.invoke();
      if (supported == null) {
        promise.reject("HBAND_SETTINGS_NOT_READY", "手表正在初始化，请稍后重新读取");
        return;
      }
      if (!supported) {
        WritableMap reply = Arguments.createMap();
        reply.putBoolean("supported", false);
        promise.resolve(reply);
        return;
      }
      // Only writes fail here when the channel is busy; reads get past this point and wait inside
      // awaitChannel instead.
      if (enabledOverride != null && (Boolean) this.otherBusyProvider.invoke()) {
        promise.reject("HBAND_SETTINGS_BUSY", "手表正在同步或测量，请稍后重试");
        return;
      }
      // Claims the single request slot. From here on, every exit must go through finishRequest, or
      // syncing stays true and all later requests fail as busy.
      if (!this.syncing.compareAndSet(false, true)) {
        promise.reject("HBAND_SETTINGS_BUSY", "手表正在同步或测量，请稍后重试");
        return;
      }
      int connectionRevision = ((Number) this.revisionProvider.invoke()).intValue();
      AtomicBoolean completed = new AtomicBoolean(false);
      long requestStartedAt = SystemClock.elapsedRealtime();
      // Stays null until the first command is sent; the watchdog uses that to choose between the
      // 20 s busy limit and the 15 s reply limit.
      Ref.ObjectRef<Long> lastHeartbeatAt = new Ref.ObjectRef<>();
      // Incremented once per command, so a reply is acted on only if no newer command has been
      // sent since.
      Ref.IntRef writeSequence = new Ref.IntRef();
      // Held in Refs so each runnable can repost itself and finishRequest can remove both from the
      // handler.
      Ref.ObjectRef<Runnable> watchdog = new Ref.ObjectRef<>();
      Ref.ObjectRef<Runnable> awaitChannel = new Ref.ObjectRef<>();
      // Gives up when the channel stays busy for 20 s, or 15 s after the first command was sent.
      watchdog.element = () -> {
        if (!isRequestValid(completed, connectionRevision, this, mac, watchdog, awaitChannel, promise)) return;
        Long last = lastHeartbeatAt.element;
        // Checked every 250 ms, so a limit may be overshot by up to one interval; for example, a
        // channel busy from the start is given up at the first tick on or after 20000 ms.
        if (last == null && (SystemClock.elapsedRealtime() - requestStartedAt) >= 20000L) {
          finishRequest(completed, this, watchdog, awaitChannel, promise, "HBAND_SETTINGS_BUSY", "手表仍在同步或测量，请稍后重新读取", null);
          return;
        }
        // lastHeartbeatAt is not refreshed by later commands, so the whole read, write and
        // read-back chain must finish within these 15 s.
        if (last != null && (SystemClock.elapsedRealtime() - last >= 15000L)) {
            finishRequest(completed, this, watchdog, awaitChannel, promise, "HBAND_SETTINGS_TIMEOUT", "手表未及时确认，请重新读取设置后重试", null);
            return;
        }
        Runnable runnable = watchdog.element;
        if (runnable == null) {
          Intrinsics.throwUninitializedPropertyAccessException("watchdog");
        }
        // Keeps polling until finishRequest removes it or isRequestValid sees the request
        // completed.
        this.mainHandler.postDelayed(runnable, 250L);
      };
      // Reads the current setting first, writes only when it differs, then reads it back to verify.
      awaitChannel.element = () -> {
        if (!isRequestValid(completed, connectionRevision, this, mac, watchdog, awaitChannel, promise)) return;
        // A waiting read keeps lastHeartbeatAt null, so the watchdog's 20 s limit is what ends a
        // wait that never clears.
        if ((Boolean) this.otherBusyProvider.invoke()) {
            if (enabledOverride != null) {
                finishRequest(completed, this, watchdog, awaitChannel, promise, "HBAND_SETTINGS_BUSY", "手表正在同步或测量，请稍后重试", null);
                return;
            } else {
                Runnable runnable = awaitChannel.element;
                if (runnable == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("awaitChannel");
                }
                this.mainHandler.postDelayed(runnable, 250L);
                return;
            }
        }
        // Switches the watchdog from the busy limit to the reply limit before the first command
        // goes out.
        lastHeartbeatAt.element = SystemClock.elapsedRealtime();
        // Passing neither a setting nor a boolean makes runNightTurnCommand issue a read.
        runNightTurnCommand(this, writeSequence, completed, connectionRevision, mac, watchdog, awaitChannel, promise, null, null, before -> {
          // A write happens only when the override differs from the watch; for example, an
          // override of true when the watch already reports open resolves with the read data and
          // sends nothing.
          if (enabledOverride != null && enabledOverride.booleanValue() != before.isNightTureWirsteStatusOpen()) {
            NightTurnWristSetting requested;
            // Watches with custom time get a full setting that keeps their start, end and level,
            // so those values must be present; other watches get the plain boolean form.
            if (before.isSupportCustomSettingTime()) {
              if (before.getStartTime() == null || before.getEndTime() == null) {
                finishRequest(completed, this, watchdog, awaitChannel, promise, "HBAND_SETTINGS_INVALID", "手表返回的设置不完整，请重新读取后重试", null);
                return Unit.INSTANCE;
              }
              int level = before.getLevel();
              // Only levels 1 through 10 pass, so 0 or 11 fails as invalid.
              if (1 > level || level >= 11) {
                finishRequest(completed, this, watchdog, awaitChannel, promise, "HBAND_SETTINGS_INVALID", "手表返回的设置不完整，请重新读取后重试", null);
                return Unit.INSTANCE;
              }
              requested = new NightTurnWristSetting(
                enabledOverride.booleanValue(),
                before.getStartTime(),
                before.getEndTime(),
                before.getLevel()
              );
            } else {
              requested = null;
            }
            // The written reply's data is not inspected; its confirmation only triggers a fresh
            // read, which decides success.
            runNightTurnCommand(this, writeSequence, completed, connectionRevision, mac, watchdog, awaitChannel, promise, requested, requested == null ? enabledOverride : null, written -> {
              runNightTurnCommand(this, writeSequence, completed, connectionRevision, mac, watchdog, awaitChannel, promise, null, null, after -> {
                // A read-back that still differs from the override rejects as a mismatch and does
                // not retry.
                if (after.isNightTureWirsteStatusOpen() != enabledOverride.booleanValue()) {
                  finishRequest(completed, this, watchdog, awaitChannel, promise, "HBAND_SETTINGS_MISMATCH", "手表设置尚未生效，请重试", null);
                } else {
                  finishRequest(completed, this, watchdog, awaitChannel, promise, null, null, after);
                }
                return Unit.INSTANCE;
              });
              return Unit.INSTANCE;
            });
          } else {
            // Reached both for read-only requests and when the watch already matches the override.
            finishRequest(completed, this, watchdog, awaitChannel, promise, null, null, before);
          }
          return Unit.INSTANCE;
        });
      };
      // The watchdog's first tick comes 250 ms later, while awaitChannel starts at once within
      // this same main-thread task.
      mainHandler.postDelayed(watchdog.element, 250L);
      awaitChannel.element.run();
    });
  }

  /**
   * Sends one command: a full-setting write, a boolean write or a read, chosen by which argument
   * is non-null. Both the write status and the data listener are reposted to the main thread and
   * dropped once a newer command exists. onConfirmed runs at most once, and only for SUCCESS data.
   */
  private static void runNightTurnCommand(
    WristSettings settings,
    Ref.IntRef writeSequence,
    AtomicBoolean completed,
    int connectionRevision,
    String mac,
    Ref.ObjectRef<Runnable> watchdog,
    Ref.ObjectRef<Runnable> awaitChannel,
    Promise promise,
    NightTurnWristSetting setting,
    Boolean enabled,
    Function1<NightTurnWristeData, Unit> onConfirmed
  ) {
    if (!isRequestValid(completed, connectionRevision, settings, mac, watchdog, awaitChannel, promise)) return;
    // Replies belonging to an earlier command are ignored.
    writeSequence.element++;
    // Lets only the first data callback for this command proceed, even if the listener fires more
    // than once.
    AtomicBoolean responseReceived = new AtomicBoolean(false);
    int attemptNumber = writeSequence.element;
    IBleWriteResponse writeResponse = status -> settings.mainHandler.post(() -> {
        if (!isRequestValid(completed, connectionRevision, settings, mac, watchdog, awaitChannel, promise)) {
            return;
        }
        if (attemptNumber != writeSequence.element) {
            return;
        }
        // A status of 0 does nothing here; progress waits for the data listener.
        if (status != 0) {
            finishRequest(completed, settings, watchdog, awaitChannel, promise, "HBAND_SETTINGS_FAILED", "抬手亮屏指令发送失败，请重试", null);
        }
   });
    INightTurnWristeDataListener dataListener = new INightTurnWristeDataListener() {
      @Override
      public void onNightTurnWristeDataChange(NightTurnWristeData data) {
        settings.mainHandler.post(() -> {
          if (!isRequestValid(completed, connectionRevision, settings, mac, watchdog, awaitChannel, promise)) {
            return;
          }
          if (attemptNumber != writeSequence.element) {
            return;
          }
          if (!responseReceived.compareAndSet(false, true)) {
            return;
          }
          // Null data or any status other than SUCCESS ends the whole request, not just this
          // command.
          if (data == null || data.getOprateStauts() != ENightTurnWristeStatus.SUCCESS) {
            finishRequest(completed, settings, watchdog, awaitChannel, promise, "HBAND_SETTINGS_FAILED", "手表未确认抬手亮屏设置，请重试", null);
            return;
          }
          onConfirmed.invoke(data);
        });
      }
    };
    // Exceptions thrown while getting or casting the manager, or raised synchronously by the call
    // itself, end the request as failed.
    try {
      VPOperateManager manager = (VPOperateManager) settings.managerProvider.invoke();
      if (setting != null) {
        manager.settingNightTurnWriste(
          writeResponse,
          dataListener,
          setting
        );
      } else if (enabled != null) {
        manager.settingNightTurnWriste(
          writeResponse,
          dataListener,
          enabled.booleanValue()
        );
      } else {
        manager.readNightTurnWriste(
          writeResponse,
          dataListener
        );
      }
    } catch (Exception exception) {
      finishRequest(completed, settings, watchdog, awaitChannel, promise, "HBAND_SETTINGS_FAILED", "无法读取或同步抬手亮屏，请重新连接后重试", null);
    }
  }

  /**
   * Returns false without side effects once the request is completed. Otherwise it ends the
   * request as disconnected when the revision captured at the start no longer matches or the mac
   * is no longer connected. Every runnable and callback checks it first, so stale work stops
   * before touching the watch or the promise.
   */
  private static boolean isRequestValid(
    AtomicBoolean completed,
    int connectionRevision,
    WristSettings settings,
    String mac,
    Ref.ObjectRef<Runnable> watchdog,
    Ref.ObjectRef<Runnable> awaitChannel,
    Promise promise
  ) {
    if (completed.get()) return false;
    if (connectionRevision != ((Number) settings.revisionProvider.invoke()).intValue() || !(Boolean) settings.connectedChecker.invoke(mac)) {
      finishRequest(completed, settings, watchdog, awaitChannel, promise, "HBAND_DISCONNECTED", "手表连接已变化，请重新读取设置", null);
      return false;
    }
    return true;
  }

  private static void finishRequest(
    AtomicBoolean completed,
    WristSettings settings,
    Ref.ObjectRef<Runnable> watchdog,
    Ref.ObjectRef<Runnable> awaitChannel,
    Promise promise,
    String errorCode,
    String errorMessage,
    NightTurnWristeData data
  ) {
    // The compareAndSet lets only the first caller settle the promise, so racing timeouts and
    // replies cannot resolve or reject it twice.
    if (completed.compareAndSet(false, true)) {
      Runnable watchdogRunnable = watchdog.element;
      if (watchdogRunnable == null) {
        Intrinsics.throwUninitializedPropertyAccessException("watchdog");
      }
      settings.mainHandler.removeCallbacks(watchdogRunnable);
      Runnable awaitRunnable = awaitChannel.element;
      if (awaitRunnable == null) {
        Intrinsics.throwUninitializedPropertyAccessException("awaitChannel");
      }
      settings.mainHandler.removeCallbacks(awaitRunnable);
      // syncing is released before the promise settles, so code reacting to the result can start a
      // new request at once.
      settings.syncing.set(false);
      // An error code takes priority; otherwise the data is turned into a map with supported set
      // to true.
      if (errorCode != null) {
        promise.reject(errorCode, errorMessage);
      } else if (data != null) {
        Log.i("HBandWrist", "verified enabled=" + data.isNightTureWirsteStatusOpen() + " customTime=" + data.isSupportCustomSettingTime());
        WritableMap reply = Arguments.createMap();
        reply.putBoolean("supported", true);
        reply.putBoolean("enabled", data.isNightTureWirsteStatusOpen());
        reply.putBoolean("customTime", data.isSupportCustomSettingTime());
        if (data.getStartTime() != null) {
          // Formats hour and minute with zero padding, so hour 7 and minute 5 give "07:05"; a null
          // start or end time leaves that key out of the map.
          String formatted = String.format("%02d:%02d", data.getStartTime().hour, data.getStartTime().minute);
          Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
          reply.putString("startTime", formatted);
        }
        if (data.getEndTime() != null) {
          String formattedEnd = String.format("%02d:%02d", data.getEndTime().hour, data.getEndTime().minute);
          Intrinsics.checkNotNullExpressionValue(formattedEnd, "format(...)");
          reply.putString("endTime", formattedEnd);
        }
        promise.resolve(reply);
      }
    }
  }
}
