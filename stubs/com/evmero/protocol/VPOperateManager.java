// Stands in for the band and the SDK's link to it: a simulated band whose state is read from the JSON file named by -Dband.state (default examples/band.json).
package com.evmero.protocol;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evmero.protocol.listener.base.IABleConnectStatusListener;
import com.evmero.protocol.listener.base.IBleWriteResponse;
import com.evmero.protocol.listener.base.IConnectResponse;
import com.evmero.protocol.listener.base.INotifyResponse;
import com.evmero.protocol.listener.data.IAutoMeasureSettingDataListener;
import com.evmero.protocol.listener.data.IBPDetectDataListener;
import com.evmero.protocol.listener.data.IBatteryDataListener;
import com.evmero.protocol.listener.data.IBatteryReadListener;
import com.evmero.protocol.listener.data.IBloodGlucoseChangeListener;
import com.evmero.protocol.listener.data.IBodyComponentReadDataListener;
import com.evmero.protocol.listener.data.IConnectAuthListener;
import com.evmero.protocol.listener.data.ICuffBPTestListener;
import com.evmero.protocol.listener.data.ICustomSettingDataListener;
import com.evmero.protocol.listener.data.IDeviceFuctionDataListener;
import com.evmero.protocol.listener.data.IDeviceManualDetectDataListener;
import com.evmero.protocol.listener.data.IDeviceScanListener;
import com.evmero.protocol.listener.data.IFunctionSupportReadListener;
import com.evmero.protocol.listener.data.IHRVOriginDataListener;
import com.evmero.protocol.listener.data.IHeartDataListener;
import com.evmero.protocol.listener.data.IMtuChangeListener;
import com.evmero.protocol.listener.data.INightTurnWristeDataListener;
import com.evmero.protocol.listener.data.IOriginData3Listener;
import com.evmero.protocol.listener.data.IOriginDataListener;
import com.evmero.protocol.listener.data.IPwdDataListener;
import com.evmero.protocol.listener.data.IRealtimeOpenListener;
import com.evmero.protocol.listener.data.IResultResponseListener;
import com.evmero.protocol.listener.data.ISleepDataListener;
import com.evmero.protocol.listener.data.ISocialMsgDataListener;
import com.evmero.protocol.listener.data.ISpo2hDataListener;
import com.evmero.protocol.listener.data.ISportDataListener;
import com.evmero.protocol.listener.data.IStateResponseListener;
import com.evmero.protocol.listener.data.IUIBaseInfoListener;
import com.evmero.protocol.listener.data.IUIOprateListener;
import com.evmero.protocol.listener.data.IWeatherStatusDataListener;
import com.evmero.protocol.listener.data.OnDeviceSportStep;
import com.evmero.protocol.model.datas.AutoMeasureData;
import com.evmero.protocol.model.datas.BatteryData;
import com.evmero.protocol.model.datas.BloodComponent;
import com.evmero.protocol.model.datas.BodyComponent;
import com.evmero.protocol.model.datas.BpData;
import com.evmero.protocol.model.datas.CodeResponse;
import com.evmero.protocol.model.datas.FunctionDeviceSupportData;
import com.evmero.protocol.model.datas.HRVOriginData;
import com.evmero.protocol.model.datas.HeartData;
import com.evmero.protocol.model.datas.NightTurnWristeData;
import com.evmero.protocol.model.datas.OriginData3;
import com.evmero.protocol.model.datas.OriginData;
import com.evmero.protocol.model.datas.PwdData;
import com.evmero.protocol.model.datas.ResultResponse;
import com.evmero.protocol.model.datas.SleepData;
import com.evmero.protocol.model.datas.Spo2hData;
import com.evmero.protocol.model.datas.Spo2hOriginData;
import com.evmero.protocol.model.datas.SportData;
import com.evmero.protocol.model.datas.StateResponse;
import com.evmero.protocol.model.datas.TimeData;
import com.evmero.protocol.model.datas.UICustomSetData;
import com.evmero.protocol.model.datas.UIDataAGPS;
import com.evmero.protocol.model.datas.UIDataCustom;
import com.evmero.protocol.model.datas.UIDataG15Img;
import com.evmero.protocol.model.datas.UIDataImagePush;
import com.evmero.protocol.model.datas.UIDataServer;
import com.evmero.protocol.model.datas.UiData;
import com.evmero.protocol.model.datas.VPCuffBPTestData;
import com.evmero.protocol.model.datas.WeatherData2;
import com.evmero.protocol.model.datas.WeatherStatusData;
import com.evmero.protocol.model.datas.weather.WeatherData;
import com.evmero.protocol.model.enums.ConnectStateEnum;
import com.evmero.protocol.model.enums.DeviceManualDataType;
import com.evmero.protocol.model.enums.EAutoMeasureType;
import com.evmero.protocol.model.enums.EBPDetectModel;
import com.evmero.protocol.model.enums.EBloodGlucoseRiskLevel;
import com.evmero.protocol.model.enums.EDeviceStatus;
import com.evmero.protocol.model.enums.EFunctionStatus;
import com.evmero.protocol.model.enums.ENightTurnWristeStatus;
import com.evmero.protocol.model.enums.ESPO2HStatus;
import com.evmero.protocol.model.enums.EUIFromType;
import com.evmero.protocol.model.enums.EVPCuffBPTestStatus;
import com.evmero.protocol.model.enums.EWeatherOprateStatus;
import com.evmero.protocol.model.settings.CustomSetting;
import com.evmero.protocol.model.settings.CustomSettingData;
import com.evmero.protocol.model.settings.NightTurnWristSetting;
import com.evmero.protocol.model.settings.ReadOriginSetting;
import com.evmero.protocol.model.settings.WeatherStatusSetting;
import com.evmero.protocol.operate.AIFunctionOpt;
import com.evmero.protocol.operate.ManualDetectDataParser;
import com.evmero.protocol.shareprence.VpSpGetUtil;
import com.evmero.protocol.util.ChecksumUtil;
import com.evmero.protocol.util.CrcUtil;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.CharacterChangeCallbackManager;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.jieli.dial.JLWatchFaceManager;
import com.inuker.bluetooth.library.jieli.sender.JLBleDataManager;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.jieli.jl_rcsp.impl.RcspAuth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.zip.CRC32;


/**
 * The SDK's manager drives a real band over Bluetooth, whereas this one works out every answer
 * from a JSON state and posts it on the main looper after fixed delays. Changes such as settings,
 * weather, dial files and resets are made to that JSON in memory only and are never written back
 * to the file.
 */
public class VPOperateManager {
    public static Context mContext;
    private static VPOperateManager instance;

    private static final String TAG = "VPOperateManager";
    private static final int STATUS_CONNECTED = 16;
    private static final int STATUS_DISCONNECTED = 32;
    private static final int AUTH_OK = 4512;
    private static final int AUTH_FAILED = 4513;
    private static final int WRITE_FAILED = -1;
    /** Time the band takes to answer a command, and between two packets or events of one answer. */
    private static final long TICK = 100L;
    /** A measurement reports once a second. */
    private static final long SAMPLE = 1_000L;
    private static final long CONNECT_MS = 800L;
    private static final int HEART = 0, SPO2 = 1, BP = 2, GLUCOSE = 3, CUFF = 4;
    /** A notification carries 20 bytes: a command, a packet index and 14 bytes of payload. */
    private static final int NOTIFY_PAYLOAD = 14;
    /** The characteristic the band notifies on, beside the one commands are written to. */
    private static final UUID NOTIFY_UUID = UUID.fromString("0000f0e2-0000-1000-8000-00805f9b34fb");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, List<IABleConnectStatusListener>> statusListeners = new HashMap<>();
    /** Each start or stop of a measurement bumps its counter, so only the current run reports. */
    private final int[] runs = new int[5];
    /** Manual reads in the order sent; the band answers them one after another. */
    private final Deque<ManualRead> manualReads = new ArrayDeque<>();
    private BluetoothClient client;
    private JSONObject band;
    private String connectedMac;
    private Object scan;
    private long bandBusyUntil;
    /** When the band's state was read: "-Nm" counts back from then, so a stored record keeps its time. */
    private static long loadedAt;

    public static synchronized VPOperateManager getInstance() {
        if (instance == null) {
            instance = new VPOperateManager();
        }
        return instance;
    }

