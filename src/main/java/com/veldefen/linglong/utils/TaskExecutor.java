/*
 * Runs background Runnables on one app-wide, eagerly created thread pool that is sized from the
 * CPU count.
 */
package com.veldefen.linglong.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
	private static TaskExecutor instance = new TaskExecutor();
	
	private int corePoolSize;              //核心线程数 CPU 的数量来设置的
	private int maximumPoolSize;          //CPU 的数量来设置的
	private int keepAliveTime = 1;              //Hours
	private TimeUnit timeUnit = TimeUnit.HOURS;
	
	private ThreadPoolExecutor executor;
	
	private TaskExecutor() {
		// On a 4-core device this gives 4 * 2 + 1 = 9 threads. Core and maximum are equal, so the
		// pool stays fixed at that size.
		corePoolSize = Runtime.getRuntime().availableProcessors() * 2 + 1;
		maximumPoolSize = corePoolSize;
		executor = new ThreadPoolExecutor(
				corePoolSize,
				maximumPoolSize,
				keepAliveTime,
				timeUnit,
				new LinkedBlockingDeque<Runnable>(),
				Executors.defaultThreadFactory(),
				new ThreadPoolExecutor.AbortPolicy());
	}
	
	public static TaskExecutor getInstance() {
		return instance;
	}
	
	public void execute(Runnable runnable) {
		// Null runnables are ignored instead of being passed to the executor.
		if (runnable != null) {
			executor.execute(runnable);
		}
	}
	
	public void remove(Runnable runnable) {
		if (runnable != null) {
			// Only removes a task that is still queued; one that has started keeps running.
			executor.remove(runnable);
		}
	}
	
	public long getTaskCount() {
		// The executor's count of tasks ever scheduled, which is an approximation.
		return executor.getTaskCount();
	}
	
	public void getQueue() {
		executor.getQueue();
	}
	

}
