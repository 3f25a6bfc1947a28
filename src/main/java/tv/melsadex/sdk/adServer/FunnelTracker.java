/*
 * Reports each stage of an ad request as a named action on one shared tracking URL template:
 * placement call, slot, ad availability, ad call and failures. Two flags and the last error
 * persist between calls. The combined "ad" and "noAd-…" events therefore fire once both an ad call
 * and an ad outcome are known, in whichever order they arrive. Once set, the flags and last error
 * stay for the instance's life. Every request goes through AdContentData.sendTrackingRequest,
 * which expands the macros.
 */
package tv.melsadex.sdk.adServer;

import android.content.Context;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adServer.adData.AdContentData;
import tv.melsadex.sdk.publisher.MelsadexError;

public class FunnelTracker {

    private static final String TAG = "FunnelTracker";
    /**
     * AdContentData.replaceMacros fills this template: [ACTION] takes the event name each method
     * passes, [PID] the placement id, [BANDWIDTH] the device bandwidth and [TIMESTAMP] the current
     * time in seconds.
     */
    private static final String TRACKING_URL = "https://events.example/track?action=[ACTION]&pid=[PID]&connectivity=[BANDWIDTH]&[TIMESTAMP]";

    /**
     * Set by trackAdCall so that a later availability or error report also emits the combined
     * event.
     */
    private boolean adCallMade = false;
    /**
     * Set by trackAdAvailable so that a later trackAdCall also sends "ad".
     */
    private boolean adAvailable = false;
    /**
     * Last reported error, which trackAdCall replays as a noAd event when it arrives after the
     * failure.
     */
    private MelsadexError lastError;

    public void trackPlacementCall(Context context, String pid) {
        AdContentData.sendTrackingRequest(context, TRACKING_URL, "placementCall", pid, null, 0);
        ConsoleLog.d(TAG, "<<<<<<<<<<<< trackPlacementCall");
    }

    public void trackSlot(Context context, String pid, boolean slotAvailable) {
        if (slotAvailable) {
            ConsoleLog.d(TAG, "<<<<<<<<<<<< trackSlotAvailable");
            AdContentData.sendTrackingRequest(context, TRACKING_URL, "slotAvailable", pid, null, 0);
        } else {
            ConsoleLog.d(TAG, "<<<<<<<<<<<< trackNoSlot");
            AdContentData.sendTrackingRequest(context, TRACKING_URL, "noSlot", pid, null, 0);
        }
    }

    public void trackAdAvailable(Context context, String pid) {
        ConsoleLog.d(TAG, "<<<<<<<<<<<< trackAdAvailable");
        AdContentData.sendTrackingRequest(context, TRACKING_URL, "adAvailable-success", pid, null, 0);
        adAvailable = true;
        // Whichever of trackAdAvailable and trackAdCall runs second sends "ad": for example,
        // trackAdCall then trackAdAvailable sends adCall, adAvailable-success, then ad.
        if (adCallMade) {
            ConsoleLog.d(TAG, "<<<<<<<<<<<< trackAd");
            AdContentData.sendTrackingRequest(context, TRACKING_URL, "ad", pid, null, 0);
        }
    }

    public void trackAdError(Context context, String pid, MelsadexError error) {
        String event = null;
        // error must be non-null, since a switch on a null enum throws NullPointerException.
        switch (error) {
            case AdServerBadResponse:
                event = "adAvailable-error-badResponse";
                break;
            case VastError:
                event = "adAvailable-error-vast-" + error.getAdditionalError();
                break;
            case WrongSettings:
                event = "adAvailable-error-settings";
                break;
            case VastParseTimeout:
                event = "adAvailable-error-parseTimeout";
                break;
            case ConnectionError:
            case Timeout:
                event = "adNotAvailable-networkError";
                break;
            case AdServerError:
                event = "adNotAvailable-serverError";
                break;
            // NotFilled leaves event null, so no request and no immediate noAd go out, yet the
            // error is still stored in lastError for trackAdCall.
            case NotFilled:
                break;
        }
        ConsoleLog.d(TAG, "<<<<<<<<<<<< " + event);
        lastError = error;
        if (event != null) {
            AdContentData.sendTrackingRequest(context, TRACKING_URL, event, pid, null, 0);
            // If the ad call already happened, the failure is reported as noAd now; otherwise
            // trackAdCall reports it later.
            if (adCallMade) {
                trackNoAd(context, pid, lastError);
            }
        }
    }

    /**
     * Appends a suffix per error, so ConnectionError gives "noAd-networkError", while VastError
     * rebuilds the whole name, e.g. "noAd-vastError-401" when its additional error is "401"; a
     * null error sends nothing.
     */
    private void trackNoAd(Context context, String pid, MelsadexError error) {
        if (error != null) {
            String event = "noAd";
            switch (error) {
                case AdServerError:
                    event += "-serverError";
                    break;
                case AdServerBadResponse:
                    event += "-badResponse";
                    break;
                case WrongSettings:
                    event += "-settingsError";
                    break;
                case VastError:
                    event = "noAd-vastError-" + error.getAdditionalError();
                    break;
                case VastParseTimeout:
                    event += "-parseTimeout";
                    break;
                case Timeout:
                case ConnectionError:
                    event += "-networkError";
                    break;
                case NotFilled:
                    event += "-notFilled";
                    break;
            }
            ConsoleLog.d(TAG, "<<<<<<<<<<<< " + event);
            AdContentData.sendTrackingRequest(context, TRACKING_URL, event, pid, null, 0);
        }
    }

    public void trackAdCall(Context context, String pid) {
        ConsoleLog.d(TAG, "<<<<<<<<<<<< trackAdCall");
        AdContentData.sendTrackingRequest(context, TRACKING_URL, "adCall", pid, null, 0);
        adCallMade = true;
        // Replays a stored failure, including NotFilled, which trackAdError did not send on its
        // own.
        if (lastError != null) trackNoAd(context, pid, lastError);
        if (adAvailable) {
            ConsoleLog.d(TAG, "<<<<<<<<<<<< trackAd");
            AdContentData.sendTrackingRequest(context, TRACKING_URL, "ad", pid, null, 0);
        }
    }
}
