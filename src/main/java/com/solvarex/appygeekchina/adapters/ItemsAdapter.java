/*
 * Sorts CMS items while keeping pinned entries at their own positions, and passes comment actions
 * to the activity. The activity calls back to refresh the list.
 */
package com.solvarex.appygeekchina.adapters;

import android.ext.util.MultiMap;
import android.ext.util.SortedMultiMap;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.cms.FixedItem;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.Items;
import com.solvarex.appygeekchina.cms.News;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public abstract class ItemsAdapter extends BaseAdapter<Item> {
	
	public ItemsAdapter(BaseActivity parent, int[] viewTypeResources, ArrayList<Item> items) {
		super(parent, viewTypeResources, items);
	}
	
	// Override to keep sticky items at their fixed positions
	@Override
	protected void performSort(ArrayList<Item> items, Comparator comparator) {
		// Pinned items are the first item when it is a news with a non-zero editoType, any
		// sponsored news, and every FixedItem, each keyed by its own position field.
		MultiMap<Integer, Item> positionItems = new SortedMultiMap<>();
		int i = 0;
		for (Item item : items) {
			if (item instanceof News) {
				News news = (News) item;
				boolean editoSpecial = (i == 0 && news.editoType != 0);
				boolean sponsored = news.isSponsored();
				if (editoSpecial || sponsored) {
					positionItems.put(news.position, item);
				}
			} else if (item instanceof FixedItem) {
            positionItems.put(((FixedItem) item).position, item);
        }
			i++;
		}
		for (Item item : positionItems.values()) {
			// Removal goes by equals and takes out the first matching element.
			items.remove(item);
		}
		Collections.sort(items, comparator);
		for (Map.Entry<Integer, Item> e : positionItems.entries()) {
			// Each pinned item is reinserted at its position, capped to the current size; for
			// example, position 7 in a list left with 3 items is appended at index 3.
			items.add(Math.min(e.getKey(), items.size()), e.getValue());
		}
	}
	
  public void showComments(News news) {
    getActivity().showComments(news, new Runnable() {
      
      @Override
      public void run() {
        // The adapter refreshes only when the activity runs this callback.
        notifyDataSetChanged();
      }
    });
  }
	
  public void updateComments() {
    getActivity().updateComments(Items.filter(getAllItems()), new Runnable() {
      
      @Override
      public void run() {
        notifyDataSetChanged();
      }
    });
  }
	  
	public boolean canComment(News news) {
	  return getActivity().canComment(news);
	}

}
