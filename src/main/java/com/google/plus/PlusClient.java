/*
 * Wraps a Play services client for Google+ sign-in, loading people and sending app invites.
 * Connection results go to one ConnectionListener. A failed connection is resolved through the
 * activity, either with a resolution screen or an error dialog. An activity-result listener
 * registered for that attempt reconnects on success or reports cancellation.
 */
package com.google.plus;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.ext.app.Activity;
import android.ext.util.Config;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

public class PlusClient {
	
	public interface ConnectionListener {
		void onConnectionFailed(Exception e);
		void onConnectionCanceled();
		void onConnectionSuccess();
	}
	
	public interface PeopleListener {
		void onFailure(Exception e);
		void onSuccess(PersonBuffer people);
	}
	
	private GoogleApiClient m_client;
	private ConnectionListener m_listener;
	private Activity m_activity;
	
	public static boolean isAvailable(Context context) {
		// Play services are only queried on Gingerbread or later; older API levels count as
		// unavailable.
		if (Config.API_LEVEL >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			try {
				int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
				// Only a missing service counts as unavailable; other codes, such as an update
				// being required, still return true.
				return availability != ConnectionResult.SERVICE_MISSING;
			}
			catch (Exception e) {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	/**
	 * Throws when isAvailable is false, so callers should check it first.
	 */
	public PlusClient(Activity activity, final ConnectionListener listener) {
		if (!isAvailable(activity))
			throw new RuntimeException("Google Play Services not available");
	
		m_activity = activity;
		m_listener = listener;
		
		m_client = new GoogleApiClient.Builder(activity)
			.addApi(Plus.API)
			.addScope(Plus.SCOPE_PLUS_LOGIN)
			.addConnectionCallbacks(ConnectionCallbacks())
			.addOnConnectionFailedListener(OnConnectionFailedListener())
			.build();
	}
	
	private GoogleApiClient.ConnectionCallbacks ConnectionCallbacks() {
		return new GoogleApiClient.ConnectionCallbacks() {
			
			@Override public void onConnected(Bundle connectionHint) {
				m_listener.onConnectionSuccess();
			}
			
			@Override public void onConnectionSuspended(int cause) {
				onDisconnected();
			}
			
			// Not part of the callbacks interface; only onConnectionSuspended calls it, and it
			// does nothing.
			public void onDisconnected() {
				
			}
		};
	}
	
	private GoogleApiClient.OnConnectionFailedListener OnConnectionFailedListener() {
		return new GoogleApiClient.OnConnectionFailedListener() {
        	
        	@Override public void onConnectionFailed(ConnectionResult result) {	
        		// Handles the outcome of the resolution started below. RESULT_OK retries the
        		// connection and anything else reports cancellation; either way the listener then
        		// removes itself. It does not look at requestCode, so any activity result that
        		// arrives while it is registered is treated as this outcome.
        		final Activity.OnActivityResultListener listener = new Activity.OnActivityResultListener() {	
					@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
						if (resultCode == Activity.RESULT_OK) {
							m_client.connect();
						}
						else {
							m_listener.onConnectionCanceled();
						}
						
						m_activity.removeOnActivityResultListener(this);
					}
				};
				
				// Registered before the resolution starts so its result is not missed; each
				// failure branch below removes it again.
				m_activity.addOnActivityResultListener(listener);
				
				if (result.hasResolution()) {
	                try {
	                    // Uses request code 0, the same one passed for the error dialog below.
	                    result.startResolutionForResult(m_activity, 0);
	                }
	                catch (IntentSender.SendIntentException e) {
	                    m_listener.onConnectionFailed(e);
	                    m_activity.removeOnActivityResultListener(listener);
	                }
	            }
				
				else {
					int errorCode = result.getErrorCode();
					// Cancelling the dialog reports cancellation; other results come back through
					// the registered listener.
					Dialog dlg = GooglePlayServicesUtil.getErrorDialog(errorCode, m_activity, 0, new DialogInterface.OnCancelListener() {		
						@Override public void onCancel(DialogInterface dialog) {
							m_listener.onConnectionCanceled();
							m_activity.removeOnActivityResultListener(listener);
						}
					});
					if (dlg != null) {
						dlg.show();
					}
					else {
						// No dialog exists for this code, so the failure is reported directly with
						// the numeric error code.
						m_listener.onConnectionFailed(new Exception("Google Play Services connection failed: " + errorCode));
						m_activity.removeOnActivityResultListener(listener);
					}
				}
            }
        };
	}
	
	public void connect() {
		// When already connected, success is reported at once instead of calling connect again.
		if (m_client.isConnected()) {
			m_listener.onConnectionSuccess();
		}
		else { 
			m_client.connect();
		}
	}
	
	public void disconnect() {
		m_client.disconnect();
	}
	
	public Person getCurrentPerson() {
		return Plus.PeopleApi.getCurrentPerson(m_client);
	}
	
	public String getAccountName() {
		try {
			// A SecurityException becomes null instead of propagating.
			return Plus.AccountApi.getAccountName(m_client);
		}
		catch (SecurityException e) {
			return null;
		}
	}
	
	public static void sendAppInvite(Activity activity, String title, String message, String deepLink) {
		Intent intent = new AppInviteInvitation.IntentBuilder(title)
			.setMessage(message)
			.setDeepLink(Uri.parse(deepLink))
			.build();
		
		// The invite result comes back to the activity's onActivityResult with request code 0.
		activity.startActivityForResult(intent, 0);
	}
	
	public void getVisiblePeople(final PeopleListener listener) {
		// The null page token loads the first page of visible people; the result arrives later
		// through the callback.
		Plus.PeopleApi.loadVisible(m_client, null)
			.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
				@Override public void onResult(People.LoadPeopleResult loadPeopleResult) {
		    		if (loadPeopleResult.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
		    			PersonBuffer personBuffer = loadPeopleResult.getPersonBuffer();
		    			try {
		    				listener.onSuccess(personBuffer);
		    			}
		    			finally {
		    				// The buffer is released as soon as onSuccess returns, so listeners
		    				// must copy what they need before returning.
		    				personBuffer.release();
		    			}
		    		}
		    		else {
		    			Exception e = new Exception(loadPeopleResult.getStatus().getStatusMessage());
		    			listener.onFailure(e);
		    		}
		    	}
		    });
	}
}
