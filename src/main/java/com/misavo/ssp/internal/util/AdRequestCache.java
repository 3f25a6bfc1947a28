/*
 * Caches ad server responses per request shape, keyed by a string built from placement id,
 * placement type, ad count, size and template id. Callers store a response with setResponse and
 * mark when it loaded with recordLoad. isFresh then compares the time since that load against a
 * TTL, which is either set per key by setTimeout or a default for the placement type. All state
 * lives in static concurrent maps, so identical requests from any caller share one entry.
 */
package com.misavo.ssp.internal.util;

import com.misavo.ssp.internal.dto.AdRequest2;
import com.misavo.ssp.internal.server.AdPlacementType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdRequestCache {

    private static Map<String, Long> ttls = new ConcurrentHashMap<>();
    private static Map<String, Long> loadTimes = new ConcurrentHashMap<>();
    private static Map<String, String> responses = new ConcurrentHashMap<>();
    /**
     * A TTL set by setTimeout wins. Otherwise banners and interstitials get 15000 ms and any other
     * type gets -1000 ms, which makes isFresh false whenever the elapsed time is not negative.
     */
    private static long getTimeout(String key, AdPlacementType adPlacementType) {
        if (ttls.containsKey(key)) return ttls.get(key);
        switch (adPlacementType) {
            case BANNER: return 15000L;
            case INTERSTITIAL: return 15000L;
            default: return -1000L;
        }
    }

    public static void setTimeout(long ttl, AdRequest2 adRequest2) {
        ttls.put(buildKey(adRequest2), ttl);
    }

    public static void setResponse(String response, AdRequest2 adRequest2) {
        if (response != null) responses.put(buildKey(adRequest2), response);
    }

    public static boolean isFresh(AdRequest2 adRequest2) {
        String key = buildKey(adRequest2);
        // A key that has a stored response but no recordLoad call still counts as stale.
        if (!loadTimes.containsKey(key)) return false;

        long loadTime = loadTimes.get(key);

        long ttl = getTimeout(key, adRequest2.getPlacementType());
        // Example: a banner loaded at 100000 and checked at 110000 gives 10000 < 15000, so it is
        // fresh. Checked at 115000 it gives 15000, which is not below the TTL, so it is stale.
        return (System.currentTimeMillis() - loadTime) < ttl;
    }

    public static void recordLoad(AdRequest2 adRequest2) {
        loadTimes.put(buildKey(adRequest2), System.currentTimeMillis());
    }

    public static String getResponse(AdRequest2 adRequest2) {
        return responses.get(buildKey(adRequest2));
    }

    /**
     * Height comes before width in the key, and a null size contributes 0 for both.
     */
    private static String buildKey(AdRequest2 adRequest2) {
        return String.format("%s:%s:%d:%d:%d:%d",
                adRequest2.getPlacementId(),
                adRequest2.getPlacementType(),
                adRequest2.adCount,
                adRequest2.getSize() == null ? 0 : adRequest2.getSize().getHeight(),
                adRequest2.getSize() == null ? 0 : adRequest2.getSize().getWidth(),
                adRequest2.getTemplateId()
        );
    }
}
