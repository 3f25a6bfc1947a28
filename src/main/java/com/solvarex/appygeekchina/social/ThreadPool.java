/*
 * Applies the subclass's execute(Arg) to every argument and collects the non-null results in
 * argument order. Lists of zero or one argument run on the calling thread. Longer lists run on a
 * fresh pool of five threads, and the call blocks until all tasks finish. Any Throwable from
 * execute is logged, and that argument contributes nothing.
 */
package com.solvarex.appygeekchina.social;

import android.ext.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class ThreadPool<Arg, Result> {

	public ArrayList<Result> execute(ArrayList<Arg> args) {
        ArrayList<Result> results = new ArrayList<Result>();

        if (args.size() <= 1) {

        	for (Arg arg : args) {
        		try {
        			Result result = execute(arg);
        			if (result != null) {
        				results.add(result);
        			}
        		} catch (Throwable t) {
        			Log.e(t);
        		}
        	}

        } else {
        	ArrayList<Callable<Result>> tasks = new ArrayList<Callable<Result>>();

        	for (final Arg arg : args) {
        		tasks.add(new Callable<Result>() {

					@Override
					public Result call() {
						Result result = null;
				       	try {
				       		result = ThreadPool.this.execute(arg);
    	                } catch (Throwable t) {
    	                	Log.e(t);
    	                }
    	                return result;
					}
				});
        	}
        	
        	ExecutorService executor = Executors.newFixedThreadPool(5);
        	try {
        		// invokeAll waits for every task and returns the futures in task order, which
        		// keeps the results aligned with args.
        		for (Future<Result> future : executor.invokeAll(tasks)) {
        			try {
        				Result result = future.get();
        				if (result != null) {
        					results.add(result);
        				}
        			} catch (Exception ex) {
        			}
        		}
        	} catch (InterruptedException ex) {
        	}
        	// Each call creates its own pool and shuts it down here.
        	executor.shutdown();
        }

        return results;
	}
	
	protected abstract Result execute(Arg arg);
}
