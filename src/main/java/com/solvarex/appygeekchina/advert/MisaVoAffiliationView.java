package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.view.View;

/**
 * MisaVo SSP affiliation ads (id 567 = 0x200 | 55). The MisaVo SDK is not part of this build (com.misavo.ssp
 * holds only unused internals): every request ends on the no-fill path, reported to the listener.
 */
public class MisaVoAffiliationView extends AffiliationView {

	private View m_adview;

	public MisaVoAffiliationView(Context context) {
		super(context, 55, "MisaVo");

		m_adview = new View(context);
		m_adview.setVisibility(View.GONE);
	}

	public static void getDefaultParams(String[] params, int type) {
		// No test ids without the SDK
	}

	@Override
	protected View getView() {
		return m_adview;
	}

	@Override
	protected void load(String adSpaceId, String label) {
		notifyFailure();
	}
}
