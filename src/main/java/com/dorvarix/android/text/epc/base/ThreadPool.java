/*
 * A lazy process-wide singleton that holds one single-thread ExecutorService, so tasks submitted
 * through it run one at a time in submission order. Its threads come from a shared factory that
 * names them "AsyncTask #1", "AsyncTask #2" and so on. getExecutorService replaces a missing or
 * shut-down executor, so callers can shut it down and still get a working one later.
 */
package com.dorvarix.android.text.epc.base;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

	private static ThreadPool threadPool = null;

	private Context context;

	private ExecutorService executorService;

	/**
	 * Static, so thread numbers keep rising across every executor this class creates instead of
	 * restarting at 1.
	 */
	private static final ThreadFactory asyncthreadfactory;

	static {
		asyncthreadfactory = new ThreadFactory() {

			private final AtomicInteger mCount = new AtomicInteger(1);

			public Thread newThread(Runnable r) {
				return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
			}

		};
	}

	private ThreadPool(Context context) {
		this.context = context;
		executorService = Executors.newSingleThreadExecutor(ThreadPool.getAsyncthreadfactory());
	}

	/**
	 * Synchronized so two threads cannot each create an instance; the context from the first call
	 * is kept, and later arguments are ignored.
	 */
	public synchronized static ThreadPool getInstance(Context context) {
		if (threadPool == null) {
			threadPool = new ThreadPool(context);
		}
		return threadPool;
	}

	public static ThreadFactory getAsyncthreadfactory() {
		return asyncthreadfactory;
	}

	/**
	 * Accepts any executor, including null; in that case the next getExecutorService call creates
	 * a fresh single-thread executor.
	 */
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public ExecutorService getExecutorService() {
		if (executorService == null || executorService.isShutdown()) {
			executorService = Executors.newSingleThreadExecutor(ThreadPool.getAsyncthreadfactory());
		}
		return executorService;
	}

}