    public static VPOperateManager getMangerInstance(Context context) {
        if (mContext == null) {
            getInstance().init(context);
        }
        return getInstance();
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The simulated band links only when connectDevice asks, so there is nothing to switch. */
    public void setAutoConnectBTBySdk(boolean autoConnect) {
    }

    // ---- the band's state and time ----

    private JSONObject band() {
        if (band == null) {
            // The state file is read once, on first use. A missing or malformed file throws
            // IllegalStateException from whichever call first touches the state, instead of
            // showing up as a failed link or read.
            String path = System.getProperty("band.state", "examples/band.json");
            loadedAt = System.currentTimeMillis();
            try {
                band = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("band state " + path + ": " + e.getMessage(), e);
            }
        }
        return band;
    }

    private JSONObject part(String key) {
        JSONObject part = band().optJSONObject(key);
        if (part == null) {
            part = new JSONObject();
            put(band(), key, part);
        }
        return part;
    }

    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    private boolean supports(String function) {
        return part("support").optBoolean(function);
    }

    private boolean worn() {
        return band().optBoolean("worn", true);
    }

    /** The i-th value of a list in the state, going round. */
    private int cycle(String key, int i) {
        JSONArray values = band().optJSONArray(key);
        return values == null || values.length() == 0 ? 0 : values.optInt(i % values.length());
    }

    /** "HH:mm" today, "-Nd HH:mm" N days back, or "-Nm" N minutes before the state was read, in epoch milliseconds. */
    private static long at(String spec) {
        Calendar calendar = Calendar.getInstance();
        if (spec.endsWith("m")) {
            calendar.setTimeInMillis(loadedAt);
            calendar.add(Calendar.MINUTE, -Integer.parseInt(spec.substring(1, spec.length() - 1)));
            return calendar.getTimeInMillis();
        }
        if (spec.startsWith("-")) {
            calendar.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(spec.substring(1, spec.indexOf('d'))));
            spec = spec.substring(spec.indexOf(' ') + 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(spec.substring(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(spec.substring(3, 5)));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static int daysAgo(long millis) {
        return (int) Math.round((startOfDay(System.currentTimeMillis()) - startOfDay(millis)) / 86_400_000.0);
    }

    private static TimeData time(long millis) {
        return new TimeData(millis / 1000L);
    }

    /** Midnight starting the day that many days back. */
    private static long dayStart(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfDay(System.currentTimeMillis()));
        calendar.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return calendar.getTimeInMillis();
    }

    private static String date(int daysAgo) {
        return time(dayStart(daysAgo)).toDatabaseDateString();
    }

    /** The five-minute slot of the day, counted from 1. */
    private static int slot(long millis) {
        return (int) ((millis - startOfDay(millis)) / 300_000L) + 1;
    }

    /**
     * The entries of a list in the state that the band has recorded from fromMillis up to now,
     * oldest first; a day of 0 or more keeps only the entries of that many days back.
     */
    private static List<JSONObject> recorded(JSONArray entries, String timeKey, int day, long fromMillis) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            long millis = at(entries.optJSONObject(i).optString(timeKey));
            // Entries timed after the present moment are left out, so a state can hold records
            // that the simulated band has not made yet; they appear once their time passes.
            if (millis >= fromMillis && millis <= System.currentTimeMillis() && (day < 0 || daysAgo(millis) == day)) {
                out.add(entries.optJSONObject(i));
            }
        }
        out.sort(Comparator.comparingLong(entry -> at(entry.optString(timeKey))));
        return out;
    }

    // ---- delivery ----

    private void later(long delayMs, Runnable answer) {
        handler.postDelayed(answer, delayMs);
    }

    /** The band takes a command only while linked; the write result reaches the caller either way. */
    private boolean send(IBleWriteResponse write) {
        boolean linked = connectedMac != null;
        // Every command gets write result 0 when linked and -1 when not, 100 ms later, whatever
        // the command is. In the SDK this result comes from the Bluetooth write to the band.
        later(TICK, () -> write.onResponse(linked ? 0 : WRITE_FAILED));
        return linked;
    }

    /** Calls step with 0, 1, 2... once a second while the run is current and linked, until it returns false. */
    private void sample(int kind, int run, int i, IntPredicate step) {
        later(SAMPLE, () -> {
            if (runs[kind] == run && connectedMac != null && step.test(i)) {
                sample(kind, run, i + 1, step);
            }
        });
    }

    private void report(String mac, int status) {
        List<IABleConnectStatusListener> listeners = statusListeners.get(mac.toUpperCase(Locale.ROOT));
        for (IABleConnectStatusListener listener : listeners == null ? Collections.<IABleConnectStatusListener>emptyList() : new ArrayList<>(listeners)) {
            listener.onConnectStatusChanged(mac, status);
        }
    }

    // ---- scan ----

    private void scanFor(Object run, Consumer<SearchResult> found) {
        scan = run;
        JSONArray bands = band().optJSONArray("inRange");
        for (int i = 0; bands != null && i < bands.length(); i++) {
            JSONObject entry = bands.optJSONObject(i);
            // Each band listed under inRange is reported exactly once, 100 ms apart in list order,
            // with the fixed RSSI from the state. A real scan reports whatever is advertising
            // nearby.
            later((i + 1) * TICK, () -> {
                if (scan == run) {
                    found.accept(searchResult(entry));
                }
            });
        }
    }

    private static SearchResult searchResult(JSONObject entry) {
        byte[] name = entry.optString("name").getBytes(StandardCharsets.UTF_8);
        byte[] advertisement = new byte[name.length + 2];
        // The advertisement holds a single AD structure: a length byte, type 0x09 (complete local
        // name), then the name. For a name of 5 bytes the array is 7 bytes long and starts with 6.
        advertisement[0] = (byte) (name.length + 1);
        advertisement[1] = 0x09;
        System.arraycopy(name, 0, advertisement, 2, name.length);
        return new SearchResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(entry.optString("mac")),
                entry.optInt("rssi"), advertisement);
    }

    /** Scans until stopScanDevice(handle); the handle is the listener itself. */
    public IDeviceScanListener startScanDevice(IDeviceScanListener found) {
        scanFor(found, found::onDeviceFound);
        return found;
    }

    public void stopScanDevice(IDeviceScanListener handle) {
        if (scan == handle) {
            scan = null;
        }
    }

    public void startScanDevice(int seconds, SearchResponse response) {
        later(0, response::onSearchStarted);
        scanFor(response, response::onDeviceFounded);
        later(seconds * 1000L, () -> {
            if (scan == response) {
                scan = null;
                response.onSearchStopped();
            }
        });
    }

    public void stopScanDevice() {
        Object running = scan;
        scan = null;
        if (running instanceof SearchResponse) {
            later(0, ((SearchResponse) running)::onSearchCanceled);
        }
    }

    // ---- connection ----

    /** Links the band with that MAC if it is in range; false if it is not. */
    private boolean link(String mac) {
        JSONArray bands = band().optJSONArray("inRange");
        for (int i = 0; bands != null && i < bands.length(); i++) {
            String found = bands.optJSONObject(i).optString("mac");
            if (found.equalsIgnoreCase(mac)) {
                if (connectedMac != null && !connectedMac.equals(found)) {
                    drop();
                }
                connectedMac = found;
                // The SDK learns the band's chip when it connects.
                VpSpGetUtil.getVpSpVariInstance(mContext).edit().putBoolean(VpSpGetUtil.JIELI_DEVICE, band().optBoolean("jieli")).apply();
                later(TICK, () -> report(found, STATUS_CONNECTED));
                client().notify(found, BaseOperate.SERVICE_UUID, NOTIFY_UUID, notifications);
                return true;
            }
        }
        return false;
    }

    /** The link goes: measurements and the manual reads still open stop, and the connect-status listeners hear 32. */
    private void drop() {
        String mac = connectedMac;
        connectedMac = null;
        manualReads.clear();
        bandBusyUntil = 0;
        for (int kind = 0; kind < runs.length; kind++) {
            runs[kind]++;
        }
        if (mac != null) {
            later(TICK, () -> report(mac, STATUS_DISCONNECTED));
        }
    }

    private boolean passwordMatches(String password) {
        return connectedMac != null && band().optString("password").equals(password);
    }

    /** What the SDK keeps about the band once its password is accepted. */
    private void remember() {
        VpSpGetUtil.getVpSpVariInstance(mContext).edit()
                .putString(VpSpGetUtil.MAC_ADDRESS, connectedMac)
                .putInt(VpSpGetUtil.ORIGIN_PROTOCOL_VERSION, band().optInt("protocolVersion"))
                .putBoolean(VpSpGetUtil.SUPPORT_READ_DEVICE_MANUAL, supports("manualData"))
                .putBoolean(VpSpGetUtil.SUPPORT_NIGHT_TURN, supports("nightTurn"))
                .putBoolean(VpSpGetUtil.SUPPORT_BUMP_BP, supports("cuffBp"))
                .putBoolean(VpSpGetUtil.SUPPORT_WEATHER, supports("weather"))
                .putBoolean(VpSpGetUtil.UM_WEATHER, supports("umWeather"))
                .apply();
    }

    /** The first connect form: the state reaches the first callback, 4512 when authorised, 4513 when the password is wrong. */
    public void connectDevice(String mac, String password, String deviceName, IConnectAuthListener state, IRealtimeOpenListener realtime) {
        // The link succeeds only when the MAC is listed under inRange; distance and radio play no
        // part. The deviceName and realtime arguments are not used here.
        later(CONNECT_MS, () -> {
            if (!link(mac)) {
                state.onAuthState(new CodeResponse(WRITE_FAILED));
                return;
            }
            boolean authorised = passwordMatches(password);
            if (authorised) {
                remember();
            }
            state.onAuthState(new CodeResponse(authorised ? AUTH_OK : AUTH_FAILED));
            if (!authorised) {
                drop();
            }
        });
    }

    /** The second connect form: the link result, then the notification channel's state. */
    public void connectDevice(String mac, String deviceName, IConnectResponse response, INotifyResponse notify) {
        later(CONNECT_MS, () -> {
            boolean linked = link(mac);
            response.connectState(linked ? 0 : WRITE_FAILED, new BleGattProfile(Collections.singletonList(BaseOperate.SERVICE_UUID)), false);
            if (linked) {
                later(TICK, () -> notify.notifyState(0));
            }
        });
    }

