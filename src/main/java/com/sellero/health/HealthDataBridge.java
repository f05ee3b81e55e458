/*
 * Reads the newest value of one health metric from a watch through VPOperateManager and reports it
 * to the done callback. A result is a React Native map with a millisecond timestamp and a display
 * string, or null with an error text. readHealthMetric chooses among sleep, manual-measurement,
 * origin five-minute, HRV origin and body composition reads. Each read's listener keeps the newest
 * valid entry by timestamp and reports once the read completes. Some metrics get a second read,
 * posted to the main thread, and deliverNewerResult reports the newer of the two results.
 */
package com.sellero.health;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.evmero.protocol.VPOperateManager;
import com.evmero.protocol.listener.base.IBleWriteResponse;
import com.evmero.protocol.listener.data.IBodyComponentReadDataListener;
import com.evmero.protocol.listener.data.IDeviceManualDetectDataListener;
import com.evmero.protocol.listener.data.IHRVOriginDataListener;
import com.evmero.protocol.listener.data.IOriginData3Listener;
import com.evmero.protocol.listener.data.ISleepDataListener;
import com.evmero.protocol.model.datas.BloodComponent;
import com.evmero.protocol.model.datas.BloodComponentManualData;
import com.evmero.protocol.model.datas.BloodGlucoseManualData;
import com.evmero.protocol.model.datas.BodyComponent;
import com.evmero.protocol.model.datas.EmotionManualData;
import com.evmero.protocol.model.datas.FatigueManualData;
import com.evmero.protocol.model.datas.HRVOriginData;
import com.evmero.protocol.model.datas.HrvManualData;
import com.evmero.protocol.model.datas.MetoManualData;
import com.evmero.protocol.model.datas.MiniCheckupManualData;
import com.evmero.protocol.model.datas.OriginData3;
import com.evmero.protocol.model.datas.OriginHalfHourData;
import com.evmero.protocol.model.datas.PressureManualData;
import com.evmero.protocol.model.datas.SkinConductanceManualData;
import com.evmero.protocol.model.datas.SleepData;
import com.evmero.protocol.model.datas.TimeData;
import com.evmero.protocol.model.enums.DeviceManualDataType;
import com.evmero.protocol.model.settings.ReadOriginSetting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * All members are static; the listeners defined inside hold their own per-read state in Ref
 * holders rather than in fields.
 */
