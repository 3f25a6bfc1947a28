/*
 * Sends a parameter map; LogRequestSender.send returns its int result unchanged.
 */
package com.misavo.ssp.internal.logging.request.protocol;

import java.util.Map;

public interface RequestTransport {
    int submit(Map<String, String> params);
}
