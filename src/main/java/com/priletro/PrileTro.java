package com.priletro;

import android.content.Context;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper around the Branch.io SDK.
 */
public class PrileTro
{
	private Context m_context;
	/**
	 * Static, so every instance shares one Branch object, created on first construction from the
	 * application context.
	 */
	private static Branch m_branch;

	public interface DeepLinkListener
	{
		void onResult(String deepLink);
	}

	public PrileTro(Context context)
	{
		if (m_branch == null)
			m_branch = Branch.getAutoInstance(context.getApplicationContext());

		m_context = context;
	}

	/** Create a shortened Branch.io 'invite' URL containing the given relative |profileLink|. */
	public void createInviteURL(String profileLink, String feature, String channel,
		final CreateInviteListener callback)
	{
		LinkProperties linkProperties = new LinkProperties();
		// Stored under "$deeplink_path", the same key getBranchDeepLink reads back.
		linkProperties.addControlParameter("$deeplink_path", profileLink);
		linkProperties.setFeature(feature);
		linkProperties.setChannel(channel);

		BranchUniversalObject buObject = new BranchUniversalObject();

		buObject.generateShortUrl(
			m_context, linkProperties, new Branch.BranchLinkCreateListener(){

			@Override
			public void onLinkCreate(String url, BranchError error)
			{
				if (error == null)
					callback.onSuccess(url);
				else {
					// Branch errors reach the caller as an IOException carrying Branch's message.
					Exception ex = new IOException(error.getMessage());
					callback.onFailure(ex);
				}
			}
		});
	}

	/**
	 * Fetch the branch deep-link of the current session.
	 *
	 * @param scheme the scheme used for the app's links
	 * @param init 'true' if Branch should be initialized
	 * @param listener the deep-link result callback
	 */
	public void getDeepLink(final String scheme, boolean init, final DeepLinkListener listener)
	{
		// Without init, Branch is not contacted and the listener gets null immediately, on the
		// calling thread.
		if (!init) {
			listener.onResult(null);
		} else {
			m_branch.initSession(new Branch.BranchReferralInitListener(){

				@Override
				public void onInitFinished(JSONObject referringParams, BranchError error) {
					// Any init error yields null rather than a partial link.
					if (error == null) {
						String link = getBranchDeepLink(referringParams, scheme);
						listener.onResult(link);
					} else
						listener.onResult(null);
				}

			});
		}
	}

	private String getBranchDeepLink(JSONObject referringParams, String scheme)
	{
		try
		{
			String linkHost = referringParams.getString("$deeplink_path");
			return linkHost != null ? scheme+"://"+linkHost : null;
		}catch (JSONException ex) {
			return null;
		}
	}

	public interface CreateInviteListener
	{
		void onSuccess(String inviteUrl);
		void onFailure(Throwable ex);
	}
}
