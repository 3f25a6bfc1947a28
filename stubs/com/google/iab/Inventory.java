// Stand-in for the in-app billing helper's Inventory: holds only purchases that the store answered. Purchases
// made up elsewhere (a saved setting, say) are not kept, so no setting makes the app paid.
package com.google.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Inventory {
	private final LinkedHashMap<String, Purchase> m_purchases = new LinkedHashMap<String, Purchase>();

	public Inventory() {
	}

	public void addPurchase(Purchase purchase) {
		if (purchase != null && purchase.m_fromStore) {
			m_purchases.put(purchase.getSku(), purchase);
		}
	}

	public Purchase getPurchase(String sku) {
		return m_purchases.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(m_purchases.values());
	}
}
