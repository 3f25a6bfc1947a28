// Stand-in for Google Play services' SearchAuth: Google Now authentication, which answers "service missing" on this host.
package com.google.android.gms.search;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SearchAuth {

	public static final Api API = new Api("SearchAuth.API");

	public static final SearchAuthApi SearchAuthApi = new SearchAuthApi() {
		@Override public PendingResult<GoogleNowAuthResult> getGoogleNowAuth(GoogleApiClient client, String webAppClientId) {
			return new PendingResult<GoogleNowAuthResult>(new GoogleNowAuthResult() {
				@Override public Status getStatus() {
					return missing();
				}

				@Override public GoogleNowAuthState getGoogleNowAuthState() {
					return null;
				}
			});
		}

		@Override public PendingResult<Status> clearToken(GoogleApiClient client, String accessToken) {
			return new PendingResult<Status>(missing());
		}
	};

	private SearchAuth() {
	}

	private static Status missing() {
		return new Status(CommonStatusCodes.SERVICE_MISSING, "Google Play services are missing");
	}
}
