/*
 * Overrides the paused-clock shadow's sleep so the calling thread blocks for ms of real time and
 * the shadow clock then moves forward by the same ms.
 */
package com.lanrolor.hcdpos.testing;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.time.Duration;

/**
 * SystemClock.sleep really sleeps and moves the paused clock on, so the library's reader and
 * heartbeat threads keep their own pacing under Robolectric.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class SleepingSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the caller still see the interruption, for example
            // a thread told to stop. The clock below is still advanced by the full ms even when
            // the sleep was cut short.
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.advanceBy(Duration.ofMillis(ms));
    }
}
