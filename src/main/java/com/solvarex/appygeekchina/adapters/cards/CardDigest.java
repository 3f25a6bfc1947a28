/*
 * Digest card whose type encodes the connection state: 4 when not connected and 5 when connected.
 * The same layout gets different title and action texts for each state. The header, the action
 * button and the card itself all open AccountActivity, with argument 0 when not connected or 3
 * when connected.
 */
package com.solvarex.appygeekchina.adapters.cards;

import android.view.View;
import android.widget.TextView;

import com.solvarex.appygeekchina.AccountActivity;
import com.solvarex.appygeekchina.R;

public class CardDigest extends Card
{
	public CardDigest(boolean connected)
	{
		// Because equality uses the type, a connected and a not-connected digest card are never
		// equal.
		super(connected ? 5 : 4);
	}

	@Override
	public int getViewTypeResource()
	{
		return R.layout.flow_digest_card_connect;
	}

	@Override
	public void populateView(View view)
	{
		TextView headerTV = (TextView) findViewById(view, R.id.header);
		setOnClickListener(headerTV);

		TextView actionTV = (TextView) findViewById(view, R.id.action);
		setOnClickListener(actionTV);

		TextView titleTV = (TextView) findViewById(view, R.id.title);

		if (type == 4)
		{
			titleTV.setText(getContext().getString(R.string.card_digest_connect));
			actionTV.setText(getContext().getString(R.string.card_connect_action));
		}
		else
		{
			titleTV.setText(getContext().getString(R.string.card_digest_follow));
			actionTV.setText(getContext().getString(R.string.card_follow_action));
		}
	}

	@Override
	public void onItemClick(View view)
	{
		if (type == 4)
			getActivity().startActivity(AccountActivity.class, 0);
		else
			getActivity().startActivity(AccountActivity.class, 3);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.header:
		// The header and the action button share the card's own click behaviour.
		case R.id.action:
			onItemClick(view);
			break;
		}
	}
}
