// Stand-in for Google Play services' SearchAuthApi (Google Now authentication).
package com.google.android.gms.search;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface SearchAuthApi {

	interface GoogleNowAuthResult extends Result {
		GoogleNowAuthState getGoogleNowAuthState();
	}

	PendingResult<GoogleNowAuthResult> getGoogleNowAuth(GoogleApiClient client, String webAppClientId);

	PendingResult<Status> clearToken(GoogleApiClient client, String accessToken);
}
