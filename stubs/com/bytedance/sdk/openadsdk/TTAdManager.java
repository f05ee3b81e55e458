// Stand-in for the Pangle ad SDK's manager: its loader finds no ad unless a test puts one in place.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    /** Loads every ad request; a test may replace it with one that serves an ad. */
    public static TTAdNative loader = (slot, listener) -> listener.onError(20001, "no ad to fill slot " + slot.codeId);

    public TTAdNative createAdNative(Context context) {
        return loader;
    }
}