    public int getConnectStatus() {
        return connectedMac != null ? STATUS_CONNECTED : STATUS_DISCONNECTED;
    }

    public ConnectStateEnum getConnectState() {
        return connectedMac != null ? ConnectStateEnum.CONNECTED : ConnectStateEnum.DISCONNECTED;
    }

    public boolean isCurrentDeviceConnected() {
        return connectedMac != null;
    }

    public String getMacAddress() {
        return connectedMac;
    }

    public boolean isDeviceConnected(String mac) {
        return connectedMac != null && connectedMac.equalsIgnoreCase(mac);
    }

    public void registerConnectStatusListener(String mac, IABleConnectStatusListener listener) {
        statusListeners.computeIfAbsent(mac.toUpperCase(Locale.ROOT), key -> new ArrayList<>()).add(listener);
    }

    public void unregisterConnectStatusListener(String mac, IABleConnectStatusListener listener) {
        List<IABleConnectStatusListener> listeners = statusListeners.get(mac.toUpperCase(Locale.ROOT));
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void disconnectWatch() {
        disconnectWatch(code -> {
        });
    }

    public void disconnectWatch(IBleWriteResponse write) {
        send(write);
        drop();
    }

    // ---- password, functions, battery ----

    /** A wrong password is refused with 4513 as the write result and the band drops the link. */
    public void confirmDevicePwd(IBleWriteResponse write, IPwdDataListener pwd, IDeviceFuctionDataListener functions,
                                 ISocialMsgDataListener social, String password, boolean is24Hour) {
        // Only the password and is24Hour are used. The social listener never hears anything from
        // this band.
        boolean linked = connectedMac != null;
        boolean accepted = passwordMatches(password);
        later(TICK, () -> write.onResponse(!linked ? WRITE_FAILED : accepted ? 0 : AUTH_FAILED));
        if (!accepted) {
            drop();
            return;
        }
        put(part("customSettings"), "is24Hour", is24Hour);
        remember();
        later(2 * TICK, () -> pwd.onPwdDataChange(new PwdData(band().optString("firmware"))));
        later(3 * TICK, () -> functions.onFunctionSupportDataChange(functionSupport()));
    }

    /** Each function the state lists under "support" as true is SUPPORT, every other one UNSUPPORT. */
    private FunctionDeviceSupportData functionSupport() {
        FunctionDeviceSupportData data = new FunctionDeviceSupportData();
        try {
            for (Field field : FunctionDeviceSupportData.class.getFields()) {
                if (field.getType() == EFunctionStatus.class) {
                    field.set(data, supports(field.getName()) ? EFunctionStatus.SUPPORT : EFunctionStatus.UNSUPPORT);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        data.sleepTag = band().optInt("sleepTag");
        data.wathcDay = band().optInt("historyDays");
        return data;
    }

    public void readDeviceAllFunctionSupported(IFunctionSupportReadListener listener) {
        boolean linked = connectedMac != null;
        later(TICK, () -> listener.onFunctionSupportRead(new CodeResponse(linked ? 0 : WRITE_FAILED), linked ? functionSupport() : null));
    }

    /** A percentage is low at 20 or below, a level (0 to 4) at 1 or below. */
    private BatteryData battery() {
        JSONObject battery = part("battery");
        int level = battery.optInt("level");
        boolean percent = battery.optBoolean("percent");
        return new BatteryData(level, percent, level <= (percent ? 20 : 1));
    }

    public void readBattery(IBleWriteResponse write, IBatteryDataListener listener) {
        if (send(write)) {
            later(TICK, () -> listener.onDataChange(battery()));
        }
    }

    public void readBatteryFromDevice(IBatteryReadListener listener) {
        boolean linked = connectedMac != null;
        later(TICK, () -> listener.onBatteryRead(new StateResponse(linked ? 1 : 0), linked ? battery() : null));
    }

    // ---- steps ----

    /** The data comes before the write result, which some callers take as the end of the read. */
    public void readSportStep(IBleWriteResponse write, ISportDataListener listener) {
        if (connectedMac != null) {
            JSONObject sport = part("sport");
            later(TICK, () -> listener.onSportDataChange(new SportData(sport.optInt("steps"), sport.optDouble("km", 0), sport.optDouble("kcal", 0))));
        }
        later(2 * TICK, () -> write.onResponse(connectedMac != null ? 0 : WRITE_FAILED));
    }

    /**
     * The totals from the given day (yyyyMMdd) up to now, in steps, metres and kcal: today's from
     * the step counter, earlier days' from the five-minute history. A day the band cannot read
     * is answered with state 0, else state is 1.
     */
    public void readSportStepDetailBetweenTodayData(String yyyyMMdd, OnDeviceSportStep listener) {
        if (connectedMac == null) {
            return;
        }
        int days;
        try {
            days = daysAgo(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(yyyyMMdd).getTime());
        } catch (ParseException e) {
            later(TICK, () -> listener.onSportStepData(yyyyMMdd, 0, 0, 0, 0));
            return;
        }
        JSONObject sport = part("sport");
        // A date in the past or today counts today's counter plus the history of the whole days in
        // between. For example, a date two days back gives days 2: the counter, plus the history
        // entries of days 1 and 2. A future date gives days below 0 and totals of 0.
        boolean today = days >= 0;
        int steps = today ? sport.optInt("steps") : 0;
        double metres = today ? sport.optDouble("km", 0) * 1000 : 0;
        double kcal = today ? sport.optDouble("kcal", 0) : 0;
        for (int day = 1; day <= days; day++) {
            for (JSONObject entry : recorded(band().optJSONArray("history"), "at", day, 0)) {
                steps += entry.optInt("step");
                metres += entry.optDouble("dis", 0);
                kcal += entry.optDouble("cal", 0);
            }
        }
        int total = steps;
        int distance = (int) Math.round(metres);
        int calories = (int) Math.round(kcal);
        later(TICK, () -> listener.onSportStepData(yyyyMMdd, total, distance, calories, 1));
    }

    // ---- five-minute history, sleep, HRV, body composition ----

    private OriginData3 origin(JSONObject entry) {
        JSONObject component = entry.optJSONObject("bloodComponent");
        return new OriginData3(time(at(entry.optString("at"))), entry.optInt("rate"), entry.optInt("step"),
                entry.optDouble("dis", 0), entry.optDouble("cal", 0), entry.optInt("high"), entry.optInt("low"),
                worn() ? 1 : 0, entry.optDouble("temperature", 0), ints(entry.optJSONArray("ppgs")),
                (float) entry.optDouble("bloodGlucose", 0), EBloodGlucoseRiskLevel.fromValue(entry.optInt("risk")),
                component == null ? null : new BloodComponent((float) component.optDouble("uricAcid"),
                        (float) component.optDouble("tCHO"), (float) component.optDouble("tAG"),
                        (float) component.optDouble("hDL"), (float) component.optDouble("lDL")),
                entry.optInt("pressure"), (float) entry.optDouble("met", 0));
    }

    private static int[] ints(JSONArray values) {
        int[] out = new int[values == null ? 0 : values.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.optInt(i);
        }
        return out;
    }

    /**
     * The history of dayCount days from firstDay back, from five-minute slot start on, one day
     * after another: the progress, each record, and at the end onReadOriginComplete.
     */
    private void readOrigin(IBleWriteResponse write, IOriginDataListener single, IOriginData3Listener list,
                            int firstDay, int start, int dayCount) {
        if (!send(write)) {
            return;
        }
        long delay = 2 * TICK;
        for (int day = firstDay; day < firstDay + dayCount; day++) {
            int dayIndex = day;
            String date = date(day);
            // A past day always reports 288 five-minute slots (24 × 12). Today reports only the
            // slots up to now, so at 10:07 it reports 122.
            int total = day == 0 ? slot(System.currentTimeMillis()) : 288;
            long from = dayStart(day) + (start - 1) * 300_000L;
            List<OriginData3> records = new ArrayList<>();
            for (JSONObject entry : recorded(band().optJSONArray("history"), "at", day, from)) {
                records.add(origin(entry));
            }
            List<Spo2hOriginData> oxygen = new ArrayList<>();
            for (JSONObject entry : recorded(band().optJSONArray("spo2History"), "at", day, from)) {
                oxygen.add(new Spo2hOriginData(time(at(entry.optString("at"))), entry.optInt("value")));
            }
            List<HRVOriginData> hrv = hrv(day, from);
            float progress = (day - firstDay + 1) * 100f / dayCount;
            later(delay, () -> {
                if (list != null) {
                    list.onReadOriginProgressDetail(dayIndex, date, total, total);
                    list.onOriginFiveMinuteListDataChange(records);
                    list.onOriginSpo2OriginListDataChange(oxygen);
                    list.onOriginHRVOriginListDataChange(hrv);
                    list.onReadOriginProgress(progress);
                } else {
                    for (OriginData record : records) {
                        single.onReadOriginProgressDetail(dayIndex, date, slot(record.getmTime().toCalendar().getTimeInMillis()), total);
                        single.onOringinFiveMinuteDataChange(record);
                    }
                    single.onReadOriginProgress(progress);
                }
            });
            delay += TICK;
        }
        later(delay, list != null ? list::onReadOriginComplete : single::onReadOriginComplete);
    }

    private List<HRVOriginData> hrv(int day, long fromMillis) {
        List<HRVOriginData> hrv = new ArrayList<>();
        for (JSONObject entry : recorded(band().optJSONArray("hrvHistory"), "at", day, fromMillis)) {
            hrv.add(new HRVOriginData(time(at(entry.optString("at"))), entry.optInt("value")));
        }
        return hrv;
    }

    /** One day's history from a five-minute slot on; the band knows itself how many days it keeps. */
    public void readOriginDataSingleDay(IBleWriteResponse write, IOriginDataListener listener, int day, int start, int watchDays) {
        readOrigin(write, listener, null, day, start, 1);
    }

    public void readOriginDataSingleDay(IBleWriteResponse write, IOriginData3Listener listener, int day, int start, int watchDays) {
        readOrigin(write, null, listener, day, start, 1);
    }

    public void readOriginData(IBleWriteResponse write, IOriginDataListener listener, int dayCount) {
        readOrigin(write, listener, null, 0, 1, dayCount);
    }

    public void readOriginData(IBleWriteResponse write, IOriginData3Listener listener, int dayCount) {
        readOrigin(write, null, listener, 0, 1, dayCount);
    }

    /** Reads the history into the SDK's own store; only the write result reaches the caller. */
    public void readOriginData(IBleWriteResponse write) {
        send(write);
    }

    /** Marks the start of a data read; only the write result reaches the caller. */
    public void readOriginStart(IBleWriteResponse write) {
        send(write);
    }

    /** Asks the band for its statistics since that time; only the write result reaches the caller. */
    public void readDeviceHealthDataByTime(IBleWriteResponse write, Calendar since) {
        send(write);
    }

    public void readHRVOriginBySetting(IBleWriteResponse write, IHRVOriginDataListener listener, ReadOriginSetting setting) {
        if (!send(write)) {
            return;
        }
        int day = setting.getDay();
        List<HRVOriginData> hrv = hrv(day, dayStart(day) + (setting.getStartPackage() - 1) * 300_000L);
        later(2 * TICK, () -> {
            for (int i = 0; i < hrv.size(); i++) {
                listener.onReadOriginProgressDetail(day, date(day), hrv.size(), i + 1);
                listener.onHRVOriginListener(hrv.get(i));
            }
            listener.onReadOriginProgress(100f);
            listener.onReadOriginComplete();
        });
    }

    /** The nights that ended day days back. */
    public void readSleepDataSingleDay(IBleWriteResponse write, ISleepDataListener listener, int day, int watchDay) {
        if (!send(write)) {
            return;
        }
        List<JSONObject> nights = recorded(band().optJSONArray("sleep"), "up", day, 0);
        later(2 * TICK, () -> {
            for (JSONObject night : nights) {
                long down = at(night.optString("down"));
                long up = at(night.optString("up"));
                listener.onSleepDataChange(date(day), new SleepData((int) ((up - down) / 60_000L), time(up), night.optInt("quality")));
            }
            listener.onSleepProgress(100f);
            listener.onReadSleepComplete();
        });
    }

    private static final String[] BODY_PARTS = {"BMI", "bodyFatRate", "fatRate", "FFM", "muscleRate", "muscleMass",
        "subcutaneousFat", "bodyWater", "waterContent", "skeletalMuscleRate", "boneMass", "proteinProportion",
        "proteinMass", "basalMetabolicRate"};

    public void readBodyComponentData(IBleWriteResponse write, IBodyComponentReadDataListener listener) {
        if (!send(write)) {
            return;
        }
        List<BodyComponent> components = new ArrayList<>();
        for (JSONObject entry : recorded(band().optJSONArray("bodyComposition"), "at", -1, 0)) {
            float[] v = new float[BODY_PARTS.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = (float) entry.optDouble(BODY_PARTS[i], 0);
            }
            BodyComponent component = new BodyComponent(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13]);
            component.setTimeBean(time(at(entry.optString("at"))));
            components.add(component);
        }
        later(2 * TICK, () -> listener.readBodyComponentDataFinish(components));
    }

    // ---- stored manual measurements, through ManualDetectDataParser ----

    private static final class ManualRead {
        final ManualDetectDataParser parser = new ManualDetectDataParser();
        final IDeviceManualDetectDataListener listener;
        int count = 1;

        ManualRead(IDeviceManualDetectDataListener listener) {
            this.listener = listener;
        }
    }

    /**
     * The parser sends the request through the BLE client; the band answers it from its stored
     * records in notifications, which go to the parser of the oldest read still open.
     */
    public void readDeviceManualData(IBleWriteResponse write, long fromSeconds, List<DeviceManualDataType> types,
                                     List<DeviceManualDataType> config, IDeviceManualDetectDataListener listener) {
        ManualRead read = new ManualRead(listener);
        manualReads.add(read);
        // If the write result is not 0, the read is removed from the queue. Notifications then go
        // to the next open read and not to this one.
        read.parser.requestManualData(client(), connectedMac, code -> {
            if (code != 0) {
                manualReads.remove(read);
            }
            write.onResponse(code);
        }, fromSeconds, types, config);
    }

    /** Asks the band whether it holds manual records since then; the answer says whether it accepted. */
    public void readDeviceManualDataOfDates(List<DeviceManualDataType> types, long fromSeconds, IResultResponseListener listener) {
        // Only the link and the manualData support flag decide the answer. The types and the time
        // are not compared with any stored record.
        boolean accepted = connectedMac != null && supports("manualData");
        later(TICK, () -> listener.onResponse(new ResultResponse(accepted)));
    }

    private final BleNotifyResponse notifications = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            ManualRead read = manualReads.peek();
            // Packet 0 carries the 6-byte header and then a payload that starts with A0 04 and the
            // packet count, so bytes 8 to 11 hold that count. The read leaves the queue after
            // packet count − 1 has been parsed.
            if ((value[0] & 0xFF) == 0xDE && read != null) {
                int index = le32(value, 2);
                if (index == 0) {
                    read.count = le32(value, 8);
                }
                read.parser.parseNotifyData(value, read.listener);
                if (index + 1 >= read.count) {
                    manualReads.remove(read);
                }
            }
        }

        @Override
        public void onResponse(int code) {
        }
    };

    private BluetoothClient client() {
        if (client == null) {
            client = new BluetoothClient(mContext);
            client.setWriteHandler(this::onBandWrite);
        }
        return client;
    }

    /** What the band does with a command written to it. */
    private void onBandWrite(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        boolean linked = connectedMac != null && connectedMac.equalsIgnoreCase(mac);
        later(TICK, () -> response.onResponse(linked ? 0 : WRITE_FAILED));
        // A write to another MAC, or a write made while unlinked, gets -1 and no answer.
        if (linked && value.length >= 14 && (value[0] & 0xFF) == 0xDE && value[1] == 0x02) {
            // Masking with 0xFFFFFFFFL reads the 4-byte time as unsigned, so a time whose top bit
            // is set stays positive and is not treated as a negative number of seconds.
            answerManual(mac, le32(value, 2) & 0xFFFFFFFFL, le32(value, 6));
        }
        if (linked) {
            answerOperate(mac, service, value);
        }
    }

    private static int le32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    private static void u8(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            out.write(value);
        }
    }

