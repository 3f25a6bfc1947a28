package com.AlsaRo;

import java.util.HashMap;

/**
 * The MASTAdDelegate holds the callback handlers for events of an ad view.
 */
public final class MASTAdDelegate 
{
	/**
	 * Every handler starts as null, and each getter returns null until its handler is set, so
	 * callers check before invoking.
	 */
	private AdDownloadEventHandler adDownloadEventHandler = null;
	private RichmediaEventHandler richmediaEventHandler = null;
	private AdActivityEventHandler adActivityEventHandler = null;
	private ThirdPartyEventHandler thirdPartyEventHandler = null;
	private FeatureSupportHandler featureSupportHandler = null;
	private LogEventHandler logEventHandler = null;

	/**
	 * Defines callback interface for rich media events.
	 */
	public interface RichmediaEventHandler
	{
	}
	/**
	 * Defines a callback interface for feature support.
	 */
	public interface FeatureSupportHandler
	{
	}
	/**
	 * A callback interface for log events.
	 */
	public interface LogEventHandler
	{
		/**
		 * Handles log event.
		 */
		public abstract boolean onLogEvent(int event, String messsage);
	}
	/**
	 * This callback interface identifies the events that can occur
	 * during the download of an ad.
	 */
	public interface AdDownloadEventHandler
	{
		/**
		 * Called when the download of an ad begins.
		 */
		public abstract void onDownloadBegin(AlsaRo view);
		/**
		 * Called when the download of an ad ends.
		 */
		public abstract void onDownloadEnd(AlsaRo view);
		/**
		 * Called when the download of an ad fails.
		 */
		public abstract void onDownloadError(AlsaRo view, String message);
		/**
		 * Called when the ad becomes viewable.
		 */
		public abstract void onAdViewable(AlsaRo view);
	}
	/**
	 * Defines a callback interface for ad activity.
	 */
	public interface AdActivityEventHandler
	{
		/**
		 * This method is called when the user clicks the ad.
		 */
		public abstract boolean onAdClicked(AlsaRo view, String clickURL);
		/**
		 * This method gets called when a AlsaRo is attached to its parent.
		 */
		public abstract void onAdAttachedToActivity(AlsaRo view);
		/**
		 * This method gets called when a AlsaRo is detached from its parent.
		 */
		public abstract void onAdDetachedFromActivity(AlsaRo view);
		/**
		 * This method is called when the ad is resized.
		 */
		public abstract void onAdResized(AlsaRo view, int width, int height);
		/**
		 * This method is called when the ad is collapsed or closed.
		 */
		public abstract void onAdCollapsed(AlsaRo view);
		/**
		 * This method is called when the ad is expanded.
		 */
		public abstract void onAdExpanded(AlsaRo view, int width, int height);
	}
	/**
	 * Defines a callback interface for getting notified when receiving a third party response.
	 */
	public interface ThirdPartyEventHandler
	{
		public abstract void onThirdPartyEvent(AlsaRo view, HashMap<String, String> response);
	}
	
	/**
	 * Sets the {@link MASTAdDelegate.AdDownloadEventHandler} instance.
	 * @param handler instance that will handle the ad download events.
	 */
	public synchronized void setAdDownloadHandler(AdDownloadEventHandler handler) 
	{
		// Replaces any earlier handler; passing null removes it. The lock on this delegate makes
		// the new value visible to the synchronized getters on other threads.
		this.adDownloadEventHandler = handler;
	}
	/**
	 * Gets the {@link MASTAdDelegate.AdDownloadEventHandler} instance.
	 * @return the instance that will handle the ad download events, or null
	 * if one has not been set.
	 */
	public synchronized AdDownloadEventHandler getAdDownloadHandler() 
	{
		return adDownloadEventHandler;
	}
	/**
	 * Gets the {@link MASTAdDelegate.AdActivityEventHandler} callback instance.
	 * @return the AdActivityEventHandler instance set, or null if one has not
	 * been set.
	 */
	public synchronized AdActivityEventHandler getAdActivityEventHandler() 
	{
		return adActivityEventHandler;
	}
	/**
	 * Sets the {@link MASTAdDelegate.ThirdPartyEventHandler} instance.
	 */
	public synchronized void setThirdPartyRequestHandler(ThirdPartyEventHandler handler) 
	{
		// Replaces any earlier handler; passing null removes it.
		this.thirdPartyEventHandler = handler;
	}
	/**
	 * Gets the {@link MASTAdDelegate.ThirdPartyEventHandler} instance.
	 * @return a {@link MASTAdDelegate.ThirdPartyEventHandler} instance.
	 */
	public synchronized ThirdPartyEventHandler getThirdPartyRequestHandler() 
	{
		// Null until a handler has been set through setThirdPartyRequestHandler.
		return thirdPartyEventHandler;
	}
	/**
	 * Gets the {@link MASTAdDelegate.LogEventHandler} instance.
	 * @return a {@link MASTAdDelegate.LogEventHandler} instance.
	 */
	public synchronized LogEventHandler getLogEventHandler() 
	{
		return logEventHandler;
	}

}
