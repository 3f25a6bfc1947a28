/*
 * Decides once, when the class loads, which AdapterEntry values can be used, then builds adapters
 * on request. The static block resolves each entry's class and keeps it only if it extends the
 * base adapter for its placement. The two in-package entries, ViewBannerAdapter and
 * WebInterstitialAdapter, are kept only when the bridge's isAvailable() check passes.
 * createAdapter instantiates the loaded entry for a network and placement, and getSupportedNames
 * lists the networks loaded for a placement and caches that list.
 */
package com.misavo.ssp.internal.adapters;

import com.misavo.ssp.internal.dev.Debug;
import com.misavo.ssp.internal.server.AdPlacementType;
import com.misavo.ssp.internal.util.AudienceNetworkBridge;
import com.misavo.ssp.internal.util.JoinUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps reference for supported adapter classes
 * 
 */
public class AdapterRegistry {
    /**
     * Filled only by the static block, so it is complete before any static method can run.
     */
    private static final Set<AdapterEntry> loadedAdapters = new HashSet<AdapterEntry>();
    /**
     * Never cleared, which stays correct because loadedAdapters does not change after class load.
     */
    private static final Map<AdPlacementType, String> adapterNameCache = new ConcurrentHashMap<AdPlacementType, String>();

    public AdapterRegistry() {}
    
    /**
     * Populate adapter supported classes cache
     */
    static {
    	AdapterEntry entries[] = AdapterEntry.values();
    	Class<?> subClass;
    	Class<?> superClass;
    	for (AdapterEntry entry : entries) {
    		superClass = null;
    		
    		// A placement with no case here leaves superClass null, so its entry is logged as not
    		// included.
    		switch (entry.placement) {
    		case BANNER:
    			superClass = BannerAdapter.class;
    			break;
    		case INSTREAM:
    			superClass = InstreamAdAdapter.class;
    			break;
    		case INTERSTITIAL:
    			superClass = InterstitialAdapter.class;
    			break;
    		case NATIVE:
    			superClass = NativeAdapter.class;
    			break;
			default:
				break;
    		}
    		if (superClass != null) {
    			subClass = entry.adapterClass;
    			// A missing class leaves subClass null, and the entry is dropped below.
    			if (subClass == null) {
    				try {
    					subClass = Class.forName(entry.className);
    				} catch (ClassNotFoundException e) {}
    			}
    			// The two in-package entries skip the subclass test and depend only on the bridge
    			// check.
    			if (subClass != ViewBannerAdapter.class && subClass != WebInterstitialAdapter.class) {
    				if (subClass != null && superClass.isAssignableFrom(subClass)) {
    					loadedAdapters.add(entry);
    					continue;
    				}
    			} else if (AudienceNetworkBridge.isAvailable()) {
    				loadedAdapters.add(entry);
    				continue;
    			}
    		}
    		Debug.v("Adapter " + entry + " not included. ");
    	}
    	Debug.v("Supported adapters: " + loadedAdapters.toString());
    }
    
    /**
     * Create a new instance of a given ad adapter
     * @param network
     * @param type
     * @return AdAdapter
     */
    public static AdAdapter createAdapter(AdNetwork network, AdPlacementType type) {
    	AdAdapter adapter = null;
		try {
			AdapterEntry entry = findEntry(network, type);
	    	// Entries not kept at class load give null; any reflection failure is printed and also
	    	// gives null.
	    	if (entry != null && loadedAdapters.contains(entry)) {
	    		Class<?> clazz = entry.adapterClass;
	    		if (clazz == null) {
	    			clazz = Class.forName(entry.className);
	    		}
	    		adapter = (AdAdapter) clazz.newInstance();
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return adapter;
    }
    
    /**
     * Unrecognised names map to UNKNOWN, which no entry uses, so the result is null.
     */
    public static AdAdapter createAdapter(String networkName, AdPlacementType type) {
        return createAdapter(AdNetwork.fromString(networkName), type);
    }
    
    /**
     * Get all supported adapters for a given ad type
     * @param type
     * @return comma separated adapter network names
     */
    public static String getSupportedNames(AdPlacementType type) {
        String names = "";
        if (adapterNameCache.containsKey(type)) {
            return adapterNameCache.get(type);
        }
        Set<String> nameSet = new HashSet<String>();
        // Example: for BANNER with every banner entry loaded, nameSet holds AN, HTML, ADMO and
        // MPUB, joined with commas in HashSet order, which is not fixed.
        for (AdapterEntry entry : loadedAdapters) {
            if (entry.placement == type) {
                nameSet.add(entry.network.toString());
            }
        }
        names = JoinUtil.join(nameSet, ",");
        adapterNameCache.put(type, names);
        return names;
    }
    
    private static AdapterEntry findEntry(AdNetwork network, AdPlacementType type) {
    	for (AdapterEntry entry : loadedAdapters) {
    		if (entry.network == network && entry.placement == type) {
    			return entry;
    		}
    	}
    	return null;
    }
}
