package com.sylavia.songs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each once per process, so that no two PendingIntents share one.
 */
public final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
