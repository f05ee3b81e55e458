/*
 * Validates a weather snapshot from React Native and pushes it to the connected watch in a
 * two-step exchange run on the main-looper handler. requestWeather checks every field on the
 * caller's thread, rejects the call while another update runs, and posts startUpdate. startUpdate
 * builds per-request flags, a token, a 16-bit crc and callbacks for write results, status replies
 * and content replies. WeatherRetryTask sends the status command once the watch is free, a
 * successful status reply triggers sendWeatherData, and a content reply with the same crc resolves
 * the promise. Every path ends in finishRequest, which runs once per request and releases the busy
 * flag.
 */
package com.sellero.health;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.evmero.protocol.VPOperateManager;
import com.evmero.protocol.listener.base.IBleWriteResponse;
import com.evmero.protocol.listener.data.IWeatherStatusDataListener;
import com.evmero.protocol.model.datas.TimeData;
import com.evmero.protocol.model.datas.WeatherData2;
import com.evmero.protocol.model.datas.weather.WeatherData;
import com.evmero.protocol.model.datas.weather.WeatherEvery3Hour;
import com.evmero.protocol.model.datas.weather.WeatherEveryDay;
import com.evmero.protocol.model.enums.EWeatherOprateStatus;
import com.evmero.protocol.model.enums.EWeatherType;
import com.evmero.protocol.model.settings.WeatherStatusSetting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class WeatherSync {
  /**
   * Returns the VPOperateManager; it is called again on each use rather than held.
   */
  private final Function0 managerProvider;
  /**
   * Given the MAC address, tells whether that device is connected; this is one of the four checks
   * in matchesConnection.
   */
  private final Function1<String, Boolean> connectedCheck;
  /**
   * Returns a Number; a request records it at start and fails as soon as the current value
   * differs.
   */
  private final Function0 revisionProvider;
  private final Function0 modelProvider;
  /**
   * Returns a Boolean; WeatherRetryTask holds back the status command while it is true.
   */
  final Function0 otherBusyProvider;
  /**
   * Callbacks, retries and finishes all run through this main-thread handler, so the per-request
   * flags created in startUpdate are only touched on that thread.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * True from a successful compareAndSet in requestWeather until finishRequest, so only one update
   * runs at a time.
   */
  private final AtomicBoolean updating = new AtomicBoolean(false);
  /**
   * Seeded with the low 16 bits of the wall clock. Each startUpdate increments it and masks the
   * result to 16 bits, so 0xffff plus one gives crc 0, and an earlier request's replies carry a
   * different crc.
   */
  private final AtomicInteger sequence = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff));
  /**
   * Id of the request in progress. It is set in requestWeather before startUpdate is posted and
   * cleared by finishRequest, which lets cancelPending skip ids that are no longer current.
   */
  private volatile String pendingId;
  /**
   * Installed by startUpdate for the current request and cleared by finishRequest.
   */
  private volatile Function0 cancelAction;
  /**
   * Installed by startUpdate and never cleared, but calling it after its request has ended does
   * nothing, because finishRequest returns early once that request is finished.
   */
  private volatile Function0 disconnectAction;

  public WeatherSync(
      Function0 manager,
      Function1<String, Boolean> connected,
      Function0 revision,
      Function0 model,
      Function0 otherBusy
  ) {
    managerProvider = manager;
    connectedCheck = connected;
    revisionProvider = revision;
    modelProvider = model;
    otherBusyProvider = otherBusy;
  }

  public final AtomicBoolean getUpdating() {
    return updating;
  }

  /**
   * Runs on the handler: a null id cancels whatever is pending, otherwise only the request whose
   * id equals pendingId is cancelled.
   */
  public final void cancelPending(final String id) {
    handler.post(
        () -> {
          if (id == null || Objects.equals(id, pendingId)) {
            Function0 cancel = cancelAction;
            if (cancel != null) {
              cancel.invoke();
            }
          }
        });
  }

  /** A dropped link ends the pending request as a changed connection. */
  public final void handleDisconnect() {
    handler.post(
        () -> {
          Function0 end = disconnectAction;
          if (end != null) {
            end.invoke();
          }
        });
  }

  /**
   * Every check runs on the calling thread before the busy flag is touched, so malformed or stale
   * data is rejected as invalid even while another update is running. Any exception inside the
   * try, including a null id's length call, ends in the same HBAND_WEATHER_INVALID rejection.
   */
  public final void requestWeather(String id, String mac, ReadableMap data, Promise promise) {
    final String city;
    final TimeData timeData;
    final int temperatureC;
    final int weather;
    final int uvIndex;
    final List<WeatherEvery3Hour> hourly;
    final List<WeatherEveryDay> daily;
    try {
      int idLength = id.length();
      // The pattern checks only the length of 17 and the allowed characters, not where the colons
      // fall.
      if (idLength < 1 || idLength > 100 || !new Regex("^[0-9A-Fa-f:]{17}$").matches(mac)) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      String rawCity = data.getString("city");
      city = rawCity == null ? "" : StringsKt.trim(rawCity).toString();
      // The trimmed city must be non-empty and at most 120 bytes in UTF-8, so 40 three-byte
      // characters still pass.
      if (city.isEmpty() || city.getBytes(Charsets.UTF_8).length > 120) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      long retrievedAt = (long) readDouble(data, "retrievedAtMs", 1.0, 9.223372036854776E18);
      long age = System.currentTimeMillis() - retrievedAt;
      // The snapshot age must lie between one minute in the future and ten minutes in the past: a
      // snapshot retrieved 9 minutes ago passes, one retrieved 11 minutes ago fails.
      if (age < -60_000L || age > 600_000L) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      temperatureC = MathKt.roundToInt(readDouble(data, "temperatureC", -90.0, 65.0));
      // The cast truncates, so 5.7 becomes 5 before the set check; readWeatherState instead
      // requires a whole number.
      int state = (int) readDouble(data, "weatherState", 0.0, 255.0);
      if (!SetsKt.setOf(new Integer[] {0, 5, 13, 17, 21, 25, 33, 41, 49, 57, 73, 85, 101, 255})
          .contains(state)) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      weather = state;
      uvIndex = MathKt.roundToInt(readDouble(data, "uvIndex", 0.0, 30.0));
      int windScale = MathKt.roundToInt(readDouble(data, "windScale", 0.0, 17.0));
      // Unlike the hourly and daily entries, the current uvIndex may reach 30 and visibility may
      // reach 100000.
      double visibility = readDouble(data, "visibilityMeters", 0.0, 100_000.0);
      ReadableArray hourlySource = data.getArray("hourly");
      if (hourlySource == null) {
        throw new IllegalArgumentException();
      }
      ReadableArray dailySource = data.getArray("daily");
      if (dailySource == null) {
        throw new IllegalArgumentException();
      }
      if (hourlySource.size() != 72 || dailySource.size() != 3) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      ReadableMap first = hourlySource.getMap(0);
      if (first == null) {
        throw new IllegalArgumentException();
      }
      // The first hourly entry must fall within one hour either side of retrieval, and it anchors
      // the whole hourly series.
      long firstTime =
          (long) readDouble(first, "timeMs", retrievedAt - 3_600_000.0, retrievedAt + 3_600_000.0);
      Calendar localTime = parseLocalTime(first);
      // Shifts the first entry's local wall-clock time by the gap to retrieval, giving the local
      // time at retrieval: localTime 14:00:00 with timeMs 20 minutes before retrievedAt becomes
      // 14:20:00.
      localTime.setTimeInMillis(localTime.getTimeInMillis() + (retrievedAt - firstTime));
      timeData = toTimeData(localTime);
      List<Pair<Long, WeatherEvery3Hour>> timedHours = new ArrayList<>();
      for (int index = 0; index < hourlySource.size(); index++) {
        ReadableMap map = hourlySource.getMap(index);
        if (map == null) {
          throw new IllegalArgumentException();
        }
        long time = (long) readDouble(map, "timeMs", firstTime, firstTime + 72 * 3_600_000.0);
        // Each entry must sit exactly index hours after the first, so a gap, a duplicate or a
        // reordering fails; index 3, for example, needs firstTime plus 10,800,000 ms.
        if (time != index * 3_600_000L + firstTime) {
          throw new IllegalArgumentException("Failed requirement.");
        }
        int temperature = MathKt.roundToInt(readDouble(map, "temperatureC", -90.0, 65.0));
        // Fahrenheit is computed from the already rounded Celsius value: 21 gives 69.8, which
        // rounds to 70.
        timedHours.add(
            TuplesKt.to(
                time,
                WeatherDataFactory.every3Hour(
                    toTimeData(parseLocalTime(map)),
                    MathKt.roundToInt(temperature * 1.8 + 32),
                    temperature,
                    MathKt.roundToInt(readDouble(map, "uvIndex", 0.0, 15.0)),
                    readWeatherState(map, "weatherState"),
                    MathKt.roundToInt(readDouble(map, "windScale", 0.0, 17.0)),
                    readDouble(map, "visibilityMeters", 0.0, 65_535.0))));
      }
      // Current conditions come first, followed by the forecast hours after retrieval, at most 72.
      WeatherEvery3Hour current =
          WeatherDataFactory.every3Hour(
              timeData,
              MathKt.roundToInt(temperatureC * 1.8 + 32),
              temperatureC,
              uvIndex,
              weather,
              windScale,
              visibility);
      Collection<WeatherEvery3Hour> currentHours = CollectionsKt.listOf(current);
      List<Pair<Long, WeatherEvery3Hour>> futureHours = new ArrayList<>();
      for (Pair<Long, WeatherEvery3Hour> entry : timedHours) {
        // Only strictly later entries are kept: if firstTime equals retrievedAt, the first entry
        // is dropped and 71 forecast hours remain.
        if (entry.getFirst() > retrievedAt) {
          futureHours.add(entry);
        }
      }
      List<WeatherEvery3Hour> futureItems = new ArrayList<>();
      for (Pair<Long, WeatherEvery3Hour> entry : futureHours) {
        futureItems.add(entry.getSecond());
      }
      // The list is capped at 72 items. If all 72 hours lie after retrieval, current plus 72 makes
      // 73 and the last hour is dropped; if firstTime is 30 minutes before retrieval, 71 future
      // hours plus current fit exactly.
      hourly = CollectionsKt.take(CollectionsKt.plus(currentHours, futureItems), 72);
      daily = new ArrayList<>();
      for (int index = 0; index < dailySource.size(); index++) {
        ReadableMap map = dailySource.getMap(index);
        if (map == null) {
          throw new IllegalArgumentException();
        }
        long time =
            (long) readDouble(
                map, "timeMs", retrievedAt - 24 * 3_600_000.0, retrievedAt + 72 * 3_600_000.0);
        if (index == 0) {
          // The first day must contain retrieval: its start is at or before retrievedAt and less
          // than 24 hours earlier.
          if (time > retrievedAt || retrievedAt >= time + 24 * 3_600_000L) {
            throw new IllegalArgumentException("Failed requirement.");
          }
        } else {
          ReadableMap firstDay = Objects.requireNonNull(dailySource.getMap(0));
          // Later days must start exactly index days after the first. The first day's timeMs is
          // read here with getDouble directly, since it already passed the range check when index
          // 0 was processed.
          if (time != (long) firstDay.getDouble("timeMs") + index * 24 * 3_600_000L) {
            throw new IllegalArgumentException("Failed requirement.");
          }
        }
        int high = MathKt.roundToInt(readDouble(map, "temperatureMaxC", -90.0, 65.0));
        int low = MathKt.roundToInt(readDouble(map, "temperatureMinC", -90.0, 65.0));
        // Equal values are allowed; only a low above the high fails.
        if (low > high) {
          throw new IllegalArgumentException("Failed requirement.");
        }
        daily.add(
            WeatherDataFactory.everyDay(
                toTimeData(parseLocalTime(map)),
                high,
                low,
                MathKt.roundToInt(readDouble(map, "uvIndex", 0.0, 15.0)),
                readWeatherState(map, "dayState"),
                readWeatherState(map, "nightState"),
                MathKt.roundToInt(readDouble(map, "windScale", 0.0, 17.0)),
                readDouble(map, "visibilityMeters", 0.0, 65_535.0)));
      }
    } catch (Exception error) {
      promise.reject("HBAND_WEATHER_INVALID", "天气数据不完整或已过期，请重新获取");
      return;
    }
    // The flag is claimed only after validation succeeds, and a second request arriving meanwhile
    // is rejected as busy without affecting the running one.
    if (!updating.compareAndSet(false, true)) {
      promise.reject("HBAND_WEATHER_BUSY", "正在更新天气，请稍后重试");
      return;
    }

    // The revision is captured now, on the caller's thread, so a reconnect that happens before
    // startUpdate runs already counts as a change.
    int initialRevision = ((Number) revisionProvider.invoke()).intValue();
    pendingId = id;
    handler.post(
        () ->
            startUpdate(
                promise,
                initialRevision,
                mac,
                timeData,
                temperatureC,
                weather,
                uvIndex,
                city,
                hourly,
                daily));
  }

  /**
   * Runs on the handler. Each call creates a fresh token and finish flag, so callbacks of an older
   * request see their own finished flag and stop, and a removal by token affects only this
   * request's retry posts.
   */
  private void startUpdate(
      Promise promise,
      int initialRevision,
      String mac,
      TimeData timeData,
      int temperatureC,
      int weather,
      int uvIndex,
      String city,
      List<WeatherEvery3Hour> hourly,
      List<WeatherEveryDay> daily
  ) {
    AtomicBoolean requestState = new AtomicBoolean(false);
    AtomicBoolean contentSent = new AtomicBoolean(false);
    long startedAt = SystemClock.elapsedRealtime();
    int crc = sequence.incrementAndGet() & 0xffff;
    Object token = new Object();
    // The model recorded at start is the value matchesConnection later compares against.
    String connectedModel = (String) modelProvider.invoke();
    cancelAction =
        () -> {
          finishRequest(requestState, promise, token, "天气更新已取消");
          return Unit.INSTANCE;
        };
    disconnectAction =
        () -> {
          finishRequest(requestState, promise, token, "手表连接已变化，请重新获取天气");
          return Unit.INSTANCE;
        };
    // A nonzero write result ends the request; code 0 is ignored, because completion comes from
    // the listeners.
    IBleWriteResponse settingResponse =
        code ->
            handler.post(
                () -> {
                  if (checkRequestValid(
                          requestState, initialRevision, connectedModel, mac, promise, token)
                      && code != 0) {
                    finishRequest(requestState, promise, token, "天气指令发送失败，请保持手表连接后重试");
                  }
                });
    // Acts only after the content has been sent. Replies whose crc differs from this request's are
    // ignored, so a late reply from an earlier request cannot resolve this one.
    IWeatherStatusDataListener contentListener =
        status ->
            handler.post(
                () -> {
                  if (checkRequestValid(
                          requestState, initialRevision, connectedModel, mac, promise, token)
                      && contentSent.get()
                      && status != null) {
                    EWeatherOprateStatus oprate = status.getOprate();
                    if (oprate == EWeatherOprateStatus.SETTING_CONTENT_SUCCESS) {
                      if (status.getCrc() == crc) {
                        finishRequest(requestState, promise, token, null);
                      }
                    } else if (oprate == EWeatherOprateStatus.SETTING_CONTENT_FAIL
                        && status.getCrc() == crc) {
                      finishRequest(requestState, promise, token, "手表未接受天气数据，请稍后重试");
                    }
                  }
                });
    // Acts only before the content is sent, so a repeated status success cannot send twice; unlike
    // the content listener, it does not compare the crc.
    IWeatherStatusDataListener statusListener =
        status ->
            handler.post(
                () -> {
                  if (checkRequestValid(
                          requestState, initialRevision, connectedModel, mac, promise, token)
                      && !contentSent.get()
                      && status != null) {
                    EWeatherOprateStatus oprate = status.getOprate();
                    if (oprate == EWeatherOprateStatus.SETTING_STATUS_SUCCESS) {
                      sendWeatherData(
                          contentSent,
                          timeData,
                          temperatureC,
                          settingResponse,
                          weather,
                          uvIndex,
                          crc,
                          contentListener,
                          city,
                          hourly,
                          daily,
                          requestState,
                          initialRevision,
                          connectedModel,
                          mac,
                          token,
                          promise);
                    } else if (oprate == EWeatherOprateStatus.SETTING_STATUS_FAIL) {
                      finishRequest(requestState, promise, token, "手表未接受天气设置");
                    }
                  }
                });
    AtomicBoolean statusSent = new AtomicBoolean(false);
    // The first run happens immediately; later runs are reposted by the task itself.
    new WeatherRetryTask(
            startedAt,
            statusSent,
            this,
            requestState,
            token,
            initialRevision,
            connectedModel,
            mac,
            promise,
            settingResponse,
            statusListener,
            crc)
        .run();
  }

  /**
   * contentSent is set before the manager call, so both the status listener's gate and the guard
   * here stop a second send.
   */
  private void sendWeatherData(
      AtomicBoolean contentSent,
      TimeData timeData,
      int temperatureC,
      IBleWriteResponse settingResponse,
      int weather,
      int uvIndex,
      int crc,
      IWeatherStatusDataListener contentListener,
      String city,
      List<WeatherEvery3Hour> hourly,
      List<WeatherEveryDay> daily,
      AtomicBoolean requestState,
      int initialRevision,
      String connectedModel,
      String mac,
      Object token,
      Promise promise
  ) {
    if (!checkRequestValid(requestState, initialRevision, connectedModel, mac, promise, token)
        || contentSent.get()) {
      return;
    }
    contentSent.set(true);
    double degreeF = temperatureC * 1.8 + 32;
    try {
      int roundedDegreeF = MathKt.roundToInt(degreeF);
      VPOperateManager manager = (VPOperateManager) managerProvider.invoke();
      // Watches reporting isUMweather get only the current conditions, as a single WeatherData2
      // item; city, hourly and daily are not sent on this path.
      if (manager.getFunctionCheck().isUMweather()) {
        manager.settingWeatherData2(
            settingResponse,
            CollectionsKt.listOf(new WeatherData2(timeData, roundedDegreeF, temperatureC, weather, uvIndex, crc)),
            contentListener);
        return;
      }
      // Other watches get the full payload with city, the hourly list and the three days, tagged
      // with the same crc the content listener waits for.
      manager.settingWeatherData(
          settingResponse,
          new WeatherData(crc, city, 0, timeData, hourly, daily),
          contentListener);
    } catch (Exception error) {
      // Any exception from the manager ends the request at once instead of leaving it to the 35 s
      // timeout.
      finishRequest(requestState, promise, token, "天气同步失败，请稍后重试");
    }
  }

  /**
   * First step of the exchange, called once per request by WeatherRetryTask. The status setting
   * carries the crc and turns weather on, and the watch's reply goes to statusListener.
   */
  void startWeatherSync(
      IBleWriteResponse settingResponse,
      IWeatherStatusDataListener statusListener,
      AtomicBoolean requestState,
      Promise promise,
      Object token,
      int crc
  ) {
    try {
      // Firmware without weather support ends the request before anything is written.
      if (!((VPOperateManager) managerProvider.invoke()).getFunctionCheck().checkWeather()) {
        finishRequest(requestState, promise, token, "当前手表固件未开放天气功能");
        return;
      }
      WeatherStatusSetting setting = new WeatherStatusSetting();
      setting.setCrc(crc);
      setting.setOpen(true);
      setting.seteWeather(EWeatherType.C);
      ((VPOperateManager) managerProvider.invoke())
          .settingWeatherStatusInfo(settingResponse, setting, statusListener);
    } catch (Exception error) {
      finishRequest(requestState, promise, token, "无法开始天气同步，请稍后重试");
    }
  }

  /**
   * Returns false silently for a finished request. For a changed connection it also ends the
   * request with the connection-changed error, so callers only need to stop.
   */
  boolean checkRequestValid(
      AtomicBoolean resultState,
      int initialRevision,
      String connectedModel,
      String mac,
      Promise promise,
      Object token
  ) {
    if (resultState.get()) {
      return false;
    }
    if (!matchesConnection(initialRevision, connectedModel, mac)) {
      finishRequest(resultState, promise, token, "手表连接已变化，请重新获取天气");
      return false;
    }
    return true;
  }

  /**
   * Runs at most once per request because of resultState. Removing callbacks by token cancels the
   * pending retry task; the listener posts carry no token and still run, but they find the request
   * finished. Each caller in these two classes reaches it from the main-looper handler.
   */
  void finishRequest(AtomicBoolean resultState, Promise promise, Object token, String error) {
    if (resultState.get()) {
      return;
    }
    resultState.set(true);
    handler.removeCallbacksAndMessages(token);
    pendingId = null;
    cancelAction = null;
    updating.set(false);
    if (error == null) {
      promise.resolve(Boolean.TRUE);
      return;
    }
    promise.reject("HBAND_WEATHER_FAILED", error);
  }

  private boolean matchesConnection(int initialRevision, String connectedModel, String mac) {
    // All four conditions must hold: the revision is unchanged since the request, the model
    // captured at start is in the fixed set, the current model still equals it, and the MAC is
    // connected. An unlisted model therefore fails the same way as a changed connection.
    return ((Number) revisionProvider.invoke()).intValue() == initialRevision
        && CollectionsKt.contains(SetsKt.setOf(new String[] {"ET650", "ET474", "ET491", "S105"}), connectedModel)
        && Objects.equals(modelProvider.invoke(), connectedModel)
        && connectedCheck.invoke(mac);
  }

  // Value must be finite and within [min, max].
  private static double readDouble(ReadableMap map, String key, double min, double max) {
    double value = map.getDouble(key);
    // The tests are written as negated comparisons, so NaN fails every one of them and infinities
    // fail the first.
    if (!(Math.abs(value) <= Double.MAX_VALUE) || !(min <= value) || !(value <= max)) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    return value;
  }

  private static int readWeatherState(ReadableMap map, String key) {
    double value = readDouble(map, key, 0.0, 255.0);
    int state = (int) value;
    // The value must be whole and in the allowed set: 5.0 passes, 5.5 fails the equality test and
    // 6 fails the set check.
    if (value != state
        || !SetsKt.setOf(new Integer[] {0, 5, 13, 17, 21, 25, 33, 41, 49, 57, 73, 85, 101, 255})
            .contains(state)) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    return state;
  }

  private static TimeData toTimeData(Calendar calendar) {
    return new TimeData(
        calendar.get(Calendar.YEAR),
        1 + calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        calendar.get(Calendar.SECOND));
  }

  /**
   * Reads localTime as wall-clock fields in a UTC calendar, which has no daylight-saving gaps, so
   * the fields come back unchanged and a later shift by milliseconds moves them evenly.
   */
  private static Calendar parseLocalTime(ReadableMap map) {
    String text = map.getString("localTime");
    if (text == null) {
      // A missing string becomes empty and fails the pattern below.
      text = "";
    }
    if (!new Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}$").matches(text)) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // Clearing first zeroes the milliseconds and every other field, so the result carries only the
    // parsed values.
    calendar.clear();
    calendar.setLenient(false);
    calendar.set(
        Integer.parseInt(text.substring(0, 4)),
        Integer.parseInt(text.substring(5, 7)) - 1,
        Integer.parseInt(text.substring(8, 10)),
        Integer.parseInt(text.substring(11, 13)),
        Integer.parseInt(text.substring(14, 16)),
        Integer.parseInt(text.substring(17, 19)));
    // A non-lenient calendar rejects out-of-range fields when the time is computed.
    calendar.getTimeInMillis();
    return calendar;
  }
}
