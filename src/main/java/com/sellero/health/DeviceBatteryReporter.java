/*
 * Builds a JSON battery block from two sources. The phone's level and charging state come from the
 * last ACTION_BATTERY_CHANGED broadcast. The watch's level comes from an in-memory map that
 * recordReading fills. Both methods turn the MAC into a key with the same ROOT upper-casing, so a
 * reading recorded as "aa:bb" is found for "AA:BB". Readings live only in process memory, are
 * never removed, and a newer reading for the same MAC replaces the older one.
 */
package com.sellero.health;

import kotlin.ranges.RangesKt;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import kotlin.text.StringsKt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the "battery" JSON block:
 *   - phone   : level (0..100) and charging state from the sticky battery broadcast
 *   - watch   : last battery level stored through {@link #recordReading}
 */
public final class DeviceBatteryReporter {
    /**
     * Single shared instance.
     */
    public static final DeviceBatteryReporter INSTANCE = new DeviceBatteryReporter();

    private DeviceBatteryReporter() {}

    /**
     * Immutable pair of a 0..100 level and the epoch-millisecond time it was stored; it is equal
     * to another Reading only when both fields match.
     */
    private static final class Reading {
        private final int level;
        private final long at;

        public Reading(int level, long at) {
            this.level = level;
            this.at = at;
        }

        public final long at() {
            return at;
        }

        public final int level() {
            return level;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Reading)) {
                return false;
            }
            Reading other = (Reading) o;
            if (level != other.level) {
                return false;
            }
            return at == other.at;
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(level) * 31 + Long.hashCode(at);
        }

        @Override
        public String toString() {
            return "Reading(level=" + level + ", at=" + at + ")";
        }
    }

    /**
     * A concurrent map lets recordReading and buildBatteryJson run on different threads.
     */
    private static final ConcurrentHashMap<String, Reading> READINGS = new ConcurrentHashMap<>();

    /** Stores a watch battery level (0..100) under the upper-cased MAC address; other input is ignored. */
    public final void recordReading(String mac, int level) {
        // Input that fails either check is dropped silently, and any earlier reading for that MAC
        // stays in place.
        if (mac == null || StringsKt.isBlank(mac)) return;
        if (level < 0 || level > 100) return;
        READINGS.put(mac.toUpperCase(Locale.ROOT), new Reading(level, System.currentTimeMillis()));
    }

    /**
     * Build the {@code battery} JSON object. {@code macAddress} may be null/blank when no watch
     * is connected; in that case the watch sub-block is omitted entirely.
     */
    public final JSONObject buildBatteryJson(Context context, String macAddress, boolean connected) throws JSONException {
        JSONObject battery = new JSONObject();

        // A null receiver returns the current sticky intent without registering anything; the
        // result may be null.
        Intent sticky = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = sticky != null ? sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = sticky != null ? sticky.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        int status = sticky != null ? sticky.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : -1;

        // Percentage uses integer division, then is clamped to 0..100; for example, level 45 with
        // scale 50 gives 90. A missing level or a scale of zero or less gives JSON null.
        Object phoneLevel = (level >= 0 && scale > 0) ? RangesKt.coerceIn((level * 100) / scale, 0, 100) : JSONObject.NULL;
        // Only CHARGING or FULL count as true; any other status is false, and a missing status is
        // JSON null.
        Object charging = status < 0 ? JSONObject.NULL
            : (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);
        battery.put("phoneBatteryLevel", phoneLevel);
        battery.put("phoneCharging", charging);

        if (macAddress != null && !StringsKt.isBlank(macAddress)) {
            JSONObject watch = new JSONObject();
            // The MAC is written as given, not upper-cased.
            watch.put("macAddress", macAddress);
            watch.put("connected", connected);
            Reading reading = READINGS.get(macAddress.toUpperCase(Locale.ROOT));
            // Without a stored reading, batteryLevel and batteryAt are left out while macAddress
            // and connected remain.
            if (reading != null) {
                // A new formatter for each call, because SimpleDateFormat is not thread-safe. The
                // pattern gives UTC with milliseconds, for example epoch 0 as
                // "1970-01-01T00:00:00.000Z".
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                watch.put("batteryLevel", reading.level());
                watch.put("batteryAt", fmt.format(new Date(reading.at())));
            }
            battery.put("watch", watch);
        }
        return battery;
    }
}
