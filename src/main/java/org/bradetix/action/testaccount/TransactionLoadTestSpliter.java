package org.bradetix.action.testaccount;

import java.util.concurrent.ForkJoinPool;

import org.apache.felix.ipojo.InstanceManager;

/**
 * Runs a task a number of times in parallel, each run through a
 * {@link TransactionLoadTestSpliterClosure}. Without an iPOJO manager {@code __IM} stays null and
 * the intercept flag false.
 */
public class TransactionLoadTestSpliter {
	InstanceManager __IM;
	boolean __M1___run;

	ForkJoinPool pool = new ForkJoinPool(Runtime.getRuntime().availableProcessors() * 2);

	/**
	 * Each run is wrapped in its own closure; this returns before the runs finish, so callers wait
	 * on their own, as the load-test actor does with a latch.
	 */
	public void parallRun(int size, Runnable runer) {
		for (int i = 0; i < size; i++) {
			pool.execute(new TransactionLoadTestSpliterClosure(this, runer));
		}
	}
}
