/*
 * Base for the non-content cards in a flow list: a card is keyed by its integer type, which serves
 * as its item id, its equality key and, offset by 8, its view type. Subclasses supply a layout
 * resource and fill it in populateView. Views registered through setOnClickListener send their
 * clicks to the card's onClick. Context, activity, resources and dip all go through the adapter,
 * so setAdapter must be called before any of them.
 */
package com.solvarex.appygeekchina.adapters.cards;

import android.content.Context;
import android.content.res.Resources;
import android.ext.view.ViewUtils;
import android.view.View;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.adapters.BaseAdapter;
import com.solvarex.appygeekchina.cms.FixedItem;

public abstract class Card extends FixedItem implements View.OnClickListener
{
	public int type;
	private BaseAdapter m_adapter;

	public Card(int type)
	{
		this.type = type;
	}

	@Override
	public long getId()
	{
		return type;
	}

	@Override
	public int getType()
	{
		return 3;
	}

	public abstract int getViewTypeResource();

	public void setAdapter(BaseAdapter adapter)
	{
		m_adapter = adapter;
	}

	public BaseAdapter getAdapter()
	{
		return m_adapter;
	}

	/**
	 * Dereferences m_adapter, so this throws until setAdapter has run.
	 */
	public Context getContext()
	{
		return m_adapter.getContext();
	}

	public BaseActivity getActivity()
	{
		return m_adapter.getActivity();
	}

	public Resources getResources()
	{
		return m_adapter.getResources();
	}

	public View findViewById(View parent, int id)
	{
		return ViewUtils.findViewById(parent, id);
	}

	public void setOnClickListener(View view)
	{
		view.setOnClickListener(this);
		view.setFocusable(false);
	}

	public int dip(int px)
	{
		return getAdapter().dip(px);
	}

	@Override
	public boolean equals(Object object)
	{
		// Only the type is compared, so two CardConnect instances for different providers are
		// equal, because both have type 1.
		return (object instanceof Card) && ((Card) object).type == type;
	}

	public final int getViewType()
	{
		// For example, type 1 gives view type 9 and type 6 gives view type 14.
		return type + 8;
	}

	public void populateView(View view)
	{
	}

	public void recycleView(View view)
	{
	}

	public void onItemClick(View view)
	{
	}

	public void onItemLongClick(View view)
	{
	}

	@Override
	public void onClick(View view)
	{
	}
}