public abstract class HealthDataBridge {
    /**
     * The sleep branch reads on its own and returns. Every other metric goes through
     * dispatchMetricRead, once or twice.
     */
    public static final void readHealthMetric(final VPOperateManager operateManager, final String metric, final long startTimestamp, final boolean hasConnectedDevice, final int deviceMask, final Function0 isCurrent, final Function2 done) {
        // Sleep is read for a single day and never takes the two-read path, regardless of
        // hasConnectedDevice or deviceMask.
        if (Intrinsics.areEqual(metric, "sleep")) {
            // A Ref holder lets the anonymous listener replace the kept record across repeated
            // onSleepDataChange calls.
            final Ref.ObjectRef<SleepData> latestSleep = new Ref.ObjectRef<>();
            // A nonzero write state reports a sleep read error. A zero state does nothing here,
            // and the listener delivers the result later.
            operateManager.readSleepDataSingleDay(state -> rejectIfSleepReadFailed(done, state), new ISleepDataListener() {
                @Override
                public void onSleepDataChange(String day, SleepData sleepData) {
                    if (sleepData != null) {
                        int allSleepTime = sleepData.allSleepTime;
                        // Records whose allSleepTime is outside 1 through 1440 are ignored, so a 0
                        // or 1500 total never becomes the result.
                        if (1 <= allSleepTime && allSleepTime < 1441) {
                            TimeData sleepUp = sleepData.sleepUp;
                            int latestTime = 0;
                            // A record without sleepUp counts as time 0. Because latestTime also
                            // starts at 0, such a record can never be kept.
                            int incomingTime = sleepUp != null ? sleepUp.getTimestampSeconds() : 0;
                            SleepData current = latestSleep.element;
                            if (current != null) {
                                TimeData currentSleepUp = current.sleepUp;
                                if (currentSleepUp != null) {
                                    latestTime = currentSleepUp.getTimestampSeconds();
                                }
                            }
                            // Strict comparison keeps the earlier record on equal wake times. For
                            // example, records waking at 3600 and then 3600 keep the first, while
                            // a later one at 3700 replaces it.
                            if (incomingTime > latestTime) {
                                latestSleep.element = sleepData;
                            }
                        }
                    }
                }

                @Override
                public void onReadSleepComplete() {
                    SleepData sleepData = latestSleep.element;
                    WritableMap map;
                    if (sleepData != null) {
                        map = Arguments.createMap();
                        // A kept record always had a non-null sleepUp with a positive timestamp,
                        // since only those pass the comparison above. Seconds are multiplied by
                        // 1000 to give milliseconds.
                        map.putDouble("timestamp", sleepData.sleepUp.getTimestampSeconds() * 1000.0);
                        map.putString("display", String.valueOf(sleepData.allSleepTime));
                        map.putInt("quality", sleepData.sleepQulity);
                    } else {
                        map = null;
                    }
                    // With no qualifying record, both arguments are null: no value and no error.
                    done.invoke(map, null);
                }

                @Override
                public void onSleepProgress(float progress) {
                }

                @Override
                public void onSleepProgressDetail(String day, int packageCount) {
                }
            }, 0, 1);
            return;
        }
        // hrv always counts as a history metric. met, stress, bloodComponent and glucoseAssessment
        // count only when deviceMask is 3 or 5.
        String[] historyMetrics = {"met", "stress", "bloodComponent", "glucoseAssessment"};
        Integer[] historyMasks = {3, 5};
        boolean readsHistory = Intrinsics.areEqual(metric, "hrv")
                || (CollectionsKt.listOf(historyMetrics).contains(metric) && CollectionsKt.listOf(historyMasks).contains(deviceMask));
        boolean isMoodMetric = Intrinsics.areEqual(metric, "emotion") || Intrinsics.areEqual(metric, "fatigue");
        // With a connected device, these metrics get a manual read first and then one follow-up
        // read. All other cases, including any metric on a disconnected device, fall through to a
        // single dispatchMetricRead.
        if (hasConnectedDevice && (readsHistory || isMoodMetric)) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // The flag is shared by every invocation of the first read's callback, so only the
            // first invocation schedules the follow-up.
            final AtomicBoolean posted = new AtomicBoolean(false);
            // The first result starts one follow-up read; the newer of both is reported.
            dispatchMetricRead(operateManager, metric, startTimestamp, true, deviceMask, isCurrent, null,
                    (result, error) -> postFollowUpRead(posted, mainHandler, isCurrent, done, operateManager, metric,
                            startTimestamp, isMoodMetric, deviceMask, (WritableMap) result, (String) error));
            return;
        }
        dispatchMetricRead(operateManager, metric, startTimestamp, hasConnectedDevice, deviceMask, isCurrent, null, done);
    }

    /**
     * hasConnectedDevice here chooses between the manual-measurement read (true) and the
     * stored-history reads (false). The follow-up read reuses it that way. A non-null
     * deviceManualDataType replaces the type mapped from metric in the manual request.
     */
    private static final void dispatchMetricRead(final VPOperateManager operateManager, final String metric, long startTimestamp, boolean hasConnectedDevice, int deviceMask, final Function0 isCurrent, DeviceManualDataType deviceManualDataType, final Function2 done) {
        Integer[] deviceMaskValues = {3, 5};
        // One write response serves every read started below. Any nonzero state reports that the
        // watch did not accept the request.
        final IBleWriteResponse writeResponse = state -> rejectIfNotAccepted(done, state);
        // Without the manual path, hrv on masks other than 3 and 5 goes straight to the HRV origin
        // read.
        if (!hasConnectedDevice && Intrinsics.areEqual(metric, "hrv") && !CollectionsKt.listOf(deviceMaskValues).contains(deviceMask)) {
            fetchHrvOrigin(operateManager, writeResponse, done);
            return;
        }
        String[] deviceMetrics = {"stress", "met", "hrv", "bloodComponent", "glucoseAssessment"};
        Integer[] originMasks = {3, 5};
        // Masks 3 and 5 read the day's origin data and pick the newest valid five-minute or HRV
        // entry for the metric.
        if (!hasConnectedDevice && CollectionsKt.listOf(deviceMetrics).contains(metric) && CollectionsKt.listOf(originMasks).contains(deviceMask)) {
            // The five-minute and HRV callbacks share these holders, so one newest-timestamp
            // comparison spans both lists.
            final Ref.IntRef latestTime = new Ref.IntRef();
            final Ref.ObjectRef<WritableMap> latestResult = new Ref.ObjectRef<>();
            operateManager.readOriginDataSingleDay(writeResponse, new IOriginData3Listener() {
                @Override
                public void onReadTimeout(int readFitLength) {
                    done.invoke(null, "手表读取超时，请重试");
                }

                @Override
                public void onReadOriginComplete() {
                    // hrv with no HRV entry in the origin data retries through the HRV origin
                    // read. It is posted to the main looper rather than started inside this
                    // completion callback.
                    if (Intrinsics.areEqual(metric, "hrv") && latestResult.element == null) {
                        // No HRV in the origin data: fall back to the HRV origin read while still connected.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // If the connection is no longer current, nothing further runs and
                            // this path invokes no callback.
                            if (!(Boolean) isCurrent.invoke()) {
                                return;
                            }
                            try {
                                fetchHrvOrigin(operateManager, writeResponse, done);
                            } catch (Exception e) {
                                String message = e.getMessage();
                                done.invoke(null, message == null ? "HRV 读取失败" : message);
                            }
                        });
                        return;
                    }
                    done.invoke(latestResult.element, null);
                }

                @Override
                public void onReadOriginProgressDetail(int day, String date, int totalPackage, int currentPackage) {
                }

                @Override
                public void onReadOriginProgress(float progress) {
                }

                @Override
                public void onOriginFiveMinuteListDataChange(List<OriginData3> originData3List) {
                    for (OriginData3 originData3 : originData3List) {
                        TimeData timeData = originData3.getmTime();
                        // Entries without a time are skipped entirely.
                        if (timeData != null) {
                            int timestamp = timeData.getTimestampSeconds();
                            String display = null;
                            switch (metric) {
                                case "bloodComponent": {
                                    BloodComponent bloodComponent = originData3.bloodComponent;
                                    if (bloodComponent != null) {
                                        display = buildBloodCompositionText(bloodComponent.getUricAcid(), bloodComponent.getTCHO(), bloodComponent.getTAG(), bloodComponent.getHDL(), bloodComponent.getLDL());
                                    }
                                    break;
                                }
                                case "glucoseAssessment":
                                    display = buildGlucoseText(originData3.bloodGlucose);
                                    break;
                                case "stress": {
                                    Integer pressure = originData3.getPressure();
                                    int value = pressure.intValue();
                                    // Only stress values from 1 through 100 are shown. For
                                    // example, 0 or 101 gives no display for that entry.
                                    if (1 > value || value >= 101) {
                                        pressure = null;
                                    }
                                    if (pressure != null) {
                                        display = pressure.toString();
                                    }
                                    break;
                                }
                                case "met": {
                                    Float met = originData3.getMet();
                                    float value = met.floatValue();
                                    // The first test rejects NaN and infinities, and the second
                                    // rejects zero and negatives, so only finite positive MET
                                    // values are shown.
                                    if (!(Math.abs(value) <= Float.MAX_VALUE) || !(value > 0.0f)) {
                                        met = null;
                                    }
                                    if (met != null) {
                                        display = met.toString();
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Strict comparison keeps the first of equal timestamps and ignores
                            // entries with time 0 or less.
                            if (display != null && timestamp > latestTime.element) {
                                latestTime.element = timestamp;
                                latestResult.element = createResultMap(timestamp, display);
                            }
                        }
                    }
                }

                @Override
                public void onOriginHRVOriginListDataChange(List<HRVOriginData> hrvOriginDataList) {
                    // Only the hrv request uses this list. Other metrics leave it unread.
                    if (!Intrinsics.areEqual(metric, "hrv")) {
                        return;
                    }
                    for (HRVOriginData hrvOriginData : hrvOriginDataList) {
                        TimeData timeData = hrvOriginData.getmTime();
                        if (timeData != null) {
                            int timestamp = timeData.getTimestampSeconds();
                            int hrvValue = hrvOriginData.hrvValue;
                            // Zero or negative HRV values never count. An entry at 900 with value
                            // 0 leaves the earlier result in place.
                            if (hrvValue > 0 && timestamp > latestTime.element) {
                                latestTime.element = timestamp;
                                latestResult.element = createResultMap(timestamp, String.valueOf(hrvValue));
                            }
                        }
                    }
                }

                @Override
                public void onOriginHalfHourDataChange(OriginHalfHourData originHalfData) {
                }

                @Override
                public void onOriginSpo2OriginListDataChange(List originSpo2hDatas) {
                }
            }, 0, 1, 1);
            return;
        }
        // Body composition is read the same way whether or not a device is connected.
        if (Intrinsics.areEqual(metric, "bodyComposition")) {
            operateManager.readBodyComponentData(writeResponse, new IBodyComponentReadDataListener() {
                @Override
                public void readBodyComponentDataFinish(List<BodyComponent> newBodyComponentList) {
                    // A null list is treated as empty, which leads to a null result.
                    Iterable<BodyComponent> source = newBodyComponentList == null ? CollectionsKt.emptyList() : newBodyComponentList;
                    List<BodyComponent> timedComponents = new ArrayList<>();
                    for (BodyComponent it : source) {
                        TimeData timeBean = it.getTimeBean();
                        // Components without a time bean or with a non-positive timestamp are
                        // dropped, so the later getTimeBean calls never see null.
                        if ((timeBean != null ? timeBean.getTimestampSeconds() : 0) > 0) {
                            timedComponents.add(it);
                        }
                    }
                    // Keep the first component with the highest timestamp.
                    BodyComponent bodyComponent = null;
                    int latestTimestamp = 0;
                    for (BodyComponent candidate : timedComponents) {
                        int candidateTimestamp = candidate.getTimeBean().getTimestampSeconds();
                        if (bodyComponent == null || latestTimestamp < candidateTimestamp) {
                            bodyComponent = candidate;
                            latestTimestamp = candidateTimestamp;
                        }
                    }
                    List<String> parts = new ArrayList<>();
                    if (bodyComponent != null) {
                        // Fat and muscle rates must lie in (0, 100], and BMI must be finite and
                        // positive. Each failing field is just left out of the text.
                        if (bodyComponent.getBodyFatRate() > 0.0f && bodyComponent.getBodyFatRate() <= 100.0f) {
                            parts.add("体脂率 " + bodyComponent.getBodyFatRate() + "%");
                        }
                        if (bodyComponent.getMuscleRate() > 0.0f && bodyComponent.getMuscleRate() <= 100.0f) {
                            parts.add("肌肉率 " + bodyComponent.getMuscleRate() + "%");
                        }
                        if (bodyComponent.getBMI() > 0.0f && Math.abs(bodyComponent.getBMI()) <= Float.MAX_VALUE) {
                            parts.add("BMI " + bodyComponent.getBMI());
                        }
                    }
                    // Null when nothing qualifies. For example, fat rate 22.5, muscle rate 0 and
                    // BMI 21.3 give "体脂率 22.5% · BMI 21.3".
                    done.invoke((bodyComponent == null || parts.isEmpty()) ? null : createResultMap(bodyComponent.getTimeBean().getTimestampSeconds(), CollectionsKt.joinToString(parts, " · ", "", "", -1, "...", null)), null);
                }
            });
            return;
        }
        // Reaching here without the manual path means no history source exists for this metric, so
        // an error is reported.
        if (!hasConnectedDevice) {
            done.invoke(null, "当前固件未提供此指标的历史记录");
            return;
        }
        DeviceManualDataType type;
        // Maps each supported metric to its manual data type. Any other metric reports an
        // unavailable-feature error.
        switch (metric) {
            case "bloodComponent":
                type = DeviceManualDataType.BLOOD_COMPOSITION;
                break;
            case "glucoseAssessment":
                type = DeviceManualDataType.BLOOD_GLUCOSE;
                break;
            case "emotion":
                type = DeviceManualDataType.EMOTION;
                break;
            case "fatigue":
                type = DeviceManualDataType.FATIGUE;
                break;
            case "stress":
                type = DeviceManualDataType.STRESS;
                break;
            case "skinConductance":
                type = DeviceManualDataType.SKIN_CONDUCTANCE;
                break;
            case "hrv":
                type = DeviceManualDataType.HRV;
                break;
            case "met":
                type = DeviceManualDataType.MET;
                break;
            default:
                done.invoke(null, "当前功能不可用");
                return;
        }
        final Ref.IntRef latestTime = new Ref.IntRef();
        final Ref.ObjectRef<WritableMap> latestResult = new Ref.ObjectRef<>();
        // The caller's override wins. The follow-up read for emotion and fatigue passes ALL here
        // instead of the single mapped type.
        List manualTypes = CollectionsKt.listOf(deviceManualDataType != null ? deviceManualDataType : type);
        // startTimestamp bounds the read, and the same single-element list is passed for both type
        // arguments.
        operateManager.readDeviceManualData(writeResponse, startTimestamp, manualTypes, manualTypes, new IDeviceManualDetectDataListener() {
            @Override
            public void onReadProgress(float progress) {
            }

            @Override
            public void onReadFail() {
                done.invoke(null, "手表读取失败，请重新连接后重试");
            }

            @Override
            public void onReadComplete() {
                // Reports the newest stored result, or null with no error when no entry qualified.
                done.invoke(latestResult.element, null);
            }

            @Override
            public void onBloodOxygenDataChange(List list) {
            }

            @Override
            public void onBloodPressureDataChange(List list) {
            }

            @Override
            public void onPressureManualDataChange(List<PressureManualData> list) {
                // Stress entries are stored without a range check. storeIfNewer only requires a
                // matching metric, a positive time and a non-null value.
                for (PressureManualData it : list) {
                    storeIfNewer(metric, latestTime, latestResult, "stress", it.getTimeStamp(), it.getPressure());
                }
            }

            @Override
            public void onBodyTemperatureDataChange(List list) {
            }

            @Override
            public void onHeartRateDataChange(List list) {
            }

            @Override
            public void onBloodComponentManualDataChange(List<BloodComponentManualData> list) {
                // This callback and the glucose and skin conductance ones check the metric
                // themselves, because they build their display text directly instead of going
                // through storeIfNewer.
                if (!Intrinsics.areEqual(metric, "bloodComponent")) {
                    return;
                }
                for (BloodComponentManualData it : list) {
                    String composition = buildBloodCompositionText(it.getUricAcid(), it.gettCHO(), it.gettAG(), it.gethDL(), it.getlDL());
                    // Unlike storeIfNewer, a strict comparison keeps the first of equal timestamps
                    // here.
                    if (composition != null && it.getTimeStamp() > latestTime.element) {
                        latestTime.element = it.getTimeStamp();
                        latestResult.element = createResultMap(it.getTimeStamp(), composition);
                    }
                }
            }

            @Override
            public void onBloodGlucoseDataChange(List<BloodGlucoseManualData> list) {
                if (!Intrinsics.areEqual(metric, "glucoseAssessment")) {
                    return;
                }
                for (BloodGlucoseManualData it : list) {
                    String glucose = buildGlucoseText(it.getBloodGlucoseValue());
                    if (glucose != null && it.getTimeStamp() > latestTime.element) {
                        latestTime.element = it.getTimeStamp();
                        latestResult.element = createResultMap(latestTime.element, glucose);
                    }
                }
            }

            @Override
            public void onFatigueManualDataChange(List<FatigueManualData> list) {
                for (FatigueManualData it : list) {
                    int timeStamp = it.getTimeStamp();
                    Integer fatigue = it.getFatigue();
                    int value = fatigue.intValue();
                    // Fatigue from 0 through 99 is kept. Outside that range the value becomes
                    // null, and storeIfNewer then skips it.
                    if (value < 0 || value >= 100) {
                        fatigue = null;
                    }
                    storeIfNewer(metric, latestTime, latestResult, "fatigue", timeStamp, fatigue);
                }
            }

            @Override
            public void onEmotionManualDataChange(List<EmotionManualData> list) {
                for (EmotionManualData it : list) {
                    int timeStamp = it.getTimeStamp();
                    Integer emotion = it.getEmotion();
                    int value = emotion.intValue();
                    // Emotion from -10 through 10 is kept, including 0.
                    if (-10 > value || value >= 11) {
                        emotion = null;
                    }
                    storeIfNewer(metric, latestTime, latestResult, "emotion", timeStamp, emotion);
                }
            }

            @Override
            public void onSkinConductanceManualDataChange(List<SkinConductanceManualData> list) {
                if (!Intrinsics.areEqual(metric, "skinConductance")) {
                    return;
                }
                for (SkinConductanceManualData it : list) {
                    // The timestamp is checked first, but the holders change only when skin
                    // moisture is 1 through 100.
                    if (it.getTimeStamp() > latestTime.element) {
                        int skinMoisture = it.getSkinMoisture();
                        if (1 <= skinMoisture && skinMoisture < 101) {
                            latestTime.element = it.getTimeStamp();
                            latestResult.element = createResultMap(latestTime.element, "皮肤水分 " + it.getSkinMoisture());
                        }
                    }
                }
            }

            @Override
            public void onHrvManualDataChange(List<HrvManualData> list) {
                for (HrvManualData it : list) {
                    int timeStamp = it.getTimeStamp();
                    int[] hrvs = it.getHrv();
                    // Last positive value of the series.
                    Integer lastPositive = null;
                    if (hrvs != null) {
                        // Scans from the end, so {30, 45, 0} gives 45. A null or all-non-positive
                        // array gives null, which storeIfNewer skips.
                        for (int index = hrvs.length - 1; index >= 0; index--) {
                            if (hrvs[index] > 0) {
                                lastPositive = hrvs[index];
                                break;
                            }
                        }
                    }
                    storeIfNewer(metric, latestTime, latestResult, "hrv", timeStamp, lastPositive);
                }
            }

            @Override
            public void onMetoManualDataChange(List<MetoManualData> list) {
                for (MetoManualData it : list) {
                    // MET entries are stored without a range check.
                    storeIfNewer(metric, latestTime, latestResult, "met", it.getTimeStamp(), it.getMeto());
                }
            }

            @Override
            public void onMiniCheckupManualDataChange(List<MiniCheckupManualData> list) {
                // Mini checkup entries feed both emotion and fatigue. storeIfNewer keeps only the
                // one matching the requested metric.
                for (MiniCheckupManualData it : list) {
                    int timeStamp = it.getTimeStamp();
                    Integer emotion = it.getEmotion();
                    int emotionValue = emotion.intValue();
                    storeIfNewer(metric, latestTime, latestResult, "emotion", timeStamp,
                            emotionValue != 0 && -10 <= emotionValue && emotionValue < 11 ? emotion : null);
                    int fatigueTimeStamp = it.getTimeStamp();
                    Integer fatigue = it.getFatigue();
                    int fatigueValue = fatigue.intValue();
                    storeIfNewer(metric, latestTime, latestResult, "fatigue", fatigueTimeStamp,
                            1 <= fatigueValue && fatigueValue < 100 ? fatigue : null);
                }
            }
        });
    }

    /**
     * Serves as the first read's result callback and returns Unit as Function2 requires. The first
     * result or error is carried into the follow-up read.
     */
    private static final Unit postFollowUpRead(AtomicBoolean posted, Handler mainHandler, Function0 isCurrent, Function2 done, VPOperateManager operateManager, String metric, long startTimestamp, boolean readManualData, int deviceMask, WritableMap firstResult, String firstError) {
        // compareAndSet lets exactly one invocation through, even if the first read calls back
        // more than once or from another thread.
        if (posted.compareAndSet(false, true)) {
            mainHandler.post(() -> runFollowUpRead(isCurrent, done, operateManager, metric, startTimestamp, readManualData, deviceMask, firstResult, firstError));
        }
        return Unit.INSTANCE;
    }

    /**
     * Zero means the sleep request was accepted. Only a nonzero response reports an error.
     */
    private static final void rejectIfSleepReadFailed(Function2 done, int response) {
        if (response != 0) {
            done.invoke(null, "睡眠记录读取失败");
        }
    }

    /**
     * Compares against the shared holders of one read, so it must be called only with that read's
     * holders.
     */
    private static final void storeIfNewer(String metric, Ref.IntRef timestamp, Ref.ObjectRef<WritableMap> result, String valueKey, int time, Integer value) {
        // Only values for the requested metric, with a positive time and a non-null value, are
        // stored. Equal timestamps replace the stored result, so the last of equal entries wins
        // here. Example: entries at 500 then 500 keep the second.
        if (Intrinsics.areEqual(valueKey, metric) && time > 0 && time >= timestamp.element && value != null) {
            timestamp.element = time;
            result.element = createResultMap(time, value.toString());
        }
    }

    /**
     * Runs on the main thread. It starts the second read and merges its outcome with the first
     * through deliverNewerResult.
     */
    private static final void runFollowUpRead(Function0 isCurrent, Function2 done, VPOperateManager operateManager, String metric, long startTimestamp, boolean readManualData, int deviceMask, WritableMap firstResult, String firstError) {
        boolean stillCurrent = (Boolean) isCurrent.invoke();
        String error = null;
        // A changed connection discards the first result and reports an error instead.
        if (!stillCurrent) {
            done.invoke(null, "手表连接已变化");
            return;
        }
        try {
            // readManualData true, used for emotion and fatigue, repeats the manual read with ALL
            // types. false sends hrv and the mask 3/5 metrics through the origin or HRV origin
            // history reads.
            dispatchMetricRead(operateManager, metric, startTimestamp, readManualData, deviceMask, isCurrent, readManualData ? DeviceManualDataType.ALL : null,
                    (result, resultError) -> deliverNewerResult(firstResult, done, firstError, (WritableMap) result, (String) resultError));
        } catch (Exception e) {
            // If starting the second read throws, the first result is still delivered with no
            // error. The exception message, or a fixed text, is used only when there is no first
            // result.
            if (firstResult == null) {
                error = e.getMessage();
                if (error == null) {
                    error = "手表读取失败";
                }
            }
            done.invoke(firstResult, error);
        }
    }

    /**
     * Chooses between the two reads' results. The error texts matter only when both results are
     * null.
     */
    private static final Unit deliverNewerResult(WritableMap firstResult, Function2 done, String firstError, WritableMap secondResult, String secondError) {
        // Null results are dropped, so one non-null result always wins over a null one.
        Iterator<WritableMap> iterator = CollectionsKt.listOfNotNull(new WritableMap[]{firstResult, secondResult}).iterator();
        WritableMap latest = null;
        double latestTimestamp = 0.0;
        while (iterator.hasNext()) {
            WritableMap candidate = iterator.next();
            double candidateTimestamp = candidate.getDouble("timestamp");
            // Strict comparison keeps the first read's result on equal timestamps. For example,
            // 5000 against 5000 reports the first, and 5000 against 6000 reports the second.
            if (latest == null || Double.compare(latestTimestamp, candidateTimestamp) < 0) {
                latest = candidate;
                latestTimestamp = candidateTimestamp;
            }
        }
        String error;
        if (latest == null) {
            // The second read's error is preferred. Both may be null, giving null and null.
            error = secondError != null ? secondError : firstError;
        } else {
            error = null;
        }
        done.invoke(latest, error);
        return Unit.INSTANCE;
    }

    private static final WritableMap createResultMap(int timestamp, String display) {
        WritableMap map = Arguments.createMap();
        // Converting to double before multiplying avoids int overflow. For example, 1700000000
        // seconds becomes 1.7e12 ms, which int multiplication could not hold.
        map.putDouble("timestamp", (double) timestamp * 1000);
        map.putString("display", display);
        return map;
    }

    /**
     * Keeps the newest HRV origin entry with a positive value and reports it when the read
     * completes, or reports null.
     */
    private static final void fetchHrvOrigin(final VPOperateManager operateManager, final IBleWriteResponse writeResponse, final Function2 done) {
        final Ref.ObjectRef<HRVOriginData> latest = new Ref.ObjectRef<>();
        operateManager.readHRVOriginBySetting(writeResponse, new IHRVOriginDataListener() {
            @Override
            public void onDayHrvScore(int total, String riskPercentage, int avgHrv) {
            }

            @Override
            public void onReadOriginProgressDetail(int day, String date, int allPackage, int currentPackage) {
            }

            @Override
            public void onReadOriginProgress(float progress) {
            }

            @Override
            public void onHRVOriginListener(HRVOriginData originData) {
                // Null entries and entries with non-positive HRV are ignored.
                if (originData == null || originData.hrvValue <= 0) {
                    return;
                }
                int latestTime = 0;
                TimeData timeData = originData.getmTime();
                int incomingTime = timeData != null ? timeData.getTimestampSeconds() : 0;
                HRVOriginData hrvOriginData = latest.element;
                if (hrvOriginData != null) {
                    TimeData latestTimeData = hrvOriginData.getmTime();
                    if (latestTimeData != null) {
                        latestTime = latestTimeData.getTimestampSeconds();
                    }
                }
                // An entry without time counts as 0 and is never kept. Equal times keep the
                // earlier entry.
                if (incomingTime <= latestTime) {
                    return;
                }
                latest.element = originData;
            }

            @Override
            public void onReadOriginComplete() {
                HRVOriginData hrvOriginData = latest.element;
                // A kept entry always has a non-null time with a positive timestamp, because of
                // the check above.
                done.invoke(hrvOriginData != null ? createResultMap(hrvOriginData.getmTime().getTimestampSeconds(), String.valueOf(hrvOriginData.hrvValue)) : null, null);
            }
        }, new ReadOriginSetting(0, 1, true, 1));
    }

    /**
     * Builds a " · "-joined list of the blood indicators that are present. A non-positive or
     * non-finite value leaves its indicator out.
     */
    private static final String buildBloodCompositionText(float uricAcid, float tCho, float tag, float hdl, float ldl) {
        List<String> entries = new ArrayList<>();
        appendIndicator(entries, "尿酸", uricAcid, "μmol/L");
        appendIndicator(entries, "总胆固醇", tCho, "mmol/L");
        appendIndicator(entries, "甘油三酯", tag, "mmol/L");
        appendIndicator(entries, "高密度脂蛋白胆固醇", hdl, "mmol/L");
        appendIndicator(entries, "低密度脂蛋白胆固醇", ldl, "mmol/L");
        String displayText = CollectionsKt.joinToString(entries, " · ", "", "", -1, "...", null);
        // Null when no indicator qualifies. For example, uric acid 350 with all others 0 gives "尿酸
        // 350.0 μmol/L".
        return displayText.length() == 0 ? null : displayText;
    }

    private static final void appendIndicator(List<String> list, String label, float value, String unit) {
        // NaN fails the first test and infinities fail the second.
        if (value > 0.0f && Math.abs(value) <= Float.MAX_VALUE) {
            list.add(label + " " + value + " " + unit);
        }
    }

    private static final String buildGlucoseText(float value) {
        // Accepts 0.5 through 50 inclusive. For example, 5.6 gives "5.6 mmol/L", while 0.4 or 60
        // gives null and the entry is skipped.
        if (0.5f <= value && value <= 50.0f) {
            return value + " mmol/L";
        }
        return null;
    }

    private static final void rejectIfNotAccepted(Function2 done, int state) {
        // Zero means accepted, and the read's listener reports the result. Any other state reports
        // a rejected-request error.
        if (state != 0) {
            done.invoke(null, "手表未接受读取请求，请稍后重试");
        }
    }
}
