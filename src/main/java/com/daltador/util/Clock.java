package com.daltador.util;

import java.util.function.LongSupplier;

/**
 * The single source of "now": epoch milliseconds and nanoseconds, both of which can be
 * replaced by an override so that time-dependent code can be driven from a fake clock.
 *
 * <p>Without an override both methods read the system clock.
 */
public final class Clock {
	private static volatile LongSupplier override;

	private Clock() {
	}

	/** Replace the clock. The source supplies epoch milliseconds; a negative value falls back to the system clock. */
	public static void override(LongSupplier source) {
		override = source;
	}

	/** Epoch milliseconds. */
	public static long millis() {
		// Read the volatile field once, so the check and the call use the same supplier. Passing
		// null to override restores the system clock.
		LongSupplier o = override;
		if (o != null) {
			long v = o.getAsLong();
			if (v >= 0) {
				return v;
			}
		}
		return System.currentTimeMillis();
	}

	/**
	 * Nanoseconds for intervals and cooldowns - derived from the override's milliseconds
	 * when one is set, otherwise {@link System#nanoTime()}.
	 */
	public static long nanos() {
		LongSupplier o = override;
		if (o != null) {
			long v = o.getAsLong();
			if (v >= 0) {
				// An override of 1,500 ms gives 1,500,000,000 ns. Current epoch milliseconds times
				// a million still fit in a long.
				return v * 1_000_000L;
			}
		}
		return System.nanoTime();
	}
}
