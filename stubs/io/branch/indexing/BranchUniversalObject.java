// Stand-in for Branch's BranchUniversalObject: short links come from Branch's server, which this host can't
// reach, so making one fails through the listener (later on the main looper).
package io.branch.indexing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

	public void generateShortUrl(Context context, LinkProperties linkProperties, final Branch.BranchLinkCreateListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() {
					listener.onLinkCreate(null, new BranchError("Branch is not reachable from this host"));
				}
			});
		}
	}
}
