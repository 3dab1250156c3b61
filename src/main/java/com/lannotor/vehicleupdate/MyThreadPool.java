/*
 * Thread pool that keeps a live list of the tasks currently executing: each task is added just
 * before a worker runs it and removed right after. Submitted tasks are wrapped so their toString
 * shows the wrapped runnable.
 */
package com.lannotor.vehicleupdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MyThreadPool extends ThreadPoolExecutor{
		
	/**
	 * Synchronized list; callers iterating it through GetRunningTasks must hold its lock, as
	 * Collections.synchronizedList requires.
	 */
	private List<Runnable> running = Collections.synchronizedList(new ArrayList<Runnable>());
	
    public MyThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
    
    public List<Runnable> GetRunningTasks() {
    	return running;
    }
	  
	@Override
	protected <T> RunnableFuture<T> newTaskFor(final Runnable runnable, T value) {
		return new FutureTask<T>(runnable, value) {
			@Override
			public String toString() {
				return runnable.toString();
			}
		};
	}
	
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		running.add(r);
	}
   
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		running.remove(r);
	}    
}
