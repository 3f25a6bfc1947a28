/*
 * Opens the account screen with the fixed parameter 4, ignoring the parameters it was started
 * with.
 */
package com.solvarex.appygeekchina;

import android.os.Bundle;

public class CompleteYourProfileActivity extends AccountActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] params) {
		super.onCreate(savedInstanceState, new Object[]{4});
	}
}
