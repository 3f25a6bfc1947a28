// Stand-in for Google Play services' Plus: the Google+ APIs. No client ever connects on this host, so there is
// no current person or account, and people queries answer "service missing" (later on the main looper).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

public final class Plus {

	public static final Api API = new Api("Plus.API");

	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

	public static final People PeopleApi = new People() {
		@Override public Person getCurrentPerson(GoogleApiClient client) {
			return null;
		}

		@Override public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
			return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
				@Override public Status getStatus() {
					return new Status(CommonStatusCodes.SERVICE_MISSING, "Google Play services are missing");
				}

				@Override public PersonBuffer getPersonBuffer() {
					return null;
				}
			});
		}
	};

	public static final Account AccountApi = new Account() {
		@Override public String getAccountName(GoogleApiClient client) {
			return null;
		}
	};

	private Plus() {
	}
}
