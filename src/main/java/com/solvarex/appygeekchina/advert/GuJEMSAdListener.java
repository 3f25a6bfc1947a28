/*
 * Joins the three EMS SDK callback interfaces for success, empty and error so one object can
 * receive every ad outcome.
 */
package com.solvarex.appygeekchina.advert;

import de.guj.ems.mobile.sdk.controllers.IOnAdEmptyListener;
import de.guj.ems.mobile.sdk.controllers.IOnAdErrorListener;
import de.guj.ems.mobile.sdk.controllers.IOnAdSuccessListener;

interface GuJEMSAdListener extends IOnAdEmptyListener, IOnAdErrorListener, IOnAdSuccessListener {
}
