package com.dormetix.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short jobs off the calling thread.
 */
public class AsyncTask {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	public static void execute(Runnable runnable) {
		EXECUTOR.execute(runnable);
	}
}
