/*
 * Card of type 6 whose layout needs no filling. Clicking it opens AccountActivity with argument 3,
 * the same destination that CardDigest uses once connected.
 */
package com.solvarex.appygeekchina.adapters.cards;

import android.view.View;

import com.solvarex.appygeekchina.AccountActivity;
import com.solvarex.appygeekchina.R;

public class CardSocial extends Card
{
	public CardSocial()
	{
		super(6);
	}

	@Override
	public int getViewTypeResource()
	{
		return R.layout.flow_list_card_social;
	}

	@Override
	public void populateView(View view)
	{
	}

	@Override
	public void onItemClick(View view)
	{
		getActivity().startActivity(AccountActivity.class, 3);
	}
}
