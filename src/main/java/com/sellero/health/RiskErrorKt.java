/*
 * Static helpers that classify an error by its code and text, and turn a millisecond interval into
 * whole seconds.
 */
package com.sellero.health;

import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class RiskErrorKt {
  public static final boolean isEmergencyError(int errorCode, String errorInfo) {
    if (errorCode == -8) return true;
    // Only the first 16000 characters are scanned, and escaped quotes are unescaped so quoted
    // reason fields still match.
    String detail = StringsKt.replace(StringsKt.take(errorInfo == null ? "" : errorInfo, 16000), "\\\"", "\"", false);
    return new Regex("\\b20001[_-](112|209|228)\\b").containsMatchIn(detail) || (errorCode == 20001 || new Regex("\\b20001\\b").containsMatchIn(detail)) && new Regex("(?i)\\breason[\"'\\s]*[:=][\"'\\s]*(112|209|228)\\b").containsMatchIn(detail);
  }

  public static final int elapsedSeconds(long now, long startedAt) {
    // Clamps the gap to 0..86400000 ms, then rounds up: 1500 ms gives 2, and a negative gap gives
    // 0.
    return (int) Math.ceil(RangesKt.coerceIn(now - startedAt, 0L, 86400000L) / 1000.0d);
  }
}
