/*
 * Requests a Google Now auth code for a client id through Play services and waits for the answer.
 * If the service returns an existing access token instead of a code, it clears that token and
 * throws an exception carrying it, so the caller can revoke the token and ask again.
 */
package com.google.now;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.search.GoogleNowAuthState;
import com.google.android.gms.search.SearchAuth;
import com.google.android.gms.search.SearchAuthApi;

class NowAuthService {
	
	public static class HaveTokenAlreadyException extends Exception {
		private String m_accessToken;
		
		public HaveTokenAlreadyException(String accessToken) {
			m_accessToken = accessToken;
		}
		
		public String getAccessToken() {
			return m_accessToken;
		}
	}
	
	public static String getAuthCode(Context context, String clientId) throws Exception {
		GoogleApiClient client = new GoogleApiClient.Builder(context)
			.addApi(SearchAuth.API)
			.build();
		client.connect();
		
		try {
			// await blocks the calling thread until the result arrives, so this must run off the
			// main thread.
			SearchAuthApi.GoogleNowAuthResult result = SearchAuth.SearchAuthApi.getGoogleNowAuth(client, clientId).await();
			Status status = result.getStatus();
			
			if (!status.isSuccess()) {
				throw new Exception(status.getStatusMessage());
			}
			
			GoogleNowAuthState state = result.getGoogleNowAuthState();
			if (state.getAuthCode() == null) {
				if (state.getAccessToken() != null) {
					SearchAuth.SearchAuthApi.clearToken(client, state.getAccessToken());
					throw new HaveTokenAlreadyException(state.getAccessToken());
				}
				
				throw new Exception("Unknown error");
			}
			else {
				return state.getAuthCode();
			}
		}
		finally {
			// Disconnects on every path, including each thrown exception.
			client.disconnect();
		}
	}
}