    private static void u16(ByteArrayOutputStream out, double... values) {
        for (double value : values) {
            // The value is rounded and written as a low byte followed by a high byte. A glucose of
            // 5.6 × 100 = 560 gives 0x30 0x02. Bits above 16 are lost.
            int v = (int) Math.round(value);
            out.write(v);
            out.write(v >> 8);
        }
    }

    private static void u32(ByteArrayOutputStream out, int value) {
        u16(out, value & 0xFFFF, value >>> 16);
    }

    /** The C2 body of one stored record of a type, in the layout ManualDetectDataParser reads. */
    private byte[] manualBody(DeviceManualDataType type, JSONObject r) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (type) {
            case BLOOD_PRESSURE:
                if (r.optInt("version") == 1) {
                    u8(out, r.optInt("mode"), r.optInt("heart"));
                    u16(out, r.optInt("high"), r.optInt("low"));
                    u8(out, r.optInt("status"), r.optInt("credibility"));
                } else {
                    u8(out, r.optInt("high"), r.optInt("low"));
                }
                break;
            case HEART_RATE:
            case BLOOD_OXYGEN:
            case HRV:
                u8(out, ints(r.optJSONArray("values")));
                break;
            case BLOOD_GLUCOSE:
                u16(out, r.optDouble("value", 0) * 100);
                break;
            case BODY_TEMPERATURE:
                u16(out, r.optDouble("base", 0) * 10, r.optDouble("value", 0) * 10);
                break;
            case BLOOD_COMPOSITION:
                u16(out, r.optDouble("uricAcid", 0) * 10, r.optDouble("tCHO", 0) * 100, r.optDouble("tAG", 0) * 100,
                        r.optDouble("hDL", 0) * 100, r.optDouble("lDL", 0) * 100);
                break;
            case MINI_CHECKUP:
                u8(out, r.optInt("heart"), r.optInt("oxygen"), r.optInt("pressure"), r.optInt("emotion"), r.optInt("fatigue"));
                u16(out, r.optDouble("bloodGlucose", 0) * 100, r.optDouble("baseTemperature", 0) * 10, r.optDouble("temperature", 0) * 10);
                u8(out, r.optInt("high"), r.optInt("low"));
                break;
            case SKIN_CONDUCTANCE:
                u8(out, r.optInt("emotion"), r.optInt("moisture"), r.optInt("depression"), r.optInt("sns"));
                u16(out, r.optInt("cortisol"));
                break;
            default:
                u8(out, r.optInt("value"));
                break;
        }
        return out.toByteArray();
    }

    /**
     * Answers a manual-data request: the stored records of the asked types since then, as
     * A1 type [B0 [C0 time, C1 version, C2 body]...] segments after an A0 head that carries the
     * packet count, cut into notifications of index and payload.
     */
    private void answerManual(String mac, long fromSeconds, int typeMask) {
        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        JSONObject stored = part("manual");
        for (DeviceManualDataType type : DeviceManualDataType.values()) {
            if (type == DeviceManualDataType.ALL || (typeMask & type.getBitMask()) == 0) {
                continue;
            }
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            for (JSONObject r : recorded(stored.optJSONArray(type.name()), "at", -1, fromSeconds * 1000L)) {
                long seconds = at(r.optString("at")) / 1000L;
                byte[] body = manualBody(type, r);
                ByteArrayOutputStream info = new ByteArrayOutputStream();
                u8(info, 0xC0, 4);
                u32(info, (int) seconds);
                u8(info, 0xC1, 1, r.optInt("version"), 0xC2, body.length);
                info.write(body, 0, body.length);
                u8(records, 0xB0);
                u32(records, info.size());
                records.write(info.toByteArray(), 0, info.size());
            }
            if (records.size() > 0) {
                u8(segments, 0xA1, 0, type.getBitPosition());
                u32(segments, records.size());
                segments.write(records.toByteArray(), 0, records.size());
            }
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The 6 counts the A0 head: A0, 04 and a 4-byte count. With 30 bytes of segments that
        // makes 36 bytes, and (36 + 13) / 14 gives 3 packets of 14, 14 and 8 bytes.
        int count = (6 + segments.size() + NOTIFY_PAYLOAD - 1) / NOTIFY_PAYLOAD;
        u8(stream, 0xA0, 4);
        u32(stream, count);
        stream.write(segments.toByteArray(), 0, segments.size());
        byte[] all = stream.toByteArray();
        // A new answer starts only after the packets of any earlier answer, so two requests close
        // together cannot interleave. drop resets this to 0.
        long start = Math.max(bandBusyUntil, SystemClock.uptimeMillis()) + TICK;
        for (int index = 0; index < count; index++) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            u8(packet, 0xDE, 0x02);
            u32(packet, index);
            int offset = index * NOTIFY_PAYLOAD;
            packet.write(all, offset, Math.min(NOTIFY_PAYLOAD, all.length - offset));
            byte[] bytes = packet.toByteArray();
            // postAtTime uses the uptime clock, the same one that start is measured on, so packet
            // n goes out at start + n × 100 ms.
            handler.postAtTime(() -> client().deliverNotify(mac, BaseOperate.SERVICE_UUID, NOTIFY_UUID, bytes), start + index * TICK);
        }
        bandBusyUntil = start + count * TICK;
    }

    // ---- realtime heart rate and measurements ----

    public void startDetectHeart(IBleWriteResponse write, IHeartDataListener listener) {
        if (send(write)) {
            sample(HEART, ++runs[HEART], 0, i -> {
                // The heart rate comes from the state's heartRate list, taken in turn and going
                // round, and is 0 while the band is not worn; the SDK reports what the band's
                // sensor reads.
                listener.onDataChange(new HeartData(worn() ? cycle("heartRate", i) : 0));
                return true;
            });
        }
    }

    public void stopDetectHeart(IBleWriteResponse write) {
        runs[HEART]++;
        send(write);
    }

    /** The band keeps, per kind of realtime data, the interval in seconds it sends it at (0 when off). */
    public void setRealDataFlag(int kind, boolean enabled, int intervalSeconds, IStateResponseListener listener) {
        boolean linked = connectedMac != null;
        if (linked) {
            put(part("realData"), String.valueOf(kind), enabled ? intervalSeconds : 0);
        }
        later(TICK, () -> listener.onResponse(new StateResponse(linked ? 1 : 0)));
    }

    /** SpO2 takes four seconds to settle (progress 25 to 100, no value yet), then reports each second until stopped. */
    private Spo2hData spo2(int i) {
        // The value at sample i is heartRate-style list element i modulo the length of the spo2
        // list. The first value shown comes at i 3, so with a list of two values it is the second
        // one.
        int progress = Math.min(100, (i + 1) * 25);
        boolean supported = supports("spo2H");
        return new Spo2hData(worn() && progress == 100 ? cycle("spo2", i) : 0,
                worn() ? EDeviceStatus.DETECT_SP : EDeviceStatus.UNPASS_WEAR,
                supported ? ESPO2HStatus.OPEN : ESPO2HStatus.NOT_SUPPORT, progress);
    }

    public void startDetectSPO2H(IBleWriteResponse write, ISpo2hDataListener listener) {
        if (send(write)) {
            sample(SPO2, ++runs[SPO2], 0, i -> {
                listener.onSpo2hDataChange(spo2(i));
                return true;
            });
        }
    }

    /** The band's raw light readings during a blood oxygen run. */
    public interface ILightDataCallBack {
        void onGreenLightDataChange(int[] data);
    }

    /** The simulated band keeps no raw light readings, so the light callback hears nothing. */
    public void startDetectSPO2H(IBleWriteResponse write, ISpo2hDataListener listener, ILightDataCallBack light) {
        startDetectSPO2H(write, listener);
    }

    public void stopDetectSPO2H(IBleWriteResponse write, ISpo2hDataListener listener) {
        runs[SPO2]++;
        send(write);
    }

    /** Progress in steps of 20 each second; the pressures come with 100. */
    public void startDetectBP(IBleWriteResponse write, IBPDetectDataListener listener, EBPDetectModel model) {
        if (send(write)) {
            JSONObject pressure = part("bloodPressure");
            sample(BP, ++runs[BP], 0, i -> {
                // The model argument is not used. Sample i 4 reaches 100 and returns false, so a
                // run stops by itself after five reports without needing stopDetectBP.
                int progress = Math.min(100, (i + 1) * 20);
                boolean done = progress == 100 && worn();
                listener.onDataChange(new BpData(progress, done ? pressure.optInt("high") : 0, done ? pressure.optInt("low") : 0));
                return progress < 100;
            });
        }
    }

    public void startDetectCuffBP(IBleWriteResponse start, boolean realtime, ICuffBPTestListener listener) {
        boolean linked = connectedMac != null;
        later(TICK, () -> start.onResponse(linked ? 0 : WRITE_FAILED));
        if (!linked) {
            return;
        }
        JSONObject pressure = part("bloodPressure");
        // The realtime argument is not used. cuffStatus must name an EVPCuffBPTestStatus constant,
        // or valueOf throws IllegalArgumentException. The sixth sample (i 5) completes the run and
        // is the only one that carries the status and the pressures.
        EVPCuffBPTestStatus status = worn() ? EVPCuffBPTestStatus.valueOf(band().optString("cuffStatus", "SUCCESS")) : EVPCuffBPTestStatus.NOT_WEAR;
        boolean success = status == EVPCuffBPTestStatus.SUCCESS;
        sample(CUFF, ++runs[CUFF], 0, i -> {
            boolean complete = i == 5;
            listener.onCuffBPTestData(complete, new VPCuffBPTestData(complete ? status : EVPCuffBPTestStatus.EMPTY, 30 * (i + 1),
                    complete && success ? pressure.optInt("high") : 0, complete && success ? pressure.optInt("low") : 0));
            return !complete;
        });
    }

    public void stopDetectCuffBP(IBleWriteResponse stop) {
        runs[CUFF]++;
        send(stop);
    }

    /** Reads the cuff's last pressure record: done when linked to a cuff band, else failed. */
    public void readCuffPressure(Runnable done, Runnable failed) {
        later(TICK, connectedMac != null && supports("cuffBp") ? done : failed);
    }

    /** Stops the cuff; the stop is confirmed while linked. */
    public void stopReadCuffPressure(Runnable confirmed, Runnable unconfirmed) {
        runs[CUFF]++;
        later(TICK, connectedMac != null ? confirmed : unconfirmed);
    }

    /** Progress in steps of 20 each second; the glucose value and its risk come with 100. */
    public void startBloodGlucoseDetect(IBleWriteResponse write, IBloodGlucoseChangeListener listener) {
        if (send(write)) {
            JSONObject glucose = part("bloodGlucose");
            sample(GLUCOSE, ++runs[GLUCOSE], 0, i -> {
                int progress = Math.min(100, (i + 1) * 20);
                boolean done = progress == 100 && worn();
                listener.onBloodGlucoseDetect(progress, done ? (float) glucose.optDouble("value", 0) : 0f,
                        EBloodGlucoseRiskLevel.fromValue(done ? glucose.optInt("risk") : 0));
                return progress < 100;
            });
        }
    }

    // ---- settings ----

    public void readCustomSetting(IBleWriteResponse write, ICustomSettingDataListener listener) {
        if (send(write)) {
            later(2 * TICK, () -> listener.OnSettingDataChange(customSettingData()));
        }
    }

    /** Copies the custom settings between the band's state and the SDK's settings objects, field by field. */
    private void copySettings(CustomSettingData data, boolean toBand) {
        JSONObject settings = part("customSettings");
        try {
            for (Field field : CustomSettingData.class.getFields()) {
                if (toBand) {
                    put(settings, field.getName(), field.getBoolean(data));
                } else {
                    field.setBoolean(data, settings.optBoolean(field.getName()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private CustomSettingData customSettingData() {
        CustomSettingData data = new CustomSettingData();
        copySettings(data, false);
        return data;
    }

    public void changeCustomSetting(IBleWriteResponse write, ICustomSettingDataListener listener, CustomSetting setting) {
        if (send(write)) {
            // Only the fields that CustomSettingData declares are copied. Each of them must be
            // boolean, because copySettings reads and writes them with getBoolean and setBoolean.
            copySettings(setting, true);
            later(2 * TICK, () -> listener.OnSettingDataChange(customSettingData()));
        }
    }

    private AutoMeasureData autoMeasure(JSONObject entry) {
        AutoMeasureData data = new AutoMeasureData();
        // type must name an EAutoMeasureType constant, or valueOf throws IllegalArgumentException.
        data.setFunType(EAutoMeasureType.valueOf(entry.optString("type")));
        data.setSwitchOpen(entry.optBoolean("on"));
        data.setStepUnit(entry.optInt("stepUnit"));
        data.setSupportStartMinute(entry.optInt("supportStart"));
        data.setSupportEndMinute(entry.optInt("supportEnd"));
        data.setMeasureInterval(entry.optInt("interval"));
        data.setCurrentStartMinute(entry.optInt("start"));
        data.setCurrentEndMinute(entry.optInt("end"));
        return data;
    }

    public void readAutoMeasureSettingData(IBleWriteResponse write, IAutoMeasureSettingDataListener listener) {
        if (!send(write)) {
            return;
        }
        JSONArray entries = band().optJSONArray("autoMeasure");
        List<AutoMeasureData> list = new ArrayList<>();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            list.add(autoMeasure(entries.optJSONObject(i)));
        }
        later(2 * TICK, () -> {
            if (supports("autoMeasure")) {
                listener.onSettingDataChange(list);
            } else {
                listener.onSettingDataChangeFail();
            }
        });
    }

    /** Stores a setting of a function the band measures, within the window and steps it supports. */
    public void setAutoMeasureSettingData(IBleWriteResponse write, AutoMeasureData data, IAutoMeasureSettingDataListener listener) {
        if (!send(write)) {
            return;
        }
        JSONArray entries = band().optJSONArray("autoMeasure");
        JSONObject entry = null;
        for (int i = 0; entries != null && i < entries.length(); i++) {
            // If the state lists a type more than once, the last entry with that type is the one
            // checked and changed.
            if (entries.optJSONObject(i).optString("type").equals(data.getFunType().name())) {
                entry = entries.optJSONObject(i);
            }
        }
        boolean valid = entry != null && data.getCurrentStartMinute() >= entry.optInt("supportStart")
                && data.getCurrentEndMinute() <= entry.optInt("supportEnd")
                && data.getMeasureInterval() % Math.max(1, entry.optInt("stepUnit")) == 0;
        if (valid) {
            put(entry, "on", data.isSwitchOpen());
            put(entry, "interval", data.getMeasureInterval());
            put(entry, "start", data.getCurrentStartMinute());
            put(entry, "end", data.getCurrentEndMinute());
        }
        later(2 * TICK, valid ? listener::onSettingDataChangeSuccess : listener::onSettingDataChangeFail);
    }

    private static TimeData clock(String hhmm) {
        return new TimeData(0, 0, 0, Integer.parseInt(hhmm.substring(0, 2)), Integer.parseInt(hhmm.substring(3, 5)), 0);
    }

    private void answerNightTurn(INightTurnWristeDataListener listener) {
        JSONObject turn = part("nightTurn");
        later(2 * TICK, () -> listener.onNightTurnWristeDataChange(supports("nightTurn")
                ? new NightTurnWristeData(ENightTurnWristeStatus.SUCCESS, turn.optBoolean("open"), turn.optBoolean("customTime"),
                        clock(turn.optString("start")), clock(turn.optString("end")), turn.optInt("level"))
                : new NightTurnWristeData(ENightTurnWristeStatus.FAIL, false, false, null, null, 0)));
    }

    public void readNightTurnWriste(IBleWriteResponse write, INightTurnWristeDataListener listener) {
        if (send(write)) {
            answerNightTurn(listener);
        }
    }

    public void settingNightTurnWriste(IBleWriteResponse write, INightTurnWristeDataListener listener, boolean open) {
        if (send(write)) {
            if (supports("nightTurn")) {
                put(part("nightTurn"), "open", open);
            }
            answerNightTurn(listener);
        }
    }

    public void settingNightTurnWriste(IBleWriteResponse write, INightTurnWristeDataListener listener, NightTurnWristSetting setting) {
        if (send(write)) {
            JSONObject turn = part("nightTurn");
            if (supports("nightTurn")) {
                put(turn, "open", setting.isOpen());
                // The times are stored as "HH:mm", the form clock reads back, so a later read
                // returns the values set here.
                put(turn, "start", String.format(Locale.US, "%02d:%02d", setting.getStartTime().hour, setting.getStartTime().minute));
                put(turn, "end", String.format(Locale.US, "%02d:%02d", setting.getEndTime().hour, setting.getEndTime().minute));
                put(turn, "level", setting.getLevel());
            }
            answerNightTurn(listener);
        }
    }

    // ---- weather ----

    /** What the band learnt to offer at the password check, weather among it. */
    public VpSpGetUtil getFunctionCheck() {
        return VpSpGetUtil.getVpSpVariInstance(mContext);
    }

    public void settingWeatherStatusInfo(IBleWriteResponse write, WeatherStatusSetting setting, IWeatherStatusDataListener listener) {
        if (!send(write)) {
            return;
        }
        boolean accepted = supports("weather");
        if (accepted) {
            put(part("weatherSetting"), "open", setting.isOpen());
            put(part("weatherSetting"), "unit", setting.geteWeather().name());
        }
        later(2 * TICK, () -> listener.onWeatherDataChange(new WeatherStatusData(
                accepted ? EWeatherOprateStatus.SETTING_STATUS_SUCCESS : EWeatherOprateStatus.SETTING_STATUS_FAIL, setting.getCrc())));
    }

    private void receiveWeather(IBleWriteResponse write, int crc, JSONObject weather, IWeatherStatusDataListener listener) {
        if (!send(write)) {
            return;
        }
        // Content is taken only after settingWeatherStatusInfo has switched weather on. Until then
        // every weather push is answered SETTING_CONTENT_FAIL.
        boolean accepted = supports("weather") && part("weatherSetting").optBoolean("open");
        if (accepted) {
            put(weather, "crc", crc);
            put(band(), "weather", weather);
            Log.i(TAG, "band received weather " + weather);
        }
        later(2 * TICK, () -> listener.onWeatherDataChange(new WeatherStatusData(
                accepted ? EWeatherOprateStatus.SETTING_CONTENT_SUCCESS : EWeatherOprateStatus.SETTING_CONTENT_FAIL, crc)));
    }

    public void settingWeatherData(IBleWriteResponse write, WeatherData data, IWeatherStatusDataListener listener) {
        JSONObject weather = new JSONObject();
        put(weather, "city", data.getCityName());
        put(weather, "hours", data.getWeatherEvery3HourList() == null ? 0 : data.getWeatherEvery3HourList().size());
        put(weather, "days", data.getWeatherEverdayList() == null ? 0 : data.getWeatherEverdayList().size());
        // The first hour holds the current conditions, the first day today's range.
        if (data.getWeatherEvery3HourList() != null && !data.getWeatherEvery3HourList().isEmpty()) {
            put(weather, "temperatureC", data.getWeatherEvery3HourList().get(0).getTemperatureC());
            put(weather, "weather", data.getWeatherEvery3HourList().get(0).getWeatherState());
        }
        if (data.getWeatherEverdayList() != null && !data.getWeatherEverdayList().isEmpty()) {
            put(weather, "highC", data.getWeatherEverdayList().get(0).getTemperatureMaxC());
            put(weather, "lowC", data.getWeatherEverdayList().get(0).getTemperatureMinC());
        }
        receiveWeather(write, data.getCrc() == null ? 0 : data.getCrc(), weather, listener);
    }

    public void settingWeatherData2(IBleWriteResponse write, List<WeatherData2> data, IWeatherStatusDataListener listener) {
        JSONObject weather = new JSONObject();
        // Only the first entry is used; later entries are dropped.
        WeatherData2 now = data.get(0);
        put(weather, "temperatureC", now.getTemperatureC());
        put(weather, "weather", now.getWeather());
        put(weather, "uv", now.getUv());
        receiveWeather(write, now.getCrc(), weather, listener);
    }

    // ---- reset ----

    private static final String[] STORED = {"history", "spo2History", "hrvHistory", "sleep", "manual", "bodyComposition", "weather"};

    /** Clears what the band has recorded. */
    public void resetDeviceData(IBleWriteResponse write) {
        // The write result is reported even when the band does not support resetting data, and in
        // that case nothing is cleared.
        if (send(write) && supports("resetData")) {
            for (String key : STORED) {
                band().remove(key);
            }
        }
    }

    // ---- the SDK's operates: fatigue and emotion detection, G15 QR code, JieLi auth ----
    // Their answers reach the operates through CharacterChangeCallbackManager; RCSP answers go to
    // the JieLi notify characteristic.

    private static final int EMOTION = 9, FATIGUE = 10;
    /** The detection running (EMOTION or FATIGUE, 0 for none), and its run counter. */
    private int detecting;
    private int detectRun;
    private final ByteArrayOutputStream qrCommand = new ByteArrayOutputStream();

    /** The BLE link to the band, for the SDK's operates. */
    public BluetoothClient getBluetoothClient() {
        return client();
    }

    private void answerOperate(String mac, UUID service, byte[] value) {
        if (JLBleDataManager.RCSP_SERVICE.equals(service)) {
            if (band().optBoolean("jieli")) {
                later(TICK, () -> client().deliverNotify(mac, service, JLBleDataManager.RCSP_NOTIFY,
                        RcspAuth.answer(value)));
            }
        } else if ((value[0] & 0xFF) == 0x89 && (value[1] == EMOTION || value[1] == FATIGUE)) {
            detect(mac, value[1], value[2] == 1);
        } else if ((value[0] & 0xFF) == 0xBB && value[1] == 1) {
            receiveQrPacket(mac, value);
        }
    }

    private void notifyOperate(String mac, byte... frame) {
        CharacterChangeCallbackManager.getInstance()
                .onCharacterChanged(mac, BaseOperate.SERVICE_UUID, NOTIFY_UUID, frame);
    }

    /**
     * 89 kind 01 status progress value, once a second up to progress 100; status 4 when not worn,
     * 2 on a low battery, 1 while the other detection runs. A stop answers 89 kind 02.
     */
    private void detect(String mac, int kind, boolean start) {
        if (!start) {
            if (detecting == kind) {
                detectRun++;
                detecting = 0;
            }
            later(TICK, () -> notifyOperate(mac, (byte) 0x89, (byte) kind, (byte) 2));
            return;
        }
        // Not being worn (4) wins over low battery (2), and low battery wins over the other
        // detection already running (1).
        int status = !worn() ? 4 : battery().isLowBattery() ? 2 : detecting != 0 && detecting != kind ? 1 : 0;
        if (status != 0) {
            later(TICK, () -> notifyOperate(mac, (byte) 0x89, (byte) kind, (byte) 1, (byte) status));
            return;
        }
        int run = ++detectRun;
        detecting = kind;
        int value = part("detection").optInt(kind == FATIGUE ? "fatigue" : "emotion");
        for (int progress = 20; progress <= 100; progress += 20) {
            int p = progress;
            // Reports go out at 1 to 5 s with progress 20 to 100. A stop or a new start bumps
            // detectRun, so reports from an older run are dropped.
            later(p / 20 * SAMPLE, () -> {
                if (detectRun == run && isDeviceConnected(mac)) {
                    detecting = p == 100 ? 0 : kind;
                    notifyOperate(mac, (byte) 0x89, (byte) kind, (byte) 1, (byte) 0, (byte) p, (byte) value);
                }
            });
        }
    }

    /**
     * Gathers the payloads of BB 01 packets until they hold a whole A0 01 type, A1..A4 len text
     * command; keeps the code it carries and answers BB 01 01, or BB 01 00 when the fields do not
     * follow each other.
     */
    private void receiveQrPacket(String mac, byte[] packet) {
        qrCommand.write(packet, 2, packet.length - 2);
        byte[] cmd = qrCommand.toByteArray();
        boolean ok = (cmd[0] & 0xFF) == 0xA0 && cmd[1] == 1;
        int at = 3;
        String[] texts = new String[4];
        for (int field = 0; ok && field < 4; field++) {
            // When the fields gathered so far stop short of a whole command, the method returns
            // and keeps the bytes to wait for the next packet. A field whose tag is out of order
            // resets the buffer and is answered with 0.
            if (at + 2 > cmd.length) {
                return;
            }
            ok = (cmd[at] & 0xFF) == 0xA1 + field;
            int length = cmd[at + 1] & 0xFF;
            if (!ok) {
                break;
            }
            if (at + 2 + length > cmd.length) {
                return;
            }
            texts[field] = new String(cmd, at + 2, length, StandardCharsets.UTF_8);
            at += 2 + length;
        }
        qrCommand.reset();
        if (ok) {
            JSONObject qr = new JSONObject();
            put(qr, "type", cmd[2]);
            put(qr, "content", texts[0]);
            put(qr, "name", texts[1]);
            put(qr, "group", texts[2]);
            put(qr, "number", texts[3]);
            put(band(), "qrCode", qr);
            Log.i(TAG, "band received QR code " + qr);
        }
        byte result = (byte) (ok ? 1 : 0);
        later(TICK, () -> notifyOperate(mac, (byte) 0xBB, (byte) 1, result));
    }

    // ---- watch face, AI dial and opus: what UiUpdateUtil and the AI preview senders send ----
    // A dial file goes into one of the band's slots (EUIFromType): the band clears room for it,
    // takes it block by block and keeps its crc under "watchUi". An AI dial preview is pulled by
    // the band in windows and kept under "aiPreview". UI notifications go to the response
    // registered on the UI characteristic.

    private static final UUID UI_UUID = UUID.fromString("0000f0e3-0000-1000-8000-00805f9b34fb");
    /** Bytes the band clears in one step before taking a dial file. */
    private static final int SECTOR = 4096;
    /** Bytes of an AI dial preview the band asks for at a time. */
    private static final int AI_WINDOW = 4096;
    /** The slot being updated, the length announced for it, and what has arrived (null when no file transfer runs). */
    private EUIFromType uiSlot;
    private long uiLength;
    private ByteArrayOutputStream uiReceived;
    /** The AI dial preview being pulled: its length, checksum, the bytes asked for so far and those received. */
    private int aiLength;
    private int aiChecksum;
    private int aiAsked;
    private ByteArrayOutputStream aiReceived;

    /** What the band keeps under key ("watchUi", "aiPreview"), for printing. */
    public Object bandState(String key) {
        return band().opt(key);
    }

    private JSONObject slot(EUIFromType type) {
        JSONObject slots = part("watchUi");
        JSONObject slot = slots.optJSONObject(type.name());
        if (slot == null) {
            slot = new JSONObject();
            put(slots, type.name(), slot);
        }
        return slot;
    }

    private void notifyUi(int... values) {
        byte[] frame = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        if (connectedMac != null) {
            client().deliverNotify(connectedMac, BaseOperate.SERVICE_UUID, UI_UUID, frame);
        }
    }

    public void setOnUIDataNotify(BleNotifyResponse response) {
        if (connectedMac == null) {
            later(TICK, () -> response.onResponse(WRITE_FAILED));
        } else {
            client().notify(connectedMac, BaseOperate.SERVICE_UUID, UI_UUID, response);
        }
    }

    public void setOnUIDataUnNotify(BleUnnotifyResponse response) {
        if (connectedMac == null) {
            later(TICK, () -> response.onResponse(WRITE_FAILED));
        } else {
            client().unnotify(connectedMac, BaseOperate.SERVICE_UUID, UI_UUID, response);
        }
    }

    /** The band agrees to the smaller of the asked MTU and its own ("mtu", 247); the SDK keeps the payload it leaves. */
    public void changeMTU(int mtu, IMtuChangeListener listener) {
        if (connectedMac != null) {
            // Asking for 512 with the default band MTU gives 247 and stores 244. When the band is
            // not linked, the listener never hears back.
            int agreed = Math.min(mtu, band().optInt("mtu", 247));
            VpSpGetUtil.getVpSpVariInstance(mContext).edit().putInt(VpSpGetUtil.MTU, agreed - 3).apply();
            later(TICK, () -> listener.onChangeMtuLength(agreed));
        }
    }

    /** The slot's receive address ("address", by default the type's code times 64 KiB) and the crc of the file it holds. */
    public void readWatchUiInfo(IBleWriteResponse write, EUIFromType type,
                                IUIBaseInfoListener listener) {
        if (send(write)) {
            JSONObject slot = slot(type);
            // With type code 2, the default address is 2 << 16 = 131072.
            int address = slot.optInt("address", type.code << 16);
            int crc = slot.optInt("crc");
            Object info;
            switch (type) {
                case CUSTOM:
                    info = new UIDataCustom(address, crc);
                    break;
                case A_GPS:
                    info = new UIDataAGPS(address, crc);
                    break;
                case SERVER:
                    info = new UIDataServer(address, crc);
                    break;
                case IMAGE_PUSH:
                    info = new UIDataImagePush(address);
                    break;
                default:
                    info = new UIDataG15Img(address, crc);
            }
            later(TICK, () -> listener.onBaseUiInfo(info));
        }
    }

    /** The band shows its custom dial and answers with that slot. */
    public void setCustomWacthUi(IBleWriteResponse write, UICustomSetData data,
                                 IUIBaseInfoListener listener) {
        EUIFromType custom = EUIFromType.CUSTOM;
        put(slot(custom), "shown", true);
        readWatchUiInfo(write, custom, listener);
    }

    /** Status 1 when the file fits the slot ("capacity", by default 1 MiB), else 0. */
    private void enterUpdateMode(IBleWriteResponse write, EUIFromType type, long length,
                                 IUIOprateListener listener) {
        if (send(write)) {
            // The default capacity is 1 << 20 = 1,048,576 bytes.
            boolean fits = length <= slot(type).optLong("capacity", 1 << 20);
            if (fits) {
                uiSlot = type;
                uiLength = length;
            }
            later(TICK, () -> listener.onUIOprateCallckback(new UiData(fits ? 1 : 0)));
        }
    }

    public void makeDeviceIntoUpdateModeAGPS(IBleWriteResponse write, UIDataCustom data,
                                             IUIOprateListener listener) {
        enterUpdateMode(write, EUIFromType.CUSTOM, data.getFileLength(), listener);
    }

    /**
     * The crc argument is not used.
     */
    public void makeDeviceIntoUpdateModeAGPS(IBleWriteResponse write, UIDataAGPS data, int crc,
                                             IUIOprateListener listener) {
        enterUpdateMode(write, EUIFromType.A_GPS, data.getFileLength(), listener);
    }

    public void makeDeviceIntoUpdateModeServer(IBleWriteResponse write, UIDataServer data,
                                               IUIOprateListener listener) {
        enterUpdateMode(write, EUIFromType.SERVER, data.getDataFileLength(), listener);
    }

    public void makeDeviceIntoUpdateModeG15ImgAppDownloadQRCode(IBleWriteResponse write, UIDataG15Img data,
                                                                IUIOprateListener listener) {
        enterUpdateMode(write, EUIFromType.G15_IMG_QR_CODE_APP_DOWNLOAD, data.getFileLength(), listener);
    }

    public void makeDeviceIntoUpdateModeG15ImgProfile(IBleWriteResponse write, UIDataG15Img data,
                                                      IUIOprateListener listener) {
        enterUpdateMode(write, EUIFromType.G15_IMG_PROFILE, data.getFileLength(), listener);
    }

    public void makeDeviceIntoUpdateModeG15ImgTheme1(IBleWriteResponse write, UIDataG15Img data,
                                                     IUIOprateListener listener) {
        enterUpdateMode(write, EUIFromType.G15_IMG_THEME_1, data.getFileLength(), listener);
    }

    public void makeDeviceIntoUpdateModeG15ImgTheme2(IBleWriteResponse write, UIDataG15Img data,
                                                     IUIOprateListener listener) {
        enterUpdateMode(write, EUIFromType.G15_IMG_THEME_2, data.getFileLength(), listener);
    }

    public void makeDeviceIntoUpdateModeImagePush(IBleWriteResponse write, UIDataImagePush data,
                                                  IUIOprateListener listener) {
        enterUpdateMode(write, EUIFromType.IMAGE_PUSH, data.getFileLength(), listener);
    }

    /** Notifies 5: the band is ready to clear room for the file. */
    public void startUiUpdate(IBleWriteResponse write, boolean isEnterDial) {
        // isEnterDial is not used. The notification comes only after one of the update-mode calls
        // has accepted a file.
        if (send(write) && uiSlot != null) {
            uiReceived = new ByteArrayOutputStream();
            later(TICK, () -> notifyUi(5));
        }
    }

    /** Notifies 0 for a length that is not a multiple of 4; else 1 1 total, 1 2 n for each sector cleared, then 1 3 total. */
    public void startClearUi(IBleWriteResponse write, int address, long totalSize) {
        if (send(write) && uiReceived != null) {
            if (totalSize % 4 != 0) {
                uiReceived = null;
                later(TICK, () -> notifyUi(0));
                return;
            }
            // The address argument is not used. The sector count has to fit in one notification
            // byte, so it is capped at 255. For 10,000 bytes there are 3 sectors, notified as 1 1
            // 3, then 1 2 1, 1 2 2, 1 2 3, and finally 1 3 3, each 100 ms apart.
            int sectors = (int) Math.min(255, (totalSize + SECTOR - 1) / SECTOR);
            later(TICK, () -> notifyUi(1, 1, sectors));
            for (int n = 1; n <= sectors; n++) {
                int cleared = n;
                later((1 + n) * TICK, () -> notifyUi(1, 2, cleared));
            }
            later((2 + sectors) * TICK, () -> notifyUi(1, 3, sectors));
        }
    }

    public void sendUiData(IBleWriteResponse write, byte[] data) {
        if (!send(write)) {
            return;
        }
        // While an AI preview is being pulled, every block is taken as preview data even if a dial
        // file transfer is also open.
        if (aiReceived != null) {
            receivePreview(data);
        } else if (uiReceived != null) {
            uiReceived.write(data, 0, data.length);
        }
    }

    /** Notifies 2: the band asks for the crc of the file. */
    public void endUiUpdate(IBleWriteResponse write) {
        if (send(write) && uiReceived != null) {
            later(TICK, () -> notifyUi(2));
        }
    }

    /** Notifies 3 with the crc of what the band received; the slot keeps the file when it is whole and the crcs agree. */
    public void checkUiCrc(IBleWriteResponse write, int crc) {
        if (send(write) && uiReceived != null) {
            byte[] file = uiReceived.toByteArray();
            uiReceived = null;
            int received = CrcUtil.calcCrc(file);
            // The file is kept only when both the crc and the length announced at update mode
            // match. The notification carries just the low two bytes of the crc, low byte first.
            if (received == crc && file.length == uiLength) {
                JSONObject slot = slot(uiSlot);
                put(slot, "crc", received);
                put(slot, "bytes", file.length);
                Log.i(TAG, "band received " + uiSlot + " file of " + file.length + " bytes, crc " + received);
            }
            later(TICK, () -> notifyUi(3, received, received >> 8));
        }
    }

    /** On SUCCESS the band starts pulling the preview (through the JieLi channel when the SDK takes the band for a JieLi one). */
    public void sendAIDialGenerateResult(IBleWriteResponse write, AIFunctionOpt.AIAppErrorCode code,
                                         int length, int checksum) {
        if (!send(write)) {
            return;
        }
        JSONObject preview = new JSONObject();
        put(preview, "result", code.name());
        put(band(), "aiPreview", preview);
        if (code == AIFunctionOpt.AIAppErrorCode.SUCCESS && length > 0) {
            aiLength = length;
            aiChecksum = checksum;
            boolean jieli = VpSpGetUtil.getVpSpVariInstance(mContext).isJieLiDevice();
            // On a JieLi band the whole length is asked for at once and no buffer is opened, so
            // sendUiData collects nothing and the preview is expected through transferJLFile.
            // Otherwise a 10,000-byte preview is asked for in windows of 4096, 4096 and 1808.
            aiAsked = jieli ? length : Math.min(AI_WINDOW, length);
            aiReceived = jieli ? null : new ByteArrayOutputStream();
            later(TICK, () -> AiDialPreviewManager.getInstance().onPreviewLengthGetACK(aiAsked));
        }
    }

    public void sendPreviewLengthAck(IBleWriteResponse write, AIFunctionOpt.AIAppErrorCode code) {
        send(write);
    }

    /** Asks for the next window once the last one has arrived; when all has, checks the checksum and says so. */
    private void receivePreview(byte[] data) {
        aiReceived.write(data, 0, data.length);
        int received = aiReceived.size();
        // The next window is asked for only when the bytes received exactly reach what has been
        // asked so far.
        if (received < aiLength && received == aiAsked) {
            int more = Math.min(AI_WINDOW, aiLength - received);
            aiAsked += more;
            later(TICK, () -> AiDialPreviewManager.getInstance().onContinueGetPreviewDataREQ(more));
        } else if (received >= aiLength) {
            byte[] preview = aiReceived.toByteArray();
            aiReceived = null;
            boolean whole = preview.length == aiLength && ChecksumUtil.sInstance.calculate(preview) == aiChecksum;
            keepSizeAndCrc32(preview);
            put(part("aiPreview"), "checksumOk", whole);
            Log.i(TAG, "band received AI dial preview of " + preview.length + " bytes, checksum " + (whole ? "ok" : "wrong"));
            later(TICK, () -> AiDialPreviewManager.getInstance().onPreviewDataReceiveComplete(whole
                    ? AIFunctionOpt.AIDeviceErrorCode.SUCCESS
                    : AIFunctionOpt.AIDeviceErrorCode.FAILED));
        }
    }

    /** Keeps the size and CRC32 of the AI dial preview the band received. */
    private void keepSizeAndCrc32(byte[] preview) {
        CRC32 crc = new CRC32();
        crc.update(preview);
        put(part("aiPreview"), "bytes", preview.length);
        put(part("aiPreview"), "crc32", crc.getValue());
    }

    public void sendPreviewTransferCompleteAck(IBleWriteResponse write, AIFunctionOpt.AIAppErrorCode code) {
        if (send(write)) {
            put(part("aiPreview"), "completeAck", code.name());
        }
    }

    /** A file sent over the JieLi channel (JLWatchFaceManager); only a linked JieLi band takes it. */
    public void transferJLFile(String name, byte[] data,
                               JLWatchFaceManager.JLTransferPicDialListener listener) {
        if (listener == null) {
            return;
        }
        if (connectedMac == null || !band().optBoolean("jieli")) {
            later(TICK, () -> listener.onTransferError(WRITE_FAILED, "no JieLi band linked"));
            return;
        }
        put(part("aiPreview"), "jlFile", name);
        keepSizeAndCrc32(data);
        Log.i(TAG, "band received JieLi file " + name + " of " + data.length + " bytes");
        later(TICK, listener::onJLTransferPicDialStart);
        // Progress jumps straight to 100 and completion follows at the same moment; a real band
        // reports progress as the file is written.
        later(2 * TICK, () -> listener.onTransferPicDialProgress(100));
        later(2 * TICK, listener::onTransferComplete);
    }
}
