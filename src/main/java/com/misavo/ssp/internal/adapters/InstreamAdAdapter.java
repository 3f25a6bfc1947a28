/*
 * Base for instream adapters: a BaseAdController that also implements AdAdapter teardown, which
 * the registry requires of INSTREAM entries.
 */
package com.misavo.ssp.internal.adapters;

import android.content.Context;

import com.misavo.ssp.internal.controllers.BaseAdController;
import com.misavo.ssp.internal.dto.AdapterConfiguration;

import org.json.JSONObject;

/**
 * Abstract instream ad adapter
 *
 *
 */
public abstract class InstreamAdAdapter extends BaseAdController implements AdAdapter {

    /**
     * position indexes this ad among total ads; LinearInstreamAdapter displays it as position + 1.
     */
    public abstract void initAd(Context context, JSONObject jsonObject, AdapterConfiguration configuration, int position, int total);
    public abstract boolean supportsFeature(AdapterFeature feature);
}
