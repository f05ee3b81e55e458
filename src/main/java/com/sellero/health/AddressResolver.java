/*
 * Looks up a street address for a latitude and longitude in the background and hands back a
 * CompletableFuture that always finishes, with a string or with null. Each call first rejects bad
 * coordinates and devices without a geocoder. It then starts a 3-second timer on the main thread
 * and submits one blocking lookup to a pool that allows a single worker. The timer and the worker
 * both call complete, and only the first call takes effect, so a slow lookup still yields null
 * after the timeout.
 */
package com.sellero.health;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class AddressResolver {
    /**
     * Single shared instance; the private constructor prevents others.
     */
    public static final AddressResolver INSTANCE = new AddressResolver();

    private AddressResolver() {}

    /**
     * With at most one thread and a SynchronousQueue that holds nothing, a task is accepted only
     * when no other lookup is running, so a second call made during a lookup is rejected instead
     * of waiting. The idle thread exits after 15 seconds.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
        /* corePool */ 0,
        /* maximumPool */ 1,
        /* keepAliveTime */ 15L,
        TimeUnit.SECONDS,
        new SynchronousQueue<>()
    );
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * After this delay the future is completed with null; a geocoder answer that arrives later is
     * ignored because the future is already complete.
     */
    private static final long TIMEOUT_MS = 3000L;

    /**
     * Resolve {@link Address#getAddressLine(int)} + name fields for given coordinates.
     * Always completes the future — never throws. Returns {@code null} on out-of-range
     * coordinates, empty result, geocoder absent, executor saturation, or timeout.
     */
    public final CompletableFuture<String> resolveAddress(Context context, double latitude, double longitude) {
        CompletableFuture<String> future = new CompletableFuture<>();

        // Bounds are inclusive, and the negated form also rejects NaN because every comparison
        // with NaN is false; for example, latitude 91 completes with null at once.
        if (!(-90 <= latitude && latitude <= 90 && -180 <= longitude && longitude <= 180)) {
            future.complete(null);
            return future;
        }
        if (!Geocoder.isPresent()) {
            future.complete(null);
            return future;
        }

        // The worker's finally block and the rejection handler both need the same Runnable
        // instance, because removeCallbacks matches by identity.
        final Runnable[] timeoutRunnable = new Runnable[1];
        timeoutRunnable[0] = () -> future.complete(null);
        // The timer starts before submission, so any wait to get onto the pool counts toward the 3
        // seconds.
        MAIN_HANDLER.postDelayed(timeoutRunnable[0], TIMEOUT_MS);

        try {
            EXECUTOR.execute(() -> {
                try {
                    Geocoder geocoder = new Geocoder(context.getApplicationContext(), Locale.SIMPLIFIED_CHINESE);
                    // Asks for at most 3 candidates; an IOException from a failed lookup is caught
                    // below and yields null.
                    List<Address> results = geocoder.getFromLocation(latitude, longitude, 3);
                    if (results == null || results.isEmpty()) {
                        future.complete(null);
                        return;
                    }
                    String resolved = null;
                    // For each candidate, a trimmed non-empty first address line wins. Otherwise
                    // the joined fields are used. The loop stops at the first candidate that gives
                    // either one, and resolved stays null if none does.
                    for (Address address : results) {
                        String line = address.getAddressLine(0);
                        if (line != null) {
                            line = StringsKt.trim(line).toString();
                            if (line.length() > 0) {
                                resolved = line;
                                break;
                            }
                        }
                        // Parts go from the widest area down to the feature name and are joined
                        // with no separator, to suit the Simplified Chinese locale requested
                        // above.
                        String joined = joinNonBlankTokens(
                            new String[]{
                                address.getAdminArea(),
                                address.getSubAdminArea(),
                                address.getLocality(),
                                address.getSubLocality(),
                                address.getThoroughfare(),
                                address.getSubThoroughfare(),
                                address.getFeatureName()
                            }
                        );
                        if (!joined.isEmpty()) {
                            resolved = joined;
                            break;
                        }
                    }
                    future.complete(resolved);
                } catch (Exception e) {
                    future.complete(null);
                } finally {
                    // Cancels the pending timeout on every path; if it has already run, this has
                    // no effect.
                    MAIN_HANDLER.removeCallbacks(timeoutRunnable[0]);
                }
            });
        } catch (RejectedExecutionException e) {
            // Reached when another lookup holds the only thread.
            MAIN_HANDLER.removeCallbacks(timeoutRunnable[0]);
            future.complete(null);
        }

        // The timeout runs on the main looper, so a caller that blocks the main thread waiting on
        // this future keeps the timeout from firing.
        return future;
    }

    /** Concatenates the distinct address parts that are not blank, without a separator. */
    private static String joinNonBlankTokens(String[] tokens) {
        // For example, the tokens "X", null, " ", "Y", "X" become the list X, Y, and the result is
        // "XY". The result is empty when every token is null or blank.
        Collection<String> nonBlank = new ArrayList<>();
        for (String token : CollectionsKt.filterNotNull(CollectionsKt.listOf(tokens))) {
            if (!StringsKt.isBlank(token)) {
                nonBlank.add(token);
            }
        }
        // Duplicates keep their first position, and limit -1 turns off truncation, so the "..."
        // marker is never added.
        return CollectionsKt.joinToString(CollectionsKt.distinct(nonBlank), "", "", "", -1, "...", null);
    }
}
