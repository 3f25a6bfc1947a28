package tv.melsadex.sdk.adContainer;

import tv.melsadex.sdk.publisher.MelsadexError;

/**
 * In ExpandableAdContainer, onSlotAvailability receives 0 while listeners attach, 1 once the
 * container is ready, and -1 on NoSlotAvailable.
 */
public interface AdContainerCallbacks {

    /**
     * Error of the AdContainer of the Sdk
     *
     * @param error Error from the callback
     */
    public void onContainerError(MelsadexError error);

    /**
     * Method on slot reached from the AdContainer
     */
    public void onSlotReached();

    /**
     * Notifies the availability status of the slot
     *
     * @param slotAvailabilityStatus the availability status of the slot
     */
    public void onSlotAvailability(int slotAvailabilityStatus);
}
