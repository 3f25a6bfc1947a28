/*
 * Lazy singleton: the nested Holder class, and with it the instance, is initialized only on the
 * first getInstance call, and the JVM makes that initialization thread-safe.
 */
package com.misavo.ssp.internal.logging.utils.concurrent;

public class SingletonHolder {

	  private static class Holder {
		    public static final SingletonHolder instance = new SingletonHolder();
		  }

		  private SingletonHolder() {
		  }

		  public static SingletonHolder getInstance() {
		    return Holder.instance;
		  }
}
