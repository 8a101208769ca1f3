package com.selrolia.offlinefruitvegpos.online.sync;

import java.util.HashSet;
import java.util.Set;

/**
 * Coordinates offline_order uploads between the live-checkout upload and the
 * background {@link OfflineOrderSyncWorker}, so the same bill is never posted twice.
 * <p>
 * Two rules, enforced by {@link #claimForBackgroundSync(long)} and {@link #claim(long)}:
 * <ul>
 *   <li>A bill that is already claimed cannot be claimed again until it is released.</li>
 *   <li>The background worker claims a bill <em>only when no live checkout is running</em>.</li>
 * </ul>
 */
public final class OfflineOrderSyncLock {

    /**
     * Upper bound on how long a live checkout may block background sync, so a checkout
     * that never calls {@link #endLiveCheckout()} cannot keep the worker locked forever.
     */
    private static final long LIVE_CHECKOUT_TIMEOUT_MS = 5L * 60L * 1000L;

    /**
     * Row ids of bills being uploaded right now. Every accessor is static synchronized, so this
     * set is only touched under the class lock.
     */
    private static final Set<Long> IN_FLIGHT = new HashSet<>();

    /** Wall-clock timestamp of the live checkout currently running, or 0 if none. */
    private static long liveCheckoutSince = 0L;

    private OfflineOrderSyncLock() { }

    /** Marks the start of a checkout that uploads live. */
    public static synchronized void beginLiveCheckout() {
        // This is a timestamp, not a counter. A second begin moves the start time forward, and a
        // single end clears it for everyone.
        liveCheckoutSince = System.currentTimeMillis();
    }

    /** Marks the end of the live checkout's upload. */
    public static synchronized void endLiveCheckout() {
        liveCheckoutSince = 0L;
    }

    /**
     * Background-worker entry point. Atomically checks that no live checkout is running
     * and claims the bill, so the two can never overlap.
     *
     * @return true if this caller now owns the bill and must {@link #release(long)} it
     *         when its work ends
     */
    public static synchronized boolean claimForBackgroundSync(long saleRowId) {
        if (isLiveCheckoutActive()) {
            return false;
        }
        // Set.add returns false when the id is already present, and that is what refuses a
        // duplicate claim.
        return IN_FLIGHT.add(saleRowId);
    }

    /**
     * Live-checkout entry point. Not blocked by a running background sweep; only refuses
     * a bill that is already claimed.
     *
     * @return true if this caller now owns the bill and must {@link #release(long)} it
     */
    public static synchronized boolean claim(long saleRowId) {
        return IN_FLIGHT.add(saleRowId);
    }

    public static synchronized void release(long saleRowId) {
        IN_FLIGHT.remove(saleRowId);
    }

    /**
     * Called only from claimForBackgroundSync, so it reads liveCheckoutSince while holding the
     * class lock.
     */
    private static boolean isLiveCheckoutActive() {
        if (liveCheckoutSince <= 0L) {
            return false;
        }
        // Example: a checkout that started 300000 ms ago (5 × 60 × 1000) has reached the timeout
        // and no longer blocks the worker.
        if (System.currentTimeMillis() - liveCheckoutSince >= LIVE_CHECKOUT_TIMEOUT_MS) {
            // Stale lock (endLiveCheckout was never called) — stop honouring it.
            return false;
        }
        return true;
    }
}
