// Stand-in for the in-app billing helper's Inventory: it would hold the purchases that the store answered. This host
// has no store, so it holds none; purchases made up elsewhere (a saved setting, say) are not kept, so no setting
// makes the app paid.
package com.google.iab;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	public Inventory() {
	}

	public void addPurchase(Purchase purchase) {
	}

	public Purchase getPurchase(String sku) {
		return null;
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>();
	}
}
